/*
 * Lazily creates and caches two process-wide RSA values behind static synchronized getters: a
 * locally generated 2048-bit key pair, and the server's public key spec loaded from URI. Each
 * getter builds its value on the first call and returns the cached one afterwards, so concurrent
 * callers share one instance. A call that throws leaves its field null, so the next call tries
 * again.
 */
package se.obvonia.android.mobitime.tasks;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.RSAPublicKeySpec;

import se.obvonia.android.net.XConnector;
import se.obvonia.android.net.XSession;
import se.obvonia.util.XUtils;

/**
 * The keys of the encrypted ticket requests: the device's own RSA key pair, which the server
 * encrypts its replies with, and the server's public key, which the requests are encrypted with.
 * Both are made or fetched once a run; call them off the UI thread.
 */
public class FetchKeySpecsTask {

    /** Answers the server's public key, as XUtils.getByteArrayOutput writes it. */
    public static final String URI = "/cgi/mtc/pkey";

    private static KeyPair keyPair;
    private static RSAPublicKeySpec publicKeySpec;

    public static synchronized KeyPair getKeyPair() throws GeneralSecurityException {
        // The field is null only until the first successful generation; the lock keeps two threads
        // from generating different pairs.
        if (keyPair == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keyPair = generator.generateKeyPair();
        }
        return keyPair;
    }

    /** Fetches the server's key over HTTPS, so that its certificate vouches for it. */
    public static synchronized RSAPublicKeySpec getPublicKeySpec() throws Exception {
        if (publicKeySpec == null) {
            publicKeySpec = XUtils.getRSAPublicKeySpec(XConnector.load(new XSession(), URI));
        }
        return publicKeySpec;
    }
}
