import javax.microedition.lcdui.Graphics;

/**
 * The frames and animations of one image. Filled by the profile issue.
 */
public final class Sprite2 {

    public int frame = -1;
    public boolean finished;

    public Sprite2(String name, int flags) {
    }

    public Sprite2(Sprite2 source) {
    }

    public final void setFrame(int animation) {
        frame = animation;
    }

    public final void draw(Graphics g, int x, int y) {
    }

    public final void drawFrame(Graphics g, int x, int y, int frameIndex) {
    }

    public final boolean isFinished() {
        return finished;
    }
}
