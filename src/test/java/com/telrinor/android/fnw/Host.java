/*
 * Runs the app's screens on Robolectric's paused main looper. waitFor and settle alternate idling
 * the looper with 25 ms sleeps, so results posted from other threads get run. launch follows each
 * screen to the one it starts, and texts and screenshot read back what the last screen shows,
 * which assumes the looper has already been drained.
 */
package com.telrinor.android.fnw;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** What the device does for the app in the tests and the start: runs screens, waits, looks. */
public class Host {
	/** Runs the main looper until the condition holds (the stand-in servers answer on other threads). */
	public static boolean waitFor(BooleanSupplier done) {
		// At most 400 rounds of 25 ms, about ten seconds. On timeout it returns false rather than
		// throwing, so callers wrap it in assertTrue.
		for (int i = 0; i < 400; i++) {
			// Idling before each check lets callbacks posted during the last sleep run first.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return true;
			try { Thread.sleep(25); } catch (InterruptedException e) { }
		}
		return false;
	}

	/** Runs the main looper until nothing more reaches it for a while. */
	public static void settle() {
		int quiet = 0;
		// Needs 12 idle checks in a row, roughly 300 ms of quiet. Any busy check resets quiet to
		// 0, and 400 rounds cap the whole wait.
		for (int i = 0; i < 400 && quiet < 12; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(25); } catch (InterruptedException e) { }
			quiet = shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
		}
	}

	/** Starts the screen, then each screen it starts in turn, and returns the last one. */
	public static Activity launch(Intent intent) {
		Activity activity = Robolectric.buildActivity(intentClass(intent), intent).setup().get();
		// Follows at most five hops. No new start, or an implicit intent without a component, ends
		// the chain and the current screen is returned.
		for (int i = 0; i < 5; i++) {
			settle();
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next == null || next.getComponent() == null)
				break;
			activity = Robolectric.buildActivity(intentClass(next), next).setup().get();
		}
		return activity;
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> intentClass(Intent intent) {
		try {
			// The named class must be loadable; a missing one surfaces as a RuntimeException.
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** The texts a user sees on the screen, one a line. */
	public static String texts(View view) {
		// A hidden or gone view drops its whole subtree.
		if (view.getVisibility() != View.VISIBLE)
			return "";
		if (view instanceof TextView)
			return ((TextView) view).getText().length() > 0 ? ((TextView) view).getText() + "\n" : "";
		StringBuilder sb = new StringBuilder();
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				sb.append(texts(((ViewGroup) view).getChildAt(i)));
		return sb.toString();
	}

	public static void screenshot(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		// The decor view must already be laid out, since Bitmap.createBitmap rejects a zero width
		// or height.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
