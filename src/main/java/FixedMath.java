import java.util.Random;

/**
 * Fixed point arithmetic with 20 fraction bits (1 << 20 is 1.0, angles in radians, pi is
 * 3294198), the flags of the keys pressed since the last frame, and the game's random numbers.
 */
public final class FixedMath {

    public static final long ONE = 1L << 20;
    /**
     * pi times 2^20: 3.14159265 * 1048576 is about 3294198.
     */
    public static final long PI = 3294198L;

    public static int keyFlags;
    private static Random random = new Random();

    public static final long sin(long angle) {
        // The value goes through double and is truncated toward zero, so sin(PI) gives about 0 and
        // not exactly 0.
        return (long) (Math.sin((double) angle / ONE) * ONE);
    }

    public static final long cos(long angle) {
        return (long) (Math.cos((double) angle / ONE) * ONE);
    }

    public static final long tan(long angle) {
        return (long) (Math.tan((double) angle / ONE) * ONE);
    }

    /**
     * The angle of the point (x, y) from the x axis, in -pi..pi. CLDC has no atan, so the arc
     * tangent of the smaller ratio is taken from a polynomial and moved into its octant.
     */
    public static final long atan2(long y, long x) {
        // The origin has no angle, so 0 is returned instead of dividing 0 by 0.
        if (x == 0 && y == 0) {
            return 0;
        }
        double ax = Math.abs((double) x);
        double ay = Math.abs((double) y);
        double z = ax > ay ? ay / ax : ax / ay;
        double z2 = z * z;
        // z is always in 0..1. For example, (1, 1) gives z = 1, and the sum of the coefficients is
        // 0.7854096, about pi/4.
        double a = z * (0.9998660 + z2 * (-0.3302995 + z2 * (0.1801410 + z2 * (-0.0851330 + z2 * 0.0208351))));
        if (ay > ax) {
            a = Math.PI / 2 - a;
        }
        if (x < 0) {
            a = Math.PI - a;
        }
        if (y < 0) {
            a = -a;
        }
        return (long) (a * ONE);
    }

    public static final boolean keyPressed(int mask) {
        return (keyFlags & mask) != 0;
    }

    public static final boolean anyKeyPressed() {
        return keyFlags != 0;
    }

    public static final void clearKeys() {
        keyFlags = 0;
    }

    /**
     * n must be positive, or Random.nextInt throws.
     */
    public static final int nextInt(int n) {
        return random.nextInt(n);
    }
}
