/*
 * Holds a server's list answer as untyped lines, which readers cast to what they expect, plus now.
 */
package se.obvonia.android.util;

import java.util.Vector;

/**
 * The lines of a list the server answered, each read by the screen that asked for it, and the
 * server's time of the answer where it gives one.
 */
public class Table {

    public Vector lines = new Vector();
    public long now;
}
