/*
 * Checks ads and the pro upgrade across the main, settings and pro screens. With no StoreStandIn
 * registered the app stays free; registering it offers the item for sale, and setOwned followed by
 * the pro screen's restore button makes the app pro. forgetAppData is called mid-test to show pro
 * status outlives the shared instance, and pausing then resuming screens shows how screens already
 * open react.
 */
package com.nortevia.contactremover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.nortevia.contactremover.ui.ContactsActivity;
import com.nortevia.contactremover.ui.ProVersionActivity;
import com.nortevia.contactremover.ui.SettingActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubs.store.StoreStandIn;

public class ProVersionTest extends AppTestBase {

    @Before
    public void setUpContacts() throws Exception {
        // One contact so the main screen has a list to filter.
        phoneBook.load("[{\"name\": \"Ann\", \"accountType\": \"com.google\", \"accountName\": \"me@example.com\"}]");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idling after setup lets work the screen posted while starting run before views are read.
     */
    private static <T extends Activity> T open(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        idle();
        return activity;
    }

    private static int banner(Activity activity) {
        return activity.findViewById(R.id.adView).getVisibility();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Picks the first unused-contacts option and says whether an interstitial ad came up. */
    private static boolean interstitialAfterUnusedFilter(ContactsActivity main) {
        main.findViewById(R.id.filterTypeTxt).performClick();
        shadowOf(latestAlert()).clickOnItem(3);
        shadowOf(latestAlert()).clickOnItem(0);
        waitFor(() -> !latestAlert().isShowing());
        idle();
        // The filter dialogs are AlertDialogs, so any other dialog still showing counts as the
        // interstitial.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!(dialog instanceof AlertDialog) && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    private static void restore(ProVersionActivity pro) {
        pro.findViewById(R.id.btnRestore).performClick();
        idle();
    }

    @Test
    public void withoutProEveryScreenShowsABannerAndUnusedFilterAnInterstitial() {
        // No store is registered, so the app starts free; the banner may appear only after later
        // work on the main looper, hence the wait.
        ContactsActivity main = startApp().get();
        waitFor(() -> banner(main) == View.VISIBLE);
        assertTrue(interstitialAfterUnusedFilter(main));

        assertEquals(View.VISIBLE, banner(open(SettingActivity.class)));
        assertEquals(View.VISIBLE, banner(open(ProVersionActivity.class)));
    }

    @Test
    public void proScreenSellsTheItemAndRestoringItMakesTheAppProForLaterStarts() {
        StoreStandIn store = StoreStandIn.register(app);
        ProVersionActivity pro = open(ProVersionActivity.class);
        // The pro screen shows the price the store offers in both its text and the buy button.
        assertTrue(text(pro, R.id.txtInAppOPurchase).contains("\u20ac1.99"));
        assertEquals("Buy for \u20ac1.99", text(pro, R.id.btnPurchase));
        assertEquals(View.VISIBLE, banner(pro));

        pro.findViewById(R.id.btnPurchase).performClick();
        // Buying goes through an intent-sender request that starts the store's purchase action.
        ShadowActivity.IntentSenderRequest buy = shadowOf(pro).getLastIntentSenderRequest();
        assertEquals(StoreStandIn.PURCHASE_ACTION, shadowOf(app).getNextStartedActivity().getAction());
        // A cancelled result with a non-zero response code leaves the buy and restore buttons
        // showing.
        shadowOf(pro).callOnActivityResult(buy.requestCode, Activity.RESULT_CANCELED,
                new Intent().putExtra("RESPONSE_CODE", 1));
        assertEquals(View.VISIBLE, pro.findViewById(R.id.btnContainer).getVisibility());

        store.setOwned(StoreStandIn.SKU_PRO_VERSION);
        // Restore succeeds once the store reports the item as owned: the success alert shows and
        // the buttons and banner go.
        restore(pro);
        assertEquals(app.getString(R.string.alert_body_purchase_success), alertMessage(latestAlert()));
        assertEquals(View.GONE, pro.findViewById(R.id.btnContainer).getVisibility());
        assertEquals(View.GONE, banner(pro));

        // With the shared instance cleared, a new pro screen still knows the app is pro.
        forgetAppData();
        ProVersionActivity later = open(ProVersionActivity.class);
        assertEquals(app.getString(R.string.msg_already_pro), text(later, R.id.txtInAppOPurchase));
        assertEquals(View.GONE, later.findViewById(R.id.btnContainer).getVisibility());
        assertEquals(View.GONE, banner(later));
    }

    @Test
    public void withProNoScreenShowsAnAdNeitherOnesLeftOpenNorNewOnes() {
        // The item is owned from the start, yet both screens first show banners: the purchase is
        // not known until restore runs.
        StoreStandIn.register(app).setOwned(StoreStandIn.SKU_PRO_VERSION);
        ActivityController<ContactsActivity> main = startApp();
        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class).setup();
        waitFor(() -> banner(main.get()) == View.VISIBLE && banner(settings.get()) == View.VISIBLE);
        // Both screens stay paused while restore runs; on resume they must drop their banners and
        // the main screen must show no interstitial.
        main.pause();
        settings.pause();
        restore(open(ProVersionActivity.class));

        settings.resume();
        main.resume();
        idle();
        assertEquals(View.GONE, banner(settings.get()));
        assertEquals(View.GONE, banner(main.get()));
        assertFalse(interstitialAfterUnusedFilter(main.get()));

        // After the shared instance is cleared, newly started screens stay ad-free too.
        forgetAppData();
        assertEquals(View.GONE, banner(open(SettingActivity.class)));
        ContactsActivity restarted = startApp().get();
        idle();
        assertEquals(View.GONE, banner(restarted));
        assertFalse(interstitialAfterUnusedFilter(restarted));
    }

    @Test
    public void restoreWithoutTheStoreOrWithNothingOwnedFailsAndLeavesTheAppFree() {
        // With no store registered, restore shows the restore-failed alert.
        ProVersionActivity pro = open(ProVersionActivity.class);
        restore(pro);
        assertEquals(app.getString(R.string.alert_body_restore_failed), alertMessage(latestAlert()));
        assertEquals(View.VISIBLE, pro.findViewById(R.id.btnContainer).getVisibility());

        // The store answers but owns only another item, which gives a different alert; the buttons
        // and banner stay.
        StoreStandIn.register(app).setOwned("otheritem");
        pro = open(ProVersionActivity.class);
        restore(pro);
        assertEquals(app.getString(R.string.alert_body_unable_to_restore), alertMessage(latestAlert()));
        assertEquals(View.VISIBLE, pro.findViewById(R.id.btnContainer).getVisibility());
        assertEquals(View.VISIBLE, banner(pro));
    }
}
