/*
 * Exercises sync end to end: accounts are created and flashed through real AsyncHttpQuery calls,
 * the local DBMain is driven by ping and pushUpdates2API, and results are checked both in SQLite
 * and by asking the server with SYNC. The tosync table holds local changes waiting to be sent; a
 * batch number claims rows while a push is in flight, and DBMain's rev follows the server's
 * revision. All tests share TelriNorApp.app and its preferences, so the credentials account stores
 * are what later pings and pushes send.
 */
package com.telrinor.android.fnw;

import android.app.Activity;
import android.database.Cursor;

import com.telrinor.android.fnw.activities.Create;
import com.telrinor.android.fnw.activities.Launch;
import com.telrinor.android.fnw.databases.DBMain;
import com.telrinor.android.fnw.tools.API;
import com.telrinor.android.fnw.tools.AsyncHttpQuery;
import com.telrinor.android.fnw.tools.CallResponse;
import com.telrinor.android.fnw.tools.HttpCallback;
import com.telrinor.android.fnw.tools.HttpParserCallback;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Sync with the server (pushUpdates2API, ping, refreshAccountInfo), DBMain's queue and queries, parsePayload. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
	/** An answer of the stand-in API server. */
	static JSONObject call(String action, Object... kv) throws Exception {
		// kv alternates names and values, so an odd length throws ArrayIndexOutOfBoundsException
		// and every name must be a String.
		JSONObject p = API.getBasicPayload().put("action", action);
		for (int i = 0; i < kv.length; i += 2)
			p.put((String) kv[i], kv[i + 1]);
		// A one-slot array lets the anonymous callback hand the answer back; waitFor then polls
		// the slot.
		final CallResponse[] r = new CallResponse[1];
		new AsyncHttpQuery(p, new HttpCallback() {
			public void onResponse(CallResponse c) { r[0] = c; }
			public void finishBackground(CallResponse c) {}
		}).execute();
		assertTrue(Host.waitFor(() -> r[0] != null));
		return r[0].response;
	}

	/** A new account, stored as Login stores one, that has flashed these codes. */
	public static String account(String... codes) throws Exception {
		// nanoTime gives each call a new address, so CREATE never meets an account made by an
		// earlier test.
		String email = "u" + System.nanoTime() + "@test.example";
		JSONObject r = call("CREATE", "email", email, "password", "pw", "firstname", "Al", "birthdate", "1990-01-01");
		// commit writes synchronously, so the very next call already carries the new token.
		TelriNorApp.getGeneralSharedPrefs().edit().putString("email", email).putString("token", r.getString("token")).putString("authtype", TelriNorApp.AUTH_INTERNAL).commit();
		for (String code : codes)
			call("FLASH", "qrcontent", "https://fnw.bz/" + code, "geoloc", new JSONObject().put("lat", 45.765).put("long", 4.831));
		return email;
	}

	static DBMain db() {
		return TelriNorApp.app.getDB();
	}

	/**
	 * Joins the first column of every row with spaces; no rows gives "", which several assertions
	 * compare against.
	 */
	static String column(String sql) {
		Cursor c = db().getReadableDatabase().rawQuery(sql, null);
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext())
			sb.append(c.getString(0)).append(' ');
		c.close();
		return sb.toString().trim();
	}

	/** The server's read flags, in mid order. */
	static String serverRead() throws Exception {
		// For example "1 0" when only the first message has been read.
		return call("SYNC").getJSONObject("messages").getJSONArray("read").join(" ");
	}

	@Test
	public void sync() throws Exception {
		account("CAFE1");
		TelriNorApp.app.ping();
		// One flash leaves two messages on the server at rev 2; waiting for rev 2 shows ping
		// pulled them both.
		assertTrue(Host.waitFor(() -> db().getRev() == 2));
		String[] mids = column("SELECT _id FROM message ORDER BY _id").split(" ");
		assertEquals(2, mids.length);
		db().markMessageRead(Integer.parseInt(mids[0]), 1);
		TelriNorApp.app.pushUpdates2API();
		// Waiting for an empty queue, then settling, lets any follow-up from the push land before
		// rev 3 is checked.
		assertTrue(Host.waitFor(() -> !db().hasPendingUpdates()));
		Host.settle();
		assertEquals(3, db().getRev());
		assertEquals("1 0", serverRead());
		// The account changed elsewhere: the next push finds the revs apart and syncs.
		call("FLASH", "qrcontent", "https://fnw.bz/PAIN2", "geoloc", new JSONObject().put("lat", 45.765).put("long", 4.831));
		db().markMessageRead(Integer.parseInt(mids[1]), 1);
		TelriNorApp.app.pushUpdates2API();
		// Waiting for 5 rather than 4 checks that both the outside FLASH and this push reached the
		// local copy, bringing in the third message.
		assertTrue(Host.waitFor(() -> db().getRev() == 5));
		assertEquals(3, column("SELECT _id FROM message").split(" ").length);
	}

	@Test
	public void pushFailuresAndSavedPayload() throws Exception {
		account("CAFE1");
		TelriNorApp.app.ping();
		assertTrue(Host.waitFor(() -> db().getRev() == 2));
		String[] mids = column("SELECT _id FROM message ORDER BY _id").split(" ");
		db().markMessageRead(Integer.parseInt(mids[0]), 1);
		// The finally restores DEFAULT_APIUrl, so a failed assertion cannot leave later tests
		// pointed at these URLs.
		try {
			// An answer that is not "ok" releases the batch.
			TelriNorApp.APIUrl = "https://demo.updates.example/check.php?";
			TelriNorApp.app.pushUpdates2API();
			// "lock IS NULL" reads 1 once the row is released; column returns "1" for the single
			// queued row.
			assertTrue(Host.waitFor(() -> "1".equals(column("SELECT lock IS NULL FROM tosync"))));
			// A transport error releases it too, and the saved payload stays for later.
			TelriNorApp.APIUrl = "https://api.game.example/missing";
			TelriNorApp.app.pushUpdates2API(true);
			// Read right after the call returns: the row is already claimed before the transport
			// error releases it.
			assertEquals("0", column("SELECT lock IS NULL FROM tosync"));
			assertTrue(Host.waitFor(() -> "1".equals(column("SELECT lock IS NULL FROM tosync"))));
			assertNotEquals("", TelriNorApp.getGeneralSharedPrefs().getString("savedPayload", ""));
		} finally {
			TelriNorApp.APIUrl = TelriNorApp.DEFAULT_APIUrl;
		}
		// The saved payload goes first and is dropped on "ok"; rows queued since are kept and follow.
		db().markMessageRead(Integer.parseInt(mids[1]), 1);
		TelriNorApp.app.pushUpdates2API();
		assertTrue(Host.waitFor(() -> "".equals(TelriNorApp.getGeneralSharedPrefs().getString("savedPayload", ""))));
		assertEquals("1 0", serverRead());
		// Both rows stay queued, the first mark and the second, because only the saved copy was
		// sent.
		assertEquals(2, column("SELECT _id FROM tosync").split(" ").length);
		TelriNorApp.app.pushUpdates2API();
		assertTrue(Host.waitFor(() -> !db().hasPendingUpdates()));
		assertEquals("1 1", serverRead());
		// The replay moved the server's rev on unseen: a SYNC follows.
		assertTrue(Host.waitFor(() -> db().getRev() == 4));
	}

	@Test
	public void badTokenLogsOff() throws Exception {
		TelriNorApp.getGeneralSharedPrefs().edit().putString("email", "demo@game.example").putString("token", "stale").commit();
		db().getRev(); // the database is there
		TelriNorApp.app.ping();
		assertTrue(Host.waitFor(() -> !TelriNorApp.hasCreds()));
		// Logging off also deletes the database file.
		assertFalse(TelriNorApp.app.getDatabasePath("main.db").exists());
		// With no screen open, Launch is started from the application itself.
		assertEquals(Launch.class.getName(), shadowOf(TelriNorApp.app).getNextStartedActivity().getComponent().getClassName());
		// With a screen open, Launch comes from it and the screen closes.
		TelriNorApp.getGeneralSharedPrefs().edit().putString("email", "demo@game.example").putString("token", "stale").commit();
		// Create stands open as the current screen, so the second logoff has an activity to start
		// Launch from.
		Activity open = Robolectric.buildActivity(Create.class).setup().get();
		TelriNorApp.app.ping();
		assertTrue(Host.waitFor(() -> !TelriNorApp.hasCreds()));
		assertTrue(open.isFinishing());
		assertEquals(Launch.class.getName(), shadowOf(open).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void pendingQueue() throws Exception {
		DBMain db = db();
		db.registerCname(7, "C", "", "");
		db.updateSubscription(7, false);
		db.updateSubscription(7, true);
		// Two choices for client 7 collapse into one queued row carrying the latest value, sent as
		// the string "true".
		assertEquals("[{\"action\":\"updateSub\",\"cid\":7,\"value\":\"true\"}]", db.getPendingUpdates(5).toString());
		// The queued row is part of batch 5 now: a new choice gets its own row and outlives the batch.
		db.updateSubscription(7, false);
		// Deleting batch 5 removes only its own row; the later "false" row was never claimed, so
		// batch 6 can take it.
		db.deletePendingUpdates(5);
		assertEquals("false", db.getPendingUpdates(6).getJSONObject(0).getString("value"));
		// Releasing batch 6 unclaims its row, so batch 8 picks the same row up again.
		db.releasePendingUpdates(6);
		assertEquals(1, db.getPendingUpdates(8).length());
		db.registerCname(7, "C", "", "");
		assertFalse(db.hasPendingUpdates());
		db.markMessageUsed(3, 2);
		// Marking a message used queues a markAsRedeemed action for that mid.
		JSONObject redeemed = db.getPendingUpdates(9).getJSONObject(0);
		assertEquals("markAsRedeemed", redeemed.getString("action"));
		assertEquals(3, redeemed.getInt("mid"));
	}

	@Test
	public void messageQueries() throws Exception {
		DBMain db = db();
		db.registerCname(1, "C", "", "");
		// Each row is {mid, cid, ttl}; mid 6 belongs to client 9, which was never registered.
		int[][] rows = { {1, 1, 100}, {2, 1, 50}, {3, 1, 0}, {4, 1, 1000}, {5, 1, 1000}, {6, 9, 100}, {7, 1, 30} };
		for (int[] r : rows)
			db.insertMessage(r[1], new JSONObject().put("mid", r[0]).put("v", 1).put("ttl", r[2]), DBMain.MessageType.FLASHRES, 0, null, null, null);
		db.markMessageRead(2, 1);
		int now = TelriNorApp.getEpoch();
		db.getWritableDatabase().execSQL("UPDATE message SET used=? WHERE _id=4", new Object[] {now - 61});
		db.getWritableDatabase().execSQL("UPDATE message SET redeemed=? WHERE _id=5", new Object[] {now - 1801});
		// Listed: unexpired, not used a minute ago, not redeemed half an hour ago, with a client;
		// unread first, then the sooner timeout.
		Cursor c = db.getMessages();
		StringBuilder ids = new StringBuilder();
		// Reads the current row before moving, so this relies on getMessages returning a cursor
		// already on its first row.
		for (boolean more = c.getCount() > 0; more; more = c.moveToNext())
			ids.append(c.getInt(0));
		c.close();
		// Worked through: 3 has ttl 0, 4 was used 61 s ago, 5 redeemed 1801 s ago, 6 has no
		// client; 7 (ttl 30) precedes 1 (ttl 100), and read 2 comes last.
		assertEquals("712", ids.toString());
		// The unread count looks at read and expiry only.
		assertEquals(5, db.getUnreadCount());
		assertNull(db.getMessage(6));
		assertEquals("C", db.getMessage(7).cname);
	}

	@Test
	public void parsePayloadSections() throws Exception {
		DBMain db = db();
		// org.json accepts this relaxed syntax; flash_won 4 plus flash_lost 1 gives the total of
		// 5.
		HttpParserCallback.parsePayload(new JSONObject("{rev:7,vars:{variable:['flash_won','flash_lost'],svalue:['',''],ivalue:[4,1]}}"));
		assertEquals(7, db.getRev());
		assertEquals(5, db.getFlashStats().tot);
		String messages = "messages:{id:[5],v:[1],cid:[1],type:[1],message:['m'],redeemed:[0],read:[0],prize:[null],recvdate:[" + TelriNorApp.getEpoch() + "],ttl:[100],scratch:[''],bct:['3']}";
		// Subscriptions that don't hold together stop the messages and keep the rev.
		HttpParserCallback.parsePayload(new JSONObject("{rev:8,subscriptions:{cid:[1,2],cname:['A'],sub:[1],logo:['']}," + messages + "}"));
		assertEquals(7, db.getRev());
		assertEquals("", column("SELECT _id FROM message"));
		// Cleared first so the next assertion proves this parse set the flag.
		TelriNorApp.messagesHasChanged = false;
		HttpParserCallback.parsePayload(new JSONObject("{rev:9,subscriptions:{cid:[1],cname:['A'],sub:[1],logo:['ab']}," + messages + "}"));
		assertEquals(9, db.getRev());
		assertTrue(TelriNorApp.messagesHasChanged);
		// A JSON null prize stays unset; bct without bcp is not stored.
		DBMain.MessageRepr m = db.getMessage(5);
		assertNull(m.prize);
		assertNull(m.bct);
		assertEquals("ab", m.cicon);
		// Empty message arrays empty the table, and the profile's birthdate lands in the shared
		// preferences.
		HttpParserCallback.parsePayload(new JSONObject("{rev:10,messages:{id:[],v:[],cid:[],type:[],message:[],redeemed:[],read:[],prize:[],recvdate:[],ttl:[],scratch:[]},profile:{birthdate:'2000-02-02'}}"));
		assertEquals("", column("SELECT _id FROM message"));
		assertEquals("2000-02-02", TelriNorApp.getGeneralSharedPrefs().getString("birthdate", null));
		// A SYNC answer with nothing in it still ends the caller's wait.
		boolean[] done = { false };
		new HttpParserCallback(() -> done[0] = true).onResponse(new CallResponse("{status:'ok',rev:10}"));
		assertTrue(done[0]);
	}
}
