/*
 * Checks support code against known results: FixedMath trigonometry against java.lang.Math, the
 * camera matrix and its inverse, record save and load, StringUtil.replaceAll, Settings parsing,
 * and a Model that fails to load. Angles and coordinates use fixed point with 1<<20 as one.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SupportTest {

    private static final double ONE = 1 << 20;
    private static final double TOLERANCE = 0.001;

    @Test
    public void trigonometryMatchesMathInAllQuadrants() {
        // Steps of 25 degrees from -350 to 350 reach every quadrant going both ways round.
        for (int degrees = -350; degrees <= 350; degrees += 25) {
            double radians = Math.toRadians(degrees);
            long angle = (long) (radians * ONE);
            assertEquals(Math.sin(radians), FixedMath.sin(angle) / ONE, TOLERANCE);
            assertEquals(Math.cos(radians), FixedMath.cos(angle) / ONE, TOLERANCE);
            // tan is compared only where the absolute cosine exceeds 0.2, away from its poles, and
            // with ten times the tolerance because it grows fast there.
            if (Math.abs(Math.cos(radians)) > 0.2) {
                assertEquals(Math.tan(radians), FixedMath.tan(angle) / ONE, TOLERANCE * 10);
            }
            // A point at radius 300 on the same angle feeds atan2, which must agree with
            // Math.atan2 on the same fixed-point inputs.
            long x = (long) (Math.cos(radians) * 300 * ONE);
            long y = (long) (Math.sin(radians) * 300 * ONE);
            assertEquals(Math.atan2(y, x), FixedMath.atan2(y, x) / ONE, TOLERANCE);
        }
        // On the negative x axis the result must equal Math.atan2's half turn in the 1<<20 scale
        // within 4, and at the origin it must be exactly 0.
        assertEquals(3294198L, FixedMath.atan2(0, -(1 << 20)), 4);
        assertEquals(0L, FixedMath.atan2(0, 0));
    }

    @Test
    public void cameraMatrixRotatesThenTranslates() {
        // Looking along +x (direction (1, 0)) from the eye at (10, 2, 5).
        Matrix3 m = new Matrix3();
        // The direction, the eye and the point are all shifted left 20 bits into fixed point.
        RoadRenderer.buildCameraMatrix(m, new Point2(1 << 20, 0), new Vec3(10L << 20, 2L << 20, 5L << 20));
        Vec3 p = new Vec3(30L << 20, 2L << 20, 5L << 20);
        m.transform(p);
        // 20 units straight ahead of the eye lies on the view axis at depth 20.
        assertEquals(0, p.x);
        assertEquals(0, p.y);
        assertEquals(20L << 20, p.z);

        Matrix3 inverse = new Matrix3();
        RoadRenderer.buildInverseMatrix(inverse, new Point2(1 << 20, 0), new Vec3(10L << 20, 2L << 20, 5L << 20));
        // The inverse must map the view-space point back to the world point; only x and z are
        // checked.
        inverse.transform(p);
        assertEquals(30L << 20, p.x);
        assertEquals(5L << 20, p.z);
    }

    @Test
    public void recordIsSavedAndReadBack() {
        Phone.start();
        assertNull(ResourceLoader.load("TEST_RECORD"));
        ResourceLoader.save("TEST_RECORD", new byte[] {1, 2, 3});
        // The second save must replace the first record rather than add a second one.
        ResourceLoader.save("TEST_RECORD", new byte[] {4, 5});
        assertArrayEquals(new byte[] {4, 5}, ResourceLoader.load("TEST_RECORD"));
    }

    @Test(timeout = 5000)
    public void replaceAllReplacesEachMatchOnce() {
        // Each inserted "aa" contains the pattern again, so a search that rescanned the
        // replacement would not end before the timeout; the result shows each match replaced once.
        assertEquals("aab-aab", StringUtil.replaceAll("ab-ab", "a", "aa"));
    }

    @Test
    public void settingsKeepNoEntryThatHasNoValue() throws java.io.IOException {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        // Eleven leading bytes come before the entry count, and Settings has to step over them.
        out.write(new byte[11]);
        out.writeInt(2);
        out.writeByte(1);
        out.write(new byte[] {1, 'a', 1, 'b'});
        // "a" with tag 4 (no value), then b = 7
        out.write(new byte[] {1, 0, 4, 1, 1, 3});
        out.writeInt(7);
        Settings settings = new Settings(bytes.toByteArray());
        // The valueless "a" must be absent, so getIntOr returns the default -1.
        assertEquals(-1, settings.getIntOr("a", -1));
        assertEquals(7, settings.getIntOr("b", -1));
    }

    @Test
    public void aModelThatFailsToLoadDrawsNothing() {
        Phone.start();
        // A Model named after no resource must still answer readCommand(0) with null instead of
        // throwing.
        assertNull(new Model("missing").readCommand(0));
    }
}
