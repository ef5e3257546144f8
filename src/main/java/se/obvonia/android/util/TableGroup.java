/*
 * Keeps one label with its lines, untyped and in order, in children.
 */
package se.obvonia.android.util;

import java.util.Vector;

/**
 * A labelled group of a table's lines, shown under its label.
 */
public class TableGroup {

    public String label;
    public Vector children = new Vector();
}
