/*
 * Helpers shared by the tests. RowsProvider is registered under a real authority through
 * Robolectric.setupContentProvider, so the app's ContentResolver queries for that authority reach
 * rows held in memory. idle moves the main looper on its fake clock, while waitFor polls in real
 * time for work that arrives from other threads. shows searches the window's view tree for an
 * exact text, and resetLibraries clears static singletons by reflection.
 */
package lotus.studio.pipcallerid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import hotchemi.android.rate.AppRate;

/** What the tests share: a provider of their own rows, the libraries' singletons, the looper. */
class TestSupport {

    /**
     * Answers a query with its rows, sorted by the sort order's column; a phone_lookup URI only
     * with the rows of that number.
     */
    public static class RowsProvider extends ContentProvider {
        /**
         * Each row maps column names to values. A column a row lacks comes back as null in the
         * cursor.
         */
        final List<Map<String, Object>> rows = new ArrayList<>();

        /**
         * Takes name and value pairs: add(DISPLAY_NAME, "Alice", NUMBER, "5550100") makes one row
         * with two columns. An odd count throws on the missing value, and a name that isn't a
         * String fails its cast.
         */
        void add(Object... columnsAndValues) {
            Map<String, Object> row = new HashMap<>();
            for (int i = 0; i < columnsAndValues.length; i += 2) {
                row.put((String) columnsAndValues[i], columnsAndValues[i + 1]);
            }
            rows.add(row);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            List<Map<String, Object>> hits = new ArrayList<>();
            for (Map<String, Object> row : rows) {
                // Any path not starting with /phone_lookup returns every row, and selection and
                // args are ignored. A lookup keeps only rows whose NUMBER equals the last path
                // segment exactly.
                if (!uri.getPath().startsWith("/phone_lookup") || uri.getLastPathSegment().equals(row.get(Phone.NUMBER))) {
                    hits.add(row);
                }
            }
            if (sortOrder != null) {
                // sortOrder is taken as a bare column name. Every hit must hold a String there,
                // because a null value makes the comparator throw.
                hits.sort(Comparator.comparing(row -> (String) row.get(sortOrder)));
            }
            // The cursor has exactly the projection's columns in their order. projection must be
            // non-null, since its columns are iterated.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Map<String, Object> row : hits) {
                MatrixCursor.RowBuilder builder = cursor.newRow();
                for (String column : projection) {
                    builder.add(row.get(column));
                }
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Each call registers a new, empty provider for the authority, so rows added in one test's
     * setUp don't carry over to the next.
     */
    static RowsProvider provider(String authority) {
        return Robolectric.setupContentProvider(RowsProvider.class, authority);
    }

    /** AppRate and Picasso keep the first Application they saw; each test has its own. */
    static void resetLibraries() throws Exception {
        // Sets each library's static field named singleton to null, so the next use builds a new
        // instance with the current test's Application. It throws NoSuchFieldException if the
        // field is absent.
        for (Class<?> library : new Class<?>[]{AppRate.class, Picasso.class}) {
            Field singleton = library.getDeclaredField("singleton");
            singleton.setAccessible(true);
            singleton.set(null, null);
        }
    }

    /**
     * Advances the fake clock by millis and runs every task that falls due on the way.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits for work that another thread hands to the main looper. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Tries up to 500 times, 10 ms apart, for about 5 s. It returns quietly even when done
        // never turns true, so the caller must assert the result.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Whether a view of the activity's window shows the text, as a Snackbar does. */
    static boolean shows(Activity activity, String text) {
        // The looper is idled first, so UI that was posted rather than shown at once is in the
        // window before the search.
        shadowOf(Looper.getMainLooper()).idle();
        return shows(activity.getWindow().getDecorView(), text);
    }

    /**
     * Depth-first search that compares each TextView's whole text with the given text and stops at
     * the first match.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
