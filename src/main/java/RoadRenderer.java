/*
 * Renders a pseudo-3D road scene each frame and keeps the per-track state that feeds it.
 * loadRoadConfig, setupTrack and loadSkyLayers prepare ground strips, colours, cars and sky before
 * render is called. Each render snapshots the player's mirror position and heading and builds a
 * world-to-camera matrix. updateTrack then refreshes the window between nearPos and farPos:
 * segment lines, roadside decorations from R_Sound, and cars merged into drawList by track
 * position. projectCameras fills projectionCache with screen edges for each track vertex in that
 * window, and drawObjects walks it from far to near, drawing the sky once, the road band by band,
 * and each drawList entry once its band is reached. Track positions wrap at Track.length, and much
 * of the state (segments, nextSegmentPos, roadIndex, anim, the sky arrays) is static and shared by
 * every instance.
 */
import com.nokia.mid.ui.DeviceControl;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The constructor stores itself in the static instance, so the most recently built renderer is the
 * one reached through it.
 */
public final class RoadRenderer {

    private int gapHeight = 45;
    public Track track;
    public static RoadRenderer instance;
    /**
     * Lowest screen row the road may fill; drawSegment stops there, and setupTrack sets it to 208
     * minus the bottom image height (or minus 15 with no image) so render's bottomImage covers the
     * rows below.
     */
    public static int groundTop = 208;
    private static long R_CycleLen = 45L;
    // camera/viewport parameters for pseudo-3D projection
    public static final long focalScale = 114349209288704L
        / FixedMath.tan(R_CycleLen * 3294198L / 360L);
    /**
     * Horizontal projection scale for toScreenX: focalScale rounded down to a multiple of 104,
     * while toScreenY uses focalScale itself.
     */
    public static final long roadScale = (focalScale / 104L) * 104L;
    private static int depthUnits = 15;
    /**
     * How far ahead of nearPos the view reaches: 15 * 0x6400000 = 1572864000 track units, where
     * pos >> 20 gives the segment number compared with R_Sound rows.
     */
    public static final long viewDepth = (depthUnits * 0x6400000L);
    public static long perspectiveScale = 46179488366592L / (viewDepth * 2L);
    public Image bottomImage;
    public CarPhysics playerCar;
    public CarPhysics[] cars;
    public int horizonColor;
    /**
     * Models looked up by column 2 of a road-object row when decorations are placed.
     */
    public static Model[] anim = new Model[255];
    /**
     * Segment lines ahead of the camera, each a long[5] of world x, y, z, a 0/1 parity and a track
     * position; setupSegment appends at the far end and trimSegments drops from the front, so the
     * Vector stays in increasing track order.
     */
    public static Vector segments = new Vector();
    private int drawIndex = 0;
    /**
     * Track position of the next segment line setupSegment adds; it starts at the player's start
     * line and steps by 0x8C00000, wrapping at Track.length.
     */
    public static long nextSegmentPos;
    /**
     * Top row of the sky clip in drawSky, so sky drawing leaves rows above 30 untouched.
     */
    public static int clipTop = 1 + 29;
    public int colorIndex;
    /**
     * Ground colours from bcolor2 at index 0 to bcolor1 at the last index; drawSegment steps
     * through them as it passes each segment line.
     */
    public int[] midColors;
    public CarPhysics[] visibleCarCache;
    private static boolean terrainLoaded;
    private long nearPos;
    public long farPos;
    public Matrix3 cameraMatrix = new Matrix3();
    private Vec3 cameraEye = new Vec3();
    private int segmentCounter;
    /**
     * Number of ground colours, one per segment step in the view: 1572864000 / 146800640 truncates
     * to 10.
     */
    public static final int midColorCount = (int) (viewDepth / 0x8C00000L);
    /**
     * Per-layer sky data in parallel arrays; skyLayerIndex maps a layer to the skyLayers slot
     * holding its sprite, so layers can share one loaded image.
     */
    public static Sprite2[] skyLayers = null;
    public static int[] skyLayerIndex = null;
    public static int[] skyLayerSpeeds = null;
    public static int[] skyLayerPositions = null;
    public static int[] skyLayerFrames = null;
    public static int skyRepeat = 1;
    private Vec3 point;
    private Vec3 highlightTexture;
    private static Point2 tmpDirection = new Point2();
    /**
     * Indices into cars in the order insertCars merges them; starts as 0..n-1 and is reordered in
     * place by sortDrawOrder each frame.
     */
    public int[] drawOrder;
    /**
     * Row of R_Sound that spawnDecorations examines next; it wraps to 0 after the last row.
     */
    public static int roadIndex;
    /**
     * Road-object rows: [0] segment number (times 0x100000 gives a track position), [1] lateral
     * offset, [2] anim index or -1, [3] a side code handled in spawnDecorations.
     */
    public int[][] R_Sound;
    /**
     * Items to draw between near and far, CarViews and CarPhysics, kept nearest first: decorations
     * are appended as they come into range, passed ones removed from the front, and cars
     * re-inserted by position each frame.
     */
    private Vector drawList;
    /**
     * Raised at the start of drawObjects so the first drawSegment call paints the sky, using the
     * farthest band's top row as the horizon.
     */
    public boolean skyPending;
    private static Point2 tmpVecSky;
    private static Vec3 tmpEye;
    /**
     * Player's mirror segment, the starting segment hint for Track.positionAt and Track.segmentAt
     * lookups this frame.
     */
    private static int startOffset;
    /**
     * Checkpoint segment numbers, compared after multiplying by 0x100000; only
     * checkpoints[checkpointIndex] can score, so they are taken in order and wrap.
     */
    private int[] checkpoints;
    private int checkpointIndex;
    /**
     * Score total: reset to baseSpeed by loadRoadConfig and raised by each checkpoint reward.
     */
    public int progress;
    public int comboCount;
    public static boolean trackActive;
    public static int baseSpeed;
    /**
     * Set to 100 and to the reward when a checkpoint scores; nothing in this class counts hitTimer
     * down.
     */
    public int hitTimer;
    public int hitBonus;
    public int lastDrawLine;
    /**
     * Per segment line, [0] its projected screen row and [1] its parity, which picks the
     * terrainSegments row; index i matches index i of segments.
     */
    public int[][] segmentBounds;
    public int lastSegIndex;
    /**
     * Ring of 32 reusable decoration views; spawnDecorations takes the slot at roadDecoIndex, so
     * the 33rd placement reuses the first object.
     */
    private static CarView[] roadDecorations;
    private int roadDecoIndex;
    public static Vec3 tmpPos;
    /**
     * Segment index of the near end of the view; drawObjects adds a projectionCache row number to
     * it to find that row's track segment.
     */
    private int cameraIndex;
    private int targetIndex;
    public Vec3 cameraPoint;
    /**
     * One row per projected track point: [0] screen x of the edge at +offsetX, [1] screen row, [2]
     * screen x of the edge at -offsetX, [3] screen x of the centre line.
     */
    private int[][] projectionCache;
    private int cacheCount;
    /**
     * Two ground textures, each a table of 2-pixel-high strips indexed by half road width in
     * pixels (0..299); segment lines alternate between them by parity.
     */
    private Image[][] terrainSegments;
    /**
     * Cleared once DeviceControl throws, after which vibrate returns at once.
     */
    public static boolean vibraEnabled;

    static {
        new Random();
        tmpVecSky = new Point2();
        tmpEye = new Vec3();
        roadDecorations = new CarView[32];
        tmpPos = new Vec3();
        vibraEnabled = true;
    }

    /**
     * Allocates per-frame scratch buffers; track-dependent arrays such as cars, drawOrder and
     * midColors come only from setupTrack.
     */
    public RoadRenderer(MIDlet entry) {
        new Vec3();
        point = new Vec3();
        highlightTexture = new Vec3();
        R_Sound = new int[][] { new int[0] };
        checkpoints = null;
        checkpointIndex = 0;
        comboCount = 0;
        hitTimer = 0;
        hitBonus = 0;
        lastDrawLine = 999;
        segmentBounds = new int[48][2];
        cameraIndex = 0;
        targetIndex = -1;
        cameraPoint = new Vec3();
        new Vec3();
        new Vec3();
        projectionCache = new int[64][4];
        terrainSegments = new Image[2][300];
        instance = this;
    }

    /**
     * Loads ground textures roadIDA and roadIDB, then resets progress to the static baseSpeed, so
     * baseSpeed must be set before this call.
     */
    public final void loadRoadConfig(Settings data) {
        loadGroundImages(
            data.getInt("roadIDA"), data.getInt("roadIDB"));
        progress = baseSpeed;
    }

    /**
     * Must run before render: it takes cars[0] as the player, builds the colour ramp, fixes
     * groundTop from bottomImage, and copies Track.roadObjects before nulling it, so the road
     * objects can be taken only once per loaded track.
     */
    public final void setupTrack(Track track, Settings settings, CarPhysics[] cars) {
        int bottom1 = settings.getInt("bcolor1");
        int bottom2 = settings.getInt("bcolor2");
        midColors = new int[midColorCount];
        for (int i = 0; i < midColors.length; i++) {
            // With midColorCount 10, i = 0 yields bcolor2 and i = 9 yields bcolor1, blending
            // linearly between.
            midColors[i] = blendColor(bottom1, bottom2, i, (midColorCount - 1));
        }
        CarView.resetShared();

        if (bottomImage != null) {
            groundTop = 208 - bottomImage.getHeight();
        } else {
            groundTop = 208 - 15;
        }

        for (int i = 0; i < roadDecorations.length; i++) {
            roadDecorations[i] = new CarView();
        }

        drawOrder = new int[cars.length];
        for (int i = 0; i < cars.length; i++) {
            drawOrder[i] = i;
        }

        resetCheckpoint();
        checkpoints = Track.checkpoints;
        playerCar = cars[0];
        nextSegmentPos = playerCar.startLinePos;
        settings.getInt("fc");
        horizonColor = settings.getInt("bc");
        this.cars = cars;
        visibleCarCache = new CarPhysics[cars.length];
        this.track = track;
        drawList = new Vector();
        R_Sound = new int[Track.roadObjects.size()][];
        // Converts the start position to a segment number, the unit of column 0 in each
        // road-object row.
        int currentSeg = (int) (nextSegmentPos >> 20);
        // Scanning from the last row down, roadIndex ends at the lowest row lying beyond the start
        // segment; if no row does, roadIndex keeps its previous value.
        for (int i = R_Sound.length - 1; i >= 0; i--) {
            R_Sound[i] = (int[]) Track.roadObjects.elementAt(i);
            if (R_Sound[i][0] > currentSeg) {
                roadIndex = i;
            }
        }
        Track.roadObjects = null;
        System.gc();
        System.gc();
    }

    /**
     * Builds, for each of the two road ids, a table of ground strips scaled to every half width;
     * when both ids match, row 1 shares row 0 and terrainLoaded is cleared, which turns off
     * segment lines and per-segment colour steps.
     */
    private void loadGroundImages(int roadA, int roadB) {
        System.out.println("  Load Road! ");
        terrainLoaded = true;
        terrainSegments = new Image[2][300];
        int p = roadA;
        try {
            for (int i = 0; i < 2; i++) {
                if (i == 1) {
                    if (roadA == roadB) {
                        terrainLoaded = false;
                        terrainSegments[1] = terrainSegments[0];
                        break;
                    }
                    p = roadB;
                }

                Image source = ResourceLoader.loadImage(new StringBuffer().append("ground").append(p).toString());
                int sourceX = source.getWidth();
                int sourceY = source.getHeight();

                Image tempImage = Image.createImage(sourceX, 2);
                Graphics g = tempImage.getGraphics();

                // Source rows per slice in 8.8 fixed point over 75 slices; e.g. a 150-row image
                // gives dh 512, so slice 10 starts at row (10 * 512) >> 8 = 20.
                int dh = (sourceY << 8) / 75;
                int slice = 0;
                // one strip scaled to each width, shared by the next three widths
                for (int py = 1; py < 297; py++) {
                    // Fires at py = 4, 8, ..., 296, giving 74 slices; the final copies reach index
                    // 299, the last of the 300 slots.
                    if ((py + 4) % 4 == 0) {
                        int yOffs = (slice * dh) >> 8;
                        g.setClip(0, 0, sourceX, 2);
                        g.drawImage(source, 0, -yOffs, 0);
                        terrainSegments[i][py] = ImageUtil.resize(tempImage, py, 2, 0);
                        for (int k = 1; k < 4; k++) {
                            terrainSegments[i][py + k] = terrainSegments[i][py];
                        }
                        slice++;
                    }
                }
                // half widths under four take the narrowest strip
                for (int k = 0; k < 4; k++) {
                    terrainSegments[i][k] = terrainSegments[i][4];
                }
            }
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.gc();
    }

    /**
     * Reads skynum layers: one layer takes scalar loc, moveSpd and frame, more take arrays, and
     * zero or less leaves an empty position array so drawSky draws only the fill.
     */
    public final void loadSkyLayers(Settings settings) {
        int skyCount = settings.getInt("skynum");
        if (skyCount == 1) {
            int loc = settings.getInt("loc");
            int moveSpd = settings.getInt("moveSpd");
            int frame = settings.getInt("frame");

            skyLayerPositions = new int[] { loc };
            skyLayerSpeeds = new int[] { moveSpd };
            skyLayerFrames = new int[] { frame };
        } else if (skyCount > 1) {
            skyLayerPositions = settings.getIntArray("loc");
            skyLayerSpeeds = settings.getIntArray("moveSpd");
            skyLayerFrames = settings.getIntArray("frame");
        } else {
            skyCount = 0;
            skyLayerPositions = new int[0];
        }
        skyRepeat = settings.getInt("skyrep");
        // A missing skyrep reads as Settings.defaultValue and falls back to one tile.
        if (skyRepeat == Settings.defaultValue) {
            skyRepeat = 1;
        }

        String tag = "skyfn";
        if (skyCount != 0) {

            skyLayers = new Sprite2[skyCount];
            Vector used = new Vector();

            int[] resIndex = new int[skyCount];

            // A layer naming an image already used points at the slot where it was first loaded;
            // e.g. names A, B, A give indices 0, 1, 0 and leave skyLayers[2] empty.
            for (int i = 0; i < skyCount; i++) {
                String img = settings.getString(new StringBuffer().append(tag).append(i + 1).toString());
                if (used.contains(img)) {
                    resIndex[i] = used.indexOf(img);
                } else {
                    loadSkyImage(img, i);
                    resIndex[i] = i;
                }
                used.addElement(img);
            }
            skyLayerIndex = resIndex;
            for (int i = 0; i < resIndex.length; i++) {
                System.out.println(new StringBuffer().append("").append(resIndex[i]).toString());
            }

        }
    }

    /**
     * Does nothing before loadSkyLayers allocates skyLayers; a load failure is printed and leaves
     * that slot null.
     */
    public static final void loadSkyImage(String name, int index) {
        if (skyLayers != null) {
            try {
                Sprite2 ms = new Sprite2(name, -1);

                skyLayers[index] = ms;
            } catch (Exception e) {
                System.out.println(new StringBuffer().append("<<<<\tlack image:\t").append(name).toString());
            }
        }
    }

    /**
     * Fills from the top to horizonY with horizonColor, clipped below clipTop, then draws each
     * layer scrolled by the heading angle.
     */
    private void drawSky(Graphics g, int screenW, int screenH, int horizonY) {
        g.setClip(0, clipTop, screenW, screenH);
        g.setColor(horizonColor);
        g.fillRect(0, 0, screenW, horizonY);

        // Each layer spans skyRepeat tiles of 208 pixels, so one full cycle of the angle scrolls
        // it across width pixels.
        int span = skyRepeat;
        int width = screenW * span;
        long skyRange = 6588396L;

        int tx;
        int next;
        Sprite2 sky;
        int[] index = skyLayerPositions;
        int[] frames = skyLayerFrames;
        int[] speeds = skyLayerSpeeds;
        long cameraAngle = FixedMath.atan2(CarPhysics.corner.y, CarPhysics.corner.x);

        for (int i = 0; i < skyLayerPositions.length; i++) {
            // speeds[i] / 100 is integer division, so a speed under 100 keeps the layer still and
            // 250 scrolls at twice the angle.
            long longpos = -cameraAngle * (speeds[i] / 100);
            // Wraps into 0..skyRange-1 (Java % keeps the sign, hence the fix-up), then maps onto
            // 0..width-1 pixels.
            longpos %= skyRange;
            if (longpos < 0)
                longpos += skyRange;
            int skyStart = (int) ((longpos * width) / skyRange);

            // draw clipped sky strip
            tx = skyStart;
            // Draws tiles from skyStart rightward; only those overlapping the 208-pixel screen are
            // drawn, each centred at tx + 104.
            sky = skyLayers[skyLayerIndex[i]];
            for (int j = 0; j < span; j++) {
                next = tx + 208;
                if (tx < 208 && next > 0) {
                    // Frame codes of 100 or more show frame code % 100 on every tile; smaller
                    // codes give tile j the frame code + j.
                    if (frames[i] >= 100) {
                        sky.setFrame(frames[i] % 100);
                        sky.draw(g, tx + 208 / 2, index[i]);
                    } else {
                        skyLayers[skyLayerIndex[i]].drawFrame(g, tx + 208 / 2, index[i],
                                frames[i] + j);
                    }
                }
                tx = next;
            }

            // second strip with repeat
            tx = skyStart - width;
            // The same tiles one full width to the left fill the gap that opens at the left edge
            // when skyStart is above zero.
            sky = skyLayers[skyLayerIndex[i]];
            for (int j = 0; j < span; j++) {
                next = tx + 208;
                if (tx < 208 && next > 0) {
                    if (frames[i] >= 100) {
                        sky.setFrame(frames[i] % 100);
                        sky.draw(g, tx + 208 / 2, index[i]);
                    } else {
                        skyLayers[skyLayerIndex[i]].drawFrame(g, tx + 208 / 2, index[i],
                                frames[i] + j);
                    }
                }
                tx = next;
            }

        }
        g.setClip(0, 0, 208, screenH);

        Profiler.stop(8);
    }

    /**
     * Returns the shared point holding Track.lanePoint(pos, 0) and records Track.origin in
     * cameraEye for sidePoint; the result is overwritten by the next call.
     */
    public final Vec3 trackPoint(long pos) {
        point.copyFrom(Track.lanePoint(pos, 0));
        cameraEye.copyFrom(Track.origin);
        return point;
    }

    /**
     * Moves cameraEye sideways by side along (z, -x) of the vector trackPoint returns, keeping its
     * height; returns the shared highlightTexture, overwritten by the next call.
     */
    public final Vec3 sidePoint(long pos, long side) {
        Vec3 base = trackPoint(pos);
        tmpDirection.set(base.z, -base.x);
        tmpDirection.setLength(side);
        highlightTexture.set(cameraEye.x - tmpDirection.x, cameraEye.y, cameraEye.z - tmpDirection.y);
        return highlightTexture;
    }

    /**
     * Like sidePoint, but samples at pos + ahead and raises the result by height.
     */
    public final Vec3 liftedSidePoint(long pos, long side, long height, long ahead) {
        Vec3 base = trackPoint(pos + ahead);
        tmpDirection.set(base.z, -base.x);
        tmpDirection.setLength(side);
        highlightTexture.set(cameraEye.x - tmpDirection.x, cameraEye.y + height, cameraEye.z - tmpDirection.y);
        return highlightTexture;
    }

    // orders cars by track position relative to the far end of the view
    public final void sortDrawOrder() {
        // Pairwise exchange sort, O(n²) in the car count: a pair swaps when both positions satisfy
        // Track.isBetween(farPos, pos) and Track.isBetween(secondPos, firstPos) holds, or when
        // only the second satisfies it.
        for (int i = 0; i < drawOrder.length; i++) {
            for (int j = i + 1; j < drawOrder.length; j++) {
                int first = drawOrder[i];
                int second = drawOrder[j];
                long firstPos = cars[first].trackPos;
                long secondPos = cars[second].trackPos;
                boolean firstBehind = Track.isBetween(farPos, firstPos);
                boolean secondBehind = Track.isBetween(farPos, secondPos);
                boolean swap = false;
                if (firstBehind && secondBehind) {
                    if (Track.isBetween(secondPos, firstPos)) {
                        swap = true;
                    }
                } else if (secondBehind && !firstBehind) {
                    swap = true;
                }
                if (swap) {
                    drawOrder[i] = second;
                    drawOrder[j] = first;
                }
            }
        }
    }

    /**
     * Screen column of a camera-space point: (-x >> 10) * (roadScale >> 10) / z + 104, so x = 0
     * lands on the centre column and positive x moves left; z must be nonzero.
     */
    public final int toScreenX(Vec3 vec) {
        return (int) (((-vec.x >> 10) * (roadScale >> 10)) / vec.z + (208 / 2L));
    }

    /**
     * Screen row of a camera-space point: height scaled by focalScale over depth, measured from
     * row 141 (104 + 37), so positive y lands above that row.
     */
    public final int toScreenY(Vec3 vec) {
        return (int) (((-vec.y >> 10) * (focalScale >> 10)) / vec.z + 104L + 37L);
    }

    /**
     * Frees track resources: ground strips, models, caches, segments and sky; each car is reset
     * and its slot in the shared cars array set to null, so render needs a fresh setupTrack
     * afterwards.
     */
    public final void release() {
        terrainSegments = (Image[][]) null;
        anim = new Model[255];
        Sprite.clearCache();
        Model.releaseMemory();
        drawList = new Vector();
        segments = new Vector();
        skyLayers = null;
        roadDecorations = new CarView[32];
        for (int i = 0; i < anim.length; i++) {
            anim[i] = null;
        }
        if (cars != null) {
            for (int i = 0; i < cars.length; i++) {
                cars[i].reset();
                cars[i] = null;
            }
        }
        System.gc();
    }

    private void resetCheckpoint() {
        checkpointIndex = 0;
    }

    /**
     * Scores the current checkpoint at most once per frame, when Track.isBetween holds from
     * startPos to it and from startPos to endPos but not from endPos to it; render passes
     * trackPos, then prevTrackPos.
     */
    private void checkCheckpoint(Graphics g, long startPos, long endPos) {
        if (checkpoints == null || !trackActive || playerCar.finishedRace) {
            return;
        }

        int score = baseSpeed;

        boolean passedStart = Track.isBetween(startPos, checkpoints[checkpointIndex] * 0x100000L);
        boolean passedEnd = Track.isBetween(endPos, checkpoints[checkpointIndex] * 0x100000L);
        boolean forward = Track.isBetween(startPos, endPos);
        if (!passedStart || passedEnd || !forward) {
            return;
        }

        // compute scaled reward by combo count
        for (int i = 0; i < comboCount; i++) {
            // Each earlier checkpoint cuts the reward to 8/10 with truncation; with baseSpeed 100
            // the rewards run 100, 80, 64, 51, 40, and at comboCount 10 the product 9 is raised by
            // the floor below to 10.
            score = (score * 8) / 10;
        }
        score = Math.max(score, baseSpeed / 10);
        // comboCount only grows in this class, so later checkpoints keep paying less.
        comboCount++;
        progress += score;
        checkpointIndex = (checkpointIndex + 1) % checkpoints.length;
        hitTimer = 100;
        hitBonus = score;
    }

    /**
     * Snapshots the player's heading (normalized) and mirror eye into statics, which the camera
     * matrix and projections read this frame.
     */
    private void prepareFrame() {
        tmpVecSky.set(CarPhysics.corner.x, CarPhysics.corner.y);
        tmpVecSky.normalize();
        tmpEye.copyFrom(CarPhysics.mirrorPos);
        startOffset = playerCar.mirrorSegment;
    }

    /**
     * World-to-camera transform: rotates x and z by the heading (m33.x, m33.y), with 1 << 20 as
     * one, and adds the eye's rotated position negated and shifted back by 20 so the eye maps to
     * the origin; y is only translated.
     */
    public static final void buildCameraMatrix(Matrix3 to, Point2 m33, Vec3 v3) {
        to.m00 = m33.y;
        to.m01 = 0;
        to.m02 = -m33.x;
        to.m03 = -(m33.y * v3.x + -m33.x * v3.z) >> 20;

        to.m10 = 0;
        to.m11 = 1 << 20;
        to.m12 = 0;
        to.m13 = -v3.y;

        to.m20 = m33.x;
        to.m21 = 0;
        to.m22 = m33.y;
        to.m23 = -(m33.x * v3.x + m33.y * v3.z) >> 20;
    }

    /**
     * Inverse of buildCameraMatrix for a unit heading: transposed rotation followed by adding the
     * eye position, mapping camera space back to world space.
     */
    public static final void buildInverseMatrix(Matrix3 to, Point2 m33, Vec3 v3) {
        to.m00 = m33.y;
        to.m01 = 0;
        to.m02 = m33.x;
        to.m03 = v3.x;

        to.m10 = 0;
        to.m11 = 1 << 20;
        to.m12 = 0;
        to.m13 = v3.y;

        to.m20 = -m33.x;
        to.m21 = 0;
        to.m22 = m33.y;
        to.m23 = v3.z;
    }

    /**
     * The camera must be built before updateTrack, whose projectSegments uses it, and
     * projectCameras must precede drawObjects, which reads projectionCache; bottomImage is drawn
     * last over the bottom rows.
     */
    public final void render(Graphics g) {
        prepareFrame();
        // Both view ends are wrapped into 0..Track.length-1, so near the finish line farPos may be
        // numerically below nearPos.
        nearPos = wrapPosition(playerCar.mirrorTrackPos);
        farPos = wrapPosition(nearPos + viewDepth);

        CarView.frameCounter = 0L;

        buildCameraMatrix(cameraMatrix, tmpVecSky, tmpEye);

        Profiler.start(10, "pA");
        updateTrack(nearPos, farPos);
        Profiler.stop(10);

        g.setClip(0, 0, 208, 208);

        Profiler.start(3, "key");
        // offsetX is half the track width times 20, the lateral distance from the centre line to
        // each road edge.
        projectCameras(Track.width / 2L * 20L, nearPos, farPos, R_Sound);
        Profiler.stop(3);
        Profiler.start(11, "fl ");
        drawObjects(g);
        Profiler.stop(11);

        Profiler.start(7, "cp ");
        checkCheckpoint(g, playerCar.trackPos, playerCar.prevTrackPos);
        Profiler.stop(7);

        if (bottomImage != null) {

            int roadH = bottomImage.getHeight();
            g.drawImage(bottomImage, 0, 208 - roadH, 0);
        }

    }

    /**
     * Paints far to near: for each band of projectionCache it draws the road, then the farthest
     * remaining drawList entry whose position reaches that band's segment, staying on the band
     * while entries qualify; leftover entries nearest the camera are painted at the end.
     */
    public final void drawObjects(Graphics g) {
        skyPending = true;

        int dli;
        int idrawitem;
        int idrawseg;
        int segIndex;
        int i;
        dli = drawList.size() - 1;
        long terrainEnd = 0;
        colorIndex = 0;

        idrawseg = cacheCount - 2;
        int lastSeg = -1;
        // After an item is drawn, idrawseg is bumped so the loop returns to the same band, and the
        // lastSeg check skips redrawing it.
        for (; idrawseg >= 0; idrawseg--) {
            if (idrawseg != lastSeg) {
                int[] p0 = projectionCache[idrawseg];
                int[] p1 = projectionCache[idrawseg + 1];
                System.currentTimeMillis();
                drawSegment(g, p0, p1);
                System.currentTimeMillis();
            }

            lastSeg = idrawseg;
            // Track segment of this band, wrapped over the segmentPositions.length - 1 segments
            // that projectCameras also loops over.
            segIndex = (cameraIndex + idrawseg) % (Track.segmentPositions.length - 1);
            terrainEnd = Track.segmentPositions[segIndex];

            if (dli < 0) {
                continue;
            }
            Object o = drawList.elementAt(dli);
            if (o instanceof CarPhysics) {
                CarPhysics car = (CarPhysics) o;
                // The player car is not drawn here and stays at the end of the list, holding back
                // the entries below it until the leftover pass.
                if (car == playerCar) {
                    continue;
                }
                idrawitem = 0;
                CarView view = car.carView;
                if (Track.isBetween(view.trackPos, terrainEnd)) {
                    // Offsets below minus half a lap are wrapped forward; e.g. with length 1000, a
                    // view at 10 and the player at 990 give -980, wrapped to 20.
                    long off = view.trackPos - playerCar.trackPos;
                    if (off < -Track.length / 2L) {
                        off = (off + Track.length) % Track.length;
                    }
                    view.paint(g, nearPos, off);
                    idrawitem++;
                    idrawseg++;
                }
            } else {
                idrawitem = 0;
                CarView view = (CarView) o;
                if (Track.isBetween(view.trackPos, terrainEnd)) {
                    long off = view.trackPos - playerCar.trackPos;
                    if (off < -Track.length / 2L) {
                        off = (off + Track.length) % Track.length;
                    }
                    view.paint(g, nearPos, off);
                    idrawitem++;
                    idrawseg++;
                }
            }
            dli -= idrawitem;

        }
        // Entries never reached by a band are nearest the camera: decorations are painted now,
        // while cars are gathered and painted afterwards so they appear over them.
        idrawitem = 0;
        for (i = dli; i >= 0; i--) {
            Object o = drawList.elementAt(i);
            if (o instanceof CarPhysics) {
                visibleCarCache[idrawitem] = (CarPhysics) o;
                idrawitem++;
            } else {
                CarView view = (CarView) o;

                long off = view.trackPos - playerCar.trackPos;
                if (off < -Track.length / 2L) {
                    off = (off + Track.length) % Track.length;
                }
                view.paint(g, nearPos, off);
            }
        }

        if (idrawitem != 0) {
            for (i = 0; i < idrawitem; i++) {
                // The player's car draws itself with this renderer; other cars draw through their
                // CarView.
                if (visibleCarCache[i] == playerCar) {
                    visibleCarCache[i].paint(g, this);
                } else {
                    CarView view = visibleCarCache[i].carView;
                    long off = view.trackPos - playerCar.trackPos;
                    if (off < -Track.length / 2L) {
                        off = (off + Track.length) % Track.length;
                    }
                    view.paint(g, nearPos, off);
                }
            }
        }

    }

    /**
     * Drops lines from the front up to the first one satisfying Track.isBetween(line[4], near); if
     * none does, all lines go.
     */
    private void trimSegments(long near, long far) {
        int i;
        for (i = 0; i < segments.size(); i++) {
            long[] line = (long[]) segments.elementAt(i);
            if (Track.isBetween(line[4], near)) {
                break;
            }
        }
        for (int j = 0; j < i; j++) {
            segments.removeElementAt(0);
        }
    }

    /**
     * Adds a line every 0x8C00000 units while Track.isBetween(far, nextSegmentPos) holds; the
     * alternating segmentCounter bit stripes the ground with the two textures.
     */
    private void setupSegment(long near, long far) {
        while (Track.isBetween(far, nextSegmentPos)) {
            Vec3 vec = Track.positionAt(nextSegmentPos, 0L, startOffset);

            long[] line = new long[] { vec.x, vec.y, vec.z, segmentCounter++ & 1, nextSegmentPos };
            segments.addElement(line);
            nextSegmentPos = (nextSegmentPos + 0x8C00000L) % Track.length;
        }
    }

    /**
     * Projects every line through the current cameraMatrix into segmentBounds; drawIndex starts at
     * the farthest line for drawSegment to count down.
     */
    private void projectSegments(long near, long far) {

        lastSegIndex = segments.size() - 1;

        for (int i = segments.size() - 1; i >= 0; i--) {
            long[] line = (long[]) segments.elementAt(i);
            tmpPos.set(line[0], line[1], line[2]);
            cameraMatrix.transform(tmpPos);
            segmentBounds[i][0] = toScreenY(tmpPos);
            segmentBounds[i][1] = (int) line[3];

        }

        drawIndex = lastSegIndex;

    }

    /**
     * Places road objects while Track.isBetween(far, row position) holds: codes -1 and -11 place
     * at the negated offset, 0, 1 and 11 at the offset as given, 2 and 12 at both; any other code
     * or an anim index of -1 places nothing, but the row still advances.
     */
    private void spawnDecorations(long near, long far) {
        while (Track.isBetween(far, R_Sound[roadIndex][0] * 0x100000L)) {

            int index = R_Sound[roadIndex][2];
            if (index != -1) {
                int side = R_Sound[roadIndex][3];
                Math.abs(side);

                switch (side) {
                    case -11:
                    case -1:
                        roadDecorations[roadDecoIndex].place(anim[index],
                                R_Sound[roadIndex][0] * 0x100000L, -R_Sound[roadIndex][1]
                                        * 0x100000L,
                                this, false);
                        drawList.addElement(roadDecorations[roadDecoIndex]);
                        roadDecoIndex = (roadDecoIndex + 1) % 32;
                        break;

                    case 0:
                        roadDecorations[roadDecoIndex].place(anim[index],
                                R_Sound[roadIndex][0] * 0x100000L, R_Sound[roadIndex][1]
                                        * 0x100000L,
                                this, false);
                        drawList.addElement(roadDecorations[roadDecoIndex]);
                        roadDecoIndex = (roadDecoIndex + 1) % 32;
                        break;

                    case 1:
                    case 11:
                        roadDecorations[roadDecoIndex].place(anim[index],
                                R_Sound[roadIndex][0] * 0x100000L, R_Sound[roadIndex][1]
                                        * 0x100000L,
                                this, false);
                        drawList.addElement(roadDecorations[roadDecoIndex]);
                        roadDecoIndex = (roadDecoIndex + 1) % 32;
                        break;

                    case 2:
                    case 12:
                        roadDecorations[roadDecoIndex].place(anim[index],
                                R_Sound[roadIndex][0] * 0x100000L, R_Sound[roadIndex][1]
                                        * 0x100000L,
                                this, false);
                        drawList.addElement(roadDecorations[roadDecoIndex]);
                        roadDecoIndex = (roadDecoIndex + 1) % 32;

                        roadDecorations[roadDecoIndex].place(anim[index],
                                R_Sound[roadIndex][0] * 0x100000L, -R_Sound[roadIndex][1]
                                        * 0x100000L,
                                this, false);
                        drawList.addElement(roadDecorations[roadDecoIndex]);
                        roadDecoIndex = (roadDecoIndex + 1) % 32;
                        break;

                    default:
                        break;
                }

            }

            roadIndex = (roadIndex + 1) % R_Sound.length;
        }
    }

    /**
     * Removes every CarPhysics, since insertCars re-adds cars each frame; decorations are released
     * from the front while Track.isBetween(near, trackPos) holds, stopping at the first that does
     * not.
     */
    private void removePassed(long near, long far) {
        boolean cleared = true;
        for (int i = 0; i < drawList.size(); i++) {
            Object ldi = drawList.elementAt(i);
            if (ldi instanceof CarPhysics) {
                drawList.removeElement(ldi);
                i--;
            } else if (cleared) {
                CarView view = (CarView) ldi;
                boolean remove = Track.isBetween(near, view.trackPos);
                if (remove) {
                    drawList.removeElement(view);
                    view.release();
                    i--;
                } else {
                    cleared = false;
                }
            }
        }
    }

    /**
     * Merges cars in drawOrder into drawList from its far end: a car goes just after the view
     * where Track.isBetween(trackPos, view.trackPos) holds, a car failing Track.isBetween(far,
     * trackPos) is skipped, and the first car satisfying Track.isBetween(near, trackPos) stops the
     * merge.
     */
    private void insertCars(long near, long far) {
        if (drawOrder.length == 0) {
            return;
        }
        int idc = 0;
        int dli = drawList.size() - 1;
        for (; dli >= 0; dli--) {
            if (idc >= drawOrder.length) {
                return;
            }
            // The cast holds because removePassed has just removed every car, leaving only
            // decorations.
            CarView view = (CarView) drawList.elementAt(dli);
            int idrawcar = drawOrder[idc];
            CarPhysics car = cars[idrawcar];
            long trackPos = car.trackPos;
            if (Track.isBetween(near, trackPos)) {
                return;
            }
            if (Track.isBetween(far, trackPos)) {
                if (Track.isBetween(trackPos, view.trackPos)) {
                    if (car.carView != null) {
                        car.carView.update(car.carPos, car.trackPos, track);
                    }
                    if (dli + 1 >= drawList.size()) {
                        drawList.addElement(car);
                    } else {
                        drawList.insertElementAt(car, dli + 1);
                    }
                    idc++;
                    // dli is bumped back so the next pass checks the same view against the next
                    // car.
                    dli++;
                }
            } else {
                idc++;
                dli++;
            }

        }
        // Cars left after the views run out go to index 0, the near end, each ahead of the one
        // before.
        for (; idc < drawOrder.length; idc++) {
            int idrawcar = drawOrder[idc];
            CarPhysics car = cars[idrawcar];
            long trackPos = car.trackPos;
            if (Track.isBetween(near, trackPos)) {
                return;
            }

            if (car.carView != null) {
                car.carView.update(car.carPos, car.trackPos, track);
            }

            drawList.insertElementAt(car, 0);
        }
    }

    /**
     * removePassed must precede insertCars, which expects only views in the list, and
     * sortDrawOrder must too so cars merge in sorted order; segment lines are kept only while
     * terrainLoaded is set.
     */
    private void updateTrack(long near, long far) {
        if (terrainLoaded) {
            setupSegment(near, far);
            trimSegments(near, far);
            projectSegments(near, far);
        }
        removePassed(near, far);
        spawnDecorations(near, far);
        sortDrawOrder();
        insertCars(near, far);
    }

    /**
     * Wraps positions from -Track.length up into 0..Track.length-1; e.g. -5 becomes Track.length -
     * 5.
     */
    public final long wrapPosition(long pos) {
        return (pos + Track.length) % Track.length;
    }

    /**
     * Projects the near point, each track vertex between the segments of near and far, then the
     * far point, into consecutive projectionCache rows; cacheCount ends at the vertex count plus
     * two and must stay within 64.
     */
    public final void projectCameras(long offsetX, long near, long far,
            int[][] roadObjects) {
        cacheCount = 0;
        int squareLen = Track.segmentPositions.length;
        cameraIndex = startOffset;

        targetIndex = Track.segmentAt(far, cameraIndex);

        Vec3 f = cameraPoint;
        f.copyFrom(Track.positionAt(near, 0L, cameraIndex));
        projectSegment(f, projectionCache[cacheCount++], offsetX);

        // Forward distance over a loop of squareLen - 1 segments; e.g. squareLen 101, cameraIndex
        // 98 and targetIndex 3 give 5, so vertices 99, 0, 1, 2 and 3 are projected.
        int diffseg = targetIndex - cameraIndex;
        diffseg += (squareLen - 1);
        diffseg = diffseg % (squareLen - 1);
        for (int i = 0; i < diffseg; i++) {
            int diffIdx = (cameraIndex + 1 + i) % (squareLen - 1);

            f = cameraPoint;
            f.copyFrom(Track.vertexAt(diffIdx));
            projectSegment(f, projectionCache[cacheCount++], offsetX);
        }

        f = cameraPoint;
        f.copyFrom(Track.positionAt(far, 0L, targetIndex));

        projectSegment(f, projectionCache[cacheCount], offsetX);
        cacheCount++;
    }

    /**
     * Transforms p into camera space in place, then writes the centre column and the columns at
     * +offsetX and -offsetX, leaving p shifted by -offsetX.
     */
    public final void projectSegment(Vec3 p, int[] out, long offsetX) {
        cameraMatrix.transform(p);
        // Depth is clamped to at least 0x50 * 0x100000 so points at or behind the camera cannot
        // divide by zero or flip across the screen in the projections.
        if (p.z < 0x50 * 0x100000L) {
            p.z = 0x50 * 0x100000L;
        }

        out[3] = toScreenX(p);
        p.x += offsetX;
        out[0] = toScreenX(p);
        out[1] = toScreenY(p);
        p.x -= 2 * offsetX;
        out[2] = toScreenX(p);
    }

    /**
     * Fills the screen band between a nearer point p0 and a farther point p1: full-width ground
     * colour plus textured road strips, two rows per step, with edges interpolated from p1 down to
     * p0.
     */
    public final void drawSegment(Graphics g, int[] p0, int[] p1) {
        int x0 = p0[0];
        int px0 = p0[2];
        int y0 = p0[1];
        int x1 = p1[0];
        int px1 = p1[2];
        int y1 = p1[1];
        int quadW = p0[3];
        int quadW2 = p1[3];

        if (skyPending) {
            skyPending = false;
            Profiler.start(5, "sky");

            g.setClip(0, 0, 208, 208);
            drawSky(g, 208, 208, y1);
            Profiler.stop(5);
            lastDrawLine = 999;
        }
        int cy = y0 - y1;

        // Nothing to draw when the far point is not above the near one or the band lies wholly
        // below groundTop; a near point below it is cut off there.
        if (cy <= 0) {
            return;
        }
        if (y1 > groundTop) {
            return;
        }
        if (y0 > groundTop) {
            y0 = groundTop;
        }

        // 16.16 fixed-point edge steps per two scanlines
        int invHeight = 0x20000 / cy;

        // Each step is the edge difference times 2/cy in 16.16; e.g. 20 pixels over cy 40 gives 20
        // * 3276 = 65520, about one pixel per two rows.
        int dx0 = (x0 - x1) * invHeight;
        int dx1 = (px0 - px1) * invHeight;
        int dqw = (quadW - quadW2) * invHeight;
        int cx0 = x1 << 16;
        int cx1 = px1 << 16;
        int cqw = quadW2 << 16;

        int top = 0;
        int idx = 0;

        if (terrainLoaded) {
            // Starts from the farthest segment line's row and parity when terrain lines are
            // active; otherwise texture row 0 is used throughout.
            int[] bp = segmentBounds[drawIndex];
            top = bp[0];
            idx = bp[1];
        }

        Image[] imgs = terrainSegments[idx];
        int imgLen = imgs.length;

        g.setColor(midColors[colorIndex]);
        for (int y = y1; y < y0; y += 2) {
            // Crossing the next line's row advances the ground colour, capped at the last of
            // midColorCount, and switches texture by that line's parity.
            if (terrainLoaded && y > top && drawIndex > 0) {
                colorIndex++;
                int m = colorIndex;
                if (colorIndex >= midColorCount) {
                    colorIndex--;
                    m = midColorCount - 1;
                }

                g.setColor(midColors[m]);

                drawIndex--;
                int[] bp = segmentBounds[drawIndex];
                top = bp[0];
                imgs = terrainSegments[bp[1]];
            }
            if (y == y1) {
                g.setClip(0, y1, 208, cy);
            }
            g.drawLine(0, y, 208, y);
            g.drawLine(0, y + 1, 208, y + 1);
            // Widths of the left half (edge to centre) and right half (centre to edge) at this
            // row, which index the strip table directly.
            int w2 = (cqw - cx0) >> 16;
            int w3 = (cx1 - cqw) >> 16;
            int rest;
            int rightX;
            // Beyond the widest strip, strip 299 is drawn ending at the centre line instead.
            if (w2 < imgLen) {
                int dx = cx0 >> 16;
                Image img = imgs[w2];
                int imgWidth = img.getWidth();
                img.getHeight();
                // rest carries how far the chosen strip falls short of the wanted width, added to
                // the right half so both halves together span the road.
                rest = w2 - imgWidth;
                rightX = dx + imgWidth;
                g.drawImage(img, dx, y, 0);
            } else {
                int dx = cqw >> 16;
                Image img = imgs[imgLen - 1];
                int imgWidth = img.getWidth();
                rest = imgLen - imgWidth - 1;
                img.getHeight();
                dx -= imgWidth;
                rightX = dx + imgWidth;
                g.drawImage(img, dx, y, 0);
            }

            int right = Math.min(w3 + rest, imgLen - 1);
            if (right < imgLen) {
                Image img = imgs[right];
                int imgWidth = img.getWidth();
                // The right half reuses a strip mirrored horizontally (transform 2), starting
                // where the left half ended.
                g.drawRegion(img, 0, 0, imgWidth, img.getHeight(), 2, rightX, y, 0);
            }

            cx0 += dx0;
            cx1 += dx1;
            cqw += dqw;

        }
        g.setClip(0, 0, 208, 208);

    }

    /**
     * Blends each of the red, green and blue bytes as c1 * f / m + c2 * (m - f) / m; e.g. c1
     * 0xFF0000, c2 0x0000FF, f 1, m 4 give 0x3F00BF. The top byte is dropped unless f >= m or f <=
     * 0 returns a colour whole.
     */
    public static final int blendColor(int c1, int c2, int f, int m) {
        if (f >= m)
            return c1;
        if (f <= 0)
            return c2;
        return (0xFF & c1) * f / m + (0xFF & c2) * (m - f) / m
                + (((((c1 >> 8) & 0xFF) * f) / m + ((((c2 >> 8) & 0xFF) * (m - f)) / m)) << 8)
                + (((((c1 >> 16) & 0xFF) * f) / m + ((((c2 >> 16) & 0xFF) * (m - f)) / m)) << 16);
    }

    /**
     * Starts the phone's vibration for time at setting 50 through the Nokia DeviceControl API,
     * unless an earlier failure cleared vibraEnabled.
     */
    public static final void vibrate(int time) {
        if (!vibraEnabled) {
            return;
        }
        if (vibraEnabled) {
            try {
                DeviceControl.startVibra(50, time); // in milliseconds
                System.out.println("Nokia ui.");
            } catch (Exception e) {
                // a phone that can't vibrate is not asked again
                vibraEnabled = false;
            }
        }
    }

}
