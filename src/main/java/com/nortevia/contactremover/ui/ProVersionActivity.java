/*
 * Runs the pro-version purchase screen. It reads the stored pro flag from the shared
 * ApplicationData: if the flag is set, it switches straight to the unlocked state; otherwise it
 * shows the purchase and restore buttons and binds to the in-app billing service. Once the service
 * connects, the product's price is fetched and written into the message and the purchase button. A
 * successful purchase (reported back in onActivityResult) or a successful restore ends in
 * makeFullVersion, which stores the flag and hides the buttons and the ad. mService is set only by
 * the connection callback, so every billing call relies on that callback having run, and each call
 * catches and logs its own failures.
 */
package com.nortevia.contactremover.ui;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import application.ContactRemover;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.nortevia.contactremover.R;
import com.nortevia.contactremover.custom.ActivityAdMobInterface;
import com.nortevia.contactremover.custom.AppDebugLog;
import com.nortevia.contactremover.custom.CustomAdListener;
import com.nortevia.contactremover.data.ApplicationData;
import com.nortevia.contactremover.inapp.Purchase;

import java.util.ArrayList;

import org.json.JSONObject;

public class ProVersionActivity extends AppCompatActivity implements View.OnClickListener,ActivityAdMobInterface {

    /**
     * Price text from the SKU details query; empty until that query parses an entry, and
     * overwritten by every entry it parses.
     */
    private String priceStr;
    /**
     * Local copy of the stored pro flag; purchaseClicked checks it so that pressing purchase again
     * after unlocking only re-shows the success state.
     */
    private boolean isProVersion=false;

    private ApplicationData appData;
    /**
     * Self reference used when billing callbacks and alerts need the activity rather than the
     * application context.
     */
    private ProVersionActivity activity;
    /**
     * Application context from ContactRemover, used for strings and for binding the billing
     * service; onDestroy unbinds through the same context, which is required for the unbind to
     * match the bind.
     */
    private Context context;
    private Toolbar toolbar;
    private TextView txtInApp;
    private Button btnPurchase,btnRestore;
    private AdView mAdView;

    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * Request code handed to startIntentSenderForResult and matched in onActivityResult to
     * recognise the billing flow's result.
     */
    static final int RC_REQUEST = 10001;
    /**
     * Filled from the purchase JSON in onActivityResult; here it is only logged.
     */
    private String purchaseToken = "";
    /**
     * The single product id that is priced, bought and searched for on restore.
     */
    private static final String  ITEM_SKU = "proversion";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pro_version);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        txtInApp = (TextView) findViewById(R.id.txtInAppOPurchase);
        btnPurchase = (Button) findViewById(R.id.btnPurchase);
        btnRestore = (Button) findViewById(R.id.btnRestore);
        mAdView = (AdView) findViewById(R.id.adView);

        // Runs after every view is looked up, because initialize writes into txtInApp, the button
        // container and the ad view.
        initialize();

    }

    private void initialize(){

        appData = ApplicationData.getSharedInstance();
        activity = this;
        appData.setActivityOrientation(this);
        context = ContactRemover.getAppContext();

        setToolbar();

        priceStr = "";
        // Read once here; makeFullVersion later updates both this field and the stored flag
        // together.
        isProVersion = appData.isProVersion();

        if(isProVersion) {
            AppDebugLog.println("Already have ProVersion : "+isProVersion);

            // false suppresses the success alert, because nothing was bought during this visit.
            makeFullVersion(false);
        }else {
            AppDebugLog.println("Do Not have ProVersion : "+isProVersion);

            findViewById(R.id.btnContainer).setVisibility(View.VISIBLE);

            // Shown without a price for now; queryInAppPurchase sets it again, formatted with the
            // fetched price.
            txtInApp.setText(context.getString(R.string.msg_in_app_purchase));

            // The billing service is bound only for users who have not bought the pro version, so
            // mService stays null for pro users, whose buttons are hidden.
            setUpInAppPurchase();
        }

        // The ad starts hidden; displayAd, from ActivityAdMobInterface, switches it on or off, and
        // the listener below is given this activity.
        mAdView.setVisibility(View.GONE);

        if(!appData.isProVersion()){
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            mAdView.setAdListener(new CustomAdListener(this));
        }

        setListeners();
    }

    /**
     * Sets the title and a tinted back icon; tapping the icon finishes the activity with the same
     * reverse slide used by the back key.
     */
    private void setToolbar(){

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.title_pro_version));
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.toolbar_title_txt_color));

        Drawable navigationIcon = ContextCompat.getDrawable(this,R.drawable.back_btn_white);
        navigationIcon.setColorFilter(ContextCompat.getColor(this,R.color.toolbar_menu_btn_color), PorterDuff.Mode.SRC_ATOP);
        toolbar.setNavigationIcon(navigationIcon);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.anim_left_in,R.anim.anim_right_out);
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the reverse slide after the default back handling has finished the activity.
        overridePendingTransition(R.anim.anim_left_in,R.anim.anim_right_out);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Looks up the ad view again after a configuration change and lets ApplicationData renew
        // the ad in it.
        mAdView = (AdView) findViewById(R.id.adView);
        appData.renewAd(mAdView);
    }

    private void setListeners(){
        btnPurchase.setOnClickListener(this);
        btnRestore.setOnClickListener(this);
    }

    /**
     * Creates the connection callbacks and then binds to the billing service; the price query
     * waits for the connection, because billing calls need mService.
     */
    private void setUpInAppPurchase(){

        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {

                AppDebugLog.println("mService in onServiceDisconnected : "+name);
                // After a disconnect, billing calls dereference null and end in their catch
                // blocks, which only log the error or show an alert.
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name,
                                           IBinder service) {

                mService = IInAppBillingService.Stub.asInterface(service);

                AppDebugLog.println("mService in onServiceConnected : "+mService);

                // Service connection callbacks run on the main thread, so the query's results can
                // update the views directly.
                queryInAppPurchase();

            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // bindService rejects implicit service intents on newer Android versions, so the intent is
        // pinned to the store package.
        serviceIntent.setPackage("com.android.vending");
        // Skips binding when the activity is already finishing.
        if (!isFinishing()) {
            context.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        }
    }

    private void queryInAppPurchase(){
        try {

            ArrayList<String> skuList = new ArrayList<String> ();
            skuList.add(ITEM_SKU);
            Bundle querySkus = new Bundle();
            querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
            // In-app Billing API version 3 call for the "inapp" item type, with the SKU list
            // passed under ITEM_ID_LIST.
            Bundle skuDetails = mService.getSkuDetails(3, context.getPackageName(), "inapp", querySkus);

            AppDebugLog.println("skuDetails in queryInAppPurchase : "+skuDetails);

            int responseCode = skuDetails.getInt("RESPONSE_CODE");
            AppDebugLog.println("responseCode in queryInAppPurchase : " + responseCode);

            // 0 means OK; any other code leaves the unformatted text and default button label in
            // place.
            if (responseCode == 0) {
                ArrayList<String> responseList
                        = skuDetails.getStringArrayList("DETAILS_LIST");

                AppDebugLog.println("responseList in queryInAppPurchase : " + responseList.size());

                // Each entry is a JSON string. For an entry
                // {"productId":"proversion","price":"$1.99"}, both the message and the button are
                // formatted with "$1.99".
                for (String thisResponse : responseList) {

                    AppDebugLog.println("response in queryInAppPurchase : " + thisResponse);

                    JSONObject object = new JSONObject(thisResponse);
                    String sku = object.getString("productId");
                    priceStr = object.getString("price");

                    AppDebugLog.println("sku in queryInAppPurchase : " + sku);
                    AppDebugLog.println("price in queryInAppPurchase : " + priceStr);

                    if (sku.equals(ITEM_SKU)) {
                        txtInApp.setText(String.format(context.getString(R.string.msg_in_app_purchase),priceStr));
                        btnPurchase.setText(String.format(context.getString(R.string.btn_purchase),priceStr));

                    }
                }
            }

        }catch(Exception e){
            // Covers remote, JSON and null-service failures; the screen simply keeps its unpriced
            // text.
            e.printStackTrace();
            AppDebugLog.println("Exception in queryInAppPurchase : "+e.getLocalizedMessage());
        }
    }

    private void restoreClicked(){
        startRestore();
    }

    /**
     * When the item is already owned, the unlocked state and success alert are shown again instead
     * of starting a second purchase.
     */
    private void purchaseClicked(){
        if(isProVersion){
            makeFullVersion(true);
        }else{
            purchaseItem();
        }
    }

    private void purchaseItem(){

        try {

            // Requests a buy intent for ITEM_SKU with an empty developer payload.
            Bundle buyIntentBundle = mService.getBuyIntent(3, context.getPackageName(),
                    ITEM_SKU, "inapp", "");

            int responseCode = buyIntentBundle.getInt("RESPONSE_CODE");
            AppDebugLog.println("responseCode In purchaseItem : "+responseCode);

            // Any response code other than 0 or 7 is only logged, so the press has no visible
            // effect.
            switch (responseCode){

                case 0: //SUCCESS

                    // Launches the store's purchase UI; its result comes back to onActivityResult
                    // under RC_REQUEST.
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                    activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                            RC_REQUEST, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
                            Integer.valueOf(0));

                    break;
                case 7: //ITEM_ALREADY_OWNED
                    appData.showUserAlert(activity,context.getString(R.string.alert_title_msg),
                            context.getString(R.string.alert_body_already_purchased),null);
                    break;
            }

        }catch(Exception e){
            e.printStackTrace();
            AppDebugLog.println("Exception in purchaseItem : "+e.getLocalizedMessage());
        }
    }

    private void startRestore(){
        try{
            // A null continuation token asks for the first page of owned items; only that page is
            // examined, and the returned token is only logged.
            Bundle ownedItems = mService.getPurchases(3,context.getPackageName(), "inapp", null);

            int responseCode = ownedItems.getInt("RESPONSE_CODE");
            AppDebugLog.println("responseCode In startRestore : " + responseCode);

            if(responseCode == 0){

                AppDebugLog.println("ownedItems In startRestore : " + ownedItems.size());

                ArrayList<String> ownedSkus =
                        ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");

                ArrayList<String> purchaseDataList =
                        ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

                ArrayList<String> signatureList =
                        ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

                String continuationToken =
                        ownedItems.getString("INAPP_CONTINUATION_TOKEN");

                AppDebugLog.println("ownedSkus In startRestore : " + ownedSkus.size());
                AppDebugLog.println("purchaseDataList In startRestore : " + purchaseDataList.size());
                AppDebugLog.println("signatureList In startRestore : " + signatureList.size());
                AppDebugLog.println("continuationToken In startRestore : " + continuationToken);

                // The three lists are parallel, so index i refers to the same purchase in each.
                // The first case-insensitive SKU match unlocks the app and returns before the
                // error alert.
                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    String purchaseData = purchaseDataList.get(i);
                    String signature = signatureList.get(i);
                    String sku = ownedSkus.get(i);

                    AppDebugLog.println("Purchased Item in startRestore : "+sku+" : "+purchaseData+" : "+signature);

                    if(sku.equalsIgnoreCase(ITEM_SKU)){
                        makeFullVersion(true);
                        return;
                    }
                }

                // Reached when the response is OK but no owned SKU matches, including an empty
                // list; a non-zero response code shows no alert at all.
                appData.showUserAlert(activity,context.getString(R.string.alert_title_error),
                        context.getString(R.string.alert_body_unable_to_restore),null);
            }

        }catch(Exception e){
            // Any exception, including a null service, shows the restore-failed alert rather than
            // the unable-to-restore one.
            e.printStackTrace();

            appData.showUserAlert(activity,context.getString(R.string.alert_title_error),
                    context.getString(R.string.alert_body_restore_failed),null);

            AppDebugLog.println("Exception In startRestore : "+e.getLocalizedMessage());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {

        AppDebugLog.println("onActivityResult of ProVersionFragment: "+requestCode+","+resultCode+","+data);

        // Only results carrying data for the billing request code are handled; super is still
        // called for every result.
        if (requestCode == RC_REQUEST && data != null) {

            // Defaults to 0 when the extra is missing; the code and the signature are only logged,
            // and the unlock depends on resultCode.
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            AppDebugLog.println("responseCode in onActivityResult : "+responseCode);
            AppDebugLog.println("dataSignature in onActivityResult : "+dataSignature);
            AppDebugLog.println("purchaseData in onActivityResult : "+purchaseData);

            if (resultCode == RESULT_OK) {
                try {

                    // A null or malformed purchaseData makes the parse throw, which skips
                    // makeFullVersion and leaves the screen unchanged.
                    JSONObject object = new JSONObject(purchaseData);
                    String sku = object.getString("productId");
                    purchaseToken = object.getString("purchaseToken");

                    AppDebugLog.println("sku In onActivityResult : "+sku);
                    AppDebugLog.println("purchaseToken In onActivityResult : "+purchaseToken);


                    makeFullVersion(true);

                }catch(Exception e){
                    e.printStackTrace();
                    AppDebugLog.println("Exception In onActivityResult : "+e.getLocalizedMessage());

                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Shared end state for the stored flag, the purchase, the restore and a repeated purchase
     * press: an optional success alert, hidden buttons, the already-pro text, the flag saved in
     * both places, and the ad hidden.
     */
    private void makeFullVersion(boolean showMsg){

        if(showMsg) {
            appData.showUserAlert(activity,context.getString(R.string.alert_title_msg),
                    context.getString(R.string.alert_body_purchase_success),null);
        }

        findViewById(R.id.btnContainer).setVisibility(View.GONE);

        txtInApp.setText(context.getString(R.string.msg_already_pro));

        appData.setProVersion(true);
        isProVersion = true;

        activity.hideAllAdViews();
    }

    /**
     * Hides the ad through the getter, guarded against a null view.
     */
    public void hideAllAdViews(){
        if(getmAdView() != null){
            getmAdView().setVisibility(View.GONE);
        }
    }

    /** Reads the developer payload of a purchase; every purchase is accepted. */
    boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();

        return true;
    }

    /**
     * Routes clicks by view id to the purchase or restore handler; other ids are ignored.
     */
    @Override
    public void onClick(View view) {

        switch(view.getId()){
            case R.id.btnPurchase:
                purchaseClicked();
                break;
            case R.id.btnRestore:
                restoreClicked();
                break;
        }
    }

    public AdView getmAdView(){
        return mAdView;
    }

    /**
     * ActivityAdMobInterface callback that shows or hides the banner.
     */
    @Override
    public void displayAd(boolean isShow){
        if(isShow){
            mAdView.setVisibility(View.VISIBLE);
        }else{
            mAdView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        AppDebugLog.println("In onResume of ProVersionActivity : ");
        super.onResume();

        // Forwards resume to the AdView after the activity resumes.
        if(mAdView != null)
            mAdView.resume();
    }

    @Override
    public void onPause() {
        // Pauses the ad before the activity pauses.
        if(mAdView != null)
            mAdView.pause();
        super.onPause();
    }

    @Override
    public void onDestroy() {

        // Releases the ad view before the billing connection is unbound.
        if(mAdView != null)
            mAdView.destroy();

        if (!isFinishing() && mService != null) {
            context.unbindService(mServiceConn);
        }

        super.onDestroy();
    }
}
