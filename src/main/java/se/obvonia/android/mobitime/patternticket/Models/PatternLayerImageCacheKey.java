/*
 * Names a scaled or rendered ticket image in PatternTicket's images table, as returned by a
 * layer's getImageCacheKey. Equality and hash cover index, width and height, so the same file at
 * the same size shares one entry.
 */
package se.obvonia.android.mobitime.patternticket.Models;

/**
 * Names an image of a ticket as a layer draws it: the ticket's file index and the size in pixels.
 */
public class PatternLayerImageCacheKey {

    public final int index;
    public final int width;
    public final int height;

    public PatternLayerImageCacheKey(int index, int width, int height) {
        this.index = index;
        this.width = width;
        this.height = height;
    }

    /** Returns this key when it names the same, otherwise a new one. */
    public PatternLayerImageCacheKey instance(int index, int width, int height) {
        // Giving back this instance saves an allocation when a layer asks for the same size again.
        if (this.index == index && this.width == width && this.height == height) {
            return this;
        }
        return new PatternLayerImageCacheKey(index, width, height);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PatternLayerImageCacheKey)) {
            return false;
        }
        PatternLayerImageCacheKey k = (PatternLayerImageCacheKey) o;
        return index == k.index && width == k.width && height == k.height;
    }

    @Override
    public int hashCode() {
        // Uses a 31-multiplier hash, so index 1 at 100 x 50 gives (1*31+100)*31+50 = 4111.
        return (index * 31 + width) * 31 + height;
    }
}
