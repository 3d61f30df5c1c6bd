/*
 * Fetches images over HttpURLConnection and shows them in ImageViews without blocking the UI
 * thread. download runs on the UI thread: it records the view's first drawable, tags the view with
 * the URL and shows cache hits at once. On a miss it queues downloadBitmap on a three-thread pool.
 * Results come back through a main-looper Handler, which fills the cache and updates the view only
 * if the view's tag still matches. All state is static, so every instance shares the cache, the
 * defaults and the threads.
 */
package com.bribero.android.imagedownloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.bribero.android.util.Logger;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads images from their (absolute http) URLs on background threads and sets them on
 * ImageViews. Decoded bitmaps are kept in a small memory cache shared by all instances.
 * Each ImageView is tagged with the URL it last asked for, so a late result for an older URL
 * (a recycled list row) is dropped. A null or empty URL starts no request and shows the
 * view's default picture.
 */
public class ImageDownloader {
	private static final String TAG = "ImageDownloader";

	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 15000;

	/**
	 * Capacity in bytes: the smaller of one eighth of the maximum heap and 16 MiB. A 64 MB heap
	 * gives 8 MiB; a 256 MB heap gives 16 MiB.
	 */
	private static final LruCache<String, Bitmap> sCache = new LruCache<String, Bitmap>(
			(int) Math.min(Runtime.getRuntime().maxMemory() / 8, 16 * 1024 * 1024)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			// Measured in bytes so that eviction works in the same unit as the capacity.
			return value.getRowBytes() * value.getHeight();
		}
	};

	// The picture a view had before its first download: shown again while a recycled view loads.
	private static final Map<ImageView, Drawable> sDefaults = new WeakHashMap<ImageView, Drawable>();

	/**
	 * At most three downloads run at once; further requests wait in the executor's queue.
	 */
	private static final ExecutorService sExecutor = Executors.newFixedThreadPool(3, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			// downloads never keep the process alive
			Thread t = new Thread(r, TAG);
			t.setDaemon(true);
			return t;
		}
	});

	/**
	 * Results are posted to the main thread, because views may only be changed there.
	 */
	private static final Handler sHandler = new Handler(Looper.getMainLooper());

	public ImageDownloader() {
	}

	/**
	 * Called on the UI thread; returns at once.
	 */
	public void download(final String url, final ImageView imageView) {
		if (imageView == null) {
			return;
		}
		// Recorded only on the first call, so a bitmap downloaded later is never saved as the
		// default.
		if (!sDefaults.containsKey(imageView)) {
			sDefaults.put(imageView, imageView.getDrawable());
		}
		// The tag is set before any early return, so even an empty URL makes older pending results
		// for this view get dropped.
		imageView.setTag(url);

		if (url == null || url.length() == 0) {
			imageView.setImageDrawable(sDefaults.get(imageView));
			return;
		}

		Bitmap cached = sCache.get(url);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}

		// On a miss the default is shown at once, so a recycled row does not keep the previous
		// row's image while it loads.
		imageView.setImageDrawable(sDefaults.get(imageView));
		sExecutor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = downloadBitmap(url);
				// On failure the default stays in place and nothing is cached, so a later call
				// tries again.
				if (bitmap == null) {
					return;
				}
				sHandler.post(new Runnable() {
					@Override
					public void run() {
						// The bitmap is cached even if the view has moved on, so the next request
						// for this URL is a hit.
						sCache.put(url, bitmap);
						if (url.equals(imageView.getTag())) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	private static Bitmap downloadBitmap(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			int code = conn.getResponseCode();
			// Any status other than 200 gives null.
			if (code != HttpURLConnection.HTTP_OK) {
				Logger.e(TAG, "Error " + code + " while retrieving bitmap from " + url);
				return null;
			}
			InputStream in = conn.getInputStream();
			try {
				// decodeStream returns null for data it cannot decode, and that is treated like
				// any other failure.
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Logger.e(TAG, "Error while retrieving bitmap from " + url + ": " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
