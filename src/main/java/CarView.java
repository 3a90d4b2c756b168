import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws a model at a place on the road: a computer car, or a roadside object. The model's points
 * are offsets from that place in the camera's frame (x across, y up, z ahead), projected through
 * the renderer's camera; each sprite command draws the pre-shrunk frame nearest in height to the
 * projected height between its two points.
 */
public final class CarView {

    // models drawn in the current frame
    public static long frameCounter;
    public long trackPos;

    private Model model;
    private RoadRenderer renderer;
    private Vec3 position = new Vec3();
    private static Vec3 base = new Vec3();
    private static Vec3 top = new Vec3();

    // nearer than this (units from the camera) a model is not drawn
    private static final long NEAR = 40L << 20;

    public CarView() {
    }

    public CarView(Model model, long pos, RoadRenderer renderer, Vec3 carPos, Track track) {
        this.model = model;
        this.renderer = renderer;
        update(carPos, pos, track);
    }

    // Sets a roadside object at a position and lateral offset (positionAt's sense).
    public final void place(Model model, long pos, long lateral, RoadRenderer renderer, boolean flag) {
        this.model = model;
        this.renderer = renderer;
        trackPos = pos;
        position.copyFrom(Track.positionAt(pos, lateral, 0));
    }

    /**
     * The track is not used; only the position and the track position are kept.
     */
    public final void update(Vec3 carPos, long pos, Track track) {
        trackPos = pos;
        position.copyFrom(carPos);
    }

    /**
     * Opcode 6 (point, point, sprite) stands the sprite on the first point, centred, reaching up
     * to the second; opcode 7 draws the same mirrored. Other commands draw nothing.
     */
    public final void paint(Graphics g, long nearPos, long offset) {
        if (model == null) {
            return;
        }
        base.copyFrom(position);
        renderer.cameraMatrix.transform(base);
        // Only the model's base position is tested against NEAR, not each of its points.
        if (base.z < NEAR) {
            return;
        }
        frameCounter++;
        // Sprites are kept below clipTop on the 208 x 208 screen. The whole screen is restored as
        // the clip afterwards.
        g.setClip(0, RoadRenderer.clipTop, 208, 208 - RoadRenderer.clipTop);
        int[] c;
        for (int i = 0; (c = model.readCommand(i)) != null; i += Model.step) {
            if (c[0] != 6 && c[0] != 7) {
                continue;
            }
            pointAt(c[1]);
            int x = renderer.toScreenX(top);
            int y = renderer.toScreenY(top);
            int sprite = c[3];
            pointAt(c[2]);
            int height = Math.abs(y - renderer.toScreenY(top));
            Image[] frames = model.frames[sprite].frames;
            int k = 0;
            // This takes the first frame that is no taller than the projected height, or the last
            // frame if every frame is taller. It finds the nearest frame only when the frames run
            // from tallest to shortest.
            while (k < frames.length - 1 && frames[k].getHeight() > height) {
                k++;
            }
            Image img = frames[k];
            // Transform 2 mirrors the image. The image is centred on x, with its bottom edge at y.
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), c[0] == 7 ? 2 : 0,
                    x - img.getWidth() / 2, y - img.getHeight(), 0);
        }
        g.setClip(0, 0, 208, 208);
    }

    // Sets top to the model's point n, placed on the object as seen from the camera.
    private void pointAt(int n) {
        short[] p = model.points;
        // Point coordinates are whole units, shifted into 20 fraction bits. They are added to the
        // camera-space base without rotation, so a sprite always faces the camera.
        top.set(base.x + ((long) p[3 * n] << 20), base.y + ((long) p[3 * n + 1] << 20), base.z + ((long) p[3 * n + 2] << 20));
    }

    public final void release() {
        model = null;
    }

    public static final void resetShared() {
        frameCounter = 0;
    }
}
