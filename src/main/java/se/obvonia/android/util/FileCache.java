/*
 * Keeps each record as one file holding an 8-byte valid stamp followed by the bytes. get reads the
 * stamp and returns the bytes after it only when the stamp matches; set writes the whole file
 * anew. Record names have the path separator replaced, so every file stays in the store's folder.
 */
package se.obvonia.android.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.util.ByteArrayInput;
import se.obvonia.util.ByteArrayOutput;
import se.obvonia.util.IOUtils;

/**
 * Named records kept as files in one store (a folder under the app's files). Each record keeps the
 * valid stamp it was stored with; get returns it only for the same stamp.
 */
public class FileCache {

    /** When set, reading a record marks it as used, so the least used records can be found. */
    public boolean hasatime;

    private final File dir;

    public FileCache(String store) throws IOException {
        // MobiTimeApplication.instance must already exist when a cache is made.
        dir = new File(MobiTimeApplication.instance.getFilesDir(), "cache_" + store);
        dir.mkdirs();
        if (!dir.isDirectory()) {
            throw new IOException("Cannot create " + dir);
        }
    }

    private File file(String name) {
        // Example: "a/b" becomes "a_b", so the names "a/b" and "a_b" share a file.
        return new File(dir, name.replace(File.separatorChar, '_'));
    }

    /** Returns the record stored with the stamp valid, or null. */
    public byte[] get(String name, long valid) throws IOException {
        File f = file(name);
        if (!f.isFile()) {
            return null;
        }
        byte[] stored = IOUtils.readByteArray(new FileInputStream(f));
        ByteArrayInput in = new ByteArrayInput(stored);
        // A different stamp counts as no record, but the file is kept; a record written by
        // set(name, data) has stamp 0, so only get(name, 0) returns it.
        if (in.readS64() != valid) {
            return null;
        }
        if (hasatime) {
            // The file's modified time is used as its last use time.
            f.setLastModified(System.currentTimeMillis());
        }
        byte[] data = new byte[in.remaining()];
        // The data is whatever follows the 8-byte stamp.
        System.arraycopy(stored, stored.length - data.length, data, 0, data.length);
        return data;
    }

    /** Stores the record with stamp 0, or removes it when data is null. */
    public void set(String name, byte[] data) throws IOException {
        if (data == null) {
            // The result of delete is ignored, so removing a missing record is no error.
            file(name).delete();
        } else {
            set(name, data, 0, data.length, 0);
        }
    }

    public void set(String name, byte[] data, int off, int len, long valid) throws IOException {
        // Sized to fit the 8-byte stamp and the data.
        ByteArrayOutput out = new ByteArrayOutput(len + 8);
        out.writeS64(valid);
        out.writeByteArray(data, off, len);
        // Replaces the whole file; try-with-resources closes it even when the write fails.
        try (FileOutputStream f = new FileOutputStream(file(name))) {
            f.write(out.getArray(), 0, out.current());
        }
    }
}
