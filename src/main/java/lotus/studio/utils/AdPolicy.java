/*
 * Static helpers with no shared state. They check the active network, read permission results and
 * the app's version name, load asset bitmaps, and scale, blur and Base64-encode bitmaps. The
 * scaling helpers all size images against the screen's width in pixels. blurBitmap shrinks the
 * image, runs a box blur along rows and then columns, and scales the result back up.
 * bitmapToString and toBitmap encode and decode the PNG-in-Base64 text that CallerIdSettings
 * stores.
 */
package lotus.studio.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * When ads may show (a connected network), permission results, the app's version, and the
 * bitmap helpers of the photo editor, the banner and the caller screen.
 */
public class AdPolicy {

    /** The width of the screen that the sample masks and frames were made for; they fill it. */
    private static final int SAMPLE_SCREEN_WIDTH = 720;

    public static boolean isOnline(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when there is no active network, which counts as offline.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /** An empty result is a cancelled request, not a grant. */
    public static boolean allGranted(int[] grantResults) {
        if (grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An empty string stands for the version when the package lookup fails.
            return "";
        }
    }

    public static Bitmap loadAssetBitmap(Context context, String path) {
        try {
            InputStream in = context.getAssets().open(path);
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            return bitmap;
        } catch (IOException e) {
            // The error is logged and null returned, so callers must handle a missing asset.
            Log.e("AdPolicy", "no asset " + path, e);
            return null;
        }
    }

    private static int screenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    private static Bitmap scaled(Bitmap bitmap, float scale) {
        // Each side is kept at least 1 px, because createScaledBitmap rejects a zero width or
        // height.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    /** Sizes an image made for a screen designWidth pixels wide to this screen. */
    public static Bitmap scaleBitmap(Bitmap bitmap, Context context, int designWidth) {
        // For example, an image made for a 720 px screen, shown on a 1080 px screen, is scaled by
        // 1.5.
        return scaled(bitmap, (float) screenWidth(context) / designWidth);
    }

    public static Bitmap scaleAssetBitmap(Bitmap bitmap, Context context) {
        return scaleBitmap(bitmap, context, SAMPLE_SCREEN_WIDTH);
    }

    /**
     * Sizes a photo to cover a square as wide as the screen, the size of a scaled sample mask, so
     * that both drawn at 0,0 line up.
     */
    public static Bitmap fitBitmap(Bitmap bitmap, Context context) {
        // Scaling by the screen width over the shorter side makes that side exactly the screen
        // width. A 400x300 photo on a 1080 px screen is scaled by 3.6 to 1440x1080.
        return scaled(bitmap, (float) screenWidth(context) / Math.min(bitmap.getWidth(), bitmap.getHeight()));
    }

    /** A box blur of the given radius, at scale times the source's size, back at the source's size. */
    public static Bitmap blurBitmap(Bitmap source, float scale, int radius) {
        // Working at a smaller scale makes each pass cheaper and widens the blur once the result
        // is scaled back up.
        int width = Math.max(1, Math.round(source.getWidth() * scale));
        int height = Math.max(1, Math.round(source.getHeight() * scale));
        int[] pixels = new int[width * height];
        Bitmap.createScaledBitmap(source, width, height, true).getPixels(pixels, 0, width, 0, 0, width, height);
        // The first pass blurs each row: there are height lines of width pixels, each starting
        // width apart, with neighbouring pixels 1 apart.
        blurLines(pixels, height, width, width, 1, radius);
        // The second pass blurs each column: there are width lines of height pixels, each starting
        // 1 apart, with neighbouring pixels width apart.
        blurLines(pixels, width, height, 1, width, radius);
        Bitmap blurred = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        return Bitmap.createScaledBitmap(blurred, source.getWidth(), source.getHeight(), true);
    }

    /**
     * Replaces each pixel of each line by the mean of the 2 * radius + 1 pixels around it, channel
     * by channel; past the ends the edge pixel repeats.
     */
    private static void blurLines(int[] pixels, int lines, int length, int lineStep, int step, int radius) {
        // The line is copied out first because pixels are overwritten in place while the window
        // still needs their original values.
        int[] line = new int[length];
        int size = 2 * radius + 1;
        for (int l = 0; l < lines; l++) {
            int start = l * lineStep;
            for (int i = 0; i < length; i++) {
                line[i] = pixels[start + i * step];
            }
            int[] sums = new int[4];
            // Seeds the window for pixel 0 with clamped indices. With radius 1 that is line[0]
            // twice plus line[1], divided by 3.
            for (int i = -radius; i <= radius; i++) {
                addChannels(sums, line[Math.max(0, Math.min(length - 1, i))], 1);
            }
            for (int i = 0; i < length; i++) {
                // Integer division truncates, and the channels are packed back in A, R, G, B
                // order. Radius 0 gives size 1 and leaves the line unchanged.
                pixels[start + i * step] = (sums[0] / size) << 24 | (sums[1] / size) << 16 | (sums[2] / size) << 8 | sums[3] / size;
                // Slides the window one step: the pixel leaving on the left is subtracted and the
                // next one on the right is added, with both indices clamped to the line.
                addChannels(sums, line[Math.max(0, i - radius)], -1);
                addChannels(sums, line[Math.min(length - 1, i + radius + 1)], 1);
            }
        }
    }

    private static void addChannels(int[] sums, int pixel, int sign) {
        // >>> keeps the alpha byte positive, while the other channels are masked to 0..255.
        sums[0] += sign * (pixel >>> 24);
        sums[1] += sign * ((pixel >> 16) & 255);
        sums[2] += sign * ((pixel >> 8) & 255);
        sums[3] += sign * (pixel & 255);
    }

    public static String bitmapToString(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless and ignores the quality argument, so toBitmap gets back the same pixels.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        // With DEFAULT, Base64 breaks the text into lines; decoding with the same flag accepts
        // them.
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }

    /** Null for null, empty or undecodable text. */
    public static Bitmap toBitmap(String encoded) {
        if (encoded == null || encoded.isEmpty()) {
            return null;
        }
        try {
            byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
