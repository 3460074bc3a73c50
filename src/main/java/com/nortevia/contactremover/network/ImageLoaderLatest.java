package com.nortevia.contactremover.network;

import android.content.Context;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nortevia.contactremover.R;

/**
 * The loader for the promoted application's image.
 */
public class ImageLoaderLatest extends ImageLoader {

	public ImageLoaderLatest(Context context, ImageLoaderInterface listener) {
		super(context, listener);
	}

	/**
	 * With showPlaceholder the view is cleared while the image downloads; without it the view
	 * keeps what it shows.
	 */
	public void DisplayImage(String url, boolean showPlaceholder, ImageView imageView, ProgressBar progress) {
		DisplayImage(url, imageView, progress, showPlaceholder ? R.color.transparent : 0);
	}
}
