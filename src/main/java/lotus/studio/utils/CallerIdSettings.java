/*
 * Reads and writes one private SharedPreferences file. getInstance returns a new wrapper on each
 * call, but every wrapper uses the same file, so whatever one writes, the others read. Every
 * setter uses apply(), which updates the in-memory values at once and writes the file in the
 * background.
 */
package lotus.studio.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings: caller ID on or off, and the default caller photo and its blurred
 * background that the photo editor saves, as Base64 PNG strings.
 */
public class CallerIdSettings {

    private static final String PREFS_NAME = "caller_id_settings";
    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_SHAPE_INDEX = "shape_index";
    private static final String KEY_PHOTO = "photo";
    private static final String KEY_BACKGROUND = "background";

    private final SharedPreferences prefs;

    /**
     * The constructor is private, so instances come only from getInstance.
     */
    private CallerIdSettings(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static CallerIdSettings getInstance(Context context) {
        return new CallerIdSettings(context);
    }

    /** Caller ID stays on until the user turns it off. */
    public boolean isEnabled() {
        return prefs.getBoolean(KEY_ENABLED, true);
    }

    public void setEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_ENABLED, enabled).apply();
    }

    public void setShapeIndex(int shapeIndex) {
        // Nothing in this class reads the shape index back; it is read straight from the
        // preferences under "shape_index".
        prefs.edit().putInt(KEY_SHAPE_INDEX, shapeIndex).apply();
    }

    public String getPhoto() {
        // Null until a photo has been saved; AdPolicy.toBitmap returns null for that.
        return prefs.getString(KEY_PHOTO, null);
    }

    public void setPhoto(String photo) {
        prefs.edit().putString(KEY_PHOTO, photo).apply();
    }

    public String getBackground() {
        return prefs.getString(KEY_BACKGROUND, null);
    }

    public void setBackground(String background) {
        prefs.edit().putString(KEY_BACKGROUND, background).apply();
    }
}
