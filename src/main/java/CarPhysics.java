/*
 * Simulates one race car in fixed point, where 1 << 20 stands for 1.0. The car's state is a
 * distance along the track that wraps at track.length, a sideways offset from the centre line, and
 * a speed magnitude kept in drift. Each frame, update first shifts the saved state with saveState.
 * In mode 0 it then reads keys and integrates with processKey and updatePhysics. In other modes
 * step follows the track's curve profile instead. Both paths advance through applyBoost and
 * computeEngineForce, then turn position and offset into carPos and a heading vector. load must
 * run after mode is set and before update or paint, because setupEffects branches on mode.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class CarPhysics {

    public static int raceTime;

    /**
     * Current gear, kept between 1 and gearCount by updateGearLevel; computeSpeed uses it to cap
     * speed while braking in gearMode 1.
     */
    public int gearTarget = 1;
    /**
     * Acceleration added to drift per unit of dt in computeSpeed, set in readParams as a fixed
     * constant divided by the acc value, so a larger acc gives slower acceleration.
     */
    private long gearRatioK = 0;
    public long maxSpeedBase;
    /**
     * Holds the acc config value, not a track length; in this class it is read only to derive
     * gearRatioK.
     */
    public long trackLength;
    /**
     * Selects a block of NUM_COLR sprite frames, so a frame number is base + carVariant * 11.
     */
    public byte carVariant;
    public long bodyWidth;
    public long bodyHeight;
    public long bodyLength;
    public Sprite2 mainSprite;
    private Sprite2 tplEffect;

    // effect frames drawn before the car sprite; all others are drawn after it
    private final byte[] SKIP_RENDER_EFFECT= { 
        1, 2, 8, 9 
    };
    /**
     * Indexed by effect frame and true while an effect of that frame is on screen, so addEffect
     * never runs two copies of one effect; effect frames must be below 10.
     */
    public boolean[] effectPlayed;
    /**
     * Active effect sprites; paint draws them and drops each one once its animation finishes.
     */
    public Vector effects = new Vector();

    /**
     * Shared by every car not in mode 0 and loaded only once; reset clears it so the next load
     * reads it again.
     */
    public static Model carModel;
    public CarView carView;
    /**
     * Scratch copy that is transformed into camera space in paint, so carPos itself stays in world
     * space.
     */
    public Vec3 carPos1 = new Vec3();
    /**
     * World position, rebuilt every frame from trackPos, lateralOffset and segment.
     */
    public Vec3 carPos = new Vec3();
    /**
     * Static switch for all cars: while false, applyBoost, step and processKey return at once and
     * nothing moves.
     */
    public static boolean active = false;
    
    public Track track;
    /**
     * Reference car that getMaxSpeed compares place, lap and position against.
     */
    public CarPhysics player;
    public CarPhysics nextState;
    public CarPhysics savedState;

    public int place;
    public int lap;

    public boolean finished;
    /**
     * Cached segment index, passed back to track.segmentAt as a search hint.
     */
    public int segment = 0;

    /**
     * Distance along the track, wrapped into [0, track.length) by adding track.length before the
     * modulo.
     */
    public long trackPos = 0;
    /**
     * Position from the previous frame, set in saveState; checkCheckpoint needs it to detect the
     * moment a checkpoint is crossed.
     */
    public long prevTrackPos = 0;
    
    /**
     * Signed sideways offset, in units 20 times those of track.width; it is passed to positionAt
     * with its sign flipped.
     */
    public long lateralOffset = 0;
    private long prevLateralOffset;

    /**
     * The car's speed magnitude: computeSpeed raises it, computeEngineForce scales it on turns,
     * braking and off-road decay lower it.
     */
    public long drift = 0; 
    public long startLinePos = 0;
    /**
     * Effect frame defaults; setupEffects replaces all six with values from the settings.
     */
    private int normalEffectIndex = 6;
    private int cornerEffectIndex = 0;
    private int brakeEffectIndex = 0;
    private int skidEffect = 0;
    private int displaceLeftEffect = 7;
    private int displaceRightEffect = 8;

    /**
     * Signed speed band from 0 to 6 set by updateEffects, negative when fSpeed is not positive;
     * paint uses its magnitude to raise the sprite.
     */
    public int gearIndex = 0;
    private int heightIndex = 0;
   
    /**
     * dsl steering table, used by updateSteer when no curve is active.
     */
    private long[] percent = null;
    /**
     * Per-band factors indexed by the magnitude of gearIndex in paint.
     */
    public int[] gearRatio = { 0, (1 << 20), (1 << 20), (1 << 20), (1 << 20), (1 << 20), (1 << 20) };

    /**
     * tretk: rate at which throttleDelta returns to zero when input stops or reverses.
     */
    private long leanReturnRate;
    /**
     * disptk: rate at which sensitivity returns to zero when there is no input.
     */
    private long steerReturnRate;
    
    /**
     * Replaced by tretShift in updateEffects; entries 1 to 6 are read as speed thresholds, so the
     * tdc array needs at least seven values.
     */
    private long[] tType = new long[6];
    /**
     * tdl output table for updateThrottle on straights.
     */
    private long[] throttleTable = null;
    /**
     * dsc steering table for updateSteer inside a curve.
     */
    private long[] steerCurveTable = null;

    public int[] gearSpeedMax = { 
        1 << 20, 1 << 20, 1 << 20, 3 << 20, 1 << 20, 1 << 20, 1 << 20 
    }; 
    
    /**
     * tdc array, used both as updateThrottle's table in curves and as the speed thresholds in
     * updateEffects.
     */
    private long[] tretShift = null;

    /**
     * Signed throttle accumulator in fixed point; input adds to it, release decays it, and hitting
     * the wall halves it.
     */
    private long throttleDelta = 0;
    /**
     * Steering key state: -1 left, 0 none, 1 right.
     */
    public int steerInput = 0;
    /**
     * Signed output of updateThrottle; its sign picks sprite frames and the sign of gearIndex.
     */
    public long fSpeed = 0;
    public boolean finishedRace = false;
    /**
     * When set, forward motion is zero for this frame.
     */
    public boolean testCollide = false;
    /**
     * When set, step gives no forward motion and both paths force lateralOffset to 0.
     */
    public boolean motionJump = false;
    /**
     * Start hint for findIndex in computeCurveOffset.
     */
    public int curveIndex = 0;
    public int levelSteering = 5;
    /**
     * Scale applied to the curve offset in computeCurveOffset, 1.0 by default.
     */
    public long steering = 1 << 20;    
    /**
     * Scale applied to the speed limit of cars not in mode 0.
     */
    public long levelControl = 1 << 20;
    
    /**
     * Percentages indexed by level in steerToValue; for example, level 2 gives 80%, which is
     * 838860 in fixed point.
     */
    private static final int[] TRACTION_SETS = {
        72, 76, 80, 84, 88, 92, 96, 97, 98, 99, 100
    }; 
    
    /**
     * 0 for the key-driven sprite car; any other value for a track-following car drawn with the 3D
     * model.
     */
    public int mode = 0;  
    /**
     * carPos at the start of the frame, so the heading can be taken from the movement since then.
     */
    private Vec3 origin = new Vec3();
    /**
     * blendVec, anchor2 and anchor1 hold older headings, shifted one step by each saveState call;
     * anchor is the current unit heading.
     */
    private Vec3 blendVec = new Vec3();
    private Vec3 anchor2 = new Vec3(0, 0, -(1<<20));
    private Vec3 anchor1 = new Vec3(0, 0, -(1<<20));
    public Vec3 anchor = new Vec3(0, 0, -(1<<20));
        
    public long[] lapTimes = {0, (20 << 20) / 100, (20 << 20) / 100, (20 << 20) / 100, (20 << 20) / 100, (20 << 20) / 100, (20 << 20) / 100};

    /**
     * disK side force factor; the default 52428 is 0.05.
     */
    public long sidePush = 52428L; 
    /**
     * Upper cap on the curve push per frame, equal to 15 << 20.
     */
    private long maxCurvePush = 15728640L;
    
    /**
     * Static smoothed direction shared by all cars, moved toward seg2 in updateMirror.
     */
    public static Point2 corner = new Point2(0, -(1<<20));
    public static Vec3 mirrorPos = new Vec3(0, 0, -(1<<20));

    /**
     * Unit xz direction of a lane point ahead of the car, set at the end of updatePhysics.
     */
    public Point2 seg2 = new Point2(0, -(1<<20));
    public Point2 sideLeftBase = new Point2(0, -(1<<20));
    public Point2 sideRightBase = new Point2(0, -(1<<20));
    public Vec3 aheadPoint = new Vec3(0, 0, -(1<<20));

    static {
        new Vec3();
    }
    
    /**
     * Index of the next checkpoint the car must cross; it advances cyclically.
     */
    public int checkpointIndex = 0;
    /**
     * Sum of forward distance travelled, reset in load.
     */
    public long totalDist;
    /**
     * Starts at the value (1 << 20) squared, which marks that no curve has been measured yet.
     */
    private long curveFactor = (1L << 20) * (1L << 20);
    /**
     * Track position 160 units behind the car and its segment, computed in updateMirror.
     */
    public long mirrorTrackPos;
    public int mirrorSegment;
    private Point2 blendDelta = new Point2();
    /**
     * Heading dot product averaged across calls in computeEngineForce.
     */
    public long smoothDelta;
    /**
     * Rubber-band percentage, moved toward its target in getMaxSpeed.
     */
    private int speedPercent = 100;
    /**
     * Cleared for good once a car falls more than a track length behind.
     */
    private boolean canCatchUp = true;
    
    
    /**
     * Resets the static active flag, so creating any car holds every car still until active is set
     * again.
     */
    public CarPhysics() {
        active = false;
    }

    public final void load(Track trk, String filePath, Settings gameSettings) {
        this.track = trk;

        // Per-car parameters come from their own settings file, while effect numbers come from
        // gameSettings.
        Settings carCfg = new Settings(filePath);

        readParams(carCfg);

        this.totalDist = 0;
        
        setupEffects(gameSettings, carCfg);
        
        this.bodyWidth  = carCfg.getLong("bw") ;
        this.bodyHeight = carCfg.getLong("bh") ;
        this.bodyLength = carCfg.getLong("be") ;
        
        this.bodyWidth  *= 1L;
        
    }

    /**
     * Reads the tuning values; an acc of 0 throws ArithmeticException in the division below, and a
     * missing gearLevel falls back to 6 gears.
     */
    private void readParams(Settings cfg) {
        this.maxSpeedBase = cfg.getLong("mv")*10/36 ;
        this.trackLength = cfg.getLong("acc") ;
        this.gearRatioK = 30541989543936L / this.trackLength ;
        this.leanReturnRate = cfg.getLong("tretk") ;
        
        this.steerReturnRate = cfg.getLong("disptk") ;
        this.throttleTable = cfg.getLongArray("tdl");
        this.tretShift = cfg.getLongArray("tdc");        
        this.percent = cfg.getLongArray("dsl");        
        this.steerCurveTable = cfg.getLongArray("dsc");        
        this.sidePush = cfg.getLong("disK");
        this.gearCount = cfg.getInt("gearLevel");
        if (this.gearCount == Settings.defaultValue) {
            this.gearCount = 6;
        }
    }

    /**
     * saveState must run first so origin, prevTrackPos and the heading history describe the
     * previous frame before anything moves.
     */
    public final void update(int keymask, long dt) {
        saveState();
        if (mode == 0) {
            handleKey(keymask, dt);
        } else {
            step(dt);
        }
    }

    /**
     * Resets the seg2 and corner directions. In mode 0 it loads the sprite sheets and the effect
     * flags. Otherwise it loads the shared model if it is not loaded yet and builds a view from
     * the current position.
     */
    private void setupEffects(Settings guiCfg, Settings carCfg) {
        seg2 = new Point2(0, -(1<<20));
        corner = new Point2(0, -(1<<20));
        guiCfg.getInt("Effect_side");        
        normalEffectIndex = guiCfg.getInt("Effect_landing");
        cornerEffectIndex = guiCfg.getInt("Effect_collide_left");
        brakeEffectIndex = guiCfg.getInt("Effect_collide_right");
        skidEffect = guiCfg.getInt("Effect_break");
        displaceLeftEffect = guiCfg.getInt("effect_displace_left");
        displaceRightEffect = guiCfg.getInt("effect_displace_right");
        int CarColor = carCfg.getInt("CarName");
        System.out.println("carColor" + CarColor);

        if (mode == 0) {
            this.tplEffect = new Sprite2("effect1", -1);
            this.mainSprite = new Sprite2("caraction" + CarColor, -1);
            this.effectPlayed = new boolean[10];
        } else {
            if (carModel == null) {
                
                carModel = new Model("car" + CarColor); 
            }
            this.carView = new CarView(carModel, trackPos, RoadRenderer.instance, carPos, track);
        }
    }
    
    /**
     * Frames 22 and 23 play as a two-step sequence started at a checkpoint, and updateEffects
     * leaves the sprite alone while they play; 28 and 29 are the top-speed frames for each sign of
     * fSpeed.
     */
    private static final int FRAME_STRAIGHT  = 0;
    private static final int FRAME_SHIFT_4   = 9;
    private static final int FRAME_SHIFT_5   = 10;
    private static final int FRAME_LEFT_TURN = 22;
    private static final int FRAME_RIGHT_TURN= 23;
    private static final int FRAME_ACCEL_A   = 28;
    private static final int FRAME_ACCEL_B   = 29;

    /**
     * Number of frames per car variant in the sprite sheet.
     */
    private static final int NUM_COLR        = 11;

    /**
     * Signed steering accumulator, handled like throttleDelta but by updateSteer.
     */
    private long sensitivity = 0;

    /**
     * Projects carPos through the camera and draws it in three layers: listed effects, then the
     * car, then the other effects.
     */
    public final void paint(Graphics g, RoadRenderer lu) {
        carPos1.copyFrom(carPos);
        lu.cameraMatrix.transform(carPos1);

        int x = lu.toScreenX(carPos1);
        int y = lu.toScreenY(carPos1);
        // Raises the sprite 12 pixels plus a term from the speed band and the gearSpeedMax entry.
        y = y - (12 + (gearRatio[Math.abs(gearIndex) ]*gearSpeedMax[heightIndex] >> 20));

        // skip is true for frames in SKIP_RENDER_EFFECT, so this pass draws only those frames.
        for (int i = 0; i < effects.size(); i++) {
            Sprite2 effect = (Sprite2) effects.elementAt(i);
            boolean skip = false;
            for (int j = 0; j < SKIP_RENDER_EFFECT.length; j++) {
                if (SKIP_RENDER_EFFECT[j] == effect.frame) {
                    skip = true;
                    break;
                }
            }
            if (!skip) {
                continue;
            }
            effect.draw(g, x, y);
            if (effect.finished == true) {
                // Clearing the flag lets addEffect start this effect again later.
                effectPlayed[effect.frame] = false;
                effects.removeElement(effect);
            }
        }
        mainSprite.draw(g, x, y);

        // Draws the remaining effects on top of the car and removes the finished ones.
        for (int i = 0; i < effects.size(); i++) {
            Sprite2 effect = (Sprite2) effects.elementAt(i);
            boolean skip = false;
            for (int j = 0; j < SKIP_RENDER_EFFECT.length; j++) {
                if (SKIP_RENDER_EFFECT[j] == effect.frame) {
                    skip = true;
                    break;
                }
            }
            if (!skip) {
                effect.draw(g, x, y);
                if (effect.finished == true) {
                    effectPlayed[effect.frame] = false;
                    effects.removeElement(effect);
                }
                continue;
            }            
        }
    
    }


    /**
     * Requires mode 0, since tplEffect and effectPlayed exist only then; each new effect is a copy
     * of the template set to the given frame.
     */
    public final void addEffect(int type) {
        if (effectPlayed[type]) {
            return;
        }
        Sprite2 effect;
        effect = new Sprite2(this.tplEffect );
        effect.setFrame(type);
        effects.addElement(effect);
        effectPlayed[effect.frame] = true;
    }

    /**
     * Picks the sprite frame and gearIndex from |fSpeed| against thresholds tdc[1..6], unless a
     * turn or top-speed frame is still playing. For example, with carVariant 1 and a positive
     * fSpeed between tType[3] and tType[4], the frame is 8 + 11 = 19 and gearIndex is 3; a
     * negative fSpeed subtracts 5 from the frame, giving 14, and makes gearIndex -3. Above
     * tType[6] it shows frame 29, or 28 in reverse, and adds the matching displace effect.
     */
    public final void updateEffects() {
        long absSpeed = Math.abs(fSpeed);
        byte frameOffset =(byte) (fSpeed>=0 ? 0:5);
        int sideFrame =fSpeed>=0 ? 29:28;
        byte displaceEffect=(byte) (fSpeed>=0 ? displaceLeftEffect:displaceRightEffect);
        boolean leftEffect = false;
        boolean rightEffect = false;
        boolean brakeEffect = false;

        if ((this.mainSprite.frame == FRAME_LEFT_TURN) && (!this.mainSprite.finished)) {
            leftEffect = true;
        }
        if ((this.mainSprite.frame == FRAME_RIGHT_TURN) && (!this.mainSprite.finished)) {
            rightEffect = true;
        }
        if ((this.mainSprite.frame == FRAME_ACCEL_A || this.mainSprite.frame == FRAME_ACCEL_B) && (!this.mainSprite.finished)) {
            brakeEffect = true;
        }
        tType = tretShift;
        if (!leftEffect && !rightEffect && !brakeEffect) {
            if (Math.abs(absSpeed) < tType[1]) {
                this.mainSprite.setFrame(FRAME_STRAIGHT+ this.carVariant* NUM_COLR);
                gearIndex = 0;
            } else if (absSpeed > tType[6]) {
                this.mainSprite.setFrame(sideFrame);
                addEffect(displaceEffect);
                gearIndex = 6;
            } else if (absSpeed > tType[5]) {
                this.mainSprite.setFrame((FRAME_SHIFT_5 + (((this.carVariant)* NUM_COLR)))- frameOffset);
                gearIndex = 5;
            } else if (absSpeed > tType[4]) {
                this.mainSprite.setFrame((FRAME_SHIFT_4 + (((this.carVariant)* NUM_COLR)))- frameOffset);
                gearIndex = 4;
            } else if (absSpeed > tType[3]) {
                this.mainSprite.setFrame(8 + (((this.carVariant)* NUM_COLR))- frameOffset);
                gearIndex = 3;
            } else if (absSpeed > tType[2]) {
                this.mainSprite.setFrame(7 + (((this.carVariant)* NUM_COLR))- frameOffset);
                gearIndex = 2;
            } else if (absSpeed >= tType[1]) {
                this.mainSprite.setFrame(6 + (((this.carVariant)* NUM_COLR))- frameOffset);
                gearIndex = 1;
            }
            gearIndex = (fSpeed > 0) ? gearIndex : -gearIndex;
            
        }
    }

    /**
     * Points anchor as a unit vector from the car toward the given point; the next frame in which
     * the car moves overwrites it.
     */
    public final void setTarget(long x, long y, long z) {
        this.anchor.set(x, y, z);
        this.anchor.subtract(this.carPos);
        this.anchor.normalize();
    }

    /**
     * While braking, drift drops by 1.0 per call, or by 2.0 after the finish, never below 0,
     * whatever dt is; otherwise it accelerates through computeSpeed.
     */
    private void applyBoost(long dt) {
        if (!CarPhysics.active) {
            return;
        }

        if (crash) {
            long brkBonus = finishedRace ? 2 : 1;
            this.drift = Math.max(0, this.drift - (brkBonus << 20));
            return;
        }

        
        this.drift = computeSpeed(Math.max(this.drift, 0), dt);

        
    }

    /**
     * Key-free movement for mode other than 0: it advances by the engine force and takes its
     * sideways offset from the track's curve profile.
     */
    public final void step(long dt) {
        if (!CarPhysics.active) {
            return;
        }

        if (finishedRace) {
            // A finished car is held in braking, so it slows to a stop.
            this.crash = true;
        }

        applyBoost(dt);

        long speed = computeEngineForce(dt);

        if (motionJump) {
            speed = 0;
        }
        
        if (testCollide) {
            System.out.println("isTestCollide");
            speed = 0;
        }   
        

        // Adding track.length keeps the modulo non-negative; for example, with length 1000,
        // position 990 and speed 20 this gives 2010 % 1000 = 10.
        this.trackPos = (this.trackPos + speed + this.track.length) % this.track.length;
        
        prevLateralOffset = lateralOffset;
        this.lateralOffset = computeCurveOffset(this.trackPos);

        // limit the lateral change per step
        if (Math.abs(this.lateralOffset - prevLateralOffset) > (10L << 20) / 2) {
            // Example: a previous offset of 1.0 and a computed offset of 9.0 give 6.0 here.
            this.lateralOffset = (this.lateralOffset > prevLateralOffset) 
                ? prevLateralOffset + (10L << 20) / 2 
                : prevLateralOffset - (10L << 20) / 2;
        }

        this.segment = this.track.segmentAt(this.trackPos, this.segment);

        if (motionJump) {
            this.lateralOffset = 0;
        }

        this.carPos.copyFrom(this.track.positionAt(this.trackPos, -this.lateralOffset, this.segment));

        // The heading changes only when the car moved in x or z, so a car standing still keeps its
        // last heading and normalize never gets a zero vector.
        if ((this.carPos.x != this.origin.x) || (this.carPos.z != this.origin.z)) {
            this.anchor.copyFrom(this.carPos);
            this.anchor.subtract(this.origin);
            this.anchor.normalize();
        }
    }

    /**
     * Returns the first breakpoint index whose value is at least val, walking up from hint. It
     * restarts at 0 when val lies before the hint's breakpoint, and returns 0 when val passes the
     * last one. For example, with breakpoints {100, 300, 600}, val 350 and hint 0 it returns 2,
     * and with val 700 it returns 0.
     */
    public final int findIndex(long val, int hint) {
        long[] breakpoints = track.breakpoints;
        int result = hint;
        long nextBP = breakpoints[hint];
        if (val < nextBP) {
            result = 0;
            nextBP = track.breakpoints[result];
        }

        int numBP = breakpoints.length;

        while (val > nextBP) {
            result++;
            if (result >= numBP) {
                return 0;
            } else {
                nextBP = breakpoints[result];
            }
        }

        return result;
    }

    public final long getBreakpoint(int index) {
        return track.breakpoints[index];
    }

    public final int getBreakpointValue(int index) {
        return track.breakpointValues[index];
    }

    public final long getSegmentValue(int index) {
        long s = track.segmentValues[index];
        return s;
    }

    /**
     * Positions are measured from s0 modulo the track length, so a span that crosses the wrap
     * point still works. t is the fraction of the way from s0 to s1 in fixed point. The result
     * starts at d0 and adds (d1 - d0) weighted by a sine-based factor of t. When d0 and d1 share a
     * sign and the span is longer than 1600 units, a different curve built only from d0 is used.
     */
    private long interpolate(long pos, long s0, long d0, long s1, long d1, int type) 
    {

        pos = (pos - s0 + this.track.length) % this.track.length;
        s1 = (s1 - s0 + this.track.length) % this.track.length;
                
        final long t = (pos << 20) / s1;
        if (d0 * d1 > 0 && s1 > 80L * (20L << 20)) {
            
            return d0 + (((-d0 * ((1048576 + FixedMath.sin(((t * 3294198) >> 20) * 2 + (-1647099))) >> 1)) / 2) >> 20);
        }
        return d0 + ((((d1 - d0) * ((1048576 + FixedMath.sin(((t * 3294198) >> 20) + (-1647099))) >> 1)) >> 20));
    }

    /**
     * Stores the level and derives steering as level / 5 after clamping to 0..5; for example, 3
     * gives 629145, about 0.6.
     */
    public final void setGear(int gear) {
        this.levelSteering = gear;
        this.steering = gearToSpeed(this.levelSteering);
    }
    
    private long gearToSpeed(int gear) {
        if (gear < 0) {
            gear = 0;
        }
        if (gear > 5) {
            gear = 5;
        }
        return (1 << 20) * (gear + 0) / 5;
    }

    /**
     * Clamps the level to 0..5 and sets levelControl to that TRACTION_SETS percentage of 1.0.
     */
    public final void setSteerLevel(int gear) {
        this.levelControl = steerToValue(gear);
    }

    private long steerToValue(int level) {
        if (level < 0) {
            level = 0;
        }
        if (level > 5) {
            level = 5;
        }
        return (1 << 20) * TRACTION_SETS[level] / 100;
    }

    /**
     * Interpolates between the breakpoint at or after trackPos and the one before it; the index
     * before 0 wraps to segmentEdges.length - 1. The result is scaled by steering.
     */
    private long computeCurveOffset(long trackPos) {
        int idx = findIndex(trackPos, this.curveIndex);
        long s1 = this.getBreakpoint(idx);
        int t = this.getBreakpointValue(idx);
        long d1 = this.getSegmentValue(idx);

        int idx2 = idx - 1;
        idx2 = idx2 < 0 ? this.track.segmentEdges.length - 1 : idx2;
        long s0 = this.getBreakpoint(idx2);
        long d0 = this.getSegmentValue(idx2);

        long result = interpolate(trackPos, s0, d0, s1, d1, t);
        return (result * this.steering) >> 20;
    }

    /**
     * Fills the whole heading history with anchor, so the next computeEngineForce sees no turn and
     * applies no turn slowdown.
     */
    public final void pushState() {
        this.blendVec.copyFrom(this.anchor);
        this.anchor2.copyFrom(this.blendVec);
        this.anchor1.copyFrom(this.anchor2);
    }

    /**
     * Shifts the heading history by one: anchor1 takes anchor2, anchor2 takes blendVec, and
     * blendVec takes anchor.
     */
    public final void saveState() {
        prevTrackPos = trackPos;

        this.origin.copyFrom(this.carPos);

        this.anchor1.copyFrom(this.anchor2);

        this.anchor2.copyFrom(this.blendVec);

        this.blendVec.copyFrom(this.anchor);
    }

    private void handleKey(int keymask, long dt) {

        this.processKey(keymask, dt);
        this.updatePhysics(dt);
    }

    /**
     * updateSpeedIndex must run before updateThrottle and updateSteer, because both choose their
     * tables from curveDirection. keymask is compared for equality, so a mask with two keys held
     * matches none of the cases.
     */
    private void processKey(int keymask, long dt) {
        if (!CarPhysics.active) {
            return;
        }
        if (finishedRace) {
            crash = true;
            return;
        }

        this.updateGearLevel(keymask);
        this.updateSpeedIndex();
        if (keymask == 2048 || keymask == 256) { 
            crash = true;
        }else{
            crash = false;
        }
        switch (keymask) {
            case 4096:
            case 16:
                steerInput = (-1);
                break;
            case 8192:
            case 64:
                steerInput = (1);
                break;
            default:
                steerInput = (0);
        }

        this.updateThrottle(dt, steerInput);
        this.updateSteer(dt, steerInput);
    }
    /**
     * Edge flags, so holding brake lowers gearTarget once per press instead of once per frame.
     */
    private boolean accelHeld = false;
    private boolean brakeHeld = false;
    /**
     * Cleared by braking in gearMode 1; while false, gearTarget is not recomputed and computeSpeed
     * caps speed at gearTarget / gearCount of the limit until accelerate is pressed.
     */
    public boolean inside = true;
    public int gearMode = 1;
    public int gearCount = 6;

    
    /**
     * gearTarget follows speed: with 6 gears and drift at half of maxSpeedBase it is 6 * 0.5 + 1 =
     * 4, clamped to 1..gearCount.
     */
    private void updateGearLevel(int keymask) {
        if (this.gearMode == 1) {
            if (keymask == 2048 || keymask == 256) { 
                this.inside = false;
                if (!brakeHeld) {
                    brakeHeld = true;
                    this.gearTarget = Math.max(1, this.gearTarget - 1); 
                }
                crash = true;
            } else {
                brakeHeld = false;
                crash = false;
            }
            if (keymask == 1024 || keymask == 4) { 
                this.inside = true;
                if (!accelHeld) {
                    accelHeld = true;
                }
            } else {
                accelHeld = false;
            }
            
            if (this.inside) {
                this.gearTarget = (int)(this.gearCount * this.drift / this.maxSpeedBase) + 1;
                this.gearTarget = Math.max(this.gearTarget, 1);
                this.gearTarget = Math.min(this.gearTarget, this.gearCount);
            }            
        } else {
            if (keymask == 2048 || keymask == 256) { 
                crash = true;
            } else {
                crash = false;
            }
            this.gearTarget = (int)(this.gearCount * this.drift / this.maxSpeedBase) + 1;
            this.gearTarget = Math.max(this.gearTarget, 1);
            this.gearTarget = Math.min(this.gearTarget, this.gearCount);
         }
    }

    /**
     * Input moves throttleDelta by dt. Releasing or reversing the input decays it toward zero at
     * leanReturnRate per unit of time, without overshooting. Its magnitude is capped so that index * 10
     * stays inside the table.
     */
    private void updateThrottle(long dt, int input) {
        // The decay runs before new input is added, so reversing first pulls the value toward
        // zero. The index is |throttleDelta| * 10 >> 20; for example, 0.35 gives table[3]. A table
        // of 8 entries caps the magnitude at 0.7, which gives index 7.
        long[] table = this.curveDirection == 0 ? this.throttleTable : this.tretShift;
        if (this.throttleDelta * input < 0 || input == 0) {
            if (this.throttleDelta > 0) {
                this.throttleDelta -= (dt * this.leanReturnRate) >> 20;
                this.throttleDelta = Math.max(this.throttleDelta, 0);
            }
            if (this.throttleDelta < 0) {
                this.throttleDelta += (dt * this.leanReturnRate) >> 20;
                this.throttleDelta = Math.min(this.throttleDelta, 0);
            }

        }
        if (input != 0) {
            this.throttleDelta += input * dt;
            long axMax = ((table.length - 1) << 20) / 10;
            this.throttleDelta = Math.max(this.throttleDelta, -axMax);
            this.throttleDelta = Math.min(this.throttleDelta, axMax);
        }
        int idx = (int) ((Math.abs(this.throttleDelta) * 10) >> 20);
        this.fSpeed = this.throttleDelta > 0 ? table[idx]  :-table[idx];
    }

    /**
     * Calls left in a slow blend after a curve ends or changes direction; it starts at HANN and
     * counts down.
     */
    private int steerBlendDelay = 0;
    private int curveDirection = 0;
    private int lastCurveDirection = 0;

    /**
     * rpm moves toward the table value by (HANN - steerBlendDelay) / HANN each call. Just after a
     * curve change the delay is 19, so rpm moves 1/20 of the way; each later call adds 1/20 until
     * rpm jumps straight to the target. Unlike updateThrottle, sensitivity decays only when there
     * is no input.
     */
    private void updateSteer(long dt, int input) {
        long[] table = this.curveDirection == 0 ? this.percent : this.steerCurveTable;
        if (((this.curveDirection * this.lastCurveDirection) < 0 || (this.lastCurveDirection != 0 && this.curveDirection == 0))) { 
            steerBlendDelay = HANN;
        }
        this.lastCurveDirection = this.curveDirection;

        steerBlendDelay = Math.max(0, steerBlendDelay - 1);

        if (input == 0) {
            if (this.sensitivity > 0) {
                this.sensitivity -= (dt *this.steerReturnRate) >> 20;
                this.sensitivity = Math.max(this.sensitivity, 0);
            }
            if (this.sensitivity < 0) {
                this.sensitivity += (dt * this.steerReturnRate) >> 20;
                this.sensitivity = Math.min(this.sensitivity, 0);
            }

        }
        if (input != 0) {
            this.sensitivity += input * dt;
            long maxSens = ((table.length - 1) << 20) / 10;
            this.sensitivity = Math.max(this.sensitivity, -maxSens);
            this.sensitivity = Math.min(this.sensitivity, maxSens);
        }
        int idx = (int) ((Math.abs(this.sensitivity) * 10) >> 20);
        long target = this.sensitivity > 0 ? table[idx]  : -table[idx] ;
        int lerpR = HANN - steerBlendDelay;
        this.rpm += ((target - this.rpm) * lerpR) / HANN;
    }
    
    /**
     * Search hint into Track.wathIndex, kept between calls.
     */
    private int steeringIndex = 0;

    // result: flag in the high 16 bits, index in the low 16 bits
    private int findTrackIndex(long trackPos, int[] arr, int index) {
        if (arr == null) {
            return 0x0FFFFFFF;
        }
        if (arr.length == 0) {
            return 0x0FFFFFFF;
        }

        int temp = 0;
        int flag = 0xFFF;
        int i = 0;

        int nextIndex = (index + 1) % arr.length;
        int nextIndex1 = (index + 2) % arr.length;
        if ((trackPos >> 20) <= Math.abs(arr[index])) {
            flag = 0xFFF;
            i = index;
        } else if ((trackPos >> 20) <= Math.abs(arr[nextIndex])) {
            flag = 1;
            i = index;
        } else if ((trackPos >> 20) <= Math.abs(arr[nextIndex1])) {
            flag = 0xFFF;
            i = nextIndex1;
        }

        temp = (flag << 16) | i;

        return temp;
    }

    /**
     * curveDirection becomes -1 inside a pair whose start entry is positive, 1 when it is
     * negative, and 0 outside every pair.
     */
    private void updateSpeedIndex() {

        this.curveDirection = 0;

        int[] watchArray = Track.wathIndex;
        int temp = findTrackIndex(this.trackPos, watchArray, this.steeringIndex);

        this.steeringIndex = temp & 0xFFFF;

        int flag = temp >> 16;
        if (flag != 0xFFF) {
            this.curveDirection = (watchArray[this.steeringIndex] > 0 ? -1 : 1);
        }
        
    }
    /**
     * Pair number (index / 2) of the lap span the car is inside, or -1 outside all spans.
     */
    public int lapMarker;
    private int indexLap = 0;

    private void updateLapIndex() {

        this.lapMarker = -1;

        int[] watchArray = Track.lapCheckpoints;
        int temp = findTrackIndex(this.trackPos, watchArray, this.indexLap);

        this.indexLap = temp & 0xFFFF;

        int flag = temp >> 16;

        if (flag != 0xFFF) {
            this.lapMarker = this.indexLap / 2;
            
            long left = 0;
            long left2 = 0;
            long middle = 0;
            long right = 0;
            
        }
    }

    /**
     * Key-driven integration for mode 0: speed, side force, wall clamp, placement, checkpoint
     * frames, skid and off-road decay, then the direction ahead.
     */
    private void updatePhysics(long dt) {
        long difySpeed = 0;
        if (this.mode == 0) {

            this.updateLapIndex();
        }
        
        applyBoost(dt);
        
        long speed = computeEngineForce(dt);

        long unusedForce = 0;
        // The side push is 23 * rpm * disK.
        long sideForce = 23L * this.rpm * this.sidePush >> 20;

        // With the default disK, an rpm of 1.0 gives a side force of 23 * 0.05 = 1.15 (1205844).
        // With testCollide the car stops moving forward and rpm itself becomes the side force.
        if (this.testCollide) {
            speed = 0;
            sideForce = this.rpm;
        }

        this.totalDist += speed;

        // Road half-width in offset units: width / 2 scaled by 20, the same scale decayDrift uses.
        long half = this.track.width / 2 * 10 * 2;

        // Past the road edge and steering back toward the centre, the side force is multiplied by
        // 6 in a curve and by 2 on a straight.
        if (Math.abs(this.lateralOffset) > half && this.lateralOffset * this.steerInput < 0) {
            if (this.curveDirection != 0) {
                sideForce = 6 * sideForce;
            } else {
                sideForce = 2 * sideForce;
            }
        }

        // Steering with the curve direction applies only a quarter of the side force.
        if (this.curveDirection * this.steerInput > 0) {
            this.lateralOffset += sideForce / 4;

            this.trackPos = (this.trackPos + speed + this.track.length) % this.track.length;

        } else if (this.steerInput == 0) {
            Vec3 lanePos = this.track.lanePoint(this.trackPos + (5 * 2 * 10 << 20), this.segment);
            this.sideLeftBase.x = lanePos.x;
            this.sideLeftBase.y = lanePos.z;
            this.sideLeftBase.normalize();

            lanePos = this.track.lanePoint(this.trackPos - (5 * 2 * 10 << 20), this.segment);
            this.sideRightBase.x = lanePos.x;
            this.sideRightBase.y = lanePos.z;
            this.sideRightBase.normalize();

            long newFlowFactor = this.sideRightBase.cross(this.sideLeftBase) * 2;

            if (this.curveFactor == (1L << 20) * (1L << 20)) {
                this.curveFactor = newFlowFactor;
            } else {
                if (Math.abs(newFlowFactor) > Math.abs(this.curveFactor)) {
                    this.curveFactor = newFlowFactor;
                } else {
                    this.curveFactor = this.curveFactor * 6 / 10;
                }
            }
            // The push grows with speed and is capped from above at maxCurvePush.
            long curvePush = ((speed * this.curveFactor) >> 20);

            long push = curvePush > this.maxCurvePush ? this.maxCurvePush : curvePush;
            this.lateralOffset += push + sideForce;
            this.trackPos = (this.trackPos + speed + this.track.length) % this.track.length;
        } else {
            this.lateralOffset += sideForce;
            this.trackPos = (this.trackPos + speed + this.track.length) % this.track.length;
        }

        // Wall limit is the road half-width plus the margin, on the same scale. Hitting it clamps
        // the offset, adds the collide effect for that side and vibrates. It also halves
        // throttleDelta and sensitivity when they push outward, for example 0.6 becomes 0.3.
        long DrivingLineColor = half + this.track.margin * 10 * 2;
        if (Math.abs(this.lateralOffset) > DrivingLineColor) {

            if (this.lateralOffset > 0) {
                addEffect(this.brakeEffectIndex);
                this.lateralOffset = DrivingLineColor;
            } else {
                addEffect(this.cornerEffectIndex);
                this.lateralOffset = -DrivingLineColor;
            }

            if (this.throttleDelta * this.lateralOffset >= 0) {
                this.throttleDelta -= this.throttleDelta / 2;
            }
            if (this.sensitivity * this.lateralOffset >= 0) {
                this.sensitivity -= this.sensitivity / 2;
            }
            RoadRenderer.vibrate(100);
        }

        if (motionJump) {
            this.lateralOffset = 0;
        }

        this.carPos.copyFrom(this.track.positionAt(this.trackPos, -this.lateralOffset, this.segment));
        if ((this.carPos.x != this.origin.x) || (this.carPos.z != this.origin.z)) {
            this.anchor.copyFrom(this.carPos);
            this.anchor.subtract(this.origin);
            this.anchor.normalize();
        }
        
        // Crossing a checkpoint starts the frame 22 then 23 sequence; when frame 22 finishes,
        // frame 23 and the landing effect follow.
        if (this.checkCheckpoint(this.track.checkpoints) == 1) {
            this.mainSprite.setFrame(FRAME_LEFT_TURN);
        }

        if (this.mainSprite.frame == FRAME_LEFT_TURN && this.mainSprite.finished) {
            this.mainSprite.setFrame(FRAME_RIGHT_TURN);
            this.addEffect(this.normalEffectIndex);
        }

        // A skid effect appears only when braking above a speed of 1.0.
        if (crash && this.drift > (1 << 20)) {
            this.addEffect(skidEffect);
        }

        this.decayDrift(dt);
        
        this.segment = this.track.segmentAt(this.trackPos, this.segment);
        // The lane point 200 units ahead gives seg2, the direction that updateMirror blends corner
        // toward.
        this.aheadPoint.copyFrom(this.track.lanePoint(this.trackPos + (10 * 2 * 10 << 20), this.segment));
        
        seg2.set(this.aheadPoint.x, this.aheadPoint.z);
        
        seg2.normalize();
    }

    /**
     * Returns 1 only on the call where isBetween turns true for the current position but was false
     * for the previous one, and moves to the next checkpoint, wrapping after the last.
     */
    public final int checkCheckpoint(int[] checkpoints) {

        boolean crossedNow = false;
        boolean crossedBefore = false;

        int numCheckpoints = checkpoints.length;

        if ((checkpoints != null) && (this.checkpointIndex >= 0) && (this.checkpointIndex < numCheckpoints)) {
            long position = (long) checkpoints[this.checkpointIndex] << 20;

            crossedNow = this.track.isBetween(this.trackPos, position);

            crossedBefore = this.track.isBetween(this.prevTrackPos, position);

            if (crossedNow && !crossedBefore) {
                this.checkpointIndex = (this.checkpointIndex + 1) % checkpoints.length;
            }
        }
        return (crossedNow && !crossedBefore) ? 1 : 0;
    }

    /**
     * Off the road and above the track's driftLimit, drift drops by decayRate * 24 * dt; a single
     * step can take it below the limit.
     */
    private void decayDrift(long dt) {
        long absDrift;

        if (Math.abs(absDrift = (this.lateralOffset / (2 * 10))) > (this.track.width / 2)) {
            if (this.drift > this.track.driftLimit) {
                this.drift -= ((this.track.decayRate * 24) * dt) >> 20;
            }
        }
    }

    /**
     * Length, in calls, of the steering blend after a curve change.
     */
    private static final int HANN = 20;
    /**
     * Smoothed steering output from updateSteer; it drives the side force.
     */
    public long rpm = 0;

    /**
     * Only mode 0 moves the shared corner direction a quarter of the way toward seg2. mirrorPos is
     * corner placed in x and z, shifted 160 units in x, added to carPos and raised 30 units. The
     * trailing track position is 160 units behind, wrapped.
     */
    public final void updateMirror(long dt) {

        if (this.mode != 0) {
            return;
        }

        this.blend(this.seg2, (1 << 20) / 4);

        mirrorPos.set(corner.x, 0, corner.y);
        mirrorPos.addX(-(80 * 2 << 20));
        mirrorPos.add(this.carPos);
        mirrorPos.y += (30 << 20);

        mirrorTrackPos = (this.trackPos - (80 * 2 << 20) + this.track.length) % this.track.length;
        mirrorSegment = this.track.segmentAt(mirrorTrackPos, mirrorSegment);
    }

    /**
     * corner += (src - corner) * amount, then renormalized; corner is static, so every caller
     * moves the same value.
     */
    private void blend(Point2 src, long amount) {
        this.blendDelta.copyFrom(src);
        this.blendDelta.subtract(corner);

        this.blendDelta.scale(amount);

        corner.add(this.blendDelta);
        corner.normalize();
    }

    /**
     * Adds gearRatioK * dt and caps the result at getMaxSpeed. For example, a limit of 20.0 with
     * gearTarget 2 of 6 while braked in gearMode 1 gives a cap of about 6.67. getMaxSpeed also
     * advances the rubber band each call.
     */
    public final long computeSpeed(long speed, long dt) {
        speed += (this.gearRatioK * dt) >> 20;
        long maxSpeed = getMaxSpeed();

        if (this.gearMode == 1 && !this.inside) {
            maxSpeed = maxSpeed * this.gearTarget / this.gearCount;
        }

        if (speed > maxSpeed) {
            speed = maxSpeed;
        }
        return speed;
    }
    
    /**
     * The dot of the current and older heading is averaged with its previous value and floored at
     * 943718, about 0.9, so a sharp turn costs at most 10% of drift per call. dt is capped at
     * 70254, and the distance returned is drift * dt * 20.
     */
    public final long computeEngineForce(long dt) {

        long angle = Math.abs(this.anchor.dot(this.anchor2));

        long delta = angle - this.smoothDelta;
        smoothDelta += delta / 2;
        angle = smoothDelta;
        angle = Math.max(angle, 943718L);
        this.drift = (angle * this.drift) >> 20;
        
        long speed = Math.min(dt, 70254L);
        speed = (this.drift * speed) >> 20;
        return speed * 10 * 2;
    }

    /**
     * Braking flag: true while a brake key is held or after the finish.
     */
    public boolean crash = false;
    
    public final long getMaxSpeed() {
        if (this.mode == 0) {
            return this.maxSpeedBase;
        } else {
            
            int percentTarget = 100;
            
            // For replay cars, a rubber band aims for a percentage of the speed limit. A car ahead
            // by laps, or behind while still allowed to catch up, gets 10 to 40% over 100% scaled
            // by 1/placeDiff. A car more than a lap behind loses the catch-up rule permanently.
            // speedPercent moves one eighth of the way to the target each call.
            int placeDiff = this.place - player.place;
            long diffPos = Math.abs(player.trackPos + player.lap * this.track.length - (this.trackPos + this.lap * this.track.length)); 

            // && binds tighter than ||, so a car behind needs canCatchUp; a placeDiff of 0 skips
            // the division and keeps 100.
            if (placeDiff > 0 || placeDiff < 0 && this.canCatchUp) {
                
                // Dividing by a negative placeDiff lowers the target: for example, placeDiff -1
                // with a 500-unit gap gives 90, and placeDiff 2 with a 2000-unit gap gives 110.
                if (diffPos > this.track.length && placeDiff < 0) {
                    this.canCatchUp = false;
                } else if (diffPos > (400L << 20) * 10) {
                    percentTarget = 100 + 40 / placeDiff;
                } else if (diffPos > (100L << 20) * 10) {
                    percentTarget = 100 + 20 / placeDiff;
                } else {
                    percentTarget = 100 + 10 / placeDiff;
                }
            }

            if (!this.canCatchUp) {
                if (placeDiff > 0) {
                    percentTarget += 40;
                } else if (diffPos < (100L << 20) * 10) {
                    percentTarget += 20;
                } else if (diffPos < (400L << 20) * 10) {
                    percentTarget += 10;
                }
            }
            // For example, a percent of 100 with a target of 140 becomes 105, then 109 on the next
            // call.
            speedPercent = speedPercent + (percentTarget - speedPercent) / 8;

            // For example, a levelControl of 0.8, a maxSpeedBase of 20.0 and 110% give 17.6.
            return (((this.levelControl * this.maxSpeedBase) >> 20) * speedPercent) / 100;
        }
    }

    /**
     * Drops the sprites, the effects, the view and the shared model, so the next load rebuilds
     * them.
     */
    public final void reset() {
        this.mainSprite = null;
        this.tplEffect = null;
        this.effects = new Vector();
        this.carView = null;
        carModel = null;
    }

}
