import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class Sprite {

    static {
        cache = new Hashtable();
    }

    /**
     * Makes six frames that shrink in equal height steps while keeping the aspect ratio; for
     * example a height of 60 gives heights 60, 50, ... 10. The argument i is not used.
     */
    public static final Image[] splitFrames(Sprite sprite, int i) {
        Image image = ImageUtil.createImage(sprite.pixels, sprite.width, sprite.height);
        Image[] aimage = new Image[6];
        int i3 = sprite.height / aimage.length;
        for (int j = 0; j < aimage.length; j++) {
            int k = sprite.height - i3 * j;
            aimage[j] = ImageUtil.resize(image, k * sprite.width / sprite.height, k, 0);
        }

        return aimage;
    }

    public static final void clearCache() {
        cache = new Hashtable();
        System.gc();
    }

    /**
     * Caching is by name; the same Sprite is shared, and a later split by any model changes it for
     * every user of that name.
     */
    public static final Sprite loadCached(String s) {
        Sprite sprite;
        if ((sprite = (Sprite) cache.get(s)) == null) {
            sprite = new Sprite(s);
            cache.put(s, sprite);
        }
        return sprite;
    }

    public Sprite(String s) {
        loadImage(s);
    }

    public final void loadImage(String s) {
        Image image = ResourceLoader.loadImage(s);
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
