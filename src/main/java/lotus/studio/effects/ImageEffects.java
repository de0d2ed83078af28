/*
 * Colour and relief effects for the photo editor, each working on packed ARGB ints. pixelsOf reads
 * the source into one int per pixel, row by row, and bitmapOf writes an int array of the same
 * length into a new ARGB_8888 bitmap. The per-channel effects (contrast, brightness, shading,
 * invert, gamma) build a 256-entry table once and send every pixel through mapChannels. Toning and
 * emboss compute each pixel directly. Every result goes through clamp, so channels stay within
 * 0..255.
 */
package lotus.studio.effects;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * The photo editor's effects. Each returns a new bitmap of the source's size and leaves the source
 * as it was; alpha is kept.
 */
public class ImageEffects {

    private static int clamp(double value) {
        // Clamps first, then truncates toward zero: 254.7 becomes 254, 300 becomes 255 and -4
        // becomes 0.
        return (int) Math.max(0, Math.min(255, value));
    }

    private static int[] pixelsOf(Bitmap source) {
        int[] pixels = new int[source.getWidth() * source.getHeight()];
        source.getPixels(pixels, 0, source.getWidth(), 0, 0, source.getWidth(), source.getHeight());
        return pixels;
    }

    private static Bitmap bitmapOf(int[] pixels, Bitmap source) {
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, source.getWidth(), 0, 0, source.getWidth(), source.getHeight());
        return result;
    }

    /** Puts each channel through its own table of 256 values. */
    private static Bitmap mapChannels(Bitmap source, int[] red, int[] green, int[] blue) {
        int[] pixels = pixelsOf(source);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            // Channel values are 0..255, so each table must have exactly 256 entries.
            pixels[i] = Color.argb(Color.alpha(p), red[Color.red(p)], green[Color.green(p)], blue[Color.blue(p)]);
        }
        return bitmapOf(pixels, source);
    }

    private static int grey(int pixel) {
        // The weights add up to 1.0, so white stays 255 and black stays 0.
        return clamp(0.299 * Color.red(pixel) + 0.587 * Color.green(pixel) + 0.114 * Color.blue(pixel));
    }

    public Bitmap applyGreyscale(Bitmap source) {
        // With depth 0 every channel equals the grey value.
        return applyToning(source, 0, 0, 0, 0);
    }

    /** The greyscale, with depth times each factor added to its channel. */
    public Bitmap applyToning(Bitmap source, int depth, double red, double green, double blue) {
        int[] pixels = pixelsOf(source);
        for (int i = 0; i < pixels.length; i++) {
            int grey = grey(pixels[i]);
            // For example, with grey 100, depth 50 and factors 1, 0, -1, the result is 150, 100,
            // 50.
            pixels[i] = Color.argb(Color.alpha(pixels[i]), clamp(grey + depth * red),
                    clamp(grey + depth * green), clamp(grey + depth * blue));
        }
        return bitmapOf(pixels, source);
    }

    /** value from -100 to 100 moves each channel away from (or towards) the middle grey. */
    public Bitmap applyContrast(Bitmap source, double value) {
        // 0 gives a factor of 1 (no change), 100 gives 4, and -100 gives 0. At -100 every value
        // maps to 127, because 0.5 * 255 = 127.5 is truncated.
        double contrast = Math.pow((100 + value) / 100, 2);
        int[] table = new int[256];
        for (int c = 0; c < 256; c++) {
            // Centres the channel on 0.5, scales it, then shifts it back. For example, c = 191 at
            // value 100 gives (0.749 - 0.5) * 4 + 0.5 = 1.496, which clamps to 255.
            table[c] = clamp(((c / 255.0 - 0.5) * contrast + 0.5) * 255);
        }
        return mapChannels(source, table, table, table);
    }

    public Bitmap applyBrightness(Bitmap source, int value) {
        int[] table = new int[256];
        for (int c = 0; c < 256; c++) {
            // A value of 40 turns 230 into 255 and 20 into 60.
            table[c] = clamp(c + value);
        }
        return mapChannels(source, table, table, table);
    }

    /** Multiplies each channel by the colour's, so the colour tints the photo. */
    public Bitmap applyColorShading(Bitmap source, int color) {
        return mapChannels(source, scaleTable(Color.red(color)), scaleTable(Color.green(color)), scaleTable(Color.blue(color)));
    }

    private static int[] scaleTable(int factor) {
        int[] table = new int[256];
        for (int c = 0; c < 256; c++) {
            // The integer product is divided by 255, so factor 255 keeps c unchanged, and factor
            // 128 turns 200 into 25600 / 255 = 100.
            table[c] = c * factor / 255;
        }
        return table;
    }

    public Bitmap applyInvert(Bitmap source) {
        int[] table = new int[256];
        for (int c = 0; c < 256; c++) {
            table[c] = 255 - c;
        }
        return mapChannels(source, table, table, table);
    }

    public Bitmap applyGamma(Bitmap source, double red, double green, double blue) {
        return mapChannels(source, gammaTable(red), gammaTable(green), gammaTable(blue));
    }

    private static int[] gammaTable(double gamma) {
        int[] table = new int[256];
        for (int c = 0; c < 256; c++) {
            // Gamma above 1 lifts the mid-tones: c = 64 with gamma 2 gives 255 * sqrt(0.251) =
            // 127.75, stored as 127. Gamma 1 leaves values as they are.
            table[c] = clamp(255 * Math.pow(c / 255.0, 1 / gamma));
        }
        return table;
    }

    /** A 3x3 emboss, lit from the top left, around the middle grey; edge pixels repeat. */
    public Bitmap applyEmboss(Bitmap source) {
        // The weights add up to 0, so a flat area comes out as the starting 128 grey, and only
        // differences between pixels move it.
        int[][] kernel = {{-1, -1, 0}, {-1, 0, 1}, {0, 1, 1}};
        int width = source.getWidth(), height = source.getHeight();
        int[] pixels = pixelsOf(source);
        // Results go to a separate array so each pixel's neighbours are still the original values.
        int[] result = new int[pixels.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int red = 128, green = 128, blue = 128;
                for (int ky = 0; ky < 3; ky++) {
                    for (int kx = 0; kx < 3; kx++) {
                        // The row and column indices are clamped into the bitmap, so border pixels
                        // read their nearest edge pixel.
                        int p = pixels[Math.max(0, Math.min(height - 1, y + ky - 1)) * width
                                + Math.max(0, Math.min(width - 1, x + kx - 1))];
                        red += kernel[ky][kx] * Color.red(p);
                        green += kernel[ky][kx] * Color.green(p);
                        blue += kernel[ky][kx] * Color.blue(p);
                    }
                }
                result[y * width + x] = Color.argb(Color.alpha(pixels[y * width + x]), clamp(red), clamp(green), clamp(blue));
            }
        }
        return bitmapOf(result, source);
    }
}
