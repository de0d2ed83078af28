/*
 * Lets the user take a camera photo or pick a gallery image, shows it through a chosen shape mask
 * and frame over a blurred copy, applies one of sixteen colour effects, and saves the result.
 * onCreate wires the buttons and the shape thumbnails. onActivityResult decodes the picture into
 * sourceBitmap, and onImageSelected publishes it as the application's capturedBitmap, then builds
 * the background, the default shape and the effect previews. Shape and effect choices redraw
 * maskImageView from capturedBitmap. Saving may wait for an interstitial ad to close, then either
 * writes PNG files named after the phone number or stores strings through CallerIdSettings.
 */
package lotus.studio.pipcallerid;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import lotus.studio.effects.ImageEffects;
import lotus.studio.utils.AdPolicy;
import lotus.studio.utils.CallerIdSettings;
import lotus.studio.utils.SampleAssets;

public class CreateContactPhotoActivity extends Activity implements OnClickListener {
    /**
     * Draws the picture through the mask and frame; its getBitmap result is the composed image
     * that gets cropped and saved.
     */
    MaskImageView maskImageView;
    InterstitialAd interstitialAd;
    /**
     * sourceBitmap is the picked picture before any effect, backgroundBitmap its blurred copy, and
     * scaledBitmap the 120x120 base for the effect previews.
     */
    Bitmap scaledBitmap, frameBitmap, backgroundBitmap, maskBitmap, sourceBitmap;
    Uri selectedUri;
    LinearLayout sampleContainer, effectsContainer;
    RelativeLayout blurBackground;
    CallerIdSettings callerIdSettings;
    /**
     * Set only when fromContact is true, and used only to build file names in saveBitmap.
     */
    String phoneNumber;
    /**
     * Index into SampleAssets.SAMPLE_FOLDERS; reset to 0 for each new picture and stored as the
     * shape index on a settings save.
     */
    int selectedSample;
    ProgressDialog progressDialog;
    ImageEffects imageEffects;
    /**
     * Chooses the save path: true writes files for one number, false stores the photo in
     * CallerIdSettings.
     */
    boolean fromContact = false;
    /**
     * Stays null until generateThumbnails runs, so populateEffectThumbnails must only be called
     * after it.
     */
    private ArrayList<Bitmap> effectBitmaps = null;
    /**
     * Read again in onRequestPermissionsResult, so it must be set before openImagePicker asks for
     * permissions.
     */
    boolean useCamera = false;
    boolean fromMainMenu = false;
    /**
     * saveAndFinish acts only while this is 0; the save button sets it back to 0 before each
     * attempt.
     */
    int saveState = 0;
    /**
     * Matched in onRequestPermissionsResult to tell this activity's request apart from others.
     */
    int PERMISSION_REQUEST_CODE = 44;

    /**
     * Below Android M, or with a null context or permission list, the loop is skipped and true is
     * returned. Otherwise the first permission that is not granted returns false, so a list of two
     * with only the first granted gives false.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 0) {
                // The camera was told to write temp.jpg into the storage root, so the root is
                // scanned for that name. If it isn't there, captureFile stays the directory
                // itself.
                File captureFile = new File(Environment.getExternalStorageDirectory().toString());
                try {
                    for (File temp : captureFile.listFiles()) {
                        if (temp.getName().equals("temp.jpg")) {
                            captureFile = temp;
                            break;
                        }
                    }
                } catch (Exception e) {
                    // listing failed: go on with the storage directory itself
                }
                try {
                    BitmapFactory.Options o = new BitmapFactory.Options();
                    // A picture that doesn't decode leaves the earlier one in place.
                    Bitmap taken = BitmapFactory.decodeFile(captureFile.getAbsolutePath(),
                            o);
                    // onImageSelected reads sourceBitmap, so it has to be assigned first.
                    sourceBitmap = AdPolicy.fitBitmap(taken, this);
                    onImageSelected();
                    String folder_main = "Phoenix";
                    String folder_secondary = "default";

                    // A copy of each camera picture is also kept under two fixed folders in the
                    // storage root, named by the current time in milliseconds.
                    String filePath = Environment.getExternalStorageDirectory() + File.separator + folder_main + File.separator + folder_secondary;

                    // The copy is encoded from sourceBitmap rather than from the temp file, so
                    // deleting the temp file first loses nothing.
                    captureFile.delete();
                    String fileName = String.valueOf(System.currentTimeMillis()) + ".jpg";
                    // mkdirs creates both folder levels at once; when they already exist it
                    // returns false, which is ignored.
                    new File(filePath).mkdirs();
                    File file = new File(filePath, fileName);
                    try {
                        FileOutputStream out = new FileOutputStream(file);
                        sourceBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.flush();
                        out.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (requestCode == 1) {
                // Gallery picks arrive as a content URI, which getRealPath turns into a file path
                // for BitmapFactory.
                selectedUri = data.getData();
                Bitmap picked = BitmapFactory.decodeFile(getRealPath(selectedUri, this),
                        new BitmapFactory.Options());
                if (picked == null) {
                    Toast.makeText(this, "This image can't be opened.", Toast.LENGTH_LONG).show();
                    return;
                }
                sourceBitmap = AdPolicy.fitBitmap(picked, this);
                onImageSelected();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Gallery and camera both go through openImagePicker; useCamera records which intent to
        // launch, including after a permission prompt.
        switch (v.getId()) {
            case R.id.btn_gallery:
                useCamera = false;
                openImagePicker();
                break;
            case R.id.btn_camera:
                useCamera = true;
                openImagePicker();
                break;
            case R.id.btn_save:
                saveState = 0;
                // Online, the ad path is tried and may still fall back to a direct save; offline,
                // the save runs at once.
                if (AdPolicy.isOnline(this)) {
                    showAdThenSave();
                } else {
                    saveAndFinish();
                }
                break;
            case R.id.btn_effect:
                // The effect and shape panels are exclusive: opening one first hides the other,
                // and both need a picture to be selected.
                findViewById(R.id.scroll_shapes).setVisibility(View.GONE);
                if (((PIPCallerIDApplication) getApplication()).capturedBitmap != null) {
                    if (findViewById(R.id.scroll_effects).getVisibility() == View.VISIBLE) {
                        findViewById(R.id.scroll_effects).setVisibility(View.GONE);
                    } else {
                        findViewById(R.id.scroll_effects).setVisibility(View.VISIBLE);
                    }
                } else {
                    Toast.makeText(this, "Please select image first.", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.btn_shape:
                findViewById(R.id.scroll_effects).setVisibility(View.GONE);
                if (((PIPCallerIDApplication) getApplication()).capturedBitmap != null) {
                    if (findViewById(R.id.scroll_shapes).getVisibility() == View.VISIBLE) {
                        findViewById(R.id.scroll_shapes).setVisibility(View.GONE);
                    } else {
                        findViewById(R.id.scroll_shapes).setVisibility(View.VISIBLE);
                    }
                } else {
                    Toast.makeText(this, "Please select image first.", Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_create_contact_photo);
        callerIdSettings = CallerIdSettings.getInstance(this);
        imageEffects = new ImageEffects();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please wait...");

        effectsContainer = (LinearLayout) findViewById(R.id.ll_effects);
        blurBackground = (RelativeLayout) findViewById(R.id.rl_blur_photo);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            fromContact = extras.getBoolean("fromContact");
        }
        if (fromContact) {
            phoneNumber = getIntent().getStringExtra("number");
        }
        maskImageView = (MaskImageView) findViewById(R.id.img_photo);
        maskImageView.setTransformation(false);

        sampleContainer = (LinearLayout) findViewById(R.id.ll_shapes);
        findViewById(R.id.btn_camera).setOnClickListener(this);
        findViewById(R.id.btn_effect).setOnClickListener(this);
        findViewById(R.id.btn_gallery).setOnClickListener(this);
        findViewById(R.id.btn_shape).setOnClickListener(this);
        findViewById(R.id.btn_save).setOnClickListener(this);

        if (extras != null) {
            fromMainMenu = extras.getBoolean("isfromMainMenu");
        }
        setupAds();
        populateSamples();
    }

    /**
     * Scans every pixel for alpha above zero and keeps the bounding box of those pixels. Example:
     * a 100x100 image whose only visible pixels lie in x 10..19 and y 30..39 gives
     * createBitmap(image, 10, 30, 10, 10). When nothing is visible, minX keeps the width and maxX
     * stays 0, so null is returned. The cost is one getPixel call per pixel.
     */
    public Bitmap cropToAlpha(Bitmap image) {
        int minX, minY, maxX, maxY;
        minX = image.getWidth();
        minY = image.getHeight();
        maxX = 0;
        maxY = 0;

        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int alpha = (image.getPixel(x, y) >> 24) & 255;
                if (alpha > 0)   // pixel is not 100% transparent
                {
                    if (x < minX)
                        minX = x;
                    if (x > maxX)
                        maxX = x;
                    if (y < minY)
                        minY = y;
                    if (y > maxY)
                        maxY = y;
                }
            }
        }

        // With no visible pixel, maxX stays 0 and minX stays at the width, so the check can only
        // be true then.
        if ((maxX < minX) || (maxY < minY))
            return null; // Bitmap is entirely transparent

        // crop bitmap to non-transparent area and return:
        return Bitmap.createBitmap(image, minX, minY, (maxX - minX) + 1, (maxY - minY) + 1);
    }

    /**
     * The order matters: capturedBitmap must be set before generateThumbnails, which reads it from
     * the application, and effectBitmaps must be filled before populateEffectThumbnails iterates
     * it. Each new picture resets the shape to sample 0 and drops any earlier effect.
     */
    private void onImageSelected() {
        ((PIPCallerIDApplication) getApplication()).capturedBitmap = sourceBitmap;
        // The background is blurred from the unfiltered picture, so later effects never change it.
        backgroundBitmap = AdPolicy.blurBitmap(sourceBitmap, 1f, 50);
        blurBackground.setBackgroundDrawable(new BitmapDrawable(getResources(), backgroundBitmap));
        selectedSample = 0;
        maskBitmap = AdPolicy.scaleAssetBitmap(AdPolicy.loadAssetBitmap(CreateContactPhotoActivity.this, SampleAssets.SAMPLE_FOLDERS[0] + "/mask.png"), this);
        frameBitmap = AdPolicy.scaleAssetBitmap(AdPolicy.loadAssetBitmap(CreateContactPhotoActivity.this, SampleAssets.SAMPLE_FOLDERS[0] + "/frame.png"), this);
        maskImageView.setImages(sourceBitmap, maskBitmap, frameBitmap, true);
        maskImageView.setTransformation(true);
        generateThumbnails();
        populateEffectThumbnails();
    }

    /**
     * sampleIndex comes from the tag set in populateSamples, so it stays within SAMPLE_FOLDERS.
     */
    private void applySample(int sampleIndex) {
        // Only the mask and frame change; the current picture, with its effect, is kept.
        maskBitmap = AdPolicy.scaleAssetBitmap(AdPolicy.loadAssetBitmap(this, SampleAssets.SAMPLE_FOLDERS[sampleIndex] + "/mask.png"), this);
        frameBitmap = AdPolicy.scaleAssetBitmap(AdPolicy.loadAssetBitmap(this, SampleAssets.SAMPLE_FOLDERS[sampleIndex] + "/frame.png"), this);
        maskImageView.setImages(((PIPCallerIDApplication) getApplication()).capturedBitmap, maskBitmap, frameBitmap, true);
        maskImageView.setTransformation(true);
    }

    /**
     * The effect runs on a new thread, but the progress dialog, capturedBitmap and the view are
     * only touched through runOnUiThread. The index order matches generateThumbnails, so preview i
     * shows effect i. An index outside 0..15 leaves result null.
     */
    private void applyEffect(final int index, final Bitmap sourceBitmap) {
        new Thread() {
            Bitmap result;

            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.show();
                    }
                });

                if (index == 0) result = sourceBitmap;
                else if (index == 1) result = imageEffects.applyGreyscale(sourceBitmap);
                else if (index == 2) result = imageEffects.applyToning(sourceBitmap, 10, 1.5, .6, .12);
                else if (index == 3) result = imageEffects.applyToning(sourceBitmap, 10, .88, 2.45, 1.43);
                else if (index == 4) result = imageEffects.applyToning(sourceBitmap, 10, 1.2, .87, 2.1);
                else if (index == 5) result = imageEffects.applyContrast(sourceBitmap, 70);
                else if (index == 6) result = imageEffects.applyBrightness(sourceBitmap, 80);
                else if (index == 7) result = imageEffects.applyColorShading(sourceBitmap, Color.CYAN);
                else if (index == 8) result = imageEffects.applyColorShading(sourceBitmap, Color.YELLOW);
                else if (index == 9) result = imageEffects.applyColorShading(sourceBitmap, Color.GREEN);
                else if (index == 10) result = imageEffects.applyInvert(sourceBitmap);
                else if (index == 11) result = imageEffects.applyGamma(sourceBitmap, 2, 1.8, 3);
                else if (index == 12) result = imageEffects.applyGamma(sourceBitmap, 2, 2.5, 1.8);
                else if (index == 13) result = imageEffects.applyGamma(sourceBitmap, 3, 2, 1.8);
                else if (index == 14) result = imageEffects.applyGamma(sourceBitmap, 2.8, 3, 3);
                else if (index == 15) result = imageEffects.applyEmboss(sourceBitmap);

                // The processed picture becomes capturedBitmap, so a later shape change or save
                // uses it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((PIPCallerIDApplication) getApplication()).capturedBitmap = result;
                        maskImageView.setImages(result, maskBitmap, frameBitmap, true);
                        maskImageView.setTransformation(true);
                        // The field is cleared once the view and the application hold the picture.
                        result = null;
                        progressDialog.dismiss();
                    }
                });
            }
        }.start();
    }

    public String getRealPath(Uri contentUri, Activity context) {
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.managedQuery(contentUri, proj, null, null, null);
        // Maps a gallery content URI to a file path through the DATA column; without that column
        // or a row there is no path and null is returned. managedQuery ties the cursor to this
        // activity's lifecycle.
        int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        return column_index >= 0 && cursor.moveToFirst() ? cursor.getString(column_index) : null;
    }

    /**
     * An ad is prepared only if the device is online when the screen opens; otherwise
     * interstitialAd stays null for good.
     */
    private void setupAds() {
        if (AdPolicy.isOnline(this)) {
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getString(R.string.admob_interstitial_id));
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    // After the user closes an ad, the next one is requested and then the save
                    // runs, so saving waits for the ad to be dismissed.
                    createAdRequest();
                    saveAndFinish();
                }
            });
            createAdRequest();
        }
    }

    /**
     * Needs interstitialAd to be set; it is only called from setupAds after creating it, and from
     * that ad's own listener.
     */
    private void createAdRequest() {
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        interstitialAd.loadAd(adRequest);
    }

    private void showAdThenSave() {
        // interstitialAd exists only when isOnline was true in setupAds. Without it, or if no ad
        // is loaded yet, the save is not held back.
        if (interstitialAd != null && interstitialAd.isLoaded() && AdPolicy.isOnline(this)) {
            interstitialAd.show();
        } else {
            saveAndFinish();
        }
    }

    /**
     * Both branches need a selected picture and clear capturedBitmap before finishing, so the next
     * screen starts without one. For the settings branch, the cropped composed photo and the
     * blurred background are turned into strings by AdPolicy.bitmapToString.
     */
    private void saveAndFinish() {
        if (saveState == 0) {
            if (((PIPCallerIDApplication) getApplication()).capturedBitmap != null) {
                if (fromContact) {
                    // The background goes out first and the cropped photo second, so savedPath
                    // ends as the photo's path and only one toast shows.
                    // If either file can't be written the screen stays open with the picture.
                    if (saveBitmap(backgroundBitmap, true) && saveBitmap(cropToAlpha(maskImageView.getBitmap()), false)) {
                        ((PIPCallerIDApplication) getApplication()).capturedBitmap = null;
                        finish();
                    }
                } else {
                    callerIdSettings.setShapeIndex(selectedSample);
                    callerIdSettings.setPhoto(AdPolicy.bitmapToString(cropToAlpha(maskImageView.getBitmap())));
                    callerIdSettings.setBackground(AdPolicy.bitmapToString(backgroundBitmap));

                    Toast.makeText(CreateContactPhotoActivity.this, "Save Image successfully", Toast.LENGTH_SHORT).show();
                    ((PIPCallerIDApplication) getApplication()).capturedBitmap = null;
                    finish();
                }
            } else {
                Toast.makeText(this, "Please select image first.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * One thumbnail per sample folder, tagged with its index; the click reads the tag back with
     * parseInt(toString()), which gives the same int.
     */
    private void populateSamples() {
        sampleContainer.removeAllViewsInLayout();
        for (int i = 0; i < SampleAssets.SAMPLE_FOLDERS.length; i++) {
            View child = getLayoutInflater().inflate(R.layout.layout_single_sample, null);
            child.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    final int sampleIndex = Integer.parseInt(v.getTag().toString());
                    selectedSample = sampleIndex;
                    applySample(sampleIndex);
                }
            });
            ((ImageView) child.findViewById(R.id.img_single_sample)).setImageBitmap(AdPolicy.scaleAssetBitmap(AdPolicy.loadAssetBitmap(this, SampleAssets.SAMPLE_FOLDERS[i] + "/sample.jpg"), this));
            child.setTag(i);
            sampleContainer.addView(child);
        }
    }

    /**
     * Each preview is tagged with its position in effectBitmaps, which is the effect index
     * applyEffect expects.
     */
    private void populateEffectThumbnails() {
        effectsContainer.removeAllViewsInLayout();

        for (int i = 0; i < effectBitmaps.size(); i++) {
            View child = getLayoutInflater().inflate(R.layout.layout_single_photo, null);
            child.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    final int effectIndex = Integer.parseInt(v.getTag().toString());
                    // The effect is applied to the picked image, so a second choice replaces the
                    // first and index 0 restores the original.
                    applyEffect(effectIndex, sourceBitmap);
                }
            });
            ((ImageView) child.findViewById(R.id.img_single)).setImageBitmap(effectBitmaps.get(i));
            child.setTag(i);
            effectsContainer.addView(child);
        }
    }

    /**
     * Builds a folder named after the app_name string in the storage root. mkdirs returns false
     * when the folder already exists, and that is ignored.
     */
    private File getSaveDirectory() {
        String root = Environment.getExternalStorageDirectory().toString();
        String app_name = getString(R.string.app_name);
        File myDir = new File(root + "/" + app_name + "/");
        myDir.mkdirs();

        return myDir;
    }

    /**
     * Sixteen previews come from one 120x120 copy, so they are cheap compared with the full
     * picture. The add order defines the effect indices and must match the chain in applyEffect.
     */
    public void generateThumbnails() {
        effectBitmaps = new ArrayList<Bitmap>();
        scaledBitmap = AdPolicy.fitBitmap(((PIPCallerIDApplication) getApplication()).capturedBitmap, this);
        scaledBitmap = Bitmap.createScaledBitmap(scaledBitmap, 120, 120, true);

        effectBitmaps.add(scaledBitmap);
        effectBitmaps.add(imageEffects.applyGreyscale(scaledBitmap));
        effectBitmaps.add(imageEffects.applyToning(scaledBitmap, 10, 1.5, .6, .12));
        effectBitmaps.add(imageEffects.applyToning(scaledBitmap, 10, .88, 2.45, 1.43));
        effectBitmaps.add(imageEffects.applyToning(scaledBitmap, 10, 1.2, .87, 2.1));
        effectBitmaps.add(imageEffects.applyContrast(scaledBitmap, 70));
        effectBitmaps.add(imageEffects.applyBrightness(scaledBitmap, 80));
        effectBitmaps.add(imageEffects.applyColorShading(scaledBitmap, Color.CYAN));
        effectBitmaps.add(imageEffects.applyColorShading(scaledBitmap, Color.YELLOW));
        effectBitmaps.add(imageEffects.applyColorShading(scaledBitmap, Color.GREEN));
        effectBitmaps.add(imageEffects.applyInvert(scaledBitmap));
        effectBitmaps.add(imageEffects.applyGamma(scaledBitmap, 2, 1.8, 3));
        effectBitmaps.add(imageEffects.applyGamma(scaledBitmap, 2, 2.5, 1.8));
        effectBitmaps.add(imageEffects.applyGamma(scaledBitmap, 3, 2, 1.8));
        effectBitmaps.add(imageEffects.applyGamma(scaledBitmap, 2.8, 3, 3));
        effectBitmaps.add(imageEffects.applyEmboss(scaledBitmap));
    }

    /**
     * Set before writing, so it holds the last attempted path even when the write fails.
     */
    String savedPath = "";

    /**
     * Non-digits are stripped from the number, so "(555) 123-4567" gives bg_5551234567.png or
     * photo_5551234567.png. Saving again for the same number overwrites the same files.
     * phoneNumber must be non-null, which holds only when the screen was opened with fromContact.
     * Returns true after a full write; otherwise it logs, shows a toast and returns false.
     */
    public boolean saveBitmap(Bitmap bitmap, boolean fromBGImage) {
        FileOutputStream out = null;

        File saveDir = getSaveDirectory();
        String filename = null;
        if (fromBGImage) {
            phoneNumber = phoneNumber.replaceAll("[^0-9]", "");
            filename = "bg_" + phoneNumber + ".png";
        } else {
            phoneNumber = phoneNumber.replaceAll("[^0-9]", "");
            filename = "photo_" + phoneNumber + ".png";
        }
        File destFile = new File(saveDir, filename);
        savedPath = destFile.getAbsolutePath();

        try {
            out = new FileOutputStream(destFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); // saving the Bitmap to a file as a PNG

            out.flush();
            out.close();

            // Only the photo write shows the success toast, since the background is written first
            // in the same save.
            if (!fromBGImage) {
                Toast.makeText(CreateContactPhotoActivity.this, "Save Image successfully", Toast.LENGTH_SHORT).show();
            }
            return true;

        } catch (FileNotFoundException e) {
            Log.e("GREC", e.getMessage(), e);
        } catch (IOException e) {
            Log.e("GREC", e.getMessage(), e);
        }
        Toast.makeText(this, "Image could not be saved.", Toast.LENGTH_LONG).show();
        return false;
    }

    /**
     * On Android M and later, missing permissions are requested first and the intent is launched
     * from onRequestPermissionsResult instead. The camera intent asks for temp.jpg in the storage
     * root, the name onActivityResult looks for with code 0.
     */
    public void openImagePicker() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!hasPermissions(this, SampleAssets.PERMISSIONS)) {
                ActivityCompat.requestPermissions(this, SampleAssets.PERMISSIONS, PERMISSION_REQUEST_CODE);
            } else {
                if (!useCamera) {
                    Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    startActivityForResult(Intent.createChooser(intent, "Select File"), 1);
                } else {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp.jpg")));
                    startActivityForResult(intent, 0);
                }
            }
        } else {
            if (!useCamera) {
                Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
                startActivityForResult(Intent.createChooser(intent, "Select File"), 1);
            } else {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp.jpg")));
                startActivityForResult(intent, 0);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (AdPolicy.allGranted(grantResults)) {
                Snackbar.make(blurBackground, R.string.permision_available_contacts, Snackbar.LENGTH_SHORT).show();
                if (!useCamera) {
                    Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    startActivityForResult(Intent.createChooser(intent, "Select File"), 1);
                } else {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp.jpg")));
                    startActivityForResult(intent, 0);
                }
            } else {
                Snackbar.make(blurBackground, "Some Permission is Denied, Please Allow it to start.", Snackbar.LENGTH_SHORT).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
