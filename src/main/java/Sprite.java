/*
 * Loads named images, keeps their size and pixel array, and caches one shared Sprite per name in a
 * static table that loadCached fills and clearCache replaces.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class Sprite {

    static {
        cache = new Hashtable();
    }

    /**
     * Makes six copies that step down in height by a sixth while keeping the aspect ratio: a 40x60
     * sprite gives heights 60, 50, 40, 30, 20, 10 and widths 40, 33, 26, 20, 13, 6. The sprite's
     * pixels must still be set.
     */
    public static final Image[] splitFrames(Sprite sprite, int i) {
        Image image = ImageUtil.createImage(sprite.pixels, sprite.width, sprite.height);
        Image[] scaled = new Image[6];
        int step = sprite.height / scaled.length;
        for (int j = 0; j < scaled.length; j++) {
            int frameHeight = sprite.height - step * j;
            scaled[j] = ImageUtil.resize(image, frameHeight * sprite.width / sprite.height, frameHeight, 0);
        }

        return scaled;
    }

    public static final void clearCache() {
        cache = new Hashtable();
        System.gc();
    }

    public static final Sprite loadCached(String name) {
        Sprite sprite;
        if ((sprite = (Sprite) cache.get(name)) == null) {
            sprite = new Sprite(name);
            cache.put(name, sprite);
        }
        return sprite;
    }

    public Sprite(String name) {
        loadImage(name);
    }

    public final void loadImage(String name) {
        Image image = ResourceLoader.loadImage(name);
        width = image.getWidth();
        height = image.getHeight();
        pixels = ImageUtil.toPixels(image);
    }

    public static Hashtable cache;
    public int width;
    public int height;
    public int pixels[];
    public Image frames[];
}
