/*
 * Shows a full-screen incoming-call screen for the number passed in the launching intent, with the
 * caller's contact name and pictures. It lets the user answer by sliding, reject, or use speaker,
 * mute, recording, the dialer and hang-up. onCreate binds the views, reads the extras, fills in
 * the caller details and registers a phone state listener, which onDestroy removes again. onAccept
 * swaps the slider for the in-call buttons and starts the timer. onReject, the end button and an
 * idle call state all lead to endCall, which resets speaker, mute and recording, ends the call and
 * finishes the activity. The flags recording, speakerOn and muted are shared between onClick and
 * endCall, so cleanup only undoes what was switched on.
 */
package lotus.studio.pipcallerid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;

import lotus.studio.recording.CallRecorder;
import lotus.studio.utils.AdPolicy;
import lotus.studio.utils.CallerIdSettings;

/**
 * Serves as both the click handler for the in-call buttons and the slider's answer listener, and
 * onCreate wires both to this instance.
 */
public class IncomingCallerScreenActivity extends Activity
        implements View.OnClickListener, SliderToReceiveCall.AnswerListener {

    TextView nameText, numberText, callingText;
    RelativeLayout blurBackground;
    LinearLayout acceptButtons;
    ImageView photoView;
    CallRecorder recorder;
    /**
     * Read from the launching intent's "state" extra.
     */
    int callState;
    CallerIdSettings callerIdSettings;

    /**
     * Both start empty so the lookup and image code have a string to work with when the intent
     * carries no extras. An empty number strips to "" and gives the file names bg_.png and
     * photo_.png.
     */
    String contactName = "";
    String incomingNumber = "";
    Chronometer timer;
    ImageView muteButton, speakerButton, recordButton;
    /**
     * Path relative to external storage storage root, set when recording starts and reused in the
     * "saved to" toast.
     */
    String recordingName;
    /**
     * These three flags track the toggle buttons, and endCall checks each one to decide what to
     * undo.
     */
    boolean recording = false;
    boolean speakerOn = false;
    boolean muted = false;

    private AudioManager audioManager;

    /**
     * Previous state seen by the phone state listener. It starts at 0, which equals
     * CALL_STATE_IDLE.
     */
    private int lastCallState;
    private SliderToReceiveCall slider;
    private TelephonyManager telephonyManager;
    private PhoneStateListener phoneStateListener;
    /**
     * Matches the exact file name among plain files directly in the app directory. Subdirectories
     * such as Recording are skipped. The directory is created if it is missing; if it can't be
     * listed, no file is found.
     */
    private boolean hasSavedFile(String name) {
        boolean exist = false;
        String path = Environment.getExternalStorageDirectory().toString();
        String dir = getString(R.string.app_name);
        File f = new File(path + "/" + dir + "/");
        if (!f.exists()) {
            f.mkdirs();
        }
        File[] files = f.listFiles();
        if (files == null) {
            return false;
        }
        for (File inFile : files) {
            if (inFile.isFile()) {
                if (inFile.getName().equals(name)) {
                    exist = true;
                    break;
                }
            }
        }

        return exist;
    }

    /**
     * Takes the display name from the first PhoneLookup match for the number. Uri.encode keeps
     * characters such as + or # from breaking the filter path segment.
     */
    private void lookupContactName(String incomingNumber) {
        String[] projection = new String[] {
                ContactsContract.PhoneLookup.DISPLAY_NAME,
                ContactsContract.PhoneLookup._ID,
        };
        Uri uri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(incomingNumber));

        Cursor cursor = getContentResolver().query(
                uri, projection, null, null, null);

        // With no matching contact, moveToFirst is false and contactName keeps its earlier value,
        // "" on first use.
        if (cursor.moveToFirst()) {
            contactName = cursor.getString(cursor
                    .getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
        }
        cursor.close();
    }

    /**
     * A null or empty name is replaced by "Unknown" and stored back in contactName, so a recording
     * started later is named e.g. Unknown_12345.
     */
    private void updateCallerViews() {
        if(contactName != null && !contactName.isEmpty()) {
            nameText.setText(contactName);
        } else {
            contactName = "Unknown";
            nameText.setText(contactName);
        }
        numberText.setText(incomingNumber);
        updatePhotos();
    }

    private void updatePhotos() {
        // Keeps digits only, so "+12 (345) 678" becomes "12345678" and the files looked for are
        // bg_12345678.png and photo_12345678.png.
        String strippedNumber = incomingNumber.replaceAll("[^0-9]", "");
        String bgName = "bg_" + strippedNumber+".png" ;
        String photoName = "photo_" + strippedNumber+ ".png";
        // Both settings images are fetched up front but used only when the per-number pair is not
        // on disk.
        Bitmap photo = AdPolicy.toBitmap(callerIdSettings.getPhoto());
        Bitmap cover = AdPolicy.toBitmap(callerIdSettings.getBackground());
        // Image priority: the per-number pair in the app directory, else both settings images,
        // else the bundled samples. A pair counts only when both files exist, and a single image
        // in either tier falls through to the next.
        if(hasSavedFile(bgName) && hasSavedFile(photoName)) {
            Bitmap bmp = BitmapFactory.decodeFile(getSaveDirectory()+photoName);
            Bitmap blurredBitmap = BitmapFactory.decodeFile(getSaveDirectory()+bgName);
            blurBackground.setBackgroundDrawable(new BitmapDrawable(getResources(), blurredBitmap));
            photoView.setImageBitmap(bmp);
        } else {
            if(photo != null && cover !=null) {
                photoView.setImageBitmap(photo);
                blurBackground.setBackgroundDrawable(new BitmapDrawable(getResources(), cover));
            } else  {
                Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.sample_photo);
                photoView.setImageBitmap(bmp);
                blurBackground.setBackgroundResource(R.drawable.sample_bg);
            }
        }
    }
    /**
     * The trailing slash lets callers append a bare file name directly.
     */
    private String getSaveDirectory() {
        String path = Environment.getExternalStorageDirectory().toString();
        String dir = getString(R.string.app_name);
        return path + "/" + dir + "/";
    }

    /**
     * The UI switches to the in-call controls right away, before the answering thread has run.
     */
    @Override
    public void onAccept() {
        // accept call.
        callingText.setVisibility(View.GONE);
        acceptButtons.setVisibility(View.VISIBLE);

        timer.setVisibility(View.VISIBLE);
        slider.setVisibility(View.GONE);

        // answer by simulating a headset hook press, falling back to media button broadcasts
        new Thread(new Runnable() {
            public void run() {
                try {
                    String keyCommand = "input keyevent "
                            + Integer.toString(KeyEvent.KEYCODE_HEADSETHOOK);
                    // Runs off the UI thread. The broadcast fallback runs when the shell command
                    // can't start or ends with a nonzero exit status.
                    if (Runtime.getRuntime().exec(keyCommand).waitFor() != 0) {
                        throw new IOException(keyCommand + " failed");
                    }
                } catch (IOException | InterruptedException e) {
                    // A down event followed by an up event makes one full headset-hook press. The
                    // permission argument limits delivery to receivers that hold CALL_PRIVILEGED.
                    Intent buttonDown = new Intent(Intent.ACTION_MEDIA_BUTTON)
                            .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(
                                    KeyEvent.ACTION_DOWN,
                                    KeyEvent.KEYCODE_HEADSETHOOK));
                    Intent buttonUp = new Intent(Intent.ACTION_MEDIA_BUTTON)
                            .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(
                                    KeyEvent.ACTION_UP,
                                    KeyEvent.KEYCODE_HEADSETHOOK));
                    sendOrderedBroadcast(buttonDown,
                            "android.permission.CALL_PRIVILEGED");
                    sendOrderedBroadcast(buttonUp,
                            "android.permission.CALL_PRIVILEGED");
                }
            }
        }).start();
        // Setting the base to the current elapsed time makes the chronometer count from 0:00. It
        // starts at once, without waiting for the answer thread to finish.
        timer.setBase(SystemClock.elapsedRealtime());
        timer.start();

    }

    @Override
    public void onReject() {
        // Rejecting uses the same teardown as the end-call button.
        endCall();
    }

    /**
     * Leaving the body empty keeps the back key from closing the call screen, so it only closes
     * through endCall's finish.
     */
    @Override
    public void onBackPressed() {
        // disable back press
    }

    /**
     * Order matters: stop the timer, undo any active toggles while the views still exist, hide the
     * slider, end the call, then finish. Called from onReject, the end button and the idle-state
     * listener.
     */
    public void endCall() {
        timer.stop();
        timer.setVisibility(View.GONE);

        // The recorder is stopped before the activity finishes. If stop throws, the flag and icon
        // are still reset below.
        if (recording) {
            try {
                recorder.stop();
                Toast.makeText(
                        IncomingCallerScreenActivity.this,
                        "Recording saved to : "
                                + Environment.getExternalStorageDirectory()
                                + "/" + recordingName, Toast.LENGTH_LONG)
                        .show();
                recording = false;
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            recordButton.setImageResource(R.drawable.record_deselected);
            recording = false;
        }
        // Speaker cleanup puts the audio mode back to MODE_NORMAL and turns the speakerphone off.
        if (speakerOn) {
            speakerOn = false;
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(false);
            speakerButton.setImageResource(R.drawable.speaker_deselected);
        }

        // The microphone is unmuted here so the mute does not outlast this screen.
        if (muted) {
            muted = false;
            muteButton.setImageResource(R.drawable.mute_deselected);
            audioManager.setMicrophoneMute(false);
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
        slider.setVisibility(View.GONE);

        // end the call through the hidden ITelephony interface
        try {
            TelephonyManager tm = (TelephonyManager) this
                    .getSystemService(TELEPHONY_SERVICE);
            // getITelephony is a non-public TelephonyManager method, so it has to be found by name
            // and made accessible before it can be invoked.
            Class c = tm.getClass();
            Method m = c.getDeclaredMethod("getITelephony");
            m.setAccessible(true);
            Object telephonyService = m.invoke(tm);

            // endCall is looked up on the runtime class of the returned service object.
            c = telephonyService.getClass();
            m = c.getDeclaredMethod("endCall");
            m.invoke(telephonyService);

        } catch (Exception e) {
            // Any failure is only logged, and the activity still finishes, so the screen closes
            // even when the call could not be ended.
            e.printStackTrace();
            Log.e("Error", "FATAL ERROR: could not connect to telephony subsystem");
            Log.e("Error", "Exception object: " + e);
        }

        // finish activity
        finish();

    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id. Each toggle updates its flag and its icon together,
        // which is how endCall knows what to reset.
        switch (v.getId()) {
            case R.id.btn_speaker:
                // The mode is read on this same click, before either branch changes it.
                int audioMode = audioManager.getMode();
                if (!speakerOn) {
                    speakerButton.setImageResource(R.drawable.speaker_selected);
                    speakerOn = true;
                    audioManager.setMode(AudioManager.MODE_IN_CALL);
                    audioManager.setSpeakerphoneOn(true);
                    Toast.makeText(IncomingCallerScreenActivity.this,
                            "Speaker is on.", Toast.LENGTH_SHORT).show();
                } else {
                    speakerButton
                            .setImageResource(R.drawable.speaker_deselected);
                    speakerOn = false;
                    audioManager.setMode(audioMode);
                    audioManager.setSpeakerphoneOn(false);
                    Toast.makeText(IncomingCallerScreenActivity.this,
                            "Speaker is off.", Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.btn_dialpad:
                // ACTION_DIAL with no number opens the dialer empty, and this screen stays
                // underneath.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                startActivity(intent);
                break;
            case R.id.btn_mute:
                // Fetches the AudioManager again into the shared field.
                audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                if (!muted) {
                    muted = true;

                    muteButton.setImageResource(R.drawable.mute_selected);
                    // Both branches put the audio mode in MODE_IN_CALL. Only the microphone mute
                    // state differs.
                    audioManager.setMicrophoneMute(muted);
                    audioManager.setMode(AudioManager.MODE_IN_CALL);
                } else {
                    audioManager.setMicrophoneMute(false);
                    audioManager.setMode(AudioManager.MODE_IN_CALL);
                    muted = false;
                    muteButton.setImageResource(R.drawable.mute_deselected);
                }
                break;

            case R.id.btn_record:
                // The flag and the selected icon are set before start and rolled back if start
                // throws IOException. The Recording directory is created first because the
                // recorder gets a path inside it.
                if (!recording) {
                    recordButton.setImageResource(R.drawable.record_selected);
                    recording = true;
                    File dir = new File(Environment.getExternalStorageDirectory()
                            + "/" + getString(R.string.app_name) + "/Recording/");
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    // The name is app name, Recording, contact name, underscore and current
                    // millis, e.g. "<app>/Recording/Unknown_12345".
                    recordingName = getString(R.string.app_name)
                            + "/Recording/" + contactName + "_"
                            + System.currentTimeMillis();
                    recorder = new CallRecorder(recordingName);
                    try {
                        recorder.start();
                        Toast.makeText(IncomingCallerScreenActivity.this,
                                "Recording start.", Toast.LENGTH_LONG).show();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                        recordButton.setImageResource(R.drawable.record_deselected);
                        recording = false;
                    }
                } else {
                    // The flag is cleared before stop, so the toggle reads off even if stop
                    // throws.
                    recordButton.setImageResource(R.drawable.record_deselected);
                    recording = false;
                    try {
                        recorder.stop();
                        Toast.makeText(
                                IncomingCallerScreenActivity.this,
                                "Recording saved to : "
                                        + Environment
                                        .getExternalStorageDirectory()
                                        + "/" + recordingName, Toast.LENGTH_LONG)
                                .show();
                        recording = false;
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
               }
                break;

            case R.id.btn_call_end:
                endCall();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The no-title feature has to be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_caller_screen2);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // The settings have to be loaded before updateCallerViews, which reads the fallback images
        // from them.
        callerIdSettings = CallerIdSettings.getInstance(IncomingCallerScreenActivity.this);
        slider = (SliderToReceiveCall) findViewById(R.id.slidetoanswercall);
        slider.setOnAnswerListener(this);
        timer = (Chronometer) findViewById(R.id.chonometer);
        nameText = (TextView) findViewById(R.id.txt_contact_name);
        numberText = (TextView) findViewById(R.id.txt_contact_number);
        callingText = (TextView) findViewById(R.id.txt_calling);
        blurBackground = (RelativeLayout) findViewById(R.id.rl_blur_photo);
        acceptButtons = (LinearLayout) findViewById(R.id.ll_call_accept_btns);
        photoView = (ImageView) findViewById(R.id.img_caller_photo);
        muteButton = (ImageView) findViewById(R.id.btn_mute);
        speakerButton = (ImageView) findViewById(R.id.btn_speaker);
        recordButton = (ImageView) findViewById(R.id.btn_record);

        findViewById(R.id.btn_dialpad).setOnClickListener(this);
        muteButton.setOnClickListener(this);
        recordButton.setOnClickListener(this);
        speakerButton.setOnClickListener(this);
        findViewById(R.id.btn_call_end).setOnClickListener(this);

        // Without extras the number stays "" and the contact lookup is skipped. The screen then
        // shows "Unknown" with the settings or sample images.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            incomingNumber = extras.getString("incomingnumber");
            callState = extras.getInt("state");
            lookupContactName(incomingNumber);
        }

        // Runs after the lookup so the resolved name is shown.
        updateCallerViews();

        // Tracks transitions. An IDLE state that follows RINGING (the call stopped ringing
        // unanswered) or OFFHOOK (the call ended) closes the screen through endCall. IDLE after
        // IDLE does nothing.
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {

                if (state == TelephonyManager.CALL_STATE_RINGING) {

                    lastCallState = state;
                } else if (state == TelephonyManager.CALL_STATE_IDLE) {

                    if (lastCallState == TelephonyManager.CALL_STATE_OFFHOOK) {
                        endCall();
                    }

                    if (lastCallState == TelephonyManager.CALL_STATE_RINGING) {
                        endCall();
                    }
                    lastCallState = state;

                } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                    lastCallState = state;
                }
                super.onCallStateChanged(state, incomingNumber);
            }
        };

        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Without a TelephonyManager no listener is registered, and the screen closes only through
        // its own buttons.
        if (telephonyManager != null) {
            telephonyManager.listen(phoneStateListener,
                    PhoneStateListener.LISTEN_CALL_STATE);

        }

    }

    @Override
    protected void onDestroy() {
        // LISTEN_NONE unregisters the listener so it can no longer call endCall on this finished
        // activity.
        if (telephonyManager != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        super.onDestroy();
    }

}
