/*
 * Describes one list row a screen can act on; a list showing the command shows toString, which is
 * getLabel, and screens read type and priority. label is not final, so subclasses may change it.
 */
package se.obvonia.android.util.ui;

/**
 * A command a screen offers as a row of its list: its label, kind and order among the commands.
 */
public class Command {

    protected String label;
    public final int type;
    public final int priority;

    public Command(String label, int type, int priority) {
        this.label = label;
        this.type = type;
        this.priority = priority;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        return getLabel();
    }
}
