/*
 * Drives the contacts screen with data loaded into phoneBook before start-up, and checks what the
 * list, title, alphabet bar and dialogs show. Each test builds a JSON array of contacts, acts
 * through clicks on views and dialogs, and reads rows back through the adapter, where header rows
 * and contact rows share one group index. Filter and account changes finish off the main thread,
 * so most checks idle the main looper or wait before asserting.
 */
package com.nortevia.contactremover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nortevia.contactremover.ui.ContactsActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class ContactsActivityTest extends AppTestBase {

    /**
     * JSON fragments naming a contact's account; the two differ in type and name, so the account
     * dialog lists each on its own row.
     */
    private static final String GOOGLE = "\"accountType\": \"com.google\", \"accountName\": \"me@example.com\"";
    private static final String PHONE = "\"accountType\": \"vnd.sec.contact.phone\", \"accountName\": \"Phone\"";

    private ContactsActivity start(String... contacts) throws Exception {
        phoneBook.load("[" + String.join(",", contacts) + "]");
        return startApp().get();
    }

    /**
     * more holds extra JSON members; when it is empty no stray comma is written, so contact("Ann",
     * GOOGLE, "") yields a name member followed by the account members.
     */
    private static String contact(String name, String account, String more) {
        return "{\"name\": \"" + name + "\", " + account + (more.isEmpty() ? "" : ", " + more) + "}";
    }

    /** Picks an option of the filter dialog, then of the unused-contacts dialog when given. */
    private static void filter(ContactsActivity activity, int option, int unusedOption) {
        activity.findViewById(R.id.filterTypeTxt).performClick();
        shadowOf(latestAlert()).clickOnItem(option);
        // Only the unused option opens a second dialog; a negative value skips it.
        if (unusedOption >= 0) {
            shadowOf(latestAlert()).clickOnItem(unusedOption);
        }
        // Idles the main looper until the last dialog has closed, so later reads see the screen
        // after the choice.
        waitFor(() -> !latestAlert().isShowing());
    }

    private static List<String> lastUsedLabels(ContactsActivity activity) {
        ExpandableListView list = contactList(activity);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            TextView label = adapter.getGroupView(i, false, null, list).findViewById(R.id.txtLastUsed);
            // Header rows have no such label and hidden labels are skipped, as after the All
            // filter at the end of the filter test.
            if (label != null && label.getVisibility() == View.VISIBLE) {
                labels.add(label.getText().toString());
            }
        }
        return labels;
    }

    @Test
    public void listsTheContactsAtoZUnderLetterHeaders() throws Exception {
        // Names mix case and start with letters, a digit or a plus sign; the last entry has no
        // name at all.
        ContactsActivity activity = start(
                contact("bob", GOOGLE, "\"photo\": \"stubs/data/photos/ann.png\""),
                contact("Ann", GOOGLE, ""),
                contact("9 Lives", PHONE, ""),
                contact("+Pizza", PHONE, ""),
                contact("Zed", PHONE, ""),
                "{\"phones\": [\"555\"], " + PHONE + "}");

        // The nameless contact comes first with no header and reads as two spaces; names not
        // starting with a letter go under "#"; letters sort ignoring case, so Ann comes before
        // bob.
        assertEquals(Arrays.asList("  ", "#", "  +Pizza", "  9 Lives", "A", "  Ann", "B", "  bob", "Z", "  Zed"),
                rows(activity));
        // The total counts contacts, not rows: six, the nameless one included.
        assertEquals("Contacts\nTotal: 6", activity.getSupportActionBar().getTitle().toString());

        ExpandableListView list = contactList(activity);
        // Group 7 is bob, the only contact with a photo, and group 5 is Ann; a photo shows
        // contactImage and hides contactImageCircle, and no photo does the reverse.
        View withPhoto = list.getExpandableListAdapter().getGroupView(7, false, null, list);
        View withoutPhoto = list.getExpandableListAdapter().getGroupView(5, false, null, list);
        assertEquals(View.VISIBLE, withPhoto.findViewById(R.id.contactImage).getVisibility());
        assertEquals(View.GONE, withPhoto.findViewById(R.id.contactImageCircle).getVisibility());
        assertEquals(View.GONE, withoutPhoto.findViewById(R.id.contactImage).getVisibility());
        assertEquals(View.VISIBLE, withoutPhoto.findViewById(R.id.contactImageCircle).getVisibility());

        LinearLayout letters = activity.findViewById(R.id.alphabets);
        // One letter per header in the list: #, A, B and Z, in that order.
        assertEquals(4, letters.getChildCount());
        TextView letterZ = (TextView) letters.getChildAt(3);
        assertEquals("Z", letterZ.getText().toString());
        // Z's header sits at group 8, below the visible rows until Z in the bar is tapped; the
        // looper clock then advances a second before positions are read.
        assertTrue(list.getLastVisiblePosition() < 8);
        letterZ.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(list.getFirstVisiblePosition() > 0 && list.getLastVisiblePosition() >= 8);
    }

    @Test
    public void tappingAContactShowsItsAccountsPhonesAndEmails() throws Exception {
        ContactsActivity activity = start(contact("Ann", GOOGLE,
                "\"phones\": [\"+1 555 0101\", \"+1 555 0102\"], \"emails\": [\"ann@example.com\"]"));
        ExpandableListView list = contactList(activity);

        // Group 0 is the A header, so group 1 is Ann; tapping her row expands it.
        list.performItemClick(list.getExpandableListAdapter().getGroupView(1, false, null, list), 1, 1);
        assertTrue(list.isGroupExpanded(1));

        // The child view lists the account name, each phone in order and each email, each as an
        // lbl text inside its own container.
        View child = list.getExpandableListAdapter().getChildView(1, 0, true, null, list);
        assertEquals(Arrays.asList("me@example.com"), labels(child.findViewById(R.id.groupContainer)));
        assertEquals(Arrays.asList("+1 555 0101", "+1 555 0102"), labels(child.findViewById(R.id.phoneContainer)));
        assertEquals(Arrays.asList("ann@example.com"), labels(child.findViewById(R.id.mailContainer)));
    }

    private static List<String> labels(LinearLayout container) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            labels.add(((TextView) container.getChildAt(i).findViewById(R.id.lbl)).getText().toString());
        }
        return labels;
    }

    @Test
    public void searchListsTheNamesHoldingTheTextIgnoringCase() throws Exception {
        ContactsActivity activity = start(contact("Ann", GOOGLE, ""), contact("JOANNA", GOOGLE, ""),
                contact("Bob", GOOGLE, ""), contact("a.n", GOOGLE, ""),
                "{\"phones\": [\"555\"], " + PHONE + "}");
        TextView search = activity.findViewById(R.id.searchText);

        search.setText("an");
        // Matching is by substring ignoring case: "an" is found in Ann and JOANNA but not in a.n
        // or Bob; while searching no header rows show and the total counts only matches.
        assertEquals(Arrays.asList("  Ann", "  JOANNA"), rows(activity));
        assertEquals("Contacts\nTotal: 2", activity.getSupportActionBar().getTitle().toString());

        search.setText(".");
        // The dot is matched as plain text, so only a.n holds it.
        assertEquals(Arrays.asList("  a.n"), rows(activity));

        // Cancel empties the field and brings back the full list with headers; a.n sorts before
        // Ann because a dot comes before the letter n.
        activity.findViewById(R.id.btnCancel).performClick();
        assertEquals("", search.getText().toString());
        assertEquals(Arrays.asList("  ", "A", "  a.n", "  Ann", "B", "  Bob", "J", "  JOANNA"), rows(activity));
    }

    @Test
    public void filtersByNoNameNoPhoneAndUnusedWithTheirCutOffs() throws Exception {
        // Days are counted back from today with daysAgo so the cut-offs hold whenever the test
        // runs; Never Used has no phone and no last-contacted date, and the nameless entry was
        // used yesterday.
        ContactsActivity activity = start(
                contact("Used Lately", GOOGLE, "\"phones\": [\"1\"], \"lastContacted\": \"" + daysAgo(10) + "\""),
                contact("Used 4 Months Ago", GOOGLE, "\"phones\": [\"2\"], \"lastContacted\": \"" + daysAgo(122) + "\""),
                contact("Used 8 Months Ago", GOOGLE, "\"phones\": [\"3\"], \"lastContacted\": \"" + daysAgo(245) + "\""),
                contact("Used 13 Months Ago", GOOGLE, "\"phones\": [\"4\"], \"lastContacted\": \"" + daysAgo(396) + "\""),
                contact("Never Used", GOOGLE, "\"emails\": [\"n@example.com\"]"),
                contact("Used Today", GOOGLE, "\"phones\": [\"6\"], \"lastContacted\": \"" + daysAgo(0) + "\""),
                "{\"phones\": [\"555\"], \"lastContacted\": \"" + daysAgo(1) + "\", " + PHONE + "}");
        View newBadge = activity.findViewById(R.id.iconNew);
        assertEquals(View.VISIBLE, newBadge.getVisibility());

        filter(activity, 1, -1);
        // Option 1 keeps only contacts without a name: the single nameless row, with no header.
        assertEquals(Arrays.asList("  "), rows(activity));

        filter(activity, 2, -1);
        // Option 2 keeps contacts without a phone number: only Never Used.
        assertEquals(Arrays.asList("N", "  Never Used"), rows(activity));

        // Unused option 0 keeps contacts last used 122 days ago or earlier and drops those at 10,
        // 1 and 0 days, so its cut-off lies between 10 and 122 days; the never-used contact stays.
        // Names sort as text, so 13 comes before 4 and 8.
        filter(activity, 3, 0);
        assertEquals(Arrays.asList("N", "  Never Used", "U", "  Used 13 Months Ago", "  Used 4 Months Ago",
                "  Used 8 Months Ago"), rows(activity));
        // Labels follow the row order and give the days since last use, or Never used.
        assertEquals(Arrays.asList("Never used", "Used 396 days ago", "Used 122 days ago", "Used 245 days ago"),
                lastUsedLabels(activity));
        // iconNew, shown at start, is hidden once the unused filter is picked.
        assertEquals(View.GONE, newBadge.getVisibility());

        // Option 1 drops the 122-day contact but keeps the 245-day one, a cut-off between those
        // two.
        filter(activity, 3, 1);
        assertEquals(Arrays.asList("N", "  Never Used", "U", "  Used 13 Months Ago", "  Used 8 Months Ago"),
                rows(activity));

        // Option 2 drops 245 days but keeps 396.
        filter(activity, 3, 2);
        assertEquals(Arrays.asList("N", "  Never Used", "U", "  Used 13 Months Ago"), rows(activity));

        // Option 3 drops 396 days too, leaving only the never-used contact.
        filter(activity, 3, 3);
        assertEquals(Arrays.asList("N", "  Never Used"), rows(activity));

        filter(activity, 0, -1);
        // Back on All, the seven contacts show plus the N and U headers, and no last-used label is
        // visible.
        assertEquals(7 + 2, rows(activity).size());
        assertTrue(lastUsedLabels(activity).isEmpty());
    }

    /** The list may draw while a filter is worked out: it must still find the rows it was told of. */
    @Test
    public void theShownRowsStayUntilTheFilterResultIsHandedToTheList() throws Exception {
        ContactsActivity activity = start(contact("Ann", GOOGLE, ""), contact("Bob", GOOGLE, "\"phones\": [\"1\"]"),
                contact("Cid", GOOGLE, ""));
        List<String> shown = rows(activity);

        // Each AsyncTask's background work now runs at once on the calling thread, so the filter
        // result is computed while its delivery to the list still waits in the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity.findViewById(R.id.filterTypeTxt).performClick();
        shadowOf(latestAlert()).clickOnItem(2);
        // Nothing has idled yet: the adapter must still answer with the rows it had.
        assertEquals(shown, rows(activity));

        // Idling delivers the result: option 2 keeps Ann and Cid, who have no phone.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("A", "  Ann", "C", "  Cid"), rows(activity));
    }

    @Test
    public void accountFilterAppliesOnOkAndCancelGoesBackToTheLastOneApplied() throws Exception {
        ContactsActivity activity = start(contact("Ann", GOOGLE, ""), contact("Bob", PHONE, ""),
                contact("Cid", GOOGLE, ""));

        // The dialog lists All first, then one row per account; the phone account's row reads
        // PHONE.
        AlertDialog dialog = openAccounts(activity);
        ListView accounts = (ListView) shadowOf(dialog).getView();
        assertEquals(Arrays.asList("All", "me@example.com", "PHONE"), accountNames(accounts));
        // After tapping the row at position 1 and pressing OK, only Bob, whose account is PHONE,
        // remains.
        clickAccount(accounts, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> rows(activity).equals(Arrays.asList("B", "  Bob")));

        dialog = openAccounts(activity);
        accounts = (ListView) shadowOf(dialog).getView();
        // Taps made before Cancel are dropped: reopening and pressing OK straight away keeps the
        // Bob-only list.
        clickAccount(accounts, 2);
        clickAccount(accounts, 1);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        openAccounts(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !latestAlert().isShowing());
        assertEquals(Arrays.asList("B", "  Bob"), rows(activity));

        dialog = openAccounts(activity);
        // Tapping All and OK brings back all three contacts with their headers, six rows.
        clickAccount((ListView) shadowOf(dialog).getView(), 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> rows(activity).size() == 6);
        assertEquals(Arrays.asList("A", "  Ann", "B", "  Bob", "C", "  Cid"), rows(activity));
    }

    private static AlertDialog openAccounts(ContactsActivity activity) {
        activity.findViewById(R.id.accountTypeTxt).performClick();
        // The condition holds at once, so this idles the main looper a single time to let the
        // dialog show.
        waitFor(() -> true);
        return latestAlert();
    }

    /**
     * Reads accountNameTxt from each row, built fresh from the adapter.
     */
    private static List<String> accountNames(ListView accounts) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < accounts.getAdapter().getCount(); i++) {
            View row = accounts.getAdapter().getView(i, null, accounts);
            names.add(((TextView) row.findViewById(R.id.accountNameTxt)).getText().toString());
        }
        return names;
    }

    /**
     * The row is built with getView, and the position doubles as the item id.
     */
    private static void clickAccount(ListView accounts, int position) {
        View row = accounts.getAdapter().getView(position, null, accounts);
        accounts.performItemClick(row, position, position);
    }
}
