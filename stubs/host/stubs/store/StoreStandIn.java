// Stand-in for the store's billing service (not a defect): it sells the one item
// "proversion" and answers every purchase unpaid. An item is owned only after a
// test calls setOwned(sku).
package stubs.store;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fakes the Play in-app billing service for Robolectric tests: register binds it to the store's
 * bind intent, and setOwned fills the set that getBuyIntent and getPurchases read.
 */
public class StoreStandIn extends IInAppBillingService.Stub {

    public static final String SKU_PRO_VERSION = "proversion";
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String STORE_PACKAGE = "com.android.vending";
    public static final String PURCHASE_ACTION = "com.android.vending.billing.PURCHASE";

    private static final int RESULT_OK = 0;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;

    private final Context context;
    private final Set<String> owned = new LinkedHashSet<String>();

    public StoreStandIn(Context context) {
        this.context = context;
    }

    /** Registers a new stand-in for the app's bind to the store's service and returns it. */
    public static StoreStandIn register(Application app) {
        StoreStandIn store = new StoreStandIn(app);
        Intent intent = new Intent(BIND_ACTION).setPackage(STORE_PACKAGE);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(STORE_PACKAGE, "StoreStandIn"), store);
        return store;
    }

    /** The only way an item becomes owned. */
    public void setOwned(String sku) {
        owned.add(sku);
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        ArrayList<String> ids = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (ids != null) {
            for (String id : ids) {
                if (SKU_PRO_VERSION.equals(id)) {
                    details.add(json("productId", id, "type", "inapp", "price", "\u20ac1.99",
                            "title", "Pro version", "description", "Removes the ads"));
                }
            }
        }
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", RESULT_OK);
        reply.putStringArrayList("DETAILS_LIST", details);
        return reply;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Bundle reply = new Bundle();
        if (owned.contains(sku)) {
            reply.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
        } else if (!SKU_PRO_VERSION.equals(sku)) {
            reply.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
        } else {
            // A purchase screen that never pays: nothing ever answers RESULT_OK.
            Intent purchase = new Intent(PURCHASE_ACTION);
            PendingIntent pending = PendingIntent.getActivity(context, 0, purchase,
                    PendingIntent.FLAG_IMMUTABLE);
            reply.putInt("RESPONSE_CODE", RESULT_OK);
            reply.putParcelable("BUY_INTENT", pending);
        }
        return reply;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> items = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String sku : owned) {
            items.add(sku);
            data.add(json("productId", sku, "purchaseToken", "token-" + sku));
            // Play signs each purchase's data with the app's key, but this stub sends an empty
            // signature.
            signatures.add("");
        }
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", RESULT_OK);
        reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return reply;
    }

    private static String json(String... keysAndValues) {
        try {
            JSONObject object = new JSONObject();
            for (int i = 0; i < keysAndValues.length; i += 2) {
                object.put(keysAndValues[i], keysAndValues[i + 1]);
            }
            return object.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
