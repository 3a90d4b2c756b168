import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class Font2Test {

    // The line table of box n: start and end in the text of each line.
    private static short[] lines(int n) {
        // b[10] is the box's line count, and its start/end pairs begin at index 15.
        short[] b = Font2.getBuffer(n);
        short[] ends = new short[2 * b[10]];
        System.arraycopy(b, 15, ends, 0, ends.length);
        return ends;
    }

    @Test
    public void boxesWrapAtTheWidthAndAtTildeAndScrollALineAtATime() {
        Phone.start();
        // On the event thread, so the game's own boxes (laid out in paint) do not mix in.
        Phone.serially(() -> {
            Font2.reset();
            Font2 font = new Font2("smallfont", "smallfont", 2);
            // smallfont: A 6 wide, spacing 1, space 3, height 11; "AAA" is 20, "AAA AAA" 45.
            Font2.layoutText("AAA AAA", 0, 0, 45, 11, 0, 0, 2050, 2, 0, 10, font, false);
            // Box 1 is 44 wide, so each space breaks the line. Each ~ breaks too and is left out
            // of the lines, which gives six lines.
            Font2.layoutText("AAA AAA AAA~B~B~B", 0, 0, 44, 37, 22, 0, 2049, 2, 0, 10, font, false);
            assertEquals(2, Font2.getCursor());
            assertArrayEquals(new short[] {0, 7}, lines(0));
            assertArrayEquals(new short[] {0, 3, 4, 7, 8, 11, 12, 13, 14, 15, 16, 17}, lines(1));
            // Box 2 was never laid out.
            assertNull(Font2.getBuffer(2));
            assertEquals(0, Font2.getStatus(2));

            // Six lines, three rows fit in 37 pixels with a gap of 2.
            assertEquals(2, Font2.getStatus(1));
            Font2.moveCursor(1, false);
            assertEquals(2, Font2.getStatus(1));
            // getCursor() - 1 is box 1. Status 2 is the top, 3 has lines above and below, and 1 is
            // the bottom.
            Font2.moveCursor(Font2.getCursor() - 1, true);
            assertEquals(3, Font2.getStatus(1));
            Font2.moveCursor(1, true);
            Font2.moveCursor(1, true);
            assertEquals(1, Font2.getStatus(1));
            Font2.moveCursor(1, true);
            // At the bottom, the first shown line stays at 3 (six lines less three rows).
            assertEquals(3, Font2.getBuffer(1)[9]);
            Font2.moveCursor(1, false);
            assertEquals(3, Font2.getStatus(1));
            Font2.reset();
        });
    }

    // The x of the first and last painted pixel in row y.
    private static int[] extent(Image image, int y) {
        int[] row = new int[image.getWidth()];
        image.getRGB(row, 0, row.length, 0, y, row.length, 1);
        int first = -1, last = -1;
        for (int x = 0; x < row.length; x++) {
            // Any non-white pixel counts, whatever its alpha.
            if ((row[x] & 0xFFFFFF) != 0xFFFFFF) {
                last = x;
                first = first < 0 ? x : first;
            }
        }
        return new int[] {first, last};
    }

    @Test
    public void anchorsPlaceTextByItsMeasuredWidth() {
        Phone.start();
        // blackfont: A and B 7 wide, spacing 1, height 14, so "AB" is 15 wide.
        Font2 font = new Font2("blackfont", "blackfont", -1);
        Image image = Image.createImage(100, 60);
        Graphics g = image.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 100, 60);
        font.drawText(g, 50, 0, "AB", 1, 0);
        font.drawText(g, 80, 20, "AB", 4, 0);
        // The extra spacing is not measured: right anchored, the text ends 2 short of x.
        font.drawText(g, 80, 59, "AB", 4096 | 4, -2);
        // "AB" is 15 wide: centred at 50 it spans 43..57, and right anchored at 80 it spans
        // 65..79.
        assertArrayEquals(new int[] {43, 57}, extent(image, 0));
        assertArrayEquals(new int[] {65, 79}, extent(image, 20));
        // Its top row is 45 = 59 - 14. With spacing 1 - 2 it paints 7 - 1 + 7 = 13 columns,
        // 65..77.
        assertArrayEquals(new int[] {65, 77}, extent(image, 45));
        assertArrayEquals(new int[] {-1, -1}, extent(image, 44));

        // rusblackfont reads its UTF-8 metrics: Ж 10 and Я 7 wide.
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 100, 60);
        new Font2("rusblackfont", "rusblackfont", -1).drawText(g, 10, 0, "ЖЯ", 2, 0);
        // Left anchored at 10, its 18 columns end at 27.
        assertArrayEquals(new int[] {10, 27}, extent(image, 0));
    }
}
