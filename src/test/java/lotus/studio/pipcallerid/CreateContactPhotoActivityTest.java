/*
 * Robolectric tests of the photo editor, drawn with native graphics. A red-and-blue JPEG is
 * written to external storage and delivered as a gallery pick or as a camera result. The tests
 * then check the masked photo, the blurred background and the effect buttons. They also cover
 * permission handling, shape and effect changes, touch gestures, and saving to the settings or to
 * per-number files. app.capturedBitmap is the edited picture the activity keeps, and the tests
 * wait for it to change after an effect.
 */
package lotus.studio.pipcallerid;

import static lotus.studio.pipcallerid.TestSupport.shows;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import lotus.studio.utils.AdPolicy;
import lotus.studio.utils.CallerIdSettings;
import lotus.studio.utils.SampleAssets;

/** The mask is composed with PorterDuff, which only Robolectric's native graphics draw. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreateContactPhotoActivityTest {

    /**
     * The activity stores its edited picture in capturedBitmap on this application, so the tests
     * can read it.
     */
    private final PIPCallerIDApplication app = (PIPCallerIDApplication) RuntimeEnvironment.getApplication();
    /**
     * Both the pictures and the saved files live here.
     */
    private final File storage = Environment.getExternalStorageDirectory();

    /** A picture red on the left, blue on the right, written as the camera or gallery would. */
    private File writePicture(String name) throws IOException {
        // The picture is 400x300: red for x 0 to 200, blue for x 200 to 400.
        Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.drawColor(Color.RED);
        Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        canvas.drawRect(200, 0, 400, 300, blue);
        storage.mkdirs();
        File file = new File(storage, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Even at quality 100, JPEG changes the colours slightly, so the checks below use
            // thresholds rather than exact values.
            picture.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }

    private CreateContactPhotoActivity open(Intent intent) {
        // Granting every permission before setup lets the buttons act at once without a permission
        // request.
        shadowOf(app).grantPermissions(SampleAssets.PERMISSIONS);
        return Robolectric.buildActivity(CreateContactPhotoActivity.class, intent).setup().get();
    }

    private MaskImageView photoView(Activity activity) {
        return activity.findViewById(R.id.img_photo);
    }

    private void takePicture(CreateContactPhotoActivity activity) throws IOException {
        // The picture is written as temp.jpg before the click; cameraPictureShowsTheSameWay
        // expects the activity to delete that file afterwards.
        writePicture("temp.jpg");
        activity.findViewById(R.id.btn_camera).performClick();
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // A null result Intent carries no Uri, so the picture must come from the file.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
    }

    private void assertShowsThePicture(CreateContactPhotoActivity activity) {
        Bitmap shown = photoView(activity).getBitmap();
        // The top-left corner falls outside the first shape's mask, so it is transparent.
        assertEquals(0, Color.alpha(shown.getPixel(0, 0)));
        int centre = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        // The centre of the shown photo is expected to be mostly red; the thresholds allow for
        // JPEG and scaling.
        assertTrue(Color.red(centre) > 200 && Color.blue(centre) < 60);
        Bitmap blurred = ((BitmapDrawable) activity.findViewById(R.id.rl_blur_photo).getBackground()).getBitmap();
        int edge = blurred.getPixel(blurred.getWidth() / 2, blurred.getHeight() / 2);
        // The blur mixes the red and blue halves, so the centre of the background has plenty of
        // both.
        assertTrue(Color.red(edge) > 60 && Color.blue(edge) > 60);
        // The effects strip is expected to hold 16 buttons.
        assertEquals(16, ((LinearLayout) activity.findViewById(R.id.ll_effects)).getChildCount());
    }

    @Test
    public void galleryPictureShowsInTheFirstShapeOverItsBlur() throws Exception {
        File file = writePicture("gallery.jpg");
        // The media provider's row has a file path. The photos row has no path, which makes the
        // second pick fail.
        TestSupport.provider("media").add(MediaStore.Images.Media.DATA, file.getPath());
        TestSupport.provider("photos").add(MediaStore.Images.Media.TITLE, "no path");
        CreateContactPhotoActivity activity = open(new Intent());
        activity.findViewById(R.id.btn_gallery).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The picker is wrapped in a chooser, and the PICK intent travels as its EXTRA_INTENT.
        assertEquals(Intent.ACTION_PICK, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        assertShowsThePicture(activity);

        // This reference lets the test show that the failed pick leaves the picture in place and
        // that effect 1 then replaces it.
        Bitmap shown = app.capturedBitmap;
        activity.findViewById(R.id.btn_gallery).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.parse("content://photos/1")));
        assertEquals("This image can't be opened.", ShadowToast.getTextOfLatestToast());
        ((LinearLayout) activity.findViewById(R.id.ll_effects)).getChildAt(1).performClick();
        // Effects finish asynchronously, so the test waits for capturedBitmap to become a new
        // object.
        TestSupport.waitFor(() -> app.capturedBitmap != shown);
        assertNotSame(shown, app.capturedBitmap);
    }

    @Test
    public void galleryAsksForPermissionsAndOpensThePickerOnlyOnGrant() {
        // This uses setupActivity without granting permissions, so the gallery click must request
        // them.
        CreateContactPhotoActivity activity = Robolectric.setupActivity(CreateContactPhotoActivity.class);
        activity.findViewById(R.id.btn_gallery).performClick();
        assertArrayEquals(SampleAssets.PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Robolectric records the permission request as an activity started with
        // ACTION_REQUEST_PERMISSIONS.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        int[] results = new int[SampleAssets.PERMISSIONS.length];
        Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        // The results arrive with request code 44.
        activity.onRequestPermissionsResult(44, SampleAssets.PERMISSIONS, results);
        assertTrue(shows(activity, "Some Permission is Denied, Please Allow it to start."));
        // After a denial, nothing further is started.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(44, SampleAssets.PERMISSIONS, results);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    @Test
    public void cameraPictureShowsTheSameWay() throws Exception {
        CreateContactPhotoActivity activity = open(new Intent());
        takePicture(activity);
        assertShowsThePicture(activity);
        // The temporary camera file must not remain after loading.
        assertFalse(new File(storage, "temp.jpg").exists());
    }

    @Test
    public void shapesAndEffectsWantAPictureThenChangeIt() throws Exception {
        CreateContactPhotoActivity activity = open(new Intent());
        for (int button : new int[]{R.id.btn_shape, R.id.btn_effect, R.id.btn_save}) {
            activity.findViewById(button).performClick();
            // The shape, effect and save buttons each refuse to act until there is a picture.
            assertEquals("Please select image first.", ShadowToast.getTextOfLatestToast());
            // Resetting makes the next assertion read only the next button's toast.
            ShadowToast.reset();
        }
        assertEquals(View.GONE, activity.findViewById(R.id.scroll_shapes).getVisibility());
        assertFalse(activity.isFinishing());

        takePicture(activity);
        // Pixel 30,30 lies outside the first shape, so it is transparent there. Choosing the
        // second shape must make it opaque.
        assertEquals(0, Color.alpha(photoView(activity).getBitmap().getPixel(30, 30)));
        activity.findViewById(R.id.btn_shape).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scroll_shapes).getVisibility());
        ((LinearLayout) activity.findViewById(R.id.ll_shapes)).getChildAt(1).performClick();
        assertEquals(255, Color.alpha(photoView(activity).getBitmap().getPixel(30, 30)));

        activity.findViewById(R.id.btn_effect).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scroll_effects).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.scroll_shapes).getVisibility());
        Bitmap before = app.capturedBitmap;
        int pixel = before.getPixel(10, 10);
        ((LinearLayout) activity.findViewById(R.id.ll_effects)).getChildAt(10).performClick();
        TestSupport.waitFor(() -> app.capturedBitmap != before);
        int inverted = app.capturedBitmap.getPixel(10, 10);
        assertEquals(255 - Color.red(pixel), Color.red(inverted));
        assertEquals(255 - Color.green(pixel), Color.green(inverted));
        assertEquals(255 - Color.blue(pixel), Color.blue(inverted));
        // Inverting turns the red picture cyan, so the shown red drops below 60.
        assertTrue(Color.red(photoView(activity).getBitmap().getPixel(30, 30)) < 60);

        Bitmap once = app.capturedBitmap;
        ((LinearLayout) activity.findViewById(R.id.ll_effects)).getChildAt(10).performClick();
        TestSupport.waitFor(() -> app.capturedBitmap != once);
        // A second inversion leaves red inverted rather than restoring it. Effects are applied to
        // the unedited picture, so they do not stack.
        assertEquals(Color.red(inverted), Color.red(app.capturedBitmap.getPixel(10, 10)));
        ((LinearLayout) activity.findViewById(R.id.ll_shapes)).getChildAt(1).performClick();
        // Changing the shape keeps the effect already applied.
        assertTrue(Color.red(photoView(activity).getBitmap().getPixel(30, 30)) < 60);
    }

    /** Sends one touch event; xy holds each finger's x and y. */
    private static void touch(View view, int action, float... xy) {
        // xy holds x, y pairs; an odd trailing value is ignored.
        int fingers = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // The pointer count equals the number of pairs. Each pointer's id is its index, and x and
        // y precision are 1.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, fingers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void dragPinchAndRotateMoveThePhotoUnderTheMask() throws Exception {
        CreateContactPhotoActivity activity = open(new Intent());
        takePicture(activity);
        MaskImageView view = photoView(activity);
        // Shifting 1 into the action's pointer-index bits marks the second finger as the one going
        // down or up.
        int pointer2 = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;

        touch(view, MotionEvent.ACTION_DOWN, 200, 100);
        // Dragging 100 px left brings the blue right half under pixel 160,160.
        touch(view, MotionEvent.ACTION_MOVE, 100, 100);
        touch(view, MotionEvent.ACTION_UP, 100, 100);
        assertTrue(Color.blue(view.getBitmap().getPixel(160, 160)) > 200);

        Bitmap dragged = view.getBitmap();
        touch(view, MotionEvent.ACTION_DOWN, 150, 100);
        touch(view, MotionEvent.ACTION_POINTER_DOWN | pointer2, 150, 100, 250, 100);
        // The fingers spread from 100 px apart to 200 px apart, a pinch that doubles the distance.
        touch(view, MotionEvent.ACTION_MOVE, 100, 100, 300, 100);
        touch(view, MotionEvent.ACTION_POINTER_UP | pointer2, 100, 100, 300, 100);
        assertFalse(dragged.sameAs(view.getBitmap()));

        Bitmap pinched = view.getBitmap();
        touch(view, MotionEvent.ACTION_DOWN, 150, 100);
        touch(view, MotionEvent.ACTION_POINTER_DOWN | pointer2, 150, 100, 250, 100);
        // The fingers stay 100 px apart but turn from horizontal to vertical, a 90 degree rotation
        // with no zoom.
        touch(view, MotionEvent.ACTION_MOVE, 200, 50, 200, 150);
        assertFalse(pinched.sameAs(view.getBitmap()));

        // A view with no picture must take a touch without throwing.
        touch(new MaskImageView(activity, null), MotionEvent.ACTION_DOWN, 10, 10);
    }

    @Test
    public void saveFromHomeKeepsThePhotoAndItsBlurInTheSettings() throws Exception {
        ConnectivityManager network = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = network.getActiveNetworkInfo();
        // The network is offline only while the activity is created, then restored.
        shadowOf(network).setActiveNetworkInfo(null);
        CreateContactPhotoActivity activity = open(new Intent());
        shadowOf(network).setActiveNetworkInfo(online);
        takePicture(activity);
        ((LinearLayout) activity.findViewById(R.id.ll_shapes)).getChildAt(2).performClick();
        // Shape 2 is chosen before this second picture, and the stored shape index is expected to
        // be 0 afterwards, so a new picture is expected to go back to the first shape.
        takePicture(activity);
        activity.findViewById(R.id.btn_save).performClick();
        assertEquals("Save Image successfully", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        CallerIdSettings settings = CallerIdSettings.getInstance(app);
        Bitmap photo = AdPolicy.toBitmap(settings.getPhoto());
        // The saved photo is expected to be smaller than the bitmap on screen.
        assertTrue(photo.getWidth() < photoView(activity).getBitmap().getWidth());
        assertEquals(255, Color.alpha(photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 2)));
        // Storing as PNG is lossless, so the decoded background matches the activity's own bitmap
        // pixel for pixel.
        assertTrue(activity.backgroundBitmap.sameAs(AdPolicy.toBitmap(settings.getBackground())));
        // CallerIdSettings has no getter for the shape index, so the raw preference is read, with
        // -1 if it was never written.
        assertEquals(0, app.getSharedPreferences("caller_id_settings", 0).getInt("shape_index", -1));
    }

    @Test
    public void saveFromAContactWritesItsNumbersFiles() throws Exception {
        // The punctuation and spaces in the number are expected to be dropped from file names,
        // giving 01234567.
        CreateContactPhotoActivity activity = open(new Intent().putExtra("fromContact", true).putExtra("number", "(012) 345-67"));
        takePicture(activity);
        File folder = new File(storage, app.getString(R.string.app_name));
        // A plain file where the app's folder should go makes the save fail, and the screen stays
        // open.
        assertTrue(folder.createNewFile());
        activity.findViewById(R.id.btn_save).performClick();
        assertEquals("Image could not be saved.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // Once that file is deleted, the save can create the folder.
        assertTrue(folder.delete());
        activity.findViewById(R.id.btn_save).performClick();
        assertTrue(activity.isFinishing());

        assertTrue(new File(folder, "bg_01234567.png").isFile());
        Bitmap photo = BitmapFactory.decodeFile(new File(folder, "photo_01234567.png").getPath());
        assertEquals(255, Color.alpha(photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 2)));
    }
}
