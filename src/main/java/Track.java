import java.util.Vector;

/**
 * The closed road of one level. Positions along the road and world points are fixed point with 20
 * fraction bits, in world units of 1/20 metre; the road is flat (y 0). The level is text, one
 * record a line ('#' starts a comment line), the road walked from the start line:
 *   model NAME                       the next roadside model (NAME.m2d), numbered from 0
 *   straight LENGTH [ROW]            a straight of LENGTH units
 *   curve DEGREES RADIUS [ROW]       an arc, positive degrees turning right, negative left
 *   checkpoint                       a checkpoint where the road has got to
 * ROW is MODEL LATERAL SIDE SPACING: roadside objects along the piece, one every SPACING units,
 * LATERAL units from the centre (side 1 on the left, -1 on the right, 2 both). The pieces must
 * close the loop.
 * The road width, margin and the off-road drift limit and decay (metres, m/s) come from the
 * track's settings.
 */
public final class Track {

    /**
     * Non-zero before any track is built, so the modulo in isBetween and segmentAt cannot divide
     * by zero.
     */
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

    // vertex i sits at segmentPositions[i]; segment i runs to vertex i + 1, the last back to 0
    private static long[] vertexX;
    private static long[] vertexZ;
    // the unit direction of each segment
    private static long[] directionX;
    private static long[] directionZ;
    private static Vec3 point = new Vec3();
    private static Vec3 direction = new Vec3();

    // arcs are cut into chords of at most this many units
    private static final double CHORD = 70.0;
    // curves of a smaller radius get the sharp or hairpin sign
    private static final double SHARP = 3000.0;
    private static final double HAIRPIN = 2300.0;
    // the curve sign shows this many units before the curve
    private static final int SIGN_AHEAD = 600;
    // the least gap between two entries of the curve tables: a car never passes it in one step
    private static final int TABLE_GAP = 200;

    public Track(byte[] level, Settings settings, boolean flag) {
        width = settings.getLong("width");
        margin = settings.getLong("margin");
        driftLimit = settings.getLong("driftlimit");
        decayRate = settings.getLong("decay");
        startPos = 0;

        Vector vertices = new Vector();
        Vector curves = new Vector();
        Vector marks = new Vector();
        roadObjects = new Vector();
        int models = 0;
        double x = 0, z = 0, heading = 0, pos = 0;

        String[] lines = StringUtil.split(new String(level), '\n');
        for (int i = 0; i < lines.length; i++) {
            String[] f = StringUtil.split(lines[i], ' ');
            if (f == null || f[0].startsWith("#")) {
                continue;
            }
            if (f[0].equals("model")) {
                RoadRenderer.anim[models++] = new Model(f[1]);
            } else if (f[0].equals("checkpoint")) {
                // Checkpoints, curves and roadside objects keep whole units; only vertices and
                // segment positions are in fixed point.
                marks.addElement(new Integer((int) pos));
            } else {
                double start = pos;
                int row = 2;
                if (f[0].equals("straight")) {
                    vertices.addElement(new double[] {x, z, pos});
                    double piece = Integer.parseInt(f[1]);
                    x += piece * Math.cos(heading);
                    z += piece * Math.sin(heading);
                    pos += piece;
                } else {
                    double angle = Integer.parseInt(f[1]) * Math.PI / 180.0;
                    double radius = Integer.parseInt(f[2]);
                    // The arc is split into equal chords no longer than CHORD: 90 degrees at
                    // radius 1000 is an arc of about 1571 units, so 23 chords of about 3.9 degrees
                    // each.
                    int chords = (int) Math.ceil(radius * Math.abs(angle) / CHORD);
                    double step = angle / chords;
                    double chord = 2.0 * radius * Math.sin(Math.abs(step) / 2.0);
                    for (int k = 0; k < chords; k++) {
                        vertices.addElement(new double[] {x, z, pos});
                        // Moving along the mean of the old and new heading keeps both ends of
                        // every chord on the arc.
                        x += chord * Math.cos(heading + step / 2.0);
                        z += chord * Math.sin(heading + step / 2.0);
                        heading += step;
                        // Positions advance by the chord, so a curve's stretch of road is slightly
                        // shorter than its arc.
                        pos += chord;
                    }
                    // the sign: 0 left, 1 right; 2, 3 sharp; 4, 5 a hairpin
                    int kind = (radius < HAIRPIN ? 4 : radius < SHARP ? 2 : 0) + (angle > 0 ? 1 : 0);
                    curves.addElement(new int[] {(int) start, (int) pos, kind, Integer.parseInt(f[1])});
                    row = 3;
                }
                // The ROW words begin after the length on a straight and after the radius on a
                // curve; all four must be present.
                if (f.length >= row + 4) {
                    int spacing = Integer.parseInt(f[row + 3]);
                    // The first object sits half a spacing into the piece: a piece from 1000 to
                    // 1400 with spacing 100 gets objects at 1050, 1150, 1250 and 1350.
                    for (double p = start + spacing / 2; p < pos; p += spacing) {
                        // Each object is stored as position, lateral offset, model, side.
                        roadObjects.addElement(new int[] {(int) p, Integer.parseInt(f[row + 1]),
                                Integer.parseInt(f[row]), Integer.parseInt(f[row + 2])});
                    }
                }
            }
        }

        int n = vertices.size();
        vertexX = new long[n];
        vertexZ = new long[n];
        directionX = new long[n];
        directionZ = new long[n];
        segmentPositions = new long[n + 1];
        for (int i = 0; i < n; i++) {
            double[] v = (double[]) vertices.elementAt(i);
            // 1048576 is 1 << 20, the fixed point scale.
            vertexX[i] = (long) (v[0] * 1048576.0);
            vertexZ[i] = (long) (v[1] * 1048576.0);
            segmentPositions[i] = (long) (v[2] * 1048576.0);
        }
        // The closing segment runs from the last vertex back to the first, as long as it really is.
        double[] last = (double[]) vertices.elementAt(n - 1);
        double[] first = (double[]) vertices.elementAt(0);
        double closing = Math.sqrt((first[0] - last[0]) * (first[0] - last[0]) + (first[1] - last[1]) * (first[1] - last[1]));
        segmentPositions[n] = (long) ((last[2] + closing) * 1048576.0);
        length = segmentPositions[n];
        for (int i = 0; i < n; i++) {
            double[] a = (double[]) vertices.elementAt(i);
            // The last segment's direction points back at the first vertex, which closes the loop.
            double[] b = (double[]) vertices.elementAt((i + 1) % n);
            double d = Math.sqrt((b[0] - a[0]) * (b[0] - a[0]) + (b[1] - a[1]) * (b[1] - a[1]));
            directionX[i] = (long) ((b[0] - a[0]) / d * 1048576.0);
            directionZ[i] = (long) ((b[1] - a[1]) / d * 1048576.0);
        }

        checkpoints = new int[marks.size()];
        for (int i = 0; i < checkpoints.length; i++) {
            checkpoints[i] = ((Integer) marks.elementAt(i)).intValue();
        }
        buildCurveTables(curves);
    }

    /**
     * The curve signs (lapCheckpoints: from a little before each curve to its end; curveTable:
     * the sign kind, even left and odd right, and the degrees), the steering curves (wathIndex:
     * start and end, negative for a right curve) and the racing line of the computer cars
     * (outside at the start and end of a curve, inside at its middle).
     */
    private static void buildCurveTables(Vector curves) {
        int count = curves.size();
        int[] signs = new int[2 * count];
        int[] steer = new int[2 * count];
        long[] kinds = new long[2 * count];
        long[] line = new long[3 * count];
        long[] offsets = new long[3 * count];
        int signCount = 0, steerCount = 0, lineCount = 0;
        // Half the road width, times 20 into units, less 30 units, is how far the racing line
        // swings from the centre.
        long inside = (width / 2 * 20 - (30L << 20));
        for (int i = 0; i < count; i++) {
            int[] c = (int[]) curves.elementAt(i);
            int right = c[2] % 2 == 1 ? 1 : -1;
            // A sign starts SIGN_AHEAD before its curve, but at least TABLE_GAP after the previous
            // sign's end and never below 1; if that start reaches the curve's end, the curve gets
            // no sign.
            int from = Math.max(c[0] - SIGN_AHEAD, signCount == 0 ? 1 : signs[signCount - 1] + TABLE_GAP);
            if (from < c[1]) {
                kinds[signCount] = c[2];
                kinds[signCount + 1] = c[3];
                signs[signCount++] = from;
                signs[signCount++] = c[1];
            }
            // Entries start at 1 or later because each entry's sign carries the direction, and 0
            // would lose it.
            from = Math.max(c[0], steerCount == 0 ? 1 : Math.abs(steer[steerCount - 1]) + TABLE_GAP);
            if (from < c[1]) {
                // A right curve from 2000 to 2600 gives -2000, -2600; a left one gives 2000, 2600.
                steer[steerCount++] = -right * from;
                steer[steerCount++] = -right * c[1];
            }
            int[] at = {c[0], (c[0] + c[1]) / 2, c[1]};
            for (int k = 0; k < 3; k++) {
                // Line points closer than 50 units to the previous one are skipped.
                if (lineCount == 0 || ((long) at[k] << 20) > line[lineCount - 1] + (50L << 20)) {
                    line[lineCount] = (long) at[k] << 20;
                    offsets[lineCount++] = k == 1 ? right * inside : -right * inside;
                }
            }
        }
        lapCheckpoints = new int[signCount];
        System.arraycopy(signs, 0, lapCheckpoints, 0, signCount);
        curveTable = new long[signCount];
        System.arraycopy(kinds, 0, curveTable, 0, signCount);
        wathIndex = new int[steerCount];
        System.arraycopy(steer, 0, wathIndex, 0, steerCount);
        breakpoints = new long[lineCount];
        System.arraycopy(line, 0, breakpoints, 0, lineCount);
        segmentValues = new long[lineCount];
        System.arraycopy(offsets, 0, segmentValues, 0, lineCount);
        breakpointValues = new int[lineCount];
        // segmentEdges is the same array as breakpoints, and breakpointValues stays all zero.
        segmentEdges = breakpoints;
    }

    // True when a is ahead of b by less than half a lap (a position equal to b counts as ahead).
    public static final boolean isBetween(long a, long b) {
        // The double modulo makes a negative difference positive: with length 100, a 10 and b 90
        // give 20, which is under 50, so a is ahead.
        return ((a - b) % length + length) % length < length / 2;
    }

    // The segment holding the position (wrapped into the lap); the hint is not needed.
    public static final int segmentAt(long pos, int hint) {
        pos = (pos % length + length) % length;
        int low = 0;
        // segmentPositions has one more entry than there are segments, so the last segment is n -
        // 1.
        int high = segmentPositions.length - 2;
        while (low < high) {
            // Rounding mid up makes low = mid always shrink the range, so the search ends on the
            // last segment that starts at or before pos.
            int mid = (low + high + 1) / 2;
            if (segmentPositions[mid] <= pos) {
                low = mid;
            } else {
                high = mid - 1;
            }
        }
        return low;
    }

    /**
     * The world point at a position and a lateral offset from the centre; a positive offset lies
     * to the left of the road's direction as the camera sees it.
     */
    public static final Vec3 positionAt(long pos, long lateral, int segment) {
        pos = (pos % length + length) % length;
        int s = segmentAt(pos, segment);
        long along = pos - segmentPositions[s];
        // The lateral offset goes along (dz, -dx), the direction turned a quarter; each product is
        // shifted back by 20 bits.
        point.set(vertexX[s] + (directionX[s] * along >> 20) + (directionZ[s] * lateral >> 20), 0,
                vertexZ[s] + (directionZ[s] * along >> 20) - (directionX[s] * lateral >> 20));
        // The same Vec3 is returned on every call and is overwritten by the next positionAt or
        // vertexAt; copy it to keep it.
        return point;
    }

    // The road's unit direction at a position; the centre point there is left in origin.
    public static final Vec3 lanePoint(long pos, int segment) {
        // Copied because positionAt's result is shared.
        origin.copyFrom(positionAt(pos, 0, segment));
        int s = segmentAt(pos, segment);
        direction.set(directionX[s], 0, directionZ[s]);
        return direction;
    }

    public static final Vec3 vertexAt(int index) {
        point.set(vertexX[index], 0, vertexZ[index]);
        return point;
    }

    // The length and direction of a segment, as a vector.
    public static final Vec3 offsetAt(int segment) {
        long along = segmentPositions[segment + 1] - segmentPositions[segment];
        direction.set(directionX[segment] * along >> 20, 0, directionZ[segment] * along >> 20);
        // direction is shared with lanePoint, which overwrites it.
        return direction;
    }

    /**
     * The lateral offset of a world point from the centre of a segment, in the cars' sense: the
     * negative of positionAt's offset, so a point at positionAt(pos, -k) gives k.
     */
    public static final long computeHeight(long x, long z, int segment) {
        // The 2D cross product of the point's offset from the segment start with the segment's
        // unit direction.
        return ((z - vertexZ[segment]) * directionX[segment] - (x - vertexX[segment]) * directionZ[segment]) >> 20;
    }
}
