/**
 * A 3 x 3 rotation followed by a translation (the fourth column), fixed point with 20 fraction
 * bits.
 */
public final class Matrix3 {

    public long m00, m01, m02, m03;
    public long m10, m11, m12, m13;
    public long m20, m21, m22, m23;

    public final void transform(Vec3 v) {
        // The products carry 40 fraction bits. The shift brings them back to 20 before the
        // translation is added.
        long x = (m00 * v.x + m01 * v.y + m02 * v.z >> 20) + m03;
        long y = (m10 * v.x + m11 * v.y + m12 * v.z >> 20) + m13;
        long z = (m20 * v.x + m21 * v.y + m22 * v.z >> 20) + m23;
        v.set(x, y, z);
    }
}
