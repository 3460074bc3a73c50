package com.nortevia.contactremover;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.nortevia.contactremover.data.ApplicationData;
import com.nortevia.contactremover.ui.ContactsActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.contacts.ContactsStandIn;

/**
 * Starts the app as the launcher would, with the contacts stand-in behind the phone's contacts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {

    protected Application app;
    protected ContactsStandIn phoneBook;

    @Before
    public void setUpPhone() {
        app = RuntimeEnvironment.getApplication();
        phoneBook = ContactsStandIn.register();
    }

    /** The shared instance outlives a test in this JVM; a real start begins without it. */
    @After
    public void forgetAppData() {
        ApplicationData.setSharedInstance(null);
    }

    @After
    public void closePhoneBook() {
        phoneBook.shutdown();
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    public static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Starts the launcher activity and waits until the contacts are listed. */
    protected ActivityController<ContactsActivity> startApp() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<ContactsActivity> controller =
                Robolectric.buildActivity(ContactsActivity.class, launch).setup();
        ExpandableListView list = contactList(controller.get());
        waitFor(() -> list.getExpandableListAdapter() != null);
        return controller;
    }

    protected static ExpandableListView contactList(ContactsActivity activity) {
        return activity.findViewById(R.id.phoneBookContacts);
    }

    /** The list's rows as shown: a header's letter, or a contact's name after two spaces. */
    protected static List<String> rows(ContactsActivity activity) {
        ExpandableListView list = contactList(activity);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            View row = adapter.getGroupView(i, false, null, list);
            TextView header = row.findViewById(R.id.txtTitle);
            TextView name = row.findViewById(R.id.name);
            rows.add(header != null ? header.getText().toString()
                    : "  " + (name.getVisibility() == View.VISIBLE ? name.getText() : ""));
        }
        return rows;
    }

    protected static AlertDialog latestAlert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static String alertMessage(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /** A date as the data file takes it, some days before today. */
    protected static String daysAgo(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -days);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.getTime());
    }
}
