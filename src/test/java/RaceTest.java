import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The race jobs, played with the phone's keys from the main menu: race state and the profile come out. */
public class RaceTest {

    /**
     * Fixed point with 20 fraction bits: whole units are multiplied by this, and 1.0 is 1 << 20.
     */
    private static final long ONE = 1L << 20;

    private static GameScreen screen() {
        return RaceCanvas.screen;
    }

    private static RaceCanvas canvas() {
        return MainMidlet.gameCanvas;
    }

    private static CarPhysics player() {
        return canvas().player;
    }

    /**
     * Waits up to 10 s for screen id to be settled and drawn once, so the next tap reaches a
     * screen that is ready.
     */
    private static void at(int id) {
        Phone.waitBetweenPaints("screen " + id, () -> RaceCanvas.state == 2 && screen().screenState == 1 && screen().screenId == id
                && !screen().firstDraw, 10000);
    }

    /** A new MIDlet on a profile with a name, at the main menu. */
    private static void mainMenu() {
        // The profile is saved before the restart, so the new MIDlet reads it when it starts.
        Phone.start();
        SaveData p = new SaveData();
        p.playerName = "ANNA";
        p.language = "en";
        ResourceLoader.save("RALLY_DATA", p.serialize());
        Phone.restart();
        at(0);
        // Screen 0 is left by a call on the UI thread, not by keys.
        Phone.serially(() -> screen().setScreen(1));
        at(1);
    }

    /** Opens a mode from the main menu's wheel (0 quick race, 2 time attack), takes the first car. */
    private static void carSelect(int mode) {
        // Each DOWN turns the wheel one place; the wheel must stop before the next key.
        for (int i = 0; i < mode; i++) {
            Phone.tap(Phone.DOWN);
            Phone.waitFor("the wheel", () -> !screen().scrollingMenu, 2000);
        }
        Phone.tap(Phone.FIRE);
        at(3);
    }

    /** From car select: the first car, the first track, the loading screen, a key, the countdown. */
    /** From car select: the track chosen, the race loaded and waiting for a key. */
    private static void loaded() {
        // FIRE takes the car and opens track select (screen 4). FIRE again loads the race, which
        // may take up to 20 s, and then waits for a key (state 5).
        Phone.tap(Phone.FIRE);
        at(4);
        Phone.tap(Phone.FIRE);
        Phone.waitFor("press any key", () -> RaceCanvas.state == 5, 20000);
    }

    private static void race() {
        loaded();
        // Any key starts the race (state 3) at once, but cars move only once the countdown sets
        // CarPhysics.active.
        Phone.tap(Phone.FIRE);
        assertEquals(3, RaceCanvas.state);
        Phone.waitFor("the countdown", () -> CarPhysics.active, 10000);
        // the results of an earlier race are not this one's
        screen().infoRows = null;
    }

    /** The results screen has filled its rows and saved the profile. */
    private static boolean resultsDone() {
        // resultsPending is private. Rows alone are not enough, since the profile is saved after
        // they are filled.
        try {
            java.lang.reflect.Field pending = GameScreen.class.getDeclaredField("resultsPending");
            pending.setAccessible(true);
            return screen().infoRows != null && !pending.getBoolean(screen());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Pauses the race (right soft key), runs r while the race stands still, and continues it. */
    private static void paused(Runnable r) {
        // Positions are set only while the pause screen (8) is up, so no race step runs in
        // between.
        Phone.tap(Phone.RIGHT_SOFT);
        at(8);
        r.run();
        Phone.tap(Phone.FIRE);
        assertEquals(3, RaceCanvas.state);
    }

    /** Puts a car at a position (whole units) and lateral offset, as the race would have it. */
    private static void put(CarPhysics car, long pos, long lateral) {
        // Current and previous position, segment and world position are set together so they
        // agree. positionAt takes the offset negated.
        car.trackPos = car.prevTrackPos = pos * ONE;
        car.lateralOffset = lateral * ONE;
        car.segment = Track.segmentAt(car.trackPos, 0);
        car.carPos.copyFrom(Track.positionAt(car.trackPos, -car.lateralOffset, car.segment));
    }

    /** Holds a key down until the race has answered it (the race reads keys in its own steps). */
    private static void hold(int key, Phone.Condition answered) {
        // Press and release go through the UI thread with a wait between them. A tap could be
        // pressed and released between two race steps.
        Phone.serially(() -> canvas().keyPressed(key));
        Phone.waitFor("the race to answer key " + key, answered, 5000);
        Phone.serially(() -> canvas().keyReleased(key));
    }

    /** Taps a key until the race has seen it. */
    private static void tapUntil(int key, Phone.Condition seen) {
        // At most 20 taps, then the key must have been seen.
        for (int i = 0; i < 20 && !seen.holds(); i++) {
            Phone.tap(key);
        }
        assertTrue(seen.holds());
    }

    @Test
    public void carAndTrackSelectTurnShowLocksAndGoBack() {
        mainMenu();
        screen().hardMode = true;
        carSelect(0);
        // The hint dialog is up on arrival; the left soft key must close it before the cars turn.
        assertTrue(screen().showDialog);
        Phone.tap(Phone.LEFT_SOFT);
        Phone.waitFor("the hint closed", () -> !screen().showDialog, 5000);
        // The second car starts locked (carLocked {0, 1, 1}), so choosing it brings the locked
        // message.
        Phone.tap(Phone.RIGHT);
        assertEquals(1, screen().selectedIndex);
        Phone.waitFor("the car slid in", () -> !screen().itemDragging, 5000);
        Phone.tap(Phone.FIRE);
        assertEquals(Strings.lockedCarMsg, Phone.dismiss());
        Phone.tap(Phone.LEFT);
        Phone.waitFor("the car slid in", () -> !screen().itemDragging && screen().selectedIndex == 0, 5000);
        Phone.tap(Phone.FIRE);
        at(4);
        // Two steps right reach track 2, which starts locked (trackLocked[2] is 1).
        for (int i = 0; i < 2; i++) {
            Phone.tap(Phone.RIGHT);
            Phone.waitFor("the track slid in", () -> !screen().scrollingLeft && !screen().scrollingRight
                    && !screen().rightMoving, 5000);
        }
        assertEquals(2, screen().selectedIndex);
        Phone.tap(Phone.FIRE);
        assertEquals(Strings.lockedTrackMsg, Phone.dismiss());
        Phone.tap(Phone.RIGHT_SOFT);
        at(3);
    }

    @Test
    public void theRaceStartsDrivesAnswersTheKeysAndEndsOnTheHiddenKeys() {
        mainMenu();
        carSelect(0);
        loaded();
        assertEquals("beach1", RaceCanvas.trackBase);
        // the player starts last, behind the line, and the countdown holds every car
        assertEquals(3, player().place);
        long start = player().trackPos;
        Phone.tap(Phone.FIRE);
        assertEquals(3, RaceCanvas.state);
        assertFalse(CarPhysics.active);
        // During the countdown the player has not moved from the start.
        assertEquals(start, player().trackPos);
        Phone.waitFor("the countdown", () -> CarPhysics.active, 10000);
        // the car speeds up by itself along the road and over the start line; so do the others
        Phone.waitFor("the start line", () -> player().finished && player().gearTarget >= 2, 10000);
        assertEquals(1, player().lap);
        long ai = canvas().cars[1].trackPos;
        Phone.waitFor("the computer cars", () -> canvas().cars[1].trackPos != ai && canvas().cars[2].drift > 0, 5000);
        // down brakes and pins the gear one lower (the manual badge); up gives it back
        hold(Phone.DOWN, () -> !player().inside);
        int gear = player().gearTarget;
        Phone.frames(10);
        assertEquals(gear, player().gearTarget);
        // Held down, speed stays under the pinned gear's share of the top speed. For example, gear
        // 2 of 4 allows at most half of maxSpeedBase.
        assertTrue(player().drift <= player().maxSpeedBase * gear / player().gearCount);
        hold(Phone.UP, () -> player().inside);
        Phone.waitFor("the gears given back", () -> player().gearTarget > gear, 10000);
        // left and right steer, every step the same way
        long lateral = player().lateralOffset;
        // The highest offset is kept in an array so the lambda can write it. It proves no step
        // steered right while left was held.
        long[] highest = {lateral};
        hold(Phone.LEFT, () -> {
            highest[0] = Math.max(highest[0], player().lateralOffset);
            return player().lateralOffset < lateral - 30 * ONE;
        });
        assertEquals(lateral, highest[0]);
        long left = player().lateralOffset;
        hold(Phone.RIGHT, () -> player().lateralOffset > left + 30 * ONE);
        // the sign of the next curve shows ahead of it
        paused(() -> put(player(), Track.lapCheckpoints[0] + 10, 0));
        Phone.waitFor("the curve sign", () -> player().lapMarker == 0, 5000);
        // the hidden keys end the race: the finish banner, and the results once the car stops
        tapUntil('1', () -> canvas().gotKeyOne);
        // The hidden keys count only in this order, each seen before the next; '#' then ends the
        // race.
        tapUntil('3', () -> canvas().gotKeyThree);
        tapUntil('7', () -> canvas().gotKeySeven);
        tapUntil('9', () -> canvas().gotKeyNine);
        tapUntil('*', () -> canvas().gotKeyStar);
        tapUntil('#', () -> RaceCanvas.raceOver);
        assertTrue(player().finishedRace);
        at(11);
        // The results come only after the car has stopped.
        assertTrue(player().drift <= 0);
    }

    @Test
    public void pauseContinuesRestartsAndLeavesTheRace() {
        mainMenu();
        carSelect(0);
        race();
        Phone.waitFor("under way", () -> player().finished, 10000);
        Phone.tap(Phone.RIGHT_SOFT);
        at(8);
        // the update that ran when the key came ends before the next paint
        Phone.frames(1);
        long pos = player().trackPos;
        Phone.frames(5);
        // Five paused frames leave the car where it was.
        assertEquals(pos, player().trackPos);
        Phone.tap(Phone.FIRE);
        assertEquals(3, RaceCanvas.state);
        Phone.waitFor("going on", () -> player().trackPos != pos, 5000);
        // isBetween allows for the lap wrapping. Going on must not jump more than 400 units.
        assertTrue(Track.isBetween(player().trackPos, pos) && player().trackPos - pos < 400 * ONE);
        // the canvas hidden pauses too; options go and come back
        Phone.serially(() -> canvas().hideNotify());
        Phone.serially(() -> canvas().showNotify());
        at(8);
        // Two steps down open the options (screen 2); FIRE there returns to the pause menu.
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.FIRE);
        at(2);
        Phone.tap(Phone.FIRE);
        at(8);
        // restart, after the prompt, loads the same race from the start
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.FIRE);
        at(5);
        Phone.tap(Phone.UP);
        Phone.tap(Phone.FIRE);
        Phone.waitFor("press any key", () -> RaceCanvas.state == 5, 20000);
        assertEquals("beach1", RaceCanvas.trackBase);
        assertFalse(player().finished);
        Phone.tap(Phone.FIRE);
        // main menu, after the prompt, unloads the race
        Phone.tap(Phone.RIGHT_SOFT);
        at(8);
        // Three steps down are the main menu item.
        for (int i = 0; i < 3; i++) {
            Phone.tap(Phone.DOWN);
        }
        Phone.tap(Phone.FIRE);
        at(5);
        Phone.tap(Phone.UP);
        Phone.tap(Phone.FIRE);
        at(1);
        assertNull(RaceCanvas.race);
        assertNull(RaceCanvas.track);
    }

    @Test
    public void lapsCountAtTheLineAndTheResultsShowAndSaveThem() {
        mainMenu();
        carSelect(0);
        race();
        // the first entry into the start zone only marks the car; each one after it is a lap
        Phone.waitFor("the start line", () -> player().finished, 10000);
        assertEquals(1, player().lap);
        for (int lap = 1; lap <= 3; lap++) {
            // 150 units before the end of the lap, so the car crosses the line soon after
            // continuing.
            paused(() -> put(player(), Track.length / ONE - 150, 0));
            int next = lap + 1;
            Phone.waitFor("lap " + lap, () -> player().lap == next, 10000);
            assertTrue(RaceCanvas.lapTimes[lap - 1] > 0);
        }
        assertTrue(RaceCanvas.raceOver);
        at(11);
        Phone.waitFor("the results' rows", RaceTest::resultsDone, 5000);
        // Row 0 is the track, row 1 the place, rows 2 to 4 the laps and row 5 the best lap, which
        // is also saved for track 0.
        String[][] rows = screen().infoRows;
        int best = Integer.MAX_VALUE;
        for (int i = 0; i < 3; i++) {
            assertEquals(screen().formatTime(RaceCanvas.lapTimes[i]), rows[i + 2][1]);
            best = Math.min(best, RaceCanvas.lapTimes[i]);
        }
        assertEquals(Strings.trackTitles[0], rows[0][0]);
        assertEquals("" + RaceCanvas.playerRank, rows[1][1]);
        assertEquals(screen().formatTime(best), rows[5][1]);
        assertEquals(best, SaveData.load().bestTime[0]);
        // the right soft key races again
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.waitFor("press any key", () -> RaceCanvas.state == 5, 20000);
        assertEquals("beach1", RaceCanvas.trackBase);
    }

    @Test
    public void timeAttackAddsTheCheckpointBonusAndEndsWhenTheTimeRunsOut() {
        mainMenu();
        carSelect(2);
        race();
        assertTrue(RoadRenderer.trackActive);
        // progress holds the time allowed; a first bonus equal to it doubles it.
        int allowed = RaceCanvas.race.progress;
        // the start line is the first checkpoint: the first bonus is the whole starting time
        Phone.waitFor("the bonus", () -> RaceCanvas.race.progress > allowed, 10000);
        assertEquals(2 * allowed, RaceCanvas.race.progress);
        assertEquals(allowed, RaceCanvas.race.hitBonus);
        // Only 300 of race time is left, so the time runs out.
        paused(() -> RaceCanvas.race.progress = CarPhysics.raceTime + 300);
        Phone.waitFor("the time out", () -> RaceCanvas.raceOver, 5000);
        at(11);
        Phone.waitFor("the results' rows", RaceTest::resultsDone, 5000);
        String[][] rows = screen().infoRows;
        // In time attack lapTime holds metres, shown in km to one decimal: 2500 gives 2500/1000 =
        // 2 and 2500/100 % 10 = 5, so "2.5KM".
        int metres = RaceCanvas.lapTime;
        assertTrue(metres > 0);
        assertEquals("ANNA", rows[1][1]);
        assertEquals(metres / 1000 + "." + metres / 100 % 10 + "KM", rows[3][1]);
        assertEquals(metres, SaveData.load().bestDistance[0]);
        Phone.tap(Phone.FIRE);
        at(1);
    }

    @Test
    public void placesResortAndCarsThatTouchArePushedApart() {
        mainMenu();
        carSelect(0);
        loaded();
        Phone.tap(Phone.FIRE);
        // in the countdown nothing moves by itself: the player put past both others is first
        long length = Track.length / ONE;
        // 40 units before the lap's end puts the player ahead of both others.
        paused(() -> put(player(), length - 40, 100));
        Phone.waitFor("first place", () -> RaceCanvas.playerRank == 1, 5000);
        assertEquals(2, canvas().cars[2].place);
        assertEquals(3, canvas().cars[1].place);
        // a car dropped onto the player is pushed ahead until the two just touch: the mean of
        // length and height (54 units) each
        CarPhysics other = canvas().cars[1];
        paused(() -> {
            put(player(), length - 1000, 100);
            put(other, length - 980, 100);
        });
        // The wait stops at 107 units; the gap must then be 108 (54 each) within one unit.
        Phone.waitFor("pushed along", () -> other.trackPos - player().trackPos >= 107 * ONE, 5000);
        assertEquals(108 * ONE, other.trackPos - player().trackPos, ONE);
        // side by side, they are pushed across until half their widths (18 units) each apart
        paused(() -> put(other, player().trackPos / ONE + 10, 80));
        // 36 units apart is 18 each.
        Phone.waitFor("pushed across", () -> player().lateralOffset - other.lateralOffset >= 35 * ONE, 5000);
        assertEquals(36 * ONE, player().lateralOffset - other.lateralOffset, ONE);
        // All of this happened in the countdown, so the cars moved apart only from being pushed.
        assertFalse(CarPhysics.active);
    }

    @Test
    public void theRoadAndDashboardDrawWithNoSkyAndACarRollingBack() {
        mainMenu();
        carSelect(0);
        loaded();
        Phone.tap(Phone.FIRE);
        // a level whose settings have no sky layers, and a car going backwards in the countdown
        paused(() -> {
            RaceCanvas.race.loadSkyLayers(new Settings(new byte[16]));
            player().drift = -10 * ONE;
        });
        Phone.frames(3);
        // With no sky layers and negative speed, three frames still draw and the race stays in
        // state 3.
        assertEquals(0, RoadRenderer.skyLayerPositions.length);
        assertEquals(3, RaceCanvas.state);
    }

    @Test
    public void steeringBlendsInAgainWhenTheCarLeavesACurve() throws ReflectiveOperationException {
        mainMenu();
        carSelect(0);
        loaded();
        CarPhysics car = player();
        // A private field and method. They are called on the UI thread so no race step runs in
        // between.
        java.lang.reflect.Field curve = CarPhysics.class.getDeclaredField("curveDirection");
        java.lang.reflect.Method steer = CarPhysics.class.getDeclaredMethod("updateSteer", long.class, int.class);
        curve.setAccessible(true);
        steer.setAccessible(true);
        Phone.serially(() -> {
            try {
                // left held through a curve until the steering is full
                curve.setInt(car, 1);
                for (int i = 0; i < 60; i++) {
                    // Sixty steps of a tenth each, with steer 1 being left, bring the steering to
                    // full.
                    steer.invoke(car, ONE / 10, 1);
                }
                long inCurve = car.rpm;
                curve.setInt(car, 0);
                steer.invoke(car, ONE / 10, 1);
                // out of it, the straight's smaller value (1.0) comes in over 20 steps, not at once
                assertTrue(car.rpm > inCurve - (inCurve - ONE) / 10);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
    }
}
