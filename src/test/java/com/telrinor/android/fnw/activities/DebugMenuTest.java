/*
 * Drives the debug screens through their menus and widgets; item sends a menu click and settles,
 * so toasts, dialogs and started screens can be read straight after. In debugMenu the order
 * matters: the Facebook login must come between the two logoffs, and trashdb finishes the screen,
 * so logout uses a new one. testScreen walks the Test screen's table, spinners and map button, and
 * testButtons checks the density math.
 */
package com.telrinor.android.fnw.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import com.facebook.Session;
import com.telrinor.android.fnw.Host;
import com.telrinor.android.fnw.R;
import com.telrinor.android.fnw.TelriNorApp;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DebugMenuTest {
	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	static String next(Activity a) {
		// getNextStartedActivity consumes the intent, so each call sees the next start; with none
		// it throws a NullPointerException.
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	static void item(Activity a, int id) {
		a.onOptionsItemSelected(new RoboMenuItem(id));
		Host.settle();
	}

	@org.junit.Test
	public void debugMenu() {
		// The signature from TestTelriNorApp makes isDebug false, yet every item below still acts.
		assertFalse(TelriNorApp.isDebug());
		TestButtons a = Robolectric.buildActivity(TestButtons.class).setup().get();
		item(a, R.id.menu_test);
		assertEquals(Test.class.getName(), next(a));
		item(a, R.id.menu_testbtn);
		assertEquals(TestButtons.class.getName(), next(a));

		// With no active session, the logoff item takes its null-session path.
		Session.setActiveSession(null);
		item(a, R.id.menu_facebooklogoff);
		assertEquals("Active session were null", ShadowToast.getTextOfLatestToast());
		item(a, R.id.menu_facebooklogin);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Facebook Response", shadowOf(d).getTitle());
		assertTrue(shadowOf(d).getMessage().toString().contains("Session is oppend ?:true"));
		item(a, R.id.menu_facebooklogoff);
		assertEquals("Logged off", ShadowToast.getTextOfLatestToast());
		assertFalse(Session.getActiveSession().isOpened());

		// Once the start's cache tasks are done, the flush alone opens a new cache here.
		AsyncTask<Void, Void, Void> after = new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... v) { return null; }
		}.execute();
		Host.waitFor(() -> after.getStatus() == AsyncTask.Status.FINISHED);
		File logo = new File(app().getCacheDir(), "logo/journal");
		// Deleting the journal means its reappearance can only come from the flush opening a new
		// cache.
		logo.delete();
		item(a, R.id.menu_flush_asset_cache);
		assertTrue(Host.waitFor(logo::exists));

		item(a, R.id.menu_update_new);
		// The install intent arrives after background work; peek waits without consuming it.
		assertTrue(Host.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null));
		Intent install = shadowOf(a).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());

		// A stored subscription makes the empty cursor after trashdb proof that the data was
		// wiped.
		TelriNorApp.app.getDB().registerCname(1, "c", "l", "b");
		item(a, R.id.menu_trashdb);
		Cursor c = TelriNorApp.app.getDB().getSubscriptions();
		assertEquals(0, c.getCount());
		c.close();
		assertTrue(a.isFinishing());

		TestButtons b = Robolectric.buildActivity(TestButtons.class).setup().get();
		TelriNorApp.getGeneralSharedPrefs().edit().putString("email", "x@y").putString("token", "t").commit();
		// Logout clears email and token, starts Launch and finishes the screen.
		item(b, R.id.menu_logout);
		assertFalse(TelriNorApp.hasCreds());
		assertEquals(Launch.class.getName(), next(b));
		assertTrue(b.isFinishing());
	}

	/** The Test screen's device table, barcode per format, map button; its API choice applied by the menu. */
	@org.junit.Test
	@SuppressWarnings("unchecked")
	public void testScreen() {
		Test t = Robolectric.buildActivity(Test.class).setup().get();
		Host.settle();
		TableLayout tbl = (TableLayout) t.findViewById(R.id.tablelayout);
		assertEquals(4, tbl.getChildCount());
		// texts joins label and value on separate lines; removing the newlines leaves "Device"
		// followed by the name.
		assertEquals("Device" + TelriNorApp.getDeviceName(), Host.texts(tbl.getChildAt(0)).replace("\n", ""));
		assertEquals("Version" + TelriNorApp.getVersion(), Host.texts(tbl.getChildAt(3)).replace("\n", ""));

		Spinner formats = (Spinner) t.findViewById(R.id.spinner1);
		TextView timing = (TextView) t.findViewById(R.id.middleTextview);
		ArrayAdapter<String> formatNames = (ArrayAdapter<String>) formats.getAdapter();
		assertEquals(11, formatNames.getCount());
		// Counts down so that every setSelection differs from the current choice, including the
		// final return to 0; a Spinner reports only a change.
		for (int i = formatNames.getCount() - 1; i >= 0; i--) {
			formats.setSelection(i);
			Host.settle();
			// The actual text is the failure message, so a mismatch shows what was printed.
			assertTrue(timing.getText().toString(), timing.getText().toString().startsWith(formatNames.getItem(i) + "\n"));
		}
		assertNotNull(((ImageView) t.findViewById(R.id.hiddenimage)).getDrawable());

		Spinner conf = (Spinner) t.findViewById(R.id.spinner_conf);
		conf.setSelection(1);
		Host.settle();
		assertEquals(Test.CONF_FORCEDEMO_URL, TelriNorApp.getGeneralSharedPrefs().getString("confEnforcedAPI", null));
		item(t, R.id.menu_get_updateconf);
		// The menu applies the stored choice asynchronously, hence the wait for APIUrl to change.
		assertTrue(Host.waitFor(() -> Test.CONF_FORCEDEMO_URL.equals(TelriNorApp.APIUrl)));
		conf.setSelection(0);
		Host.settle();
		// Choosing entry 0 removes the preference, and the menu then brings back the default URL.
		assertFalse(TelriNorApp.getGeneralSharedPrefs().contains("confEnforcedAPI"));
		item(t, R.id.menu_get_updateconf);
		assertTrue(Host.waitFor(() -> TelriNorApp.DEFAULT_APIUrl.equals(TelriNorApp.APIUrl)));

		t.findViewById(R.id.maptest).performClick();
		assertEquals(Map.class.getName(), next(t));
	}

	/** TestButtons prints its button's text size, raw and per density. */
	@org.junit.Test
	@Config(qualifiers = "xhdpi")
	public void testButtons() {
		TestButtons a = Robolectric.buildActivity(TestButtons.class).setup().get();
		float px = ((Button) a.findViewById(R.id.button)).getTextSize();
		// xhdpi has a density of 2, so px / 2 is the size in dp, e.g. 28.00 px shown as 14.00.
		assertEquals(String.format("Button text size: %.2f, Button text size / scale: %.2f", px, px / 2f),
			((TextView) a.findViewById(R.id.tv)).getText().toString());
	}
}
