/*
 * Converts between images and ARGB pixel arrays and scales images: resize reads the pixels with
 * toPixels, samples them into a new array, and rebuilds an image with createImage, which keeps
 * alpha.
 */
import javax.microedition.lcdui.Image;

public final class ImageUtil {

    public static final Image createImage(int[] argb, int width, int height) {
        return Image.createRGBImage(argb, width, height, true);
    }

    public static final int[] toPixels(Image image) {
        int[] argb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(argb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return argb;
    }

    /**
     * Scales the image to width x height by picking the nearest source pixel; transparency is
     * kept. The mode is not used.
     */
    public static final Image resize(Image image, int width, int height, int mode) {
        int sourceWidth = image.getWidth();
        int sourceHeight = image.getHeight();
        int[] source = toPixels(image);
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            // The source row start: for a source 10 high drawn 5 high, y 3 reads row 3 * 10 / 5 =
            // 6, and dividing before multiplying by sourceWidth keeps it a whole row.
            int row = y * sourceHeight / height * sourceWidth;
            for (int x = 0; x < width; x++) {
                argb[y * width + x] = source[row + x * sourceWidth / width];
            }
        }
        return createImage(argb, width, height);
    }
}
