/*
 * Drives the settings screen under Robolectric with an empty phone book and checks where each of
 * its rows leads. Robolectric only records started activities, so each test reads the recorded
 * intent and builds the next screen from it by hand. The language test also drops the app's shared
 * data and reruns the application's onCreate, as a new process would.
 */
package com.nortevia.contactremover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nortevia.contactremover.customviews.CustomWebView;
import com.nortevia.contactremover.data.ApplicationData;
import com.nortevia.contactremover.ui.ContactsActivity;
import com.nortevia.contactremover.ui.LPSApplicationActivity;
import com.nortevia.contactremover.ui.ProVersionActivity;
import com.nortevia.contactremover.ui.SettingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingActivityTest extends AppTestBase {

    /**
     * Clicks the first ImageButton among the toolbar's children, its navigation button. If the
     * toolbar has none, nothing is clicked and no error is raised, so the caller's own assertion
     * is what fails.
     */
    private static void clickToolbarButton(Activity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
                return;
            }
        }
    }

    /**
     * An empty JSON array loads no contacts, so the count in titles is 0. The contacts screen's
     * toolbar button must start SettingActivity, and that screen is built from the recorded
     * intent.
     */
    private SettingActivity openSettings() throws Exception {
        phoneBook.load("[]");
        ContactsActivity contacts = startApp().get();
        clickToolbarButton(contacts);
        Intent intent = shadowOf(contacts).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
    }

    /**
     * The looper is idled so the click's posted work has run. A row that starts nothing, such as
     * the language row that opens a dialog, gives null.
     */
    private static Intent choose(SettingActivity settings, int row) {
        ListView list = settings.findViewById(R.id.listView);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(settings).getNextStartedActivity();
    }

    @Test
    public void settingsListsSevenOptionsWithIconsAndBackReturns() throws Exception {
        SettingActivity settings = openSettings();
        assertEquals("Settings", settings.getSupportActionBar().getTitle().toString());

        ListView list = settings.findViewById(R.id.listView);
        String[] options = settings.getResources().getStringArray(R.array.setting_options);
        assertEquals(7, list.getAdapter().getCount());
        View row = null;
        for (int i = 0; i < options.length; i++) {
            // Passing the previous row back as convertView checks that a recycled row still gets
            // the right label and icon.
            row = list.getAdapter().getView(i, row, list);
            assertEquals(options[i], ((TextView) row.findViewById(R.id.settingLbl)).getText().toString());
            assertNotNull(((ImageView) row.findViewById(R.id.icon)).getDrawable());
        }

        // On Settings, the toolbar's navigation button finishes the screen instead of opening one.
        clickToolbarButton(settings);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void proVersionAndMoreAppsOpenTheirScreens() throws Exception {
        SettingActivity settings = openSettings();
        assertEquals(ProVersionActivity.class.getName(), choose(settings, 0).getComponent().getClassName());
        assertEquals(LPSApplicationActivity.class.getName(), choose(settings, 2).getComponent().getClassName());
    }

    @Test
    public void changingTheLanguageRestartsTheAppInItAndTheNextStartKeepsIt() throws Exception {
        SettingActivity settings = openSettings();
        choose(settings, 1);
        // Picks the second language in the chooser; the restart notice must come before anything
        // restarts.
        shadowOf(latestAlert()).clickOnItem(1);
        assertEquals(settings.getString(R.string.msg_restart), alertMessage(latestAlert()));
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals(ContactsActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(settings.isFinishing());
        ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class, restart).setup().get();
        // The rebuilt contacts screen shows its title in the chosen language, with the empty phone
        // book's count.
        assertEquals("Contactos\nTotal: 0", contacts.getSupportActionBar().getTitle().toString());

        // Switching the shared data to English in code, then dropping it and rerunning onCreate,
        // must still give the title chosen in the dialog, as the test expects.
        ApplicationData.getSharedInstance().changeAppLanguage(app, "en");
        ApplicationData.setSharedInstance(null);
        app.onCreate();
        assertEquals("Contactos\nTotal: 0", startApp().get().getSupportActionBar().getTitle().toString());
    }

    @Test
    public void rateOpensTheStorePageAndShareOffersTheStoreLink() throws Exception {
        SettingActivity settings = openSettings();
        assertEquals("market://details?id=com.nortevia.contactremover", choose(settings, 3).getDataString());

        Intent chooser = choose(settings, 4);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The shared text must carry the web store link, while the rate row opens the market URI.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString()
                .contains("https://play.google.com/store/apps/details?id=com.nortevia.contactremover"));
    }

    @Test
    public void aboutUsAndPrivacyShowTheirPagesUnderTheirTitles() throws Exception {
        SettingActivity settings = openSettings();
        // Each entry holds the row index, the expected title and the asset page the web screen
        // must load.
        String[][] pages = { { "5", "About us", "file:///android_asset/about_us.html" },
                { "6", "Privacy policy", "file:///android_asset/policy.html" } };
        for (String[] page : pages) {
            Intent intent = choose(settings, Integer.parseInt(page[0]));
            CustomWebView web = Robolectric.buildActivity(CustomWebView.class, intent).setup().get();
            assertEquals(page[1], web.getSupportActionBar().getTitle().toString());
            assertEquals(page[2], shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
            clickToolbarButton(web);
            assertTrue(web.isFinishing());
        }
    }
}
