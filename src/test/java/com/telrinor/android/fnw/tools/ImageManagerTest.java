/*
 * Tests ImageManager's loading of logos and scratch images by hash. A Got listener records whether
 * loading was reported and which bitmap arrived; get asks for one image, and fetch expects a
 * network load, waits for it, then drains the serial AsyncTask queue. The first test checks that
 * the inbox shows rounded 64-pixel logos. The second checks memory and disk caching, the flush
 * when the stored acv changes, and a request made between a flush and the caches' reopening.
 * Preferences are cleared before each test, so no acv is stored at the start.
 */
package com.telrinor.android.fnw.tools;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.ListView;

import com.telrinor.android.fnw.Host;
import com.telrinor.android.fnw.R;
import com.telrinor.android.fnw.TelriNorApp;
import com.telrinor.android.fnw.activities.Launch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageManagerTest {
	static class Got implements OnBitmapLoadListener {
		Bitmap bitmap;
		boolean loading, loaded;
		/**
		 * A memory hit calls onBitmapLoaded without onBitmapIsLoading, so loading stays false in
		 * that case.
		 */
		public void onBitmapLoaded(Bitmap b) { bitmap = b; loaded = true; }
		public void onBitmapIsLoading() { loading = true; }
	}

	static Drawable logo(ListView lv, int row) {
		return ((ImageView) lv.getChildAt(row).findViewById(R.id.logo)).getDrawable();
	}

	@Before
	public void freshPrefs() {
		TelriNorApp.getGeneralSharedPrefs().edit().clear().commit();
	}

	@Test
	public void inboxShowsRoundedLogos() throws Exception {
		// The demo credentials make Launch open the main view, whose inbox list holds the logos.
		TelriNorApp.getGeneralSharedPrefs().edit().putString("email", "demo@game.example").putString("token", "demo-token").commit();
		ListView lv = Host.launch(new Intent(TelriNorApp.app, Launch.class)).findViewById(R.id.listview);
		// 64 dp at density 1, the placeholder being 48
		assertTrue(Host.waitFor(() -> lv.getChildCount() == 2 && logo(lv, 0).getIntrinsicWidth() == 64 && logo(lv, 1).getIntrinsicWidth() == 64));
		for (int row = 0; row < 2; row++) {
			Bitmap b = ((BitmapDrawable) logo(lv, row)).getBitmap();
			// The stand-in draws a logo hash of 6 hex digits in that colour.
			String hash = (String) lv.getChildAt(row).findViewById(R.id.logo).getTag(R.id.tag_hash);
			// The centre pixel must be opaque, with the row's hash as its colour; a hash of
			// "0a0b0c" gives 0xff0a0b0c.
			assertEquals(0xff000000 | Integer.parseInt(hash, 16), b.getPixel(32, 32));
			assertEquals(64, b.getHeight());
			// A corner pixel below half alpha shows that the logo's corners are rounded away.
			assertTrue(Color.alpha(b.getPixel(0, 0)) < 0x80);
		}
	}

	/** Lets the AsyncTasks queued so far run out (twice: a flush queues the caches' reopening). */
	static void drain() throws Exception {
		for (int i = 0; i < 2; i++) {
			// An empty task queued behind all earlier ones on the serial executor; get blocks
			// until it has run, which means every earlier task has finished.
			FutureTask<Void> t = new FutureTask<Void>(() -> null);
			AsyncTask.SERIAL_EXECUTOR.execute(t);
			t.get();
		}
	}

	static Got get(boolean logo, String hash) {
		Got got = new Got();
		if (logo)
			ImageManager.getInstance().getLogo(hash, got, TelriNorApp.app);
		else
			ImageManager.getInstance().getScratch(hash, got, TelriNorApp.app);
		return got;
	}

	static Got fetch(boolean logo, String hash) throws Exception {
		Got got = get(logo, hash);
		// Loading reported but nothing delivered yet: a miss that goes to the network.
		assertTrue(got.loading && !got.loaded);
		assertTrue(Host.waitFor(() -> got.loaded));
		drain();
		return got;
	}

	@Test
	public void cachedInMemoryAndOnDiskUntilTheAcvChanges() throws Exception {
		// No acv stored yet: the first answer flushes the caches.
		fetch(true, "0a0b0c");
		// The first answer stores acv 1.
		assertEquals(1, TelriNorApp.getGeneralSharedPrefs().getInt("acv", -1));
		Got fetched = fetch(true, "0a0b0c");
		// On disk, a logo is kept as logo/<hash>.0 under the cache directory.
		File disk = new File(TelriNorApp.app.getCacheDir(), "logo/0a0b0c.0");
		assertTrue(disk.exists());
		Got memory = get(true, "0a0b0c");
		// A memory hit returns the very same Bitmap instance, synchronously, with no loading
		// callback.
		assertSame(fetched.bitmap, memory.bitmap);
		assertFalse(memory.loading);
		// Three scratch images stay in memory; the first of four is read back from disk at once.
		for (String hash : new String[] {"0a0b01", "0a0b02", "0a0b03", "0a0b04"})
			fetch(false, hash);
		// The first of the four scratch images has left memory but is on disk: loading and loaded
		// are both true as soon as the call returns.
		Got scratch = get(false, "0a0b01");
		assertTrue(scratch.loading && scratch.loaded);
		assertEquals(255, scratch.bitmap.getWidth());
		assertEquals(205, scratch.bitmap.getHeight());
		// A new acv flushes both caches.
		TelriNorApp.getGeneralSharedPrefs().edit().putInt("acv", 0).commit();
		fetch(true, "0a0b0d");
		// The flush deleted the logo's disk file.
		assertFalse(disk.exists());
		fetch(true, "0a0b0c");
		fetch(false, "0a0b01");
		// Asked for between a flush and the caches' reopening: a miss, fetched from the network.
		CountDownLatch hold = new CountDownLatch(1);
		// A task blocked on the latch holds the serial executor, so the reopening queued by clear
		// cannot run until countDown.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { hold.await(); } catch (InterruptedException e) { } });
		ImageManager.getInstance().clear();
		// Both requests arrive while the caches are closed, and both must still be delivered once
		// the executor is released.
		Got logo = get(true, "0a0b0e"), pad = get(false, "0a0b05");
		hold.countDown();
		assertTrue(Host.waitFor(() -> logo.bitmap != null && pad.bitmap != null));
	}
}
