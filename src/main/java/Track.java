import java.util.Vector;

/**
 * The closed road of one level. Filled by the race issue.
 */
public final class Track {

    public static long length = 1L << 20;
    public static long width;
    public static long margin;
    public static long driftLimit;
    public static long decayRate;
    public static long startPos;
    public static long[] segmentPositions = new long[2];
    public static Vec3 origin = new Vec3();
    public static long[] breakpoints;
    public static int[] breakpointValues;
    public static long[] segmentValues;
    public static long[] segmentEdges;
    public static int[] checkpoints;
    public static int[] lapCheckpoints;
    public static long[] curveTable;
    public static int[] wathIndex;
    public static Vector roadObjects = new Vector();

    public Track(byte[] level, Settings settings, boolean flag) {
    }

    public static final boolean isBetween(long a, long b) {
        return false;
    }

    public static final int segmentAt(long pos, int hint) {
        return 0;
    }

    public static final Vec3 positionAt(long pos, long lateral, int segment) {
        return new Vec3();
    }

    public static final Vec3 lanePoint(long pos, int segment) {
        return new Vec3();
    }

    public static final Vec3 vertexAt(int index) {
        return new Vec3();
    }

    public static final Vec3 offsetAt(int segment) {
        return new Vec3();
    }

    public static final long computeHeight(long x, long z, int segment) {
        return 0;
    }
}
