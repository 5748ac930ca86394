/*
 * Robolectric tests that drive GCMIntentService with push intents. They check notifications, the
 * local database revision, the account record in stubserver.StubServer, the 1x1 widget and
 * launcher badges. deliver builds and starts the service, then waits for it to stop itself. push
 * builds a RECEIVE intent from key and value pairs. server reads one account from StubServer's
 * private static accounts map by reflection.
 */
package com.telrinor.android.fnw;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.qs.samsungbadger.Badge;
import com.telrinor.android.fnw.activities.Inbox;
import com.telrinor.android.fnw.activities.Launch;
import com.telrinor.android.fnw.widgets.Widget1x1;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.FutureTask;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Push messages through GCMIntentService, and the widget and badges. */
@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {
	/** The push service hands an intent to the app's service, which handles it on its own thread. */
	static void deliver(Intent intent) {
		// The service works on its own thread, so the test polls until it stops itself instead of
		// asserting at once; a false from Host.waitFor fails here.
		GCMIntentService s = Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1).get();
		assertTrue(Host.waitFor(() -> shadowOf(s).isStoppedBySelf()));
	}

	static Intent push(String... kv) {
		Intent i = new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(TelriNorApp.app, GCMIntentService.class);
		// kv is read in pairs, key then value; an odd count throws at the last key.
		for (int k = 0; k < kv.length; k += 2)
			i.putExtra(kv[k], kv[k + 1]);
		return i;
	}

	static ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) TelriNorApp.app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/** The account as the stand-in server keeps it. */
	@SuppressWarnings("unchecked")
	static JSONObject server(String email) throws Exception {
		Field f = Class.forName("stubserver.StubServer").getDeclaredField("accounts");
		// accounts is private, hence setAccessible; get(null) works because the field is static.
		f.setAccessible(true);
		return ((Map<String, JSONObject>) f.get(null)).get(email);
	}

	@Test
	public void push() throws Exception {
		String email = SyncTest.account("CAFE1");
		// Launching with an account starts registration; started service intents are drained until
		// one carries registration_id, which is then delivered to the service as the push reply.
		Robolectric.buildActivity(Launch.class).setup();
		final Intent[] reg = new Intent[1];
		assertTrue(Host.waitFor(() -> {
			for (Intent i; (i = shadowOf(TelriNorApp.app).getNextStartedService()) != null; )
				if (i.hasExtra("registration_id"))
					reg[0] = i;
			return reg[0] != null;
		}));
		deliver(reg[0]);
		String regId = reg[0].getStringExtra("registration_id");
		JSONObject regids = server(email).getJSONObject("regids");
		assertTrue(Host.waitFor(() -> regids.has(regId)));
		// The server records the id with its debug flag false.
		assertFalse(regids.getBoolean(regId));
		deliver(push("action", "unread_notif", "unread", "2"));
		Notification n = notifications().getNotification(1);
		// Notification id 1 is the unread notice, and tapping it opens Launch.
		assertEquals("Nouvelles cartes", shadowOf(n).getContentTitle());
		assertEquals(Launch.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		deliver(push("action", "ping"));
		// A ping push leads to a sync; the test waits for the database revision to reach 2.
		assertTrue(Host.waitFor(() -> TelriNorApp.app.getDB().getRev() == 2));
		deliver(push("action", "checkupdate"));
		deliver(push("title", "Soldes", "text", "Venez vite"));
		// Host.settle lets the background work of the pushes finish before the notifications are
		// counted.
		Host.settle();
		assertEquals(2, notifications().size());
		// An intent carrying unregistered makes the server drop the id from its record.
		deliver(new Intent().setClass(TelriNorApp.app, GCMIntentService.class).putExtra("unregistered", regId));
		assertTrue(Host.waitFor(() -> !regids.has(regId)));
	}

	@Test
	public void unreadNotificationRules() throws Exception {
		SharedPreferences sp = TelriNorApp.getGeneralSharedPrefs();
		Intent unread = push("action", "unread_notif", "unread", "3");
		deliver(unread);
		assertNotNull(notifications().getNotification(1));
		// Default interval: one a day (less an hour).
		NotificationManager nm = (NotificationManager) TelriNorApp.app.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
		// Repeated at once: still within the default interval, so nothing is posted.
		deliver(unread);
		assertEquals(0, notifications().size());
		// The last notice is moved to 23 h 1 min ago, just past the 23 h minimum, so the next push
		// notifies.
		sp.edit().putLong("lastUnreadNotification", System.currentTimeMillis() - 23 * 3600 * 1000 - 60000).commit();
		deliver(unread);
		assertEquals(1, notifications().size());
		nm.cancelAll();
		// notifyInterval 3 with the last notice 2 days ago is still within the interval, so
		// nothing is posted.
		sp.edit().putInt("notifyInterval", 3).putLong("lastUnreadNotification", System.currentTimeMillis() - 2 * 86400 * 1000).commit();
		deliver(unread);
		assertEquals(0, notifications().size());
		// resetLastNotif makes the push notify despite the interval.
		deliver(push("action", "unread_notif", "unread", "3", "resetLastNotif", "true"));
		assertEquals(1, notifications().size());
		// No unread card left: the notification goes.
		deliver(push("action", "unread_notif", "unread", "0"));
		assertEquals(0, notifications().size());
		// Interval 0: every time, however recent the last one.
		sp.edit().putInt("notifyInterval", 0).commit();
		deliver(unread);
		assertEquals(1, notifications().size());
		nm.cancelAll();
		// notifyInterval -1 posts nothing, even with no previous notice stored.
		sp.edit().putInt("notifyInterval", -1).remove("lastUnreadNotification").commit();
		deliver(unread);
		assertEquals(0, notifications().size());
		// A widget on the home screen shows the count instead, unless asked for both.
		sp.edit().putInt("notifyInterval", 0).commit();
		AppWidgetManager awm = AppWidgetManager.getInstance(TelriNorApp.app);
		int id = shadowOf(awm).createWidget(Widget1x1.class, R.layout.widget_1x1);
		// With a widget placed and notifyInterval 0, the count 5 goes to the widget and no
		// notification is posted.
		deliver(push("action", "unread_notif", "unread", "5"));
		assertEquals("5", ((TextView) shadowOf(awm).getViewFor(id).findViewById(R.id.counter)).getText().toString());
		assertEquals(0, notifications().size());
		// notifyWithWidgets brings the notification back beside the widget.
		sp.edit().putBoolean("notifyWithWidgets", true).commit();
		deliver(unread);
		assertEquals(1, notifications().size());
	}

	@Test
	public void widgetAndBadges() throws Exception {
		AppWidgetManager awm = AppWidgetManager.getInstance(TelriNorApp.app);
		int id = shadowOf(awm).createWidget(Widget1x1.class, R.layout.widget_1x1);
		View widget = shadowOf(awm).getViewFor(id);
		TextView counter = (TextView) widget.findViewById(R.id.counter);
		// A freshly placed widget with no unread messages hides its counter.
		assertEquals(View.GONE, counter.getVisibility());
		TelriNorApp.updateWidgets(0);
		// 0 is drawn first so 4 is a change; the call is expected to return 1 with one widget
		// placed.
		assertEquals(1, TelriNorApp.updateWidgets(4));
		assertEquals(View.VISIBLE, counter.getVisibility());
		assertEquals("4", counter.getText().toString());
		// The badge is set asynchronously, so the test polls until it reads 4.
		assertTrue(Host.waitFor(() -> Badge.getBadge(TelriNorApp.app).mBadgeCount == 4));
		// The launchers' broadcasts follow in the same task: let it end.
		FutureTask<Void> sent = new FutureTask<Void>(() -> null);
		// SERIAL_EXECUTOR runs tasks in order, so once this empty task completes, the earlier
		// badge task has ended and its broadcasts are sent.
		AsyncTask.SERIAL_EXECUTOR.execute(sent);
		sent.get();
		Intent apex = null, sony = null;
		for (Intent i : shadowOf(TelriNorApp.app).getBroadcastIntents()) {
			if ("com.anddoes.launcher.COUNTER_CHANGED".equals(i.getAction()))
				apex = i;
			if ("com.sonyericsson.home.action.UPDATE_BADGE".equals(i.getAction()))
				sony = i;
		}
		// Both launcher broadcasts carry the count, one as an int extra and one as a string.
		assertEquals(4, apex.getIntExtra("count", -1));
		assertEquals("4", sony.getStringExtra("com.sonyericsson.home.intent.extra.badge.MESSAGE"));
		// The click fires the widget's PendingIntent, which starts Inbox.
		widget.findViewById(R.id.widget_frame_layout).performClick();
		assertEquals(Inbox.class.getName(), shadowOf(TelriNorApp.app).getNextStartedActivity().getComponent().getClassName());
		// Going back to 0 hides the counter again.
		TelriNorApp.updateWidgets(0);
		assertEquals(View.GONE, counter.getVisibility());
	}
}
