/*
 * Checks the road's static tables after loading tracks the way a race does. load starts the phone
 * layer and restarts it when RaceCanvas.state is 1 or 3. It then clears the sprite cache and
 * builds Settings and a Track, whose constructor fills Track's static fields. Each test loads
 * first, so its assertions read whatever the last loaded track left in those statics. Positions
 * are fixed point in units of ONE, and they wrap every Track.length.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The road's rules (positions on the loop, "ahead", segments) and the data every race loads. */
public class TrackTest {

    /**
     * One road unit in fixed point: 1 << 20 = 1048576, so 3 * ONE is three units along the road.
     */
    private static final long ONE = 1L << 20;

    /** Loads a track as RaceCanvas.loadRace does, with no race running (the road's tables are static). */
    static Settings load(String name) {
        Phone.start();
        if (RaceCanvas.state == 1 || RaceCanvas.state == 3) {
            Phone.restart();
        }
        // Sprites cached by a previously loaded track are dropped before the new track's data is
        // read.
        Sprite.clearCache();
        Settings settings = new Settings("/" + name + ".cfg");
        // The Track instance is discarded; the tests read only the static fields its constructor
        // fills.
        new Track(ResourceLoader.loadBytes("/" + name + ".level"), settings, false);
        return settings;
    }

    @Test
    public void positionsWrapRoundTheLoopAndOffsetsComeBack() {
        load("beach1");
        long length = Track.length;
        // Segment i spans segmentPositions[i] up to segmentPositions[i + 1], so the last segment's
        // index is length - 2; 41 entries give segments 0 to 39.
        int last = Track.segmentPositions.length - 2;
        // the closing segment ends on the first vertex
        assertEquals(Track.vertexAt(0).x, Track.positionAt(length, 0, last).x);
        assertEquals(Track.vertexAt(0).z, Track.positionAt(length, 0, last).z);
        // Sampling every seventh segment, 3 units past its start, keeps the loop short while still
        // reaching around the track.
        for (int i = 0; i <= last; i += 7) {
            long pos = Track.segmentPositions[i] + 3 * ONE;
            Vec3 p = new Vec3();
            // copyFrom keeps a snapshot, since the later positionAt calls in this loop may hand
            // back the same Vec3.
            p.copyFrom(Track.positionAt(pos, 0, i));
            // a position a lap on or a lap back is the same point
            assertEquals(p.x, Track.positionAt(pos + length, 0, 0).x);
            assertEquals(p.z, Track.positionAt(pos - length, 0, 0).z);
            Vec3 d = Track.lanePoint(pos, i);
            // lanePoint gives the road direction at pos scaled to ONE, and its horizontal length
            // rounds to ONE within 4.
            assertEquals(ONE, Math.round(Math.hypot(d.x, d.z)), 4);
            // After lanePoint, Track.origin holds the centre point at pos, the same x and z that
            // positionAt gave.
            assertEquals(p.x, Track.origin.x);
            assertEquals(p.z, Track.origin.z);
            // the cars' lateral offset is the negative of positionAt's, 100 units either way
            Vec3 side = Track.positionAt(pos, -100 * ONE, i);
            assertEquals(100 * ONE, Track.computeHeight(side.x, side.z, i), ONE / 100);
            // and it lies across the road, 100 units from the centre, to the right of the direction
            assertEquals(100 * ONE, Math.round(Math.hypot(side.x - p.x, side.z - p.z)), ONE / 100);
            // The sign of the cross product picks the side: heading d = (0, ONE), a point offset
            // -100 units in x gives -100 * ONE * ONE < 0, so right lies toward -x.
            assertTrue((side.x - p.x) * d.z - (side.z - p.z) * d.x < 0);
        }
    }

    @Test
    public void aheadMeansWithinHalfALapAcrossTheStartLine() {
        load("city1");
        long length = Track.length;
        // isBetween(a, b) holds when a is less than half a lap past b, wrapping through the start
        // line; 5 units is 10 units past length - 5, and equal positions count.
        assertTrue(Track.isBetween(5 * ONE, length - 5 * ONE));
        assertFalse(Track.isBetween(length - 5 * ONE, 5 * ONE));
        assertTrue(Track.isBetween(7 * ONE, 7 * ONE));
        assertTrue(Track.isBetween(length / 2 - ONE, 0));
        assertFalse(Track.isBetween(length / 2 + ONE, 0));
        assertTrue(Track.isBetween(-ONE, -2 * ONE));
    }

    @Test
    public void segmentLookupFindsTheSegmentHoldingAPosition() {
        load("city2");
        long[] at = Track.segmentPositions;
        int last = at.length - 2;
        for (int i = 0; i <= last; i++) {
            assertEquals(i, Track.segmentAt(at[i], 0));
            // The same segment comes back whether the second argument is 0 or last - i.
            assertEquals(i, Track.segmentAt(at[i + 1] - 1, last - i));
        }
        // Positions wrap: length + at[3] falls in segment 3, and -1 falls in the last segment.
        assertEquals(3, Track.segmentAt(Track.length + at[3], 0));
        assertEquals(last, Track.segmentAt(-1, 0));
    }

    @Test
    public void everyTrackIsASmoothClosedLoopWithCurvesBothWaysCheckpointsAndObjects() {
        for (int t = 0; t < RaceCanvas.trackNames.length; t++) {
            String name = RaceCanvas.trackNames[t];
            Settings settings = load(name);
            assertTrue(name, RoadRenderer.anim[0] != null && settings.getInt("roadida") > 0 && settings.getString("skyfn1") != null);
            int n = Track.segmentPositions.length - 1;
            double turned = 0;
            for (int i = 0; i < n; i++) {
                Vec3 a = new Vec3();
                a.copyFrom(Track.offsetAt(i));
                Vec3 b = Track.offsetAt((i + 1) % n);
                // atan2 of the cross and dot products gives the signed angle between consecutive
                // offsets, so a closed loop sums to one full turn, 2π.
                double turn = Math.atan2((double) a.x * b.z - (double) a.z * b.x, (double) a.x * b.x + (double) a.z * b.z);
                assertTrue(name + " turns " + Math.toDegrees(turn) + " at " + i, Math.abs(turn) < Math.toRadians(10));
                turned += turn;
            }
            assertEquals(name, 2 * Math.PI, turned, 0.01);
            boolean left = false, right = false;
            for (int i = 0; i < Track.curveTable.length; i += 2) {
                // Even values at even indices count as one direction and odd values as the other.
                left |= Track.curveTable[i] % 2 == 0;
                right |= Track.curveTable[i] % 2 == 1;
            }
            assertTrue(name + " curves both ways", left && right);
            assertTrue(name, Track.checkpoints.length >= 3);
            // the curve tables are walked one pair at a time: rising, with gaps no step jumps
            for (int i = 1; i < Track.lapCheckpoints.length; i++) {
                // Gaps alternate: from an odd index to the next even one at least 200, otherwise
                // at least 1; indices 1 to 2 need 200, and indices 2 to 3 need 1.
                assertTrue(name, Track.lapCheckpoints[i] - Track.lapCheckpoints[i - 1] >= (i % 2 == 0 ? 200 : 1));
                assertTrue(name, Math.abs(Track.wathIndex[i]) - Math.abs(Track.wathIndex[i - 1]) >= (i % 2 == 0 ? 200 : 1));
            }
            for (int i = 1; i < Track.breakpoints.length; i++) {
                assertTrue(name, Track.breakpoints[i] > Track.breakpoints[i - 1]);
            }
            // roadside objects: never half a lap without one, and never more in view than the
            // renderer's 32 views (both sides count twice)
            int objects = Track.roadObjects.size();
            assertTrue(name, objects > 0);
            for (int i = 0; i < objects; i++) {
                int[] o = (int[]) Track.roadObjects.elementAt(i);
                int[] next = (int[]) Track.roadObjects.elementAt((i + 1) % objects);
                // o[0] is scaled by ONE into a road position, and the next object, wrapping to the
                // first, must lie under half a lap ahead.
                assertTrue(name, ((next[0] - o[0]) * ONE + Track.length) % Track.length < Track.length / 2);
                int inView = 0;
                for (int j = 0; j < objects; j++) {
                    int[] p = (int[]) Track.roadObjects.elementAt(j);
                    // Objects from o's position up to 1600 units on are counted, and p[3] == 2
                    // counts as two.
                    if (p[0] >= o[0] && p[0] < o[0] + 1600) {
                        inView += p[3] == 2 ? 2 : 1;
                    }
                }
                assertTrue(name, inView <= 30);
            }
        }
    }

    @Test
    public void carsHaveEveryValueTheyNeed() {
        Phone.start();
        for (int n = 1; n <= 3; n++) {
            Settings car = new Settings("/c" + n + ".cfg");
            String[] keys = {"mv", "acc", "tretk", "disptk", "disk", "bw", "bh", "be"};
            for (int k = 0; k < keys.length; k++) {
                // Every car from c1 to c3 must give each listed key a positive value.
                assertTrue(keys[k], car.getLong(keys[k]) > 0);
            }
            String[] tables = {"tdl", "tdc", "dsl", "dsc"};
            for (int k = 0; k < tables.length; k++) {
                assertEquals(11, car.getLongArray(tables[k]).length);
            }
            assertEquals(n, car.getInt("carname"));
            Sprite.clearCache();
            // The sprite cache is cleared before each car's Model is built, and its first frame
            // must hold frames.
            assertNotNull(new Model("car" + n).frames[0].frames);
        }
    }
}
