/*
 * Shows a full-screen game catalog: one game at a time with its image, a wrapped description and
 * up to two link buttons, plus an info screen and a confirmation screen shown before a URL is
 * opened. When the display turns sideways it shows a landscape message instead. A background
 * thread toggles the arrow flags and requests a repaint every cycle. Key events are mapped to
 * action numbers, and handleAction uses them to change state, selection and focus. paint reads
 * that state and also records buttonCount and scrollOffset, which the next key actions depend on.
 * init must run first to set the font, the screen size and the catalog state.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Implements Runnable so this same object is the body of the animation thread; the stopped flag
 * ends that loop.
 */
public final class MenuCanvas extends Canvas implements Runnable {
    /**
     * These defaults are replaced in init by the size the midlet reports, and sizeChanged compares
     * new sizes against them to detect a swapped, landscape size.
     */
    private static short screenWidth = 176;
    private static short screenHeight = 204;
    private byte selectedGame = 0;
    /**
     * Index of the highlighted button, counted from 0 in drawing order on the current screen.
     */
    private byte focusedButton = 0;
    /**
     * 0 is the catalog, 1 the info text and 2 the confirmation before a link opens. Until init
     * sets 0, it is -1, and paint then draws only the header and the softkey labels.
     */
    private byte state = -1;
    /**
     * Running y position while laying out a screen; paint and drawFocusedButton advance it row by
     * row, so it is only meaningful within one pass.
     */
    private int drawY = 0;

    private Font font = null;

    /**
     * Set by left/right input and by the blink loop. When true, the matching arrow is drawn 5
     * pixels outward. keyReleased clears both flags.
     */
    private boolean leftPressed = false;
    private boolean rightPressed = false;
    /**
     * URL chosen on the catalog page, held while the confirmation screen is up and opened if its
     * first button is chosen.
     */
    private String pendingUrl = null;

    private static short headerHeight = 25;
    private static short padding = 2;
    /**
     * Top of the game image; init sets it to headerHeight + padding, which is 27 with these
     * defaults.
     */
    private static short imageY = 15;
    /**
     * firstLine is 1-based, and visibleLines limits how many rows drawLines prints; setState sets
     * them to 1 and 5 for states 1 and 2.
     */
    private byte firstLine = 1;
    private byte visibleLines = 0;
    /**
     * Number of link buttons drawn on the last catalog paint. handleAction wraps focus with it, so
     * focus moves follow the most recent paint.
     */
    private byte buttonCount = 0;
    /**
     * Scratch list shared by every wrapText caller. Each call replaces it, so drawLines and the
     * button code always see the most recently wrapped text.
     */
    private Vector lines = null;
    private Thread thread = null;
    private int blinkCounter = 0;
    private int frameCounter = 0;
    private boolean stopped = false;
    /**
     * top is the y of the first landscape line. textOffset and lineSpacing shift and space the
     * text rows inside buttons.
     */
    public boolean landscape = false;
    public int top = 0;
    public int textOffset = 2;
    public int lineSpacing = 0;
    // -65535 means the vertical offset of the catalog page is not computed yet
    private int scrollOffset = -65535;

    /**
     * The font set here is used by every measurement in paint, sizeChanged and wrapText. The
     * header height plus padding fixes where the game image begins.
     */
    public final void init() {
        try {
            this.thread = new Thread(this);
            this.thread.start();
        } catch (Exception ex) {
            System.out.println("Exception in Thread:" + ex);
        }
        this.setFullScreenMode(true);
        screenWidth = (short)GameController.instance.midlet.getWidth();
        screenHeight = (short)GameController.instance.midlet.getHeight();
        MenuCanvas.imageY = (short)(headerHeight + padding);
        this.state = 0;
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    }

    /**
     * Each cycle may toggle the arrow flags, then requests a repaint and sleeps 150 ms, until
     * stopped is set. Any exception ends the loop with only a console message.
     */
    public final void run() {
        try {
            while (!this.stopped) {
                if (this.state == 0) {
                    // make the arrows blink
                    if (this.frameCounter / 2 == 0) {
                        if (this.blinkCounter == 1) {
                            this.rightPressed = this.leftPressed = true;
                            this.blinkCounter = 0;
                        } else {
                            this.blinkCounter++;
                            this.rightPressed = this.leftPressed = false;
                        }
                        Thread.sleep(400);
                    } else {
                        this.frameCounter++;
                    }
                }
                this.repaint();
                Thread.sleep(150);
            }
            return;
        } catch (Exception ex) {
            System.out.println("in run:" + ex);
        }
    }

    /**
     * Square sizes are ignored and the current mode is kept. A size equal to the stored one with
     * the sides swapped switches to landscape, for example 204x176 against a stored 176x204. The
     * message is wrapped to 204 pixels and top centres it: 4 lines of a 16-pixel font give (176 -
     * 64) >> 1 = 56. Any other size returns to portrait.
     */
    public final void sizeChanged(int w, int h) {
        if (w == h) {
            return;
        }
        if (w == screenHeight && h == screenWidth) {
            this.lines = this.wrapText(Strings.landscapeText, screenHeight);
            this.top = (screenWidth - this.lines.size() * this.font.getHeight()) >> 1;
            this.landscape = true;
            return;
        }
        this.landscape = false;
    }

    public final void paint(final Graphics g) {
        // Landscape fills the area using the swapped dimensions and draws only the wrapped
        // message. If no lines were wrapped, nothing more is drawn.
        if (this.landscape) {
            g.setColor(255);
            g.fillRect(0, 0, screenHeight, screenWidth);
            if (this.lines != null) {
                for (int i = 0; i < this.lines.size(); i++) {
                    g.setColor(0);
                    g.drawString((String)this.lines.elementAt(i), screenHeight >> 1, this.top + this.font.getHeight() * i, Graphics.TOP | Graphics.HCENTER);
                }
                return;
            }
        }
        else {
            // The layout runs twice. On the catalog page the first pass, with scrollOffset unset,
            // only measures the content and stores the centring offset, and the second pass draws
            // shifted by it. Each pass resets drawY and buttonCount, which the layout rebuilds.
            for (int pass = 0; pass < 2; pass++) {
                this.drawY = 0;
                this.buttonCount = 0;
                try {
                    g.setColor(16777215);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.setFont(this.font);
                    // The header height is kept before any translation, so the centring below is
                    // measured from the header's bottom edge.
                    short header = headerHeight;
                    g.setColor(19855);
                    g.fillRect(0, 0, screenWidth, headerHeight);
                    g.setColor(16777215);
                    g.drawString(Strings.title, screenWidth / 2, (headerHeight - this.font.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
                    switch (this.state) {
                    case 0: {
                        // Only paints after the offset is known translate here. The translation is
                        // undone at the end of this case so the softkey labels stay anchored to
                        // the real screen.
                        if (this.scrollOffset != -65535) {
                            g.translate(0, this.scrollOffset);
                        }
                        short imageTop = imageY;
                        if (GameController.instance.gameImages[this.selectedGame] != null) {
                            g.drawImage(GameController.instance.gameImages[this.selectedGame], screenWidth / 2, imageY, Graphics.TOP | Graphics.HCENTER);
                        }
                        // Arrows appear only when there is more than one game. A pressed flag
                        // draws that arrow shifted 5 pixels outward.
                        if (this.leftPressed && GameController.gameCount > 1) {
                            this.drawLeftArrow(g, this.leftPressed, 5);
                        }
                        else if (GameController.gameCount > 1) {
                            this.drawLeftArrow(g, this.leftPressed, 0);
                        }
                        if (this.rightPressed && GameController.gameCount > 1) {
                            this.drawRightArrow(g, this.rightPressed, 5);
                        }
                        else if (GameController.gameCount > 1) {
                            this.drawRightArrow(g, this.rightPressed, 0);
                        }
                        // Text starts below the first game's image whichever game is selected; if
                        // that image is missing, drawY stays 0.
                        if (GameController.instance.gameImages[0] != null) {
                            this.drawY = imageY + GameController.instance.gameImages[0].getHeight() + padding;
                        }
                        g.setColor(19855);
                        // The game coded LOG wraps its own description directly. Every other game
                        // takes part 0 from labelFor.
                        if (GameController.instance.gameCodes[this.selectedGame].equals("LOG")) {
                            this.lines = this.wrapText(Strings.logDescription, screenWidth);
                        }
                        else {
                            this.lines = this.wrapText(this.labelFor((byte)0), screenWidth);
                        }
                        if (this.lines != null) {
                            for (int i = 0; i < this.lines.size(); ++i) {
                                g.drawString((String)this.lines.elementAt(i), screenWidth / 2, this.drawY, Graphics.TOP | Graphics.HCENTER);
                                this.drawY += this.font.getHeight();
                            }
                        }
                        // The primary button is drawn when linkMode is not 1 and the game has a
                        // non-empty primary URL, and it is then always button 0.
                        if (GameController.instance.linkMode != 1 && GameController.instance.primaryUrls[this.selectedGame] != null
                                && !GameController.instance.primaryUrls[this.selectedGame].equals("")) {
                            this.buttonCount++;
                            g.setColor(19855);
                            if (this.focusedButton == 0) {
                                this.drawFocusedButton(g, this.drawY, Strings.primaryLinkLabel);
                                this.font.stringWidth(Strings.primaryLinkLabel);
                            }
                            else {
                                // Unfocused button: an outline (font height + lineSpacing) * rows
                                // + 4 high, the text rows, then a 6-pixel gap before the next
                                // item.
                                this.lines = this.wrapText(Strings.primaryLinkLabel, screenWidth);
                                g.drawRect(0, this.drawY + 2, screenWidth - 2 - 0, (this.font.getHeight() + this.lineSpacing) * this.lines.size() + 4);
                                g.setColor(19855);
                                if (this.lines != null) {
                                    for (int i = 0; i < this.lines.size(); ++i) {
                                        g.drawString((String)this.lines.elementAt(i), screenWidth / 2, this.drawY + this.textOffset + this.lineSpacing + 2, Graphics.TOP | Graphics.HCENTER);
                                        this.drawY += this.font.getHeight() + this.lineSpacing + 0;
                                    }
                                    this.drawY += 6;
                                }
                            }
                        }
                        // && binds tighter than ||, so the secondary button appears whenever
                        // linkMode is not 2, and in mode 2 only with a non-empty secondary URL.
                        if (GameController.instance.linkMode != 2 || GameController.instance.secondaryUrls[this.selectedGame] != null
                                && !GameController.instance.secondaryUrls[this.selectedGame].equals("")) {
                            g.setColor(19855);
                            // The post-increment compares before counting, so this button's index
                            // is 1 after a primary button and 0 without one.
                            if (this.focusedButton == this.buttonCount++) {
                                this.drawFocusedButton(g, this.drawY, this.labelFor((byte)1));
                                this.font.stringWidth(this.labelFor((byte)1));
                                g.setColor(16773381);
                            }
                            else {
                                this.lines = this.wrapText(this.labelFor((byte)1), screenWidth);
                                g.drawRect(0, this.drawY + 2, screenWidth - 2 - 0, (this.font.getHeight() + this.lineSpacing) * this.lines.size() + 4);
                                g.setColor(19855);
                                if (this.lines != null) {
                                    for (int i = 0; i < this.lines.size(); ++i) {
                                        g.drawString((String)this.lines.elementAt(i), screenWidth / 2, this.drawY + this.textOffset + this.lineSpacing + 2, Graphics.TOP | Graphics.HCENTER);
                                        this.drawY += this.font.getHeight() + this.lineSpacing + 0;
                                    }
                                    this.drawY += 6;
                                }
                            }
                        }
                        if (this.scrollOffset == -65535) {
                            // centre the page vertically once its height is known
                            int contentHeight = this.drawY - imageTop + this.font.getHeight();
                            // Example: header 25, imageTop 27, screenHeight 204, font height 16
                            // and drawY ending at 150 give contentHeight 139 and an offset of (204
                            // - 25 - 139) / 2 - 27 + 25 = 18. The image then moves from y 27 to
                            // 45. The first pass breaks here without drawing translated.
                            this.scrollOffset = (screenHeight - header - contentHeight) / 2 - imageTop + header;
                            break;
                        }
                        // Restores the origin so the drawing below it, and the next pass, start
                        // untranslated.
                        g.translate(0, -this.scrollOffset);
                        break;
                    }
                    case 1:
                        g.setColor(19855);
                        // The info text is rewrapped on every paint and printed from firstLine for
                        // visibleLines rows, starting at the image top.
                        this.lines = this.wrapText(Strings.infoText, screenWidth);
                        this.drawLines(g, (short)0, imageY);
                        break;
                    case 2: {
                        g.setColor(19855);
                        this.lines = this.wrapText(Strings.confirmText, screenWidth);
                        int textHeight = 0;
                        if (this.lines != null) {
                            textHeight = 0 + this.font.getHeight() * this.lines.size();
                        }
                        // Height is the text rows, the rows of both button labels, one more font
                        // height, and twice the padding. With 3 text lines, one-line labels and a
                        // 16-pixel font, that is 48 + 16 + 16 + 16 + 4 = 100, so the offset is
                        // (204 - 25 - 100) / 2 + 25 = 64.
                        int contentHeight = textHeight
                                + this.font.getHeight() * this.wrapText(Strings.mainMenu[0], screenWidth).size()
                                + this.font.getHeight() * this.wrapText(Strings.mainMenu[1], screenWidth).size()
                                + this.font.getHeight() + padding * 2;
                        int offset = (screenHeight - header - contentHeight) / 2 + header;
                        g.translate(0, offset);
                        // drawLines returns the y below its last printed row, which becomes the
                        // top of the first button.
                        this.drawY = this.drawLines(g, (short)0, (short)0);
                        this.drawY += padding;
                        // The focused choice is drawn filled and the other outlined. Both labels
                        // are uppercased for drawing.
                        if (this.focusedButton == 0) {
                            this.drawFocusedButton(g, this.drawY, Strings.mainMenu[0].toUpperCase());
                            this.font.stringWidth(Strings.mainMenu[0]);
                        }
                        else {
                            this.lines = this.wrapText(Strings.mainMenu[0].toUpperCase(), screenWidth);
                            g.drawRect(0, this.drawY + 2, screenWidth - 2, (this.font.getHeight() + this.lineSpacing) * this.lines.size() + 4);
                            g.setColor(19855);
                            if (this.lines != null) {
                                for (int i = 0; i < this.lines.size(); ++i) {
                                    g.drawString((String)this.lines.elementAt(i), screenWidth / 2, this.drawY + this.textOffset + this.lineSpacing + 2, Graphics.TOP | Graphics.HCENTER);
                                    this.drawY += this.font.getHeight() + this.lineSpacing + 0;
                                }
                                this.drawY += 6;
                            }
                        }
                        g.setColor(19855);
                        if (this.focusedButton == 1) {
                            this.drawFocusedButton(g, this.drawY, Strings.mainMenu[1].toUpperCase());
                            this.font.stringWidth(Strings.mainMenu[1]);
                        }
                        else {
                            this.lines = this.wrapText(Strings.mainMenu[1].toUpperCase(), screenWidth);
                            g.drawRect(0, this.drawY + 2, screenWidth - 2, (this.font.getHeight() + this.lineSpacing) * this.lines.size() + 4);
                            g.setColor(19855);
                            if (this.lines != null) {
                                for (int i = 0; i < this.lines.size(); ++i) {
                                    g.drawString((String)this.lines.elementAt(i), screenWidth / 2, this.drawY + this.textOffset + this.lineSpacing + 2, Graphics.TOP | Graphics.HCENTER);
                                    this.drawY += this.font.getHeight() + this.lineSpacing + 0;
                                }
                                this.drawY += 6;
                            }
                        }
                        // Undo the centring shift so the softkey labels are placed on the real
                        // screen.
                        g.translate(0, -offset);
                        break;
                    }
                    default:
                        break;
                    }
                    g.setColor(0);
                    // The anchors BOTTOM|LEFT and BOTTOM|RIGHT pin the softkey labels to the
                    // bottom corners 2 pixels in from the edges.
                    if (this.state != 1 && GameController.selectEnabled[this.selectedGame]) {
                        g.drawString(Strings.selectLabel, 2, screenHeight + 0 - 2, Graphics.BOTTOM | Graphics.LEFT);
                    }
                    g.drawString(Strings.backLabel, screenWidth - 2, screenHeight + 0 - 2, Graphics.BOTTOM | Graphics.RIGHT);
                }
                catch (Exception ex) {
                    System.out.println("Exception in run:" + ex);
                }
            }
        }
    }

    /**
     * Draws a filled button: a black edge, an inner fill, and a lighter line along the top and
     * left, then the text. Heights scale with the wrapped rows, so a one-line label is h +
     * lineSpacing + 5 high. Text rows are placed from this.drawY rather than y, so callers pass
     * drawY as y. Like the outlined branch, it leaves drawY below the button plus a 6-pixel gap.
     */
    private void drawFocusedButton(final Graphics g, final int y, final String text) {
        this.lines = this.wrapText(text, screenWidth);
        g.setColor(0);
        g.fillRect(0, y + 2, screenWidth - 1, (this.font.getHeight() + this.lineSpacing) * this.lines.size() + 1 + 4);
        g.setColor(19855);
        g.fillRect(0, y + 2 + 2, screenWidth - 2, (this.font.getHeight() + this.lineSpacing) * this.lines.size() - 3 + 1 + 4);
        g.setColor(7314887);
        g.drawLine(1, y + 1 + 2, screenWidth - 2, y + 1 + 2);
        g.drawLine(1, y + 1 + 1 + 2, 1, y + (this.font.getHeight() + this.lineSpacing) * this.lines.size() - 3 + 1 + 6);
        g.setColor(16773381);
        if (this.lines != null) {
            for (int i = 0; i < this.lines.size(); ++i) {
                g.drawString((String)this.lines.elementAt(i), screenWidth / 2, this.drawY + this.textOffset + this.lineSpacing + 2, Graphics.TOP | Graphics.HCENTER);
                this.drawY += this.font.getHeight() + this.lineSpacing + 0;
            }
            this.drawY += 6;
        }
    }

    /**
     * x is the middle of the left margin beside the selected image: a 96-pixel image on a
     * 176-pixel screen gives (176 - 96) / 4 = 20. Eleven vertical strokes of height 2i + 1 grow
     * rightwards from the tip at x. Nine white strokes one pixel further right leave only an
     * outline. When pressed, every stroke moves shift pixels left.
     */
    private void drawLeftArrow(final Graphics g, final boolean pressed, final int shift) {
        final int x = (screenWidth - GameController.instance.gameImages[this.selectedGame].getWidth()) / 4;
        // The vertical centre comes from the first game's image height, whichever game is shown.
        final int y = imageY + GameController.instance.gameImages[0].getHeight() / 2;
        for (int i = 0; i <= 10; ++i) {
            g.setColor(19855);
            if (pressed) {
                g.drawLine(x + i - shift, y - i, x + i - shift, y + i);
            }
            else {
                g.drawLine(x + i, y - i, x + i, y + i);
            }
        }
        for (int i = 0; i <= 8; ++i) {
            g.setColor(16777215);
            if (pressed) {
                g.drawLine(x + i - shift + 1, y - i, x + i - shift + 1, y + i);
            }
            else {
                g.drawLine(x + i + 1, y - i, x + i + 1, y + i);
            }
        }
    }

    /**
     * Mirror of drawLeftArrow: with the same numbers x = 176 - 20 = 156, strokes grow leftwards
     * from the tip, the white fill sits one pixel further left, and a press moves the arrow shift
     * pixels right.
     */
    private void drawRightArrow(final Graphics g, final boolean pressed, final int shift) {
        final int x = screenWidth - (screenWidth - GameController.instance.gameImages[this.selectedGame].getWidth()) / 4;
        final int y = imageY + GameController.instance.gameImages[0].getHeight() / 2;
        for (int i = 0; i <= 10; ++i) {
            g.setColor(19855);
            if (pressed) {
                g.drawLine(x - i + shift, y - i, x - i + shift, y + i);
            }
            else {
                g.drawLine(x - i, y - i, x - i, y + i);
            }
        }
        for (int i = 0; i <= 8; ++i) {
            g.setColor(16777215);
            if (pressed) {
                g.drawLine(x - i + shift - 1, y - i, x - i + shift - 1, y + i);
            }
            else {
                g.drawLine(x - i - 1, y - i, x - i - 1, y + i);
            }
        }
    }

    /**
     * Prints rows firstLine to firstLine + visibleLines - 1 of the 1-based list, centred and one
     * font height apart from y, skipping numbers past the end. For example, firstLine 1,
     * visibleLines 5 and 3 lines print 3 rows and return y + 3h. An exception stops printing
     * silently, and the y reached so far is returned.
     */
    private short drawLines(final Graphics g, final short left, final short y) {
        short lineY = y;
        try {
            for (int line = this.firstLine; line < this.firstLine + this.visibleLines; line++) {
                if (this.lines != null && line <= this.lines.size()) {
                    g.drawString((String)this.lines.elementAt(line - 1), screenWidth / 2, lineY, Graphics.TOP | Graphics.HCENTER);
                    lineY += this.font.getHeight();
                }
            }
        }
        catch (Exception ex) {}
        return lineY;
    }

    /**
     * Splits text into lines that fit maxWidth, measured with this.font. The sequence "~!" forces a
     * line break, and one is appended so the final line is always flushed. Width accumulation
     * starts at 10, leaving margin: with maxWidth = 176 the words on a line must total under 166. A
     * word wider than the limit is still placed alone on an otherwise empty line rather than dropped.
     * The result is a fresh Vector of Strings.
     */
    private Vector wrapText(String text, int maxWidth) {
        String word = null;
        String line = "";
        int lineWidth = 10;

        // For example, "ab cd" becomes "ab cd~!", so the loop always ends on a break that emits
        // the last line.
        if (!text.endsWith("~!")) {
            text = text + "~!";
        }
        final Vector wrapped = new Vector();
        if (text == null || text.equals("")) {
            return wrapped;
        }
        else {
            // Each pass consumes one word or one piece up to a marker. Tracing "ab cd~!": "ab "
            // fits and is appended; "cd~!" holds the marker, so "cd" is appended and "ab cd" is
            // emitted. The empty remainder then sets text to null, ending the loop with one line.
            while (text != null) {
                boolean lineDone = false;
                // No space and no marker remain, so the rest is blank or a single word that can
                // start an empty line.
                if (text.indexOf(' ') == -1 && text.indexOf("~!") == -1) {
                    lineDone = true;
                    if (text.trim().equals("")) {
                        text = null;
                    }
                    else if (line.equals("")) {
                        line = text;
                        text = null;
                    }
                }
                else {
                    if (text.indexOf(' ') != -1) {
                        // The word keeps its trailing space, so measured widths include the gap to
                        // the next word.
                        word = text.substring(0, text.indexOf(' ') + 1);
                    }
                    else {
                        word = text;
                    }
                    if (word.indexOf("~!") != -1) {
                        // The marker is inside this word, so only the part before it is measured.
                        // If that part overflows a non-empty line, text is kept, the line is
                        // emitted, and the part is retried on an empty line.
                        final String beforeBreak = text.substring(0, text.indexOf("~!"));
                        if ((lineWidth += this.font.stringWidth(beforeBreak)) < maxWidth || line.equals("")) {
                            line += beforeBreak;
                            text = text.substring(text.indexOf("~!") + 2);
                        }
                        lineDone = true;
                    }
                    else if ((lineWidth += this.font.stringWidth(word)) >= maxWidth && !line.equals("")) {
                        if (text.trim().equals("")) {
                            text = null;
                        }
                        lineDone = true;
                    }
                    else {
                        line += word;
                        text = text.substring(text.indexOf(' ') + 1);
                    }
                }
                // A line is emitted only if it is non-empty or text remains, so the final blank
                // pass adds nothing. Consecutive markers can still emit an empty line: "a~!~!"
                // yields "a" and "".
                if (lineDone && (!line.equals("") || text != null)) {
                    wrapped.addElement(line);
                    line = "";
                    lineWidth = 10;
                }
            }
            return wrapped;
        }
    }

    /**
     * Picks a string by the selected game's code: part 0 is the description and 1 the label of the
     * second catalog button. An unknown code, or a part other than 0 to 2, falls through to
     * Strings.defaultLabel. This class only asks for parts 0 and 1.
     */
    private String labelFor(final byte part) {
        if (GameController.instance.gameCodes[this.selectedGame].equals("MONYHN")) {
            if (part == 0) {
                return Strings.descriptions[this.selectedGame];
            }
            if (part == 1) {
                return Strings.title;
            }
            if (part == 2) {
                return Strings.moneyExtraLabel;
            }
        }
        if (GameController.instance.gameCodes[this.selectedGame].equals("FIFA08")) {
            if (part == 0) {
                return Strings.descriptions[this.selectedGame];
            }
            else if (part == 1) {
                return Strings.fifaLinkLabel;
            }
            else if (part == 2) {
                return Strings.fifaExtraLabel;
            }
        }
        if (GameController.instance.gameCodes[this.selectedGame].equals("TETRIS")) {
            if (part == 0) {
                return Strings.descriptions[this.selectedGame];
            }
            else if (part == 1) {
                return Strings.tetrisLinkLabel;
            }
            else if (part == 2) {
                return Strings.tetrisExtraLabel;
            }
        }
        if (GameController.instance.gameCodes[this.selectedGame].equals("LOG")) {
            if (part == 0) {
                return Strings.logDescription;
            }
            else if (part == 1) {
                return Strings.logLinkLabel;
            }
            else if (part == 2) {
                return Strings.logExtraLabel;
            }
        }
        return Strings.defaultLabel;
    }

    /**
     * Resets the list position and focus and empties the old wrapped list. For the info and
     * confirmation states it wraps their text with 5 visible rows; other states keep visibleLines
     * as it was. Repaints at once.
     */
    public final void setState(final byte state) {
        this.state = state;
        this.firstLine = 1;
        this.focusedButton = 0;
        if (this.lines != null) {
            this.lines.removeAllElements();
        }
        switch (this.state) {
            case 1: {
                this.visibleLines = 5;
                this.lines = this.wrapText(Strings.infoText, screenWidth);
                break;
            }
            case 2: {
                this.visibleLines = 5;
                this.lines = this.wrapText(Strings.confirmText, screenWidth);
                break;
            }
            default:
                break;
        }
        this.repaint();
    }

    /**
     * Key codes are compared by absolute value, so either sign of a platform's softkey code
     * matches. Softkeys and code -8 are tested before game actions, so they win when a key has
     * both meanings. Code -10 is ignored, and an unmatched key yields 0, which handleAction only
     * repaints for.
     */
    public final void keyPressed(final int keyCode) {
        if (keyCode == -10) {
            return;
        }
        int action = 0;
        if (Math.abs(keyCode) == Math.abs(GameController.instance.midlet.getLeftSoftKeyCode())) {
            action = 102;
        }
        else if (Math.abs(keyCode) == Math.abs(GameController.instance.midlet.getBackKeyCode())) {
            action = 103;
        }
        else if (Math.abs(keyCode) == Math.abs(GameController.instance.midlet.getRightSoftKeyCode())) {
            action = 101;
        }
        else if (Math.abs(keyCode) == Math.abs(-8)) {
            action = 101;
        }
        else if (Math.abs(this.getGameAction(keyCode)) == Math.abs(UP)) {
            action = 1;
        }
        else if (Math.abs(this.getGameAction(keyCode)) == Math.abs(DOWN)) {
            action = 2;
        }
        else if (Math.abs(this.getGameAction(keyCode)) == Math.abs(LEFT)) {
            action = 3;
        }
        else if (Math.abs(this.getGameAction(keyCode)) == Math.abs(RIGHT)) {
            action = 4;
        }
        else if (Math.abs(this.getGameAction(keyCode)) == Math.abs(FIRE)) {
            action = 5;
        }
        this.handleAction(action);
    }

    /**
     * Any release drops both arrows back to their resting position, whichever key it was.
     */
    public final void keyReleased(final int keyCode) {
        this.leftPressed = false;
        this.rightPressed = false;
        this.repaint();
    }

    /**
     * While in landscape, every action is ignored, including the repaint.
     */
    private void handleAction(final int action) {
        if (this.landscape) {
            return;
        }
        switch (action) {
            case 1: {
                if (this.state == 0) {
                    // Focus wraps using buttonCount from the last paint: with 2 buttons, up from 0
                    // gives 1 and down from 1 gives 0. On the confirmation screen, both directions
                    // toggle between its two buttons.
                    this.focusedButton = (byte)((this.focusedButton > 0) ? (this.focusedButton - 1) : (this.buttonCount - 1));
                    break;
                }
                if (this.state == 2) {
                    if (this.focusedButton == 0) {
                        this.focusedButton = 1;
                        break;
                    }
                    this.focusedButton = 0;
                }
                break;
            }
            case 2: {
                if (this.state == 0) {
                    this.focusedButton = (byte)((this.focusedButton > this.buttonCount - 2) ? 0 : (this.focusedButton + 1));
                    break;
                }
                if (this.state == 2) {
                    if (this.focusedButton == 0) {
                        this.focusedButton = 1;
                        break;
                    }
                    this.focusedButton = 0;
                }
                break;
            }
            // Left and right mark the arrow as pressed on any screen, but change the game only on
            // the catalog. Clearing scrollOffset makes the next paint re-centre the new page.
            case 3: {
                this.leftPressed = true;
                if (this.state == 0) {
                    this.scrollOffset = -65535;
                    // Wraps over gameCodes.length: with 3 games, left from 0 gives 2, and right
                    // from 2 gives 0 because 2 > 1.
                    this.selectedGame = (byte)((this.selectedGame > 0) ? (this.selectedGame - 1) : (GameController.instance.gameCodes.length - 1));
                }
                break;
            }
            case 4: {
                this.rightPressed = true;
                if (this.state == 0) {
                    this.scrollOffset = -65535;
                    this.selectedGame = (byte)((this.selectedGame > GameController.instance.gameCodes.length - 2) ? 0 : (this.selectedGame + 1));
                }
                break;
            }
            case 5:
            case 102: {
                if (this.state == 0) {
                    this.scrollOffset = -65535;
                    // With linkMode other than 2 or 3, selecting goes straight to the info screen
                    // regardless of focus.
                    if (GameController.instance.linkMode != 2 && GameController.instance.linkMode != 3) {
                        this.setState((byte)1);
                        break;
                    }
                    // The secondary URL is tested first. With a single button, focus 0 equals
                    // buttonCount - 1, so a non-empty secondary URL is chosen over the primary.
                    if (this.focusedButton == this.buttonCount - 1 && GameController.instance.secondaryUrls[this.selectedGame] != null
                            && !GameController.instance.secondaryUrls[this.selectedGame].equals("")) {
                        this.pendingUrl = GameController.instance.secondaryUrls[this.selectedGame];
                        this.setState((byte)2);
                        break;
                    }
                    if (this.focusedButton == 0 && GameController.instance.primaryUrls[this.selectedGame] != null
                            && !GameController.instance.primaryUrls[this.selectedGame].equals("")) {
                        this.pendingUrl = GameController.instance.primaryUrls[this.selectedGame];
                        this.setState((byte)2);
                        break;
                    }
                    if (GameController.instance.linkMode == 3) {
                        this.setState((byte)1);
                    }
                    break;
                }
                if (this.state == 2) {
                    // Confirm: stops the animation loop, calls the midlet's hooks in this order,
                    // then opens the stored URL. The second choice returns to the catalog.
                    if (this.focusedButton == 0) {
                        this.stopped = true;
                        GameController.instance.midlet.returnToMenu();
                        GameController.instance.midlet.resetState();
                        GameController.instance.midlet.exitGame();
                        GameController.instance.midlet.openUrl(this.pendingUrl);
                        break;
                    }
                    this.setState((byte)0);
                }
                break;
            }
            case 101:
            case 103: {
                // Back from the catalog stops the animation loop and leaves the canvas. From the
                // info or confirmation screen it returns to the catalog, and before init it does
                // nothing.
                if (this.state == 0) {
                    this.scrollOffset = -65535;
                    this.stopped = true;
                    GameController.instance.midlet.returnToMenu();
                    break;
                }
                if (this.state != 2 && this.state != 1) {
                    break;
                }
                this.setState((byte)0);
                break;
            }
            default:
                break;
        }
        // Repaint so focus, selection or arrow changes show without waiting for the next animation
        // cycle.
        this.repaint();
    }
}
