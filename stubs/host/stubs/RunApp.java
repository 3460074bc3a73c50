// The start (not a test): does the phone's part under Robolectric, the app's host here, and
// prints the main screen. Run: mvn -q test -Dtest=RunApp [-Dcontacts=FILE] [-Dweb=FOLDER]
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.nortevia.contactremover.R;
import com.nortevia.contactremover.ui.ContactsActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubs.contacts.ContactsStandIn;
import stubs.store.StoreStandIn;
import stubs.web.WebStandIn;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WebStandIn web = WebStandIn.start(new File(System.getProperty("web", "stubs/web")));
        ContactsStandIn phoneBook = ContactsStandIn.register();
        phoneBook.load(new File(System.getProperty("contacts", "stubs/data/contacts.json")));
        StoreStandIn.register(app);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ContactsActivity activity = Robolectric.buildActivity(ContactsActivity.class, launch).setup().get();

        ExpandableListView list = activity.findViewById(R.id.phoneBookContacts);
        long deadline = System.currentTimeMillis() + 30000;
        while (list.getExpandableListAdapter() == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        System.out.println(activity.getSupportActionBar().getTitle());
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int i = 0; adapter != null && i < adapter.getGroupCount(); i++) {
            View row = adapter.getGroupView(i, false, null, list);
            TextView header = row.findViewById(R.id.txtTitle);
            TextView name = row.findViewById(R.id.name);
            System.out.println(header != null ? header.getText()
                    : "  " + (name.getVisibility() == View.VISIBLE ? name.getText() : "(no name)"));
        }
        phoneBook.shutdown();
        web.stop();
    }
}
