/*
 * Keeps the user's account fields and stores them as one protocol buffer message under KEY in the
 * global PbDB. getUserSession reads that record again on every call, so it returns a new object
 * rather than a shared one. writeUserSession copies the saved session into a request being built.
 * The KEY_* field numbers tie the stored form to the reading constructor and
 * getProtocolBufferOutput.
 */
package se.obvonia.android.mobitime.util.datamodels;

import java.io.Serializable;

import se.obvonia.android.helpers.PbDB;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;

/**
 * The user's account on the server, as far as the app knows it: the session the server gave
 * (null before the user has registered), the user's name, number and e-mail.
 */
public class UserSession implements Serializable {

    public static final String KEY = "user_session";
    /**
     * The reading constructor and getProtocolBufferOutput must use these same numbers, or stored
     * fields come back in the wrong places.
     */
    public static final int KEY_NAME = 1, KEY_NUMBER = 2, KEY_SESSION = 3, KEY_EMAIL = 4;

    public String name;
    public String number;
    public String session;
    public String email;

    public UserSession() {
    }

    public UserSession(String name, String number, String session, String email) {
        this.name = name;
        this.number = number;
        this.session = session;
        this.email = email;
    }

    /**
     * Copies the four references; Strings are immutable, so the copy does not change when the
     * other object changes.
     */
    public UserSession(UserSession other) {
        this(other.name, other.number, other.session, other.email);
    }

    public UserSession(ProtocolBufferInput in) {
        this(in.getString(KEY_NAME), in.getString(KEY_NUMBER), in.getString(KEY_SESSION), in.getString(KEY_EMAIL));
    }

    /** Returns the saved user session, or an empty one. */
    public static UserSession getUserSession() {
        ProtocolBufferInput in = new PbDB(PbDB.NAME.GLOBAL).getProtocolBufferInput(KEY);
        // With no record saved all fields are null, so isLoggedIn is false.
        return in == null ? new UserSession() : new UserSession(in);
    }

    public ProtocolBufferOutput getProtocolBufferOutput() {
        // Null fields are not written at all.
        return new ProtocolBufferOutput().writeIfNotNull(KEY_NAME, name).writeIfNotNull(KEY_NUMBER, number)
                .writeIfNotNull(KEY_SESSION, session).writeIfNotNull(KEY_EMAIL, email);
    }

    /** A user is logged in once the server has registered a number to the session. */
    public boolean isLoggedIn() {
        // A session alone is not enough; without a number the user counts as logged out.
        return session != null && number != null;
    }

    public String getFirstNumber() {
        return number;
    }

    /** The user's e-mail address, or null. */
    public String getFirstEmail() {
        return email;
    }

    /** Writes the saved user's session to the field, when the user has one. */
    public static void writeUserSession(int field, ProtocolBufferOutput pbo) {
        // Reads the saved record anew; when none is saved, or it has no session, nothing is
        // written to pbo.
        pbo.writeIfNotNull(field, getUserSession().session);
    }
}
