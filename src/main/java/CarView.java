import javax.microedition.lcdui.Graphics;

/**
 * Draws a model at a place on the road. Filled by the race issue.
 */
public final class CarView {

    public static long frameCounter;
    public long trackPos;

    public CarView() {
    }

    public CarView(Model model, long pos, RoadRenderer renderer, Vec3 carPos, Track track) {
    }

    public final void place(Model model, long pos, long lateral, RoadRenderer renderer, boolean flag) {
    }

    public final void update(Vec3 carPos, long pos, Track track) {
    }

    public final void paint(Graphics g, long nearPos, long offset) {
    }

    public final void release() {
    }

    public static final void resetShared() {
    }
}
