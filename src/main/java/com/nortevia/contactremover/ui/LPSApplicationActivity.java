/*
 * Shows a list of other apps and opens the store page of a tapped one. onCreate wires the views,
 * then initialize either shows the list already held by ApplicationData or, when that list is
 * empty, sends a request. backgroundActivityComp then reads the response code from ApplicationData
 * and fills the list through the adapter, which reads lpsApplications by position. Icons come from
 * ImageLoader, which calls imageDownloaded back, and a null bitmap triggers a retry. While the
 * progress bar is visible both back paths are ignored, so the screen cannot be closed during a
 * request.
 */
package com.nortevia.contactremover.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nortevia.contactremover.R;
import com.nortevia.contactremover.custom.AppDebugLog;
import com.nortevia.contactremover.customviews.DownloadableView;
import com.nortevia.contactremover.data.AppConstant;
import com.nortevia.contactremover.data.ApplicationData;
import com.nortevia.contactremover.data.LPSApplication;
import com.nortevia.contactremover.network.ImageLoader;
import com.nortevia.contactremover.network.ImageLoaderInterface;
import com.nortevia.contactremover.network.RequestTask;
import com.nortevia.contactremover.network.RequestTaskDelegate;

import java.util.ArrayList;
import java.util.Locale;

public class LPSApplicationActivity extends AppCompatActivity implements
        AdapterView.OnItemClickListener, RequestTaskDelegate, ImageLoaderInterface {

    private ListView appListView;
    private Toolbar toolbar;
    private ProgressBar progress;

    private ImageLoader imageLoader;
    private LayoutInflater inflater;
    private ListAdapter adapter;

    private ApplicationData appData;
    /**
     * Taken from ApplicationData in initialize; the adapter and the click handler both index into
     * it.
     */
    private ArrayList<LPSApplication> lpsApplications;
    /**
     * Language placed in the app-list request body.
     */
    private String lang;
    /**
     * Set when the store is opened, so that onResume plays the return transition once and then
     * clears the flag.
     */
    private boolean isDetailCase;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lps_applications);

        appListView = (ListView) findViewById(R.id.appsList);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        progress = (ProgressBar) findViewById(R.id.progress);

        // Both views start hidden; noRecords later becomes the list's empty view in setList.
        progress.setVisibility(View.GONE);
        findViewById(R.id.noRecords).setVisibility(View.GONE);
        initialize();
    }

    private void initialize(){
        appData = ApplicationData.getSharedInstance();
        setToolbar();

        imageLoader = new ImageLoader(this, this);
        inflater = LayoutInflater.from(this);
        lpsApplications = appData.getLpsApplications();
        getDeviceLanguage();
        isDetailCase = false;

        AppDebugLog.println("lpsApplications size : " +lpsApplications.size());
        // A non-empty list from an earlier load is shown without a network call.
        if(lpsApplications.size() > 0) {
            setList();
        }else{
            sendRequest();
        }
    }

    private void setToolbar() {
        // Set a Toolbar to replace the ActionBar.
        setSupportActionBar(toolbar);
        // setSupportActionBar runs first, which is what makes getSupportActionBar return this
        // toolbar's action bar.
        getSupportActionBar().setTitle(getString(R.string.title_lps_app));
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.toolbar_title_txt_color));
        final Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.back_btn_white);
        // SRC_ATOP keeps the arrow's shape and replaces its colour with the menu button colour.
        upArrow.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_menu_btn_color), PorterDuff.Mode.SRC_ATOP);
        toolbar.setNavigationIcon(upArrow);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backClicked();
            }
        });
    }

    private void backClicked(){
        // Ignored while a request is running, matching onBackPressed.
        if (progress.getVisibility() == View.VISIBLE) return;
        finish();
        // The exit animation is set after finish, so it applies to this closing activity.
        overridePendingTransition(R.anim.anim_left_in, R.anim.anim_right_out);
    }

    @Override
    public void onBackPressed() {
        if (progress.getVisibility() == View.VISIBLE) return;
        super.onBackPressed();
        overridePendingTransition(R.anim.anim_left_in, R.anim.anim_right_out);
    }

    private void getDeviceLanguage(){
        // lang is always the default language constant; the device locale is only logged.
        lang = AppConstant.DEFAULT_LANGUAGE;
        Resources res = getResources();
        Configuration conf = res.getConfiguration();
        Locale locale = conf.locale;
        AppDebugLog.println("Locale : " + locale.getLanguage() +" : "+locale.getDisplayLanguage());
    }

    private void setList() {
        AppDebugLog.println("lpsApplications size in  setList : " + lpsApplications.size());
        // The adapter and its listeners are created once, and later calls only refresh rows.
        // setEmptyView lets the list show noRecords by itself when the count is zero.
        if (adapter == null) {
            adapter = new ListAdapter(this);
            appListView.setAdapter(adapter);
            appListView.setOnItemClickListener(this);
            appListView.setEmptyView(findViewById(R.id.noRecords));
        }
        adapter.notifyDataSetChanged();
    }

    private void sendRequest() {
        if (appData.getConnectionDetector().isConnectingToInternet()) {
            // The visible progress bar also acts as the busy flag checked by both back paths.
            progress.setVisibility(View.VISIBLE);
            String url = "http://www.vendor.example/QuickContact/webservices/getapplist.php";
            RequestTask request = new RequestTask(url, AppConstant.HttpRequestType.HTTPAppListRequest, null);
            request.delegate = this;
            // The request body formats POST_APP_LIST with lang. When offline no request is sent
            // and only an alert is shown, leaving the list empty.
            request.execute(url, String.format(AppConstant.POST_APP_LIST,lang));
        }else{

            appData.showUserAlert(this, getResources().getString(R.string.alert_title_error), getResources()
                    .getString(R.string.alert_body_nonetwork), null);
        }
    }

    @Override
    public void imageDownloaded(ImageView view, String imgUrl, Bitmap bmp, ProgressBar progress) {
        AppDebugLog.println("In  imageDownloaded of LPSApplicationsActivity : " + bmp +" : "+view+" : "+imgUrl);
        // A null bitmap means the load produced nothing. The view's tag is set back to the URL and
        // the load is started again with the spinner shown.
        if (bmp == null) {
            AppDebugLog.println("Re-Download Image : ");
            view.setTag(imgUrl);
            progress.setVisibility(View.VISIBLE);
            progress.bringToFront();
            imageLoader.DisplayImage(imgUrl, view, progress, R.color.transparent);
        } else {
            AppDebugLog.println("Image Downloaded : ");
        }
    }

    /**
     * These delegate callbacks take no action on this screen.
     */
    @Override
    public void timeOut() {

    }

    @Override
    public void codeError(int code) {
    }

    @Override
    public void percentageDownloadCompleted(int percentage, Object result) {

    }

    /**
     * Rows map to lpsApplications by position, and the row count is that list's size.
     */
    private class ListAdapter extends BaseAdapter {

        public ListAdapter(Context context) {

        }

        @Override
        public int getCount() {
            return lpsApplications.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            cellHolder holder = null;

            // New rows are inflated once and keep their child views in a holder tag; recycled rows
            // reuse that holder instead of looking the views up again.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.cell_lps_apps, parent, false);
                holder = new cellHolder();

                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.desc = (TextView) convertView.findViewById(R.id.desc);
                holder.appIcon = (DownloadableView) convertView.findViewById(R.id.appIcon);
                convertView.setTag(holder);
            } else {
                holder = (cellHolder) convertView.getTag();
            }
            LPSApplication data = lpsApplications.get(position);

            holder.title.setText(data.getTitle());
            holder.desc.setText(data.getDescription());

            String imgUrl = data.getAppIconUrl();
            AppDebugLog.println("imgUrl : "+imgUrl);
            ImageView imgview = holder.appIcon.getImgView();
            // Recycled rows are rebound to other positions, so the image view is tagged with the
            // URL of the row now being bound.
            imgview.setTag(imgUrl);
            ProgressBar progress = holder.appIcon.getProgress();
            progress.setVisibility(View.GONE);

            // A cached bitmap is shown at once. Otherwise the spinner is shown and the loader is
            // asked to fetch the image, reporting back through imageDownloaded.
            Bitmap bmp = imageLoader.getCachedImage(imgview, imgUrl);
            if (bmp != null) {
                imgview.setImageBitmap(bmp);
            } else {
                progress.setVisibility(View.VISIBLE);
                progress.bringToFront();
                imageLoader.DisplayImage(imgUrl, imgview, progress, R.color.transparent);
            }
            return convertView;
        }

        private class cellHolder {
            TextView title, desc;
            DownloadableView appIcon;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        LPSApplication data = lpsApplications.get(position);
        // Guards against a null entry in the shared list.
        if(data == null) return;

        AppDebugLog.println("Clicked app : " + data.getTitle());

        // The flag is raised before leaving, so onResume knows to play the reverse transition when
        // the user returns.
        isDetailCase = true;
        try {
            // The store app's market scheme is tried first; if no activity handles it, the web
            // store page is opened instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + data.getPackageName())));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + data.getPackageName())));
        }

        overridePendingTransition(R.anim.anim_right_in, R.anim.anim_left_out);
    }

    @Override
    public void backgroundActivityComp(String result, AppConstant.HttpRequestType requestType) {
        // Hiding the progress bar re-enables back navigation whatever the outcome.
        progress.setVisibility(View.GONE);
        AppConstant.HTTPResponseCode code = appData.getResponseCode();
        // ServerError shows an alert and leaves the list as it was.
        if(code == AppConstant.HTTPResponseCode.ServerError){
            appData.showUserAlert(LPSApplicationActivity.this, getResources().getString(R.string.alert_title_error), getResources().
                    getString(R.string.alert_body_servererror), null);
            return;
        }

        switch (requestType) {
            case HTTPAppListRequest: {
                // noRecords is shown for any non-error result. On Success, setList makes it the
                // list's empty view, so it is displayed only when there are no rows; for other
                // codes it stays visible with no list.
                findViewById(R.id.noRecords).setVisibility(View.VISIBLE);
                if(code == AppConstant.HTTPResponseCode.Success){
                    setList();
                }
            } break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs only on the first resume after a store page was opened; the flag is then cleared so
        // later resumes play no animation.
        if(isDetailCase){
            isDetailCase = false;
            overridePendingTransition(R.anim.anim_left_in, R.anim.anim_right_out);
        }
    }
}
