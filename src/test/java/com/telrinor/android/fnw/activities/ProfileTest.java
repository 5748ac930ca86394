/*
 * Drives the profile screen end to end under Robolectric. An account is created through Create,
 * and clients and flash results are written straight into the local database. Profile is then
 * opened from the inbox, and its subscription rows, statistics, account details, settings and
 * sign-off are checked. count lets the test watch the sync queue and the client table empty.
 * forget clears the general preferences after each test so credentials and settings never leak
 * into the next one. The second test puts credentials into preferences directly and opens Profile
 * with nothing else stored.
 */
package com.telrinor.android.fnw.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import com.telrinor.android.fnw.Host;
import com.telrinor.android.fnw.R;
import com.telrinor.android.fnw.TelriNorApp;
import com.telrinor.android.fnw.databases.DBMain;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	/**
	 * Returns how many rows the named table holds by running a full SELECT on the app's readable
	 * database. The cursor is closed before returning, because waitFor polls this many times. The
	 * table name is concatenated into the SQL, so only the fixed names used in these tests belong
	 * here.
	 */
	static int count(String table) {
		Cursor c = TelriNorApp.app.getDB().getReadableDatabase().rawQuery("SELECT * FROM " + table, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/**
	 * Runs after every test; commit writes synchronously, so the cleared credentials are gone
	 * before the next test starts.
	 */
	@After
	public void forget() {
		TelriNorApp.getGeneralSharedPrefs().edit().clear().commit();
	}

	@Test
	public void profile() {
		// A new account through the Create screen, then what two flashes leave in the DB (CameraActivity).
		Activity create = Host.launch(new Intent(RuntimeEnvironment.getApplication(), Create.class));
		// nanoTime makes the address unique on every run, so the server never refuses the new
		// account as an address that already has one.
		String email = "profile" + System.nanoTime() + "@game.example";
		// Parallel arrays: values[i] is typed into the field whose id is ids[i].
		int[] ids = {R.id.email, R.id.password, R.id.firstname, R.id.birthdate};
		String[] values = {email, "pw", "Lou", "1991-02-03"};
		for (int i = 0; i < ids.length; i++)
			((EditText) create.findViewById(ids[i])).setText(values[i]);
		create.findViewById(R.id.submit).performClick();
		// The next activity is started only once the submitted account is accepted, so waitFor
		// polls for it rather than reading it at once.
		assertTrue(Host.waitFor(() -> shadowOf(create).peekNextStartedActivity() != null));
		Activity inbox = Host.launch(shadowOf(create).getNextStartedActivity());
		DBMain db = TelriNorApp.app.getDB();
		// Two clients are registered, and the subscription list is expected to show one row for
		// each; Boulangerie Saint-Jean is expected as row 0.
		db.registerCname(2, "Boulangerie Saint-Jean", "d4a017", "f5deb3");
		db.registerCname(1, "Café des Terreaux", "c0392b", "e67e22");
		// Four flash results, three of them won; the profile should show 4 flashes, 3 wins and 3 /
		// 4 = 75%.
		for (boolean won : new boolean[] {true, true, true, false})
			db.incrementFlashStats(won);

		inbox.findViewById(R.id.profile).performClick();
		// Pops the intent the profile button started, which must name Profile.
		Intent toProfile = shadowOf(inbox).getNextStartedActivity();
		assertEquals(Profile.class.getName(), toProfile.getComponent().getClassName());
		// setup takes the screen through create, start and resume before its views are read.
		ActivityController<Profile> ctl = Robolectric.buildActivity(Profile.class, toProfile).setup();
		Profile p = ctl.get();
		Host.settle();
		TableLayout subs = (TableLayout) p.findViewById(R.id.subscriptionlist);
		assertEquals(2, subs.getChildCount());
		assertEquals("Boulangerie Saint-Jean\n", Host.texts(subs.getChildAt(0)));
		// The three stat views' texts joined, each ending in a newline: total flashes, wins, then
		// the win ratio.
		assertEquals("4\n3\n75%\n", Host.texts(p.findViewById(R.id.stat1)) + Host.texts(p.findViewById(R.id.stat2)) + Host.texts(p.findViewById(R.id.stat3)));
		String you = Host.texts(p.findViewById(R.id.you_stats));
		assertTrue(you, you.contains("Lou") && you.contains(email) && you.contains(p.getString(R.string.auth_by_password)));
		TextView edit = (TextView) p.findViewById(R.id.you_edit_profile);
		assertEquals(View.VISIBLE, edit.getVisibility());
		assertEquals("Modifier mon profil", edit.getText().toString());
		// The edit link's first URLSpan must end with the account's address as its email
		// parameter.
		assertTrue(((Spanned) edit.getText()).getSpans(0, 1, URLSpan.class)[0].getURL().endsWith("email=" + email));

		// Toggling a row queues updateSub; pausing pushes it; the server's SYNC gives it back.
		subs.getChildAt(1).performClick();
		// Clicking row 1 toggles that client's subscription, and the change waits as exactly one
		// row in tosync rather than being sent at once.
		assertEquals(1, count("tosync"));
		ctl.pause();
		// The queue is pushed asynchronously after pause, so the test polls until tosync is empty.
		assertTrue(Host.waitFor(() -> count("tosync") == 0));
		TelriNorApp.app.refreshAccountInfo();
		// After the account refresh, table c holds one client, and its subs value of 0 shows the
		// toggle took effect.
		assertTrue(Host.waitFor(() -> count("c") == 1));
		Cursor c = db.getSubscriptions();
		assertEquals(0, c.getInt(c.getColumnIndex("subs")));
		c.close();
		// Resumed again so that the settings below are changed on a live screen.
		ctl.resume();

		// Settings
		Spinner interval = (Spinner) p.findViewById(R.id.spinner_notification_interval);
		// Spinner position 4 is expected to be stored as 7 in notifyInterval; settle lets the
		// selection listener run first.
		interval.setSelection(4);
		Host.settle();
		((CheckBox) p.findViewById(R.id.notification_with_widget)).performClick();
		((CheckBox) p.findViewById(R.id.welcome_message)).performClick();
		SharedPreferences sp = TelriNorApp.getGeneralSharedPrefs();
		// The settings are already in the general preferences right after the clicks, without any
		// save step.
		assertEquals(7, sp.getInt("notifyInterval", 0));
		assertTrue(sp.getBoolean("notifyWithWidgets", false));
		assertFalse(sp.getBoolean("show_welcome", true));

		// Sign-off: asks, pushes (the request saved, then dropped on ok), forgets the account, back to Launch.
		List<String> saved = new ArrayList<String>();
		// Records every value written under savedPayload, in order, so both the saved request and
		// its later clearing can be seen.
		SharedPreferences.OnSharedPreferenceChangeListener l = (prefs, key) -> {
			if ("savedPayload".equals(key))
				saved.add(prefs.getString(key, ""));
		};
		// Registered before the click and sign-off so that the first write is not missed.
		sp.registerOnSharedPreferenceChangeListener(l);
		// Toggling row 0 leaves a pending updateSub request for the sign-off to push.
		subs.getChildAt(0).performClick();
		p.findViewById(R.id.signoff).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Confirms the sign-off question with the dialog's positive button.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.settle();
		assertFalse(TelriNorApp.hasCreds());
		assertEquals(Launch.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
		assertTrue(p.isFinishing());
		// Exactly two writes are expected: the pending request, carrying updateSub and the
		// account's address, then an empty string once it is dropped.
		assertTrue(Host.waitFor(() -> saved.size() == 2));
		assertTrue(saved.get(0), saved.get(0).contains("updateSub") && saved.get(0).contains(email));
		assertEquals("", saved.get(1));
		// Signing off also empties table c.
		assertEquals(0, count("c"));
	}

	/** A Facebook account with no subscription and no flash yet. */
	@Test
	public void emptyFacebookProfile() {
		// Credentials placed straight into preferences let Profile open with no account creation;
		// authtype selects the Facebook account path.
		TelriNorApp.getGeneralSharedPrefs().edit().putString("email", "fb@facebook.example").putString("token", "t")
			.putString("authtype", TelriNorApp.AUTH_FACEBOOK).commit();
		Profile p = Robolectric.buildActivity(Profile.class).setup().get();
		assertEquals(View.GONE, p.findViewById(R.id.subscriptionlist).getVisibility());
		assertEquals(View.VISIBLE, p.findViewById(R.id.no_subsciption).getVisibility());
		// With zero flashes and zero wins, the ratio is expected to read 100%.
		assertEquals("0\n0\n100%\n", Host.texts(p.findViewById(R.id.stat1)) + Host.texts(p.findViewById(R.id.stat2)) + Host.texts(p.findViewById(R.id.stat3)));
		assertTrue(Host.texts(p.findViewById(R.id.you_stats)).contains(p.getString(R.string.auth_by_facebook)));
		// A Facebook account gets no edit-profile link, and the view with id Test is hidden as
		// well.
		assertEquals(View.GONE, p.findViewById(R.id.you_edit_profile).getVisibility());
		assertEquals(View.GONE, p.findViewById(R.id.Test).getVisibility());
	}
}
