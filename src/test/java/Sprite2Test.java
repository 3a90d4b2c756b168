/*
 * Checks Sprite2 drawing on an offscreen Image. The tests cover how an animation set with setFrame
 * advances on each draw call and then ends, loops or restarts, and where drawFrame places one
 * frame relative to the given point. They also check that each sprite holds the animation and
 * frame numbers its callers use. Each test calls Phone.start before creating images.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class Sprite2Test {

    /**
     * Each draw call advances the animation by one step, so times counts steps.
     */
    private static void draw(Sprite2 sprite, Graphics g, int times) {
        for (int i = 0; i < times; i++) {
            sprite.draw(g, 50, 50);
        }
    }

    @Test
    public void animationsEndOrLoopAndRestartOnlyWhenEndedOrChanged() {
        Phone.start();
        Graphics g = Image.createImage(100, 100).getGraphics();
        // The start banner counts down four frames of ten draws, then the race may start.
        Sprite2 banner = new Sprite2("start", -1);
        assertEquals(0, banner.frame);
        // Step 39 of 40 is the last one not finished, and the single draw after it pins the length
        // exactly.
        draw(banner, g, 39);
        assertFalse(banner.isFinished());
        draw(banner, g, 1);
        assertTrue(banner.isFinished());

        Sprite2 sign = new Sprite2("roadsign", -1);
        // Animation 5 of the road sign loops, so a hundred draws never set finished.
        sign.setFrame(5);
        draw(sign, g, 100);
        assertFalse(sign.finished);

        // The car's checkpoint animation 22: four frames of three draws. Set again while it
        // plays (CarPhysics sets it every frame) it goes on; set after the end it starts over.
        Sprite2 car = new Sprite2("caraction1", -1);
        car.setFrame(22);
        draw(car, g, 6);
        // Six draws, this repeated setFrame, then five more make eleven of twelve steps only if
        // the repeat did not restart the animation; the twelfth ends it.
        car.setFrame(22);
        draw(car, g, 5);
        assertFalse(car.finished);
        draw(car, g, 1);
        assertTrue(car.finished);
        car.setFrame(22);
        assertFalse(car.finished);
        car.setFrame(-1);
        // -1 is stored in frame as given.
        assertEquals(-1, car.frame);
    }

    @Test
    public void aFrameIsDrawnAtItsOffsetFromThePoint() {
        Phone.start();
        Image image = Image.createImage(100, 20);
        Graphics g = image.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 100, 20);
        // arrow_p frame 2 (the up pointer): 10 x 10, offset -5, -5.
        new Sprite2("arrow_p", -1).drawFrame(g, 50, 10, 2);
        int[] row = new int[100];
        // Reads row 5, the top edge of the 10-pixel frame drawn at y 10 with offset -5.
        image.getRGB(row, 0, 100, 0, 5, 100, 1);
        int[] painted = new int[2];
        for (int x = 0; x < 100; x++) {
            if (row[x] != 0xFFFFFFFF) {
                // The first painted x goes to slot 0 and each later one overwrites slot 1, so the
                // pair ends as the leftmost and rightmost x: 50-5=45 and 45+10-1=54.
                painted[painted[0] == 0 ? 0 : 1] = x;
            }
        }
        assertArrayEquals(new int[] {45, 54}, painted);
    }

    @Test
    public void everySpriteHoldsTheAnimationsAndFramesItsCallersUse() {
        Phone.start();
        Graphics g = Image.createImage(100, 100).getGraphics();
        // name, animations, frames drawn by number
        Object[][] uses = {{"caraction1", 30, 0}, {"caraction2", 30, 0}, {"caraction3", 30, 0}, {"effect1", 10, 0},
                {"roadsign", 6, 0}, {"cup", 8, 0}, {"start", 1, 0}, {"arrow0", 4, 2}, {"arrow_p", 0, 4}, {"track", 0, 9}};
        // Every animation number below the count is set and drawn 60 times, and every frame number
        // below the second count is drawn once; the test passes if none of this throws.
        for (Object[] use : uses) {
            Sprite2 sprite = new Sprite2((String) use[0], -1);
            for (int a = 0; a < (Integer) use[1]; a++) {
                sprite.setFrame(a);
                draw(sprite, g, 60);
            }
            for (int f = 0; f < (Integer) use[2]; f++) {
                sprite.drawFrame(g, 50, 50, f);
            }
        }
    }
}
