/**
 * A point or direction on the ground plane in fixed point with 20 fraction bits.
 */
public final class Point2 {

    public long x;
    public long y;

    public Point2() {
    }

    public Point2(long x, long y) {
        set(x, y);
    }

    public final void set(long x, long y) {
        this.x = x;
        this.y = y;
    }

    public final void copyFrom(Point2 p) {
        set(p.x, p.y);
    }

    public final void add(Point2 p) {
        x += p.x;
        y += p.y;
    }

    public final void subtract(Point2 p) {
        x -= p.x;
        y -= p.y;
    }

    /**
     * Multiplies by k as a fixed point factor, so k of 1 << 19, which is 0.5, halves both
     * coordinates.
     */
    public final void scale(long k) {
        x = x * k >> 20;
        y = y * k >> 20;
    }

    /**
     * The z part of the cross product, shifted back to 20 fraction bits; its sign tells which side
     * of this direction p lies on.
     */
    public final long cross(Point2 p) {
        return (x * p.y - y * p.x) >> 20;
    }

    public final void setLength(long length) {
        // The length is found in doubles so the squares cannot overflow a long; a zero vector
        // stays as it is.
        long current = (long) Math.sqrt((double) x * x + (double) y * y);
        if (current != 0) {
            x = x * length / current;
            y = y * length / current;
        }
    }

    public final void normalize() {
        setLength(1L << 20);
    }
}
