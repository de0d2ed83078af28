/*
 * Home screen that opens the photo frame and contact list screens, switches the caller ID setting,
 * and shows cross-promotion and Google Mobile Ads content. A tap on one of the action buttons
 * stores a code in pendingAction and then goes to the interstitial, to a permission request or
 * straight to performPendingAction. The ad's close callback and the permission result both come
 * back to performPendingAction, so that field must be set before either path starts. The
 * cross-promotion app list from loadAds feeds both the rotating banner and the app list in the
 * exit dialog. The banner is driven by rotateTask, posted on handler and drawn by showNextAd, and
 * the exit dialog replaces the back button.
 */
package lotus.studio.pipcallerid;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.NativeExpressAdView;
import com.promotion.api.PromoLoader;
import com.promotion.model.PromoAd;
import com.promotion.model.PromoApp;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.Random;

import hotchemi.android.rate.AppRate;
import hotchemi.android.rate.OnClickButtonListener;

import lotus.studio.utils.AdPolicy;
import lotus.studio.utils.CallerIdSettings;
import lotus.studio.utils.SampleAssets;

public class MainActivity extends FragmentActivity implements View.OnClickListener {


    /**
     * Read in onCreate to pick the toggle icon, and flipped by performPendingAction.
     */
    CallerIdSettings callerIdPrefs;

    TextView privacyPolicyText;

    RelativeLayout mainLayout;
    ImageView callerIdToggle;

    /**
     * Cross-promotion apps as delivered by the loader. It is null until the list callback runs,
     * and stays null if the loader passes null. The banner rotation, the install tap and the exit
     * dialog adapter all read it.
     */
    ArrayList<PromoApp> adItems = null;
    /**
     * Static, so the interstitial list from the loader can be reached without a reference to this
     * activity. It is null until onAdListLoaded runs.
     */
    public static ArrayList<PromoAd> sharedAdList = null;

    PromoLoader appAdLoader;

    /**
     * Index into adItems of the app in the banner. rotateTask keeps it within the list size by
     * taking the remainder.
     */
    int adIndex = 0;
    /**
     * Milliseconds between banner rotations. It starts at 3000; rotateTask raises it to 10000 on
     * its fifth run, and it stays there.
     */
    int adDelayMs = 3000;
    /**
     * Counts rotateTask runs that found a non-empty list; only the value 5 has an effect.
     */
    int cycleCount = 0;

    Random random = new Random();

    Handler handler = new Handler();

    // Dialogs
    Dialog exitDialog;
    Dialog aboutDialog;

    /**
     * This task reposts itself unconditionally, so once started it keeps running until onDestroy
     * removes it. It is first posted only after a non-empty app list has arrived.
     */
    final Runnable rotateTask = new Runnable() {
        @Override
        public void run() {

            if (adItems.size() > 0) {
                cycleCount++;

                // Example: runs 1 to 4 each schedule the next run after 3000 ms. Run 5 sets 10000
                // before posting, so every gap after it is 10 seconds.
                if (cycleCount == 5) adDelayMs = 10000;

                // Wraps to the start; with 3 apps, index 2 becomes 0. The first run moves past the
                // random start chosen in loadAds, so the first app shown is the one after it.
                adIndex = (adIndex + 1) % adItems.size();
                showNextAd();
            }

            handler.postDelayed(this, adDelayMs);
        }
    };

    ImageView iconImage;
    TextView shortDescText;
    ImageView bannerImage;
    TextView nameText;
    TextView installText;

    /**
     * Request code checked in onRequestPermissionsResult to recognise this activity's own
     * permission requests.
     */
    int permissionRequestCode = 1;
    int pendingAction = 0; // 0 : Photo Frame, 1 : My Work, 2 : Caller ID on/off

    /**
     * Null when the activity started offline, because initAds only creates it on the online
     * branch.
     */
    InterstitialAd interstitialAd;

    /**
     * Sends a plain-text message through the system chooser, with the given subject and this
     * package's store page as the text.
     */
    private void shareApp(String subject) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendIntent.putExtra(Intent.EXTRA_TEXT, "http://play.google.com/store/apps/details?id=" + getPackageName());
        sendIntent.setType("text/plain");
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(sendIntent, "send"));
    }


    /**
     * Returns true when every listed permission is granted. It also returns true below Android M,
     * or when context or permissions is null, because the check is then skipped. It stops at the
     * first permission not granted: with two permissions where the first is denied, it returns
     * false without checking the second.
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

    /**
     * Starts two requests with the same app id from resources. The app list drives the banner and
     * the exit dialog; the ad list is only stored in sharedAdList.
     */
    private void loadAds() {

        // Load Apps From CrossPromotion
        PromoLoader.Listener appAdLoadListener = new PromoLoader.Listener() {
            @Override
            public void onAppListLoaded(String apiErrorMessage, ArrayList<PromoApp> appAdList) {

                int size = 0;
                // Assigned even when null or empty, so a later callback replaces any earlier list.
                adItems = appAdList;

                if (appAdList != null) {
                    size = appAdList.size();
                }

                // The banner area is shown only for a non-empty list. The first showNextAd call
                // comes adDelayMs later, so the banner views stay unfilled until then.
                if (size > 0) {
                    findViewById(R.id.rl_ads).setVisibility(View.VISIBLE);
                    adIndex = random.nextInt(adItems.size());
                    // Each non-empty callback posts another rotateTask, and each posted copy keeps
                    // reposting itself.
                    handler.postDelayed(rotateTask, adDelayMs);
                }
            }

            @Override
            public void onAdListLoaded(String apiErrorMessage, ArrayList<PromoAd> interstitialAdList, String cacheKey) {
                sharedAdList = interstitialAdList;
            }

            @Override
            public void onStatus(boolean status) {
            }
        };

        appAdLoader = new PromoLoader(MainActivity.this, appAdLoadListener);
        appAdLoader.loadAppList(getResources().getString(R.string.las_app_id));
        appAdLoader.loadAdList(getResources().getString(R.string.las_app_id));

    }

    /**
     * Builds a fresh dialog on each back press. OK closes it and finishes the activity, No only
     * closes it, and touches outside it do not cancel it.
     */
    private void showExitDialog() {

        exitDialog = new Dialog(this);
        // The no-title feature is requested before setContentView, because the platform only
        // accepts window features before content is added.
        exitDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        exitDialog.setCanceledOnTouchOutside(false);
        exitDialog.setContentView(R.layout.dialog_exit);
        // Width and height are set after the content, so the dialog spans the screen width and
        // wraps its height.
        exitDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        Window window = exitDialog.getWindow();

        // Layout
        TextView okView = (TextView) window.findViewById(R.id.txt_ok);
        TextView noView = (TextView) window.findViewById(R.id.txt_no);

        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitDialog.dismiss();
                finish();
            }
        });

        noView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitDialog.dismiss();
            }
        });

        ListView appList = (ListView) window.findViewById(R.id.lv_app);

        // The list is filled only when apps were loaded. Otherwise the list container keeps the
        // visibility set in the layout.
        if (adItems != null && adItems.size() > 0) {
            window.findViewById(R.id.ll_ad_list).setVisibility(View.VISIBLE);
            appList.setAdapter(new AdListAdapter(this));
        }

        exitDialog.show();

    }

    /**
     * Reads the activity's adItems field directly rather than a copy, so each row reflects that
     * field at the moment the row is requested.
     */
    public class AdListAdapter extends BaseAdapter {

        Context context;

        AdListAdapter(final Context context) {
            this.context = context;
        }

        public PromoApp getAd(int position) {
            return adItems.get(position);
        }

        @Override
        public int getCount() {
            return adItems.size();
        }

        @Override
        public Object getItem(int position) {
            return getAd(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Each call inflates a new row and does not use convertView.
            LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            final View rowView = li.inflate(R.layout.dialog_exit_ad_single_item, null);
            final PromoApp adItem = this.getAd(position);

            final TextView nameText;
            final ImageView iconView;
            final TextView shortDescText;
            final LinearLayout appLayout;

            // Initialize Layout
            appLayout = (LinearLayout) rowView.findViewById(R.id.ll_app_item);

            nameText = (TextView) rowView.findViewById(R.id.txt_name);
            shortDescText = (TextView) rowView.findViewById(R.id.txt_dec);
            iconView = (ImageView) rowView.findViewById(R.id.img_icon);

            String iconUrl = "http://ads.example/APICall/GetImageData.aspx?ImageName=" + adItem.getIconName() + "&Type=Exit";

            // The icon loads asynchronously and replaces the row icon only if a bitmap arrives; a
            // failed load leaves the row as inflated.
            Picasso.with(MainActivity.this).load(iconUrl).into(new Target() {
                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }

                @Override
                public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                    // image loaded
                    if (bitmap != null) {
                        iconView.setImageBitmap(AdPolicy.scaleBitmap(bitmap, MainActivity.this, 1080));
                    }
                }
            });

            nameText.setText(adItem.getName());
            shortDescText.setText(adItem.getShortDescription());

            // The position is stored on the row view and read back in the click handler.
            appLayout.setTag(position);

            // Click Action
            appLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The tag holds an Integer, so toString followed by parseInt gives back the
                    // same position.
                    int position = Integer.parseInt(v.getTag().toString());
                    String appID = adItems.get(position).getAppId();
                    String appPackageName;

                    // Report the click
                    appAdLoader.trackClick(getResources().getString(R.string.las_app_id), appID, "Exit");
                    appPackageName = adItems.get(position).getPackageName();

                    // Tries the store app's market scheme first. If no activity handles it, the
                    // store web page for the same package is opened.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                }
            });

            return rowView;
        }
    }

    /**
     * Loads the banner and icon for adItems[adIndex] and sets the name and description at once.
     * The images arrive later, so the text can change before the matching pictures do. It needs a
     * non-empty adItems and an index inside it, which rotateTask provides.
     */
    private void showNextAd() {

        // load banner image
        String imageUrl = "http://ads.example/APICall/GetImageData.aspx?ImageName=" + adItems.get(adIndex).getBannerName() + "&Type=Exit";

        Picasso.with(MainActivity.this).load(imageUrl).into(new Target() {
            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }

            @Override
            public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                // image loaded
                if (bitmap != null) {
                    bannerImage.setImageBitmap(AdPolicy.scaleBitmap(bitmap, MainActivity.this, 720));
                }
            }
        });


        String iconUrl = "http://ads.example/APICall/GetImageData.aspx?ImageName=" + adItems.get(adIndex).getIconName() + "&Type=Exit";
        Picasso.with(MainActivity.this).load(iconUrl).into(new Target() {
            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }

            @Override
            public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                // image loaded
                if (bitmap != null) {
                    iconImage.setImageBitmap(AdPolicy.scaleBitmap(bitmap, MainActivity.this, 1620));
                }
            }
        });


        // bind data to layout
        nameText.setText(adItems.get(adIndex).getName());
        shortDescText.setText(adItems.get(adIndex).getShortDescription());
    }

    /**
     * Rating prompt setup: no wait after install, two launches, a reminder interval of two, and no
     * later button. monitor records this launch, and the dialog appears only when the library
     * finds those conditions met; its positive button opens this app's store page.
     */
    private void showRateDialog() {

        AppRate.with(this)
                .setInstallDays(0)
                .setLaunchTimes(2)
                .setRemindInterval(2)
                .setShowLaterButton(false)
                .setOnClickButtonListener(new OnClickButtonListener() {
                    @Override
                    public void onClickButton(int i) {
                        if (i == Dialog.BUTTON_POSITIVE) {

                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                            } catch (ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                            }
                        }
                    }
                })
                .monitor();

        AppRate.showRateDialogIfMeetsConditions(this);
    }

    /**
     * Requires a non-null interstitialAd; it is called only from the online branch of initAds and
     * from the ad's close callback.
     */
    private void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    /**
     * The interstitial is shown only when it exists (the activity started online), has loaded and
     * the device is online. When it is shown, the pending action runs from its close callback
     * instead of here.
     */
    private void showInterstitialOrAction() {
        if (interstitialAd != null && interstitialAd.isLoaded() && AdPolicy.isOnline(this)) {
            interstitialAd.show();
        } else {
            performPendingAction();
        }
    }

    /**
     * Checks the online state once, at creation. Online, it loads the native banner and prepares
     * an interstitial; offline, it hides the banner and leaves interstitialAd null for the life of
     * the activity.
     */
    private void initAds() {

        if (AdPolicy.isOnline(MainActivity.this)) {

            NativeExpressAdView mAdView = (NativeExpressAdView) findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);

            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getString(R.string.admob_interstitial_id));

            interstitialAd.setAdListener(new AdListener() {

                @Override
                public void onAdClosed() {
                    // Load the next interstitial.
                    loadInterstitialAd();
                    // The action the user tapped before the ad appeared runs only now, after the
                    // ad is closed.
                    performPendingAction();
                }

            });

            loadInterstitialAd();

        } else {
            NativeExpressAdView mAdView = (NativeExpressAdView) findViewById(R.id.adView);
            mAdView.setVisibility(View.GONE);
        }

    }

    /**
     * Values other than 0, 1 and 2 do nothing. For 2, the setting is written as the opposite of
     * its current value and the icon is swapped to match, so the icon follows the stored state.
     */
    private void performPendingAction() {
        if (pendingAction == 0) {
            startActivity(new Intent(MainActivity.this, CreateContactPhotoActivity.class));
        } else if (pendingAction == 1) {
            startActivity(new Intent(MainActivity.this, ContactListActivity.class));
        } else if (pendingAction == 2) {

            if (callerIdPrefs.isEnabled()) {
                callerIdPrefs.setEnabled(false);
                callerIdToggle.setImageResource(R.drawable.caller_id_off);
            } else {
                callerIdPrefs.setEnabled(true);
                callerIdToggle.setImageResource(R.drawable.caller_id_on);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Loaded before the layout, because the toggle icon chosen below depends on it.
        callerIdPrefs = CallerIdSettings.getInstance(this);

        setContentView(R.layout.activity_main);

        findViewById(R.id.btn_my_work).setOnClickListener(this);
        findViewById(R.id.btn_photo_frame).setOnClickListener(this);
        findViewById(R.id.btn_setting).setOnClickListener(this);
        findViewById(R.id.btn_rate).setOnClickListener(this);

        mainLayout = (RelativeLayout) findViewById(R.id.activity_main);

        // Link text to set Underline
        privacyPolicyText = (TextView) findViewById(R.id.txt_pricy_policy);
        String privacyPolicy = privacyPolicyText.getText().toString();
        SpannableString content = new SpannableString(privacyPolicy);
        // The underline runs over the whole string, from 0 to its length.
        content.setSpan(new UnderlineSpan(), 0, privacyPolicy.length(), 0);
        privacyPolicyText.setText(content);
        privacyPolicyText.setOnClickListener(this);

        // For Rate Us
        showRateDialog();

        // initialization
        initAds();

        // performPendingAction writes to this view, so it has to be found before any tap on the
        // toggle.
        callerIdToggle = (ImageView) findViewById(R.id.btn_on_off);
        callerIdToggle.setOnClickListener(this);

        // show status of caller id
        if (callerIdPrefs.isEnabled()) {
            callerIdToggle.setImageResource(R.drawable.caller_id_on);
        } else {
            callerIdToggle.setImageResource(R.drawable.caller_id_off);
        }

        // Initialize layout elements
        iconImage = (ImageView) findViewById(R.id.img_icon);
        // These views are found before loadAds runs; showNextAd writes into them once rotation
        // starts.
        bannerImage = (ImageView) findViewById(R.id.img_banner);

        nameText = (TextView) findViewById(R.id.txt_name);
        shortDescText = (TextView) findViewById(R.id.txt_short_desc);
        installText = (TextView) findViewById(R.id.img_install);

        // Opens the store page of the app in the banner at the moment of the tap, using the
        // current adIndex, and reports the click first.
        installText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Report the click
                String appID = adItems.get(adIndex).getAppId();
                appAdLoader.trackClick(getResources().getString(R.string.las_app_id), appID, "Exit");
                String packageName = adItems.get(adIndex).getPackageName();

                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
                }
            }
        });


        // load cross promotion ads
        loadAds();

    }

    @Override
    protected void onDestroy() {
        // Stops the self-reposting rotation; otherwise the handler would keep calling showNextAd
        // after the activity is destroyed.
        handler.removeCallbacks(rotateTask);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back never finishes the activity directly; only OK in the exit
        // dialog does.
        showExitDialog();
    }

    /**
     * Builds a new dialog on each call, showing "V" followed by the version from AdPolicy; OK
     * dismisses it.
     */
    public void showAboutDialog() {

        aboutDialog = new Dialog(this);
        aboutDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        aboutDialog.setContentView(R.layout.dialog_about_us);
        TextView okView = (TextView) aboutDialog.findViewById(R.id.txt_dialog_ok);
        TextView appVersion = (TextView) aboutDialog.findViewById(R.id.txt_version);
        appVersion.setText("V " + AdPolicy.getAppVersion(this));

        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                aboutDialog.dismiss();
            }
        });

        aboutDialog.show();
    }

    @Override
    public void onClick(View v) {

        // Photo frame and my work go through the interstitial when online and through the
        // permission check when offline. The caller ID toggle always goes through the permission
        // check and never shows an ad.
        switch (v.getId()) {

            case R.id.btn_setting: {

                // show popup
                PopupMenu popup = new PopupMenu(getApplicationContext(), v);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.pop_up_menu, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        switch (item.getItemId()) {
                            case R.id.share:
                                shareApp("Let's try : ");
                                break;

                            case R.id.about_us:
                                showAboutDialog();
                                break;

                            default:
                                break;
                        }

                        // Returns false after handling either item.
                        return false;
                    }
                });

                popup.show();
            }
            break;

            case R.id.btn_rate: {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                }
            }
            break;

            case R.id.btn_photo_frame: {
                // Set first, because every path below, including the later ad close and permission
                // callbacks, reads it.
                pendingAction = 0;

                // For Ads and Permission
                if (AdPolicy.isOnline(MainActivity.this)) {
                    // The online path makes no permission check here; the action runs after the ad
                    // closes, or at once if no ad is ready.
                    showInterstitialOrAction();
                } else if (!hasPermissions(MainActivity.this, SampleAssets.PERMISSIONS)) {
                    ActivityCompat.requestPermissions(MainActivity.this, SampleAssets.PERMISSIONS, permissionRequestCode);
                } else {
                    performPendingAction();
                }

            }
            break;

            case R.id.btn_my_work: {
                pendingAction = 1;

                // For Ads and Permission
                if (AdPolicy.isOnline(MainActivity.this)) {
                    showInterstitialOrAction();
                } else if (!hasPermissions(MainActivity.this, SampleAssets.PERMISSIONS)) {
                    ActivityCompat.requestPermissions(MainActivity.this, SampleAssets.PERMISSIONS, permissionRequestCode);
                } else {
                    performPendingAction();
                }
            }
            break;

            case R.id.btn_on_off: {
                pendingAction = 2;

                if (!hasPermissions(MainActivity.this, SampleAssets.PERMISSIONS)) {
                    ActivityCompat.requestPermissions(MainActivity.this, SampleAssets.PERMISSIONS, permissionRequestCode);
                } else {
                    performPendingAction();
                }
            }
            break;

            case R.id.txt_pricy_policy: {
                // Opens the policy page in whichever app handles the web link.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://policy.example")));
            }
            break;

            default:
                break;
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions,
                                           int[] grantResults) {

        // Only this activity's request code is handled here; any other code goes to the
        // superclass.
        if (requestCode == permissionRequestCode) {
            // On denial nothing runs and pendingAction keeps its value until the next tap.
            if (AdPolicy.allGranted(grantResults)) {
                Snackbar.make(mainLayout, R.string.permision_available_contacts, Snackbar.LENGTH_SHORT).show();
                performPendingAction();
            } else {
                Snackbar.make(mainLayout, R.string.permissions_not_granted, Snackbar.LENGTH_SHORT).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

}
