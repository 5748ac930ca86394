/*
 * Robolectric tests of the update flow. AsyncUpdateCheck compares the installed build with the one
 * served and posts a notification whose intent opens Update; Update downloads the package and
 * hands it to the installer. The update state carried in API answers is turned into dialogs by
 * HttpParserCallback.parsePayload: a recommended update is shown at most once a day, tracked by
 * the lastUpdateWarning pref, and a mandatory one each time. The prefs are cleared before each
 * test, since they live in a static that outlives it.
 */
package com.telrinor.android.fnw.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.DialogInterface;
import android.view.View;

import com.telrinor.android.fnw.Host;
import com.telrinor.android.fnw.R;
import com.telrinor.android.fnw.TelriNorApp;
import com.telrinor.android.fnw.activities.Launch;
import com.telrinor.android.fnw.activities.Update;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	final NotificationManager nm = (NotificationManager) TelriNorApp.app.getSystemService(Context.NOTIFICATION_SERVICE);

	@Before
	public void freshPrefs() {
		TelriNorApp.getGeneralSharedPrefs().edit().clear().commit();
	}

	@Test
	public void notificationDownloadsTheApkForTheInstaller() throws Exception {
		new AsyncUpdateCheck(TelriNorApp.app).execute();
		// A newer build is served, so exactly one notification is posted; its content intent is
		// then replayed to open Update.
		assertTrue(Host.waitFor(() -> shadowOf(nm).size() == 1));
		Intent open = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
		Activity update = Robolectric.buildActivity(Update.class, open).setup().get();
		// The progress dialog is taken while the download runs, so its final state can be checked
		// after Update finishes.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(Host.waitFor(update::isFinishing));
		Intent install = shadowOf(update).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// data.json's build size
		assertEquals(65536, new File(install.getData().getPath()).length());
		// Max and progress both equal the file size, so the bar ends full; the dialog is dismissed
		// by then.
		assertEquals(65536, progress.getMax());
		assertEquals(65536, progress.getProgress());
		assertFalse(progress.isShowing());
	}

	@Test
	public void upToDateGetsAToastAndNoNotification() throws Exception {
		// The build the stand-in serves (data.json) is the one installed.
		ToolsTest.setStatic(TelriNorApp.class, "mBuild", "20250301-090000-305419896");
		try {
			new AsyncUpdateCheck(TelriNorApp.app).execute();
			// Opened with the update extra, Update shows the check's result as a toast and
			// finishes without starting the installer.
			Activity update = Robolectric.buildActivity(Update.class, new Intent().putExtra("update", true)).setup().get();
			assertTrue(Host.waitFor(update::isFinishing));
			assertEquals("Il semble que vous ayez la derniere version", ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(update).getNextStartedActivity());
			assertEquals(0, shadowOf(nm).size());
		} finally {
			ToolsTest.setStatic(TelriNorApp.class, "mBuild", null);
		}
	}

	@Test
	public void olderAppIsAskedToUpdate() throws Exception {
		// Below data.json's versions.recommended: the API server's answers carry the update state.
		shadowOf(TelriNorApp.app.getPackageManager()).getInternalMutablePackageInfo(TelriNorApp.app.getPackageName()).versionCode = 0;
		ToolsTest.setStatic(TelriNorApp.class, "mVerCode", null);
		// A stored email and token make Launch go on to API calls whose answers carry the update
		// state.
		TelriNorApp.getGeneralSharedPrefs().edit().putString("email", "demo@game.example").putString("token", "demo-token").commit();
		try {
			Host.launch(new Intent(TelriNorApp.app, Launch.class));
			String title = TelriNorApp.app.getString(R.string.update_recommended_title);
			assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
					&& title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString())));
		} finally {
			ToolsTest.setStatic(TelriNorApp.class, "mVerCode", null);
		}
	}

	@Test
	public void recommendedOnceADayMandatoryEachTime() throws Exception {
		// The Update screen is open while the dialogs show; the store button finishes it at the
		// end.
		Activity screen = Robolectric.buildActivity(Update.class).setup().get();
		JSONObject recommended = new JSONObject("{update: {state: RECOMMENDED}}");
		JSONObject mandatory = new JSONObject("{update: {state: MANDATORY}}");
		SharedPreferences sp = TelriNorApp.getGeneralSharedPrefs();
		HttpParserCallback.parsePayload(recommended);
		HttpParserCallback.parsePayload(recommended);
		// The second recommended answer within the same day shows no dialog, so only one has been
		// shown.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		// The last warning is moved back 86401 s, just over a day, so the next recommended answer
		// shows a dialog again (2 in total).
		sp.edit().putInt("lastUpdateWarning", TelriNorApp.getEpoch() - 24 * 60 * 60 - 1).commit();
		HttpParserCallback.parsePayload(recommended);
		assertEquals(2, ShadowDialog.getShownDialogs().size());
		HttpParserCallback.parsePayload(mandatory);
		HttpParserCallback.parsePayload(mandatory);
		// A mandatory answer shows a dialog each time: two more, 4 in total.
		assertEquals(4, ShadowDialog.getShownDialogs().size());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The mandatory dialog can't be cancelled, and its negative button is hidden.
		assertFalse(shadowOf(dialog).isCancelable());
		assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		// The positive button opens the store page of the app's package, removes lastUpdateWarning
		// and finishes the screen.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
		Intent store = shadowOf(TelriNorApp.app).getNextStartedActivity();
		assertEquals("market://details?id=com.telrinor.android.fnw", store.getDataString());
		assertFalse(sp.contains("lastUpdateWarning"));
		assertTrue(screen.isFinishing());
	}
}
