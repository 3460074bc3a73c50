/*
 * Checks the prompts and promotions the app shows at start-up. They depend on counts kept in the
 * app's shared preferences and on the latest-app reply of WebStandIn, which serves files from a
 * temporary folder. Each test writes the reply files, presets counts and calls start, so every
 * start acts as a fresh process. Prompts are found by their positive button's text. The screens or
 * store pages they open are read from Robolectric's record of started activities. WebStandIn is
 * started before and stopped after each test.
 */
package com.nortevia.contactremover;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.nortevia.contactremover.customviews.DownloadableView;
import com.nortevia.contactremover.data.AppConstant;
import com.nortevia.contactremover.data.ApplicationData;
import com.nortevia.contactremover.ui.ContactsActivity;
import com.nortevia.contactremover.ui.LPSApplicationActivity;
import com.nortevia.contactremover.ui.ProVersionActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stubs.store.StoreStandIn;
import stubs.web.WebStandIn;

public class WebServicesTest extends AppTestBase {

    /**
     * Start counts read by the app: the first decides the rate prompt, the second the promotion,
     * as the tests below show.
     */
    private static final String RATE_COUNT = AppConstant.KEY_NO_OF_TIMES_APP_OPENED;
    private static final String PROMO_COUNT = AppConstant.KEY_NO_OF_TIMES_APP_OPENED_LATEST_APP;
    private static final String STORE = "market://details?id=";
    private static final String PROMO = "com.example.promoapp";

    @Rule
    public TemporaryFolder web = new TemporaryFolder();
    private WebStandIn server;

    @Before
    public void startWebServices() throws Exception {
        server = WebStandIn.start(web.getRoot());
    }

    @After
    public void stopWebServices() {
        server.stop();
    }

    private File served(String path) {
        // Maps a WebStandIn path onto the temporary folder it serves and creates the parent
        // folders, so a reply can be written there directly.
        File file = new File(web.getRoot(), path);
        file.getParentFile().mkdirs();
        return file;
    }

    private void copy(String path) throws Exception {
        // Sample files are read from stubs/web relative to the working folder; replacing any
        // existing copy lets a test serve the same path twice.
        Files.copy(new File("stubs/web", path).toPath(), served(path).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** The latest-app reply: a promoted app for every device type, its image, the newest version. */
    private void serveLatestApp(String promoPackage, String version) throws Exception {
        // The reply is rewritten on each call, so a later call within a test changes what the next
        // start receives.
        Files.writeString(served("webservices/getlatestapp.php").toPath(), "{\"code\":1,\"version\":\"" + version
                + "\",\"appImgUrl\":\"/images/promo.png\",\"appPkgName\":\"" + promoPackage + "\",\"appType\":3}");
        copy("crossappad/images/promo.png");
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("ContactRemover", Context.MODE_PRIVATE);
    }

    private void preset(String key, int count) {
        prefs().edit().putInt(key, count).commit();
    }

    private int stored(String key) {
        // An absent key reads as 0, so a count never written and a count reset to 0 look the same.
        return prefs().getInt(key, 0);
    }

    private void goOffline() {
        // With no active network, the app is offline, and the offline checks below expect no rate
        // prompt and a no-network alert.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** A start as a fresh process makes it: the app's shared data and the last start's dialogs gone. */
    private ContactsActivity start() {
        // Otherwise dialogs from the last start would still be listed and could be found by
        // prompt.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            dialog.dismiss();
        }
        ApplicationData.setSharedInstance(null);
        return startApp().get();
    }

    /** The showing prompt whose first button reads so, or null. */
    private AlertDialog prompt(int positiveButton) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                Button button = ((AlertDialog) dialog).getButton(BUTTON_POSITIVE);
                // getText gives a CharSequence, so contentEquals compares its characters with the
                // string resource.
                if (button != null && app.getString(positiveButton).contentEquals(button.getText())) {
                    return (AlertDialog) dialog;
                }
            }
        }
        return null;
    }

    private static String label(AlertDialog dialog, int button) {
        return dialog.getButton(button).getText().toString();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Waits for the dialog to close so the click's work has run before the caller checks
        // preferences or started screens.
        waitFor(() -> !dialog.isShowing());
    }

    /** The store page or the screen the activity opened since last asked, or null. */
    private static String opened(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // getNextStartedActivity consumes the recorded intent, so each call sees only what was
        // started since the last one. An intent with a data URI gives that URI; any other gives
        // its target class.
        return intent == null ? null
                : intent.getData() != null ? intent.getData().toString() : intent.getComponent().getClassName();
    }

    private static View overlay(ContactsActivity activity) {
        return activity.findViewById(R.id.bgr);
    }

    /** Waits until the latest-app reply has ended in the promotion or the pro prompt. */
    private void waitForLatestApp(ContactsActivity activity) {
        // Tests call this before asserting that a prompt is absent, so the absence is only checked
        // after the reply has been handled.
        waitFor(() -> overlay(activity).getVisibility() == VISIBLE || prompt(R.string.btn_check) != null);
    }

    /** A start after three counted ones, the promotion new: it shows. */
    private ContactsActivity startWithNewPromotion(String promoPackage) throws Exception {
        serveLatestApp(promoPackage, "1.0");
        // Each caller passes a package not promoted before, since the promotion appears only for
        // new content.
        preset(PROMO_COUNT, 3);
        ContactsActivity activity = start();
        waitForLatestApp(activity);
        assertEquals(VISIBLE, overlay(activity).getVisibility());
        return activity;
    }

    /** On which of so many starts the promotion shows; it is left by its download view. */
    private List<Boolean> promotionsOverStarts(int starts) {
        List<Boolean> shown = new ArrayList<>();
        for (int i = 0; i < starts; i++) {
            ContactsActivity activity = start();
            waitForLatestApp(activity);
            shown.add(overlay(activity).getVisibility() == VISIBLE);
            if (shown.get(i)) {
                // Tag "2" is the download view: clicking it opens the store page and hides the
                // overlay, as thePromotedAppShowsUntilDownloadedOrClosed checks.
                overlay(activity).findViewWithTag("2").performClick();
            }
        }
        return shown;
    }

    @Test
    public void theFifthStartOnlineAsksToRateTheApp() throws Exception {
        // A preset of 4 makes this the fifth start, which asks to rate while online.
        preset(RATE_COUNT, 4);
        ContactsActivity activity = start();
        AlertDialog rate = prompt(R.string.btn_rate);
        assertEquals("Later", label(rate, BUTTON_NEGATIVE));
        assertEquals("Never", label(rate, BUTTON_NEUTRAL));
        // Rating opens the app's own store page and stores -1, so no later start asks again.
        click(rate, BUTTON_POSITIVE);
        assertEquals(STORE + "com.nortevia.contactremover", opened(activity));
        start();
        assertNull(prompt(R.string.btn_rate));
        assertEquals(-1, stored(RATE_COUNT));

        preset(RATE_COUNT, 4);
        start();
        // Later stores 0 and so restarts the count; Never, below, stores -1 like rating but opens
        // nothing.
        click(prompt(R.string.btn_rate), BUTTON_NEGATIVE);
        assertEquals(0, stored(RATE_COUNT));

        preset(RATE_COUNT, 4);
        activity = start();
        click(prompt(R.string.btn_rate), BUTTON_NEUTRAL);
        assertEquals(-1, stored(RATE_COUNT));
        assertNull(opened(activity));

        preset(RATE_COUNT, 4);
        // Offline, even the fifth start shows no rate prompt.
        goOffline();
        start();
        assertNull(prompt(R.string.btn_rate));
    }

    @Test
    public void onlyEveryFifthStartAsksToRate() {
        for (int start = 1; start <= 10; start++) {
            start();
            // Only starts 5 and 10 may show the prompt: start 5 gives 5 % 5 == 0, true, and start
            // 6 gives false. Dismissing the prompt at start 5 without a button still lets start 10
            // ask.
            assertEquals("start " + start, start % 5 == 0, prompt(R.string.btn_rate) != null);
        }
    }

    @Test
    public void thePromotedAppShowsUntilDownloadedOrClosed() throws Exception {
        ContactsActivity activity = startWithNewPromotion(PROMO);
        DownloadableView image = activity.findViewById(R.id.imgLatestApplication);
        // The served promotion image must be decoded and shown, 300 pixels wide.
        assertEquals(300, image.getImgView().getDrawable().getIntrinsicWidth());
        overlay(activity).findViewWithTag("2").performClick();
        assertEquals(STORE + PROMO, opened(activity));
        assertEquals(GONE, overlay(activity).getVisibility());

        activity = startWithNewPromotion("com.example.other");
        // Tag "1" closes the promotion: nothing is opened, and the promotion count is stored as 0.
        overlay(activity).findViewWithTag("1").performClick();
        assertEquals(GONE, overlay(activity).getVisibility());
        assertNull(opened(activity));
        assertEquals(0, stored(PROMO_COUNT));

        activity = startWithNewPromotion("com.example.third");
        // Back closes the promotion instead of leaving the screen, and it also resets the count to
        // 0.
        activity.onBackPressed();
        assertEquals(GONE, overlay(activity).getVisibility());
        assertFalse(activity.isFinishing());
        assertEquals(0, stored(PROMO_COUNT));
    }

    @Test
    public void thePromotionShowsOnEveryThirdCountedStartForContentNotShownBefore() throws Exception {
        preset(RATE_COUNT, -1); // rating declined for good: no start is taken by the rate prompt
        serveLatestApp(PROMO, "1.0");
        // With one promotion served, only the fourth of five starts shows it, and the count
        // afterwards stands at 4.
        assertEquals(Arrays.asList(false, false, false, true, false), promotionsOverStarts(5));
        assertEquals(4, stored(PROMO_COUNT));

        // A different promoted package counts as new content and shows on the third start after.
        serveLatestApp("com.example.other", "1.0");
        assertEquals(Arrays.asList(false, false, true), promotionsOverStarts(3));
    }

    @Test
    public void aNewerVersionAsksToUpdateOnceForThatVersion() throws Exception {
        // A served 1.1 raises the update prompt, where the 1.0 of noUpdatePromptForTheSameVersion
        // does not.
        serveLatestApp(PROMO, "1.1");
        ContactsActivity activity = start();
        waitForLatestApp(activity);
        AlertDialog update = prompt(R.string.btn_update);
        assertEquals("No, thanks", label(update, BUTTON_NEGATIVE));
        click(update, BUTTON_POSITIVE);
        assertEquals(STORE + "com.nortevia.contactremover", opened(activity));
        // Once answered, 1.1 does not ask again; a newer 1.2, below, does.
        waitForLatestApp(start());
        assertNull(prompt(R.string.btn_update));

        serveLatestApp(PROMO, "1.2");
        activity = start();
        waitForLatestApp(activity);
        click(prompt(R.string.btn_update), BUTTON_NEGATIVE);
        assertNull(opened(activity));
        // Even a decline records the served version.
        assertEquals("1.2", prefs().getString(AppConstant.KEY_APP_VERSION_CONTENT, ""));
    }

    @Test
    public void noUpdatePromptForTheSameVersion() throws Exception {
        serveLatestApp(PROMO, "1.0");
        waitForLatestApp(start());
        assertNull(prompt(R.string.btn_update));
    }

    @Test
    public void thenAUserWithoutTheProVersionIsOfferedIt() throws Exception {
        serveLatestApp(PROMO, "1.1");
        ContactsActivity activity = start();
        waitForLatestApp(activity);
        AlertDialog pro = prompt(R.string.btn_check);
        // The pro offer is the most recent alert, shown after the update prompt of the same start.
        assertEquals(pro, latestAlert());
        assertEquals("No, thanks", label(pro, BUTTON_NEGATIVE));
        click(pro, BUTTON_POSITIVE);
        assertEquals(ProVersionActivity.class.getName(), opened(activity));

        // Once StoreStandIn owns the pro item and Restore has been pressed, later starts show the
        // update prompt but no pro offer.
        StoreStandIn.register(app).setOwned("proversion");
        Robolectric.buildActivity(ProVersionActivity.class).setup().get().findViewById(R.id.btnRestore).performClick();
        start();
        // Waiting for the update prompt lets the start reach the point where the pro offer would
        // have shown.
        waitFor(() -> prompt(R.string.btn_update) != null);
        assertNull(prompt(R.string.btn_check));
    }

    /** More apps, as Settings opens it. */
    private static LPSApplicationActivity openMoreApps() {
        return Robolectric.buildActivity(LPSApplicationActivity.class).setup().get();
    }

    @Test
    public void moreAppsListsTheMakersOtherAppsEachOpeningItsStorePage() throws Exception {
        serveLatestApp(PROMO, "1.0");
        // The app list and its three icons are served under their own path, beside the latest-app
        // reply.
        copy("QuickContact/webservices/getapplist.php");
        for (String icon : new String[] {"notes", "weather", "flashlight"}) {
            copy("QuickContact/images/" + icon + ".png");
        }
        waitForLatestApp(start());
        LPSApplicationActivity moreApps = openMoreApps();
        ListView list = moreApps.findViewById(R.id.appsList);
        // The adapter is set only after the served list arrives, so the test waits for it.
        waitFor(() -> list.getAdapter() != null);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            DownloadableView icon = row.findViewById(R.id.appIcon);
            // Each icon loads on its own; its progress view hides when the download ends, and the
            // image must then be 72 pixels wide.
            waitFor(() -> icon.getProgress().getVisibility() == GONE);
            assertEquals(72, icon.getImgView().getDrawable().getIntrinsicWidth());
            rows.add(((TextView) row.findViewById(R.id.title)).getText() + ": "
                    + ((TextView) row.findViewById(R.id.desc)).getText());
        }
        assertEquals(Arrays.asList("Quick Notes: Write short notes fast.", "Weather Today: The forecast at a glance.",
                "Bright Light: A simple flashlight."), rows);
        // Clicking position 1 opens the store page of the second app, the weather one.
        list.performItemClick(null, 1, 0);
        assertEquals(STORE + "com.example.weather", opened(moreApps));

        // With the list file gone, the screen must show the server error alert.
        served("QuickContact/webservices/getapplist.php").delete();
        waitForLatestApp(start());
        openMoreApps();
        waitFor(() -> alertMessage(latestAlert()).equals(app.getString(R.string.alert_body_servererror)));

        goOffline();
        start();
        openMoreApps();
        // Offline, the no-network alert is already showing once the screen is built, with no wait
        // needed.
        assertEquals(app.getString(R.string.alert_body_nonetwork), alertMessage(latestAlert()));
    }
}
