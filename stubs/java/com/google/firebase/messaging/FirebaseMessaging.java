package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

/**
 * Stand-in for Firebase Cloud Messaging, the push service, which cannot run here. getToken
 * completes with a token made on the device, as the service hands one out.
 */
public class FirebaseMessaging {

    private static FirebaseMessaging instance;
    private String token;

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public synchronized Task<String> getToken() {
        if (token == null) {
            byte[] b = new byte[16];
            new SecureRandom().nextBytes(b);
            StringBuilder sb = new StringBuilder();
            for (byte x : b) {
                // A token of 16 random bytes in hex, already complete; Firebase's comes from its
                // servers.
                sb.append(String.format("%02x", x));
            }
            token = sb.toString();
        }
        return Tasks.forResult(token);
    }
}
