package com.nortevia.contactremover.network;

import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.ProgressBar;

/**
 * Told on the main thread when a download for an image view ends; the bitmap is null when it
 * failed.
 */
public interface ImageLoaderInterface {

	void imageDownloaded(ImageView imageView, String url, Bitmap bitmap, ProgressBar progress);
}
