/*
 * Runs the settings screen as a list built from string-array resources. A tapped row's position is
 * matched against the CELL_INDEX constants, and the row either opens another screen, shows the
 * language picker, opens the store page, or starts a share. Choosing a language asks for
 * confirmation, saves and applies the code through ApplicationData, clears the shared instance and
 * relaunches the app. The banner is loaded only for non-pro users, and onResume hides it once the
 * pro flag is set. isDetailCase marks a trip to the store page so that the reverse slide plays
 * when the user comes back.
 */
package com.nortevia.contactremover.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.nortevia.contactremover.R;
import com.nortevia.contactremover.custom.ActivityAdMobInterface;
import com.nortevia.contactremover.custom.AppDebugLog;
import com.nortevia.contactremover.custom.CustomAdListener;
import com.nortevia.contactremover.customviews.CustomWebView;
import com.nortevia.contactremover.data.ApplicationData;

public class SettingActivity extends AppCompatActivity implements ActivityAdMobInterface,
        AdapterView.OnItemClickListener {

    /**
     * Row positions 0 to 6; they must follow the order of the setting_options and setting_icons
     * arrays, or taps open the wrong action.
     */
    private final int CELL_INDEX_PRO_VERSION=0;
    private final int CELL_INDEX_CHANGE_LANG=1;
    private final int CELL_INDEX_MORE_APPS=2;
    private final int CELL_INDEX_RATE_APP=3;
    private final int CELL_INDEX_SHARE_APP=4;
    private final int CELL_INDEX_ABOUT_US=5;
    private final int CELL_INDEX_POLICY=6;

    /**
     * Set just before leaving for the store page and cleared in onResume after the return
     * animation.
     */
    private boolean isDetailCase;
    /**
     * Built once and reused; every call to showLanguageSelection creates and shows a new dialog
     * from it.
     */
    private AlertDialog.Builder dialogLanguageSelection;

    private CustomAdapter adapter;
    private ApplicationData appData;
    private LayoutInflater inflater;

    private ListView listView;
    private AdView mAdView;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        listView = (ListView) findViewById(R.id.listView);
        mAdView = (AdView) findViewById(R.id.adView);
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        initialize();
    }

    private void initialize(){
        appData = ApplicationData.getSharedInstance();
        appData.setActivityOrientation(this);
        inflater = LayoutInflater.from(this);
        isDetailCase=false;

        setToolbar();
        setAdapter();

        if(!appData.isProVersion()) {
            initializeAds();
        }
    }

    private void setToolbar(){
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.title_setting));
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));

        Drawable navigationIcon = ContextCompat.getDrawable(this,R.drawable.back_btn_white);
        navigationIcon.setColorFilter(ContextCompat.getColor(this,R.color.toolbar_menu_btn_color), PorterDuff.Mode.SRC_ATOP);
        toolbar.setNavigationIcon(navigationIcon);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeScreen();
            }
        });
    }

    @Override
    public void onBackPressed() {
        closeScreen();
    }

    private void closeScreen(){
        finish();
        overridePendingTransition(R.anim.anim_right_in,R.anim.anim_left_out);
    }

    /**
     * Creates the adapter and click listener on the first call only; later calls just refresh the
     * rows.
     */
    private void setAdapter(){
        if(adapter == null){
            adapter = new CustomAdapter();
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {

        AppDebugLog.println("In onItemClick : "+index);

        // Stays null for actions that handle themselves; only a non-null intent is started with
        // the forward slide. A position outside 0 to 6 does nothing.
        Intent intent = null;
        switch (index){

            case CELL_INDEX_PRO_VERSION: //pro version
                intent = new Intent(this,ProVersionActivity.class);
                break;
            case CELL_INDEX_CHANGE_LANG: //change language
                showLanguageSelection();
                break;
            case CELL_INDEX_MORE_APPS: //more apps
                intent = new Intent(this,LPSApplicationActivity.class);
                break;
            case CELL_INDEX_RATE_APP: //rate app
                openCurrentVersionOnPlayStore();
                break;
            case CELL_INDEX_SHARE_APP: //share app
                shareApplication();
                break;
            case CELL_INDEX_ABOUT_US: //about us
                intent = new Intent(this,CustomWebView.class);
                // CustomWebView receives the page location and the toolbar title as extras; both
                // pages are bundled assets.
                intent.putExtra("url","file:///android_asset/about_us.html");
                intent.putExtra("title",getString(R.string.option_about_us));
                break;
            case CELL_INDEX_POLICY: //privacy
                intent = new Intent(this,CustomWebView.class);
                intent.putExtra("url","file:///android_asset/policy.html");
                intent.putExtra("title", getString(R.string.option_privacy));
                break;
        }

        if(intent != null){
            startActivity(intent);
            overridePendingTransition(R.anim.anim_right_in,R.anim.anim_left_out);
        }
    }

    private void showLanguageSelection(){
        //create alert dialog
        if(dialogLanguageSelection == null){

            dialogLanguageSelection = new AlertDialog.Builder(this);
            dialogLanguageSelection.setTitle(R.string.msg_select_language);

            //set negative button
            dialogLanguageSelection.setNegativeButton(getString(R.string.btn_cancel), null);

            dialogLanguageSelection.setCancelable(true);

            // Parallel arrays: the index picked in languages also indexes languageCodes, so the
            // two must have the same length and order.
            final String[] languageCodes = getResources().getStringArray(R.array.language_codes_list);
            final String[] languages = getResources().getStringArray(R.array.language_list);

            dialogLanguageSelection.setItems(languages, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog,final int selectedLngCodeIndex) {

                    // Nothing changes until the restart is confirmed; cancelling either dialog
                    // leaves the language as it was.
                    appData.showConfirmationAlert(SettingActivity.this,
                            getString(R.string.alert_title_msg), getString(R.string.msg_restart),
                            getString(R.string.btn_ok), getString(R.string.btn_cancel),
                            new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            AppDebugLog.println("Selected Lng : "+selectedLngCodeIndex+" : "+languages[selectedLngCodeIndex]
                                    +" : "+languageCodes[selectedLngCodeIndex]);

                            // Saves the code, applies it to this activity, then relaunches so that
                            // every screen is rebuilt in the new language.
                            appData.setAppLanguage(languageCodes[selectedLngCodeIndex]);
                            appData.changeAppLanguage(SettingActivity.this,languageCodes[selectedLngCodeIndex]);
                            restartApplication();
                        }
                    }, null);
                }
            });
        }

        AlertDialog dialogLanguageSelect = dialogLanguageSelection.create();
        dialogLanguageSelect.show();
    }

    /**
     * Drops the shared ApplicationData, starts the package's launch activity with CLEAR_TOP, and
     * finishes this screen.
     */
    public void restartApplication() {

        ApplicationData.setSharedInstance(null);

        Intent i = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage( getBaseContext().getPackageName() );
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    private void openCurrentVersionOnPlayStore() {
        // Set before the start call so the reverse slide plays on return, whether the store app or
        // the browser opens.
        isDetailCase = true;
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + this.getPackageName())));
        } catch (ActivityNotFoundException anfe) {
            // Used when no app handles the market scheme; falls back to the web store page.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + this.getPackageName())));
        }
        overridePendingTransition(R.anim.anim_right_in,R.anim.anim_left_out);
    }

    private void shareApplication(){

        // Sends plain text through a chooser; the HTML share message is converted to styled text,
        // with the app name as the subject.
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { });
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        intent.putExtra(android.content.Intent.EXTRA_CC, "");
        intent.putExtra(android.content.Intent.EXTRA_TEXT,
                Html.fromHtml(appData.getShareApplicationMsg()));
        intent.setType("text/plain");

        startActivity(Intent.createChooser(intent, getString(R.string.title_share_list)));
    }

    @Override
    public void onResume() {
        AppDebugLog.println("In resume of SettingsFragment");

        super.onResume();

        // Checking the flag on every resume hides the banner after a purchase made in
        // ProVersionActivity.
        if(mAdView != null) {
            if ( appData.isProVersion()) {
                mAdView.setVisibility(View.GONE);
            } else {
                mAdView.resume();
            }
        }

        // Plays the reverse slide when returning from the store page.
        if(isDetailCase){
            isDetailCase = false;
            overridePendingTransition(R.anim.anim_left_in,R.anim.anim_right_out);
        }
    }

    @Override
    public void onPause() {
        // Pauses the ad before the activity pauses.
        mAdView.pause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Releases the ad view before the activity is destroyed.
        mAdView.destroy();
        super.onDestroy();
    }

    private void initializeAds(){
        // The listener is attached before the load starts, so the first load result reaches
        // displayAd.
        mAdView.setAdListener(new CustomAdListener(this));
        mAdView.loadAd(new AdRequest.Builder().build());
    }

    @Override
    public void displayAd(boolean isShow){
        if(isShow){
            mAdView.setVisibility(View.VISIBLE);
        }else{
            mAdView.setVisibility(View.GONE);
        }
    }

    /**
     * Builds rows from two parallel arrays of labels and icon names; the count comes from the
     * labels, so the icon array needs at least as many entries.
     */
    private class CustomAdapter extends BaseAdapter {

        String[] settingOptions = null, settingIcons = null;

        public CustomAdapter() {
            settingOptions = getResources().getStringArray(R.array.setting_options);
            settingIcons = getResources().getStringArray(R.array.setting_icons);
        }

        @Override
        public int getCount() {
            return settingOptions.length;
        }

        @Override
        public Object getItem(int position) {
            return settingOptions[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {

            // Standard view recycling: a row is inflated and given a holder only when convertView
            // is null; otherwise the holder is read back from the tag.
            CellHolder cHolder = null;

            if (convertView == null) {

                convertView = inflater.inflate(R.layout.cell_setting, null);
                cHolder = new CellHolder();

                cHolder.settingLbl = (TextView) convertView.findViewById(R.id.settingLbl);
                cHolder.icon = (ImageView) convertView.findViewById(R.id.icon);

                convertView.setTag(cHolder);

            } else {
                cHolder = (CellHolder) convertView.getTag();
            }
            cHolder.settingLbl.setText(settingOptions[pos]);

            String iconName = settingIcons[pos];
            // Looks up the drawable id for the icon name through appData.getResId, passing
            // R.drawable as the class to search.
            int resId = appData.getResId(iconName, SettingActivity.this,R.drawable.class);
            cHolder.icon.setImageResource(resId);

            return convertView;
        }

        private class CellHolder {
            TextView settingLbl;
            ImageView icon;
        }
    }
}
