/*
 * Holds a button's pixel rectangle and action, together with a touch flag that callers set and
 * read.
 */
package se.obvonia.customui;

/**
 * A button that a ticket pattern draws: its rectangle in the view's pixels (x0, y0 to x1, y1) and
 * the action a tap on it asks for. It knows whether a finger is down on it.
 */
public class TicketButton {

    public final int x0, y0, x1, y1;
    public final int action;
    private boolean touching;

    public TicketButton(int x0, int y0, int x1, int y1, int action) {
        this.x0 = x0;
        this.y0 = y0;
        this.x1 = x1;
        this.y1 = y1;
        this.action = action;
    }

    /** True for the button of exactly this rectangle. */
    public boolean equals(int x0, int y0, int x1, int y1) {
        // This overloads equals with coordinates and does not override Object.equals, so hashing
        // and collections are unaffected.
        return this.x0 == x0 && this.y0 == y0 && this.x1 == x1 && this.y1 == y1;
    }

    public boolean contains(float x, float y) {
        // The left and top edges count and the right and bottom do not, so a point on a shared
        // edge, such as x = 100 between 0..100 and 100..200, falls in only the second button.
        return x >= x0 && x < x1 && y >= y0 && y < y1;
    }

    public boolean isTouching() {
        return touching;
    }

    public void setTouching(boolean touching) {
        this.touching = touching;
    }
}
