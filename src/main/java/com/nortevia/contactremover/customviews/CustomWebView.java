/*
 * A full-screen page viewer started with two intent extras: "title" sets the toolbar title, and
 * "url" is loaded into the layout's web view. The back arrow is tinted with the toolbar button
 * colour and closes the screen with a slide.
 */
package com.nortevia.contactremover.customviews;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;

import com.nortevia.contactremover.R;

/**
 * Shows the page of the extra "url" under the extra "title".
 */
public class CustomWebView extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_custom_web_view);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(getIntent().getStringExtra("title"));
		toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.toolbar_title_txt_color));

		Drawable navigationIcon = ContextCompat.getDrawable(this, R.drawable.back_btn_white);
		// SRC_ATOP recolours the icon's opaque pixels and keeps its shape.
		navigationIcon.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_menu_btn_color), PorterDuff.Mode.SRC_ATOP);
		toolbar.setNavigationIcon(navigationIcon);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
				// Must come right after finish so this slide replaces the default exit transition.
				overridePendingTransition(R.anim.anim_left_in, R.anim.anim_right_out);
			}
		});

		WebView webView = (WebView) findViewById(R.id.webView);
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}
