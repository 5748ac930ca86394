/*
 * Covers the entry flow. Launch goes to LoginOrCreate without credentials and to the main view
 * with them. The create and log-in forms store the account, refused submissions store nothing,
 * Facebook sign-in makes an account, and MainView builds four icon tabs. Preferences are cleared
 * before each test. submit drives one form end to end, opened reads the activity that was started,
 * and stored joins the stored account fields.
 */
package com.telrinor.android.fnw.activities;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.facebook.Session;
import com.google.android.gcm.GCMRegistrar;
import com.telrinor.android.fnw.GCMIntentService;
import com.telrinor.android.fnw.Host;
import com.telrinor.android.fnw.R;
import com.telrinor.android.fnw.TelriNorApp;
import com.telrinor.net.sf.zbar.android.CameraActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Start and routing, account creation, log-in, Facebook sign-in, tabbed main view. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	@Before
	public void noCredentials() {
		// Runs before every test, so each Launch starts with no credentials.
		prefs().edit().clear().commit();
	}

	private static SharedPreferences prefs() {
		return TelriNorApp.getGeneralSharedPrefs();
	}

	private static Activity launch() {
		return Host.launch(new Intent(RuntimeEnvironment.getApplication(), Launch.class));
	}

	/** Clicks a LoginOrCreate button, starts the form it asks for, fills its fields in order and submits. */
	@SuppressWarnings("unchecked")
	private static Login submit(Activity loginOrCreate, int button, String... values) throws Exception {
		loginOrCreate.findViewById(button).performClick();
		// The button starts its form for a result; the form's class is read from that intent and
		// built with setup.
		Intent intent = shadowOf(loginOrCreate).getNextStartedActivityForResult().intent;
		Login form = (Login) Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
		for (int i = 0; i < values.length; i++)
			((EditText) form.findViewById(form.fields[i])).setText(values[i]);
		// The toast count is taken before submitting, so the wait can tell a new toast, meaning a
		// refusal, apart from older ones.
		int toasts = ShadowToast.shownToastCount();
		form.findViewById(R.id.submit).performClick();
		// Waits for either outcome, success finishing the form or a refusal showing a toast; the
		// wait's result is left to the callers' own assertions.
		Host.waitFor(() -> form.isFinishing() || ShadowToast.shownToastCount() > toasts);
		return form;
	}

	private static String opened(Activity activity) {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	private static String stored() {
		// Four stored fields joined by spaces; a missing one shows as null, so a store with
		// nothing in it reads "null null null null".
		return prefs().getString("email", null) + " " + prefs().getString("firstname", null) + " " + prefs().getString("birthdate", null) + " " + prefs().getString("authtype", null);
	}

	@Test
	public void launchRoutesOnCredentialsAndRegistersForPush() throws Exception {
		Activity first = launch();
		assertEquals(LoginOrCreate.class, first.getClass());
		// Creating the account stores credentials; the loop then drains every activity started on
		// the application, so later reads see only new starts.
		submit(first, R.id.new_account, "account-route@game.example", "pw", "Lou", "1999-09-09");
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null);

		// With credentials stored, Launch routes straight to the main view.
		assertEquals(TelriNorApp.mainview, launch().getClass());
		// registered appears once push registration has run, and it is false on this first start.
		assertTrue(Host.waitFor(() -> prefs().contains("registered")));
		Intent push;
		while (!GCMIntentService.class.getName().equals((push = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).getComponent().getClassName()));
		// Services are popped until the GCMIntentService start, whose registration_id must match
		// the one GCMRegistrar holds.
		assertEquals(GCMRegistrar.getRegistrationId(RuntimeEnvironment.getApplication()), push.getStringExtra("registration_id"));
		// False means the id is known on the device but not yet sent to the API.
		assertFalse(prefs().getBoolean("registered", true));

		// Next start: the id kept is sent to the API at once.
		launch();
		// On the next launch the kept id is sent, and registered turns true.
		assertTrue(Host.waitFor(() -> prefs().getBoolean("registered", false)));
	}

	@Test
	public void createAccount() throws Exception {
		Activity loginOrCreate = launch();
		Login form = submit(loginOrCreate, R.id.new_account, "account-new@game.example", "secret", "Lou", "1999-09-09");
		assertTrue(form.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		assertEquals(TelriNorApp.mainview.getName(), opened(form));
		assertEquals("account-new@game.example Lou 1999-09-09 INTERNAL", stored());
		assertTrue(TelriNorApp.hasCreds());
		// A newly created account leaves the database at rev 1.
		assertEquals(1, TelriNorApp.app.getDB().getRev());

		// Delivering RESULT_OK back to LoginOrCreate makes it finish too.
		shadowOf(loginOrCreate).receiveResult(form.getIntent(), Activity.RESULT_OK, null);
		assertTrue(loginOrCreate.isFinishing());
	}

	@Test
	public void logIn() throws Exception {
		Login form = submit(launch(), R.id.already_registered, "demo@game.example", "demo1234");
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		assertEquals(TelriNorApp.mainview.getName(), opened(form));
		assertEquals("demo@game.example Camille 1990-04-12 INTERNAL", stored());
		assertEquals("demo-token", prefs().getString("token", null));
		// Logging in to the demo account brings its 2 messages into the database.
		assertEquals(2, TelriNorApp.app.getDB().getMessages().getCount());
	}

	@Test
	public void refusalsShowAMessageAndStoreNothing() throws Exception {
		Activity loginOrCreate = launch();
		// An empty first name is refused on the device with empty_field, and no dialog opens
		// because no request is made.
		Login form = submit(loginOrCreate, R.id.new_account, "account-empty@game.example", "pw", "", "1999-09-09");
		assertEquals(form.getString(R.string.empty_field), ShadowToast.getTextOfLatestToast());
		assertNull("no request", ShadowDialog.getLatestDialog());

		// An address that already has an account is refused by the server, and the form stays
		// open.
		form = submit(loginOrCreate, R.id.new_account, "demo@game.example", "pw", "Lou", "1999-09-09");
		assertEquals("Cette adresse e-mail a déjà un compte.", ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());

		form = submit(loginOrCreate, R.id.already_registered, "demo@game.example", "wrong");
		assertEquals("E-mail ou mot de passe incorrect.", ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());
		// After all three refusals none of the four fields is stored.
		assertEquals("null null null null", stored());
		assertFalse(TelriNorApp.hasCreds());
	}

	@Test
	public void facebookSignIn() throws Exception {
		Activity loginOrCreate = launch();
		loginOrCreate.findViewById(R.id.fbAuthButton).performClick();
		// LoginOrCreate finishes only once the sign-in completes, so the test polls for it.
		assertTrue(Host.waitFor(loginOrCreate::isFinishing));
		assertEquals(TelriNorApp.mainview.getName(), opened(loginOrCreate));
		// The stand-in server names the account it makes after the fbtoken it was sent.
		String fbtoken = Session.getActiveSession().getAccessToken();
		assertEquals("fb" + Integer.toHexString(fbtoken.hashCode()) + "@facebook.example Facebook  FACEBOOK", stored());
		assertTrue(TelriNorApp.hasCreds());
	}

	@Test
	public void mainViewHasFourIconTabsInboxFirst() {
		Activity main = Robolectric.buildActivity(MainView.class).setup().get();
		TabHost tabs = main.findViewById(R.id.tabhost);
		// Each tab's text is an icon string, one per line, in the order camera, gift, map marker,
		// user.
		assertEquals(main.getString(R.string.icon_camera) + "\n" + main.getString(R.string.icon_gift) + "\n" + main.getString(R.string.icon_map_marker) + "\n"
				+ main.getString(R.string.icon_user) + "\n", Host.texts(tabs));
		// The tab labels use the very typeface instance TelriNorApp returns.
		assertSame(TelriNorApp.getAwesomeTypeFace(), ((TextView) tabs.findViewById(R.id.tabsText)).getTypeface());
		// The gift tab is the current one, so the inbox is shown first.
		assertEquals(main.getString(R.string.icon_gift), tabs.getCurrentTabTag());
		// Parallel arrays: the tab tagged with icons[i] must open screens[i].
		int[] icons = {R.string.icon_camera, R.string.icon_gift, R.string.icon_map_marker, R.string.icon_user};
		Class<?>[] screens = {CameraActivity.class, Inbox.class, POSList.class, Profile.class};
		for (int i = 0; i < 4; i++)
			assertEquals(screens[i].getName(), shadowOf(shadowOf(tabs).getSpecByTag(main.getString(icons[i]))).getContentAsIntent().getComponent().getClassName());
		// The tabs' activities are run by the screen's LocalActivityManager.
		assertTrue(ReflectionHelpers.getField(tabs, "mLocalActivityManager") instanceof LocalActivityManager);
	}
}
