/**
 * A point or direction in fixed point with 20 fraction bits.
 */
public final class Vec3 {

    public long x;
    public long y;
    public long z;

    public Vec3() {
    }

    public Vec3(long x, long y, long z) {
        set(x, y, z);
    }

    public final void set(long x, long y, long z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public final void copyFrom(Vec3 v) {
        set(v.x, v.y, v.z);
    }

    public final void add(Vec3 v) {
        x += v.x;
        y += v.y;
        z += v.z;
    }

    public final void subtract(Vec3 v) {
        x -= v.x;
        y -= v.y;
        z -= v.z;
    }

    // Scales the vector by the fixed point factor k.
    public final void addX(int k) {
        // The product has 40 fraction bits and the shift brings it back to 20; for example, k = 1
        // << 19 halves each part.
        x = x * k >> 20;
        y = y * k >> 20;
        z = z * k >> 20;
    }

    public final long dot(Vec3 v) {
        // Each product carries 40 fraction bits; the shift returns the sum to 20.
        return (x * v.x + y * v.y + z * v.z) >> 20;
    }

    public final void normalize() {
        // The length stays in the same 20-bit units, so shifting first gives parts of unit length:
        // (3, 0, 4) becomes (0.6, 0, 0.8). A zero vector is left unchanged.
        long length = (long) Math.sqrt((double) x * x + (double) y * y + (double) z * z);
        if (length != 0) {
            x = (x << 20) / length;
            y = (y << 20) / length;
            z = (z << 20) / length;
        }
    }
}
