import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The frames and animations of one image, described in /name.spr beside /name.png. A line
 * "frame X Y W H DX DY" is a rectangle of the image, drawn with its top-left corner at
 * (x + DX, y + DY); a line "anim TICKS LOOP F0 F1 ..." shows the frames in order, each for TICKS
 * draw calls, and repeats when LOOP is 1 or stops on its last frame and sets finished when it is 0.
 * Both are numbered from 0 in file order; lines that start with '#' are comments.
 */
public final class Sprite2 {

    // The animation playing, -1 for none.
    public int frame = -1;
    public boolean finished;

    private Image image;
    // Six numbers per frame: x, y, width, height, dx, dy.
    private short[] frames;
    // Per animation: ticks, loop, then its frames.
    private short[][] anims;
    /**
     * step indexes the animation's frames; tick counts the draws spent on the current one.
     */
    private int step;
    private int tick;

    public Sprite2(String name, int flags) {
        this.image = ResourceLoader.loadImageFlags(name, flags);
        String[] lines = readLines(name + ".spr");
        // Sized as if every line were a frame or an animation; the arrays are trimmed to the real
        // counts below.
        short[] rects = new short[lines.length * 6];
        short[][] animations = new short[lines.length][];
        int frameCount = 0;
        int animCount = 0;
        for (int i = 0; i < lines.length; ++i) {
            String[] words = StringUtil.split(lines[i].replace('\t', ' '), ' ');
            if (words[0].equals("frame")) {
                for (int j = 0; j < 6; ++j) {
                    // Each number is cut to a short, so values outside -32768..32767 wrap.
                    rects[frameCount * 6 + j] = (short) Integer.parseInt(words[j + 1]);
                }
                ++frameCount;
            } else if (words[0].equals("anim")) {
                // The words after "anim" are kept as read: "anim 4 1 0 1 2" gives {4, 1, 0, 1, 2}.
                short[] anim = new short[words.length - 1];
                for (int j = 0; j < anim.length; ++j) {
                    anim[j] = (short) Integer.parseInt(words[j + 1]);
                }
                animations[animCount++] = anim;
            }
        }
        this.frames = new short[frameCount * 6];
        System.arraycopy(rects, 0, this.frames, 0, this.frames.length);
        this.anims = new short[animCount][];
        System.arraycopy(animations, 0, this.anims, 0, animCount);
        // A sprite with any animation starts out playing animation 0.
        this.frame = animCount > 0 ? 0 : -1;
    }

    // Shares the image and the description; the animation state is its own and starts afresh.
    public Sprite2(Sprite2 source) {
        // The arrays are shared, not copied, so a change to one sprite's description shows in the
        // other.
        this.image = source.image;
        this.frames = source.frames;
        this.anims = source.anims;
        this.frame = this.anims.length > 0 ? 0 : -1;
    }

    /**
     * The lines of a UTF-8 text resource that are neither blank nor comments, trimmed. Font2 reads
     * its metrics with it too.
     */
    static final String[] readLines(String name) {
        String text;
        try {
            text = new String(ResourceLoader.loadBytes(name), "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            text = "";
        }
        String[] all = StringUtil.split(text, '\n');
        int count = 0;
        for (int i = 0; all != null && i < all.length; ++i) {
            // Only lines starting with '#' are dropped; the kept ones are packed to the front of
            // the same array.
            if (!all[i].startsWith("#")) {
                all[count++] = all[i];
            }
        }
        String[] lines = new String[count];
        System.arraycopy(all, 0, lines, 0, count);
        return lines;
    }

    /**
     * Starts the animation from its first frame, unless it is the one playing and not finished,
     * so callers may set it on every frame. -1 stops: draw then shows nothing.
     */
    public final void setFrame(int animation) {
        if (animation == this.frame && !this.finished) {
            return;
        }
        this.frame = animation;
        this.step = 0;
        this.tick = 0;
        this.finished = false;
    }

    // Shows the current frame of the animation and advances it by one tick.
    public final void draw(Graphics g, int x, int y) {
        if (this.frame < 0) {
            return;
        }
        short[] anim = this.anims[this.frame];
        this.drawFrame(g, x, y, anim[2 + this.step]);
        // Each frame lasts anim[0] draws: with TICKS 3 a frame is shown on three calls, then the
        // next one follows.
        if (++this.tick >= anim[0]) {
            this.tick = 0;
            if (2 + this.step + 1 < anim.length) {
                ++this.step;
            } else if (anim[1] != 0) {
                this.step = 0;
            } else {
                // The step stays on the last frame, so later draws keep showing it until setFrame
                // starts another animation.
                this.finished = true;
            }
        }
    }

    // Shows frame n of the description; the animation does not move.
    public final void drawFrame(Graphics g, int x, int y, int n) {
        int f = n * 6;
        // Transform 0 draws the region neither mirrored nor rotated.
        g.drawRegion(this.image, this.frames[f], this.frames[f + 1], this.frames[f + 2], this.frames[f + 3], 0,
                x + this.frames[f + 4], y + this.frames[f + 5], Graphics.TOP | Graphics.LEFT);
    }

    public final boolean isFinished() {
        return this.finished;
    }
}
