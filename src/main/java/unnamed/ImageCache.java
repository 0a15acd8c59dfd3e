package unnamed;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.LruCache;

/**
 * Images loaded from the network by UrlImageView, by their URL. The least recently used images give
 * way once MAX_IMAGES are held. A placeholder kept for a URL whose download failed is given out for
 * PLACEHOLDER_TTL_MS only, so that the download is tried again later. Safe to use from the loader
 * threads.
 */
public class ImageCache {

	public static final int MAX_IMAGES = 50;
	public static final long PLACEHOLDER_TTL_MS = 60 * 1000L;

	private static class Entry {
		final Drawable image;
		/** Elapsed-realtime after which the entry is dropped; 0 for an image that stays. */
		final long expiresAt;

		Entry(Drawable image, long expiresAt) {
			this.image = image;
			this.expiresAt = expiresAt;
		}
	}

	private final LruCache<String, Entry> images = new LruCache<>(MAX_IMAGES);

	/**
	 * The image held for the URL, or null when none is held (or its placeholder has expired).
	 */
	public Drawable get(String url) {
		Entry entry = images.get(url);
		if (entry == null)
			return null;
		if (entry.expiresAt != 0 && SystemClock.elapsedRealtime() >= entry.expiresAt) {
			images.remove(url);
			return null;
		}
		return entry.image;
	}

	/**
	 * Keeps the image loaded from the URL; a null image keeps nothing.
	 */
	public void put(String url, Drawable image) {
		if (image != null)
			images.put(url, new Entry(image, 0));
	}

	/**
	 * Keeps a bitmap for the URL: the downloaded image, or (placeholder) the image shown instead of
	 * one that failed to download.
	 */
	public void putBitmap(String url, Bitmap bitmap, boolean placeholder) {
		if (bitmap == null)
			return;
		Drawable image = new BitmapDrawable(AppContext.getContext().getResources(), bitmap);
		images.put(url, new Entry(image, placeholder ? SystemClock.elapsedRealtime() + PLACEHOLDER_TTL_MS : 0));
	}
}
