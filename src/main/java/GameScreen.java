/*
 * Draws the front-end screens of a racing game and steps them one frame at a time. drawScreen
 * dispatches on screenState, and drawState dispatches on screenId; each branch both paints its
 * screen and polls FixedMath key bits. A branch moves on through setScreen, or by setting
 * screenState to 2 so that the next drawScreen call runs startRace. The SaveData profile loaded in
 * initialize holds lock flags, progress, best times, language and player name, and it is written
 * back under "RALLY_DATA" after results, rewards, language changes, name entry and exit. Dialogs
 * slide by fadeOffset steps of 25, and setActionDelay with tickActionDelay holds a confirmed
 * choice for about 21 frames before it is acted on. Images and fonts load on first use and are set
 * to null by the release methods.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One instance serves one RaceCanvas. The constructor fixes width and height at 208, and profile
 * stays null until initialize runs, so initialize must come before any frame is drawn.
 */
public final class GameScreen {

    /**
     * Canvas that owns this screen. loadFonts hands it its hudFont and smallFont, startRace fills
     * its carSlots and carFiles before switching RaceCanvas to the race, and initialize and
     * loadFonts call its tick between slow loading steps.
     */
    public RaceCanvas canvas;

    /**
     * Logical screen width, set to 208 by the constructor. Layout offsets throughout are derived
     * from it; for example, width >> 1 gives 104 for centring.
     */
    private int width;

    /**
     * Logical screen height, also set to 208. At this size drawBackground's 161 + (height - 204)
     * comes to 165 rows and drawCarItem's clip of 158 + (height - 204) comes to 162 rows.
     */
    private int height;

    /**
     * Highlighted entry of whichever list the current screen shows: mode, car, track, cup, menu
     * row, help page or language. setScreen resets it to 0, except on screen 5 (1) and on screens
     * 9 and 11 in mode 1 (the current cup's index).
     */
    public int selectedIndex;

    /**
     * Save data loaded by initialize. It is null before that call, and every menu and result path
     * reads it.
     */
    private SaveData profile = null;

    /**
     * Holds the chosen car's entry from profile.carFileNames, set by onCarSelected. startRace
     * writes it into slot 0 of the car file array it hands to the canvas.
     */
    private String language;

    /**
     * Key of the track to race. onTrackSelected sets it from profile.trackBackgrounds, while
     * screen 10 and startRace in mode 1 copy profile.currentTrack. updateResults and startRace
     * look up its index.
     */
    private String trackName;

    /**
     * Key of a car unlocked by ensureHints at the end of a cup, or null. updateResults uses it
     * with itemLabel to build the reward message, and drawTransition clears it when that message
     * closes.
     */
    private String itemKey;

    /**
     * Display name of the unlocked car, taken from Strings.carNames at the key's model index.
     */
    private String itemLabel;

    /**
     * Key of a cup unlocked by ensureHints, or null. A non-null value also lets type-2 events in
     * the same pass unlock tracks, and it adds a line to the reward message.
     */
    private String partKey;

    /**
     * Display name of the unlocked cup, taken from Strings.partNames.
     */
    private String partLabel;

    /**
     * Track keys split from a type-2 event target. They are only used while ensureHints processes
     * that event.
     */
    private String[] menuKeys;

    /**
     * Comma-terminated list of unlocked track titles, for example "T1,T2,". updateResults splits
     * it on ',' to add one message line per entry, and drawTransition resets it to null.
     */
    private String pendingItems = null;

    /**
     * Set by enterState on entry to screen 11 so that updateResults records the finished race only
     * once. updateResults clears it after saving.
     */
    private boolean resultsPending;

    /**
     * Frame counter shared by the title-prompt blink (screen 21) and the loading dots (screens 26
     * and 27). setScreen and restorePreviousScreen reset it to 0.
     */
    private int animFrame = 0;

    /**
     * Highlight font for selected rows. loadFonts builds it from the same sheet as smallFont.
     */
    public Font2 mediumFont;

    /**
     * Font used for dialog titles, the first-run menus and the title prompt. loadFonts also gives
     * it to the canvas as its smallFont.
     */
    public Font2 tinyFont;

    /**
     * Default text font for menus, tables and the cup list. loadFonts also makes it the canvas
     * hudFont.
     */
    public Font2 smallFont;

    /**
     * Heading font for screen titles and soft-key text. It is loaded on demand and set to null by
     * releaseImages, so every user first checks it for null and loads the "ru" or default sheet.
     */
    public Font2 blackFont;

    /**
     * Action for the first entry of screen 5. Code 22 restarts the race through enterNextScreen,
     * code 24 unloads the race and returns to the carousel, and any other value saves and exits.
     * It is reset to -1 after use.
     */
    private int nextScreenCode;

    /**
     * The value 23 turns screen 5 into the reset-progress prompt opened from settings. Otherwise
     * it holds -1.
     */
    private int subMode;

    /**
     * Screen that settings screen 2 returns to: 1 when opened from the carousel, 8 when opened
     * from the pause menu. It is cleared to -1 on leaving.
     */
    private int pendingScreen = -1;

    /**
     * Mode picked on the carousel by handleMenuSelection: 0, 1 or 2. Mode 1 runs the tracks of a
     * cup in order, and mode 2 records distance in bestDistance. startRace, updateResults and
     * screen 11 branch on it.
     */
    public byte mode;

    /**
     * Selects the drawState branch that runs each frame. It is set through setScreen,
     * restorePreviousScreen or enterState.
     */
    public int screenId;

    /**
     * Toggled on screens 2 and 28 and set by a progress reset. When a mode is picked, it is copied
     * into showDialog, so the car screen shows the mode hint only while this is true.
     */
    public boolean hardMode = false;

    /**
     * True while the typed name is empty or only spaces. Screen 19 then refuses the confirm keys
     * and blanks the left soft key.
     */
    public boolean nameValid = false;

    /**
     * Logo shown on screen 14. It is loaded on the first frame and dropped when the screen times
     * out; logoSb does the same for screen 15.
     */
    public Image logoEa;

    public Image logoSb;

    /**
     * Highlight drawn behind the selected carousel item, with titleFrame drawn over it at the same
     * anchor.
     */
    public Image titleBackground;

    public Image titleFrame;

    /**
     * Car previews loaded on demand by drawCarSelect. The car screen nulls the old entry on each
     * move so that only the shown car stays loaded, which means carCount must stay within these
     * five slots.
     */
    public Image[] carImages = new Image[5];

    /**
     * Track previews, nine slots, loaded and dropped like carImages on the track screen.
     */
    public Image[] trackImages = new Image[9];

    /**
     * Track thumbnails for the cup list. Each row draws the frame equal to its track's profile
     * index.
     */
    public Sprite2 trackSprite;

    /**
     * Single sprite used for both side arrows. A move starts its animation with setFrame, and
     * drawArrows shows fixed frames otherwise.
     */
    public Sprite2 arrowSprite;

    /**
     * 0 draws nothing, 1 runs drawState, and 2 makes drawScreen call startRace.
     */
    public int screenState = 0;

    /**
     * Height that drawTransition grows fadeOffset toward. showMessage takes it from its width
     * argument.
     */
    public int transitionTarget;

    /**
     * Text shown inside the message box once the box has reached full height.
     */
    public String message;

    /**
     * -1 while a message box is open, 1 after it has closed, and 0 before any message. Input
     * screens treat 0 and 1 alike, and pass frames to drawTransition while the value is negative.
     */
    public int transitionState;

    /**
     * Current height of the sliding dialog body. It changes by 25 per frame in both directions.
     */
    public int fadeOffset = 0;

    /**
     * Direction of the slide. False grows the box toward its target; true shrinks it until
     * fadeOffset goes below 0, which triggers the closing cleanup.
     */
    public boolean fadingOut = false;

    /**
     * Asks the car screen to show selectedHint. It is cleared when the message closes.
     */
    public boolean showDialog = false;

    /**
     * Gives the message box the Strings.dialogText title. It is cleared when the box closes.
     */
    public boolean dialogActive = false;

    /**
     * Lets the track screen reset Font2 and animCounter once before a message's first frame, so
     * the message is laid out from scratch. drawTransition sets it back to true on close.
     */
    public boolean firstFrame = true;

    /**
     * Highlighted row of the choice box in the four-argument drawDialog. It wraps over
     * Strings.mainMenu.
     */
    public int menuIndex = 0;

    /**
     * True while the cup list shows a choice dialog. While it is set, the list's own keys are not
     * read.
     */
    public boolean waitingInput = false;

    /**
     * Written by the choice box. True when the kind-0 dialog closes on its second entry, false
     * when the kind-1 dialog does. The cup list opens the kind-1 dialog while it is true.
     */
    public boolean turboEnabled = false;

    /**
     * Set to 1 when confirm is pressed on a cup whose carDone is 0, which opens the restart
     * dialog. The choice box resets it to 0 when it closes.
     */
    public int lastChoice;

    /**
     * When true, the cup list opens a choice dialog. It is forced true whenever the current cup
     * has passed its first track, and drawDialog clears it on close in the cases it lists.
     */
    public boolean keyAccepted = false;

    /**
     * Hides the cup list's soft keys after the choice box's second entry, unless lastChoice is 1.
     * setScreen clears it.
     */
    private boolean pendingDialog = false;

    /**
     * Blocks the cup list's keys while a choice dialog is open. It is cleared by the first entry
     * of the box and by setScreen.
     */
    public boolean busy = false;

    /**
     * True only when a language change crosses between "ru" and any other code, because only then
     * do the font sheets differ. loadFonts drops the old fonts and clears it.
     */
    public boolean languageChanged;

    /**
     * Language code in use, or null when Force-Locale asks for the menu. Draw code calls equals on
     * it, so it must be set before menus that test it are drawn.
     */
    public String currentLang;

    /**
     * Language before the last change. It is compared with the new one to compute languageChanged.
     */
    public String previousLang = "";

    /**
     * Reset to 0 by resetIdle and enterNextScreen. Screen 29 opens the pause menu when this count
     * has reached 200 and the previous state was 2.
     */
    public int idleTicks = 0;

    /**
     * Value of the MIDlet-Version application property, or null when the descriptor lacks it. It
     * is shown on the about screen, as is midletName.
     */
    public String midletVersion = null;

    public String midletName = null;

    /**
     * System font used only to measure and draw lines in wrapText and drawWrappedText.
     */
    public Font largeFont;

    /**
     * Small system font used for the language lists, name entry, the "ru" about list and some "ru"
     * table cells.
     */
    public Font keyboardFont;

    /**
     * Color for the typed name, the unhighlighted keypad letters and the about list.
     */
    public int textColor = 0x780E;

    /**
     * One image per Strings.menuTitles entry, named main0, main1 and so on. They are loaded on the
     * carousel's first draw.
     */
    public Image[] mainImages = null;

    /**
     * Colors for the 52 columns of the top bar, each 208 / 52 = 4 pixels wide. They are built once
     * in initialize.
     */
    public int[] gradientTop;

    public int gradientTopSteps;

    /**
     * Colors for the seven rows of the bottom bar, each 23 / 7 = 3 pixels tall. They are built
     * once in initialize.
     */
    public int[] gradientBottom;

    public int gradientBottomSteps;

    /**
     * Cache shared by drawBackgroundImage and drawTiledBackground. The image is reloaded only when
     * the requested name differs from backgroundName.
     */
    public Image backgroundImage;

    public String backgroundName;

    public int backgroundWidth = 0;

    /**
     * Copies needed to cover the width: width / tile width + 1, for example 208 / 50 + 1 = 5 for a
     * 50-pixel tile.
     */
    public int backgroundTiles = 0;

    /**
     * True while the carousel turns one step. drawCarMenu moves scrollOffset by 20 per frame and
     * commits the new selection once the offset passes 22.
     */
    public boolean scrollingMenu = false;

    public int scrollOffset = 0;

    /**
     * Cleared together with the slot positions when the damage rows finish sliding in.
     */
    public int resetCounter;

    /**
     * Slide-in positions of the four damage rows. Each row is drawn at its value minus 100, so 0
     * starts a row 100 pixels left of the screen.
     */
    public int slotX0, slotX1, slotX2, slotX3;

    /**
     * True while the damage rows slide in after a car change. The car screen reads no move or
     * confirm keys until it clears.
     */
    public boolean itemDragging = false;

    /**
     * Bar image drawn behind each damage row.
     */
    public Image snowImage;

    /**
     * Direction of the last move: 0 steps the selection back and 1 steps it forward.
     */
    public int scrollDirection;

    /**
     * First half of the track slide, in which the current scenery leaves to the left. At its end
     * the selection changes and scrollingRight takes over.
     */
    public boolean scrollingLeft = false;

    /**
     * Second half of the track slide, in which the new scenery enters from x = -width / 2 until it
     * passes 0.
     */
    public boolean scrollingRight = false;

    /**
     * Frames elapsed in the current half of the track slide. Each frame adds 20 pixels.
     */
    public int scrollStep = 0;

    /**
     * Padlock drawn over locked cars, tracks and cup rows.
     */
    public Image lockImage = null;

    /**
     * Scenery images. drawScenery nulls the other two whenever it draws one, so after each call at
     * most one stays loaded.
     */
    public Image beachImage;

    public Image cityImage;

    public Image forestImage;

    /**
     * Fixed arrow frames drawn when no move animation plays: 1 on the left, 0 on the right.
     */
    public int leftArrowFrame = 1;

    public int rightArrowFrame = 0;

    /**
     * Start frames passed to arrowSprite.setFrame for a move to the left (3) or to the right (2).
     */
    public int leftArrowAnim = 3;

    public int rightArrowAnim = 2;

    /**
     * Icons marking car and cup unlock targets in the cup list's bottom bar.
     */
    public Image smallCarImage;

    public Image smallFlagImage;

    /**
     * Three copies of the cup sprite, one per cup-list row, so each row keeps its own frame. A cup
     * must therefore list at most three tracks.
     */
    public Sprite2[] cupSprites = null;

    /**
     * Results table rows of {label, value}, built by updateResults and drawn by drawTable.
     */
    public String[][] infoRows = null;

    /**
     * Top of the dialog body, set by every drawDialog call. Menus drawn afterwards use it as their
     * top edge.
     */
    public int contentTop = 0;

    /**
     * Slot number passed to Font2 for laid-out text. setScreen resets it to 0, and page changes
     * increment it so a fresh layout is built.
     */
    public int animCounter = 0;

    /**
     * Pointer sprite. The four int fields below are the frame numbers it is drawn with.
     */
    public Sprite2 arrowPointer;

    public int DIR_LEFT = 1;

    public int DIR_RIGHT = 0;

    public int POINTER_UP = 2;

    public int POINTER_DOWN = 3;

    /**
     * Y coordinate 8 pixels into the last dialog's footer. The about list places its scroll
     * pointers around it.
     */
    public int dialogBottom = 0;

    /**
     * Soft-key icons, loaded on first use by drawSoftKeys and dropped by releaseImages.
     */
    public Image softKeyLeftImage;

    public Image softKeyRightImage;

    public Image exitIcon;

    /**
     * Screen state, id and selection saved by setScreen. Only one level is kept, so
     * restorePreviousScreen steps back once.
     */
    public int previousScreenState;

    public int previousScreenId;

    public int previousSelectedIndex;

    /**
     * Direction of the carousel turn. When true, selectedIndex steps forward at the end of the
     * turn.
     */
    public boolean scrollForward = false;

    /**
     * True while the left arrow plays its move animation. drawArrows clears it when the sprite
     * reports finished; rightMoving works the same for the right arrow.
     */
    public boolean leftMoving = false;

    public boolean rightMoving = false;

    /**
     * True from a carousel confirm until handleMenuSelection runs. While it is set, the carousel
     * is not drawn and its keys are not read.
     */
    public boolean dialogOpen = false;

    /**
     * Hint for the chosen mode, shown on the car screen when showDialog is set.
     */
    public String selectedHint;

    /**
     * When set, screen 29 leaves on its next frame.
     */
    public boolean timeoutPending = false;

    /**
     * Message text drawn by screen 29.
     */
    public String infoText;

    /**
     * Five flags, each set by its own key bit on the carousel. When all five are set, bit 0x100000
     * clears the car, track and cup lock flags. setScreen clears them, so the presses must happen
     * within one visit.
     */
    public boolean optionA = false;
    public boolean optionB = false;
    public boolean optionC = false;
    public boolean optionD = false;
    public boolean optionE = false;

    /**
     * Title screen image, dropped once a key is pressed.
     */
    public Image titleImage = null;

    /**
     * Start time of the current logo screen or of the last keypad press; both uses share this
     * field.
     */
    public long lastTickTime;

    public long currentTime;

    /**
     * Makes each logo screen record lastTickTime on its first frame.
     */
    public boolean firstTick = true;

    /**
     * Thread that applies a language change. Screens 26 and 27 show a loading animation while it
     * runs and move on after it ends.
     */
    public Thread worker = null;

    /**
     * First visible line of the "ru" about list, kept between 0 and lines.size() - 1 -
     * visibleLines.
     */
    public int listScroll = 0;

    /**
     * Wrapped about-screen lines built by handleMenuSelection.
     */
    public Vector lines = new Vector();

    /**
     * Whether the about list draws its up pointer; canScrollDown does the same for the down
     * pointer.
     */
    public boolean canScrollUp = false;

    public boolean canScrollDown = false;

    /**
     * Asks drawBackground to repaint the top and bottom bars. drawBackground clears it after
     * painting.
     */
    public boolean redrawPending = true;

    /**
     * Makes drawState clear pending keys on a screen's first frame, so the press that opened the
     * screen does not act on it too.
     */
    public boolean firstDraw = true;

    /**
     * Sound state saved before the settings screen turned sound on, so the sample plays only if
     * sound had been off.
     */
    public boolean wasSoundOn = false;

    /**
     * Name being typed: at most eight characters, plus a trailing '_' cursor while shorter than
     * eight. It starts as the saved name, or as PLAYER when the saved name is a single space.
     */
    private StringBuffer nameBuffer = null;

    /**
     * Letters of the keypad row pressed last, copied from keypadChars.
     */
    private StringBuffer keyBuffer = null;

    /**
     * Row of the last keypad press, -1 before any press. A repeat press on the same row while a
     * letter is pending cycles through its letters instead of restarting.
     */
    private int lastKeyRow = -1;

    /**
     * Index of the highlighted letter in keyBuffer. It is set to -1 when a new row loads, so the
     * first press lands on index 0.
     */
    private int keyIndex = -1;

    /**
     * setScreen(19) sets the marker 999 so that screen 19 adds the cursor once. It is reset to 0
     * on each press and commit.
     */
    private int blinkTimer = 0;

    /**
     * True while a pressed letter waits to be appended to nameBuffer. It is cleared once the
     * letter is committed.
     */
    private boolean keyAcceptedFlag = true;

    // letters cycled through by each keypad digit 0-9
    private char[][] keypadChars = {
            {'0'},
            {'1'},
            {'A', 'B', 'C', '2'},
            {'D', 'E', 'F', '3'},
            {'G', 'H', 'I', '4'},
            {'J', 'K', 'L', '5'},
            {'M', 'N', 'O', '6'},
            {'P', 'Q', 'R', 'S', '7'},
            {'T', 'U', 'V', '8'},
            {'W', 'X', 'Y', 'Z', '9'}
    };

    /**
     * Shows the keypad row under the name box. A digit press sets it; it is cleared when the name
     * is full or no longer ends in the cursor.
     */
    public boolean cursorVisible = false;

    /**
     * 0 when idle, -1 while a confirmed choice waits for tickActionDelay.
     */
    public int actionDelay;

    /**
     * Calls counted by tickActionDelay since its last true result.
     */
    public int frameCounter;

    /**
     * Blends two 0xRRGGBB colors channel by channel. Entry i gives colorA a weight of i / steps
     * and colorB a weight of (steps - i) / steps, so entry 0 equals colorB and the last entry
     * stops one step short of colorA. For white to black in 4 steps, the red values are 0, 63, 127
     * and 191. A steps of 0 returns an empty array.
     */
    public final int[] gradientColors(int colorA, int colorB, int steps) {
        int[] result = new int[steps];

        int redA = (colorA >> 16) & 0xFF;
        int greenA = (colorA >> 8) & 0xFF;
        int blueA = colorA & 0xFF;

        int redB = (colorB >> 16) & 0xFF;
        int greenB = (colorB >> 8) & 0xFF;
        int blueB = colorB & 0xFF;

        for (int i = 0; i < steps; ++i) {
            // Each channel sum is at most 255, so it never spills into the next channel. The shift
            // applies to the whole sum because + binds tighter than <<.
            result[i] = (redA * (i) / steps + redB * (steps - i) / steps << 16)
                    + (greenA * (i) / steps + greenB * (steps - i) / steps << 8)
                    + (blueA * (i) / steps + blueB * (steps - i) / steps);
        }
        return result;
    }

    /**
     * Fills the rectangle with horizontal strips from gradientColors, colorB at the top. Each
     * strip is height / segments tall; for example, 28 / 4 gives 7. Any remainder rows stay
     * unfilled, and a segments of 0 makes the division throw ArithmeticException.
     */
    public final void fillGradientRect(Graphics g, int x, int y, int width, int height, int colorA, int colorB, int segments) {
        int[] colors = this.gradientColors(colorA, colorB, segments);
        int stripHeight = height / colors.length;
        for (int i = 0; i < colors.length; ++i) {
            g.setColor(colors[i]);
            g.fillRect(x, y + i * stripHeight, width, stripHeight);
        }
    }

    /**
     * Opens the message overlay. transitionState -1 makes the calling screens hand frames to
     * drawTransition, and the box grows until fadeOffset reaches the value passed as width. The
     * text appears once the box is full height.
     */
    public final void showMessage(String text, int x, int y, int width, int height) {
        this.transitionState = -1;
        this.transitionTarget = width;
        this.message = text;
    }

    /**
     * Marks the overlay closed. Screens treat state 1 like state 0 and accept input again.
     */
    public final void finishTransition() {
        this.transitionState = 1;
    }

    /**
     * Runs one frame of the message overlay. The box grows by 25 per frame toward
     * transitionTarget; once it is full height, it draws the bottom bar, soft key and message and
     * reads keys. Bit 0x8000 starts the close, after which the box shrinks by 25 per frame. When
     * the height goes below 0, the overlay resets its reward and dialog state.
     */
    public final void drawTransition(Graphics g, final int dialogHeight) {
        g.setClip(0, 0, this.width, this.height);
        // The empty frame is drawn first so that the box is visible while it grows, before any
        // text is laid out.
        if (this.dialogActive) {
            this.drawDialog(g, Strings.dialogText, fadeOffset, null, false, true);
        } else {
            this.drawDialog(g, null, fadeOffset, null, false, true);
        }
        if (!this.fadingOut) {
            // With a target of 78, fadeOffset runs 0, 25, 50, 75 and then 100. The text therefore
            // appears at height 100, one step above the target.
            if (fadeOffset < this.transitionTarget) {
                fadeOffset += 25;
            } else {
                this.drawBottomBar(g);
                this.drawSoftKeys(g, "image", "");
                // Only bit 0x8000 closes the box; the bits below scroll the text.
                if (FixedMath.keyPressed(0x8000)) {
                    FixedMath.clearKeys();
                    this.fadingOut = true;
                }
                if (FixedMath.keyPressed(0x400)) {
                    FixedMath.clearKeys();
                    // Both scroll keys pass the Font2 cursor minus one to moveCursor. The flag is
                    // false for bit 0x400 and true for 0x800.
                    int cursor = Font2.getCursor();
                    --cursor;
                    Font2.moveCursor(cursor, false);
                } else if (FixedMath.keyPressed(0x800)) {
                    FixedMath.clearKeys();
                    int cursor = Font2.getCursor();
                    --cursor;
                    Font2.moveCursor(cursor, true);
                }
                // The text is drawn after the bar and soft key so that it sits on top of them.
                if (this.dialogActive) {
                    this.drawDialog(g, Strings.dialogText, fadeOffset, this.message, false, true);
                } else {
                    this.drawDialog(g, null, fadeOffset, this.message, false, true);
                }

                return;
            }
        } else {
            // Close path: it shrinks by 25 per frame and returns without reading any key.
            fadeOffset -= 25;
            // Cleanup runs once the height drops below 0. It clears the reward keys and pending
            // track list so that a later message does not repeat them.
            if (fadeOffset < 0) {
                this.fadingOut = false;
                this.finishTransition();
                this.showDialog = false;
                this.itemKey = null;
                this.partKey = null;
                this.pendingItems = null;
                this.dialogActive = false;
                // Font2.reset and animCounter 0, together with firstFrame, make the next message
                // lay out its text afresh.
                this.firstFrame = true;
                Font2.reset();
                this.animCounter = 0;
            }
            return;
        }
    }

    /**
     * Draws a title and the Strings.mainMenu entries, clipped to the box around (centerX,
     * centerY). Rows sit 15 pixels apart from centerY + 15, and the row at menuIndex uses
     * mediumFont.
     */
    public final void drawChoiceBox(Graphics g, int centerX, int centerY, int halfWidth, int halfHeight, String title) {
        g.setClip(centerX - halfWidth, centerY - halfHeight, halfWidth * 2, halfHeight * 2);
        this.smallFont.drawTextAligned(g, centerX, halfWidth - 10, title, 1025);
        for (int i = 0; i < Strings.mainMenu.length; ++i) {
            if (i == this.menuIndex) {
                this.mediumFont.drawTextAligned(g, centerX, centerY + 15 + i * 15, Strings.mainMenu[i], 1);
            } else {
                this.smallFont.drawTextAligned(g, centerX, centerY + 15 + i * 15, Strings.mainMenu[i], 1);
            }
        }
    }

    /**
     * Runs the two-entry choice box of the cup list. Kind 0 is the confirm prompt and kind 1 the
     * restart prompt. The box slides like drawTransition; the first entry with kind 1 restarts the
     * selected cup, and the second entry records its kind in turboEnabled. The actions that wait
     * for the box to close run once it has shrunk below 0.
     */
    public final void drawDialog(Graphics g, String text, int boxHeight, int kind) {
        g.setClip(0, 0, this.width, this.height);
        this.drawBottomBar(g);
        this.drawSoftKeys(g, "image", "");
        // The empty frame at the current height is drawn under the choice box every frame,
        // including while it slides.
        this.drawDialog(g, null, this.fadeOffset, null, false, false);
        if (!this.fadingOut) {
            // The box returns after each growth step, so keys are read only once it is full
            // height.
            if (this.fadeOffset < boxHeight) {
                this.fadeOffset += 25;
                return;
            }
            // The cup list passes drawHeight() / 2 = 84, giving half-width 80 and half-height 84
            // around the screen centre (104, 104).
            this.drawChoiceBox(g, this.width >> 1, this.height >> 1, boxHeight - 4, boxHeight, text);
            g.setClip(0, 0, this.width, this.height);
            if (FixedMath.keyPressed(0x400)) {
                FixedMath.clearKeys();
                // Adding the length before the modulo keeps the index non-negative; from 0 with
                // two entries, (0 - 1 + 2) % 2 = 1.
                this.menuIndex = (this.menuIndex - 1 + Strings.mainMenu.length) % Strings.mainMenu.length;
                return;
            }
            if (FixedMath.keyPressed(0x800)) {
                FixedMath.clearKeys();
                this.menuIndex = (this.menuIndex + 1) % Strings.mainMenu.length;
                return;
            }
            // Confirm with the combined bits 0x4000 | 0x8000 acts on the highlighted entry and
            // then starts the close.
            if (FixedMath.keyPressed(0x4000 | 0x8000)) {
                FixedMath.clearKeys();
                if (this.menuIndex == 0) {
                    // The first entry of the restart prompt makes the selected cup current, puts
                    // it back on its first track and clears its points.
                    if (kind != 0) {
                        // restart the selected cup from its first track
                        this.profile.currentCar = this.profile.carKeys[this.selectedIndex];
                        this.profile.currentTrack = this.profile.carTracks[this.selectedIndex][0];
                        this.profile.carProgress[this.selectedIndex] = 0;
                        for (int i = 0; i < this.profile.trackStars[this.selectedIndex].length; ++i) {
                            // Sets each track's cup frame back to 3. updateResults later
                            // overwrites each frame with the finishing rank minus one.
                            this.profile.trackStars[this.selectedIndex][i] = 3;
                        }
                    }
                    this.pendingDialog = false;
                    this.busy = false;
                } else if (this.menuIndex == 1) {
                    // The second entry records which prompt answered it, so the cup list shows the
                    // other prompt next time.
                    if (kind == 0) {
                        this.turboEnabled = true;
                    } else {
                        this.turboEnabled = false;
                    }
                    // After a plain confirm prompt, pendingDialog keeps the soft keys hidden.
                    if (this.lastChoice != 1) {
                        this.pendingDialog = true;
                    }
                }
                this.fadingOut = true;
                return;
            }
        } else {
            // Once the box has shrunk below 0, fadeOffset is pinned at 0 and the list's keys
            // become active again.
            this.fadeOffset -= 25;
            if (this.fadeOffset < 0) {
                this.fadeOffset = 0;
                this.waitingInput = false;
                this.fadingOut = false;
                // A first-entry answer on the confirm prompt, or on a restart reached by
                // confirming a finished cup, arms the action delay. The cup list then calls
                // onOptionSelected.
                if ((kind == 0 || this.lastChoice == 1) && this.menuIndex == 0) {
                    this.keyAccepted = false;
                    this.setActionDelay(1);
                }
                // Any close of the restart prompt stops the list from reopening it on the next
                // frame.
                if (kind == 1) {
                    this.keyAccepted = false;
                }
                this.lastChoice = 0;
            }
        }
    }

    /**
     * Drops all four bitmap fonts so that loadFonts rebuilds them from the other sheet.
     */
    private void releaseFonts() {
        this.smallFont = null;
        this.mediumFont = null;
        this.tinyFont = null;
        this.blackFont = null;
    }

    /**
     * Builds any bitmap font that is still null and passes the small and tiny fonts to the canvas.
     * Fonts already loaded are kept, so drawDialog can call this every frame cheaply. currentLang
     * must not be null, because findLanguage lowercases it. An unlisted language falls back to the
     * default sheets and leaves languageChanged untouched.
     */
    public final void loadFonts() {
        if (this.findLanguage(this.currentLang) != null) {
            // The "ru" sheets differ from the others, so fonts are dropped only when a change
            // crossed that boundary. System.gc is requested before the new sheet is built.
            if (this.languageChanged) {
                this.releaseFonts();
                System.gc();
                this.languageChanged = false;
            }
            this.canvas.tick();
            // "ru" uses the russmallfont sheet for all three fonts; every other listed language
            // uses smallfont.
            if (this.currentLang.equals("ru")) {
                if (this.smallFont == null) {
                    this.smallFont = new Font2("russmallfont", "russmallfont", 2);
                    // The canvas draws with the same Font2 objects, so replacing a font here also
                    // replaces it in the canvas.
                    this.canvas.hudFont = null;
                    this.canvas.hudFont = this.smallFont;
                }
                this.canvas.tick();
                if (this.mediumFont == null) {
                    this.mediumFont = new Font2("russmallfont", "russmallfont", 1);
                }
                if (this.tinyFont == null) {
                    this.tinyFont = new Font2("russmallfont", "russmallfont", -1);
                    this.canvas.smallFont = null;
                    this.canvas.smallFont = this.tinyFont;
                }
                this.canvas.tick();
            } else {
                if (this.smallFont == null) {
                    this.smallFont = new Font2("smallfont", "smallfont", 2);
                    this.canvas.hudFont = null;
                    this.canvas.hudFont = this.smallFont;
                }
                this.canvas.tick();
                if (this.mediumFont == null) {
                    this.mediumFont = new Font2("smallfont", "smallfont", 1);
                }
                this.canvas.tick();
                if (this.tinyFont == null) {
                    this.tinyFont = new Font2("smallfont", "smallfont", -1);
                    this.canvas.smallFont = null;
                    this.canvas.smallFont = this.tinyFont;
                }
                this.canvas.tick();
            }

        } else {
            // Fallback for a language that is not in Strings.languages, using the default sheets.
            if (this.smallFont == null) {
                this.smallFont = new Font2("smallfont", "smallfont", 2);
                this.canvas.hudFont = null;
                this.canvas.hudFont = this.smallFont;
            }
            this.canvas.tick();
            if (this.mediumFont == null) {
                this.mediumFont = new Font2("smallfont", "smallfont", 1);
            }
            this.canvas.tick();
            if (this.tinyFont == null) {
                this.tinyFont = new Font2("smallfont", "smallfont", -1);
                this.canvas.smallFont = null;
                this.canvas.smallFont = this.tinyFont;
            }
            this.canvas.tick();

        }
    }

    /**
     * Returns the Strings.languages entry equal to the lowercased argument, or null when none
     * matches; for example, "RU" returns "ru" if "ru" is listed. A null argument throws
     * NullPointerException. Returning the table's own string lets initialize compare the stored
     * code with equals.
     */
    public final String findLanguage(String lang) {
        for (int i = 0; i < Strings.languages.length; ++i) {
            if (lang.toLowerCase().equals(Strings.languages[i])) {
                return Strings.languages[i];
            }
        }
        return null;
    }

    /**
     * Uses the first two characters of a locale such as "en-US", giving "en". A string shorter
     * than two characters throws StringIndexOutOfBoundsException.
     */
    public final String languageFromLocale(String s) {
        return this.findLanguage(s.substring(0, 2));
    }

    /**
     * Same lookup as findLanguage. It is kept as a separate entry point for the Force-Locale
     * paths.
     */
    public final String findLanguageExact(String lang) {
        return this.findLanguage(lang);
    }

    /**
     * Sets currentLang from the Force-Locale application property, falling back to the lowercase
     * key force-locale, and from the microedition.locale system property. It can also leave
     * currentLang null, which sends initialize to the language list, screen 27.
     */
    public final void detectLanguage() {
        String forceLocaleValue = RaceCanvas.midlet.getAppProperty("Force-Locale");
        String forceLocaleFallback = RaceCanvas.midlet.getAppProperty("force-locale");

        String forceLocale;
        // The capitalised key wins when both are present; the lowercase one is used only when the
        // first is missing.
        if ((forceLocale = forceLocaleValue) == null && forceLocaleFallback != null) {
            forceLocale = forceLocaleFallback;
        }

        if (forceLocale != null) {
            forceLocale = forceLocale.toLowerCase();
        }

        String microeditionLocale;

        // A missing system locale is replaced by a ten-character placeholder, so substring(0, 2)
        // in languageFromLocale cannot fail.
        if ((microeditionLocale = System.getProperty("microedition.locale")) == null) {
            microeditionLocale = "1111111111";
        }

        // Without Force-Locale, the device locale alone decides, and the result may be null.
        if (forceLocale == null) {
            this.currentLang = this.languageFromLocale(microeditionLocale);
        } else if (forceLocale.equals("menu")) {
            this.currentLang = null;
        } else if (forceLocale.startsWith("auto")) {
            this.currentLang = this.languageFromLocale(microeditionLocale);
            if (this.currentLang == null) {
                this.currentLang = this.findLanguageExact(forceLocale.substring(forceLocale.indexOf("-") + 1));
            }
        } else {
            // Any other value must match a listed code exactly, after lowercasing; otherwise the
            // device locale is used.
            this.currentLang = this.findLanguageExact(forceLocale);
            if (this.currentLang == null) {
                this.currentLang = this.languageFromLocale(microeditionLocale);
            }
        }
    }

    /**
     * State 1 draws the current screen. State 2 calls startRace and does not change screenState
     * itself, so the code that takes over after setState decides what happens next.
     */
    public final void drawScreen(Graphics g) {
        switch (this.screenState) {
            case 0:
                return;
            case 1:
                this.drawState(g);
                return;
            case 2:
                this.startRace();
                break;
            default:
                break;
        }
    }

    /**
     * Copies the chosen track's settings from the profile into RaceCanvas and RoadRenderer,
     * switches the canvas to the race, and frees the menu images. Mode 1 takes the track from
     * profile.currentTrack; the other modes use trackName, set by onTrackSelected or screen 10.
     * Mode 2 reads the alternative speed, slot, file and type tables and sets
     * RoadRenderer.trackActive; other modes clear it.
     */
    public final void startRace() {
        if (this.mode == 1) {
            this.trackName = this.profile.currentTrack;
            final int carIndex = this.profile.carIndex(this.profile.currentCar);
            this.canvas.carSlots = this.profile.carSlots[carIndex];
            this.canvas.carFiles = this.profile.carFiles[carIndex];
            // carFiles refers to the profile's own array, so writing slot 0 changes that array in
            // the profile as well.
            this.canvas.carFiles[0] = this.language;
            RaceCanvas.carTypes = this.profile.carTypes[carIndex];
        }
        // trackIndex looks up the key chosen above. Mode 2 and the other modes then index
        // different tables with it.
        final int index = this.profile.trackIndex(this.trackName);
        if (this.mode == 2) {
            RoadRenderer.trackActive = true;
            RoadRenderer.baseSpeed = this.profile.altSpeed[index];
            this.canvas.carSlots = this.profile.altSlots[index];
            this.canvas.carFiles = this.profile.altTrackFiles[index];
            this.canvas.carFiles[0] = this.language;
            RaceCanvas.carTypes = this.profile.altTrackTypes[index];
        } else {
            RoadRenderer.trackActive = false;
            this.canvas.carSlots = this.profile.speed[index];
            this.canvas.carFiles = this.profile.trackFiles[index];
            this.canvas.carFiles[0] = this.language;
            RaceCanvas.carTypes = this.profile.trackTypes[index];
        }
        // The lap count from the profile also sizes the lap time array read later by
        // updateResults.
        RaceCanvas.lapLimit = this.profile.trackLaps[index];
        RaceCanvas.trackNumber = index;
        RaceCanvas.trackBase = this.trackName;
        this.profile.modelIndex(this.language);
        // Hands control to the race, then releases every menu image through releaseImages.
        RaceCanvas.setState((byte) 1, (byte) 0);
        this.releaseImages();
    }

    /**
     * Builds the bar gradients, loads the profile and strings, picks the language, loads fonts and
     * chooses the first screen. The first screen is 0, or the language list 27 when no language
     * could be found. It also prepares the name buffer. canvas.tick is called between the slow
     * steps.
     */
    public final void initialize() {
        this.canvas.tick();

        // The top bar has 52 entries blended between 0xFFFFFF and 0x6FF9 by
        // RoadRenderer.blendColor.
        this.gradientTopSteps = 52;
        this.gradientTop = new int[this.gradientTopSteps];
        for (int i = 0; i < this.gradientTopSteps; ++i) {
            this.gradientTop[i] = RoadRenderer.blendColor(0xFFFFFF, 0x6FF9, i, this.gradientTopSteps);
        }

        this.canvas.tick();
        // The bottom bar has seven entries blended between 0x4D91D5 and 0x1517B.
        this.gradientBottomSteps = 7;
        this.gradientBottom = new int[this.gradientBottomSteps];
        for (int i = 0; i < this.gradientBottomSteps; ++i) {
            this.gradientBottom[i] = RoadRenderer.blendColor(0x4D91D5, 0x1517B, i, this.gradientBottomSteps);
        }

        this.canvas.tick();
        // Loading the profile first is required, because the saved language decides the flow
        // below.
        this.profile = SaveData.load();

        this.currentLang = profile.language;

        this.canvas.tick();
        Strings.load();

        this.canvas.tick();

        // A saved language of "empty" means none was chosen yet, so the language is detected from
        // the descriptor and the device.
        if (this.currentLang.equals("empty")) {
            this.detectLanguage();
            if (this.currentLang != null) {
                System.out.println("lang == null");
                new Strings(this.currentLang);
                this.previousLang = this.currentLang;
                this.canvas.tick();
                this.loadFonts();
                this.canvas.tick();
                this.setScreen(0);
            } else {
                // Detection returned null, so the player picks from the first-run list. Fonts are
                // not loaded on this path.
                this.setScreen(27);
            }

        } else if (this.currentLang.equals(this.findLanguage(currentLang))) {

            // The saved code is a listed language, so it is used directly.
            new Strings(this.currentLang);
            this.previousLang = this.currentLang;
            this.canvas.tick();
            this.loadFonts();
            this.canvas.tick();
            this.setScreen(0);

        } else {
            // The saved code is not in the list, so detection runs as for "empty".
            this.detectLanguage();
            if (this.currentLang != null) {
                System.out.println("lang == null");
                new Strings(this.currentLang);
                this.previousLang = this.currentLang;
                this.canvas.tick();
                this.loadFonts();
                this.canvas.tick();
                this.setScreen(0);
            } else {
                this.setScreen(27);
            }
        }

        this.canvas.tick();
        // Vibration starts disabled, and vibraFlag 1 mirrors that; the exit path stores 0 when
        // vibration is on.
        RoadRenderer.vibraEnabled = false;
        this.profile.vibraFlag = 1;
        // A saved name of a single space marks no name yet. The buffer then starts as PLAYER, and
        // the title screen routes to name entry.
        if (this.profile.playerName.equals(" ")) {

            this.nameBuffer = new StringBuffer("PLAYER");
        } else {
            this.nameBuffer = new StringBuffer(this.profile.playerName);
        }
        this.canvas.tick();
        // Keypad letter row, filled by selectKeyRow on the first digit press.
        this.keyBuffer = new StringBuffer("");
        this.canvas.tick();
    }

    /**
     * Drops the menu images and sprites before a race. Compared with releaseGameImages, it also
     * drops blackFont, the arrow and pointer sprites and the soft-key and exit icons. Both methods
     * leave the logo and title images and the fonts other than blackFont.
     */
    public final void releaseImages() {
        if (this.carImages != null) {
            for (int i = 0; i < this.carImages.length; ++i) {
                this.carImages[i] = null;
            }
        }
        if (this.trackImages != null) {
            for (int j = 0; j < this.trackImages.length; ++j) {
                this.trackImages[j] = null;
            }
        }

        this.titleBackground = null;
        this.titleFrame = null;
        this.mainImages = null;
        this.snowImage = null;

        this.beachImage = null;
        this.cityImage = null;
        this.forestImage = null;

        this.cupSprites = null;
        this.trackSprite = null;
        this.lockImage = null;

        this.smallCarImage = null;
        this.smallFlagImage = null;

        // blackFont is rebuilt on demand by each screen that draws titles, from the sheet matching
        // currentLang.
        this.blackFont = null;
        this.arrowSprite = null;

        this.softKeyLeftImage = null;
        this.softKeyRightImage = null;
        this.exitIcon = null;
        this.arrowPointer = null;
    }

    /**
     * Drops the large menu images when moving between the carousel and the select screens. The
     * arrow sprites, soft keys and fonts stay loaded because the next screen uses them.
     */
    public final void releaseGameImages() {
        this.mainImages = null;

        this.snowImage = null;
        this.titleBackground = null;
        this.titleFrame = null;
        if (this.carImages != null) {
            for (int i = 0; i < this.carImages.length; ++i) {
                this.carImages[i] = null;
            }
        }
        if (this.trackImages != null) {
            for (int j = 0; j < this.trackImages.length; ++j) {
                this.trackImages[j] = null;
            }
        }

        this.beachImage = null;
        this.cityImage = null;
        this.forestImage = null;

        this.cupSprites = null;
        this.trackSprite = null;
        this.lockImage = null;

        this.smallCarImage = null;
        this.smallFlagImage = null;
    }

    /**
     * Unloads the race through the canvas and restarts the idle count. This runs before returning
     * to the carousel or after a progress reset.
     */
    public final void resetIdle() {
        this.canvas.unloadRace();
        this.idleTicks = 0;
    }

    /**
     * Sets screenState to 2, so the next drawScreen call runs startRace with the current
     * trackName. The pause menu's restart uses this.
     */
    public final void enterNextScreen() {
        this.screenState = 2;
        this.idleTicks = 0;
    }

    /**
     * Fixes the layout at 208 by 208 and reads the name and version properties for the about
     * screen. It also fetches the system fonts used for wrapping and name entry.
     */
    public GameScreen(final RaceCanvas canvas) {

        this.canvas = canvas;
        canvas.tick();
        // The logical size is fixed here, and every screen lays out against it.
        this.width = 208;
        this.height = 208;
        // getAppProperty returns null for a missing attribute, and null then appears as text on
        // the about screen.
        this.midletVersion = RaceCanvas.midlet.getAppProperty("MIDlet-Version");
        this.midletName = RaceCanvas.midlet.getAppProperty("MIDlet-Name");

        // The large font measures wrapped lines; the small one draws name entry and the language
        // lists.
        this.largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        this.keyboardFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    /**
     * Loads a bundled PNG by bare name; for example, "suo" becomes "/suo.png".
     */
    public final Image loadImage(final String str) {
        return ResourceLoader.loadImage("/" + str + ".png");
    }

    /**
     * Draws one carousel item on an ellipse. n2 is an angle scaled by 3294198 / 180 before
     * FixedMath.cos and sin. The results are multiplied by rX or rY, shifted right 20 bits and
     * offset by (cX, cY). The selected item also gets the highlight images and a label beside its
     * picture; the others are drawn with a half-width shift and the label at the item point.
     */
    public final void drawCarItem(final Graphics g, final int n2, final Font2 graphics, final String s, final int rX, final int rY, final int cX, final int cY, final int index, final String s2) {
        final long sin = FixedMath.sin(n2 * 3294198L / 180L);
        final int cos = (int) (rX * FixedMath.cos(n2 * 3294198L / 180L) >> 20) + cX;
        final int sin2 = (int) (rY * sin >> 20) + cY;
        // The menu images load on the first call, one per Strings.menuTitles entry, and stay
        // loaded until a release method drops them.
        if (this.mainImages == null) {
            this.mainImages = new Image[Strings.menuTitles.length];
            for (int i = 0; i < this.mainImages.length; ++i) {
                this.mainImages[i] = this.loadImage("main" + i);
            }
        }

        final int width = this.mainImages[index].getWidth();
        final int height = this.mainImages[index].getHeight();
        // The clip keeps items between the two bars: rows 25 to 186 on a 208 screen.
        g.setClip(0, 25, this.width, 158 + (this.height - 204));
        // Highlight images load lazily and are anchored at the right edge, vertically centred from
        // their height minus 3.
        if (index == this.selectedIndex) {
            if (this.titleBackground == null) {
                this.titleBackground = this.loadImage("title_bg2");
            }
            if (this.titleFrame == null) {
                this.titleFrame = this.loadImage("title_frame");
            }
            // Because >> binds weaker than -, the offset is (height - n7) >> 1.
            final int n7 = this.titleBackground.getHeight() - 3;
            g.drawImage(this.titleBackground, this.width, this.height - n7 >> 1, Graphics.TOP | Graphics.RIGHT);
            g.drawImage(this.titleFrame, this.width, this.height - n7 >> 1, Graphics.TOP | Graphics.RIGHT);
            g.drawImage(this.mainImages[index], cos, sin2 + height / 2 + 5, Graphics.BOTTOM | Graphics.LEFT);
            graphics.drawText(g, cos + width, sin2 - 4, s, 2, -2);
        } else {
            g.drawImage(this.mainImages[index], cos + width / 2, sin2 + height / 2, Graphics.BOTTOM | Graphics.LEFT);
            graphics.drawText(g, cos, sin2 - 5, s, 2, -2);
        }
        // The clip is left set at the item point, so the next caller must set its own clip before
        // drawing elsewhere.
        g.setClip(cos, sin2, this.width, this.height);

    }

    /**
     * Fills the area between the bars with sky blue, 165 rows from y 25. The two bars are
     * repainted only when redrawPending is set, and the flag is then cleared.
     */
    public final void drawBackground(final Graphics g) {
        g.setColor(0x8AD6EB);
        g.fillRect(0, 25, this.width, 161 + (this.height - 204));
        // redrawPending is raised by setScreen, restorePreviousScreen and several key handlers, so
        // the bars repaint after a change rather than every frame.
        if (this.redrawPending) {
            this.drawTopBar(g);
            this.drawBottomBar(g);
            this.redrawPending = false;
        }
    }

    /**
     * Paints 52 columns of 208 / 52 = 4 pixels, covering the full width of the 25-pixel bar.
     */
    public final void drawTopBar(final Graphics g) {
        for (int i = 0; i < this.gradientTopSteps; ++i) {
            g.setColor(this.gradientTop[i]);
            g.fillRect(this.width / this.gradientTopSteps * i, 0, this.width / this.gradientTopSteps, 25);
        }
    }

    /**
     * Paints seven rows of 23 / 7 = 3 pixels upward from the bottom edge. Row i starts at height -
     * 3 * (i + 1), so the bar covers rows 187 to 207, with entry 0 at the bottom.
     */
    public final void drawBottomBar(final Graphics g) {
        final int width = this.width;
        for (int i = 0; i < this.gradientBottomSteps; ++i) {
            g.setColor(this.gradientBottom[i]);
            g.fillRect(0, this.height - 23 / this.gradientBottomSteps * (i + 1), width, 23 / this.gradientBottomSteps);
        }
    }

    /**
     * Loads the named image only when it differs from the cached one, then tiles it across the top
     * from x 0. The tile count is computed at load time.
     */
    public final void drawBackgroundImage(final Graphics g, final String s) {
        // Any change of name replaces the cached image, so alternating two backgrounds reloads on
        // every switch.
        if (this.backgroundImage == null || this.backgroundName == null || !s.equals(this.backgroundName)) {
            this.backgroundImage = ResourceLoader.loadImage(s);
            this.backgroundWidth = this.backgroundImage.getWidth();
            // One extra tile covers the remainder; a 60-pixel tile gives 208 / 60 + 1 = 4 tiles
            // spanning 240 pixels.
            this.backgroundTiles = this.width / this.backgroundWidth + 1;
            this.backgroundName = s;
            // System.gc runs after loading so that the replaced image can be reclaimed before the
            // next allocation.
            System.gc();
        }
        g.setColor(0xFFFFFF);
        for (int i = 0; i < this.backgroundTiles; ++i) {
            g.drawImage(this.backgroundImage, i * this.backgroundWidth, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws the title and seven carousel items spaced 22 degrees apart, from 114 to 246 degrees,
     * then advances any running turn. The list starts three entries after the selection and walks
     * backwards, so the selected entry is the fourth, at 180 degrees. With cX = 208 and rX = 197,
     * that puts it at x = 208 - 197 = 11.
     */
    public final void drawCarMenu(final Graphics g, final String s, final String[] array) {
        final int width = this.width;
        // blackFont may have been dropped by releaseImages, so it is rebuilt from the sheet
        // matching currentLang.
        if (this.blackFont == null) {
            if (this.currentLang.equals("ru")) {
                this.blackFont = new Font2("rusblackfont", "rusblackfont", -1);
            } else {
                this.blackFont = new Font2("blackfont", "blackfont", -1);
            }
        }
        this.blackFont.drawText(g, 5, 20, s, 0x1002, -2);
        // Adding array.length before the modulo keeps the start index non-negative when the
        // selection is near 0.
        int index = (this.selectedIndex + 3 + array.length) % array.length;
        for (int i = 0; i < 7; ++i) {
            final int n6 = i * 22 + 114;
            // A still selected item is drawn 2 degrees further on; during a turn every item uses
            // the same offset.
            if (index == this.selectedIndex && !this.scrollingMenu) {
                this.drawCarItem(g, n6 + this.scrollOffset + 2, this.blackFont, array[index], 197, 71, width, this.height >> 1, index, s);
            } else {
                this.drawCarItem(g, n6 + this.scrollOffset, this.blackFont, array[index], 197, 71, width, this.height >> 1, index, s);
            }
            // Stepping the index backwards with wraparound walks the entries that lie ahead of the
            // selection on the ellipse.
            index = (index - 1 + array.length) % array.length;
        }
        // A turn moves 20 degrees per frame. After the second frame the offset is 40, which is
        // more than 22, so the selection steps by one and the offset returns to 0.
        if (this.scrollingMenu) {
            if (this.scrollForward) {
                this.scrollOffset += 20;
            } else {
                this.scrollOffset -= 20;
            }
            if (Math.abs(this.scrollOffset) > 22) {
                this.scrollOffset = 0;
                this.selectedIndex = !this.scrollForward ? (this.selectedIndex - 1 + Strings.menuTitles.length) % Strings.menuTitles.length : (this.selectedIndex + 1) % Strings.menuTitles.length;
                this.scrollingMenu = false;
            }
        }

    }

    /**
     * Draws the track description panel below the preview, with scroll pointers. On 208 pixels the
     * panel is at x 13, y 136 and measures 182 by 47. The description is laid out through Font2
     * only when animCounter's buffer is empty, so the layout is reused on later frames.
     */
    public final void drawMenuPanel(final Graphics g) {
        final int x = this.width >> 4;
        // 208 * 7 / 12 is 121 after integer division, so the panel top is 136.
        final int y = 15 + (this.height * 7 / 12);
        final int width = (this.width * 7) / 8;
        final int height = (this.height - 20 >> 2);
        g.setColor(0xFFFFFF);
        g.fillRoundRect(x, y, width, height, 10, 10);
        g.setColor(0xCCE8EA);
        g.drawRoundRect(x, y, width, height, 10, 10);

        short[] buffer;
        // Layout happens once per buffer slot; setScreen's Font2.reset or a new animCounter value
        // forces a new layout.
        if ((buffer = Font2.getBuffer(this.animCounter)) == null) {
            final int x2 = x;
            final int y2 = y + 8;
            final int n7 = width - 4;
            final int n8 = height - 16;
            final int n9 = n7 / 2;
            final Font2 font2 = this.smallFont;
            Font2.layoutText(Strings.trackDescriptions[this.selectedIndex], x2, y2, n7, n8, n9, 0, 2049, 2, 0, 10000, font2, false);
            buffer = Font2.getBuffer(this.animCounter);
        }
        buffer[11] = 1;
        Font2.draw(g, this.animCounter);
        g.setClip(0, 0, this.width, this.height);
        if (this.arrowPointer == null) {
            this.arrowPointer = new Sprite2("arrow_p", -1);
        }
        // A status of 1 draws the up pointer, 2 the down pointer and 3 both.
        if (Font2.getStatus(this.animCounter) == 1) {
            this.arrowPointer.drawFrame(g, this.width >> 1, y + 6, POINTER_UP);
        } else if (Font2.getStatus(this.animCounter) == 2) {
            this.arrowPointer.drawFrame(g, this.width >> 1, y + height - 6, POINTER_DOWN);
        } else if (Font2.getStatus(this.animCounter) == 3) {
            this.arrowPointer.drawFrame(g, this.width >> 1, y + 6, POINTER_UP);
            this.arrowPointer.drawFrame(g, this.width >> 1, y + height - 6, POINTER_DOWN);
        }
    }

    /**
     * Draws four damage rows for the selected car, each made of a label, a bar image and grey
     * segments. A value v greys segments 2v to 9, each 9 pixels apart; for v = 3 that is four
     * segments, the first 55 pixels from the row start. While itemDragging is set, the rows slide
     * in one after another.
     */
    public final void drawFrame(final Graphics g) {
        if (this.snowImage == null) {
            this.snowImage = this.loadImage("xuecao");
        }
        // Order of rows: engine, body, tyres, suspension, labelled by damageLabels 1 to 4.
        final int[] array = {this.profile.engineDamage[this.selectedIndex], this.profile.bodyDamage[this.selectedIndex], this.profile.tireDamage[this.selectedIndex], this.profile.suspDamage[this.selectedIndex]};
        // Derived layout on 208 pixels: height is 208 / 5 - 21 = 20 and column is 41, so the
        // labels sit at y 41, 62, 83 and 104.
        final int height = this.height / 5 - 21;
        final int column = this.width / 5;
        final int n3 = 9;
        final int n4 = this.slotX0 - 100;
        final int n5 = this.slotX1 - 100;
        final int n6 = this.slotX2 - 100;
        final int n7 = this.slotX3 - 100;
        // while sliding in, each row moves from the left until it reaches the column
        if (this.itemDragging) {
            // Each row starts at slot 0 - 100 = -100 and moves 80 per frame: -100, then -20, then
            // 60. At 60 it has passed column 41, so it is drawn there and the next row starts
            // moving in the same frame.
            if (n4 < column) {
                this.blackFont.drawText(g, n4, height + 21, Strings.damageLabels[1], 2, -2);
                g.drawImage(this.snowImage, n4, 25 + height + 12, 0);
                // A value of 5 or more draws no grey segments.
                for (int i = 0; i < 10 - array[0] * 2; ++i) {
                    g.setColor(0xA2ADBA);
                    g.fillRect(n4 + (array[0] * 2 + i) * n3 + 0 + 1, (height + 25 + 12) + 1, n3 - 1, 3);
                }
                // Only the row still moving advances; rows that have arrived are drawn at column.
                this.slotX0 += 80;
            } else {
                this.blackFont.drawText(g, column, height + 21, Strings.damageLabels[1], 2, -2);
                g.drawImage(this.snowImage, column, 25 + height + 12, 0);
                for (int j = 0; j < 10 - array[0] * 2; ++j) {
                    g.setColor(0xA2ADBA);
                    g.fillRect(column + (array[0] * 2 + j) * n3 + 0 + 1, (height + 25 + 12) + 1, n3 - 1, 3);
                }
                if (n5 < column) {
                    this.blackFont.drawText(g, n5, height + 42, Strings.damageLabels[2], 2, -2);
                    g.drawImage(this.snowImage, n5, 50 + height + 8, 0);
                    for (int k = 0; k < 10 - array[1] * 2; ++k) {
                        g.setColor(0xA2ADBA);
                        g.fillRect(n5 + (array[1] * 2 + k) * n3 + 0 + 1, (height + 50 + 8) + 1, n3 - 1, 3);
                    }
                    this.slotX1 += 80;
                } else {
                    this.blackFont.drawText(g, column, height + 42, Strings.damageLabels[2], 2, -2);
                    g.drawImage(this.snowImage, column, 50 + height + 8, 0);
                    for (int l = 0; l < 10 - array[1] * 2; ++l) {
                        g.setColor(0xA2ADBA);
                        g.fillRect(column + (array[1] * 2 + l) * n3 + 0 + 1, (height + 50 + 8) + 1, n3 - 1, 3);
                    }
                    if (n6 < column) {
                        this.blackFont.drawText(g, n6, height + 63, Strings.damageLabels[3], 2, -2);
                        g.drawImage(this.snowImage, n6, 75 + height + 4, 0);
                        for (int n8 = 0; n8 < 10 - array[2] * 2; ++n8) {
                            g.setColor(0xA2ADBA);
                            g.fillRect(n6 + (array[2] * 2 + n8) * n3 + 0 + 1, (height + 75 + 4) + 1, n3 - 1, 3);
                        }
                        this.slotX2 += 80;
                    } else {
                        this.blackFont.drawText(g, column, height + 63, Strings.damageLabels[3], 2, -2);
                        g.drawImage(this.snowImage, column, 75 + height + 4, 0);
                        for (int n9 = 0; n9 < 10 - array[2] * 2; ++n9) {
                            g.setColor(0xA2ADBA);
                            g.fillRect(column + (array[2] * 2 + n9) * n3 + 0 + 1, (height + 75 + 4) + 1, n3 - 1, 3);
                        }
                        if (n7 < column) {
                            this.blackFont.drawText(g, n7, height + 84, Strings.damageLabels[4], 2, -2);
                            g.drawImage(this.snowImage, n7, 100 + height, 0);
                            for (int n10 = 0; n10 < 10 - array[3] * 2; ++n10) {
                                g.setColor(0xA2ADBA);
                                g.fillRect(n7 + (array[3] * 2 + n10) * n3 + 0 + 1, (height + 100) + 1, n3 - 1, 3);
                            }
                            this.slotX3 += 80;
                        } else {
                            this.blackFont.drawText(g, column, height + 84, Strings.damageLabels[4], 2, -2);
                            g.drawImage(this.snowImage, column, 100 + height, 0);
                            for (int n11 = 0; n11 < 10 - array[3] * 2; ++n11) {
                                g.setColor(0xA2ADBA);
                                g.fillRect(column + (array[3] * 2 + n11) * n3 + 0 + 1, (height + 100) + 1, n3 - 1, 3);
                            }
                            // When the last row arrives, every slot and the flag reset, and the
                            // car screen reads its keys again.
                            this.slotX3 = 0;
                            this.slotX2 = 0;
                            this.slotX1 = 0;
                            this.slotX0 = 0;
                            this.resetCounter = 0;
                            this.itemDragging = false;
                        }
                    }
                }
            }
        } else {
            // With no slide running, all four rows are drawn at column.
            this.blackFont.drawText(g, column, height + 21, Strings.damageLabels[1], 2, -2);
            g.drawImage(this.snowImage, column, 25 + height + 12, 0);
            for (int n12 = 0; n12 < 10 - array[0] * 2; ++n12) {
                g.setColor(0xA2ADBA);
                g.fillRect(column + (array[0] * 2 + n12) * n3 + 1, (height + 25 + 12) + 1, n3 - 1, 3);
            }
            this.blackFont.drawText(g, column, height + 42, Strings.damageLabels[2], 2, -2);
            g.drawImage(this.snowImage, column, 50 + height + 8, 0);
            for (int n13 = 0; n13 < 10 - array[1] * 2; ++n13) {
                g.setColor(0xA2ADBA);
                g.fillRect(column + (array[1] * 2 + n13) * n3 + 1, (height + 50 + 8) + 1, n3 - 1, 3);
            }
            this.blackFont.drawText(g, column, height + 63, Strings.damageLabels[3], 2, -2);
            g.drawImage(this.snowImage, column, 75 + height + 4, 0);
            for (int n14 = 0; n14 < 10 - array[2] * 2; ++n14) {
                g.setColor(0xA2ADBA);
                g.fillRect(column + (array[2] * 2 + n14) * n3 + 1, (height + 75 + 4) + 1, n3 - 1, 3);
            }
            this.blackFont.drawText(g, column, height + 84, Strings.damageLabels[4], 2, -2);
            g.drawImage(this.snowImage, column, 100 + height, 0);
            for (int n15 = 0; n15 < 10 - array[3] * 2; ++n15) {
                g.setColor(0xA2ADBA);
                g.fillRect(column + (array[3] * 2 + n15) * n3 + 1, (height + 100) + 1, n3 - 1, 3);
            }
        }

    }

    /**
     * Picks the scenery by substring of the selected track's background name: "beach", "city" or
     * "jungle". Each branch loads its image on demand and nulls the other two. A name matching
     * none draws nothing; a name matching several draws each in turn and keeps the last one
     * loaded.
     */
    public final void drawScenery(final Graphics g, final int n, final int n2) {
        if (this.profile.trackBackgrounds[this.selectedIndex].indexOf("beach") != -1) {
            if (this.beachImage == null) {
                this.beachImage = this.loadImage("beach");
            }
            g.drawImage(this.beachImage, n, n2, 0);
            // Dropping the unused scenery images keeps at most one in memory.
            this.cityImage = null;
            this.forestImage = null;
        }
        if (this.profile.trackBackgrounds[this.selectedIndex].indexOf("city") != -1) {
            if (this.cityImage == null) {
                this.cityImage = this.loadImage("city");
            }
            g.drawImage(this.cityImage, n, n2, 0);
            this.beachImage = null;
            this.forestImage = null;
        }
        if (this.profile.trackBackgrounds[this.selectedIndex].indexOf("jungle") != -1) {
            if (this.forestImage == null) {
                this.forestImage = this.loadImage("forest");
            }
            g.drawImage(this.forestImage, n, n2, 0);
            this.beachImage = null;
            this.cityImage = null;
        }
    }

    /**
     * Draws the car (kind 0) or track (kind 1) selection screen: title, name, preview, lock
     * overlay and side arrows. The car screen then adds the damage rows and the track screen adds
     * the description panel. Missing previews are loaded as "car" + index or "track" + index
     * through ResourceLoader.
     */
    public final void drawCarSelect(final Graphics g, final String s, final Image[] array, final String[] a, final int kind) {
        if (this.blackFont == null) {
            if (this.currentLang.equals("ru")) {
                this.blackFont = new Font2("rusblackfont", "rusblackfont", -1);
            } else {
                this.blackFont = new Font2("blackfont", "blackfont", -1);
            }
        }

        this.blackFont.drawText(g, 5, 20, s, 0x1002, -2);

        // The track screen animates a change in two halves of 20 pixels per frame. The scenery and
        // name slide out to the left, the selection changes, and the new ones enter from x = -104.
        if (kind == 1) {

            if (this.scrollingLeft) {

                // scrollStep is incremented in the name's x expression, so the scenery uses the
                // value before the increment and the name the one after.
                this.drawScenery(g, -this.scrollStep * 20, 25);
                this.blackFont.drawText(g, -this.scrollStep++ * 20, 25, a[this.selectedIndex], 2, -2);
                // The first half ends when 20 * scrollStep exceeds 104, which is after step 6
                // (120).
                if (this.scrollStep * 20 > this.width / 2) {
                    // The old preview is dropped before the index moves, so only the new track's
                    // image is loaded next.
                    if (this.scrollDirection == 0) {
                        this.trackImages[this.selectedIndex] = null;
                        this.selectedIndex = (this.selectedIndex - 1 + this.profile.trackCount) % this.profile.trackCount;
                    } else if (this.scrollDirection == 1) {
                        this.trackImages[this.selectedIndex] = null;
                        this.selectedIndex = (this.selectedIndex + 1) % this.profile.trackCount;
                    }
                    // The slide switches to its second half, and the Font2 slot changes so that
                    // the new description is laid out afresh.
                    this.scrollingLeft = false;
                    this.scrollingRight = true;
                    this.scrollStep = 0;
                    // A new animCounter value gives the next description its own empty Font2
                    // buffer.
                    ++this.animCounter;
                }

            } else if (this.scrollingRight) {
                // The second half draws from -104 + 20 * step. It ends when that passes 0, at step
                // 6, which gives x = 16.
                this.drawScenery(g, -this.width / 2 + this.scrollStep++ * 20, 25);
                this.blackFont.drawText(g, -this.width / 2 + this.scrollStep * 20, 25, a[this.selectedIndex], 2, -2);

                if (-this.width / 2 + this.scrollStep * 20 > 0) {
                    this.scrollingRight = false;
                    this.scrollStep = 0;
                }
            } else {
                // With no slide running, the scenery sits at x 0 and the name is clipped to the
                // width plus 20.
                this.drawScenery(g, 0, 25);
                this.blackFont.drawTextClipped(g, 5, 25, a[this.selectedIndex], 2, 0, 0, this.width + 20, this.height, -2);
            }
        }

        if (kind == 0) {
            this.blackFont.drawText(g, this.width >> 4, 25, a[this.selectedIndex], 2, -1);
        }

        // The preview loads only when its slot is empty; the move handlers null the previous slot.
        if (array[this.selectedIndex] == null) {
            if (kind == 0) {
                array[this.selectedIndex] = ResourceLoader.loadImage("car" + this.selectedIndex);
            } else if (kind == 1) {
                array[this.selectedIndex] = ResourceLoader.loadImage("track" + this.selectedIndex);
            }
        }

        final int imageWidth = array[this.selectedIndex].getWidth();
        final int imageHeight = array[this.selectedIndex].getHeight();

        // The car preview is centred around three quarters of the height (156); the track preview
        // is near the top third.
        if (kind == 0) {
            g.drawImage(array[this.selectedIndex], this.width - imageWidth >> 1, this.height * 3 / 4 - (imageHeight >> 1), 0);
        } else if (kind == 1) {
            g.drawImage(array[this.selectedIndex], this.width - imageWidth >> 1, this.height / 3 - (imageHeight >> 2) + 6, 0);
        }

        // lock overlay for cars or tracks that are not yet unlocked
        if (kind == 0) {
            g.setClip(0, 0, this.width, this.height);
            // A lock flag of 1 draws the padlock centred at y 156 for cars. Tracks use (208 >> 3)
            // * 3 = 78.
            if (this.profile.carLocked[this.selectedIndex] == 1) {

                if (this.lockImage == null) {
                    this.lockImage = this.loadImage("suo");
                }
                final int lockWidth = this.lockImage.getWidth();
                g.drawImage(this.lockImage, this.width - lockWidth >> 1, this.height * 3 >> 2, Graphics.TOP | Graphics.LEFT);
            }
        } else if (kind == 1) {
            g.setClip(0, 0, this.width, this.height);
            if (this.profile.trackLocked[this.selectedIndex] == 1) {

                if (this.lockImage == null) {
                    this.lockImage = this.loadImage("suo");
                }
                final int lockWidth = this.lockImage.getWidth();
                g.drawImage(this.lockImage, this.width - lockWidth >> 1, (this.height >> 3) * 3, Graphics.TOP | Graphics.LEFT);
            }
        }

        // The arrows sit at x 26 and x 182, at the height of the preview.
        if (kind == 0) {
            this.drawArrows(g, this.width >> 3, this.height * 3 >> 2, kind);
        } else {
            this.drawArrows(g, this.width >> 3, (this.height >> 3) * 3, kind);
        }

        // Only the car screen shows damage rows, and only the track screen shows the description
        // panel.
        if (kind == 0) {
            this.drawFrame(g);
            return;
        }
        if (kind == 1) {
            this.drawMenuPanel(g);
        }
    }

    /**
     * Draws both side arrows from the shared sprite. A side whose moving flag is set plays the
     * animation until the sprite reports finished, then calls setFrame(-1) and clears its flag.
     * Otherwise the side shows its fixed frame. Because the sprite is shared, the car screen
     * starts only one direction at a time. x is the left arrow's position; the right arrow mirrors
     * it at width - x.
     */
    public final void drawArrows(Graphics g, int x, int y, int kind) {
        if (this.arrowSprite == null) {
            this.arrowSprite = new Sprite2("arrow0", -1);
        }

        // While the animation plays, the sprite draws its current frame; setFrame(-1) afterwards
        // returns it to an idle state.
        if (this.leftMoving) {
            if (!this.arrowSprite.finished) {

                this.arrowSprite.draw(g, x, y);
            } else {
                this.arrowSprite.setFrame(-1);
                this.leftMoving = false;
            }

        } else {
            // The fixed frame for the left side is 1 and for the right side 0.
            this.arrowSprite.drawFrame(g, x, y, this.leftArrowFrame);
        }

        if (this.rightMoving) {
            if (!this.arrowSprite.finished) {
                this.arrowSprite.draw(g, this.width - x, y);
            } else {
                this.arrowSprite.setFrame(-1);
                this.rightMoving = false;
            }

        } else {
            this.arrowSprite.drawFrame(g, this.width - x, y, this.rightArrowFrame);
        }
    }

    /**
     * Draws the cup list. It shows the cup name, one row per track with thumbnail, lock, title,
     * best time and cup frame, then a bottom bar showing progress toward each locked unlock
     * target. tracks may have at most three entries, one per cupSprites slot.
     */
    public final void drawRaceList(final Graphics g, final String title, final String[] names, final int[] stars, final int[] lockedFlags, final String[] tracks, final String[] targets, final int[] thresholds, final int[] types) {
        this.loadFonts();
        // The three sprites are copies of one loaded sprite, so each row can keep its own frame.
        if (this.cupSprites == null) {
            this.cupSprites = new Sprite2[3];
            this.cupSprites[0] = new Sprite2("cup", -1);
            this.cupSprites[1] = new Sprite2(this.cupSprites[0]);
            this.cupSprites[2] = new Sprite2(this.cupSprites[0]);
        }
        if (this.trackSprite == null) {
            this.trackSprite = new Sprite2("track", -1);
        }
        if (this.lockImage == null) {
            this.lockImage = this.loadImage("suo");
        }
        if (this.smallCarImage == null) {
            this.smallCarImage = this.loadImage("smallcar");
        }
        if (this.smallFlagImage == null) {
            this.smallFlagImage = this.loadImage("smallflag");
        }
        // Lock state of the selected cup as a whole; 1 locks every row.
        final int locked = lockedFlags[this.selectedIndex];
        if (this.blackFont == null) {
            if (this.currentLang.equals("ru")) {
                this.blackFont = new Font2("rusblackfont", "rusblackfont", -1);
            } else {
                this.blackFont = new Font2("blackfont", "blackfont", -1);
            }
        }
        this.blackFont.drawText(g, 5, 20, title, 0x1002, -2);
        this.smallFont.drawText(g, this.width >> 1, 25, names[this.selectedIndex], 1, 0);
        // Rows start at 208 / 8 + 20 = 46 and are 208 * 3 / 16 = 39 apart, giving y 46, 85 and
        // 124.
        final int top = (this.height >> 3) + 20;
        final int rowHeight = this.height * 3 >> 4;
        for (int row = 0; row < tracks.length; ++row) {
            // The row's track key is turned into a profile index, which selects its thumbnail
            // frame, title and best time.
            final int trackIndex = this.profile.trackIndex(tracks[row]);
            final String trackTitle = Strings.trackTitles[trackIndex];
            this.trackSprite.drawFrame(g, (this.width >> 3) + 5, top + rowHeight * row + 12, trackIndex);
            // carIndex is the cup being played, activeIndex is the one reported by
            // progressCarIndex, and stage is the current track's position in the cup.
            final int carIndex = this.profile.carIndex(this.profile.currentCar);
            final int activeIndex = this.profile.progressCarIndex();
            final int stage = this.profile.stageIndex(this.profile.currentCar, this.profile.currentTrack);
            // A row shows the padlock when the cup is locked, or when carDone is 1 and the row
            // lies beyond the reached stage of the active cup. It also does so for any row after
            // the first of another cup while carDone is 1.
            if (locked == 1 || this.profile.carDone[this.selectedIndex] == 1 && carIndex == activeIndex && row > stage
                    || this.profile.carDone[this.selectedIndex] == 1 && carIndex != activeIndex && row > 0) {
                g.drawImage(this.lockImage, this.width >> 3, top + rowHeight * row, 0);
            }
            // The row to race next is highlighted: the first row of a cup that is not current, or
            // the stage row of the current cup.
            if (locked == 0 && (carIndex != this.selectedIndex && row == 0 || carIndex == this.selectedIndex && row == stage)) {
                this.mediumFont.drawText(g, this.width / 3 - 15 + 10, top + rowHeight * row, trackTitle, 2, 0);
            } else {
                this.smallFont.drawText(g, this.width / 3 - 15 + 10, top + rowHeight * row, trackTitle, 2, 0);
            }
            // formatTime gives MM:SS:hh, and the leading spaces indent it under the title.
            this.blackFont.drawText(g, this.width / 3 - 15, top + rowHeight * row + 17,
                    "   " + this.formatTime(this.profile.bestTime[trackIndex]), 2, -2);
            // The cup frame is the stored star value, which is rank minus one from updateResults
            // or 3 after a restart.
            this.cupSprites[row].setFrame(stars[row]);
            this.cupSprites[row].draw(g, (this.width * 7 >> 3) + 10, top + 30 + rowHeight * row);
        }
        // barY = 208 - 16 - 14 - 5 + 3 = 176, and the bar is drawn from y 159, 28 pixels tall.
        final int barY = this.height - 16 - 14 - 5 + 3;
        // Four strips of 7 pixels, the top strip in 0xFAFCFD.
        this.fillGradientRect(g, 0, barY - 14 - 3, this.width, 28, 0xC1E0E6, 0xFAFCFD, 4);
        g.setColor(0xFFFFF6);
        g.drawRect(0, barY - 14 - 4, 207, 30);
        g.setColor(0xF0FF00);
        g.drawRect(1, barY - 14 - 3, 205, 28);
        this.drawArrows(g, (this.width * 3 >> 5) - 6, barY - 2, 2);
        this.drawArrows(g, (this.width * 3 >> 5) - 6, barY - 2, 2);
        // Only targets that are still locked are shown. Progress is the selected cup's points over
        // the event threshold, for example "12/30".
        for (int i = 0; i < targets.length; ++i) {
            // Type 0 targets are cars, shown by the car icon at x 26; type 1 targets are cups,
            // shown by the flag icon at x 106.
            if (types[i] == 0 && this.profile.carLocked[this.profile.modelIndex(targets[i])] == 1) {
                final int x = this.width / 6 - 8;
                final int y = barY;
                final int imageWidth = this.smallCarImage.getWidth();
                final int imageHeight = this.smallCarImage.getHeight();
                g.drawImage(this.smallCarImage, x, y - imageHeight / 2, 0);
                this.smallFont.drawText(g, x + imageWidth, y - imageHeight / 4,
                        "" + this.profile.carProgress[this.selectedIndex] + "/" + thresholds[i], 2, 0);
            }
            // Cup targets check stageLocked through carIndex; car targets check carLocked through
            // modelIndex.
            if (types[i] == 1 && this.profile.stageLocked[this.profile.carIndex(targets[i])] == 1) {
                final int x = (this.width >> 1) + 2;
                final int y = barY;
                final int imageWidth = this.smallFlagImage.getWidth();
                final int imageHeight = this.smallFlagImage.getHeight();
                g.drawImage(this.smallFlagImage, x, y - imageHeight / 2 - 1, 0);
                this.smallFont.drawText(g, x + imageWidth, y - imageHeight / 4,
                        "" + this.profile.carProgress[this.selectedIndex] + "/" + thresholds[i], 2, 0);
            }
        }
    }

    /**
     * Draws a title and list centred vertically in areaHeight, 17 pixels per row, with the title
     * counting as a row. For example, four items with a title in 104 pixels start at top + (104 -
     * 85) / 2 = top + 9. When toggles is set, rows 0 and 1 show a label with ON/OFF choices.
     */
    public final void drawMenuItems(final Graphics g, final String title, final String[] items, final boolean toggles, final Font2 font, final int top, final int areaHeight) {
        g.setClip(0, 0, this.width, this.height);
        int y;
        // The title takes one row of the centred block, so it is counted before dividing.
        if (title != null) {
            y = top + (areaHeight - (items.length + 1) * 17) / 2;
        } else {
            y = top + (areaHeight - items.length * 17) / 2;
        }
        if (title != null) {
            font.drawTextAligned(g, this.width / 2, y, title, 1);
            y += 17;
        }
        int labelX;
        int slashX;
        int offX;
        // For "ru" and "tr" the label column moves 5 pixels left and the choice columns 5 pixels
        // right, which leaves room for longer words.
        if (!this.currentLang.equals("ru") && !this.currentLang.equals("tr")) {
            labelX = this.width >> 1;
            slashX = labelX + 30;
            offX = slashX + 5;
        } else {
            labelX = (this.width >> 1) - 5;
            slashX = labelX + 30 + 5;
            offX = slashX + 5;
        }
        for (int i = 0; i < items.length; ++i) {
            if (this.selectedIndex == i) {
                // On the selected toggle row, the active choice is drawn in mediumFont. Row 0
                // follows AudioControl.soundOn and row 1 follows hardMode.
                if (toggles) {
                    if (i <= 1) {
                        font.drawText(g, slashX, y, "/", 2, 0);
                        font.drawTextAligned(g, labelX, y, items[i], 4);
                    }
                    // With sound on, ON is drawn in mediumFont and OFF in the plain font; with
                    // sound off it is the other way round.
                    if (this.selectedIndex == 0) {
                        if (AudioControl.soundOn) {
                            this.mediumFont.drawText(g, slashX, y, Strings.onLabel, 4, 0);
                            font.drawText(g, offX, y, Strings.offLabel, 2, 0);
                        } else {
                            font.drawText(g, slashX, y, Strings.onLabel, 4, 0);
                            this.mediumFont.drawText(g, offX, y, Strings.offLabel, 2, 0);
                        }
                    }
                    if (this.selectedIndex == 1) {
                        if (this.hardMode) {
                            this.mediumFont.drawText(g, slashX, y, Strings.onLabel, 4, 0);
                            font.drawText(g, offX, y, Strings.offLabel, 2, 0);
                        } else {
                            font.drawText(g, slashX, y, Strings.onLabel, 4, 0);
                            this.mediumFont.drawText(g, offX, y, Strings.offLabel, 2, 0);
                        }
                    }
                    // Rows 2 and 3 of the toggle list are plain actions and are only highlighted
                    // by mediumFont.
                    if (this.selectedIndex == 2) {
                        this.mediumFont.drawText(g, this.width / 2, y, items[this.selectedIndex], 1, 0);
                    }
                    if (this.selectedIndex == 3) {
                        this.mediumFont.drawText(g, this.width / 2, y, items[this.selectedIndex], 1, 0);
                    }
                } else {
                    this.mediumFont.drawText(g, this.width / 2, y, items[i], 1, 0);
                }
            } else if (toggles) {
                if (i <= 1) {
                    font.drawText(g, slashX, y, "/", 2, 0);
                    font.drawTextAligned(g, labelX, y, items[i], 4);
                    font.drawText(g, slashX, y, Strings.onLabel, 4, 0);
                    font.drawText(g, offX, y, Strings.offLabel, 2, 0);
                } else {
                    font.drawText(g, this.width >> 1, y, items[i], 1, 0);
                }
            } else {
                font.drawTextAligned(g, this.width >> 1, y, items[i], 1);
            }
            y += 17;
        }
    }

    /**
     * Lists a cup's tracks and then its unlock targets in centred rows 24 pixels apart. The
     * current track is highlighted. Targets show the profile's total points over each threshold.
     * The first row sits 48 pixels below the title; for a clip of 208 with three tracks, the title
     * y is (208 - 144) * 2 / 3 = 42.
     */
    public final void drawCupSummary(final Graphics g, final String title, final String[] tracks, final String[] targets, final int[] thresholds, final int[] types) {
        // The block height counts the title and spacing as three extra 24-pixel rows.
        final int y = (g.getClipHeight() - 24 * (tracks.length + 3)) * 2 / 3;
        this.smallFont.drawTextAligned(g, g.getClipWidth() / 2, y, title, 1);
        int rowY = y + 48;
        for (int i = 0; i < tracks.length; ++i) {
            if (this.profile.currentTrack.equals(tracks[i])) {
                this.mediumFont.drawTextAligned(g, g.getClipWidth() / 2, rowY, this.profile.trackTitle(tracks[i]), 1);
            } else {
                this.smallFont.drawTextAligned(g, g.getClipWidth() / 2, rowY, this.profile.trackTitle(tracks[i]), 1);
            }
            rowY += 24;
        }
        // Type 0 targets print the car's model name; type 1 targets print the key as it stands.
        for (int i = 0; i < targets.length; ++i) {
            if (types[i] == 0) {
                this.smallFont.drawTextAligned(g, g.getClipWidth() / 2, rowY,
                        this.profile.modelName(targets[i]) + "  " + this.profile.totalPoints + "/" + thresholds[i], 1);
            }
            if (types[i] == 1) {
                this.smallFont.drawTextAligned(g, g.getClipWidth() / 2, rowY,
                        targets[i] + "  " + this.profile.totalPoints + "/" + thresholds[i], 1);
            }
            rowY += 24;
        }
    }

    /**
     * Returns ":" unless the label already ends with one, so localized labels get exactly one
     * colon. An empty label yields ":".
     */
    private String colonSuffix(final String s) {
        if (s.indexOf(":", s.length() - 1) != -1) {
            return "";
        }
        return ":";
    }

    /**
     * Records the finished race and builds infoRows for the results table, once per entry to
     * screen 11. Mode 0 stores the best lap and lists every lap. Mode 2 keeps the longest
     * distance. Mode 1 adds points, moves the cup to its next track, and after the last track
     * applies rewards and opens the reward message. The profile is saved in every case.
     */
    public final void updateResults(final Graphics g) {
        if (this.resultsPending) {
            // Mode 0: rank, every lap time and the track's best lap.
            if (this.mode == 0) {
                // Rank is stored zero-based here and printed as rank again in the table.
                final int position = RaceCanvas.playerRank - 1;
                final int trackIndex = this.profile.trackIndex(this.trackName);
                final int laps;
                final int[] a = new int[laps = this.profile.trackLaps[trackIndex]];
                for (int i = 0; i < laps; ++i) {
                    a[i] = RaceCanvas.lapTimes[i];
                }
                // A best time of 0 means none yet, so the first lap seeds it before the loop keeps
                // the minimum.
                if (this.profile.bestTime[trackIndex] == 0) {
                    this.profile.bestTime[trackIndex] = a[0];
                }
                for (int j = 0; j < a.length; ++j) {
                    if (a[j] < this.profile.bestTime[trackIndex]) {
                        this.profile.bestTime[trackIndex] = a[j];
                    }
                }
                // Table size is title, rank, one row per lap and best: 6 rows for 3 laps.
                this.infoRows = new String[3 + laps][2];

                this.infoRows[0][0] = Strings.trackTitles[trackIndex];
                this.infoRows[0][1] = "";
                this.infoRows[1][0] = Strings.levelLabel + this.colonSuffix(Strings.levelLabel);
                this.infoRows[1][1] = "" + (position + 1);
                // Lap rows are labelled stageLabel 1 to laps, and each shows its formatted time.
                for (int stage = 1; stage <= laps; ++stage) {
                    this.infoRows[stage + 1][0] = Strings.stageLabel + stage + this.colonSuffix(Strings.stageLabel);
                    this.infoRows[stage + 1][1] = this.formatTime(a[stage - 1]);
                }
                this.infoRows[laps + 2][0] = Strings.bestLabel + this.colonSuffix(Strings.bestLabel);
                this.infoRows[laps + 2][1] = this.formatTime(this.profile.bestTime[trackIndex]);
            } else if (this.mode == 2) {
                final int trackIndex = this.profile.trackIndex(this.trackName);
                final int distance;
                // RaceCanvas.lapTime holds the distance in this mode and is compared with
                // bestDistance.
                if ((distance = RaceCanvas.lapTime) > this.profile.bestDistance[trackIndex]) {
                    this.profile.bestDistance[trackIndex] = distance;
                }
                // One decimal of kilometres from a value read in thousandths; for example, 12345
                // gives "12.3KM". drawTable recognises the KM suffix.
                final String string = "" + distance / 1000 + "." + distance / 100 % 10 + "KM";
                final String string2 = "" + this.profile.bestDistance[trackIndex] / 1000 + "." + this.profile.bestDistance[trackIndex] / 100 % 10 + "KM";
                this.infoRows = new String[5][2];
                this.infoRows[0][0] = Strings.trackTitles[trackIndex];
                this.infoRows[0][1] = "";
                this.infoRows[1][0] = Strings.playerLabel + this.colonSuffix(Strings.playerLabel);
                this.infoRows[1][1] = this.profile.playerName.toUpperCase();
                this.infoRows[2][0] = Strings.timeLabelFinal + this.colonSuffix(Strings.timeLabelFinal);
                this.infoRows[2][1] = this.formatTime(RaceCanvas.finalTime);
                this.infoRows[3][0] = Strings.distanceLabel + this.colonSuffix(Strings.distanceLabel);
                this.infoRows[3][1] = string;
                this.infoRows[4][0] = Strings.bestDistLabel + this.colonSuffix(Strings.bestDistLabel);
                this.infoRows[4][1] = string2;
            } else if (this.mode == 1) {
                final int n7 = RaceCanvas.playerRank - 1;
                final int carIndex = this.profile.carIndex(this.profile.currentCar);
                final int position = this.profile.trackPosition(this.profile.currentTrack, carIndex);
                // Points come from the cup's stagePoints table at zero-based rank n7, so the rank
                // must be within that table's length.
                this.profile.carProgress[carIndex] += this.profile.stagePoints[carIndex][n7];
                // The stored star value is the zero-based rank, which the cup list draws as the
                // cup frame.
                this.profile.trackStars[carIndex][position] = n7;
                final int j = this.profile.trackIndex(this.trackName);
                final int laps;
                final int[] a = new int[laps = this.profile.trackLaps[j]];
                for (int k = 0; k < laps; ++k) {
                    a[k] = RaceCanvas.lapTimes[k];
                }
                // 180000 ms (three minutes) is the starting ceiling, so a race with no faster lap
                // reports "03:00:00" as its best lap. A stored best time of 0 is none yet.
                int n9 = 180000;
                for (int i = 0; i < a.length; ++i) {
                    if (a[i] < this.profile.bestTime[j] || this.profile.bestTime[j] == 0) {
                        this.profile.bestTime[j] = a[i];
                    }
                    if (a[i] < n9) {
                        n9 = a[i];
                    }
                }
                this.infoRows = new String[5][2];
                this.infoRows[0][0] = Strings.trackTitles[j];
                this.infoRows[0][1] = "";

                this.infoRows[1][0] = Strings.playerLabel + this.colonSuffix(Strings.playerLabel);
                this.infoRows[1][1] = this.profile.playerName.toUpperCase();

                this.infoRows[2][0] = Strings.levelLabel + this.colonSuffix(Strings.levelLabel);
                this.infoRows[2][1] = "" + (n7 + 1);

                this.infoRows[3][0] = Strings.pointsLabel + this.colonSuffix(Strings.pointsLabel);
                this.infoRows[3][1] = "" + this.profile.stagePoints[carIndex][n7];

                this.infoRows[4][0] = Strings.bestTimeLabel + this.colonSuffix(Strings.bestTimeLabel);
                this.infoRows[4][1] = this.formatTime(n9);
                // Positions 0 and 1 advance to the next track of the cup; after the third track
                // the cup is complete.
                if (position < 2) {
                    this.profile.currentTrack = this.profile.carTracks[carIndex][position + 1];
                } else {
                    // A completed cup gets carDone 0, which makes confirming it on the cup list
                    // ask for a restart.
                    this.profile.carDone[carIndex] = 0;
                    this.ensureHints();
                    if (this.mode == 1) {
                        String string3 = "";
                        // The message joins the unlocked car, unlocked cup and unlocked tracks,
                        // separated by "~ ~". Tracks are listed only when a cup was unlocked.
                        if (this.itemKey != null || this.partKey != null) {
                            if (this.itemKey != null) {
                                string3 = this.templateText(Strings.templateItem, '*', this.itemLabel);
                            }
                            if (this.partKey != null) {
                                if (this.itemKey == null) {
                                    string3 = string3 + this.templateText(Strings.templatePart, '*', this.partLabel);
                                } else {
                                    // "~ ~" separates the car line from the cup line when both
                                    // were unlocked.
                                    string3 = string3 + "~ ~" + this.templateText(Strings.templatePart, '*', this.partLabel);
                                }
                                if (this.pendingItems != null) {
                                    final String[] splitQuoted = StringUtil.split(this.pendingItems, ',');
                                    for (int k = 0; k < splitQuoted.length; ++k) {
                                        string3 = string3 + "~ ~" + this.templateText(Strings.templateCrash, '*', splitQuoted[k]);
                                    }
                                }
                            }
                            // The message box grows to width * 3 / 8 = 78 pixels and then shows
                            // the text.
                            this.showMessage(string3, this.width >> 1, this.height >> 1, this.width * 3 >> 3, this.width * 3 >> 3);
                            if (this.transitionState < 0) {
                                this.drawTransition(g, 0);
                            }
                        }
                    }
                }
            }
            // Saving happens in every mode, before the flag clears, so a result is stored even
            // when the player quits from the results screen.
            ResourceLoader.save("RALLY_DATA", this.profile.serialize());
            this.resultsPending = false;
        }
    }

    /**
     * Fixed width shared by dialogs and tables, 168 of the 208 pixels. Half of it, 84, sizes the
     * cup list's choice dialogs.
     */
    public final int drawHeight() {
        return 168;
    }

    /**
     * Draws a 168-pixel dialog: a 17-pixel blue title bar, a white body of bodyHeight and a
     * 17-pixel blue footer, centred on the screen. It records contentTop and dialogBottom for
     * later drawing. It can draw side pointers, scroll pointers from Font2 status and a message
     * laid out in the body. Fonts are loaded first because the title uses tinyFont.
     */
    public final void drawDialog(final Graphics graphics, final String text, final int bodyHeight, final String message, final boolean showArrows, final boolean showPointer) {
        loadFonts();
        final int titleHeight = 17;
        final int footerHeight = 17;
        final int dialogWidth = this.drawHeight();
        final int x = this.width - dialogWidth >> 1;
        // For a body of 104, y = (208 - 104) / 2 - 17 - 4 + 10 = 41. The title then spans 41 to
        // 57, the body 58 to 161 and the footer 162 to 178.
        final int y = (this.height - bodyHeight >> 1) - titleHeight - 4 + 10;
        final Font2 font2 = this.tinyFont;
        final int anchor = 1025;

        final int n6 = bodyHeight;
        // Menus drawn after this call start at contentTop (58 in the example above).
        this.contentTop = y + titleHeight;
        graphics.setColor(0x4DABD6);
        graphics.fillRect(x, y, dialogWidth, titleHeight);
        if (text != null) {
            font2.drawText(graphics, this.width >> 1, y + 8, text, anchor, 0);
        }
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(x, y + titleHeight, dialogWidth, n6);
        graphics.setColor(0x4DABD6);
        graphics.fillRect(x, y + titleHeight + n6, dialogWidth, footerHeight);
        // dialogBottom sits 8 pixels into the footer (170 in the example above), where the about
        // list draws its pointers.
        this.dialogBottom = y + titleHeight + n6 + 8;

        // Side pointers mark the help screen's page keys.
        if (showArrows) {
            if (this.arrowPointer == null) {
                this.arrowPointer = new Sprite2("arrow_p", -1);
            }
            this.arrowPointer.drawFrame(graphics, x + 28, y + 12, DIR_LEFT);
            this.arrowPointer.drawFrame(graphics, x + dialogWidth - 28, y + 12, DIR_RIGHT);
        }

        // Scroll pointers are hidden while the dialog is closing. Status 1 draws up, 2 down and 3
        // both, just under the body.
        if (showPointer && !this.fadingOut) {
            if (this.arrowPointer == null) {
                this.arrowPointer = new Sprite2("arrow_p", -1);
            }
            if (Font2.getStatus(this.animCounter) == 1) {
                this.arrowPointer.drawFrame(graphics, this.width >> 1, y + n6 + 25 - 2, POINTER_UP);
            } else if (Font2.getStatus(this.animCounter) == 2) {
                this.arrowPointer.drawFrame(graphics, this.width >> 1, y + n6 + 25 + 2, POINTER_DOWN);
            } else if (Font2.getStatus(this.animCounter) == 3) {
                this.arrowPointer.drawFrame(graphics, this.width >> 1, y + n6 + 25 - 2, POINTER_UP);
                this.arrowPointer.drawFrame(graphics, this.width >> 1, y + n6 + 25 + 2, POINTER_DOWN);
            }
        }

        // The message is laid out once per animCounter slot. Changing the text without Font2.reset
        // or a new slot keeps the old layout.
        if (message != null) {
            short[] buffer;
            if ((buffer = Font2.getBuffer(this.animCounter)) == null) {
                final int x3 = x + 5;
                final int y3 = y + titleHeight + 5;
                final int height = n6 - 5;
                Font2.layoutText(message, x3, y3, 158, height, 79, 0, 2049, 2, 0, 10, this.smallFont, false);
                buffer = Font2.getBuffer(this.animCounter);
            }
            buffer[11] = 1;
            Font2.draw(graphics, this.animCounter);
        }
    }

    /**
     * Draws infoRows as a 168-pixel table with the title above it. It has a blue header holding
     * row 0's label, striped rows 17 pixels tall with 2-pixel grey separators, and a blue footer.
     * For five rows, y = (208 - 102) / 2 - 5 = 48, the data rows start at 67, 86, 105 and 124, and
     * the footer is at 143.
     */
    public final void drawTable(final Graphics graphics, final String[][] array, final String s, final int kind) {
        // The footer counts as an extra row when centring.
        final int rowCount = array.length + 1;
        if (this.blackFont == null) {
            if (this.currentLang.equals("ru")) {
                this.blackFont = new Font2("rusblackfont", "rusblackfont", -1);
            } else {
                this.blackFont = new Font2("blackfont", "blackfont", -1);
            }
        }
        this.blackFont.drawText(graphics, 5, 20, s, 0x1002, -2);
        final int tableHeight = 17 * rowCount;
        // x = (208 - 168) / 2 = 20, the same left edge as drawDialog.
        final int x = this.width - 168 >> 1;
        final int y = (this.height - tableHeight >> 1) - 5;
        if (this.smallFont == null) {
            if (this.currentLang.equals("ru")) {
                this.smallFont = new Font2("russmallfont", "russmallfont", 2);
            } else {
                this.smallFont = new Font2("smallfont", "smallfont", 2);
            }
        }
        graphics.setColor(0x4DABD6);
        graphics.fillRect(x, y, 168, 17);
        this.smallFont.drawText(graphics, x + 2, y + 4, array[0][0], 2, 0);
        // Rows 1 to array.length - 1 are drawn; row 0 goes in the header.
        for (int i = 1; i < rowCount - 1; ++i) {
            graphics.setColor(0xCBCBCB);
            // Row i starts at y + 19 * i, which is 17 for the header plus 19 for each earlier row.
            // The separator fills the 2 pixels above it.
            graphics.fillRect(x, y + i * 17 + (i - 1) * 2, 168, 2);
            if (i % 2 == 1) {
                graphics.setColor(0xFFFFFF);
            } else {
                graphics.setColor(0xDBDBE8);
            }
            // Odd rows are white and even rows pale blue.
            graphics.fillRect(x, y + i * 19, 168, 17);
            this.smallFont.drawText(graphics, x + 2, y + i * 19 + 4, array[i][0], 2, 0);

            // KM values are right-aligned at x 183. For "ru" they and the player's name use the
            // system font, 4 pixels higher.
            if (array[i][1].indexOf("KM") != -1) {
                if (this.currentLang.equals("ru")) {
                    graphics.setColor(0);
                    graphics.setFont(this.keyboardFont);
                    graphics.drawString(array[i][1], this.width - (this.width - 168) / 2 - 5, y + i * 19 + 4 - 4, Graphics.TOP | Graphics.RIGHT);
                } else {
                    this.smallFont.drawText(graphics, this.width - (this.width - 168) / 2 - 5, y + i * 19 + 4, array[i][1], 4, 0);
                }
            } else if (i == 1 && this.currentLang.equals("ru") && (this.mode == 1 || this.mode == 2)) {
                // Row 1 of the mode 1 and mode 2 tables holds the player's name, which is drawn
                // with the system font for "ru".
                graphics.setColor(0);
                graphics.setFont(this.keyboardFont);
                graphics.drawString(this.profile.playerName, this.width - (this.width - 168) / 2 - 5, y + i * 19 + 4 - 4, Graphics.TOP | Graphics.RIGHT);
            } else {
                this.smallFont.drawText(graphics, this.width - (this.width - 168) / 2 - 5, y + i * 19 + 4, array[i][1], 4, 0);
            }
        }
        // The last separator and the footer close the table under the final data row.
        graphics.setColor(0xCBCBCB);
        graphics.fillRect(x, y + (rowCount - 1) * 17 + (rowCount - 2) * 2, 168, 2);
        graphics.setColor(0x4DABD6);
        graphics.fillRect(x, y + (rowCount - 1) * 19, 168, 17);
    }

    /**
     * Draws the two soft-key labels at the bottom corners, 18 pixels above the edge. "image" draws
     * the soft1 or soft2 icon, and "exit" on the right draws the exit icon. Any other text is
     * drawn with blackFont, and only if that font is loaded.
     */
    public final void drawSoftKeys(final Graphics g, final String leftSoft, final String rightSoft) {

        g.setClip(0, 0, this.width, this.height);

        // An empty label is drawn as empty text, which leaves the corner blank, as name entry does
        // for its left key when the name is blank.
        if (leftSoft.equals("image")) {
            if (this.softKeyLeftImage == null) {
                this.softKeyLeftImage = this.loadImage("soft1");
            }
            g.drawImage(this.softKeyLeftImage, 5, this.height - 18, 0);
        } else if (this.blackFont != null) {
            // Text labels need blackFont, which releaseImages can drop; the label is skipped until
            // some screen reloads it.
            this.blackFont.drawText(g, 5, this.height - 18, leftSoft, 2, -2);
        }

        if (rightSoft.equals("image")) {
            if (this.softKeyRightImage == null) {
                this.softKeyRightImage = this.loadImage("soft2");
            }
            g.drawImage(this.softKeyRightImage, this.width - 5, this.height - 18, Graphics.TOP | Graphics.RIGHT);
        } else if (rightSoft.equals("exit")) {
            if (this.exitIcon == null) {
                this.exitIcon = this.loadImage("exit");
            }
            g.drawImage(this.exitIcon, this.width - 5, this.height - 18, Graphics.TOP | Graphics.RIGHT);
        } else if (this.blackFont != null) {
            this.blackFont.drawText(g, this.width + (2 * rightSoft.length() - 5), g.getClipHeight() - 18, rightSoft, 4, -2);
        }
    }

    /**
     * Switches to a screen and resets per-screen state. It saves the previous state, id and
     * selection for one step back, resets animation and Font2 layouts, clears keys and the five
     * carousel flags, and asks for the bars to repaint. The screen id also decides the initial
     * selection.
     */
    public final void setScreen(final int screenId) {
        this.previousScreenState = this.screenState;
        this.previousScreenId = this.screenId;
        this.previousSelectedIndex = this.selectedIndex;
        this.animCounter = 0;

        // Screen state 1 makes drawScreen run drawState for the new id.
        this.screenState = 1;
        this.screenId = screenId;
        // The 999 marker makes screen 19 add the cursor to the name on its first frame.
        if (screenId == 19) {
            this.blinkTimer = 999;
        }

        // In mode 1 the cup list and results open on the current cup; screen 5 opens on its second
        // entry; everything else opens on entry 0.
        if (this.mode == 1 && (this.screenId == 9 || this.screenId == 11)) {
            this.selectedIndex = this.profile.carIndex(this.profile.currentCar);
        } else {
            this.selectedIndex = 0;
        }
        if (screenId == 5) {
            this.selectedIndex = 1;
        }
        this.animFrame = 0;
        // Pending keys are cleared so that the press that switched screens does not act on the new
        // one.
        FixedMath.clearKeys();
        Font2.reset();

        // Clearing these means the five-key sequence must be entered without leaving the carousel.
        this.optionA = false;
        this.optionB = false;
        this.optionC = false;
        this.optionD = false;
        this.optionE = false;

        this.redrawPending = true;
        this.firstDraw = true;
        this.pendingDialog = false;
        this.busy = false;
    }

    /**
     * Returns to the screen saved by the last setScreen, including its selection. It resets the
     * frame counter, keys, Font2 layouts and bar repaint, but leaves animCounter and the five
     * carousel flags as they are.
     */
    public final void restorePreviousScreen() {
        this.screenState = this.previousScreenState;
        this.screenId = this.previousScreenId;
        this.selectedIndex = this.previousSelectedIndex;
        this.animFrame = 0;
        FixedMath.clearKeys();
        Font2.reset();
        this.redrawPending = true;
        this.firstDraw = true;
    }

    /**
     * Returns to the carousel and empties the controller's image slots, so that screen 25 loads
     * them again.
     */
    public final void reloadAssets() {
        this.setScreen(1);
        for (int i = 0; i < MainMidlet.controller.gameCodes.length; ++i) {
            MainMidlet.controller.gameImages[i] = null;
        }
    }

    /**
     * Settings language list: up and down move the highlight with wraparound. Confirm on a
     * different language starts the worker that switches strings and fonts and saves the choice.
     * Bit 0x10000 returns to settings screen 2. Confirming the language already in use does
     * nothing.
     */
    public final void drawLanguageMenu(final Graphics graphics) {

        this.drawBackground(graphics);
        this.drawDialog(graphics, Strings.languageTitle, (this.height >> 1) + 10, null, false, false);
        // The list starts 5 pixels into the dialog body, which is (208 >> 1) + 10 = 114 tall.
        this.drawLanguageList(graphics, this.keyboardFont, this.contentTop + 5, Strings.languageNames, this.textColor, 0xFF0000);
        this.drawSoftKeys(graphics, "image", "image");
        if (FixedMath.keyPressed(0x400)) {
            this.selectedIndex = (this.selectedIndex - 1 + Strings.languageNames.length) % Strings.languageNames.length;
            FixedMath.clearKeys();
        } else if (FixedMath.keyPressed(0x800)) {

            this.selectedIndex = (this.selectedIndex + 1) % Strings.languageNames.length;
            FixedMath.clearKeys();
        } else if (FixedMath.keyPressed(0x4000 | 0x8000)) {
            FixedMath.clearKeys();
            // A worker only starts for an actual change. Screen 26 then shows its loading
            // animation until the worker ends and returns to screen 2.
            if (!this.currentLang.equals(Strings.languages[this.selectedIndex])) {
                this.worker = new Thread(new Runnable() {
                    public final void run() {
                        GameScreen.this.currentLang = Strings.languages[GameScreen.this.selectedIndex];
                        // The exclusive or is true only when exactly one of the two codes is "ru";
                        // for example, en to de gives false and en to ru gives true, so fonts
                        // reload only in the second case.
                        GameScreen.this.languageChanged = (GameScreen.this.currentLang.equals("ru") ^ GameScreen.this.previousLang.equals("ru"));
                        GameScreen.this.previousLang = GameScreen.this.currentLang;

                        new Strings(GameScreen.this.currentLang);
                        GameScreen.this.loadFonts();
                        GameScreen.this.profile.language = GameScreen.this.currentLang;
                        // The new language is saved at once, so it is restored on the next start.
                        ResourceLoader.save("RALLY_DATA", GameScreen.this.profile.serialize());
                    }
                });
                this.worker.start();
            }
        } else if (FixedMath.keyPressed(0x10000)) {
            // Leaves for settings without changing the language.
            FixedMath.clearKeys();
            this.setScreen(2);

        }
    }

    /**
     * Tiles the named image from x 0 and keeps it cached until another name is requested. Unlike
     * drawBackgroundImage, it does not request garbage collection after loading.
     */
    public final void drawTiledBackground(final Graphics g, final String name) {
        if (this.backgroundImage == null || !name.equals(this.backgroundName)) {
            this.backgroundImage = ResourceLoader.loadImage(name);
            this.backgroundWidth = this.backgroundImage.getWidth();
            this.backgroundTiles = this.width / this.backgroundWidth + 1;
            this.backgroundName = name;
        }
        for (int i = 0; i < this.height / this.backgroundWidth + 1; ++i) {
            g.drawImage(this.backgroundImage, i * this.backgroundWidth, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws language names centred in equal bands between y and height - y, highlighting the
     * selected one in selectedColor. Each name is centred vertically in its band; for y 26 and
     * four names, the area is 156 and each band 39.
     */
    private void drawLanguageList(final Graphics g, final Font font, final int y, final String[] names, final int color, final int selectedColor) {
        final int areaHeight = this.height - y * 2;
        // An empty names array would divide by zero here.
        final int bandHeight = areaHeight / names.length;

        g.setFont(font);
        for (int j = 0; j < Strings.languageNames.length; ++j) {
            g.setColor(color);
            if (j == this.selectedIndex) {
                g.setColor(selectedColor);
            }
            // The offset (band - font height) / 2 centres each name in its band.
            g.drawString(Strings.languageNames[j], this.width >> 1, y + (bandHeight - font.getHeight() >> 1) + bandHeight * j, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Wraps text with wrapText and draws the lines in black, stacked by the large font's height
     * and centred horizontally.
     */
    public final void drawWrappedText(final Graphics graphics, final String text, final int width) {
        final Vector textLines = this.wrapText(text, width);
        final int y = (this.width - textLines.size() * this.largeFont.getHeight() >> 1);
        if (textLines != null) {
            for (int i = 0; i < textLines.size(); ++i) {
                graphics.setColor(0);
                graphics.drawString((String) textLines.elementAt(i), this.height >> 1, y + this.largeFont.getHeight() * i, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /**
     * Runs one frame of the current screen: it paints the screen, reads its keys and chooses the
     * next screen. Most branches clear keys after acting on one, so a single press acts once. The
     * clip is reset first because several draw methods leave it narrowed.
     */
    public final void drawState(final Graphics g) {
        g.setClip(0, 0, this.width, this.height);
        // The first frame after a screen change drops keys still latched from the press that
        // caused it.
        if (this.firstDraw) {
            FixedMath.clearKeys();
            this.firstDraw = false;
        }
        switch (this.screenId) {
            // Screen 0, first-run sound choice: entry 0 turns sound on and entry 1 turns it off,
            // then the difficulty choice, screen 28, opens.
            case 0:
                if (FixedMath.keyPressed(0x400)) {
                    this.selectedIndex = (this.selectedIndex - 1 + Strings.mainMenu.length) % Strings.mainMenu.length;
                    FixedMath.clearKeys();
                } else if (FixedMath.keyPressed(0x800)) {
                    this.selectedIndex = (this.selectedIndex + 1) % Strings.mainMenu.length;
                    FixedMath.clearKeys();
                } else if (FixedMath.keyPressed(0x4000) | FixedMath.keyPressed(0x8000)) {
                    FixedMath.clearKeys();
                    // Entries beyond 1 leave the sound state unchanged but still move on.
                    switch (this.selectedIndex) {
                        case 0:
                            AudioControl.soundOn = true;
                            break;
                        case 1:
                            AudioControl.soundOn = false;
                            break;
                        default:
                            break;
                    }
                    this.setScreen(28);
                }
                g.setColor(0x1D3AA3);
                g.fillRect(0, 0, this.width, this.height);
                g.setColor(0xFF0000);
                this.drawMenuItems(g, Strings.mainTitle, Strings.mainMenu, false, this.tinyFont, 0, this.height);
                this.drawSoftKeys(g, "image", "");
                return;
            // Screen 1, the main carousel. Left and right turn it, confirm picks the mode after
            // the action delay, and bit 0x10000 opens the exit prompt. Five other key bits arm the
            // unlock sequence.
            case 1:
                // Once confirm sets dialogOpen, the carousel stops drawing and waits for the delay
                // below.
                if (!this.dialogOpen) {
                    this.drawBackground(g);
                    this.drawCarMenu(g, Strings.menuTitle, Strings.menuTitles);
                    this.drawSoftKeys(g, "image", "exit");
                    AudioControl.play((byte) 0, false);
                    // Confirm sets actionDelay to 0 and dialogOpen, so the next frame arms the
                    // delay.
                    if (FixedMath.keyPressed(0x4000 | 0x8000)) {
                        FixedMath.clearKeys();
                        this.showDialog = true;
                        this.dialogOpen = true;
                        this.actionDelay = 0;
                        this.redrawPending = true;
                    } else if (FixedMath.keyPressed(0x10000)) {
                        FixedMath.clearKeys();
                        this.setScreen(5);
                        AudioControl.pause((byte) 0);
                        this.redrawPending = true;
                    } else if (FixedMath.keyPressed(0x400)) {

                        FixedMath.clearKeys();
                        // A turn runs inside drawCarMenu over the next frames; setting
                        // redrawPending repaints the bars meanwhile.
                        this.scrollingMenu = true;
                        this.scrollForward = false;
                        this.redrawPending = true;
                    } else if (FixedMath.keyPressed(0x800)) {
                        FixedMath.clearKeys();
                        this.scrollingMenu = true;
                        this.scrollForward = true;
                        this.redrawPending = true;
                    } else if (FixedMath.keyPressed(0x2)) {
                        // Each of these bits sets its own flag. All five must be set before bit
                        // 0x100000 unlocks anything.
                        FixedMath.clearKeys();
                        optionA = true;
                    } else if (FixedMath.keyPressed(0x8)) {
                        FixedMath.clearKeys();
                        optionB = true;
                    } else if (FixedMath.keyPressed(0x80)) {
                        FixedMath.clearKeys();
                        optionC = true;
                    } else if (FixedMath.keyPressed(0x200)) {
                        FixedMath.clearKeys();
                        optionD = true;
                    } else if (FixedMath.keyPressed(0x80000)) {
                        FixedMath.clearKeys();
                        optionE = true;
                    } else if (FixedMath.keyPressed(0x100000)) {
                        // Unlocking clears every car, track and cup lock flag up to the profile
                        // counts. The change is stored with the next profile save.
                        FixedMath.clearKeys();
                        // after the five key presses above, unlock everything
                        if (this.optionA && this.optionB && this.optionC && this.optionD && this.optionE) {
                            for (int i = 0; i < this.profile.carCount; ++i) {
                                this.profile.carLocked[i] = 0;
                            }
                            for (int i = 0; i < this.profile.trackCount; ++i) {
                                this.profile.trackLocked[i] = 0;
                            }
                            for (int i = 0; i < this.profile.stageCount; ++i) {
                                this.profile.stageLocked[i] = 0;
                            }
                        }
                    }
                    break;
                }
                // The first frame after confirm arms the delay; later frames count it down through
                // tickActionDelay.
                if (this.actionDelay == 0) {
                    this.setActionDelay(0);
                    return;
                }
                // After about 21 frames the choice is applied. Entries 0 to 2 also pick the hint
                // shown on the car screen.
                if (this.actionDelay < 0 && this.tickActionDelay(g)) {
                    this.transitionState = 0;
                    this.actionDelay = 0;
                    if (this.selectedIndex == 0) {
                        this.selectedHint = Strings.hintEasy;
                    } else if (this.selectedIndex == 1) {
                        this.selectedHint = Strings.hintMedium;
                    } else if (this.selectedIndex == 2) {
                        this.selectedHint = Strings.hintHard;
                    }
                    // The hint is shown only while hardMode is set.
                    this.showDialog = this.hardMode;
                    this.dialogOpen = false;
                    // handleMenuSelection switches screens according to selectedIndex, which still
                    // holds the carousel entry.
                    this.handleMenuSelection();
                    return;
                }
                break;
            // Screen 2, settings: two toggles (sound and hardMode) followed by two actions. Bits
            // 0x1000 and 0x2000 set the highlighted toggle on or off; confirm on a toggle returns
            // to pendingScreen. Entry 2 opens the reset prompt and entry 3 the language list.
            case 2:
                this.drawBackground(g);
                this.drawDialog(g, Strings.menuTitles[3], this.height >> 1, "", false, false);
                // The menu starts at contentTop, so drawDialog must run first in each frame.
                this.drawMenuItems(g, null, Strings.confirmOptions, true, this.smallFont, this.contentTop, this.height >> 1);
                this.drawSoftKeys(g, "image", "image");
                if (FixedMath.keyPressed(0x4000 | 0x8000)) {
                    AudioControl.stop((byte) 1);
                    FixedMath.clearKeys();
                    // Confirming either toggle row simply leaves, since the toggles were already
                    // applied by the side keys.
                    switch (this.selectedIndex) {
                        case 0:
                        case 1:
                            // pendingScreen was set by whoever opened settings, 1 or 8, and is
                            // cleared on leaving.
                            this.setScreen(this.pendingScreen);
                            this.pendingScreen = -1;
                            break;
                        case 2:
                            // subMode 23 makes screen 5 ask before resetting progress.
                            this.subMode = 23;
                            this.setScreen(5);
                            break;
                        case 3:
                            // The language list opens with the current language highlighted;
                            // setScreen had set the selection to 0 before this loop.
                            this.setScreen(26);
                            for (int i = 0; i < Strings.languages.length; ++i) {
                                if (this.currentLang.equals(Strings.languages[i])) {
                                    this.selectedIndex = i;
                                    return;
                                }
                            }
                            return;
                        default:
                            break;
                    }
                    return;
                } else if (FixedMath.keyPressed(0x10000)) {
                    // Leaving settings stops the sample that turning sound on may have started.
                    AudioControl.stop((byte) 1);
                    FixedMath.clearKeys();
                    this.setScreen(this.pendingScreen);
                    this.pendingScreen = -1;
                    return;
                } else if (FixedMath.keyPressed(0x400)) {
                    FixedMath.clearKeys();
                    this.selectedIndex = (this.selectedIndex - 1 + Strings.confirmOptions.length) % Strings.confirmOptions.length;
                    return;
                } else if (FixedMath.keyPressed(0x800)) {
                    FixedMath.clearKeys();
                    this.selectedIndex = (this.selectedIndex + 1) % Strings.confirmOptions.length;
                    return;
                } else if (FixedMath.keyPressed(0x1000)) {
                    // Bit 0x1000 turns the highlighted toggle on. Turning sound on plays a sample
                    // only if sound was off before.
                    FixedMath.clearKeys();
                    if (this.selectedIndex == 0) {
                        // wasSoundOn keeps the earlier state so that a sound that was already on
                        // does not restart the sample.
                        this.wasSoundOn = AudioControl.soundOn;
                        AudioControl.soundOn = true;
                        if (!this.wasSoundOn) {
                            AudioControl.play((byte) 1, false);
                            return;
                        }
                    } else if (this.selectedIndex == 1) {
                        this.hardMode = true;
                        return;
                    }
                } else if (FixedMath.keyPressed(0x2000)) {
                    // Bit 0x2000 turns the highlighted toggle off; turning sound off also stops
                    // the sample.
                    FixedMath.clearKeys();
                    if (this.selectedIndex == 0) {
                        AudioControl.soundOn = false;
                        AudioControl.stop((byte) 1);
                        return;
                    } else if (this.selectedIndex == 1) {
                        this.hardMode = false;
                        return;
                    }
                }
                break;
            // Screen 3, car selection. Left and right change the car and start the damage-row
            // slide, confirm arms the delay before onCarSelected, and bit 0x10000 returns to the
            // carousel. A hint or locked-car message can overlay the screen through
            // drawTransition.
            case 3:
                if (this.arrowSprite == null) {
                    this.arrowSprite = new Sprite2("arrow0", -1);
                }

                // During the confirm delay the screen is not repainted, so the last frame stays
                // visible.
                if (this.actionDelay == 0) {
                    this.drawBackground(g);
                    this.drawCarSelect(g, Strings.carTitle, this.carImages, Strings.carNames, 0);
                }
                // The hint shows on entry when hardMode made showDialog true. Bit 0x8000 closes
                // it.
                if (this.showDialog) {
                    this.dialogActive = true;
                    this.showMessage(this.selectedHint, this.width >> 1, this.height >> 1, this.drawHeight() / 2, (this.width * 3 >> 3) + 5);
                    this.drawTransition(g, 0);

                    if (FixedMath.keyPressed(0x8000)) {
                        FixedMath.clearKeys();
                        this.fadingOut = true;
                    }
                }
                // Input runs only with no message open; transitionState 0 and 1 both count as
                // closed.
                if (this.transitionState == 0 || this.transitionState == 1) {
                    if (this.actionDelay == 0) {
                        this.drawSoftKeys(g, "image", "image");
                        // Moves and confirms wait until the damage rows finish sliding in.
                        if (!this.itemDragging) {
                            if (FixedMath.keyPressed(0x4000 | 0x8000)) {
                                FixedMath.clearKeys();
                                this.setActionDelay(1);
                            } else if (FixedMath.keyPressed(0x10000)) {
                                FixedMath.clearKeys();
                                // Dropping the select-screen images frees memory before the
                                // carousel reloads its own.
                                this.releaseGameImages();
                                this.setScreen(1);
                            } else if (FixedMath.keyPressed(0x1000)) {
                                FixedMath.clearKeys();
                                this.scrollDirection = 0;
                                this.itemDragging = true;
                                this.leftMoving = true;
                                this.arrowSprite.setFrame(leftArrowAnim);
                                // The old preview is freed before the index moves, so
                                // drawCarSelect loads only the new car.
                                this.carImages[this.selectedIndex] = null;
                                this.selectedIndex = (this.selectedIndex - 1 + this.profile.carCount) % this.profile.carCount;
                            } else if (FixedMath.keyPressed(0x2000)) {
                                FixedMath.clearKeys();
                                this.scrollDirection = 1;
                                this.itemDragging = true;
                                this.rightMoving = true;
                                this.arrowSprite.setFrame(rightArrowAnim);
                                this.carImages[this.selectedIndex] = null;
                                this.selectedIndex = (this.selectedIndex + 1) % this.profile.carCount;
                            }
                        }
                    } else if (this.actionDelay < 0 && this.tickActionDelay(g)) {
                        // The delay has elapsed. An unlocked car moves on; a locked one opens the
                        // locked-car message.
                        this.onCarSelected();
                        this.actionDelay = 0;
                    }
                }
                if (this.transitionState < 0) {
                    this.drawTransition(g, 0);
                    return;
                }
                break;
            // Screen 4, track selection. Left and right start the two-part slide, up and down
            // scroll the description, confirm arms the delay before onTrackSelected, and bit
            // 0x10000 returns to the car screen.
            case 4:
                // The screen is not repainted during the confirm delay or while a message is open;
                // the message frame is drawn instead.
                if (this.actionDelay == 0 && this.transitionState >= 0) {
                    this.drawBackground(g);
                    this.drawCarSelect(g, Strings.trackTitle, this.trackImages, Strings.trackTitles, 1);
                    g.setClip(0, 0, this.width, this.height);
                    this.drawSoftKeys(g, "image", "image");
                }
                if (this.transitionState == 0 || this.transitionState == 1) {
                    if (this.actionDelay == 0) {

                        // Keys are ignored while an arrow animation plays, so one slide completes
                        // before another starts.
                        if (!leftMoving && !rightMoving) {
                            if (FixedMath.keyPressed(0x4000 | 0x8000)) {
                                FixedMath.clearKeys();
                                this.setActionDelay(1);
                            } else if (FixedMath.keyPressed(0x10000)) {
                                FixedMath.clearKeys();

                                this.releaseGameImages();
                                this.setScreen(3);

                            } else if (FixedMath.keyPressed(0x400)) {
                                FixedMath.clearKeys();
                                // Up and down scroll the description text through the Font2
                                // cursor.
                                Font2.moveCursor(Font2.getCursor() - 1, false);

                            } else if (FixedMath.keyPressed(0x800)) {
                                FixedMath.clearKeys();
                                Font2.moveCursor(Font2.getCursor() - 1, true);
                            } else if (FixedMath.keyPressed(0x1000)) {
                                FixedMath.clearKeys();
                                // Both directions start the slide-out half; scrollDirection
                                // decides which way drawCarSelect moves the index at its midpoint.
                                scrollDirection = 0;
                                leftMoving = true;
                                scrollingLeft = true;
                                this.arrowSprite.setFrame(leftArrowAnim);

                            } else if (FixedMath.keyPressed(0x2000)) {
                                FixedMath.clearKeys();
                                scrollDirection = 1;
                                rightMoving = true;
                                scrollingLeft = true;
                                this.arrowSprite.setFrame(rightArrowAnim);
                            }
                        }
                    } else if (this.actionDelay < 0) {
                        // The delay stays armed while it counts. Once tickActionDelay reports the
                        // end, the track is acted on and the delay resets to 0.
                        this.setActionDelay(1);
                        if (this.tickActionDelay(g)) {
                            this.onTrackSelected();
                            this.actionDelay = 0;
                        }
                    }
                }
                // A locked track opens a message. Font2 is reset once on its first frame so that
                // the message is laid out in place of the description.
                if (this.transitionState < 0) {
                    // firstFrame is set back to true by drawTransition when the box closes.
                    if (this.firstFrame) {
                        Font2.reset();
                        this.animCounter = 0;
                        this.firstFrame = false;
                    }
                    this.drawTransition(g, 1);
                    this.drawBottomBar(g);
                    this.drawSoftKeys(g, "image", "");
                    return;
                }
                break;
            // Screen 5, a two-entry prompt. With subMode 23 it asks whether to reset progress;
            // otherwise entry 0 carries out nextScreenCode and entry 1 returns to the previous
            // screen.
            case 5:

                this.drawBackground(g);
                // The reset prompt shows scrollable text instead of the entry list.
                if (this.subMode == 23) {
                    this.drawDialog(g, null, this.height >> 2, Strings.raceStartText, false, true);
                    this.drawSoftKeys(g, "image", "image");

                    if (FixedMath.keyPressed(0x400)) {

                        FixedMath.clearKeys();

                        Font2.moveCursor(Font2.getCursor() - 1, false);

                    } else if (FixedMath.keyPressed(0x800)) {

                        FixedMath.clearKeys();

                        Font2.moveCursor(Font2.getCursor() - 1, true);
                    }
                } else {
                    this.drawDialog(g, null, this.height >> 1, null, false, false);
                    this.drawMenuItems(g, Strings.trackSelectTitle, Strings.mainMenu, false, this.smallFont, this.contentTop, this.height >> 1);
                    this.drawSoftKeys(g, "image", "");

                    if (FixedMath.keyPressed(0x400)) {

                        this.selectedIndex = (this.selectedIndex - 1 + Strings.mainMenu.length) % Strings.mainMenu.length;
                        FixedMath.clearKeys();
                    } else if (FixedMath.keyPressed(0x800)) {

                        this.selectedIndex = (this.selectedIndex + 1) % Strings.mainMenu.length;
                        FixedMath.clearKeys();
                    }
                }
                // Confirm acts on the reset first, because subMode 23 takes priority over the
                // entry list.
                if (FixedMath.keyPressed(0x4000 | 0x8000)) {

                    FixedMath.clearKeys();
                    // Reset clears the profile, turns sound and hardMode on, keeps the current
                    // language, unloads any race and opens name entry.
                    if (this.subMode == 23) {
                        this.subMode = -1;
                        this.profile.reset();
                        AudioControl.soundOn = true;
                        RoadRenderer.vibraEnabled = false;
                        this.hardMode = true;
                        this.profile.language = this.currentLang;
                        this.resetIdle();
                        this.loadFonts();
                        this.setScreen(19);
                        return;
                    }
                    switch (this.selectedIndex) {
                        case 0:
                            // Code 22 restarts through startRace, and code 24 unloads the race and
                            // goes to the carousel. Without a code, entry 0 saves and exits the
                            // application.
                            if (this.nextScreenCode == 22) {
                                this.nextScreenCode = -1;
                                this.enterNextScreen();
                            } else if (this.nextScreenCode == 24) {
                                this.nextScreenCode = -1;
                                this.resetIdle();
                                this.loadFonts();
                                this.setScreen(1);
                            } else {
                                // vibraFlag is stored as 0 when vibration is on and 1 when it is
                                // off.
                                this.profile.vibraFlag = RoadRenderer.vibraEnabled ? 0 : 1;
                                ResourceLoader.save("RALLY_DATA", this.profile.serialize());
                                this.canvas.requestExit();
                            }
                            break;
                        case 1:
                            // Entry 1 cancels and returns to the screen that opened the prompt.
                            this.restorePreviousScreen();
                            this.nextScreenCode = -1;
                            this.subMode = -1;
                            break;
                        default:
                            break;
                    }
                    return;
                } else if (FixedMath.keyPressed(0x10000) && this.subMode == 23) {
                    // Bit 0x10000 cancels only the reset prompt; the other prompt ignores it.
                    this.restorePreviousScreen();
                    this.subMode = -1;
                    return;
                }
                break;
            // Screen 8, the pause menu. Its entries resume the race, ask to restart, open settings
            // (returning here), ask to quit to the carousel, open help or ask to exit.
            case 8:
                this.drawBackground(g);
                this.drawDialog(g, Strings.gameTitle, this.height >> 1, null, false, false);
                this.drawMenuItems(g, null, Strings.gameMenu, false, this.smallFont, this.contentTop, this.height >> 1);
                this.drawSoftKeys(g, "image", "");
                if (FixedMath.keyPressed(0x4000 | 0x8000)) {

                    FixedMath.clearKeys();
                    switch (this.selectedIndex) {
                        case 0:
                            // Resuming sets screenState 2 and RaceCanvas.state 3 and starts the
                            // looping sound 2.
                            this.screenState = 2;
                            RaceCanvas.state = 3;
                            AudioControl.play((byte) 2, true);
                            System.out.println("  #################  game");
                            break;
                        case 1:
                            // Codes 22 and 24 tell screen 5 what its first entry should do.
                            this.nextScreenCode = 22;
                            System.out.println("  #################  restart");
                            this.setScreen(5);
                            break;
                        case 2:
                            // Settings returns to this menu through pendingScreen.
                            this.pendingScreen = 8;
                            this.setScreen(2);
                            break;
                        case 3:
                            this.nextScreenCode = 24;
                            this.setScreen(5);
                            break;
                        case 4:
                            this.setScreen(17);
                            break;
                        case 5:
                            this.setScreen(5);
                            break;
                        default:
                            break;
                    }
                    return;
                } else if (FixedMath.keyPressed(0x400)) {
                    FixedMath.clearKeys();
                    this.selectedIndex = (this.selectedIndex - 1 + Strings.gameMenu.length) % Strings.gameMenu.length;
                    return;
                } else if (FixedMath.keyPressed(0x800)) {
                    FixedMath.clearKeys();
                    this.selectedIndex = (this.selectedIndex + 1) % Strings.gameMenu.length;
                    return;
                }
                break;
            // Screen 9, the cup list. Left and right change the cup, and confirm either asks about
            // restarting a finished cup or arms the delay before onOptionSelected. Bit 0x10000
            // returns to the car screen. When the current cup has passed its first track, a choice
            // dialog opens first.
            case 9:
                if (this.actionDelay == 0) {
                    this.drawBackground(g);

                    // The list is drawn only while no delay is counting; stars, locks and targets
                    // come from the selected cup's entries.
                    this.drawRaceList(g, Strings.menuTitles[1], Strings.partNames, this.profile.trackStars[this.selectedIndex], this.profile.stageLocked, this.profile.carTracks[this.selectedIndex], this.profile.eventTargets[this.selectedIndex], this.profile.eventThresholds[this.selectedIndex], this.profile.eventTypes[this.selectedIndex]);
                    // A cup past its first track forces the choice dialog on every frame until
                    // drawDialog clears keyAccepted.
                    if (this.profile.stageIndex(this.profile.currentCar, this.profile.currentTrack) > 0) {
                        this.keyAccepted = true;
                    }
                    if (this.keyAccepted) {

                        this.waitingInput = true;
                        // The kind of dialog depends on turboEnabled: kind 0 shows msgConfirm, and
                        // kind 1 shows the restart prompt naming the selected cup.
                        if (!this.turboEnabled) {
                            if (!this.fadingOut) {
                                this.busy = true;
                            }
                            this.drawDialog(g, Strings.msgConfirm, this.drawHeight() / 2, 0);
                        } else {
                            if (!this.fadingOut) {
                                this.busy = true;
                            }
                            this.drawDialog(g, this.templateText(Strings.partTemplate, '*', Strings.partNames[this.selectedIndex]), this.drawHeight() / 2, 1);
                        }
                    } else if (this.lastChoice == 0) {
                        this.waitingInput = false;
                    }
                }
                // The list's own keys are read only while no message is open, no delay counts and
                // no dialog waits.
                if (this.transitionState == 0 || this.transitionState == 1) {
                    if (this.actionDelay == 0) {

                        if (!this.waitingInput) {

                            if (!this.pendingDialog) {
                                this.drawSoftKeys(g, "image", "image");
                            }
                            // busy stays set from the moment a dialog opens until its first entry
                            // is chosen or the screen changes.
                            if (!rightMoving && !leftMoving && !this.busy) {

                                if (FixedMath.keyPressed(0x4000 | 0x8000)) {
                                    FixedMath.clearKeys();
                                    // A finished cup (carDone 0) asks whether to restart through
                                    // lastChoice 1. Other cups arm the delay and start directly.
                                    if (this.profile.carDone[this.selectedIndex] == 0) {
                                        this.lastChoice = 1;
                                        this.waitingInput = true;
                                    } else {
                                        this.setActionDelay(1);
                                    }
                                } else if (FixedMath.keyPressed(0x10000)) {

                                    FixedMath.clearKeys();

                                    this.releaseGameImages();
                                    this.setScreen(3);

                                } else if (FixedMath.keyPressed(0x1000)) {
                                    FixedMath.clearKeys();

                                    scrollDirection = 0;
                                    leftMoving = true;
                                    this.arrowSprite.setFrame(leftArrowAnim);
                                    // The selected cup changes at once; the arrow animation then
                                    // plays.
                                    this.selectedIndex = (this.selectedIndex - 1 + this.profile.stageCount) % this.profile.stageCount;

                                } else if (FixedMath.keyPressed(0x2000)) {
                                    FixedMath.clearKeys();

                                    scrollDirection = 1;
                                    rightMoving = true;
                                    this.arrowSprite.setFrame(rightArrowAnim);
                                    this.selectedIndex = (this.selectedIndex + 1) % this.profile.stageCount;

                                }
                            }
                        } else if (this.lastChoice == 1) {
                            // Restart prompt raised by confirming a finished cup. It stays up
                            // until drawDialog resets lastChoice.
                            this.drawDialog(g, this.templateText(Strings.partTemplate, '*', Strings.partNames[this.selectedIndex]), this.drawHeight() / 2, 1);
                        }
                    } else if (this.actionDelay < 0 && this.tickActionDelay(g)) {
                        // After the delay, an unlocked cup starts and a locked cup opens the
                        // locked-cup message.
                        this.onOptionSelected();
                        this.actionDelay = 0;
                    }
                }
                if (this.transitionState < 0) {
                    this.drawTransition(g, 0);
                    return;
                }

                break;
            // Screen 10, cup summary. Confirm starts profile.currentTrack, bit 0x10000 returns to
            // the cup list, and up and down move a highlight over the cup's tracks.
            case 10: {
                this.drawBackgroundImage(g, "/background.png");
                final int carIndex = this.profile.carIndex(this.profile.currentCar);
                this.drawCupSummary(g, this.profile.currentCar, this.profile.carTracks[carIndex], this.profile.eventTargets[carIndex], this.profile.eventThresholds[carIndex], this.profile.eventTypes[carIndex]);
                this.drawSoftKeys(g, "image", "image");
                if (FixedMath.keyPressed(0x4000 | 0x8000)) {

                    FixedMath.clearKeys();
                    // The race uses profile.currentTrack, and screenState 2 lets drawScreen call
                    // startRace.
                    this.trackName = this.profile.currentTrack;

                    this.screenState = 2;
                    return;
                } else if (FixedMath.keyPressed(0x10000)) {

                    FixedMath.clearKeys();
                    this.setScreen(9);
                    return;
                } else if (FixedMath.keyPressed(0x400)) {
                    FixedMath.clearKeys();
                    // The selection wraps over carTrackCount for the current cup.
                    this.selectedIndex = (this.selectedIndex - 1 + this.profile.carTrackCount[this.profile.carIndex(this.profile.currentCar)]) % this.profile.carTrackCount[this.profile.carIndex(this.profile.currentCar)];
                    return;
                } else if (FixedMath.keyPressed(0x800)) {
                    FixedMath.clearKeys();
                    this.selectedIndex = (this.selectedIndex + 1) % this.profile.carTrackCount[this.profile.carIndex(this.profile.currentCar)];
                    return;
                }
                break;
            }
            // Screen 11, race results. updateResults runs first and only once. Confirm and bit
            // 0x10000 lead on according to mode, and the table and soft keys follow.
            case 11:
                // updateResults can open the reward message, which then takes over the frame
                // below.
                this.updateResults(g);
                if (this.transitionState >= 0) {

                    this.drawBackground(g);
                    // Confirm returns to the carousel in modes 0 and 2. In mode 1 it starts the
                    // next race or goes to the cup list.
                    if (FixedMath.keyPressed(0x4000 | 0x8000)) {

                        FixedMath.clearKeys();
                        switch (this.mode) {
                            case 0:
                                this.setScreen(1);
                                break;
                            case 1: {
                                final int carIndex = this.profile.carIndex(this.profile.currentCar);
                                // Position is read after updateResults advanced currentTrack.
                                // Position 1 or 2 means the cup continues, and the race starts at
                                // once.
                                final int trackPosition = this.profile.trackPosition(this.profile.currentTrack, carIndex);
                                // After the last track, rewards reset currentTrack to a first
                                // track (position 0), so the cup list opens instead.
                                if (trackPosition >= 1) {
                                    this.screenState = 2;
                                    break;
                                }
                                this.setScreen(9);
                                break;
                            }
                            case 2:
                                this.setScreen(1);
                                break;
                            default:
                                break;
                        }
                        this.redrawPending = true;
                    } else if (FixedMath.keyPressed(0x10000)) {

                        // In modes 0 and 2, bit 0x10000 sets screenState 2. In mode 1 it asks
                        // whether to return to the carousel.
                        FixedMath.clearKeys();
                        switch (this.mode) {
                            case 0:
                            case 2:
                                this.screenState = 2;
                                break;
                            case 1:
                                this.nextScreenCode = 24;
                                this.setScreen(5);
                                break;
                            default:
                                break;
                        }
                    }

                    // The table title comes from menuTitles[mode]. Modes 0 and 2 show the back
                    // label on the right key.
                    switch (this.mode) {
                        case 0:
                            if (this.infoRows != null) {
                                this.drawTable(g, this.infoRows, Strings.menuTitles[0], 0);
                            }
                            this.drawSoftKeys(g, "image", Strings.backKey);
                            break;
                        case 1:
                            if (this.infoRows != null) {
                                this.drawTable(g, this.infoRows, Strings.menuTitles[1], 1);
                            }
                            this.drawSoftKeys(g, "image", "image");
                            break;
                        case 2:
                            if (this.infoRows != null) {
                                this.drawTable(g, this.infoRows, Strings.menuTitles[2], 2);
                            }
                            this.drawSoftKeys(g, "image", Strings.backKey);
                            break;
                        default:
                            break;
                    }
                }

                // While the reward message is open, the background and message are drawn instead
                // of the table.
                if (this.transitionState < 0) {
                    this.drawBackground(g);
                    this.drawSoftKeys(g, "image", "");
                    this.drawTransition(g, 0);
                    return;
                }
                break;
            // Screen 14, first logo on black, shown for 3.5 seconds from its first frame; screen
            // 15 follows.
            case 14:
                g.setColor(0x000000);
                g.fillRect(0, 0, this.width, this.height);
                if (this.logoEa == null) {
                    this.logoEa = this.loadImage("ea_logo");
                }
                g.drawImage(this.logoEa, this.width >> 1, this.height >> 1, Graphics.HCENTER | Graphics.VCENTER);
                // The start time is taken on the first frame, and firstTick is set again when
                // leaving so the next logo times itself.
                if (this.firstTick) {
                    this.lastTickTime = System.currentTimeMillis();
                    this.firstTick = false;
                }
                this.currentTime = System.currentTimeMillis();
                // The image is dropped when leaving, so it does not stay in memory.
                if (this.currentTime - this.lastTickTime > 3500L) {
                    this.logoEa = null;
                    this.setScreen(15);
                    this.firstTick = true;
                    return;
                }
                break;
            // Screen 15, second logo, shown for 3 seconds; the title screen 21 follows.
            case 15:
                g.setColor(0x000000);
                g.fillRect(0, 0, this.width, this.height);
                if (this.logoSb == null) {
                    this.logoSb = this.loadImage("sb_logo");
                }
                g.drawImage(this.logoSb, this.width >> 1, this.height >> 1, Graphics.HCENTER | Graphics.VCENTER);
                if (this.firstTick) {
                    this.lastTickTime = System.currentTimeMillis();
                    this.firstTick = false;
                }
                this.currentTime = System.currentTimeMillis();
                if (this.currentTime - this.lastTickTime > 3000L) {
                    this.logoSb = null;
                    this.setScreen(21);
                    this.firstTick = true;
                    return;
                }
                break;
            // Screen 16, the about screen. For "ru" it draws a manually scrolled list of wrapped
            // lines with pointers; other languages scroll Font2 text. Bit 0x10000 returns to the
            // carousel.
            case 16: {
                this.drawBackground(g);
                int visibleLines = 0;
                // For "ru", the lines built by handleMenuSelection are drawn with the system font,
                // 104 / font height of them per page.
                if (this.currentLang.equals("ru")) {
                    this.drawDialog(g, Strings.menuTitles[4], this.height >> 1, null, false, false);
                    // visibleLines stays 0 for other languages, whose text scrolls through Font2.
                    visibleLines = (this.height >> 1) / this.keyboardFont.getHeight();
                    g.setColor(this.textColor);
                    g.setFont(this.keyboardFont);
                    for (int l = 0; l < visibleLines; ++l) {
                        g.drawString(this.lines.elementAt(l + this.listScroll).toString(), this.width >> 1, (this.contentTop + l * this.keyboardFont.getHeight()), Graphics.TOP | Graphics.HCENTER);
                    }
                } else {
                    this.drawDialog(g, Strings.menuTitles[4], this.height >> 1, this.midletName + "~" + Strings.authorLabel + ": " + this.midletVersion + "~" + Strings.thanksLabel + "~" + Strings.footerLabel, false, true);
                }
                this.drawSoftKeys(g, "", "image");

                if (FixedMath.keyPressed(0x10000)) {
                    FixedMath.clearKeys();
                    this.setScreen(1);
                } else if (FixedMath.keyPressed(0x400)) {

                    FixedMath.clearKeys();
                    if (this.currentLang.equals("ru")) {
                        // Scrolling up stops at 0.
                        this.listScroll--;
                        if (this.listScroll <= 0) {
                            this.listScroll = 0;
                            this.canScrollUp = false;
                        } else {
                            this.canScrollUp = true;
                        }
                    } else {
                        Font2.moveCursor(Font2.getCursor() - 1, false);
                    }
                } else if (FixedMath.keyPressed(0x800)) {
                    FixedMath.clearKeys();
                    if (this.currentLang.equals("ru")) {
                        this.listScroll++;
                        // Scrolling down stops at lines.size() - 1 - visibleLines, so the last
                        // page stays full.
                        if (this.listScroll >= lines.size() - 1 - visibleLines) {
                            this.listScroll = lines.size() - 1 - visibleLines;
                            this.canScrollDown = false;
                        } else {
                            this.canScrollDown = true;
                        }
                    } else {
                        Font2.moveCursor(Font2.getCursor() - 1, true);
                    }
                }
                if (this.currentLang.equals("ru")) {

                    // The pointer flags are recomputed every frame from listScroll, since a page
                    // change may have clamped it.
                    if (listScroll <= 0) {
                        canScrollUp = false;
                    } else {
                        canScrollUp = true;
                    }
                    if (listScroll >= lines.size() - 1 - visibleLines) {
                        canScrollDown = false;
                    } else {
                        canScrollDown = true;
                    }

                    if (this.arrowPointer == null) {
                        this.arrowPointer = new Sprite2("arrow_p", -1);
                    }
                    if (this.canScrollUp) {
                        this.arrowPointer.drawFrame(g, this.width >> 1, this.dialogBottom - 1, POINTER_UP);
                    }
                    if (this.canScrollDown) {
                        this.arrowPointer.drawFrame(g, this.width >> 1, this.dialogBottom + 1, POINTER_DOWN);
                        return;
                    }
                }
                break;
            }
            // Screen 17, help. Left and right change the page, up and down scroll its text, and
            // bit 0x10000 returns to the screen that opened help.
            case 17:
                this.drawBackground(g);

                // Each help page is a {title, body} pair; the side pointers mark the page keys.
                this.drawDialog(g, Strings.helpPages[this.selectedIndex][0], this.height >> 1, Strings.helpPages[this.selectedIndex][1], true, true);
                this.drawSoftKeys(g, "", "image");

                if (FixedMath.keyPressed(0x4000 | 0x8000)) {
                    FixedMath.clearKeys();
                    return;
                } else if (FixedMath.keyPressed(0x10000)) {
                    FixedMath.clearKeys();
                    // The return uses setScreen, so the selection on the previous screen starts
                    // afresh.
                    this.setScreen(this.previousScreenId);
                    return;
                } else if (FixedMath.keyPressed(0x400)) {
                    FixedMath.clearKeys();
                    Font2.moveCursor(Font2.getCursor() - 1, false);
                    return;
                } else if (FixedMath.keyPressed(0x800)) {
                    FixedMath.clearKeys();

                    Font2.moveCursor(Font2.getCursor() - 1, true);
                    return;
                } else if (FixedMath.keyPressed(0x1000)) {
                    // A page change increments animCounter, so the new body gets an empty Font2
                    // slot and is laid out again.
                    FixedMath.clearKeys();
                    this.animCounter++;
                    this.selectedIndex = (this.selectedIndex - 1 + Strings.helpPages.length) % Strings.helpPages.length;
                    return;
                } else if (FixedMath.keyPressed(0x2000)) {
                    FixedMath.clearKeys();
                    this.animCounter++;
                    this.selectedIndex = (this.selectedIndex + 1) % Strings.helpPages.length;
                    return;
                }
                break;
            // Screen 19, name entry. Digit keys pick letters from the keypad rows, and letters
            // commit after a pause or at once for single-letter rows. Confirm saves a non-blank
            // name and shows it on screen 20, and bit 0x10000 opens the exit prompt.
            case 19: {

                // redrawPending is raised every frame, so the bars are repainted on each frame of
                // this screen.
                this.redrawPending = true;
                this.drawBackground(g);

                // The 168-pixel box starts at x 20, with its top at 208 / 3 - 15 = 54.
                final int boxX = (this.width - 168) / 2;
                final int boxY = this.height / 3 - 15;
                g.setColor(0x4DABD6);

                g.fillRect(boxX, boxY, 168, 17);
                this.smallFont.drawText(g, this.width >> 1, boxY + 8, Strings.enterNameTitle, 1025, 0);
                g.setColor(0xFFFFFF);
                g.fillRect(boxX, boxY + 17, 168, 22);
                final int keyRowHeight = (this.width >> 4) + 5;
                // The marker from setScreen adds the '_' cursor once, provided there is room for
                // it.
                if (this.blinkTimer == 999) {
                    if (this.nameBuffer.length() < 8) {
                        this.nameBuffer.append('_');
                    }
                    this.blinkTimer = 0;
                }
                g.setColor(this.textColor);
                g.setFont(this.keyboardFont);
                g.drawString(this.nameBuffer.toString(), this.width >> 1, boxY + 17 + (17 - this.keyboardFont.getHeight() >> 1) + 4, Graphics.TOP | Graphics.HCENTER);

                // The letter row appears only after a digit press, 14 pixels apart, in a blue
                // strip under the name.
                if (this.cursorVisible) {
                    g.setColor(0x75C8EB);
                    g.fillRect(boxX, boxY + 34 + 4, 168, keyRowHeight + 4);
                    this.drawKeyboard(g, boxX + 3, boxY + 34 + 7 + (keyRowHeight - this.keyboardFont.getHeight() >> 1));
                }
                final String hint = Strings.nameHint1 + "~" + Strings.nameHint2;
                this.smallFont.drawTextAligned(g, this.width >> 1, (this.height * 3 >> 2) - 30, hint, 1);
                // a name made only of blanks is rejected
                if (nameBuffer.charAt(nameBuffer.length() - 1) == '_') {
                    // A name that is only the cursor, or spaces before the cursor, counts as
                    // blank.
                    if (nameBuffer.length() == 1) {
                        this.nameValid = true;
                    } else if (isOnlyChar(nameBuffer.toString().substring(0, nameBuffer.length() - 1), ' ')) {
                        this.nameValid = true;
                    } else {
                        this.nameValid = false;
                    }
                } else if (isOnlyChar(nameBuffer.toString(), ' ')) {
                    this.nameValid = true;
                } else {
                    this.nameValid = false;
                }
                if (FixedMath.keyPressed(0x4000 | 0x8000)) {

                    FixedMath.clearKeys();
                    // Confirm is refused while the name is blank. Otherwise the cursor is removed,
                    // and the name is saved and shown.
                    if (!this.nameValid) {
                        // deleteCharAt drops the trailing '_' from the buffer itself, so screen 20
                        // shows the name without it.
                        if (nameBuffer.charAt(nameBuffer.length() - 1) == '_') {
                            this.profile.playerName = nameBuffer.deleteCharAt(nameBuffer.length() - 1).toString();
                        } else {
                            this.profile.playerName = nameBuffer.toString();
                        }
                        ResourceLoader.save("RALLY_DATA", this.profile.serialize());
                        this.setScreen(20);
                    }
                }
                // The left key's icon is hidden while confirming is refused.
                this.drawSoftKeys(g, (this.nameValid) ? "" : "image", "exit");

                if (FixedMath.keyPressed(0x10000)) {
                    FixedMath.clearKeys();
                    this.setScreen(5);
                }
                // Keypad input runs last, because handleKeyInput clears all keys at its end.
                this.handleKeyInput();
                return;
            }
            // Screen 20 shows the saved name. Confirm opens the carousel and bit 0x10000 the exit
            // prompt.
            case 20:
                this.drawBackground(g);
                this.drawDialog(g, Strings.resultTitle, this.height >> 3, null, false, false);
                g.setColor(this.textColor);
                g.setFont(this.keyboardFont);
                g.drawString(this.nameBuffer.toString(), this.width >> 1, (this.contentTop + ((this.height >> 3) - this.keyboardFont.getHeight() >> 1)), Graphics.TOP | Graphics.HCENTER);
                this.drawSoftKeys(g, "image", "exit");

                // Confirm is checked before bit 0x10000, so a frame with both pending acts on
                // confirm.
                if (FixedMath.keyPressed(0x4000 | 0x8000)) {
                    FixedMath.clearKeys();
                    this.setScreen(1);
                }
                if (FixedMath.keyPressed(0x10000)) {
                    FixedMath.clearKeys();
                    this.setScreen(5);
                    return;
                }
                break;
            // Screen 21, title. It plays sound 2 in a loop and blinks the prompt. Any key opens
            // name entry when no name is saved, or screen 20 otherwise, and it loads blackFont for
            // the screens that follow.
            case 21:
                if (this.titleImage == null) {
                    this.titleImage = this.loadImage("title");
                }
                g.drawImage(this.titleImage, 0, 0, 0);
                AudioControl.play((byte) 2, true);
                // The prompt shows while animFrame runs 0 to 20. Past 20 the counter rises by 2
                // per frame, 22, 24 and 26, and resets after 25. That gives 21 frames shown and 3
                // hidden.
                if (this.animFrame++ > 20) {
                    if (this.animFrame++ > 25) {
                        this.animFrame = 0;
                    }
                } else {
                    this.tinyFont.drawTextAligned(g, this.width >> 1, this.height * 7 >> 3, Strings.pressAnyKey, 0x401);
                }
                // Any key stops the title sound before leaving.
                if (FixedMath.anyKeyPressed()) {

                    AudioControl.stop((byte) 2);
                    // A saved name of a single space means no name yet.
                    if (this.profile.playerName.equals(" ")) {
                        this.setScreen(19);
                    } else {
                        this.setScreen(20);
                    }
                    this.titleImage = null;
                    if (this.blackFont == null) {
                        if (this.currentLang.equals("ru")) {
                            this.blackFont = new Font2("rusblackfont", "rusblackfont", -1);
                            return;
                        }
                        this.blackFont = new Font2("blackfont", "blackfont", -1);
                        return;
                    }
                }
                break;
            // Screen 25 creates the shared controller if needed, loads each missing image as its
            // lowercased code plus ".png", and calls load on the controller.
            case 25:
                if (MainMidlet.controller == null) {
                    MainMidlet.controller = new GameController((MainMidlet) RaceCanvas.midlet);
                }
                // Only empty slots are loaded, so a frame after reloadAssets fetches them again.
                for (int i = 0; i < MainMidlet.controller.gameCodes.length; ++i) {
                    // A failed image load is ignored and leaves its slot null, which makes the
                    // next frame try again.
                    try {
                        if (MainMidlet.controller.gameImages[i] == null) {
                            MainMidlet.controller.gameImages[i] = ResourceLoader.loadImage("/" + MainMidlet.controller.gameCodes[i].toLowerCase() + ".png");
                        }
                    } catch (Exception ex) {
                    }
                }
                MainMidlet.controller.load();
                break;
            // Screen 26 shows the loading animation while the settings language worker runs and
            // returns to settings when it ends. Without a worker it draws the settings language
            // list.
            case 26:
                // The worker stays non-null until it finishes, which keeps this screen on the
                // loading animation.
                if (this.worker != null) {
                    if (this.worker.isAlive()) {
                        g.setColor(0x1FADFF);
                        g.setClip(0, 0, this.width, this.height);
                        g.fillRect(0, 0, this.width, this.height);
                        g.setColor(0x0D14D0);
                        // Zero to four 5-pixel squares, 8 pixels apart from x 92, drawn 20 pixels
                        // above the bottom.
                        for (int j = 1; j <= this.animFrame; ++j) {
                            g.fillRect((this.width - 40) / 2 + j * 8, this.height - 20, 5, 5);
                        }
                        this.animFrame = (this.animFrame + 1) % 5;
                        if (RaceCanvas.loadingImage != null) {
                            g.drawImage(RaceCanvas.loadingImage, this.width / 2 - RaceCanvas.loadingImage.getWidth() / 2, this.height / 2, 0);
                            return;
                        }
                    } else {
                        // The 100 ms pause after the worker ends comes before the screen changes.
                        try {
                            Thread.yield();
                            Thread.sleep(100L);
                        } catch (InterruptedException ex) {
                        }
                        this.worker = null;
                        this.setScreen(2);
                    }
                    return;
                }
                // Without a worker, this frame shows the language list, which may start one.
                this.drawLanguageMenu(g);
                return;
            // Screen 27, the first-run language list. Confirm starts the worker, and when it ends
            // the sound choice, screen 0, follows.
            case 27:
                // While the worker is alive, only the dots are drawn; the new strings and fonts
                // are used once it ends.
                if (this.worker != null) {
                    if (this.worker.isAlive()) {
                        g.setColor(0x1FADFF);
                        g.setClip(0, 0, this.width, this.height);
                        g.fillRect(0, 0, this.width, this.height);
                        g.setColor(0x0D14D0);

                        for (int j = 1; j <= this.animFrame; ++j) {
                            g.fillRect((this.width - 40) / 2 + j * 8, this.height - 20, 5, 5);
                        }
                        this.animFrame = (this.animFrame + 1) % 5;
                        return;
                    }
                    try {
                        Thread.yield();
                        Thread.sleep(100L);
                    } catch (InterruptedException ex) {
                    }
                    this.worker = null;
                    this.setScreen(0);
                    return;
                }

                // The list uses the system font, so it works before any bitmap font is loaded; the
                // bands start at y 26.
                g.setColor(0x1D3AA3);
                g.fillRect(0, 0, this.width, this.height);
                // The list is drawn with white names and the selected one in red.
                this.drawLanguageList(g, this.keyboardFont, this.height >> 3, Strings.languageNames, 0xFFFFFF, 0xFF0000);
                if (FixedMath.keyPressed(0x400)) {
                    this.selectedIndex = (this.selectedIndex - 1 + Strings.languageNames.length) % Strings.languageNames.length;
                    FixedMath.clearKeys();
                } else if (FixedMath.keyPressed(0x800)) {
                    this.selectedIndex = (this.selectedIndex + 1) % Strings.languageNames.length;
                    FixedMath.clearKeys();
                } else if (FixedMath.keyPressed(0x4000) | FixedMath.keyPressed(0x8000)) {
                    FixedMath.clearKeys();
                    // Unlike the settings list, confirm always starts a worker here, even for the
                    // language already set.
                    this.worker = new Thread(new Runnable() {
                        public final void run() {
                            GameScreen.this.currentLang = Strings.languages[GameScreen.this.selectedIndex];
                            GameScreen.this.languageChanged = (GameScreen.this.currentLang.equals("ru") ^ GameScreen.this.previousLang.equals("ru"));
                            GameScreen.this.previousLang = GameScreen.this.currentLang;
                            new Strings(GameScreen.this.currentLang);
                            GameScreen.this.loadFonts();
                            GameScreen.this.profile.language = GameScreen.this.currentLang;
                            ResourceLoader.save("RALLY_DATA", GameScreen.this.profile.serialize());
                        }
                    });
                    this.worker.start();
                }
                // Only the left soft-key icon is drawn, 20 pixels above the bottom.
                if (this.softKeyLeftImage == null) {
                    this.softKeyLeftImage = this.loadImage("soft1");
                }
                g.drawImage(this.softKeyLeftImage, 5, this.height - 20, 0);
                return;
            // Screen 28, first-run difficulty: entry 0 sets hardMode and entry 1 clears it, then
            // the logo sequence starts at screen 14.
            case 28:
                g.setColor(0x1D3AA3);
                g.fillRect(0, 0, this.width, this.height);
                this.drawMenuItems(g, Strings.difficultyTitle, Strings.mainMenu, false, this.tinyFont, 0, this.height);
                this.drawSoftKeys(g, "image", "");

                if (FixedMath.keyPressed(0x400)) {
                    this.selectedIndex = (this.selectedIndex - 1 + Strings.mainMenu.length) % Strings.mainMenu.length;
                    FixedMath.clearKeys();
                    return;
                } else if (FixedMath.keyPressed(0x800)) {
                    this.selectedIndex = (this.selectedIndex + 1) % Strings.mainMenu.length;
                    FixedMath.clearKeys();
                    return;
                } else if (FixedMath.keyPressed(0x4000 | 0x8000)) {
                    FixedMath.clearKeys();
                    // Entries beyond 1 leave hardMode as it was.
                    switch (this.selectedIndex) {
                        case 0:
                            this.hardMode = true;
                            break;
                        case 1:
                            this.hardMode = false;
                            break;
                        default:
                            break;
                    }
                    // The logos follow, then the title screen.
                    this.setScreen(14);
                    return;
                }

                break;
            // Screen 29, a view-mode notice over a tiled background. When timeoutPending is set,
            // it returns to the pause menu or to the previous screen.
            case 29:
                // Coming from the first-run language list, the text is a fixed English literal
                // rather than Strings.viewModeMsg.
                if (this.previousScreenId == 27) {
                    this.infoText = "This game doesnt support this view mode, please switch to default view mode to have the best game experience.".toUpperCase();
                } else {
                    this.infoText = Strings.viewModeMsg;
                }
                this.drawTiledBackground(g, "/background1.png");
                this.drawWrappedText(g, this.infoText, this.height * 7 >> 3);
                // The notice leaves on the first frame after timeoutPending is set, and then
                // clears the flag.
                if (this.timeoutPending) {
                    // An idle count of 200 or more while a race was running (previous state 2)
                    // opens the pause menu; otherwise the previous screen is restored.
                    if (this.previousScreenState == 2 && this.idleTicks >= 200) {
                        this.setScreen(8);
                    } else {
                        this.restorePreviousScreen();
                    }
                    this.timeoutPending = false;
                    return;
                }
                break;
            // Screen 99 clears the screen to white and reads no keys.
            case 99:
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, this.width, this.height);
                return;
            default:
                break;
        }
    }

    /**
     * Only rows 0 to 9 exist; other values are ignored. Pressing the same key again before its
     * letter commits keeps the row and its position, so repeated presses cycle through its letters.
     */
    private void selectKeyRow(int row) {
        if (row >= 0 && row <= 9) {
            if (this.lastKeyRow == row && this.keyAcceptedFlag) {
                return;
            }
            // A different row, or a committed letter, reloads the row. keyIndex is set to -1 so
            // that pressKey's increment lands on the first letter.
            this.keyBuffer.delete(0, this.keyBuffer.length());
            this.keyIndex = -1;
            for (int i = 0; i < this.keypadChars[row].length; ++i) {
                this.keyBuffer.append(this.keypadChars[row][i]);
            }
            this.lastKeyRow = row;
        }
    }

    /**
     * Draws the letters of the current keypad row 14 pixels apart, with the highlighted letter in
     * red, and commits the pending letter to the name. Single-letter rows commit at once; others
     * commit 1200 ms after the last press. keyIndex must be valid, which pressKey ensures before
     * cursorVisible shows this row.
     */
    private void drawKeyboard(Graphics g, int x, int y) {
        for (int i = 0; i < this.keyBuffer.length(); ++i) {
            // Only the highlighted letter is red; the others use textColor.
            if (i == this.keyIndex) {
                g.setColor(0xFF0000);
                g.setFont(this.keyboardFont);
                g.drawString(this.keyBuffer.charAt(i) + "  ", x, y, Graphics.TOP | Graphics.LEFT);
            } else {
                g.setColor(this.textColor);
                g.setFont(this.keyboardFont);
                g.drawString(this.keyBuffer.charAt(i) + "  ", x, y, Graphics.TOP | Graphics.LEFT);
            }
            // x advances 14 pixels per letter, so a five-letter row spans 70 pixels.
            x += 14;
            // a key with a single letter commits immediately
            if (this.keyBuffer.length() == 1 && this.keyAcceptedFlag && this.nameBuffer.length() < 9) {
                // The cursor is removed before the letter is added and restored after it only if
                // the name is still shorter than eight characters. For example, "ABCDEFG_" becomes
                // "ABCDEFGH" and the row is hidden.
                if (this.nameBuffer.charAt(this.nameBuffer.length() - 1) == '_') {
                    this.nameBuffer.delete(this.nameBuffer.length() - 1, this.nameBuffer.length());
                }
                this.nameBuffer.append(this.keyBuffer.charAt(this.keyIndex));
                // Without the cursor, handleKeyInput stops accepting digits, which caps the name
                // at eight characters.
                if (this.nameBuffer.length() < 8) {
                    this.nameBuffer.append('_');
                } else {
                    this.cursorVisible = false;
                }
                this.keyAcceptedFlag = false;
            }
            // lastTickTime was set by the last digit press in handleKeyInput.
            this.currentTime = System.currentTimeMillis();
            // otherwise the highlighted letter commits after a pause
            if (this.currentTime - this.lastTickTime > 1200L && this.keyAcceptedFlag && this.nameBuffer.length() < 9) {
                if (this.nameBuffer.charAt(this.nameBuffer.length() - 1) == '_') {
                    this.nameBuffer.delete(this.nameBuffer.length() - 1, this.nameBuffer.length());
                }
                this.nameBuffer.append(this.keyBuffer.charAt(this.keyIndex));
                if (this.nameBuffer.length() < 8) {
                    this.nameBuffer.append('_');
                } else {
                    this.cursorVisible = false;
                }
                // Clearing the flag after one commit means the loop adds at most one letter per
                // frame.
                this.keyAcceptedFlag = false;
                this.blinkTimer = 0;
            }
        }
    }

    /**
     * Loads the pressed row if needed, then advances the highlight within it. Each press on row 2
     * ("ABC2") moves A, B, C, 2 and back to A. The press marks a letter as pending and resets the
     * blink timer.
     */
    private void pressKey(int row) {
        this.selectKeyRow(row);
        // The modulo wraps the highlight from the last letter back to the first.
        this.keyIndex = (this.keyIndex + 1) % this.keyBuffer.length();
        this.blinkTimer = 0;
        this.keyAcceptedFlag = true;
    }

    /**
     * Returns true when every character of s equals c. An empty string has zero matches out of
     * zero characters, so it also returns true.
     */
    private boolean isOnlyChar(String s, char c) {
        int count = 0;
        for (int i = 0; i < s.length(); ++i) {
            if (s.charAt(i) == c) {
                count++;
            }
        }
        // Comparing the count with the length covers the empty case in the same test.
        if (count == s.length()) {
            return true;
        }
        return false;
    }

    /**
     * Removes the last letter of the name and keeps the '_' cursor at the end. For example, "AB_"
     * becomes "A_", and a full "ABCDEFGH" becomes "ABCDEFG_". A name that is only "_" is left
     * unchanged.
     */
    private void deleteLastChar() {
        // With the cursor present, the character before it is deleted; otherwise the last
        // character is.
        if (this.nameBuffer.length() > 1) {
            if (this.nameBuffer.charAt(this.nameBuffer.length() - 1) == '_') {
                this.nameBuffer.delete(this.nameBuffer.length() - 2, this.nameBuffer.length() - 1);
            } else {
                this.nameBuffer.delete(this.nameBuffer.length() - 1, this.nameBuffer.length());
            }
        }
        // The cursor is added back whenever the name is shorter than eight characters and does not
        // already end with it.
        if (this.nameBuffer.length() < 8 && this.nameBuffer.charAt(this.nameBuffer.length() - 1) != '_') {
            this.nameBuffer.append('_');
        }
    }

    /**
     * Replaces the cursor with a space, then adds a new cursor if there is room; for example,
     * "AB_" becomes "AB _". handleKeyInput calls it only when the name ends with the cursor.
     */
    private void appendSpace() {
        if (this.nameBuffer.charAt(this.nameBuffer.length() - 1) == '_') {
            this.nameBuffer.delete(this.nameBuffer.length() - 1, this.nameBuffer.length());
        }
        this.nameBuffer.append(' ');
        // At eight characters no cursor is added, which ends digit input as a letter commit does.
        if (this.nameBuffer.length() < 8) {
            this.nameBuffer.append('_');
        }
    }

    /**
     * Reads name-entry keys. Digit bits 1 to 512, the powers of two, map to keypad rows 0 to 9;
     * bit 0x100000 adds a space; bits 524288 and 131072 delete the last character. It clears all
     * keys at the end, so drawState calls it after every other key check on screen 19.
     */
    private void handleKeyInput() {
        // Digits and space are taken only while the name ends with the cursor and is shorter than
        // nine characters; otherwise the letter row is hidden.
        if (this.nameBuffer.length() < 9 && this.nameBuffer.charAt(this.nameBuffer.length() - 1) == '_') {
            // Each digit press shows the letter row, cycles the row's letters and restarts the
            // 1200 ms commit timer.
            if (FixedMath.keyPressed(1)) {
                this.cursorVisible = true;
                this.pressKey(0);
                this.lastTickTime = System.currentTimeMillis();
            } else if (FixedMath.keyPressed(2)) {
                this.cursorVisible = true;
                this.pressKey(1);
                this.lastTickTime = System.currentTimeMillis();
            } else if (FixedMath.keyPressed(4)) {
                this.cursorVisible = true;
                this.pressKey(2);
                this.lastTickTime = System.currentTimeMillis();
            } else if (FixedMath.keyPressed(8)) {
                this.cursorVisible = true;
                this.pressKey(3);
                this.lastTickTime = System.currentTimeMillis();
            } else if (FixedMath.keyPressed(16)) {
                this.cursorVisible = true;
                this.pressKey(4);
                this.lastTickTime = System.currentTimeMillis();
            } else if (FixedMath.keyPressed(32)) {
                this.cursorVisible = true;
                this.pressKey(5);
                this.lastTickTime = System.currentTimeMillis();
            } else if (FixedMath.keyPressed(64)) {
                this.cursorVisible = true;
                this.pressKey(6);
                this.lastTickTime = System.currentTimeMillis();
            } else if (FixedMath.keyPressed(128)) {
                this.cursorVisible = true;
                this.pressKey(7);
                this.lastTickTime = System.currentTimeMillis();
            } else if (FixedMath.keyPressed(256)) {
                this.cursorVisible = true;
                this.pressKey(8);
                this.lastTickTime = System.currentTimeMillis();
            } else if (FixedMath.keyPressed(512)) {
                this.cursorVisible = true;
                this.pressKey(9);
                this.lastTickTime = System.currentTimeMillis();
            } else if (FixedMath.keyPressed(1048576)) {
                // Space is checked after the digits, so a digit wins when both are pending.
                this.appendSpace();
            }
        } else {
            this.cursorVisible = false;
        }
        // Delete works whether or not the name is full, as long as more than one character
        // remains.
        if ((FixedMath.keyPressed(524288) || FixedMath.keyPressed(131072)) && this.nameBuffer.length() > 1) {
            this.deleteLastChar();
        }
        // Clearing here drops any key not handled above, so a later check on the same frame sees
        // nothing.
        FixedMath.clearKeys();
    }

    /**
     * Arms the action delay by setting it to -1. Screens then call tickActionDelay each frame
     * until it returns true, and the value passed has no effect.
     */
    public final void setActionDelay(int value) {
        this.actionDelay = -1;
    }

    /**
     * Counts calls and returns true on the 21st call after the last true result, resetting the
     * count.
     */
    public final boolean tickActionDelay(Graphics g) {
        this.frameCounter++;
        if (this.frameCounter > 20) {
            this.frameCounter = 0;
            return true;
        }
        return false;
    }

    /**
     * Applies the carousel choice. Entries 0 to 2 set the mode and open the car screen, entry 3
     * opens settings with a return to the carousel, entry 4 builds the about lines and opens
     * screen 16, entry 5 opens help, and entry 6 opens screen 25. The carousel sound is stopped
     * afterwards in every case.
     */
    public final void handleMenuSelection() {
        switch (this.selectedIndex) {
            case 0:
                this.mode = 0;
                this.setScreen(3);
                this.releaseGameImages();
                break;
            case 1:
                this.mode = 1;
                this.setScreen(3);
                this.releaseGameImages();
                break;
            case 2:
                this.mode = 2;
                this.setScreen(3);
                this.releaseGameImages();
                break;
            // Settings returns here through pendingScreen 1.
            case 3:
                this.pendingScreen = 1;
                this.setScreen(2);
                break;
            case 4:
                // The about list starts at its top.
                this.listScroll = 0;
                // Lines are wrapped to 168 pixels at each "~!", and the trailing "~!~!" adds one
                // empty line at the end.
                this.lines = this.wrapText(this.midletName + "~!" + Strings.authorLabel + ":" + this.midletVersion + "~!"
                        + Strings.thanksLabel + "~!" + Strings.footerLabel + "~!~!", this.drawHeight());
                this.setScreen(16);
                break;
            case 5:
                this.setScreen(17);
                break;
            case 6:
                this.setScreen(25);
                break;
            default:
                break;
        }
        // The sound stops even for an index that matches no entry.
        AudioControl.stop((byte) 0);
    }

    // splits text into lines no wider than maxWidth; "~!" forces a line break
    private Vector wrapText(String text, int maxWidth) {
        // Words are taken up to and including their following space, so line widths count the
        // spaces.
        String line = "";
        int lineWidth = 0;
        // Appending "~!" makes sure the last line is flushed by the break logic.
        if (!text.endsWith("~!")) {
            text = text + "~!";
        }
        Vector result = new Vector();
        if (text != null && !text.equals("")) {
            while (text != null) {
                boolean lineDone = false;
                // Text with no space and no break left is the final fragment. It becomes the line
                // when the line is empty, and a blank fragment ends the loop.
                if (text.indexOf(' ') == -1 && text.indexOf("~!") == -1) {
                    lineDone = true;
                    if (text.trim().equals("")) {
                        text = null;
                    } else if (line.equals("")) {
                        line = text;
                        text = null;
                    }
                } else {
                    String word;
                    // Each step looks at the next word, or at all the remaining text when no space
                    // is left.
                    if (text.indexOf(' ') != -1) {
                        word = text.substring(0, text.indexOf(' ') + 1);
                    } else {
                        word = text;
                    }
                    // A break inside the word ends the line. The text before "~!" is added if it
                    // fits or the line is empty, and the text resumes after the break.
                    if (word.indexOf("~!") != -1) {
                        String head = text.substring(0, text.indexOf("~!"));
                        // lineWidth grows even when the head does not fit, but it resets when the
                        // line is flushed below.
                        if ((lineWidth += this.largeFont.stringWidth(head)) < maxWidth || line.equals("")) {
                            line = line + head;
                            text = text.substring(text.indexOf("~!") + 2);
                        }
                        lineDone = true;
                    } else if ((lineWidth += this.largeFont.stringWidth(word)) >= maxWidth && !line.equals("")) {
                        if (text.trim().equals("")) {
                            lineDone = true;
                            text = null;
                        } else {
                            lineDone = true;
                        }
                    } else {
                        // The word fits, so it is added and the text advances past its space.
                        line = line + word;
                        text = text.substring(text.indexOf(' ') + 1);
                    }
                }
                // A finished line is stored when it has content or text remains. For example, a
                // trailing "~!~!" adds one empty line, and the loop ends without adding another
                // when text becomes null.
                if (lineDone && (!line.equals("") || text != null)) {
                    result.addElement(line);
                    line = "";
                    lineWidth = 0;
                }
            }
            return result;
        }
        return result;
    }

    /**
     * For an unlocked car, stores its file name and moves on: track selection in modes 0 and 2,
     * the cup list in mode 1. A locked car opens the locked-car message through showMessage, after
     * resetting Font2 so the message gets a fresh layout.
     */
    public final void onCarSelected() {
        // A lock flag of 0 means the car is available.
        if (this.profile.carLocked[this.selectedIndex] == 0) {
            this.language = this.profile.carFileNames[this.selectedIndex];
            switch (this.mode) {
                case 0:
                    this.setScreen(4);
                    break;
                case 1:
                    this.releaseGameImages();
                    this.setScreen(9);
                    // Mode 1 enters the cup list with waitingInput set, so the list's keys stay
                    // inactive until a dialog clears it.
                    this.waitingInput = true;
                    break;
                case 2:
                    this.setScreen(4);
                    break;
                default:
                    break;
            }
            return;
        }
        // Font2.reset clears earlier text layouts so that the message is laid out from scratch.
        Font2.reset();
        this.showMessage(Strings.lockedCarMsg, this.width >> 1, this.height >> 1, this.width * 3 >> 3, this.width * 3 >> 3);
    }

    /**
     * For an unlocked track, stores its key and starts the race by setting screenState 2;
     * otherwise it opens the locked-track message.
     */
    public final void onTrackSelected() {
        if (this.profile.trackLocked[this.selectedIndex] == 0) {
            // The race key comes from trackBackgrounds, the same name drawScenery searches for
            // scenery words.
            this.trackName = this.profile.trackBackgrounds[this.selectedIndex];
            this.screenState = 2;
            return;
        }
        this.showMessage(Strings.lockedTrackMsg, this.width >> 1, this.height >> 1, this.width * 3 >> 3, this.width * 3 >> 3);
    }

    /**
     * For an unlocked cup, makes it current and starts the race. Choosing a different cup also
     * puts it on its first track, while the current cup continues at its saved track. A locked cup
     * opens the locked-cup message.
     */
    public final void onOptionSelected() {
        if (this.profile.stageLocked[this.selectedIndex] == 0) {
            // Keeping currentTrack for the same cup resumes it at its current stage.
            if (!this.profile.currentCar.equals(this.profile.carKeys[this.selectedIndex])) {
                this.profile.currentCar = this.profile.carKeys[this.selectedIndex];
                final int carIndex = this.profile.carIndex(this.profile.currentCar);
                this.profile.currentTrack = this.profile.carTracks[carIndex][0];
            }
            this.screenState = 2;
            return;
        }
        this.showMessage(Strings.lockedCupMsg, this.width >> 1, this.height >> 1, this.width * 3 >> 3, this.width * 3 >> 3);
    }

    // applies the rewards of the finished cup: cars, cups and tracks whose thresholds were reached
    public final void ensureHints() {
        // Walks the current cup's reward events in order and applies each one whose threshold its
        // points have reached. Events later in the list can overwrite the fields set by earlier
        // ones.
        final int carIndex = this.profile.carIndex(this.profile.currentCar);
        // The loop runs to eventCount for this cup, which must not exceed the lengths of its event
        // arrays.
        for (int i = 0; i < this.profile.eventCount[carIndex]; ++i) {
            switch (this.profile.eventTypes[carIndex][i]) {
                case 0:
                    // Type 0 unlocks a car once carProgress reaches the threshold and the car is
                    // still locked; itemKey and itemLabel then name it in the message.
                    if (this.profile.carProgress[carIndex] >= this.profile.eventThresholds[carIndex][i] && this.profile.carLocked[this.profile.modelIndex(this.profile.eventTargets[carIndex][i])] == 1) {
                        this.profile.carLocked[this.profile.modelIndex(this.profile.eventTargets[carIndex][i])] = 0;
                        this.itemKey = this.profile.eventTargets[carIndex][i];
                        final int model = this.profile.modelIndex(this.itemKey);
                        this.itemLabel = Strings.carNames[model];
                        break;
                    }
                    // A type-0 event that does not apply clears itemKey, even if an earlier event
                    // had set it.
                    this.itemKey = null;
                    break;
                case 1:
                    // Type 1 unlocks a cup under the same rule and makes it current on its first
                    // track.
                    if (this.profile.carProgress[carIndex] >= this.profile.eventThresholds[carIndex][i] && this.profile.stageLocked[this.profile.carIndex(this.profile.eventTargets[carIndex][i])] == 1) {
                        this.profile.stageLocked[this.profile.carIndex(this.profile.eventTargets[carIndex][i])] = 0;
                        this.partKey = this.profile.eventTargets[carIndex][i];
                        final int partIndex = this.profile.carIndex(this.partKey);
                        this.partLabel = Strings.partNames[partIndex];
                        // Switching currentCar here means the cup list opens on the newly unlocked
                        // cup.
                        this.profile.currentCar = this.partKey;
                        final int nextIndex = this.profile.carIndex(this.partKey);
                        this.profile.currentTrack = this.profile.carTracks[nextIndex][0];
                        break;
                    }
                    // A type-1 event that does not apply puts the finished cup back on its first
                    // track and clears partKey.
                    this.partKey = null;
                    this.profile.currentTrack = this.profile.carTracks[carIndex][0];
                    break;
                case 2:
                    // Type 2 unlocks a comma-separated list of tracks, but only when a cup was
                    // unlocked earlier in this pass. A type-2 event must therefore come after the
                    // type-1 event it depends on.
                    if (this.partKey != null) {
                        this.menuKeys = StringUtil.split(this.profile.eventTargets[carIndex][i], ',');
                        if (this.menuKeys != null) {
                            int unlocked = 0;
                            for (int j = 0; j < this.menuKeys.length; ++j) {
                                final int trackIndex = this.profile.trackIndex(this.menuKeys[j]);
                                if (this.profile.trackLocked[trackIndex] == 1) {
                                    // The first newly unlocked track starts the list and later
                                    // ones are appended. Tracks already unlocked are skipped, so
                                    // they are not announced again.
                                    if (++unlocked == 1) {
                                        this.pendingItems = Strings.trackTitles[trackIndex] + ",";
                                    } else if (unlocked > 1) {
                                        this.pendingItems = this.pendingItems + Strings.trackTitles[trackIndex] + ",";
                                    }
                                    // The unlock is written to the profile here and saved at the
                                    // end of this method.
                                    this.profile.trackLocked[trackIndex] = 0;
                                }
                            }
                        }
                        break;
                    }
                    // Without an unlocked cup, the track list is left unapplied.
                    this.menuKeys = null;
                    break;
                default:
                    break;
            }
        }
        // When the current cup is the last one (index stageCount - 1), it is put back on its first
        // track.
        if (this.profile.carIndex(this.profile.currentCar) == this.profile.stageCount - 1) {
            this.profile.currentTrack = this.profile.carTracks[this.profile.stageCount - 1][0];
        }
        // Rewards are saved immediately, apart from the later results save.
        ResourceLoader.save("RALLY_DATA", this.profile.serialize());
    }

    /**
     * Sets screen state and id directly and resets the selection. It does not record a previous
     * screen, clear keys or reset Font2 as setScreen does. Entering screen 11 flags the race for
     * updateResults.
     */
    public final void enterState(int screenState, int screenId) {
        this.screenState = screenState;
        this.screenId = screenId;
        this.selectedIndex = 0;
        // updateResults runs on the first frame of screen 11 and clears this flag.
        if (this.screenId == 11) {
            this.resultsPending = true;
        }
    }

    /**
     * Formats milliseconds as MM:SS:hh; for example, 83456 gives 01:23:45. Minutes are not capped,
     * so 100 minutes or more prints three digits.
     */
    public final String formatTime(int millis) {
        String minutes = this.twoDigits(millis / 1000 / 60);
        String seconds = this.twoDigits(millis / 1000 % 60);
        // Hundredths come from millis / 10 % 100, which drops the last millisecond digit.
        String hundredths = this.twoDigits(millis / 10 % 100);
        return minutes + ":" + seconds + ":" + hundredths;
    }

    /**
     * Pads a value to at least two digits and drops its sign; -5 gives "05", and 123 gives "123".
     */
    public final String twoDigits(int value) {
        // The sign is dropped before padding, so negative times print as positive.
        if (value < 0) {
            value = -value;
        }
        if (value < 10) {
            return "0" + value;
        }
        return "" + value;
    }

    /**
     * Replaces only the first marker in the template with value and copies the rest unchanged,
     * including any later markers. For example, "Got *!" with '*' and "CAR" gives "Got CAR!". A
     * template without the marker is returned unchanged.
     */
    public final String templateText(String template, char marker, String value) {
        StringBuffer buffer = new StringBuffer("");
        for (int i = 0; i < template.length(); ++i) {
            char c;
            // The rest of the template is appended in one step, and the loop stops so that later
            // markers stay as they are.
            if ((c = template.charAt(i)) == marker) {
                buffer.append(value);
                buffer.append(template.substring(i + 1));
                break;
            }
            buffer.append(c);
        }
        return buffer.toString();
    }

}
