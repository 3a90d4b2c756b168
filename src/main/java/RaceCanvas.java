/*
 * Runs the game on one full-screen 208 by 208 canvas. A thread started in the constructor polls
 * about every 30 ms and calls update only after paint has finished a frame, and update then
 * requests the next repaint. The static state byte picks the work: 6 builds the menu screen on a
 * helper thread, 2 hands drawing to GameScreen, 1 runs the queued nextAction, 5 waits for a key,
 * and 3 simulates and draws the race. In a race, updateRace counts laps, keeps places in a linked
 * list of cars and pushes overlapping cars apart, while key events set FixedMath flags that paint
 * clears each frame.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Implements Runnable so this same object is the loop thread's body; paint on the UI thread and
 * the loop thread share the static state and frameReady flags.
 */
public final class RaceCanvas extends Canvas implements Runnable {

    // Main state machine - controls what gets drawn/updated
    public static byte state = 0;

    // Action run while in state 1 (loading a race, leaving a race)
    public static byte nextAction;

    // Map of all the different track levels available
    public static String[] trackNames = {
        "beach1", "beach2", "beach3", "city1", "city2", "city3"
    };

    // Steering level for each AI car slot
    public static int[] carTypes = {0, 1, 0};

    /**
     * Also sizes lapTimes, which loadRace reallocates, so a changed limit takes effect on the next
     * race.
     */
    public static int lapLimit = 3; // default laps for new races

    // Heights of the speed meter bars in the HUD
    public int[] speedBarHeights = {
        0x00000003, 0x00000005, 0x00000007, 0x00000009, 0x0000000A,
        0x0000000B, 0x0000000B, 0x0000000B, 0x0000000B, 0x0000000B,
        0x0000000B, 0x0000000B, 0x0000000B, 0x0000000B, 0x0000000B
    };

    // Lap time in milliseconds for each lap (used at end of race)
    public static int[] lapTimes = new int[lapLimit];

    /**
     * Set from CarPhysics.raceTime at the moment the finished race is left.
     */
    public static int finalTime; // total race time
    /**
     * Reset to 0 whenever a lap time is recorded and when a race loads.
     */
    public static int currentLapTime; // time spent on the current lap
    /**
     * Copied from player.place every race frame; drawBanner indexes its title list with playerRank
     * - 1, so it must be 1 or more.
     */
    public static int playerRank; // player's place, 1 is first

    // Key flags for the secret cheatcode
    public boolean gotKeyOne = false;
    /**
     * Each flag is set by checkKeys when its key arrives; all five are cleared whenever # is
     * pressed, whether or not the sequence was complete.
     */
    public boolean gotKeyThree = false;
    public boolean gotKeyNine = false;
    public boolean gotKeySeven = false;
    public boolean gotKeyStar = false;

    /**
     * drawHud resets both banner strings to these defaults at the start of every frame, so other
     * values set between frames never reach the screen.
     */
    public String bannerText = Strings.defaultBanner;
    public String bannerSubtext = Strings.defaultSubtext;

    private int loadProgress = 0; // percentage for the loading bar
    /**
     * Starts at 30; updateRace decrements it only on frames where the player's drift is zero or
     * below.
     */
    public byte countdown; // frames after the race ends before leaving it
    /**
     * Set by anything that needs the top bar redrawn (showing the canvas, starting or loading a
     * race); drawHud clears it after drawing that half.
     */
    public boolean hudLeftDirty = true; // left side of the top bar needs redrawing?
    public boolean hudRightDirty = true; // right side of the top bar needs redrawing?
    /**
     * Compared with player.lap after drawing; a mismatch marks the right half dirty, so a new lap
     * shows up on the following frame.
     */
    public int lastDrawnLap; // lap number last drawn
    public int lastDrawnPlace; // place last drawn
    public int shownLap = 0; // lap number shown in the HUD

    /**
     * loadRace reads carFiles[i] and carTypes[i] for each of carCount cars, so both arrays need at
     * least carCount entries.
     */
    public String[] carFiles = {"c1", "c2", "c3"};

    private static StringBuffer timeBuffer;
    /**
     * Takes the absolute value first, so a negative time part prints without a sign: -5 gives
     * "05", 7 gives "07", and 123 stays "123" because only values under 10 are padded.
     */
    private String padTwo(int offset) {
        if (offset < 0) {
            offset = -offset;
        }
        if (offset < 10) {
            return new StringBuffer().append("0").append(offset).toString();
        }
        return String.valueOf(offset);
    }

    /**
     * Created by update in state 6 to run screen.initialize; paint polls isAlive and, once it has
     * ended, clears this reference and switches to state 2.
     */
    private Thread loadThread = null;

    /**
     * Set true by hideNotify only when sound is on, state is 2 and the screen id is 1; showNotify
     * replays the current track when it is true.
     */
    public boolean wasPlaying = false;     // were we playing audio before?
    /**
     * Blink counter for the state 5 text; paint gives its cycle.
     */
    public int animFrame = 2;
    public static int ticks = 5;
    /**
     * Incremented once per loading frame; pulse % 5 gives the dot count.
     */
    public int pulse = 5;
    public int trackIndex;      // currently selected track index

    /**
     * Holds the flag from keyCodeToFlag while a key is down in a race and -99 after any release;
     * every car's update receives it.
     */
    public static int lastKey;            // last key pressed (game level)
    public static RoadRenderer race;

    public static Image loadingImage;

    /**
     * Stops lap counting, sorting and the race clock. Set when the player finishes, when time
     * trial time runs out, or by the key sequence; loadRace resets it.
     */
    public static boolean raceOver = false;
    public boolean paused = false;
    /**
     * Handshake between threads: paint sets it at the end of each frame and run clears it before
     * calling update, so at most one update runs per painted frame.
     */
    public static boolean frameReady = false;
    public static boolean exitRequested = false;

    /**
     * True from loadRace until the start sprite reports it is finished; at that point updateRace
     * sets CarPhysics.active, which starts the race clock.
     */
    public boolean showStartBanner;
    /**
     * Set to cars[0] by loadRace; it is null while loading, before the cars exist.
     */
    public CarPhysics player;
    public static Track track;
    public Sprite2 startBanner;

    public static MIDlet midlet;
    /**
     * Created in update on the first state 6 frame; menu drawing, the fonts used by the HUD and
     * all enterState calls go through it.
     */
    public static GameScreen screen = null;

    /**
     * Sized to carCount in loadRace; index 0 is the player, and sortCars, carPosition and swapCars
     * all index into it.
     */
    public CarPhysics[] cars;
    public int carCount = 3;
    public static int lapTime; // player distance readout in time trial

    /**
     * Assigned from screen.tinyFont in drawBackground, which paint runs in states 1 and 5, so it
     * is set before state 3 draws the HUD with it.
     */
    public Font2 smallFont = null;
    public Image badge001, badgeBlack, badgeMt, badgeAt;
    public Image arrowImage = null;
    private Sprite2 roadSign;

    public static int pendingCount;
    public static int trackNumber;
    public int[] carSlots;
    /**
     * Path stem for the .cfg and .level files loadRace reads; it is not assigned in this class.
     */
    public static String trackBase;

    public Thread gameThread = null;
    /**
     * stopThread stores the running time in pausedElapsed and startThread backdates startOffset by
     * it, so elapsed time carries across a stop and restart.
     */
    private long startOffset;
    private long pausedElapsed;

    /**
     * A failed sandglass load is swallowed and loadingImage stays null, which paint checks before
     * drawing it. Setting state 6 before starting the thread makes the first update create the
     * menu screen and its loading thread.
     */
    public RaceCanvas(MainMidlet m) {
        try {
            loadingImage = ResourceLoader.loadImage("sandglass");
        } catch (Exception e) {
        }

        setFullScreenMode(true);
        midlet = m;
        state = 6;
        startThread();
    }

    /**
     * Both HUD halves are marked dirty because the canvas may have been covered; audio resumes
     * only if hideNotify found it playing.
     */
    public final void showNotify() {
        hudRightDirty = true;
        hudLeftDirty = true;
        if (paused) {
            if (wasPlaying) {
                AudioControl.play(AudioControl.currentTrack, true);
            }
            paused = false;
        }
    }

    public Graphics graphics = null;

    /**
     * Records whether the current track was playing and stops it, asks the screen to redraw, and
     * sends a running race (state 3) to the pause menu through abortRace, so coming back never
     * resumes the race directly.
     */
    public final void hideNotify() {
        screen.redrawPending = true;
        if (AudioControl.soundOn && state == 2) {
            if (screen.screenId == 1) {
                SoundManager.stopAll();
                AudioControl.stop(AudioControl.currentTrack);
                wasPlaying = true;
            } else {
                wasPlaying = false;
            }
        } else {
            wasPlaying = false;
        }
        if (state == 3) {
            abortRace();
        }
        paused = true;
    }

    /**
     * Stores g so update can tell that a first paint has happened, draws according to state, then
     * resets the clip, clears key flags and sets frameReady so the loop thread runs the next
     * update.
     */
    public final void paint(Graphics g) {
        graphics = g;
        switch (state) {
            case 1:
            case 5:
                drawBackground(g);
                if (state != 5) {
                    break;
                }
                // Values 0 to 20 show the text, one frame each. From 21 the counter steps by two
                // per hidden frame (21, 23, 25) and the third hidden frame finds 26 over 25 and
                // resets it to 0, so the text is hidden for 3 frames out of 24.
                if (animFrame++ <= 20) {
                    smallFont.drawTextAligned(g, 104, 166, Strings.countdownText, 1);
                    break;
                }
                if (animFrame++ > 25) {
                    animFrame = 0;
                    break;
                }
                break;
            case 2:
                screen.drawScreen(g);
                break;
            case 3:
            case 4:
                Profiler.start(6, "render");
                race.render(g);
                Profiler.stop(6);
                // The start sprite overlays the road until updateRace sees it finished and drops
                // it.
                if (showStartBanner) {
                    startBanner.draw(g, 104, 114);
                }
                Profiler.start(1, "hud");
                drawHud(g, smallFont, smallFont,
                        CarPhysics.raceTime, race.progress,
                        badge001, badgeBlack, badgeMt, badgeAt);
                Profiler.stop(1);
                break;
            case 6:
                // Until update has created the helper thread this state draws nothing. Once the
                // thread has ended, this frame waits 100 ms, drops it and moves to state 2, so the
                // next frame draws the menu.
                if (loadThread != null) {
                    if (!loadThread.isAlive()) {
                        try {
                            Thread.yield();
                            Thread.sleep(100L);
                        } catch (InterruptedException e) {
                        }
                        loadThread = null;
                        System.gc();
                        state = 2;
                        break;
                    }
                    // Loading screen - sandglass graphic
                    g.setColor(0x1FADFF);
                    g.setClip(0, 0, 208, 208);
                    g.fillRect(0, 0, 208, 208);
                    if (loadingImage != null) {
                        int lw = loadingImage.getWidth();
                        g.drawImage(loadingImage, 104 - lw / 2, 104, 0);
                    }
                    g.setColor(0x0D14D0);
                    // Gives 0 to 4 dots, 7 pixels apart from x 90, so the row grows each frame and
                    // empties every fifth frame.
                    int dots = pulse++ % 5;
                    for (int d = 0; d < dots; d++) {
                        g.fillRect(90 + d * 7, 188, 5, 5);
                    }
                }
                break;
            default:
                break;
        }
        // Every state ends here; without frameReady being set the loop thread would never call
        // update again.
        g.setClip(0, 0, 208, 208);
        FixedMath.clearKeys();
        frameReady = true;
    }

    public final void startThread() {
        startOffset = System.currentTimeMillis() - pausedElapsed;
        gameThread = new Thread(this);
        gameThread.start();
    }

    public final void stopThread() {
        pausedElapsed = System.currentTimeMillis() - startOffset;
        // Clearing the reference ends run at its next loop check, since the loop only continues
        // while gameThread is the running thread.
        gameThread = null;
    }

    // The game loop stops the thread and exits on its next update
    public final void requestExit() {
        exitRequested = true;
    }

    public final void tick() {
        ticks++;
    }

    /**
     * dt is the time in milliseconds since the previous update. Nothing runs while paused or
     * before the first paint has stored a Graphics. Each call ends with a full repaint request,
     * and an exit request is handled after it.
     */
    public final void update(long dt) {
        if (paused) {
            return;
        }

        if (graphics == null) {
            return;
        }

        switch (state) {
            case 1:
                advanceAction();
                break;

            case 3:
                updateRace(dt);
                break;

            case 6:
                // Only the first state 6 update creates the screen and helper thread; later ones
                // find loadThread set and just repaint while paint polls it.
                if (loadThread == null) {
                    screen = new GameScreen(this);
                    loadThread = new Thread(new Runnable() {
                        public final void run() {
                            screen.initialize();
                        }
                    });
                    loadThread.start();
                }
                break;
        }

        repaint(0, 0, 208, 208);

        if (exitRequested) {
            stopThread();
            midlet.notifyDestroyed();
        }
    }

    /**
     * Runs once per action: each branch moves state away from 1, so the next update does not
     * repeat it.
     */
    private void advanceAction() {
        switch (nextAction) {
            case 0:
                Font2.clearCache();
                loadRace();
                state = 5;
                break;

            case 1:
                unloadRace();
                race = null;
                screen.enterState(1, 1);
                AudioControl.stop((byte) 2);
                state = 2;
                break;

            case 2:
                unloadRace();
                screen.enterState(1, 11);
                screen.redrawPending = true;
                AudioControl.stop((byte) 2);
                FixedMath.clearKeys();
                state = 2;
                break;
        }
    }

    // Main race loop - called every frame while racing
    private void updateRace(long dt) {
        Profiler.start(9, "treat");
        // Once the start sprite is done, CarPhysics.active goes on and lets the clock run; the
        // sprite is dropped so paint stops drawing it.
        if (showStartBanner && startBanner.isFinished()) {
            for (int i = 0; i < cars.length; i++) {
                CarPhysics.active = true;
            }
            startBanner = null;
            showStartBanner = false;
        }
        // The race clock and the lap timer both advance by dt only while cars are active and the
        // race is not over.
        if (CarPhysics.active && !raceOver) {
            CarPhysics.raceTime += dt;
            currentLapTime += dt;
        }
        if (!raceOver) {
            // Check each car for lap crossings
            for (int i = 0; i < cars.length; i++) {
                // A crossing is isBetween changing from false to true between the previous and
                // current track positions. The first such change only sets finished; each later
                // one counts a lap. loadRace seeds finished from the start position, so a car
                // starting where isBetween is already true counts its very first change as a lap.
                boolean onEnd = track.isBetween(cars[i].trackPos, cars[i].startLinePos);
                boolean wasOnEnd = track.isBetween(cars[i].prevTrackPos, cars[i].startLinePos);
                boolean crossed = false;

                if (onEnd && !wasOnEnd) {
                    if (cars[i].finished) {
                        crossed = true;
                    }
                    cars[i].finished = true;
                }

                if (crossed) {
                    // lap is 1-based. Lap times are recorded for the mode 0
                    // car only, and only while the lap number fits the array. With lapLimit 3 that
                    // means laps 1 to 3, stored at index 0 to 2.
                    if (cars[i].mode == 0 && lapTimes.length >= cars[i].lap) {
                        lapTimes[cars[i].lap - 1] = currentLapTime;
                        currentLapTime = 0;
                    }
                    cars[i].lap++;
                }

                // Check if this car has finished all laps
                if (cars[i].lap > lapLimit && !RoadRenderer.trackActive) {
                    cars[i].finishedRace = true;
                    if (cars[i] == player) {
                        raceOver = true;
                        countdown = 30;
                        for (int j = 0; j < cars.length; j++) {
                            cars[j].finishedRace = true;
                        }
                    }
                }
            }

            // Time trial - end the race when the time runs out
            if (RoadRenderer.trackActive) {
                // In time trial, raceTime (elapsed ms) running past race.progress (the time
                // allowed) ends the race.
                if (CarPhysics.raceTime > race.progress) {
                    player.finishedRace = true;
                    raceOver = true;
                    countdown = 30;
                }
                // totalDist shifted right by 20, then divided by 20; for example 4000 << 20 gives
                // 200.
                lapTime = (int) (player.totalDist >> 20) / 20;
            }

            sortCars(); // resort cars into place order
        }
        checkKeys();
        // Read after sorting and key checks so the HUD and banner use this frame's place.
        playerRank = player.place;

        // Leaving waits for the player's drift to reach zero or below; only then does countdown
        // drop, and the race ends on the 32nd such frame (30 down to -1), moving to state 1 with
        // action 2.
        if (raceOver && player.drift <= 0L && countdown-- < 0) {
            finalTime = CarPhysics.raceTime;
            setState((byte) 1, (byte) 2);
        }
        Profiler.stop(9);

        Profiler.start(4, "upd");
        for (int i = 0; i < cars.length; i++) {
            // Every car gets the same key flag and the fixed step 79604 rather than dt, so each
            // frame advances physics by the same amount however long it took.
            cars[i].update(lastKey, 79604L);
        }
        Profiler.stop(4);
        updateCamera(79604L);
    }

    // Reorder the places of the cars by their total distance along the track
    private void sortCars() {
        for (int i = 0; i < carCount; i++) {
            for (int j = i + 1; j < carCount; j++) {
                if (cars[i].finishedRace || cars[j].finishedRace) {
                    continue;
                }
                boolean swap = false;
                long posA = carPosition(i);
                long posB = carPosition(j);

                if (posA < posB) {
                    swap = cars[i].place < cars[j].place;
                } else if (posA > posB) {
                    swap = cars[i].place > cars[j].place;
                }

                if (swap) {
                    int place = cars[i].place;
                    cars[i].place = cars[j].place;
                    cars[j].place = place;
                    // The linked list order follows the place swap, so list order and place
                    // stay consistent.
                    swapCars(i, j);
                }
            }
        }
    }

    // Total distance a car has travelled (laps*length + position)
    private long carPosition(int idx) {
        int laps;
        if (cars[idx].finished) {
            laps = cars[idx].lap - 1;
        } else {
            laps = cars[idx].lap - 2;
        }
        // Adding track.length before % keeps the offset non-negative when trackPos is numerically
        // below startLinePos, as in the example above.
        long total = laps * track.length
                + (cars[idx].trackPos - cars[idx].startLinePos
                + track.length) % track.length;
        return total * 52428L >> 20;
    }

    // Swap two cars in the intrusive linked list
    private void swapCars(int idx1, int idx2) {
        CarPhysics nextA = cars[idx1].nextState;
        CarPhysics prevA = cars[idx1].savedState;
        CarPhysics nextB = cars[idx2].nextState;
        CarPhysics prevB = cars[idx2].savedState;

        // Updating the pointers based on how the two cars are positioned relative to each other
        if (nextA == cars[idx2]) {
            cars[idx1].nextState = nextB;
            if (nextB != null) {
                nextB.savedState = cars[idx1];
            }
            cars[idx1].savedState = cars[idx2];
            cars[idx2].nextState = cars[idx1];
            cars[idx2].savedState = prevA;
            if (prevA != null) {
                prevA.nextState = cars[idx2];
            }
        } else if (prevA == cars[idx2]) {
            cars[idx1].nextState = cars[idx2];
            cars[idx1].savedState = prevB;
            if (prevB != null) {
                prevB.nextState = cars[idx1];
            }
            cars[idx2].nextState = nextA;
            if (nextA != null) {
                nextA.savedState = cars[idx2];
            }
            cars[idx2].savedState = cars[idx1];
        } else {
            cars[idx1].nextState = nextB;
            if (nextB != null) {
                nextB.savedState = cars[idx1];
            }
            cars[idx1].savedState = prevB;
            if (prevB != null) {
                prevB.nextState = cars[idx1];
            }
            cars[idx2].nextState = nextA;
            if (nextA != null) {
                nextA.savedState = cars[idx2];
            }
            cars[idx2].savedState = prevA;
            if (prevA != null) {
                prevA.nextState = cars[idx2];
            }
        }
    }

    // Check for car-to-car collisions and update the player's effects and camera
    private void updateCamera(long dt) {
        Profiler.start(2, "2car");
        resolveCollisions(dt);
        Profiler.stop(2);
        player.updateEffects();
        Profiler.start(12, "cam");
        player.updateMirror(dt);
        Profiler.stop(12);
    }

    /**
     * Tests every pair once with boxes measured along and across the track: half of (length +
     * height) along, half the width across. A collision needs both gaps negative.
     */
    private void resolveCollisions(long dt) {
        for (int i = 0; i < cars.length; i++) {
            for (int j = i + 1; j < cars.length; j++) {
                CarPhysics carA = cars[i];
                CarPhysics carB;

                if ((carB = cars[j]) == null || carA == null) {
                    continue;
                }

                long heightB = (carB.bodyLength + carB.bodyHeight) / 2L;
                long widthB = carB.bodyWidth / 2L;
                long heightA = (carA.bodyLength + carA.bodyHeight) / 2L;
                long widthA = carA.bodyWidth / 2L;

                long driftA = 0L;
                // Only the player's box widens sideways: the extra amount is the half width scaled
                // by lapTimes[|gearIndex|] >> 20, negated for a negative gearIndex, and the box
                // centre shifts by half of it in that direction.
                if (carA == player) {
                    driftA = widthA * carA.lapTimes[Math.abs(carA.gearIndex)] >> 20;
                    if (carA.gearIndex < 0) {
                        driftA = -driftA;
                    }
                }

                long lateralA = carA.lateralOffset + driftA / 2L;
                long widthExtA = widthA + Math.abs(driftA);
                long driftB = 0L;

                if (carB == player) {
                    driftB = widthB * carB.lapTimes[Math.abs(carB.gearIndex)] >> 20;
                    if (carB.gearIndex < 0) {
                        driftB = -driftB;
                    }
                }

                long lateralB = carB.lateralOffset + driftB / 2L;
                long widthExtB = widthB + Math.abs(driftB);

                // Distance along track, handle wrap-around at start/finish
                long trackDist;
                // Uses the shorter way round the loop: with length 1000, positions 950 and 30 give
                // 920, which is over 500, so 80 is used.
                if ((trackDist = Math.abs(carA.trackPos - carB.trackPos))
                        > track.length / 2L) {
                    trackDist = track.length - trackDist;
                }
                long lateralDist = Math.abs(lateralA - lateralB);

                long overlapTrack = trackDist - (heightA + heightB);
                long overlapLat = lateralDist - (widthExtA + widthExtB);

                // The cars are moved apart along the axis where they are further apart, each by
                // half the negative overlap, so together they close it. Example: trackDist 30 with
                // half lengths summing to 50 gives overlap -20, and each car moves 10.
                if (overlapTrack < 0L && overlapLat < 0L) {
                    // Push the cars apart along the track or sideways
                    if (trackDist > lateralDist) {
                        // isBetween decides which car's trackPos goes up and which goes down;
                        // adding track.length before % keeps the wrapped result non-negative.
                        if (track.isBetween(carA.trackPos, carB.trackPos)) {
                            carA.trackPos = (carA.trackPos - overlapTrack / 2L + track.length) % track.length;
                            carB.trackPos = (carB.trackPos + overlapTrack / 2L + track.length) % track.length;
                        } else {
                            carA.trackPos = (carA.trackPos + overlapTrack / 2L + track.length) % track.length;
                            carB.trackPos = (carB.trackPos - overlapTrack / 2L + track.length) % track.length;
                        }
                    } else if (carA.lateralOffset < carB.lateralOffset) {
                        carA.lateralOffset += overlapLat / 2L;
                        carB.lateralOffset -= overlapLat / 2L;
                    } else {
                        carA.lateralOffset -= overlapLat / 2L;
                        carB.lateralOffset += overlapLat / 2L;
                    }

                    // World positions are rebuilt from the corrected track position and offset so
                    // drawing matches; positionAt receives the offset negated.
                    carA.carPos.copyFrom(track.positionAt(carA.trackPos, -carA.lateralOffset, carA.segment));
                    carB.carPos.copyFrom(track.positionAt(carB.trackPos, -carB.lateralOffset, carB.segment));
                }
            }
        }
    }

    /**
     * Sets both together; with state 1 the next update runs the chosen action once.
     */
    public static final void setState(byte newState, byte action) {
        state = newState;
        nextAction = action;
    }

    /**
     * Codes -10 and -1000 are ignored outright. Any other key ORs its flag into
     * FixedMath.keyFlags, where it stays until paint clears it after the frame; the state then
     * decides any extra handling.
     */
    public final void keyPressed(int keyCode) {
        if (keyCode == -10 || keyCode == -1000) {
            return;
        }
        int keyFlag = keyCodeToFlag(keyCode);
        FixedMath.keyFlags |= keyFlag;

        switch (state) {
            case 1:
                return;

            case 2:
                // Screen 19 needs the digits distinct, so the flags just added are replaced by
                // gameKeyToFlag's, where 2, 4, 5, 6 and 8 have their own bits instead of sharing
                // those of codes -1 to -5.
                if (screen.screenId == 19) {
                    FixedMath.clearKeys();
                    FixedMath.keyFlags |= gameKeyToFlag(keyCode);
                    break;
                }
                break;

            case 3:
                // Code -7 maps to 65536, so that key sends the race to the pause menu; the flag is
                // still stored in lastKey afterwards.
                switch (keyFlag) {
                    case 65536:
                        abortRace();
                        break;
                }
                lastKey = keyFlag;
                break;

            // Any key in state 5 starts the race: state 3, full HUD redraw and audio track 2,
            // which advanceAction stops when the race is left.
            case 5:
                state = 3;
                hudLeftDirty = true;
                hudRightDirty = true;
                AudioControl.play((byte) 2, true);
                break;
        }
    }

    /**
     * Any release sets -99, even while another key is still held.
     */
    public final void keyReleased(int keyCode) {
        lastKey = -99;
    }

    // Map the phone key code to a game key flag
    private static int keyCodeToFlag(int keyCode) {
        switch (keyCode) {
            case Canvas.KEY_NUM0:
                return 1;
            case Canvas.KEY_NUM1:
                return 2;
            case Canvas.KEY_NUM2:
                return 1024;
            case Canvas.KEY_NUM3:
                return 8;
            case Canvas.KEY_NUM4:
                return 4096;
            case Canvas.KEY_NUM5:
                return 16384;
            case Canvas.KEY_NUM6:
                return 8192;
            case Canvas.KEY_NUM7:
                return 128;
            case Canvas.KEY_NUM8:
                return 2048;
            case Canvas.KEY_NUM9:
                return 512;
            case Canvas.KEY_STAR:
                return 524288;
            case Canvas.KEY_POUND:
                return 1048576;
            default:
                long gameCode;

                if (keyCode == -1) {
                    gameCode = 0x400L;
                } else if (keyCode == -2) {
                    gameCode = 0x800L;
                } else if (keyCode == -3) {
                    gameCode = 0x1000L;
                } else if (keyCode == -4) {
                    gameCode = 0x2000L;
                } else if (keyCode == -5) {
                    gameCode = 0x4000L;
                } else if (keyCode == -6) {
                    gameCode = 0x8000L;
                } else if (keyCode == -7) {
                    gameCode = 0x10000L;
                } else if (keyCode == -8) {
                    gameCode = 0x20000L;
                } else if (keyCode == -10) {
                    gameCode = 0x40000L;
                } else {
                    gameCode = 0L;
                }

                return (int) gameCode;
        }
    }

    // Map the phone key code to a flag where each digit key has its own bit
    private static int gameKeyToFlag(int keyCode) {
        switch (keyCode) {
            case Canvas.KEY_NUM0:
                return 1;
            case Canvas.KEY_NUM1:
                return 2;
            case Canvas.KEY_NUM2:
                return 4;
            case Canvas.KEY_NUM3:
                return 8;
            case Canvas.KEY_NUM4:
                return 16;
            case Canvas.KEY_NUM5:
                return 32;
            case Canvas.KEY_NUM6:
                return 64;
            case Canvas.KEY_NUM7:
                return 128;
            case Canvas.KEY_NUM8:
                return 256;
            case Canvas.KEY_NUM9:
                return 512;
            case Canvas.KEY_STAR:
                return 524288;
            case Canvas.KEY_POUND:
                return 1048576;
            default:
                long gameCode;

                if (keyCode == -1) {
                    gameCode = 1024L;
                } else if (keyCode == -2) {
                    gameCode = 2048L;
                } else if (keyCode == -3) {
                    gameCode = 4096L;
                } else if (keyCode == -4) {
                    gameCode = 8192L;
                } else if (keyCode == -5) {
                    gameCode = 16384L;
                } else if (keyCode == -6) {
                    gameCode = 32768L;
                } else if (keyCode == -7) {
                    gameCode = 65536L;
                } else if (keyCode == -8) {
                    gameCode = 131072L;
                } else if (keyCode == -10) {
                    gameCode = 262144L;
                } else {
                    gameCode = 0L;
                }

                return (int) gameCode;
        }
    }

    /**
     * Draws over the rendered road each race frame: each top bar half only when dirty, then the
     * bottom strip every frame. From paint, raceTime is the race clock, targetTime is
     * race.progress and the four images are the loaded badges.
     */
    private void drawHud(Graphics g, Font2 font1, Font2 font2,
                         int raceTime, int targetTime, Image speedBg,
                         Image gearBg, Image rpmBg, Image tachBg) {

        bannerText = Strings.defaultBanner;
        bannerSubtext = Strings.defaultSubtext;

        drawRoadSign(g);

        int place = player.place;


        g.setClip(0, 0, 208, 208);

        // Left side of the top bar - place and number of cars
        if (hudLeftDirty) {
            // Place is drawn as place over the car count, such as "2/3", in a black box down to
            // RoadRenderer.clipTop.
            g.setColor(0);
            g.fillRect(0, 0, 104, RoadRenderer.clipTop);
            font2.drawText(g, 1, 10, new StringBuffer().append("").append(place).toString());
            font2.drawText(g, 8, 13, "/");
            font2.drawText(g, 13, 13, new StringBuffer().append("").append(cars.length).toString());
            font1.drawText(g, 2, 0, bannerText);
            lastDrawnPlace = place;
            hudLeftDirty = false;
        }

        // Right side of the top bar - lap number and lap count
        if (hudRightDirty) {
            g.setColor(0);
            g.setColor(0);
            g.fillRect(104, 0, 104, RoadRenderer.clipTop);
            font1.drawTextAligned(g, 206, 0, bannerSubtext, 2052);

            // Time trial shows the raw lap number; a lap race caps it at lapLimit, so a finished
            // car shows "3/3" rather than "4/3".
            if (RoadRenderer.trackActive) {
                shownLap = player.lap;
            } else {
                shownLap = player.lap > lapLimit ? lapLimit : player.lap;
            }

            font2.drawText(g, 184, 10, new StringBuffer().append("").append(shownLap).toString());
            if (!RoadRenderer.trackActive) {
                font2.drawText(g, 191, 13, "/");
                font2.drawText(g, 196, 13, new StringBuffer().append("").append(lapLimit).toString());
            }
            lastDrawnLap = shownLap;
            hudRightDirty = false;
        }

        // These checks run after drawing, so a new lap or place appears one frame after it
        // changes.
        if (lastDrawnLap != player.lap) {
            hudRightDirty = true;
        }
        if (lastDrawnPlace != place) {
            hudLeftDirty = true;
        }

        g.setColor(0);
        g.fillRect(0, 193, 208, 15);
        // Anchor 36 is Graphics.LEFT | BOTTOM, so these images extend upward from the given y.
        g.drawImage(speedBg, 5, 205, 36);

        // Draw gear indicator
        g.drawImage(gearBg, 0, 194, 36);

        // Speed meter bars
        long drift = player.drift;
        // The meter has 15 bars. Speed is split into steps of a thirteenth of maxSpeedBase, and
        // bars from meterIdx up are painted grey while lower ones are left uncovered. Example:
        // drift at half of maxSpeedBase gives 6, so bars 6 to 14 are grey. Bar iter sits at x 71 -
        // 5 * iter with its top at 206 minus its height.
        long step = player.maxSpeedBase / 13L;
        int meterIdx = (int) (Math.abs(drift) / step);
        g.setColor(0x6D6D6D);

        for (int iter = meterIdx; iter < speedBarHeights.length; iter++) {
            g.fillRect(70 - iter * 5 + 1, 208 - speedBarHeights[iter] - 3 + 1, 4, 2);
        }

        long rawSpeed = player.drift;
        // drift times 36 / 10, then >> 20 for the integer part; for example drift 10 << 20 shows
        // 36.
        int mph = (int) (Math.abs(rawSpeed * 36L / 10L) >> 20);

        font1.drawTextFlags(g, 2, 203, new StringBuffer().append("").append(mph).toString(), 1026);
        font1.drawTextFlags(g, 1, 195, new StringBuffer().append("").append(player.gearTarget).toString(), 4098);

        if (!player.inside) {
            g.drawImage(rpmBg, 9, 195, 36);
        } else {
            g.drawImage(tachBg, 8, 195, 36);
        }

        // Time trial shows time left, targetTime minus raceTime, and padTwo drops the sign, so
        // overtime shows as a positive time; lap races show elapsed time.
        if (RoadRenderer.trackActive) {
            font1.drawText(g, 124, 196, formatTime(targetTime - raceTime));
            // The text sits at y 186 + hitTimer / 10: from 196 at hitTimer 100 it rises one pixel
            // per frame as hitTimer falls by 10, and stops showing once hitTimer goes below 0.
            if (race.hitTimer >= 0) {
                int adjY = -10 * race.hitTimer / 100;
                font1.drawText(g, 80, 186 - adjY,
                                new StringBuffer().append("+").append(race.hitBonus / 1000).toString());
            }
            race.hitTimer -= 10;
        } else {
            font1.drawText(g, 158, 196, formatTime(raceTime));
        }

        drawBanner(g);

        // Lazy load the arrow image
        if (arrowImage == null) {
            // Loaded on the first HUD frame and kept for later races, as unloadRace does not clear
            // it.
            arrowImage = ResourceLoader.loadImageFlags("igm_arrow", -1);
        }

        g.drawImage(arrowImage, 192, 198, 0);
    }

    // Draw the sign for the upcoming curve
    private void drawRoadSign(Graphics g) {
        // A sign shows only while cars are active, before the player finishes, and when lapMarker
        // is not -1; its frame is the even curveTable entry at lapMarker * 2.
        if (CarPhysics.active && !player.finishedRace && player.lapMarker != -1) {
            roadSign.setFrame((int) Track.curveTable[player.lapMarker * 2]);
            roadSign.draw(g, 104, 69);
        }
    }

    // Show end-of-race message based on finishing position
    private void drawBanner(Graphics g) {
        // Only after the player finishes: modes 0 and 1 index a place title list with playerRank -
        // 1, and mode 2 shows a single finish text.
        if (player.finishedRace) {
            int idx = playerRank - 1;
            String[] titles = null;
            if (screen.mode == 0) {
                titles = Strings.placeNames;
            } else if (screen.mode == 1) {
                titles = Strings.placeNamesAlt;
            }

            // Taken from the screen on first use and kept.
            if (hudFont == null) {
                hudFont = screen.blackFont;
            }

            if (screen.mode != 2) {
                g.setClip(5, 0, 198, 208);
                hudFont.drawTextAligned(g, 99, 102, titles[idx], 1025);
                g.setClip(5, 0, 208, 208);
                return;
            }
            g.setClip(5, 0, 198, 208);
            hudFont.drawTextAligned(g, 99, 102, Strings.finishText, 1025);
            g.setClip(0, 0, 208, 208);
        }
    }

    // Font used for the race banner - set lazily from screen
    public Font2 hudFont;

    // Update the loading progress bar (0-100)
    public final void setLoadProgress(int progress) {
        if (progress > loadProgress || progress == 0) {
            loadProgress = progress;
        }
        repaint(0, 0, 208, 208);
    }

    public final void loadRace() {
        CarPhysics.raceTime = 0;
        // Moves to the next name in Strings.trackNameList, wrapping to 0 after the last;
        // drawBackground shows this name.
        trackIndex = (trackIndex + 1) % Strings.trackNameList.length;
        setLoadProgress(0);

        System.out.println(new StringBuffer().append(" MainCanvas.lap_num ").append(lapLimit).toString());

        // Reallocated so its length follows the current lapLimit, which bounds the laps updateRace
        // records.
        lapTimes = new int[lapLimit];
        currentLapTime = 0;
        if (race != null) {
            race.release();
        }
        race = new RoadRenderer(midlet);

        hudLeftDirty = true;
        hudRightDirty = true;

        startBanner = new Sprite2("start", -1);
        showStartBanner = true;

        setLoadProgress(10);

        bannerText = Strings.defaultBanner;
        bannerSubtext = Strings.defaultSubtext;

        roadSign = new Sprite2("roadsign", -1);

        setLoadProgress(20);

        badge001 = ResourceLoader.loadImageFlags("001", -1);
        setLoadProgress(25);

        badgeBlack = ResourceLoader.loadImageFlags("black", -1);
        setLoadProgress(30);

        badgeMt = ResourceLoader.loadImageFlags("mt", -1);
        setLoadProgress(35);

        badgeAt = ResourceLoader.loadImageFlags("at", -1);
        setLoadProgress(40);

        // Reset so the new race counts laps and runs its clock.
        raceOver = false;

        // First load the road config file
        Settings ll = new Settings(ResourceLoader.loadBytes(new StringBuffer().append("/").append(trackBase).append(".cfg").toString()));
        race.loadRoadConfig(ll);

        // The bar is already at 40, so this and the lower values up to the next 40 leave it there
        // until 50.
        setLoadProgress(5);
        System.out.println(" str");

        // Now load the track level data
        byte[] levelData = ResourceLoader.loadBytes(new StringBuffer().append("/").append(trackBase).append(".level").toString());
        track = new Track(levelData, ll, false);

        setLoadProgress(10);

        player = null;

        setLoadProgress(20);

        cars = new CarPhysics[carCount];

        // Initialize each car
        for (int i = 0; i < cars.length; i++) {
            // Spread cars out across the start line
            long offset = (track.startPos - 104857600L * carCount + track.length) % track.length;

            cars[i] = new CarPhysics();
            // Only index 0 is mode 0, the car whose lap times updateRace records.
            cars[i].mode = i == 0 ? 0 : 1;
            cars[i].load(track, new StringBuffer().append("/").append(carFiles[i]).append(".cfg").toString(), ll);

            System.out.println(new StringBuffer().append(i).append("   i").append(carFiles[i]).toString());

            // Only AI cars get these
            if (cars[i].mode != 0) {
                cars[i].setSteerLevel(carTypes[i]);
                cars[i].setGear(FixedMath.nextInt(5));
            }

            cars[i].startLinePos = track.startPos;
            // Matches the spacing above, so car 2 starts in place 1 and car 0 last.
            cars[i].place = carCount - i;
            cars[i].trackPos = (offset + i * 104857600L) % track.length;
            cars[i].lap = 1;

            // Position cars on alternating sides of the road
            cars[i].carPos.copyFrom(track.positionAt(cars[i].trackPos,
                    i % 2 == 0 ? -104857600L : 104857600L, 0));

            cars[i].prevTrackPos = cars[i].trackPos;

            // Find which track segment the car is on and its lateral offset
            int segment = track.segmentAt(cars[i].trackPos, 0);
            cars[i].lateralOffset = track.computeHeight(cars[i].carPos.x, cars[i].carPos.z, segment);

            Vec3 segmentOffset = track.offsetAt(segment);
            cars[i].setTarget(cars[i].carPos.x + segmentOffset.x,
                    cars[i].carPos.y,
                    cars[i].carPos.z + segmentOffset.z);

            cars[i].pushState();

            // Starting value for the lap crossing test in updateRace.
            cars[i].finished = track.isBetween(cars[i].trackPos, cars[i].startLinePos);

            // Link each car with the one created before it
            if (i > 0) {
                // Gives each car the place behind it as nextState and the place ahead as
                // savedState, the order swapCars keeps as places change.
                cars[i].nextState = cars[i - 1];
                cars[i - 1].savedState = cars[i];
            }
        }

        setLoadProgress(30);

        // The mode 0 car at index 0 is the player, and every car's player refers to it.
        player = cars[0];

        for (int i = 0; i < cars.length; i++) {
            cars[i].player = player;
        }

        race.setupTrack(track, ll, cars);

        setLoadProgress(40);
        race.loadSkyLayers(ll);

        setLoadProgress(50);

        setLoadProgress(60);

        hudLeftDirty = true;
        hudRightDirty = true;

        // A second pass creates the start sprite, road sign and badges again, replacing those made
        // above, and moves the bar from 70 to 100.
        startBanner = new Sprite2("start", -1);
        showStartBanner = true;

        setLoadProgress(70);

        bannerText = Strings.defaultBanner;
        bannerSubtext = Strings.defaultSubtext;

        roadSign = new Sprite2("roadsign", -1);

        setLoadProgress(75);

        badge001 = ResourceLoader.loadImageFlags("001", -1);
        setLoadProgress(80);

        badgeBlack = ResourceLoader.loadImageFlags("black", -1);
        setLoadProgress(90);

        badgeMt = ResourceLoader.loadImageFlags("mt", -1);
        setLoadProgress(95);

        badgeAt = ResourceLoader.loadImageFlags("at", -1);
        setLoadProgress(100);
    }

    /**
     * Drops the race's sprites, badges, sky layers, track, renderer and cached animations, models
     * and sprites, then requests garbage collection. The cars array and player keep their
     * references until the next loadRace.
     */
    public final void unloadRace() {
        startBanner = null;
        badge001 = null;
        roadSign = null;

        badgeBlack = null;
        badgeMt = null;
        badgeAt = null;
        if (race != null) {
            RoadRenderer.skyLayers = null;
        }
        track = null;
        if (race != null) {
            race.release();
        }
        for (int i = 0; i < RoadRenderer.anim.length; i++) {
            RoadRenderer.anim[i] = null;
        }
        Model.releaseMemory();
        Sprite.clearCache();
        race = null;
        System.gc();
    }

    // Main game loop thread - runs until gameThread no longer points to it
    public final void run() {
        Thread thisThread = Thread.currentThread();
        try {
            long start = 0L;
            while (thisThread == gameThread) {
                long now = System.currentTimeMillis();
                if (frameReady) {
                    long frameTime = System.currentTimeMillis();
                    long dt = frameTime - start;
                    start = frameTime;
                    frameReady = false;
                    update(dt);
                }
                long elapsed;
                if ((elapsed = System.currentTimeMillis() - now) < 30L) {
                    Thread.sleep(30L - elapsed);
                } else {
                    Thread.yield();
                }
            }
        } catch (Exception e) {
        }
    }

    // Draw loading screen - solid blue background with text
    private void drawBackground(Graphics g) {
        g.setColor(0x74C2FF);
        g.fillRect(0, 0, 208, 208);
        g.setColor(0x4573B9);
        g.fillRect(0, 52, 208, 5);
        g.setColor(0x66E4FB);
        g.fillRect(0, 54, loadProgress * 208 / 100, 1);
        smallFont = screen.tinyFont;
        g.setClip(3, 0, 202, 208);
        smallFont.drawTextAligned(g, 101, 74, Strings.trackNameList[trackIndex], 1);
        g.setClip(0, 0, 208, 208);
        smallFont.drawTextAligned(g, 104, 37, Strings.lapText, 2049);
    }

    // Leave the race for the pause menu
    public final void abortRace() {
        hudLeftDirty = true;
        hudRightDirty = true;
        if (screen != null) {
            AudioControl.stop(AudioControl.currentTrack);
            screen.enterState(1, 8);
            screen.redrawPending = true;
        }
        FixedMath.clearKeys();
        state = 2;
    }

    // Secret cheatcode - keys 1, 3, 7, 9 and * then # ends the race
    public final void checkKeys() {
        if (FixedMath.keyPressed(2)) {
            FixedMath.clearKeys();
            gotKeyOne = true;
            return;
        }

        if (FixedMath.keyPressed(8)) {
            FixedMath.clearKeys();
            gotKeyThree = true;
            return;
        }

        if (FixedMath.keyPressed(128)) {
            FixedMath.clearKeys();
            gotKeySeven = true;
            return;
        }

        if (FixedMath.keyPressed(512)) {
            FixedMath.clearKeys();
            gotKeyNine = true;
            return;
        }

        if (FixedMath.keyPressed(524288)) {
            FixedMath.clearKeys();
            gotKeyStar = true;
            return;
        }

        if (FixedMath.keyPressed(1048576)) {
            FixedMath.clearKeys();
            if (gotKeyOne && gotKeyThree && gotKeySeven
                    && gotKeyNine && gotKeyStar) {
                raceOver = true;
                countdown = 30;
                for (int i = 0; i < cars.length; i++) {
                    cars[i].finishedRace = true;
                }
            }
            gotKeyOne = gotKeyThree = gotKeySeven = gotKeyNine = gotKeyStar = false;
        }
    }

    // Format milliseconds into MM:SS string
    private String formatTime(int ms) {
        // Example: 83000 gives 83 seconds, so "01:23"; -5000 gives "00:05" because padTwo drops
        // the sign.
        timeBuffer = new StringBuffer();
        String mins = padTwo(ms / 1000 / 60);
        String secs = padTwo(ms / 1000 % 60);
        timeBuffer.append(mins);
        timeBuffer.append(":");
        timeBuffer.append(secs);
        return timeBuffer.toString();
    }
}
