/*
 * Stacks a progress bar over an image view inside a frame. The image fills the frame, and the bar
 * sits centred and stays hidden until a caller shows it. The getters let a loader such as
 * ImageLoader.DisplayImage set the image and hide the bar once it is done.
 */
package com.nortevia.contactremover.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

/**
 * An image that is downloaded, with a progress bar over it while it loads.
 */
public class DownloadableView extends FrameLayout {

	private final ImageView imgView;
	private final ProgressBar progress;

	public DownloadableView(Context context) {
		this(context, null);
	}

	public DownloadableView(Context context, AttributeSet attrs) {
		super(context, attrs);

		imgView = new ImageView(context);
		// FIT_CENTER keeps the image's aspect ratio inside the frame.
		imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		addView(imgView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		progress = new ProgressBar(context);
		progress.setVisibility(GONE);
		addView(progress, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}

	public ImageView getImgView() {
		return imgView;
	}

	public ProgressBar getProgress() {
		return progress;
	}
}
