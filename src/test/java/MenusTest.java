/*
 * Plays the menus through Phone and checks screen ids, GameScreen fields, Strings and the profile
 * that SaveData.load reads back. fresh wipes the RALLY_DATA store and sets or clears
 * microedition.locale before a restart, and that choice decides the first screen and the language.
 * at waits for a drawn screen between paints. show jumps to a screen on the event thread, while
 * open turns the main-menu wheel with taps. Tests then tap keys one at a time, each tap returning
 * once a paint has read it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The menu jobs, played with the phone's keys: screen ids and the saved profile come out. */
public class MenusTest {

    private static GameScreen screen() {
        return RaceCanvas.screen;
    }

    /** Waits until the new MIDlet's menus have drawn screen id. */
    private static void at(int id) {
        // As in CupTest, the screen must belong to the current canvas, have state 2 and have drawn
        // once.
        Phone.waitBetweenPaints("screen " + id, () -> RaceCanvas.screen != null && RaceCanvas.screen.canvas == MainMidlet.gameCanvas
                && RaceCanvas.state == 2 && RaceCanvas.screen.screenId == id && !RaceCanvas.screen.firstDraw, 10000);
    }

    /** A restart with no profile, on a phone whose language is locale (null: none the game has). */
    private static void fresh(String locale) throws Exception {
        Phone.start();
        // Saving an empty record first makes sure the store exists, so deleteRecordStore cannot
        // fail on a store that was never made.
        ResourceLoader.save("RALLY_DATA", new byte[0]);
        RecordStore.deleteRecordStore("RALLY_DATA");
        // With a locale the game knows, the restart goes straight to screen 0 in that language
        // (en-US gives en); with none it opens on the language screen 27.
        if (locale == null) {
            System.clearProperty("microedition.locale");
        } else {
            System.setProperty("microedition.locale", locale);
        }
        Phone.restart();
    }

    /** Puts the menus on screen id between two paints. */
    private static void show(int id) {
        // at then waits until the new screen has drawn, so the next tap reaches it.
        Phone.serially(() -> screen().setScreen(id));
        at(id);
    }

    /** Turns the main menu's wheel down to entry and opens it. */
    private static void open(int entry) {
        show(1);
        // show(1) leaves the wheel on entry 0, so entry n is n turns away, each waited out before
        // the next.
        for (int i = 0; i < entry; i++) {
            Phone.tap(Phone.DOWN);
            Phone.waitFor("the wheel", () -> !screen().scrollingMenu, 2000);
        }
        Phone.tap(Phone.FIRE);
    }

    /** Waits longer than a letter takes to commit. */
    private static void pause() throws Exception {
        // Without it, a second tap of the same key would cycle the letter instead of starting a
        // new one.
        Thread.sleep(1300);
    }

    @Test
    public void firstStartAsksLanguageSoundAndHintsThenLogosTitleAndName() throws Exception {
        fresh(null);
        at(27);
        // DOWN then FIRE picks the second language, saved as ru, and the sound question is then in
        // Russian.
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.FIRE);
        at(0);
        assertEquals("ru", SaveData.load().language);
        assertEquals("ВКЛЮЧИТЬ ЗВУК?", Strings.mainTitle);
        // Cleared by hand, so the check after FIRE shows that the first answer turns sound on.
        AudioControl.soundOn = false;
        Phone.tap(Phone.FIRE);
        at(28);
        assertTrue(AudioControl.soundOn);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.FIRE);
        // Screens 14, 15 and 21 follow with no keys, and key 5 on 21 leads to name entry.
        at(14);
        assertFalse(screen().hardMode);
        at(15);
        at(21);
        Phone.tap('5');
        at(19);

        fresh("en-US");
        at(0);
        assertEquals("en", screen().currentLang);
        assertEquals("TURN THE SOUND ON?", Strings.mainTitle);
    }

    @Test
    public void nameEntryTypesWithTheKeypadAndRefusesABlankName() throws Exception {
        fresh("en-US");
        at(0);
        show(19);
        // Seven * taps then FIRE, and # then FIRE, both leave a name that screen 19 refuses. After
        // -8, the letters go: 2 with a pause gives A, 2 2 gives B, # adds the space, and 2 with a
        // pause gives the last A, making AB A.
        for (int i = 0; i < 7; i++) {
            Phone.tap('*');
        }
        Phone.tap(Phone.FIRE);
        Phone.tap('#');
        Phone.tap(Phone.FIRE);
        assertEquals(19, screen().screenId);
        Phone.tap(-8);
        Phone.tap('2');
        pause();
        Phone.tap('2');
        Phone.tap('2');
        pause();
        Phone.tap('#');
        Phone.tap('2');
        pause();
        Phone.tap(Phone.FIRE);
        at(20);
        assertEquals("AB A", SaveData.load().playerName);
        Phone.tap(Phone.FIRE);
        at(1);
    }

    @Test
    public void mainMenuTurnsOpensUnlocksAllAndExits() throws Exception {
        fresh("en-US");
        at(0);
        show(1);
        // UP from entry 0 wraps to entry 6, and DOWN wraps back to 0.
        Phone.tap(Phone.UP);
        Phone.waitFor("the wheel", () -> !screen().scrollingMenu, 2000);
        assertEquals(6, screen().selectedIndex);
        Phone.tap(Phone.DOWN);
        Phone.waitFor("the wheel", () -> !screen().scrollingMenu, 2000);
        assertEquals(0, screen().selectedIndex);
        Phone.tap(Phone.FIRE);
        at(3);
        Phone.tap(Phone.RIGHT_SOFT);
        at(1);

        // The hidden keys on the main menu open every car, track and stage. The right soft key
        // then leads to screen 5, where UP and FIRE end the MIDlet and its game thread lets go.
        char[] secret = {'1', '3', '7', '9', '*', '#'};
        for (char key : secret) {
            Phone.tap(key);
        }
        Phone.tap(Phone.RIGHT_SOFT);
        at(5);
        Phone.tap(Phone.UP);
        Phone.tap(Phone.FIRE);
        // The canvas is kept before the wait, since MainMidlet.gameCanvas changes on a later
        // restart.
        RaceCanvas canvas = MainMidlet.gameCanvas;
        Phone.waitFor("the MIDlet to end", () -> canvas.gameThread == null, 5000);
        SaveData p = SaveData.load();
        for (int i = 0; i < p.carCount; i++) {
            assertEquals(0, p.carLocked[i]);
        }
        for (int i = 0; i < p.trackCount; i++) {
            assertEquals(0, p.trackLocked[i]);
        }
        for (int i = 0; i < p.stageCount; i++) {
            assertEquals(0, p.stageLocked[i]);
        }
        // Starts a new MIDlet so the next test finds one running.
        Phone.restart();
    }

    @Test
    public void theProfileSurvivesARestart() throws Exception {
        fresh(null);
        at(27);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.FIRE);
        at(0);
        show(19);
        // FIRE alone on the name screen saves the name PLAYER.
        Phone.tap(Phone.FIRE);
        at(20);
        Phone.restart();
        at(0);
        assertEquals("ru", screen().currentLang);
        // Unlike the first start, key 5 on 21 now goes to 20, since a name is saved.
        show(21);
        Phone.tap('5');
        at(20);
        assertEquals("PLAYER", SaveData.load().playerName);
    }

    @Test
    public void optionsToggleSoundAndHintsResetAndChangeTheLanguage() throws Exception {
        Phone.start();
        SaveData p = new SaveData();
        p.playerName = "ANNA";
        p.language = "en";
        // Car 2 is opened in the saved profile, so the reset below can be seen locking it again.
        p.carLocked[2] = 0;
        ResourceLoader.save("RALLY_DATA", p.serialize());
        Phone.restart();
        at(0);
        open(3);
        at(2);
        // On the first options row LEFT turns sound on and RIGHT turns it off; on the second row
        // they set and clear hardMode.
        Phone.tap(Phone.LEFT);
        assertTrue(AudioControl.soundOn);
        Phone.tap(Phone.RIGHT);
        assertFalse(AudioControl.soundOn);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.LEFT);
        assertTrue(screen().hardMode);
        Phone.tap(Phone.RIGHT);
        assertFalse(screen().hardMode);

        // The fourth row opens the language list on entry 0; its second entry saves ru, and the
        // options labels come back in Russian.
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.FIRE);
        at(26);
        assertEquals(0, screen().selectedIndex);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.FIRE);
        at(2);
        assertEquals("ru", SaveData.load().language);
        assertEquals("ЯЗЫК", Strings.confirmOptions[3]);

        // The reset row opens screen 5, and FIRE confirms it; the profile then goes through name
        // entry again, keeping the language with car 2 locked.
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.FIRE);
        at(5);
        Phone.tap(Phone.FIRE);
        at(19);
        Phone.tap(Phone.FIRE);
        at(20);
        p = SaveData.load();
        assertEquals(1, p.carLocked[2]);
        assertEquals("ru", p.language);
    }

    @Test
    public void helpTurnsAndScrollsPagesAndAboutScrollsInRussian() throws Exception {
        fresh("en-US");
        at(0);
        open(5);
        at(17);
        // LEFT from page 0 wraps to the last page, and three RIGHTs go from there to 0, 1 and 2.
        Phone.tap(Phone.LEFT);
        assertEquals(Strings.helpPages.length - 1, screen().selectedIndex);
        Phone.tap(Phone.RIGHT);
        Phone.tap(Phone.RIGHT);
        Phone.tap(Phone.RIGHT);
        assertEquals(2, screen().selectedIndex);
        // animCounter is used as the page's Font2 box; status 2 means at the top with more below,
        // and 3 means lines above and below.
        Phone.waitFor("the page laid out", () -> Font2.getStatus(screen().animCounter) == 2, 2000);
        Phone.tap(Phone.DOWN);
        Phone.waitFor("lines above and below", () -> Font2.getStatus(screen().animCounter) == 3, 2000);
        Phone.tap(Phone.UP);
        Phone.waitFor("back at the top", () -> Font2.getStatus(screen().animCounter) == 2, 2000);
        Phone.tap(Phone.RIGHT_SOFT);
        at(1);

        fresh("ru-RU");
        at(0);
        open(4);
        at(16);
        // About lists its lines in Russian; two DOWNs scroll by two and allow scrolling up, and UP
        // goes back one.
        assertEquals("Rally", screen().lines.elementAt(0));
        assertEquals("ВЕРСИЯ:1.0.0", screen().lines.elementAt(1));
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.DOWN);
        assertEquals(2, screen().listScroll);
        assertTrue(screen().canScrollUp);
        Phone.tap(Phone.UP);
        assertEquals(1, screen().listScroll);
        Phone.tap(Phone.RIGHT_SOFT);
        at(1);
    }
}
