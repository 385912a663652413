package com.pelrero.omniid.omnitel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows images from their addresses: the placeholder at once, then the image from FileCache, or
 * downloaded into it first, off the main thread.
 */
public class ImageLoader {
	public static final String TAG = "ImageLoader";

	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);

	private FileCache fileCache;
	private int placeholder;
	private Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context, int placeholderDrawableId) {
		fileCache = new FileCache(context);
		placeholder = placeholderDrawableId;
	}

	/**
	 * Rows are recycled, so the image is set only while the view's tag still names this address.
	 */
	public void DisplayImage(final String url, final ImageView imageView) {
		imageView.setTag(url);
		imageView.setImageResource(placeholder);

		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = getBitmap(url);
				if (bitmap != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (url.equals(imageView.getTag())) {
								imageView.setImageBitmap(bitmap);
							}
						}
					});
				}
			}
		});
	}

	private Bitmap getBitmap(String url) {
		File file = fileCache.getFile(url);
		if (!file.exists()) {
			try {
				download(url, file);
			} catch (Exception e) {
				Log.e(TAG, "Download of " + url + " failed: " + e.toString());
				return null;
			}
		}
		return BitmapFactory.decodeFile(file.getPath());
	}

	/**
	 * Writes to a temporary file first, so a half-written image never stands in the cache.
	 */
	private void download(String url, File file) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		File tmp = File.createTempFile("img", null, file.getParentFile());
		try {
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(tmp);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
				in.close();
			}
			tmp.renameTo(file);
		} finally {
			tmp.delete();
			connection.disconnect();
		}
	}
}
