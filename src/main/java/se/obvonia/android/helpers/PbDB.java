/*
 * Wraps one SharedPreferences file per NAME. Put, remove and clear calls share one lazily created
 * editor and return this for chaining. Nothing is written until commit() or apply() ends the batch
 * and drops the editor. Protocol buffers are stored as Base64 strings.
 */
package se.obvonia.android.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;

/**
 * Small named stores of protocol buffers, JSON and flags by key. Writes are collected and saved
 * by commit() or apply(). The TMP store holds what one run of the app needs and is emptied by
 * cleanDB at start.
 */
public class PbDB {

    public enum NAME {
        GLOBAL, TMP, TIME_ZONES, PROG_INFO
    }

    private final SharedPreferences preferences;
    /**
     * The pending editor for the current batch; null between batches.
     */
    private SharedPreferences.Editor editor;

    public PbDB(NAME name) {
        this(MobiTimeApplication.instance, name);
    }

    public PbDB(Context context, NAME name) {
        // The file name is "pbdb_" plus the lower-cased enum name, so NAME.PROG_INFO opens
        // "pbdb_prog_info".
        preferences = context.getSharedPreferences("pbdb_" + name.name().toLowerCase(), Context.MODE_PRIVATE);
    }

    public static void cleanDB(Context context) {
        // Clears and commits synchronously, so the store is empty before anything reads it.
        new PbDB(context, NAME.TMP).clear().commit();
    }

    private SharedPreferences.Editor edit() {
        if (editor == null) {
            editor = preferences.edit();
        }
        return editor;
    }

    public PbDB putProtocolBufferOutput(String key, ProtocolBufferOutput value) {
        // NO_WRAP keeps the encoding on one line and must match the decode flag in
        // getProtocolBufferInput.
        edit().putString(key, Base64.encodeToString(value.toByteArray(), Base64.NO_WRAP));
        return this;
    }

    /** Returns the stored message, or null when the key holds none. */
    public ProtocolBufferInput getProtocolBufferInput(String key) {
        // Reads go to the preferences, not the editor, so pending puts are not visible until they
        // are committed or applied.
        String value = preferences.getString(key, null);
        return value == null ? null : new ProtocolBufferInput(Base64.decode(value, Base64.NO_WRAP));
    }

    public PbDB putJson(String key, String json) {
        edit().putString(key, json);
        return this;
    }

    public String getJson(String key) {
        return preferences.getString(key, null);
    }

    public PbDB putBoolean(String key, boolean value) {
        edit().putBoolean(key, value);
        return this;
    }

    public boolean getBoolean(String key, boolean otherwise) {
        return preferences.getBoolean(key, otherwise);
    }

    public PbDB remove(String key) {
        edit().remove(key);
        return this;
    }

    public PbDB clear() {
        edit().clear();
        return this;
    }

    /** Saves the collected writes at once. */
    public boolean commit() {
        // With nothing pending, it reports success. The editor is dropped either way, so the next
        // put starts a new batch.
        boolean ok = editor == null || editor.commit();
        editor = null;
        return ok;
    }

    /** Saves the collected writes in the background. */
    public void apply() {
        if (editor != null) {
            editor.apply();
            editor = null;
        }
    }
}
