/*
 * Drives the running game through Phone to check the cup list and its results. begin writes a
 * profile to the RALLY_DATA record store and restarts the MIDlet, and cupList walks the menus to
 * screen 9 with key taps. race and finish end a race and wait for resultsPending to clear before
 * SaveData.load reads the saved profile back. get and set reach GameScreen's private fields by
 * reflection on whatever RaceCanvas.screen holds at that moment, so they run after at or inside
 * Phone.serially. Each test opens with begin, so the profile it starts from is the one it built.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * The cup (main menu entry 1): the cup list (screen 9) played with the keys, and the rules of the
 * results (screen 11), entered as RaceCanvas enters them after a race.
 */
public class CupTest {

    /**
     * Read fresh on every call: after a restart RaceCanvas.screen can still hold the old canvas's
     * screen until at sees the new one.
     */
    private static GameScreen screen() {
        return RaceCanvas.screen;
    }

    /**
     * getDeclaredField finds only fields declared in GameScreen itself, not inherited ones; any
     * lookup or access failure becomes an AssertionError that fails the test.
     */
    private static Object get(String name) {
        try {
            Field f = GameScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(screen());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Same lookup as get; a value of the wrong type for the field also fails as an AssertionError.
     */
    private static void set(String name, Object value) {
        try {
            Field f = GameScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(screen(), value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The profile the menus hold. */
    private static SaveData profile() {
        return (SaveData) get("profile");
    }

    /**
     * Changes p in place and returns it; the results tests read this name back as ANNA in the name
     * row of infoRows.
     */
    private static SaveData named(SaveData p) {
        p.playerName = "ANNA";
        p.language = "en";
        return p;
    }

    /**
     * The canvas check keeps out a screen left over from a MIDlet that a restart ended; the screen
     * also needs RaceCanvas.state 2 and its first draw done, all checked between paints so the
     * next tap is not lost.
     */
    private static void at(int id) {
        Phone.waitBetweenPaints("screen " + id, () -> RaceCanvas.screen != null && RaceCanvas.screen.canvas == MainMidlet.gameCanvas
                && RaceCanvas.state == 2 && RaceCanvas.screen.screenId == id && !RaceCanvas.screen.firstDraw, 10000);
    }

    /** Starts the game again on profile p, saved, and waits for its first screen. */
    private static void begin(SaveData p) {
        Phone.start();
        // Phone.start launches only once per JVM, so the wait for state to leave 6 keeps the save
        // from being made while the game is still loading.
        Phone.waitFor("the game loaded", () -> RaceCanvas.state != 6, 20000);
        // The save goes straight into the store; the game only sees it after the restart that
        // follows.
        ResourceLoader.save("RALLY_DATA", named(p).serialize());
        Phone.restart();
        at(0);
    }

    /** Main menu entry 1 and the first car: the cup list. */
    private static void cupList() {
        // setScreen runs on the event thread, so the menu fields change between paints.
        Phone.serially(() -> screen().setScreen(1));
        at(1);
        // One DOWN from entry 0 reaches entry 1; FIRE waits until scrollingMenu clears, because
        // the wheel is still turning until then.
        Phone.tap(Phone.DOWN);
        Phone.waitFor("the wheel", () -> !screen().scrollingMenu, 2000);
        Phone.tap(Phone.FIRE);
        at(3);
        Phone.tap(Phone.FIRE);
        at(9);
    }

    /** Turns the cup list one step (LEFT or RIGHT) and waits for its arrow. */
    private static void turn(int key) {
        Phone.tap(key);
        // The tests read selectedIndex right after turn, so it returns only when neither arrow is
        // moving.
        Phone.waitFor("the arrows", () -> !screen().leftMoving && !screen().rightMoving, 2000);
    }

    /** Waits for a yes/no box and answers it. */
    private static void answer(boolean yes) {
        Phone.waitFor("the question", () -> screen().waitingInput && !screen().fadingOut
                && screen().fadeOffset >= screen().drawHeight() / 2, 5000);
        // Entry 0 answers yes and entry 1 no; DOWN is tapped until menuIndex matches, then FIRE
        // picks it.
        while (screen().menuIndex != (yes ? 0 : 1)) {
            Phone.tap(Phone.DOWN);
        }
        Phone.tap(Phone.FIRE);
        // Returns once the box has faded out, so the caller can read the profile or wait for the
        // next box.
        Phone.waitFor("the box to close", () -> !screen().fadingOut, 5000);
    }

    /**
     * Ends a race on profile p's current track as startRace and RaceCanvas do: the track, the
     * place, the lap times, then screen 11; waits until the results are saved.
     */
    private static void finish(SaveData p, int place, int... laps) {
        // Everything is set in one event-thread block, so no paint sees a half-set race: the
        // profile and trackName to score, mode 1, the rank, the lap times, and only then
        // enterState(1, 11).
        Phone.serially(() -> {
            set("profile", p);
            set("trackName", p.currentTrack);
            screen().mode = 1;
            RaceCanvas.playerRank = place;
            RaceCanvas.lapTimes = laps;
            screen().enterState(1, 11);
        });
        // get returns the field boxed, so the cast unboxes it; the field is read from the live
        // screen on each poll.
        Phone.waitFor("the results", () -> !((Boolean) get("resultsPending")), 5000);
    }

    /**
     * Plays the race that is loading: starts it, ends it with the hidden keys, gives the player
     * place (the order is settled once the race is over) and waits for its results.
     */
    private static void race(int place) {
        // FIRE is sent only once state is 5, and the race counts as started at state 3.
        Phone.waitFor("the race to load", () -> RaceCanvas.state == 5, 20000);
        Phone.tap(Phone.FIRE);
        Phone.waitFor("the race", () -> RaceCanvas.state == 3, 5000);
        // The six hidden keys are sent at most ten rounds, stopping early once raceOver is set; if
        // the race never ends, at(11) below times out.
        for (int i = 0; i < 10 && !RaceCanvas.raceOver; i++) {
            for (char key : new char[] {'1', '3', '7', '9', '*', '#'}) {
                Phone.tap(key);
            }
        }
        // Puts the player, cars[0], at place by swapping, so places stay unique. Example: with the
        // player 3rd and place 1, the car at 1 gets 3 and cars[0] gets 1. If cars[0] already holds
        // place, the loop sets it to itself.
        Phone.serially(() -> {
            CarPhysics[] cars = MainMidlet.gameCanvas.cars;
            for (int i = 0; i < cars.length; i++) {
                if (cars[i].place == place) {
                    cars[i].place = cars[0].place;
                }
            }
            cars[0].place = place;
        });
        at(11);
        Phone.waitFor("the results", () -> !((Boolean) get("resultsPending")), 5000);
    }

    /** A profile in the middle of cup (0 or 1) at its track row, with these points. */
    private static SaveData cup(int cup, int row, int points) {
        SaveData p = named(new SaveData());
        // stageLocked[1] is 1 for cup 0 and 0 for cup 1, so a cup-1 profile has the second cup
        // open. The car and track come from the cup's entry and row in carKeys and carTracks; e.g.
        // cup(0, 2, 20) starts on the cup's third track with 20 points.
        p.stageLocked[1] = 1 - cup;
        p.currentCar = p.carKeys[cup];
        p.currentTrack = p.carTracks[cup][row];
        p.carProgress[cup] = points;
        return p;
    }

    @Test
    public void cupListTurnsThroughTheCupsShowingTheirTrophiesAndALockedCupSaysSo() {
        SaveData p = new SaveData();
        // The list shows each row's star count as its cup sprite's frame, here 0, 2 and 3.
        p.carDone[0] = 0;
        p.trackStars[0] = new int[] {0, 2, 3};
        begin(p);
        cupList();
        assertEquals(0, screen().selectedIndex);
        // Two frames pass so the list has drawn before its sprites are compared.
        Phone.frames(2);
        for (int row = 0; row < 3; row++) {
            assertEquals(p.trackStars[0][row], screen().cupSprites[row].frame);
        }
        turn(Phone.RIGHT);
        assertEquals(1, screen().selectedIndex);
        Phone.frames(2);
        // The second cup, locked in a new profile, shows frame 3 on row 0; FIRE there only brings
        // up the locked message and the list stays on screen 9.
        assertEquals(3, screen().cupSprites[0].frame);
        Phone.tap(Phone.FIRE);
        assertEquals(Strings.lockedCupMsg, Phone.dismiss());
        assertEquals(9, screen().screenId);
        turn(Phone.LEFT);
        assertEquals(0, screen().selectedIndex);
        Phone.tap(Phone.RIGHT_SOFT);
        at(3);
    }

    @Test
    public void aCupOfThreeWinsScoresGoesOnUnlocksItsRewardsAndSurvivesARestart() {
        begin(new SaveData());
        cupList();
        // FIRE on cup 0 starts its first race, and between races FIRE on the results starts the
        // next. Each win adds 10 points, so the saved total reads 10, 20 and 30 after rows 0, 1
        // and 2.
        Phone.tap(Phone.FIRE);
        String[] tracks = {"beach1", "city1", "beach2"};
        for (int row = 0; row < 3; row++) {
            if (row > 0) {
                Phone.tap(Phone.FIRE);
            }
            race(1);
            assertEquals(tracks[row], RaceCanvas.trackBase);
            String[][] rows = screen().infoRows;
            assertEquals("ANNA", rows[1][1]);
            assertEquals("1", rows[2][1]);
            assertEquals("10", rows[3][1]);
            assertEquals(10 * (row + 1), SaveData.load().carProgress[0]);
        }
        // Only the start of the reward message after the third race is checked.
        assertTrue(Phone.dismiss().startsWith("NEW CAR: RALLY GT!~ ~NEW CUP: CITY CUP!"));
        Phone.tap(Phone.FIRE);
        at(9);
        assertEquals(1, screen().selectedIndex);

        // After the restart the saved profile shows stars 0, 0, 0 for three first places (a place
        // stores place - 1), car 2 still locked and every track open.
        Phone.restart();
        at(0);
        SaveData p = profile();
        assertArrayEquals(new int[] {0, 0, 0}, p.trackStars[0]);
        assertArrayEquals(new int[] {0, 0, 1}, p.carLocked);
        assertArrayEquals(new int[] {0, 0, 0, 0, 0, 0}, p.trackLocked);
        cupList();
        assertEquals(1, screen().selectedIndex);
        Phone.tap(Phone.FIRE);
        // A second place in the new cup's first race scores 6 on city2.
        race(2);
        assertEquals("city2", RaceCanvas.trackBase);
        assertEquals(6, SaveData.load().carProgress[1]);
    }

    @Test
    public void aCupWithProgressAsksToGoOnOrRestartAndAFinishedOneToRestart() {
        SaveData p = cup(0, 1, 10);
        // Row 1 with 10 points means the cup has progress, so the list asks before going on.
        p.trackStars[0][0] = 0;
        begin(p);
        cupList();
        // Each no brings another question, and three of them leave the points and track unchanged;
        // the yes that follows restarts the cup, with 0 points, every star back to 3 and the first
        // track.
        answer(false);
        answer(false);
        answer(false);
        assertEquals(10, profile().carProgress[0]);
        assertEquals("city1", profile().currentTrack);
        answer(true);
        assertEquals(0, profile().carProgress[0]);
        assertArrayEquals(new int[] {3, 3, 3}, profile().trackStars[0]);
        assertEquals("beach1", profile().currentTrack);
        turn(Phone.RIGHT);
        assertEquals(1, screen().selectedIndex);

        // With 16 points FIRE asks once: no keeps the list and its points, and yes restarts the
        // cup, whose first race, a third place, saves 0 + 3 = 3 points.
        p = cup(0, 0, 16);
        p.carDone[0] = 0;
        begin(p);
        cupList();
        Phone.tap(Phone.FIRE);
        answer(false);
        assertEquals(9, screen().screenId);
        assertEquals(16, profile().carProgress[0]);
        Phone.tap(Phone.FIRE);
        answer(true);
        race(3);
        assertEquals("beach1", RaceCanvas.trackBase);
        assertEquals(3, SaveData.load().carProgress[0]);
    }

    @Test
    public void eachPlaceScoresItsPointsAndTrophyAndMovesToTheCupsNextTrack() {
        // Every place on the first two rows, each from a fresh cup(0, row, 5). The saved points
        // are 5 plus 10, 6 or 3, the star is place - 1 and the track moves to the row's next one.
        // The best time is the lowest lap, 40000, shown as 00:40:00; e.g. place 2 on row 1 saves
        // 11 points, star 1 and beach2.
        begin(new SaveData());
        String[] next = {"city1", "beach2"};
        int[] points = {10, 6, 3};
        for (int place = 1; place <= 3; place++) {
            for (int row = 0; row < 2; row++) {
                finish(cup(0, row, 5), place, 50000, 40000, 45000);
                SaveData saved = SaveData.load();
                assertEquals(5 + points[place - 1], saved.carProgress[0]);
                assertEquals(place - 1, saved.trackStars[0][row]);
                assertEquals(next[row], saved.currentTrack);
                assertEquals(40000, saved.bestTime[saved.trackIndex(saved.carTracks[0][row])]);
                String[][] rows = screen().infoRows;
                assertEquals("ANNA", rows[1][1]);
                assertEquals("" + place, rows[2][1]);
                assertEquals("" + points[place - 1], rows[3][1]);
                assertEquals("00:40:00", rows[4][1]);
            }
        }
    }

    @Test
    public void theThirdRaceEndsTheCupAndUnlocksWhatItsPointsReach() {
        begin(new SaveData());
        // A win on row 2 with 20 points makes 30, and the message lists each unlock; the profile
        // moves to cup2 at city2.
        finish(cup(0, 2, 20), 1, 50000, 40000, 45000);
        assertEquals("NEW CAR: RALLY GT!~ ~NEW CUP: CITY CUP!~ ~NEW TRACK: CORAL CAPE!~ ~NEW TRACK: HARBOUR!"
                + "~ ~NEW TRACK: SKYLINE!", Phone.dismiss());
        SaveData saved = SaveData.load();
        assertArrayEquals(new int[] {0, 0, 1}, saved.carLocked);
        assertArrayEquals(new int[] {0, 0}, saved.stageLocked);
        assertArrayEquals(new int[] {0, 0, 0, 0, 0, 0}, saved.trackLocked);
        assertArrayEquals(new int[] {0, 1}, saved.carDone);
        assertEquals("cup2", saved.currentCar);
        assertEquals("city2", saved.currentTrack);
        Phone.tap(Phone.FIRE);
        at(9);
        assertEquals(1, screen().selectedIndex);

        // With 6 points a win makes 16: the message has no new car, and carLocked[1] stays 1.
        finish(cup(0, 2, 6), 1, 50000, 40000, 45000);
        assertEquals("NEW CUP: CITY CUP!~ ~NEW TRACK: CORAL CAPE!~ ~NEW TRACK: HARBOUR!~ ~NEW TRACK: SKYLINE!", Phone.dismiss());
        assertEquals(1, SaveData.load().carLocked[1]);

        // With 6 points a third place makes 9: no message opens (transitionState stays at or above
        // 0, which dismiss treats as closed), the second cup locks again, and the profile returns
        // to cup1 at beach1 with carDone[0] 0.
        finish(cup(0, 2, 6), 3, 50000, 40000, 45000);
        Phone.frames(2);
        assertTrue(screen().transitionState >= 0);
        saved = SaveData.load();
        assertEquals(1, saved.stageLocked[1]);
        assertEquals("cup1", saved.currentCar);
        assertEquals("beach1", saved.currentTrack);
        assertEquals(0, saved.carDone[0]);
        Phone.tap(Phone.FIRE);
        at(9);
        assertEquals(0, screen().selectedIndex);

        // The last race of cup 1 with 20 points and a win unlocks car 2.
        finish(cup(1, 2, 20), 1, 50000, 40000, 45000);
        assertEquals("NEW CAR: TURBO X!", Phone.dismiss());
        saved = SaveData.load();
        assertEquals(0, saved.carLocked[2]);
        assertEquals("city2", saved.currentTrack);
    }
}
