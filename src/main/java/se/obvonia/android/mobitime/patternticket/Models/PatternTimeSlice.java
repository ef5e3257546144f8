package se.obvonia.android.mobitime.patternticket.Models;

import android.graphics.Canvas;

import java.util.List;

import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.util.ui.XPaint;
import se.obvonia.customui.TicketButton;
import se.obvonia.util.ProtocolBufferInput;

/**
 * A ticket's pattern for a time: its layers, drawn in order, from start until end (an end of 0 is
 * open). Slices of other types are drawn into the ticket's one by a slice clone layer.
 */
public class PatternTimeSlice {

    public static final int KEY_TYPE = 1, KEY_START = 2, KEY_END = 3, KEY_LAYER = 4;

    /** The type of the slice that shows the ticket. */
    public static final byte TYPE_TICKET = 0;

    public final PatternTicket ticket;
    public final byte type;
    public final long start;
    public final long end;
    public final PatternLayer[] layers;

    public PatternTimeSlice(PatternTicket ticket, ProtocolBufferInput in) throws Exception {
        this.ticket = ticket;
        type = (byte) in.getInt32(KEY_TYPE, TYPE_TICKET);
        start = in.getInt64(KEY_START, 0);
        end = in.getInt64(KEY_END, 0);
        ProtocolBufferInput[] raw = in.getProtocolBufferInputArray(KEY_LAYER);
        layers = new PatternLayer[raw == null ? 0 : raw.length];
        for (int i = 0; i < layers.length; i++) {
            layers[i] = new PatternLayer(this, raw[i]);
        }
    }

    public boolean contains(long t) {
        return t >= start && (end == 0 || t < end);
    }

    public void draw(Canvas canvas, XPaint paint, long t, float x, float y, float width, float height, Region region, List<TicketButton> buttons) {
        for (PatternLayer layer : layers) {
            layer.draw(canvas, paint, t, x, y, width, height, region, buttons);
        }
    }
}
