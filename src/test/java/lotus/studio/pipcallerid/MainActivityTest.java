/*
 * Robolectric tests of MainActivity as started by the manifest's launcher intent. They cover the
 * promotion banner and exit dialog fed by PromoLoader.serve, the caller-ID toggle and its
 * permission request, the navigation buttons, the settings popup and the rate dialog. setUp clears
 * the AppRate and Picasso singletons and serves empty promo lists, so each test starts with no ads
 * and with libraries bound to its own Application. Tests that want ads serve the two PromoApps
 * before launching. Started activities are read one at a time from the shadow Application's queue
 * through nextStarted.
 */
package lotus.studio.pipcallerid;

import static lotus.studio.pipcallerid.TestSupport.idle;
import static lotus.studio.pipcallerid.TestSupport.shows;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.promotion.api.PromoLoader;
import com.promotion.model.PromoApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lotus.studio.utils.CallerIdSettings;
import lotus.studio.utils.SampleAssets;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Prefix of the market URIs that the install, row and rate actions open; a package name is
     * appended to it.
     */
    private static final String STORE = "market://details?id=";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The order of the two apps matters only through indexOf in the banner test.
     */
    private final List<PromoApp> apps = Arrays.asList(
            new PromoApp("1", "com.example.alpha", "Alpha", "First app", "a.png", "a_banner.png"),
            new PromoApp("2", "com.example.beta", "Beta", "Second app", "b.png", "b_banner.png"));

    @Before
    public void setUp() throws Exception {
        TestSupport.resetLibraries();
        // Empty lists hide every ad view. The second list stays empty in every test here.
        PromoLoader.serve(new ArrayList<>(), new ArrayList<>());
    }

    private MainActivity launch() {
        // Resolving through the package manager fails the test if the manifest does not declare
        // MainActivity as the launcher.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    private String nextStarted() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // An explicit intent carries a component, and a view intent carries only a data URI, so
        // this returns whichever one is present. It throws if nothing was started.
        return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getDataString();
    }

    private int imageOf(MainActivity activity) {
        return shadowOf(((ImageView) activity.findViewById(R.id.btn_on_off)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Builds a result array as long as PERMISSIONS, every entry the same value, for calls to
     * onRequestPermissionsResult.
     */
    private static int[] results(int result) {
        int[] results = new int[SampleAssets.PERMISSIONS.length];
        Arrays.fill(results, result);
        return results;
    }

    @Test
    public void startsFromTheManifestAndLeavesThroughTheExitDialog() {
        MainActivity activity = launch();
        assertTrue(activity.getApplication() instanceof PIPCallerIDApplication);
        for (int id : new int[]{R.id.btn_photo_frame, R.id.btn_my_work, R.id.btn_setting, R.id.btn_rate, R.id.adView}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        // With no apps served, the banner area is gone and so is the exit dialog's app list. OK
        // still finishes the activity.
        assertEquals(View.GONE, activity.findViewById(R.id.rl_ads).getVisibility());

        activity.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, dialog.findViewById(R.id.ll_ad_list).getVisibility());
        dialog.findViewById(R.id.txt_ok).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bannerRotatesThroughTheAppsAndInstallOpensTheShownOne() {
        PromoLoader.serve(apps, new ArrayList<>());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_ads).getVisibility());
        TextView name = activity.findViewById(R.id.txt_name);
        TextView description = activity.findViewById(R.id.txt_short_desc);

        // The banner changes every 3000 ms. Which app comes first isn't fixed, so the first one
        // seen is accepted and the other is expected next: Alpha at 3 s means Beta at 6 s.
        idle(3000);
        PromoApp first = name.getText().toString().equals("Alpha") ? apps.get(0) : apps.get(1);
        assertEquals(first.getName(), name.getText().toString());
        assertEquals(first.getShortDescription(), description.getText().toString());
        idle(3000);
        PromoApp second = apps.get(1 - apps.indexOf(first));
        assertEquals(second.getName(), name.getText().toString());
        assertEquals(second.getShortDescription(), description.getText().toString());

        // Install opens the store page of the app on show at that moment, not of the first one.
        activity.findViewById(R.id.img_install).performClick();
        assertEquals(STORE + second.getPackageName(), nextStarted());

        // Once the activity is destroyed, the rotation stops and the banner keeps its last app.
        controller.destroy();
        idle(3000);
        assertEquals(second.getName(), name.getText().toString());
    }

    @Test
    public void exitDialogListsTheAppsAndOpensTheirStorePages() {
        PromoLoader.serve(apps, new ArrayList<>());
        MainActivity activity = launch();
        activity.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.ll_ad_list).getVisibility());
        ListView list = dialog.findViewById(R.id.lv_app);
        // Row 1 is Beta. Clicking its item opens Beta's store page, and "no" only dismisses the
        // dialog, leaving the activity running.
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Beta", ((TextView) row.findViewById(R.id.txt_name)).getText().toString());

        row.findViewById(R.id.ll_app_item).performClick();
        assertEquals(STORE + "com.example.beta", nextStarted());
        dialog.findViewById(R.id.txt_no).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void toggleTurnsCallerIdOffAndOnAndTheSettingIsKept() {
        shadowOf(app).grantPermissions(SampleAssets.PERMISSIONS);
        MainActivity activity = launch();
        // With permissions held, caller ID starts on. Each click flips CallerIdSettings and the
        // icon together.
        assertEquals(R.drawable.caller_id_on, imageOf(activity));
        activity.findViewById(R.id.btn_on_off).performClick();
        assertFalse(CallerIdSettings.getInstance(app).isEnabled());
        assertEquals(R.drawable.caller_id_off, imageOf(activity));
        activity.findViewById(R.id.btn_on_off).performClick();
        assertTrue(CallerIdSettings.getInstance(app).isEnabled());
        assertEquals(R.drawable.caller_id_on, imageOf(activity));

        // The setting outlives the activity: a fresh launch after turning it off shows the off
        // icon.
        activity.findViewById(R.id.btn_on_off).performClick();
        assertEquals(R.drawable.caller_id_off, imageOf(launch()));
    }

    @Test
    public void toggleWithoutPermissionsAsksForThemFirst() {
        MainActivity activity = launch();
        // Without permissions, the click asks for them and leaves the setting unchanged.
        activity.findViewById(R.id.btn_on_off).performClick();
        assertArrayEquals(SampleAssets.PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(CallerIdSettings.getInstance(app).isEnabled());

        // Request code 1 with every permission denied shows the not-granted message and still
        // leaves the setting as it was.
        activity.onRequestPermissionsResult(1, SampleAssets.PERMISSIONS, results(PackageManager.PERMISSION_DENIED));
        assertTrue(shows(activity, app.getString(R.string.permissions_not_granted)));
        assertTrue(CallerIdSettings.getInstance(app).isEnabled());

        // A grant shows the contacts message and then applies the pending toggle, so caller ID
        // goes off.
        activity.onRequestPermissionsResult(1, SampleAssets.PERMISSIONS, results(PackageManager.PERMISSION_GRANTED));
        assertTrue(shows(activity, app.getString(R.string.permision_available_contacts)));
        assertFalse(CallerIdSettings.getInstance(app).isEnabled());
        assertEquals(R.drawable.caller_id_off, imageOf(activity));
    }

    @Test
    public void photoFrameAndMyWorkOpenTheirScreensOfflineAfterThePermissions() {
        MainActivity activity = launch();
        // While online, both buttons open their screens at once.
        activity.findViewById(R.id.btn_photo_frame).performClick();
        assertEquals(CreateContactPhotoActivity.class.getName(), nextStarted());
        activity.findViewById(R.id.btn_my_work).performClick();
        assertEquals(ContactListActivity.class.getName(), nextStarted());

        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // With no active network, My Work first starts the permission request. Only after a grant
        // for request code 1 does it open the contact list.
        shadowOf(network).setActiveNetworkInfo(null);
        activity.findViewById(R.id.btn_my_work).performClick();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app).getNextStartedActivity().getAction());
        activity.onRequestPermissionsResult(1, SampleAssets.PERMISSIONS, results(PackageManager.PERMISSION_GRANTED));
        assertEquals(ContactListActivity.class.getName(), nextStarted());

        // This activity is launched while the network is still gone and clicked after the network
        // returns; the photo frame then opens at once.
        MainActivity startedOffline = launch();
        shadowOf(network).setActiveNetworkInfo(online);
        startedOffline.findViewById(R.id.btn_photo_frame).performClick();
        assertEquals(CreateContactPhotoActivity.class.getName(), nextStarted());
    }

    @Test
    public void settingsMenuSharesTheStoreLinkAndShowsTheVersion() {
        MainActivity activity = launch();
        activity.findViewById(R.id.btn_setting).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        PopupMenu.OnMenuItemClickListener menu = shadowOf(popup).getOnMenuItemClickListener();

        // Share starts a chooser that wraps an ACTION_SEND whose text is the app's Play Store web
        // link.
        menu.onMenuItemClick(popup.getMenu().findItem(R.id.share));
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("http://play.google.com/store/apps/details?id=lotus.studio.pipcallerid",
                send.getStringExtra(Intent.EXTRA_TEXT));

        // The about dialog shows the version as "V 1.0".
        menu.onMenuItemClick(popup.getMenu().findItem(R.id.about_us));
        TextView version = ShadowDialog.getLatestDialog().findViewById(R.id.txt_version);
        assertEquals("V 1.0", version.getText().toString());
    }

    @Test
    public void rateAndPrivacyLinksOpenTheirPages() {
        MainActivity activity = launch();
        activity.findViewById(R.id.btn_rate).performClick();
        assertEquals(STORE + "lotus.studio.pipcallerid", nextStarted());

        TextView policy = activity.findViewById(R.id.txt_pricy_policy);
        // The privacy text carries exactly one underline span, and clicking it opens the policy
        // page.
        assertEquals(1, ((Spanned) policy.getText()).getSpans(0, policy.length(), UnderlineSpan.class).length);
        policy.performClick();
        assertEquals("http://policy.example", nextStarted());
    }

    @Test
    public void rateDialogShowsOnTheSecondLaunchAndOpensTheStore() {
        // No rate dialog shows on the first launch; it shows on the second. This depends on
        // resetLibraries, which starts AppRate's count afresh. idle(0) runs work posted by the
        // positive button before its store intent is read.
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(STORE + "lotus.studio.pipcallerid", nextStarted());
    }
}
