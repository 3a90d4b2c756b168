/*
 * Drives the running game through the Phone helpers, which press keys, wait on conditions and
 * resize the screen, and opens the catalogue as GameScreen's screen 25. The catalogue's private
 * MenuCanvas fields and its wrapText method are read through reflection on the canvas that shown()
 * records. Every test but the first opens it with open(), and close() runs after each test to
 * leave it again. Some tests change GameController or the screen size and restore them in finally
 * blocks, because that state outlives a test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/**
 * The catalogue of other games (main menu entry 6) as the JAD describes it: link mode 3; entry 1
 * with both addresses, entry 2 too, entry 3 with only its secondary one, entry 4 with none.
 */
public class CatalogueTest {

    /**
     * Entry 1's primary address; the tests expect its secondary button to carry this address plus
     * "/demo".
     */
    private static final String GAME1 = "http://www.example.com/catalog/game1";

    /**
     * Set by shown() each time the catalogue appears; field, get and wrap read from it, so they
     * only work after shown().
     */
    private MenuCanvas catalogue;

    /** Opens the catalogue as main menu entry 6 does: GameScreen's screen 25. */
    private void open() {
        menus();
        Phone.serially(() -> RaceCanvas.screen.setScreen(25));
        shown();
    }

    /** The game's menus running in a language, with no catalogue open. */
    private static void menus() {
        Phone.start();
        ready();
        if (RaceCanvas.screen.currentLang == null) {
            // a first start on a phone whose language the game lacks waits for a choice
            System.setProperty("microedition.locale", "en-US");
            // Restarts so that the new locale is read at start-up, then waits for the menus again.
            Phone.restart();
            ready();
        }
    }

    private static void ready() {
        // Start-up can be slow, so the menus get a 20 second limit; state 2 and the game canvas
        // being shown mean the menus are up.
        Phone.waitFor("the menus", () -> RaceCanvas.screen != null && RaceCanvas.state == 2 && RaceCanvas.screen.canvas == MainMidlet.gameCanvas, 20000);
    }

    /** Back to the game, whose loop waits while the catalogue shows. */
    @After
    public void close() {
        // Loops because one right soft key may only leave a question or information page for the
        // list; the next one leaves the catalogue.
        while (Phone.current() instanceof MenuCanvas) {
            Phone.key(Phone.RIGHT_SOFT);
        }
    }

    private void shown() {
        Phone.waitFor("the catalogue", () -> Phone.current() instanceof MenuCanvas, 5000);
        // Lets pending drawing finish so that layout fields such as drawY and lines hold their
        // final values before they are read.
        Phone.settle();
        catalogue = (MenuCanvas) Phone.current();
    }

    private int get(String name) {
        Object value = field(name);
        // Booleans become 1 or 0, so one assertEquals on int serves flags such as landscape as
        // well as counters.
        return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).intValue();
    }

    private Object field(String name) {
        try {
            Field f = MenuCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(catalogue);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private Vector wrap(String text, int width) {
        try {
            Method wrap = MenuCanvas.class.getDeclaredMethod("wrapText", String.class, int.class);
            wrap.setAccessible(true);
            return (Vector) wrap.invoke(catalogue, text, width);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Goes to entry n (from 0) with the right key. */
    private void entry(int n) {
        // The loop is bounded by gameCount, so an entry that is never reached fails at the assert
        // instead of looping forever.
        for (int i = 0; i < GameController.gameCount && get("selectedGame") != n; i++) {
            Phone.key(Phone.RIGHT);
        }
        assertEquals(n, get("selectedGame"));
    }

    @Test
    public void browsesTheEntriesAndTheirButtons() {
        menus();
        Phone.serially(() -> RaceCanvas.screen.setScreen(1));
        Phone.waitFor("the main menu", () -> !RaceCanvas.screen.firstDraw, 5000);
        // The wheel animates, so fire is pressed only once it has stopped on entry 6.
        Phone.tap(Phone.UP);
        Phone.waitFor("the wheel", () -> !RaceCanvas.screen.scrollingMenu && RaceCanvas.screen.selectedIndex == 6, 5000);
        Phone.tap(Phone.FIRE);
        shown();
        assertEquals(0, get("selectedGame"));
        assertEquals(2, get("buttonCount"));
        // With two buttons, down moves the focus from 0 to 1 and then wraps back to 0.
        Phone.key(Phone.DOWN);
        assertEquals(1, get("focusedButton"));
        Phone.key(Phone.DOWN);
        assertEquals(0, get("focusedButton"));
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.RIGHT);
        assertEquals(2, get("selectedGame"));
        // entry 3 has no primary address: only its secondary button
        assertEquals(1, get("buttonCount"));
        Phone.key(Phone.LEFT);
        assertEquals(1, get("selectedGame"));
        assertTrue(GameController.selectEnabled[1]);
    }

    @Test
    public void selectAsksAboutTheFocusedAddressOrShowsTheInformation() {
        open();
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        // State 2 is the question about pendingUrl, state 1 the information page, and 0 the list
        // of entries.
        assertEquals(2, get("state"));
        assertEquals(GAME1 + "/demo", field("pendingUrl"));
        // The focus was 1 before fire and up still gives 1, so the question page restarts the
        // focus at 0 and up wraps it to 1.
        Phone.key(Phone.UP);
        assertEquals(1, get("focusedButton"));
        Phone.key(Phone.DOWN);
        assertEquals(0, get("focusedButton"));
        Phone.key(Phone.RIGHT_SOFT);
        entry(3);
        Phone.key(Phone.LEFT_SOFT);
        assertEquals(1, get("state"));
        // The information page shows 5 lines at a time and wraps its text to the 208 pixel width
        // these tests use.
        assertEquals(5, get("visibleLines"));
        assertEquals(wrap(Strings.infoText, 208), field("lines"));
    }

    @Test
    public void yesHandsTheAddressToThePhoneAndEndsTheGame() {
        open();
        // Fire opens the question, down picks the second choice and fire answers it, which leaves
        // the question page (state 0) on the same canvas.
        Phone.key(Phone.FIRE);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertSame(catalogue, Phone.current());
        assertEquals(0, get("state"));
        // Cleared so that the wait below can only be satisfied by the request this answer makes.
        Phone.requests.clear();
        // This fire opens the question again with the focus on the first choice; the fire below
        // answers yes.
        Phone.key(Phone.FIRE);
        try {
            Phone.key(Phone.FIRE);
            assertSame(MainMidlet.gameCanvas, Phone.current());
            // Screen 99 together with exitRequested marks the game as ending; the address reaches
            // the phone later, hence the wait.
            assertEquals(99, RaceCanvas.screen.screenId);
            assertTrue(RaceCanvas.exitRequested);
            Phone.waitFor("the address", () -> Phone.requests.contains(GAME1), 5000);
        } finally {
            // The game was told to end, so it is started afresh for the tests that follow.
            Phone.restart();
        }
    }

    @Test
    public void backReturnsToTheCatalogueThenToTheMainMenu() {
        open();
        Phone.key(Phone.FIRE);
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(0, get("state"));
        assertSame(catalogue, Phone.current());
        Phone.key(Phone.RIGHT_SOFT);
        assertSame(MainMidlet.gameCanvas, Phone.current());
        assertEquals(1, RaceCanvas.screen.screenId);
        // Leaving the catalogue drops its entry images.
        assertNull(MainMidlet.controller.gameImages[0]);
    }

    @Test
    public void turnedSidewaysShowsOnlyTheNoticeAndIgnoresKeys() {
        Phone.start();
        // The catalogue opens upright at 176 by 208; the second resize turns the screen wider than
        // tall.
        Phone.resize(176, 208);
        try {
            open();
            Phone.resize(208, 176);
            assertEquals(1, get("landscape"));
            assertEquals(wrap(Strings.landscapeText, 208), field("lines"));
            // Keys are ignored in landscape, so the selection stays at 0 until the screen is
            // upright again.
            Phone.key(Phone.RIGHT);
            assertEquals(0, get("selectedGame"));
            Phone.resize(176, 208);
            assertEquals(0, get("landscape"));
            Phone.key(Phone.RIGHT);
            assertEquals(1, get("selectedGame"));
        } finally {
            // Back to the 208 by 208 screen that the other tests wrap their text against.
            Phone.resize(208, 208);
        }
    }

    @Test
    public void theLogEntryDrawsItsDescriptionOnce() {
        open();
        entry(3);
        int log = get("drawY");
        // the same text and buttons under another code lay out the same
        MainMidlet.controller.gameCodes[3] = "TETRIS";
        try {
            Phone.settle();
            assertEquals(log, get("drawY"));
        } finally {
            // Restores the code so that the tests that follow see the catalogue as the JAD gives
            // it.
            MainMidlet.controller.gameCodes[3] = "LOG";
        }
    }

    @Test
    public void leftAndRightWrapAroundTheEntries() {
        open();
        Phone.key(Phone.LEFT);
        // Left from entry 0 wraps to the last entry, and right then wraps back to 0.
        assertEquals(GameController.gameCount - 1, get("selectedGame"));
        Phone.key(Phone.RIGHT);
        assertEquals(0, get("selectedGame"));
    }

    @Test
    public void linkModeDecidesTheButtonsAndWhatSelectDoes() {
        open();
        // per mode: the buttons of entries 1, 3 and 4, then the page that select opens on them
        int[][] buttons = {{2, 1, 1}, {1, 1, 1}, {2, 1, 0}, {2, 1, 1}};
        // For example, in mode 2 entry 4 has no buttons and fire leaves the list in state 0, so no
        // back key is pressed for it.
        int[][] pages = {{1, 1, 1}, {1, 1, 1}, {2, 2, 0}, {2, 2, 1}};
        int[] entries = {0, 2, 3};
        GameController c = MainMidlet.controller;
        // The mode from the JAD, put back in the finally block whatever the loop asserts.
        int jad = c.linkMode;
        try {
            for (int mode = 0; mode < 4; mode++) {
                c.linkMode = mode;
                for (int i = 0; i < 3; i++) {
                    entry(entries[i]);
                    String what = "mode " + mode + ", entry " + (entries[i] + 1);
                    assertEquals(what, buttons[mode][i], get("buttonCount"));
                    Phone.key(Phone.FIRE);
                    assertEquals(what, pages[mode][i], get("state"));
                    // Back only out of a page that opened; on the list the right soft key would
                    // leave the catalogue.
                    if (pages[mode][i] != 0) {
                        Phone.key(Phone.RIGHT_SOFT);
                    }
                }
            }
        } finally {
            c.linkMode = jad;
        }
        // the focused button's address: entry 3's only button is its secondary one
        entry(2);
        Phone.key(Phone.FIRE);
        assertEquals(c.secondaryUrls[2], field("pendingUrl"));
    }

    @Test
    public void textBreaksAtTildeBangAndWrapsToTheWidth() {
        open();
        // Each "~!" ends a line, so two in a row give an empty line between "two" and "three".
        assertArrayEquals(new Object[] {"one", "two", "", "three"}, wrap("one~!two~!~!three", 208).toArray());
        javax.microedition.lcdui.Font font = (javax.microedition.lcdui.Font) field("font");
        Vector lines = wrap("a few short words that need more than one line here", 100);
        assertTrue(lines.size() > 1);
        for (Object line : lines) {
            // Each wrapped line, trimmed, must leave a margin of 10 pixels inside the limit.
            assertTrue(line + " fits", font.stringWidth(((String) line).trim()) + 10 < 100);
        }
        // a word wider than the limit is kept whole on its own line
        assertArrayEquals(new Object[] {"ab ", "unbreakablewordhere ", "cd"}, wrap("ab unbreakablewordhere cd", 60).toArray());
    }
}
