import javax.microedition.lcdui.Graphics;

/**
 * A bitmap font and the static text boxes. Filled by the profile issue.
 */
public final class Font2 {

    public Font2(String image, String metrics, int style) {
    }

    public final void drawText(Graphics g, int x, int y, String text) {
    }

    public final void drawText(Graphics g, int x, int y, String text, int anchor, int spacing) {
    }

    public final void drawTextAligned(Graphics g, int x, int y, String text, int anchor) {
    }

    public final void drawTextFlags(Graphics g, int x, int y, String text, int anchor) {
    }

    public final void drawTextClipped(Graphics g, int x, int y, String text, int a, int b, int c, int d, int e, int f) {
    }

    public static final void layoutText(String text, int x, int y, int width, int height, int a, int b, int anchor, int c, int d, int e, Font2 font, boolean f) {
    }

    public static final short[] getBuffer(int box) {
        return null;
    }

    public static final void draw(Graphics g, int box) {
    }

    public static final int getStatus(int box) {
        return 0;
    }

    public static final int getCursor() {
        return 0;
    }

    public static final void moveCursor(int step, boolean b) {
    }

    public static final void reset() {
    }

    public static final void clearCache() {
    }
}
