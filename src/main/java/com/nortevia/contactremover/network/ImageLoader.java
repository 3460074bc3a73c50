package com.nortevia.contactremover.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nortevia.contactremover.custom.AppDebugLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * Downloads images in the background and keeps them in memory and in a file cache, so a later
 * start finds them without the network.
 */
public class ImageLoader {

	private static final String CACHE_DIR_NAME = "images";

	private final HashMap<String, Bitmap> memoryCache = new HashMap<String, Bitmap>();
	private final ImageLoaderInterface listener;
	private final File cacheDir;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context, ImageLoaderInterface listener) {
		this.listener = listener;
		cacheDir = new File(context.getCacheDir(), CACHE_DIR_NAME);
		cacheDir.mkdirs();
	}

	/**
	 * The image for the URL from memory or the file cache, or null when it was never downloaded.
	 */
	public Bitmap getCachedImage(ImageView imageView, String url) {
		synchronized (memoryCache) {
			Bitmap bitmap = memoryCache.get(url);
			if (bitmap == null) {
				File file = getCacheFile(url);
				if (file.exists()) {
					bitmap = BitmapFactory.decodeFile(file.getPath());
				}
				if (bitmap != null) {
					memoryCache.put(url, bitmap);
				}
			}
			return bitmap;
		}
	}

	/**
	 * Shows the cached image at once; otherwise shows the placeholder (0 for none) and downloads
	 * it. The downloaded image goes into the view only while the view's tag is still this URL.
	 */
	public void DisplayImage(final String url, final ImageView imageView, final ProgressBar progress,
			int placeholderResId) {
		Bitmap bitmap = getCachedImage(imageView, url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			if (progress != null) {
				progress.setVisibility(View.GONE);
			}
			return;
		}

		if (placeholderResId != 0) {
			imageView.setImageResource(placeholderResId);
		}

		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap downloaded = download(url);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (downloaded != null && url.equals(imageView.getTag())) {
							imageView.setImageBitmap(downloaded);
							if (progress != null) {
								progress.setVisibility(View.GONE);
							}
						}
						listener.imageDownloaded(imageView, url, downloaded, progress);
					}
				});
			}
		});
	}

	private Bitmap download(String url) {
		File file = getCacheFile(url);
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				connection.disconnect();
				return null;
			}
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			copyStream(in, out);
			out.close();
			in.close();
			connection.disconnect();
		} catch (Exception e) {
			AppDebugLog.println("Exception in ImageLoader download : " + url + " : " + e.getLocalizedMessage());
			file.delete();
			return null;
		}
		return getCachedImage(null, url);
	}

	/**
	 * Writes everything the input gives to the output; neither is closed.
	 */
	public static void copyStream(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[4096];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
	}

	private File getCacheFile(String url) {
		return new File(cacheDir, Integer.toHexString(url.hashCode()));
	}
}
