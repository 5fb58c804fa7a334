/*
 * Immutable pixel rectangle whose public final fields are mirrored by getters. Its one computation
 * is the area it shares with another rectangle.
 */
package unnamed;

/** A rectangle of the screen in pixels: where a region's view is. */
public final class RegionBounds {
    public final int x;
    public final int y;
    public final int width;
    public final int height;

    public RegionBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** The area this rectangle shares with another. */
    public long overlap(RegionBounds other) {
        // The nearer right edge minus the farther left edge. For example, (0,0,100,50) and
        // (60,10,100,100) give w = 40 and h = 40, so the area is 1600.
        long w = Math.min(x + width, other.x + other.width) - Math.max(x, other.x);
        long h = Math.min(y + height, other.y + other.height) - Math.max(y, other.y);
        // Rectangles that only touch or lie apart give an extent of zero or less, and so 0.
        return w > 0 && h > 0 ? w * h : 0L;
    }

    @Override
    public String toString() {
        return "RegionBounds(" + x + ", " + y + ", " + width + "x" + height + ")";
    }
}
