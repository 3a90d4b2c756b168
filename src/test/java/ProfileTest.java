/*
 * Checks the saved player profile and the text tables with JUnit. SaveData falls back to its
 * defaults when the record is missing or too short, keeps every changed field through serialize,
 * save and load, and returns to the defaults on reset. The cup tables are checked against the car,
 * track and lock tables they name. For each language, every public static text in Strings must be
 * non-null and non-empty, and its arrays must have the lengths the menus and the profile's counts
 * expect.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The rules under the menu jobs: the profile's defaults and round trip, the tables, the texts. */
public class ProfileTest {

    @Test
    public void noRecordOrABrokenOneGivesTheDefaults() throws Exception {
        // Phone.start runs before the record store is touched, as in every test here that saves or
        // loads.
        Phone.start();
        // A record of a single byte is the broken case: load must still yield the default language
        // rather than fail.
        ResourceLoader.save("RALLY_DATA", new byte[] {1});
        assertEquals("empty", SaveData.load().language);
        // With the record deleted, load meets the no-record case, and each field checked next must
        // hold its default.
        RecordStore.deleteRecordStore("RALLY_DATA");
        SaveData p = SaveData.load();
        assertEquals("empty", p.language);
        assertEquals(" ", p.playerName);
        assertEquals("cup1", p.currentCar);
        assertEquals("beach1", p.currentTrack);
        // The first car and the first cup start at 0 and the rest at 1; the cup test below opens
        // cup 1 by setting its entry to 0.
        assertArrayEquals(new int[] {0, 1, 1}, p.carLocked);
        assertArrayEquals(new int[] {0, 0, 1, 0, 1, 1}, p.trackLocked);
        assertArrayEquals(new int[] {0, 1}, p.stageLocked);
        assertArrayEquals(new int[] {1, 1}, p.carDone);
        // Only row 1 of trackStars is checked, and it starts at 3 for each of its three tracks.
        assertArrayEquals(new int[] {3, 3, 3}, p.trackStars[1]);
    }

    @Test
    public void everythingThatChangesSurvivesASaveAndResetForgetsIt() {
        Phone.start();
        // Every field a player can change is moved off its default, so a field that serialize or
        // load dropped would change the bytes.
        SaveData p = new SaveData();
        p.playerName = "ANNA";
        p.language = "ru";
        p.currentCar = "cup2";
        p.currentTrack = "beach3";
        p.vibraFlag = 0;
        p.totalPoints = 7;
        p.carLocked[2] = 0;
        p.trackLocked[5] = 0;
        p.bestTime[4] = 61234;
        p.bestDistance[3] = 2500;
        p.stageLocked[1] = 0;
        p.carDone[0] = 0;
        p.carProgress[1] = 16;
        p.trackStars[1][2] = 0;
        byte[] bytes = p.serialize();
        ResourceLoader.save("RALLY_DATA", bytes);
        SaveData back = SaveData.load();
        // The loaded profile is serialized again and must match byte for byte, which also covers
        // fields the asserts below do not name.
        assertArrayEquals(bytes, back.serialize());
        assertEquals("ANNA", back.playerName);
        assertEquals(0, back.trackStars[1][2]);

        back.reset();
        // After reset the profile must serialize exactly like a fresh one, so every field set
        // above has to return to its default.
        assertArrayEquals(new SaveData().serialize(), back.serialize());
    }

    @Test
    public void cupsAreThreeKnownTracksWithRewardsWonByWinning() {
        // Needs no Phone.start, because only the in-memory tables of a fresh profile are read.
        SaveData p = new SaveData();
        // carKeys has one entry per cup, so stageCount and the cup index share one range.
        assertEquals(p.stageCount, p.carKeys.length);
        for (int cup = 0; cup < p.stageCount; cup++) {
            assertEquals(cup == 0 ? 0 : 1, p.stageLocked[cup]);
            assertEquals(3, p.carTracks[cup].length);
            for (int row = 0; row < 3; row++) {
                String track = p.carTracks[cup][row];
                // Each cup track must be a known track whose background name is the track name
                // itself, and stageIndex must find it at its row in that cup.
                assertEquals(track, p.trackBackgrounds[p.trackIndex(track)]);
                assertEquals(row, p.stageIndex(p.carKeys[cup], track));
            }
            // The most a cup can pay is three times stagePoints[cup][0]. With 10 there, no event
            // threshold may exceed 30, or its reward could not be won.
            int most = 3 * p.stagePoints[cup][0];
            for (int i = 0; i < p.eventCount[cup]; i++) {
                String target = p.eventTargets[cup][i];
                assertTrue(p.eventThresholds[cup][i] <= most);
                // Type 0 must target a car file that starts locked, type 1 another cup's key, and
                // any other type a comma-separated list of tracks that each start locked.
                if (p.eventTypes[cup][i] == 0) {
                    assertEquals(1, p.carLocked[p.modelIndex(target)]);
                    assertEquals(target, p.carFileNames[p.modelIndex(target)]);
                } else if (p.eventTypes[cup][i] == 1) {
                    assertEquals(target, p.carKeys[p.carIndex(target)]);
                    assertNotEquals(cup, p.carIndex(target));
                } else {
                    String[] tracks = StringUtil.split(target, ',');
                    for (int t = 0; t < tracks.length; t++) {
                        assertEquals(1, p.trackLocked[p.trackIndex(tracks[t])]);
                    }
                }
            }
        }
        // progressCarIndex follows the open cups: 0 while only the first is open, and 1 once
        // stageLocked[1] is cleared.
        assertEquals(0, p.progressCarIndex());
        p.stageLocked[1] = 0;
        assertEquals(1, p.progressCarIndex());
    }

    @Test
    public void everyLanguageFillsEveryText() throws Exception {
        // Strings.load reads the language list, and constructing Strings with a code fills the
        // static text fields that the loop then reads through reflection.
        Strings.load();
        assertArrayEquals(new String[] {"en", "ru"}, Strings.languages);
        SaveData p = new SaveData();
        for (int l = 0; l < Strings.languages.length; l++) {
            assertFalse(Strings.languageNames[l].isEmpty());
            new Strings(Strings.languages[l]);
            for (Field f : Strings.class.getFields()) {
                // resources is the one static field skipped; every other public static field must
                // be a non-empty text or a non-empty array of them.
                if (Modifier.isStatic(f.getModifiers()) && !f.getName().equals("resources")) {
                    filled(f.getName(), f.get(null));
                }
            }
            assertEquals(7, Strings.menuTitles.length);
            assertEquals(2, Strings.mainMenu.length);
            assertEquals(4, Strings.confirmOptions.length);
            assertEquals(6, Strings.gameMenu.length);
            assertEquals(5, Strings.damageLabels.length);
            assertEquals(3, Strings.placeNames.length);
            assertEquals(3, Strings.placeNamesAlt.length);
            // These lengths tie the texts to the profile: one car name per car, one title and
            // description per track, and one part name per cup.
            assertEquals(p.carCount, Strings.carNames.length);
            assertEquals(p.trackCount, Strings.trackTitles.length);
            assertEquals(p.trackCount, Strings.trackDescriptions.length);
            assertEquals(p.stageCount, Strings.partNames.length);
            assertEquals(2, Strings.helpPages[0].length);
        }
    }

    /**
     * Walks nested arrays recursively and names the field in each failure. A leaf that is not a
     * String fails with ClassCastException instead of an assertion.
     */
    private static void filled(String name, Object value) {
        assertTrue(name, value != null);
        if (value instanceof Object[]) {
            Object[] items = (Object[]) value;
            assertTrue(name, items.length > 0);
            for (Object item : items) {
                filled(name, item);
            }
        } else {
            assertFalse(name, ((String) value).isEmpty());
        }
    }
}
