/*
 * Ticks rows in the contacts list, deletes through the toolbar's delete item and its confirmation
 * alert, then checks both the list and what the phone's contacts provider still holds. Contacts
 * come from phoneBook, and namesInPhone reads them back through the content resolver, so a
 * deletion is seen there even before the list shows it.
 */
package com.nortevia.contactremover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract.Contacts;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ExpandableListView;

import com.nortevia.contactremover.data.ApplicationData;
import com.nortevia.contactremover.ui.ContactsActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class DeleteContactsTest extends AppTestBase {

    private static final String ACCOUNT = "\"accountType\": \"com.google\", \"accountName\": \"me@example.com\"";

    /**
     * Every contact gets the same phone and account, so only the name tells them apart.
     */
    private ContactsActivity start(String... names) throws Exception {
        List<String> contacts = new ArrayList<>();
        for (String name : names) {
            contacts.add("{\"name\": \"" + name + "\", \"phones\": [\"555\"], " + ACCOUNT + "}");
        }
        phoneBook.load("[" + String.join(",", contacts) + "]");
        return startApp().get();
    }

    private static MenuItem menuItem(ContactsActivity activity, int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /**
     * The index counts header rows too: with Ann, Bob and Cid the rows are A, Ann, B, Bob, C, Cid,
     * so rows 1 and 5 are Ann and Cid.
     */
    private static void tickRow(ContactsActivity activity, int row) {
        ExpandableListView list = contactList(activity);
        list.getExpandableListAdapter().getGroupView(row, false, null, list)
                .findViewById(R.id.contactListCheckBox).performClick();
    }

    /**
     * Checks the confirmation text before pressing the button, then idles so the answer is
     * handled.
     */
    private static void answerDelete(ContactsActivity activity, int button) {
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        assertEquals(activity.getString(R.string.alert_body_phonebook_contacts_delete), alertMessage(latestAlert()));
        latestAlert().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> namesInPhone() {
        List<String> names = new ArrayList<>();
        // Sorted by display name so the lists compare in order.
        Cursor cursor = app.getContentResolver().query(Contacts.CONTENT_URI,
                new String[] { Contacts.DISPLAY_NAME }, null, null, Contacts.DISPLAY_NAME);
        while (cursor.moveToNext()) {
            names.add(cursor.getString(0));
        }
        cursor.close();
        return names;
    }

    @Test
    public void yesDeletesTheSelectedContactsFromThePhoneAndTheList() throws Exception {
        ContactsActivity activity = start("Ann", "Bob", "Cid");
        // The delete item stays hidden until a contact is ticked.
        assertFalse(menuItem(activity, R.id.action_delete).isVisible());

        tickRow(activity, 1);
        tickRow(activity, 5);
        assertTrue(menuItem(activity, R.id.action_delete).isVisible());
        answerDelete(activity, DialogInterface.BUTTON_POSITIVE);

        // The deletion finishes off the main thread, so this waits; afterwards the total and the
        // menu follow the new list.
        waitFor(() -> rows(activity).equals(Arrays.asList("B", "  Bob")));
        assertEquals("Contacts\nTotal: 1", activity.getSupportActionBar().getTitle().toString());
        assertEquals(Arrays.asList("Bob"), namesInPhone());
        assertFalse(menuItem(activity, R.id.action_delete).isVisible());

        // A fresh start after clearing the shared instance still lists only Bob, so the deletion
        // holds beyond the app's in-memory data.
        ApplicationData.setSharedInstance(null);
        assertEquals(Arrays.asList("B", "  Bob"), rows(startApp().get()));
    }

    /** The list may draw while the contacts are deleted: it must still find the rows it was told of. */
    @Test
    public void theShownRowsStayUntilTheDeletionIsHandedToTheList() throws Exception {
        ContactsActivity activity = start("Ann", "Bob", "Cid");
        List<String> shown = rows(activity);
        tickRow(activity, 1);
        tickRow(activity, 5);

        // Background work now runs at once on the calling thread, while its handover to the list
        // waits in the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        shadowOf(Looper.getMainLooper()).idle();
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After one queued task the provider has lost Ann and Cid, yet the adapter must still
        // answer with all six rows it last handed to the list.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(Arrays.asList("Bob"), namesInPhone());
        assertEquals(shown, rows(activity));

        // Idling delivers the deletion to the list.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("B", "  Bob"), rows(activity));
    }

    @Test
    public void selectionButtonTogglesAllAndNoKeepsTheContacts() throws Exception {
        ContactsActivity activity = start("Ann", "Bob");

        // The selection item ticks every contact on the first press and unticks them all on the
        // second, showing and then hiding the delete item.
        shadowOf(activity).clickMenuItem(R.id.action_selection);
        assertTrue(menuItem(activity, R.id.action_delete).isVisible());
        shadowOf(activity).clickMenuItem(R.id.action_selection);
        assertFalse(menuItem(activity, R.id.action_delete).isVisible());

        // Ticking the same row twice leaves nothing ticked.
        tickRow(activity, 1);
        tickRow(activity, 1);
        assertFalse(menuItem(activity, R.id.action_delete).isVisible());

        shadowOf(activity).clickMenuItem(R.id.action_selection);
        // No closes the alert and keeps both contacts in the list and in the provider.
        answerDelete(activity, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(menuItem(activity, R.id.action_delete).isVisible());
        assertEquals(Arrays.asList("A", "  Ann", "B", "  Bob"), rows(activity));
        assertEquals(Arrays.asList("Ann", "Bob"), namesInPhone());
    }

    @Test
    public void deletesMoreContactsThanOneStatementTakes() throws Exception {
        // 1001 contacts; four-digit padding keeps the names in numeric order, from Name 0000 to
        // Name 1000.
        String[] names = new String[1001];
        for (int i = 0; i < names.length; i++) {
            names[i] = String.format("Name %04d", i);
        }
        ContactsActivity activity = start(names);

        // Ticks all 1001 before deleting.
        shadowOf(activity).clickMenuItem(R.id.action_selection);
        answerDelete(activity, DialogInterface.BUTTON_POSITIVE);

        waitFor(() -> rows(activity).isEmpty());
        assertTrue(namesInPhone().isEmpty());
    }
}
