/*
 * Robolectric tests that drive the incoming-call flow from end to end. A call-state change in the
 * shadow TelephonyManager should start IncomingCallerScreenActivity after a delay. Each screen
 * that ring() builds is then checked through its views, sliders and buttons, the AudioManager and
 * the toasts. setUp registers a contacts provider with one row, Alice at 5550100, so a lookup of
 * that number finds a name and any other number finds none. TestSupport.idle moves the main
 * looper's fake clock forward to release delayed work, and the shadow phone in the field lets a
 * test change the call state after a screen exists.
 */
package lotus.studio.pipcallerid;

import static lotus.studio.pipcallerid.TestSupport.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import lotus.studio.utils.AdPolicy;
import lotus.studio.utils.CallerIdSettings;
import lotus.studio.utils.SampleAssets;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IncomingCallTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the app's TelephonyManager; its setCallState is how the tests make the phone ring,
     * go off hook or go idle.
     */
    private ShadowTelephonyManager phone;

    @Before
    public void setUp() {
        // Permissions are granted before any screen is built, so every test here starts with
        // SampleAssets.PERMISSIONS held.
        shadowOf(app).grantPermissions(SampleAssets.PERMISSIONS);
        phone = shadowOf(app.getSystemService(TelephonyManager.class));
        // The provider matches phone_lookup queries on the exact number, so "5550100" finds Alice
        // and "555-0199" finds nothing.
        TestSupport.provider(ContactsContract.AUTHORITY).add(Phone.DISPLAY_NAME, "Alice", Phone.NUMBER, "5550100");
    }

    /**
     * Builds the screen directly with the extras a ringing start carries, "incomingnumber" and the
     * RINGING state, then runs setup() to take it through create, start and resume.
     */
    private IncomingCallerScreenActivity ring(String number) {
        Intent intent = new Intent(app, IncomingCallerScreenActivity.class)
                .putExtra("incomingnumber", number).putExtra("state", TelephonyManager.CALL_STATE_RINGING);
        return Robolectric.buildActivity(IncomingCallerScreenActivity.class, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Photo sources are told apart by bitmap width (30, 50 or 200 px). The cast throws if the view
     * holds anything but a BitmapDrawable.
     */
    private static int photoWidth(Activity activity) {
        ImageView photo = activity.findViewById(R.id.img_caller_photo);
        return ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth();
    }

    /**
     * Gives the resource id the drawable was inflated from, so an icon swap is checked by id
     * rather than by pixels.
     */
    private static int imageOf(Activity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * setProgress alone does not call onStopTrackingTouch, so the listener is called by hand to
     * act like a finger lifted at that position.
     */
    private static void slide(SeekBar bar, int progress) {
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    /**
     * Writes a square PNG of the given side, so a decoded file can be recognised by its width.
     */
    private static void writePng(File file, int size) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void ringingCallOpensTheCallerScreenAfterHalfASecondWhenCallerIdIsOn() {
        // Two state broadcasts with no extras come first. The null check after 499 ms shows that
        // they, and the ring so far, have started nothing.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        idle(0);
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        // The ring is at t=0, so nothing has started at 499 ms and the screen has started at 500
        // ms: the delay is exactly half a second.
        idle(499);
        assertNull(shadowOf(app).getNextStartedActivity());
        idle(1);
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(IncomingCallerScreenActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("5550100", screen.getStringExtra("incomingnumber"));

        // Going idle first makes the next RINGING a new change. Going idle again 200 ms into the
        // delay drops the pending start, so nothing opens even 1000 ms later.
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        idle(200);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle(1000);
        assertNull(shadowOf(app).getNextStartedActivity());

        // With caller ID turned off in CallerIdSettings, a ring starts nothing even after a full
        // second.
        CallerIdSettings.getInstance(app).setEnabled(false);
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        idle(1000);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void showsTheCallerAndTheNumbersPictureElseTheSavedOneElseTheSample() throws IOException {
        // A plain file takes the place of the app-named folder on external storage. The screen
        // must still open and show the 200 px picture. The file is then deleted so the later steps
        // can make a real folder.
        File folder = new File(Environment.getExternalStorageDirectory(), app.getString(R.string.app_name));
        folder.getParentFile().mkdirs();
        assertTrue(folder.createNewFile());
        assertEquals(200, photoWidth(ring("5550100")));
        assertTrue(folder.delete());

        IncomingCallerScreenActivity known = ring("5550100");
        assertEquals("Alice", text(known, R.id.txt_contact_name));
        assertEquals("5550100", text(known, R.id.txt_contact_number));
        // A known contact with nothing saved gets the 200 px picture and the sample_bg drawable as
        // its background.
        assertEquals(200, photoWidth(known));
        assertEquals(R.drawable.sample_bg, shadowOf(known.findViewById(R.id.rl_blur_photo).getBackground()).getCreatedFromResId());

        // Pictures are kept in CallerIdSettings as strings from AdPolicy.bitmapToString. An
        // unknown number gets "Unknown" as its name, the 30 px saved photo and the 40 px saved
        // background.
        CallerIdSettings settings = CallerIdSettings.getInstance(app);
        settings.setPhoto(AdPolicy.bitmapToString(Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888)));
        settings.setBackground(AdPolicy.bitmapToString(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)));
        IncomingCallerScreenActivity unknown = ring("555-0199");
        assertEquals("Unknown", text(unknown, R.id.txt_contact_name));
        assertEquals(30, photoWidth(unknown));
        assertEquals(40, ((BitmapDrawable) unknown.findViewById(R.id.rl_blur_photo).getBackground()).getBitmap().getWidth());

        folder.mkdirs();
        // The per-number files use digits only: "555-0199" is looked up as photo_5550199.png and
        // bg_5550199.png. When present, they win over the saved settings (50 and 60 px).
        writePng(new File(folder, "photo_5550199.png"), 50);
        writePng(new File(folder, "bg_5550199.png"), 60);
        IncomingCallerScreenActivity saved = ring("555-0199");
        assertEquals(50, photoWidth(saved));
        assertEquals(60, ((BitmapDrawable) saved.findViewById(R.id.rl_blur_photo).getBackground()).getBitmap().getWidth());
    }

    @Test
    public void slidingAcceptAnswersAndSlidingRejectEndsTheCall() {
        IncomingCallerScreenActivity activity = ring("5550100");
        SeekBar accept = activity.findViewById(R.id.seekbar_accept_call);
        // A slide stopped at 50 does not answer. The bar springs back to 10 and the in-call
        // buttons stay hidden.
        slide(accept, 50);
        assertEquals(10, accept.getProgress());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_call_accept_btns).getVisibility());

        // A slide stopped at 95 answers: the in-call buttons show and the slide-to-answer row goes
        // away.
        slide(accept, 95);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_call_accept_btns).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.slidetoanswercall).getVisibility());
        // After 2500 ms the chronometer shows whole seconds, so it reads 00:02.
        idle(2500);
        assertEquals("00:02", text(activity, R.id.chonometer));

        IncomingCallerScreenActivity rejected = ring("5550100");
        // A reject slide stopped at 5 ends the call and finishes the screen.
        slide(rejected.findViewById(R.id.seekbar_reject_call), 5);
        assertTrue(rejected.isFinishing());
    }

    /**
     * Clicks the button twice. After each click it checks both the live state read through the
     * supplier and the button's icon.
     */
    private static void assertTurnsOnAndOff(Activity activity, int button, BooleanSupplier on, int onIcon, int offIcon) {
        activity.findViewById(button).performClick();
        assertTrue(on.getAsBoolean());
        assertEquals(onIcon, imageOf(activity, button));
        activity.findViewById(button).performClick();
        assertFalse(on.getAsBoolean());
        assertEquals(offIcon, imageOf(activity, button));
    }

    @Test
    public void inCallButtonsDriveTheAudioTheDialPadAndTheRecording() {
        IncomingCallerScreenActivity activity = ring("5550100");
        AudioManager audio = app.getSystemService(AudioManager.class);
        // The speaker and mute buttons are read back from AudioManager's speakerphone and
        // microphone-mute state.
        assertTurnsOnAndOff(activity, R.id.btn_speaker, audio::isSpeakerphoneOn, R.drawable.speaker_selected, R.drawable.speaker_deselected);
        assertTurnsOnAndOff(activity, R.id.btn_mute, audio::isMicrophoneMute, R.drawable.mute_selected, R.drawable.mute_deselected);

        activity.findViewById(R.id.btn_dialpad).performClick();
        assertEquals(Intent.ACTION_DIAL, shadowOf(app).getNextStartedActivity().getAction());

        // Expected start of the toast: the app folder on external storage, then Recording, then
        // the contact's name and an underscore. The rest of the file name isn't fixed, so only the
        // prefix is compared.
        String saved = "Recording saved to : " + Environment.getExternalStorageDirectory() + "/"
                + app.getString(R.string.app_name) + "/Recording/Alice_";
        activity.findViewById(R.id.btn_record).performClick();
        assertEquals("Recording start.", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.record_selected, imageOf(activity, R.id.btn_record));
        activity.findViewById(R.id.btn_record).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(saved));
        assertEquals(R.drawable.record_deselected, imageOf(activity, R.id.btn_record));

        // The recording is left running. ShadowToast.reset clears "Recording start.", so the
        // saved-path toast that follows can only come from ending the call, which also finishes
        // the screen.
        activity.findViewById(R.id.btn_record).performClick();
        ShadowToast.reset();
        activity.findViewById(R.id.btn_call_end).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(saved));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theCallGoingIdleAfterRingingOrOffHookClosesTheScreen() {
        // Going idle straight after RINGING counts as a missed call and closes the screen.
        IncomingCallerScreenActivity missed = ring("5550100");
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(missed.isFinishing());

        IncomingCallerScreenActivity answered = ring("5550100");
        // OFFHOOK keeps an answered screen open, and the IDLE that follows closes it.
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertFalse(answered.isFinishing());
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(answered.isFinishing());

        // A screen that is already destroyed must not be finished by later call-state changes.
        ActivityController<IncomingCallerScreenActivity> left = Robolectric.buildActivity(IncomingCallerScreenActivity.class).setup().destroy();
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertFalse(left.get().isFinishing());
    }
}
