import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A bitmap font, /image.png with its metrics in /metrics.fnt, and the static text boxes.
 *
 * The metrics are text lines: "height H" (the glyph height), "spacing S" (pixels between two
 * letters), "space W" (the width of a space, which has no glyph), then per row of the image a line
 * "chars ABC..." and a line "widths 6 6 6 ...". The glyphs of a row sit side by side from x 0,
 * and row r starts at y r * H. A character the font lacks is drawn as a space.
 *
 * Anchors: 1 centre, 2 left, 4 right; 1024 middle, 2048 top, 4096 bottom. Left and top when a
 * part is missing. A "~" in a text starts a new line.
 */
public final class Font2 {

    // The glyph colour per style; -1 keeps the colours of the image.
    private static final int[] STYLE_COLOURS = {0x000000, 0xE0400A, 0x103C78};

    // Loaded fonts by image, metrics and style, so a font made again costs nothing.
    private static Hashtable cache = new Hashtable();

    // The laid out text boxes, in order: each an Object[] {short[] buffer, String text, Font2 font}.
    private static Vector boxes = new Vector();

    // The box buffer: the header, then two shorts per line (its start and end in the text).
    private static final int X = 0, Y = 1, WIDTH = 2, HEIGHT = 3, ANCHOR_X = 4, ANCHOR_Y = 5, ANCHOR = 6,
            LINE_GAP = 7, LETTER_GAP = 8, TOP_LINE = 9, LINES = 10, SHOWN = 11, ROWS = 12, SPEED = 13,
            REVEALED = 14, HEADER = 15;

    private Image image;
    private String chars;
    // Three numbers per character: x, y and width in the image.
    private short[] glyphs;
    private int height;
    private int spacing;
    private int spaceWidth;

    /**
     * The style recolours the glyphs: 1 the highlight colour, 2 the text colour, -1 the image as
     * it is.
     */
    public Font2(String image, String metrics, int style) {
        // The style is part of the key because each style builds its own recoloured image.
        String key = image + "/" + metrics + "/" + style;
        Font2 loaded = (Font2) cache.get(key);
        if (loaded == null) {
            this.load(image, metrics, style);
            cache.put(key, this);
            return;
        }
        // On a cache hit, the image and glyph table of the first font are shared, and load never
        // runs again for that key.
        this.image = loaded.image;
        this.chars = loaded.chars;
        this.glyphs = loaded.glyphs;
        this.height = loaded.height;
        this.spacing = loaded.spacing;
        this.spaceWidth = loaded.spaceWidth;
    }

    private void load(String imageName, String metrics, int style) {
        String[] lines = Sprite2.readLines(metrics + ".fnt");
        StringBuffer all = new StringBuffer();
        // Room for 512 characters over all rows together.
        short[] table = new short[3 * 512];
        int row = 0;
        String rowChars = "";
        for (int i = 0; i < lines.length; ++i) {
            // Words are split on single spaces, so a "chars" list cannot hold a space. A space is
            // drawn with spaceWidth instead.
            String[] words = StringUtil.split(lines[i], ' ');
            if (words[0].equals("height")) {
                this.height = Integer.parseInt(words[1]);
            } else if (words[0].equals("spacing")) {
                this.spacing = Integer.parseInt(words[1]);
            } else if (words[0].equals("space")) {
                this.spaceWidth = Integer.parseInt(words[1]);
            } else if (words[0].equals("chars")) {
                rowChars = words[1];
            } else if (words[0].equals("widths")) {
                int x = 0;
                for (int j = 0; j < rowChars.length(); ++j) {
                    int n = all.length();
                    // A widths line needs one number per character of its row.
                    int w = Integer.parseInt(words[j + 1]);
                    table[n * 3] = (short) x;
                    table[n * 3 + 1] = (short) (row * this.height);
                    table[n * 3 + 2] = (short) w;
                    all.append(rowChars.charAt(j));
                    x += w;
                }
                ++row;
            }
        }
        this.chars = all.toString();
        this.glyphs = new short[this.chars.length() * 3];
        System.arraycopy(table, 0, this.glyphs, 0, this.glyphs.length);
        Image plain = ResourceLoader.loadImage(imageName);
        // Every pixel with any alpha takes the style colour and keeps its own alpha. Fully
        // transparent pixels stay as they are.
        if (style >= 0) {
            int[] argb = ImageUtil.toPixels(plain);
            for (int i = 0; i < argb.length; ++i) {
                if ((argb[i] & 0xFF000000) != 0) {
                    argb[i] = argb[i] & 0xFF000000 | STYLE_COLOURS[style];
                }
            }
            plain = ImageUtil.createImage(argb, plain.getWidth(), plain.getHeight());
        }
        this.image = plain;
    }

    // The width of text[start, end) without extra spacing: the anchors measure with this.
    private int textWidth(String text, int start, int end) {
        int w = 0;
        for (int i = start; i < end; ++i) {
            int n = this.chars.indexOf(text.charAt(i));
            w += (n < 0 ? this.spaceWidth : this.glyphs[n * 3 + 2]) + this.spacing;
        }
        // Spacing goes only between letters. For example, "AB" with widths 6 and 6 and spacing 1
        // measures 13. An empty range measures 0.
        return end > start ? w - this.spacing : 0;
    }

    // Left and top anchored, no extra spacing.
    public final void drawText(Graphics g, int x, int y, String text) {
        this.drawText(g, x, y, text, 2 | 2048, 0);
    }

    /**
     * The extra spacing is added between letters as they are drawn but not to the width the
     * anchor measures, so right or centred text with a negative spacing ends short of x.
     */
    public final void drawText(Graphics g, int x, int y, String text, int anchor, int spacing) {
        int lineCount = 1;
        for (int i = text.indexOf('~'); i >= 0; i = text.indexOf('~', i + 1)) {
            ++lineCount;
        }
        if ((anchor & 1024) != 0) {
            // Middle moves the whole block up by half its height. For example, 3 lines of height
            // 10 start 15 pixels up.
            y -= lineCount * this.height / 2;
        } else if ((anchor & 4096) != 0) {
            y -= lineCount * this.height;
        }
        int start = 0;
        while (true) {
            int end = text.indexOf('~', start);
            if (end < 0) {
                end = text.length();
            }
            int left = x;
            if ((anchor & 1) != 0) {
                left -= this.textWidth(text, start, end) / 2;
            } else if ((anchor & 4) != 0) {
                left -= this.textWidth(text, start, end);
            }
            for (int i = start; i < end; ++i) {
                int n = this.chars.indexOf(text.charAt(i));
                if (n < 0) {
                    // A character the font lacks moves on by a space's width and draws nothing.
                    left += this.spaceWidth + this.spacing + spacing;
                } else {
                    g.drawRegion(this.image, this.glyphs[n * 3], this.glyphs[n * 3 + 1], this.glyphs[n * 3 + 2],
                            this.height, 0, left, y, Graphics.TOP | Graphics.LEFT);
                    left += this.glyphs[n * 3 + 2] + this.spacing + spacing;
                }
            }
            if (end == text.length()) {
                return;
            }
            start = end + 1;
            y += this.height;
        }
    }

    // drawTextAligned and drawTextFlags are drawText with no extra spacing.
    public final void drawTextAligned(Graphics g, int x, int y, String text, int anchor) {
        this.drawText(g, x, y, text, anchor, 0);
    }

    public final void drawTextFlags(Graphics g, int x, int y, String text, int anchor) {
        this.drawText(g, x, y, text, anchor, 0);
    }

    // Draws within the rectangle (clipX, clipY, clipWidth, clipHeight) and restores the clip.
    public final void drawTextClipped(Graphics g, int x, int y, String text, int anchor, int clipX, int clipY, int clipWidth, int clipHeight, int spacing) {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(clipX, clipY, clipWidth, clipHeight);
        this.drawText(g, x, y, text, anchor, spacing);
        g.setClip(cx, cy, cw, ch);
    }

    /**
     * Lays the text out as the next box (its number is getCursor() before the call): lines break
     * at "~" and between words where the next word would pass the width. Each line is drawn at
     * (x + anchorX) with the anchor's horizontal part; the lines that fit the height are placed
     * with its vertical part at y + anchorY. lineGap separates lines, letterGap is the extra
     * letter spacing, and speed letters more appear on each draw. The last argument is not used.
     */
    public static final void layoutText(String text, int x, int y, int width, int height, int anchorX, int anchorY, int anchor, int lineGap, int letterGap, int speed, Font2 font, boolean unused) {
        // Two entries per line. Each line ends at a space, a "~" or the end of the text, so there
        // are at most text.length() + 1 lines.
        int[] ends = new int[2 * text.length() + 2];
        int count = 0;
        int lineStart = 0;
        int pos = 0;
        while (true) {
            int wordEnd = pos;
            while (wordEnd < text.length() && text.charAt(wordEnd) != ' ' && text.charAt(wordEnd) != '~') {
                ++wordEnd;
            }
            // A break happens only when the line already holds a word. A single word wider than
            // the box keeps a line to itself and is not cut. The space at pos - 1 belongs to
            // neither line.
            if (pos > lineStart && font.textWidth(text, lineStart, wordEnd) > width) {
                ends[count++] = lineStart;
                ends[count++] = pos - 1;
                lineStart = pos;
            }
            // A "~" ends the line at the end of the word, even when the line is not full.
            if (wordEnd == text.length() || text.charAt(wordEnd) == '~') {
                ends[count++] = lineStart;
                ends[count++] = wordEnd;
                lineStart = wordEnd + 1;
                if (wordEnd == text.length()) {
                    break;
                }
            }
            pos = wordEnd + 1;
        }
        short[] buffer = new short[HEADER + count];
        buffer[X] = (short) x;
        buffer[Y] = (short) y;
        buffer[WIDTH] = (short) width;
        buffer[HEIGHT] = (short) height;
        buffer[ANCHOR_X] = (short) anchorX;
        buffer[ANCHOR_Y] = (short) anchorY;
        buffer[ANCHOR] = (short) anchor;
        buffer[LINE_GAP] = (short) lineGap;
        buffer[LETTER_GAP] = (short) letterGap;
        buffer[LINES] = (short) (count / 2);
        // The rows that fit. For example, height 50, gap 2 and font height 10 give 52 / 12 = 4
        // rows. There is always at least one row.
        buffer[ROWS] = (short) Math.max(1, (height + lineGap) / (font.height + lineGap));
        // Capped so that it fits in a short.
        buffer[SPEED] = (short) Math.min(speed, Short.MAX_VALUE);
        for (int i = 0; i < count; ++i) {
            buffer[HEADER + i] = (short) ends[i];
        }
        boxes.addElement(new Object[] {buffer, text, font});
    }

    // The buffer of box n, null until it is laid out; [11] must be 1 for draw to show it.
    public static final short[] getBuffer(int box) {
        return box >= 0 && box < boxes.size() ? (short[]) ((Object[]) boxes.elementAt(box))[0] : null;
    }

    // Shows the lines of box n that fit, from its top line, as far as the letters have appeared.
    public static final void draw(Graphics g, int box) {
        short[] b = getBuffer(box);
        // SHOWN is 0 after layout, so a box stays hidden until its buffer's SHOWN entry is set.
        if (b == null || b[SHOWN] == 0) {
            return;
        }
        String text = (String) ((Object[]) boxes.elementAt(box))[1];
        Font2 font = (Font2) ((Object[]) boxes.elementAt(box))[2];
        // Each draw reveals speed more characters of the whole text, counting spaces and "~". The
        // count stops at the text's length.
        int revealed = Math.min(b[REVEALED] + b[SPEED], text.length());
        b[REVEALED] = (short) revealed;
        int rows = Math.min(b[ROWS], b[LINES] - b[TOP_LINE]);
        int pitch = font.height + b[LINE_GAP];
        int y = b[Y] + b[ANCHOR_Y];
        // Only the rows shown are aligned. The line gap is not counted below the last row.
        if ((b[ANCHOR] & 1024) != 0) {
            y -= (rows * pitch - b[LINE_GAP]) / 2;
        } else if ((b[ANCHOR] & 4096) != 0) {
            y -= rows * pitch - b[LINE_GAP];
        }
        for (int i = 0; i < rows; ++i) {
            int line = HEADER + 2 * (b[TOP_LINE] + i);
            int end = Math.min(b[line + 1], revealed);
            if (end > b[line]) {
                // The vertical part is already applied to y, so each line is drawn top-anchored
                // with only the horizontal bits.
                font.drawText(g, b[X] + b[ANCHOR_X], y + i * pitch, text.substring(b[line], end), b[ANCHOR] & 7 | 2048, b[LETTER_GAP]);
            }
        }
    }

    // 1 when box n has lines above those shown, 2 when it has lines below, 3 both.
    public static final int getStatus(int box) {
        short[] b = getBuffer(box);
        if (b == null) {
            return 0;
        }
        // TOP_LINE + ROWS < LINES means lines remain below the last row shown.
        return (b[TOP_LINE] > 0 ? 1 : 0) | (b[TOP_LINE] + b[ROWS] < b[LINES] ? 2 : 0);
    }

    // The number of boxes laid out; the last is getCursor() - 1.
    public static final int getCursor() {
        return boxes.size();
    }

    // Scrolls box n one line, down (the text moves up) or up, as far as there are lines.
    public static final void moveCursor(int box, boolean down) {
        short[] b = getBuffer(box);
        if (b == null) {
            return;
        }
        if (down && (getStatus(box) & 2) != 0) {
            ++b[TOP_LINE];
        } else if (!down && b[TOP_LINE] > 0) {
            --b[TOP_LINE];
        }
    }

    public static final void reset() {
        // Box numbers start again from 0; buffers that callers still hold are no longer drawn.
        boxes.removeAllElements();
    }

    // Drops the loaded fonts (fonts in use keep theirs), so that memory is free for a race.
    public static final void clearCache() {
        // A new table is made so fonts still referenced keep their images. System.gc is only a
        // request.
        cache = new Hashtable();
        System.gc();
    }
}
