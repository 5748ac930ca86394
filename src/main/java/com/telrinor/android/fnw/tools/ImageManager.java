/*
 * Singleton that supplies rounded, density-scaled logo and scratch-pad bitmaps. It looks first in
 * a per-kind in-memory LRU, then a per-kind disk LRU, then the network. getLogo and getScratch
 * follow the same path: a memory hit is delivered at once; otherwise the listener gets
 * onBitmapIsLoading, and a key already in ongoingfetches starts nothing more. Otherwise a disk
 * snapshot is decoded and promoted to memory, or an AsyncHttpQuery is sent whose callback decodes
 * the Base64 "img" field, keeps the scaled bitmap in memory and writes the raw bytes to disk. The
 * disk caches are opened by the two AsyncInit tasks, and clear deletes and reopens both.
 */
package com.telrinor.android.fnw.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.util.Base64;

import com.telrinor.android.fnw.TelriNorApp;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * ImageManager
 * 
 * Loads and manages logo and scratch images. Images are also cached for optimization.
 */
public class ImageManager {

	public static final String TAG = ImageManager.class.getName();

	/**
	 * Keys currently being fetched from the network. One map serves both logos and scratches,
	 * keyed by the requested string, so an entry here blocks a second fetch of the same key.
	 */
	private Map<String, AsyncHttpQuery> ongoingfetches;

	private static int RADIUS_SCRATCH_DP = 4;
	private static int RADIUS_LOGO_DP = 3;
	private static int LOGO_DP = 64;
	private static int SCRATCHW_DP = 255;
	private static int SCRATCHH_DP = 205;

	/**
	 * Set once in the constructor as dp times displayDensity, truncated to int. For example,
	 * density 1.5 gives LOGO 96, SCRATCHW 382 (from 382.5) and SCRATCHH 307 (from 307.5).
	 */
	private static int RADIUS_SCRATCH_TO_SCALE;
	private static int RADIUS_LOGO_TO_SCALE;
	private static int LOGO_TO_SCALE;
	private static int SCRATCHW_TO_SCALE;
	private static int SCRATCHH_TO_SCALE;

	public static final String VERB_LOGO = "GET_LOGO";
	public static final String VERB_SCRATCH = "GET_SCRATCHPAD";

	/**
	 * LruCache counts entries here because sizeOf is not overridden, so this keeps at most 30
	 * logos; the scratch cache below keeps 3.
	 */
	private static LruCache<String, Bitmap> mLogoMemoryCache = new LruCache<String, Bitmap>(30);
	private static DiskLruCache mLogoDiskCache = null;
	private final static Object mLogoDiskCacheLock = new Object();
	/**
	 * Cleared by the init task after its open attempt, even if the open failed. Threads waiting on
	 * the lock are notified at the same time.
	 */
	private static boolean mLogoDiskCacheStarting = true;

	private static LruCache<String, Bitmap> mScratchMemoryCache = new LruCache<String, Bitmap>(3);
	private static DiskLruCache mScratchDiskCache = null;
	private final static Object mScratchDiskCacheLock = new Object();
	private static boolean mScratchDiskCacheStarting = true;



	/**
	 * Runs once, through the holder, and writes the static pixel sizes. TelriNorApp.displayDensity
	 * must therefore be set before the first getInstance call.
	 */
	private ImageManager() {
		this.ongoingfetches = Collections.synchronizedMap(new HashMap<String, AsyncHttpQuery>());
		RADIUS_SCRATCH_TO_SCALE = (int) (RADIUS_SCRATCH_DP * TelriNorApp.displayDensity);
		RADIUS_LOGO_TO_SCALE = (int) (RADIUS_LOGO_DP * TelriNorApp.displayDensity);
		LOGO_TO_SCALE = (int) (LOGO_DP * TelriNorApp.displayDensity);
		SCRATCHW_TO_SCALE = (int) (SCRATCHW_DP * TelriNorApp.displayDensity);
		SCRATCHH_TO_SCALE = (int) (SCRATCHH_DP * TelriNorApp.displayDensity);
	}

	/**
	 * Both disk caches must be open here, since delete is called on them directly. Until the
	 * restart tasks reopen them, the null checks in getLogo and getScratch turn disk reads into
	 * misses. Passing true evicts each memory cache once its disk cache is back.
	 */
	public void clear() {
		try {

			// COLD CACHE
			mScratchDiskCache.delete();
			mScratchDiskCache.close();
			mScratchDiskCache = null;

			mLogoDiskCache.delete();
			mLogoDiskCache.close();
			mLogoDiskCache = null;

			// RESTART

			new AsyncInitScratchDiskCache(true).execute();
			new AsyncInitLogoDiskCache(true).execute();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static ImageManager getInstance() {
		// The holder class is initialised only on this first call, and JVM class initialisation
		// makes the creation happen exactly once.
		return ImageManagerHolder.INSTANCE;
	}

	private static class ImageManagerHolder {

		private static final ImageManager INSTANCE = new ImageManager();
	}

	/**
	 * A null hash returns without calling the listener.
	 */
	public void getLogo(final String hash, final OnBitmapLoadListener listener, final Context context) {
		if (hash != null) {
			Bitmap img = mLogoMemoryCache.get(hash);
			if (img != null) {
				if (listener != null) {
					listener.onBitmapLoaded(img);
				}
			} else {

				if (listener != null) {
					listener.onBitmapIsLoading();
				}

				// A fetch for this key is already running, so this caller has only seen
				// onBitmapIsLoading.
				if (this.ongoingfetches.containsKey(hash)) {

				} else {
					// Chercher dans le DiskCache?

					DiskLruCache.Snapshot snap = null;
					// A read error, or a disk cache not reopened yet after a flush, is treated as a
					// miss and falls through to the network.
					try {
						if (mLogoDiskCache != null) snap = mLogoDiskCache.get(hash);
					} catch (IOException e1) {
						;
					}
					if (snap != null) {

						// The decode runs on the calling thread. Corner rounding uses the pixel
						// radius on the unscaled decoded image and only then scales it to a
						// LOGO_TO_SCALE square. Because raw bytes are stored on disk, every disk
						// hit repeats this work.
						Bitmap image = Bitmap.createScaledBitmap(
								new BitmapDrawable(context.getResources(), ImageTools.getRoundedCornerBitmap(new BitmapDrawable(context
										.getResources(), BitmapFactory.decodeStream(snap.getInputStream(0))), RADIUS_LOGO_TO_SCALE)).getBitmap(),
								LOGO_TO_SCALE, LOGO_TO_SCALE, false);
						// Closing the snapshot releases its input stream once the decode has
						// consumed it.
						snap.close();
						mLogoMemoryCache.put(hash, image);
						if (listener != null) {
							listener.onBitmapLoaded(image);
						}

					} else {
						Log.d(TAG, "LogoCache miss, fetch");

						JSONObject payload = API.getBasicPayload();
						try {
							payload.put("action", VERB_LOGO);
							payload.put("hash", hash);
						} catch (Exception e) {
						}
						// The bitmap is built in finishBackground off the UI thread. On error it
						// stays null, so onResponse passes null to the listener. The map is held
						// until the key is in, so the worker's remove comes after the put.
						synchronized (this.ongoingfetches) {
						this.ongoingfetches.put(hash, (AsyncHttpQuery) new AsyncHttpQuery(payload, new HttpCallback() {
							Bitmap image = null;

							public void finishBackground(CallResponse c) {
								if (c.error != null) {
									// Dropping the key on error lets a later call retry the fetch.
									ImageManager.this.ongoingfetches.remove(hash);
								} else {
									byte[] b = Base64.decode(c.response.optString("img"), Base64.DEFAULT);
									image = Bitmap.createScaledBitmap(
											new BitmapDrawable(context.getResources(), ImageTools.getRoundedCornerBitmap(new BitmapDrawable(
													context.getResources(), BitmapFactory.decodeByteArray(b, 0, b.length)), RADIUS_LOGO_TO_SCALE))
													.getBitmap(), LOGO_TO_SCALE, LOGO_TO_SCALE, false);

									mLogoMemoryCache.put(hash, image);
									// The bitmap is in memory before the key is removed, so a call
									// arriving now takes the memory path instead of refetching.
									ImageManager.this.ongoingfetches.remove(hash);
									try {
										// The disk keeps the original decoded bytes, not the
										// rounded bitmap. The flush after commit writes the cache
										// journal, and any failure here only logs, leaving the
										// memory entry in place.
										DiskLruCache.Editor e = mLogoDiskCache.edit(hash);
										OutputStream saveto = e.newOutputStream(0);
										ByteArrayInputStream bis = new ByteArrayInputStream(b);

										IOUtils.copy(bis, saveto);

										IOUtils.closeQuietly(saveto);
										IOUtils.closeQuietly(bis);

										e.commit();
										mLogoDiskCache.flush();
									} catch (Exception e) {
										Log.e(TAG, "error on logo disk cache", e);
									}

								}

							}

							// Delivers whatever finishBackground built, which is null when the
							// query reported an error.
							public void onResponse(CallResponse c) {
								if (listener != null) {
									listener.onBitmapLoaded(image);
								}
							}
						}).execute());
						}
					}

				}
			}
		}
	}

	/**
	 * Same flow as getLogo, but it uses the scratch caches and a SCRATCHW by SCRATCHH rectangle
	 * with the scratch radius; a null key returns without a callback.
	 */
	public void getScratch(final String scratch, final OnBitmapLoadListener listener, final Context context) {
		if (scratch != null) {
			Log.d(TAG, "getScratch:" + scratch);
			Bitmap img = mScratchMemoryCache.get(scratch);

			if (img != null) {
				Log.d(TAG, "ScratchCache hit");
				if (listener != null) {
					listener.onBitmapLoaded(img);
				}
			} else {

				if (listener != null) {
					listener.onBitmapIsLoading();
				}

				if (this.ongoingfetches.containsKey(scratch)) {
					Log.d(TAG, "ScratchCache already fetching...");

				} else {
					// Chercher dans le DiskCache?

					DiskLruCache.Snapshot snap = null;
					try {
						// As with logos, a read error or a not-yet-reopened cache counts as a
						// miss.
						if (mScratchDiskCache != null) snap = mScratchDiskCache.get(scratch);
					} catch (IOException e1) {
						;
					}
					if (snap != null) {

						Log.d(TAG, "ScratchDiskCache hit");

						Bitmap image = Bitmap.createScaledBitmap(
								new BitmapDrawable(context.getResources(), ImageTools.getRoundedCornerBitmap(new BitmapDrawable(context
										.getResources(), BitmapFactory.decodeStream(snap.getInputStream(0))), RADIUS_SCRATCH_TO_SCALE)).getBitmap(),
								SCRATCHW_TO_SCALE, SCRATCHH_TO_SCALE, false);
						snap.close();
						mScratchMemoryCache.put(scratch, image);
						if (listener != null) {
							listener.onBitmapLoaded(image);
						}

					} else {
						JSONObject payload = API.getBasicPayload();
						try {
							payload.put("action", VERB_SCRATCH);
							payload.put("hash", scratch);
						} catch (Exception e) {
						}
						// Held for the same reason as in getLogo: the key is in before the worker
						// can remove it.
						synchronized (this.ongoingfetches) {
						this.ongoingfetches.put(scratch, (AsyncHttpQuery) new AsyncHttpQuery(payload, new HttpCallback() {
							Bitmap image = null;

							public void finishBackground(CallResponse c) {
								if (c.error != null) {
									ImageManager.this.ongoingfetches.remove(scratch);
								} else {
									byte[] b = Base64.decode(c.response.optString("img"), Base64.DEFAULT);
									image = Bitmap.createScaledBitmap(
											new BitmapDrawable(context.getResources(), ImageTools.getRoundedCornerBitmap(new BitmapDrawable(
													context.getResources(), BitmapFactory.decodeByteArray(b, 0, b.length)), RADIUS_SCRATCH_TO_SCALE))
													.getBitmap(), SCRATCHW_TO_SCALE, SCRATCHH_TO_SCALE, false);
									mScratchMemoryCache.put(scratch, image);
									// Removed after the memory put, so a concurrent request hits
									// memory.
									ImageManager.this.ongoingfetches.remove(scratch);

									try {
										DiskLruCache.Editor e = mScratchDiskCache.edit(scratch);
										OutputStream saveto = e.newOutputStream(0);
										ByteArrayInputStream bis = new ByteArrayInputStream(b);

										IOUtils.copy(bis, saveto);

										IOUtils.closeQuietly(saveto);
										IOUtils.closeQuietly(bis);

										e.commit();
										mScratchDiskCache.flush();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}

							public void onResponse(CallResponse c) {
								if (listener != null) {
									listener.onBitmapLoaded(image);
								}
							}
						}).execute());
						}
					}

				}
			}
		}

	}

	/**
	 * Opens the scratch disk cache under the app cache dir with app version 1 and one value per
	 * entry. A cache that is already open is left as is, so running this again does nothing to it.
	 * On an open failure the field stays null and requests fall through to the network.
	 */
	public static class AsyncInitScratchDiskCache extends AsyncTask<Void, Void, Void> {

		private boolean flushMemoryAfter = false;

		public AsyncInitScratchDiskCache(boolean flushMemoryAfter) {
			this.flushMemoryAfter = flushMemoryAfter;
		}

		@Override
		protected Void doInBackground(Void... params) {

			File diskCacheDir = new File(TelriNorApp.app.getCacheDir().getPath() + File.separator + "scratch");

			synchronized (mScratchDiskCacheLock) {
				if (mScratchDiskCache == null || mScratchDiskCache.isClosed()) {
					if (!diskCacheDir.exists()) {
						diskCacheDir.mkdirs();
					}
					try {
						// The maximum size is 1024 * 1024 * 10 = 10,485,760 bytes.
						mScratchDiskCache = DiskLruCache.open(diskCacheDir, 1, 1, 1024 * 1024 * 10);
					} catch (IOException e) {
						Log.e(TAG, "initScratchDiskCache - " + e);
					}
				}

				mScratchDiskCacheStarting = false;
				mScratchDiskCacheLock.notifyAll();
			}

			// The memory eviction happens outside the lock, after the disk cache is usable again.
			if (flushMemoryAfter) {
				mScratchMemoryCache.evictAll();
			}

			return null;
		}

	}

	/**
	 * Logo counterpart of the scratch init task, using the "logo" subdirectory and the same 10 MiB
	 * limit.
	 */
	public static class AsyncInitLogoDiskCache extends AsyncTask<Void, Void, Void> {

		private boolean flushMemoryAfter = false;

		public AsyncInitLogoDiskCache(boolean flushMemoryAfter) {
			this.flushMemoryAfter = flushMemoryAfter;
		}

		@Override
		protected Void doInBackground(Void... params) {

			File diskCacheDir = new File(TelriNorApp.app.getCacheDir().getPath() + File.separator + "logo");

			synchronized (mLogoDiskCacheLock) {
				if (mLogoDiskCache == null || mLogoDiskCache.isClosed()) {
					if (!diskCacheDir.exists()) {
						diskCacheDir.mkdirs();
					}
					try {
						mLogoDiskCache = DiskLruCache.open(diskCacheDir, 1, 1, 1024 * 1024 * 10);
					} catch (IOException e) {
						Log.e(TAG, "initLogoDiskCache - " + e);
					}
				}

				mLogoDiskCacheStarting = false;
				mLogoDiskCacheLock.notifyAll();
			}

			// The memory eviction happens outside the lock, after the disk cache is usable again.
			if (flushMemoryAfter) {
				mLogoMemoryCache.evictAll();
			}
			return null;
		}

	}
}
