package com.pelrero.omniid.omnitel;

import android.content.Context;

import java.io.File;

/**
 * Downloaded images, one file per address in the app's cache folder. ImageLoader fills it, and
 * PromotionActivity hands the cached file to its template.
 */
public class FileCache {
	private File cacheDir;

	public FileCache(Context context) {
		cacheDir = new File(context.getCacheDir(), "images");
		cacheDir.mkdirs();
	}

	/**
	 * The file for an address, named after the address's hash. It exists only once the image has
	 * been downloaded.
	 */
	public File getFile(String url) {
		return new File(cacheDir, String.valueOf(url.hashCode()));
	}
}
