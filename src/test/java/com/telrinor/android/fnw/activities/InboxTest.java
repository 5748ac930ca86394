/*
 * Checks the inbox against cards made on the server and stored locally: their order, countdown
 * texts and colours, the welcome dialog, and what pausing, resuming and passing time do to the
 * list. The countdowns come from real sleeps pumped through the main looper, so the assertions
 * rely on how many seconds pass between the flashes and the checks.
 */
package com.telrinor.android.fnw.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telrinor.android.fnw.Host;
import com.telrinor.android.fnw.R;
import com.telrinor.android.fnw.SyncTest;
import com.telrinor.android.fnw.TelriNorApp;
import com.telrinor.android.fnw.databases.DBMain;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InboxTest {
	static int unitBox(ListView lv, int row) {
		// Compares the countdown box colour by the drawable resource it was created from.
		return shadowOf(lv.getChildAt(row).findViewById(R.id.timeunit).getBackground()).getCreatedFromResId();
	}

	@Test
	public void inbox() throws Exception {
		SyncTest.account("CAFE1", "PAIN2");
		// A second past the flashes, so that each countdown is below its whole days.
		Thread.sleep(1000);
		// Cleared so that this launch counts as the first of the run.
		TelriNorApp.welcomeHasBeenShown = false;
		Activity inbox = Host.launch(new Intent(TelriNorApp.app, Launch.class));
		assertTrue(inbox instanceof Inbox);
		assertEquals(inbox.getString(R.string.welcome_title), shadowOf(ShadowDialog.getLatestDialog()).getTitle());
		ListView lv = inbox.findViewById(R.id.listview);
		// Two flashes give three cards; the rows exist only once the list has been filled.
		assertTrue(Host.waitFor(() -> lv.getChildCount() == 3));
		// Sooner timeout first: the lost card (1 day), the prize (7 days), the fidelity gift (30 days).
		assertEquals("Grattez votre carte pour découvrir votre lot !\nBoulangerie Saint-Jean\n23\nheures\n", Host.texts(lv.getChildAt(0)));
		assertEquals("Grattez votre carte pour découvrir votre lot !\nCafé des Terreaux\n6\njours\n", Host.texts(lv.getChildAt(1)));
		assertEquals("Votre cadeau fidélité est arrivé !\nCafé des Terreaux\n29\njours\n", Host.texts(lv.getChildAt(2)));
		assertEquals(R.drawable.background_timebox_unit_red, unitBox(lv, 0));
		assertEquals(R.drawable.background_timebox_unit_blue, unitBox(lv, 1));
		// Logos load asynchronously, so the wait lasts until a bitmap replaces whatever the row
		// showed first.
		assertTrue(Host.waitFor(() -> ((ImageView) lv.getChildAt(1).findViewById(R.id.logo)).getDrawable() instanceof BitmapDrawable));
		// Read cards go last, showing their prize (or the lost text).
		TelriNorApp.app.getDB().markMessageRead((int) lv.getAdapter().getItemId(1), 1);
		TelriNorApp.app.getDB().markMessageRead((int) lv.getAdapter().getItemId(0), 1);
		Host.settle();
		// The unread fidelity gift now leads, and the read cards follow in timeout order, lost one
		// before prize.
		assertEquals("Perdu, retentez votre chance !", ((TextView) lv.getChildAt(1).findViewById(R.id.line1)).getText().toString());
		assertEquals("Un café offert", ((TextView) lv.getChildAt(2).findViewById(R.id.line1)).getText().toString());
		// Row 0 is now the unread gift; clicking it opens Scratchcard with that mid.
		long mid = lv.getAdapter().getItemId(0);
		shadowOf(lv).performItemClick(0);
		Intent card = shadowOf(inbox).getNextStartedActivity();
		assertEquals(Scratchcard.class.getName(), card.getComponent().getClassName());
		assertEquals(mid, card.getIntExtra("mid", -1));
	}

	@Test
	public void changesCountdownsAndWelcome() throws Exception {
		SyncTest.account("CAFE1");
		TelriNorApp.welcomeHasBeenShown = false;
		// show_welcome false keeps the dialog away on this first resume, as the null check
		// confirms.
		TelriNorApp.getGeneralSharedPrefs().edit().putBoolean("show_welcome", false).commit();
		ActivityController<Inbox> c = Robolectric.buildActivity(Inbox.class).setup();
		ListView lv = (ListView) c.get().findViewById(R.id.listview);
		assertTrue(Host.waitFor(() -> lv.getChildCount() == 2));
		assertNull(ShadowDialog.getLatestDialog());
		// A card stored while the inbox is away shows when it comes back, as messagesHasChanged asks.
		c.pause();
		DBMain db = TelriNorApp.app.getDB();
		// The 4 here shows on the row as 3 or 4 seconds, depending on how much of the current
		// second has passed.
		db.insertMessage(1, new JSONObject().put("mid", 1).put("v", 1), DBMain.MessageType.CAMPAIGN, 4, null, null, null);
		TelriNorApp.messagesHasChanged = true;
		TelriNorApp.getGeneralSharedPrefs().edit().putBoolean("show_welcome", true).commit();
		c.resume();
		Host.settle();
		// Resume consumes the flag while reloading.
		assertFalse(TelriNorApp.messagesHasChanged);
		String row = Host.texts(lv.getChildAt(0));
		// The pattern accepts 3 or 4 for the same reason.
		assertTrue(row, row.matches("Nouveau message à lire\nCafé des Terreaux\n[34]\nsecondes\n"));
		Dialog welcome = ShadowDialog.getLatestDialog();
		assertNotNull(welcome);
		// The welcome shows once a run.
		c.pause().resume();
		// The same dialog object proves no second welcome was created.
		assertSame(welcome, ShadowDialog.getLatestDialog());
		// The countdown runs each second, and the card goes once it expires.
		Thread.sleep(1100);
		// Real time must move for the count to change, and idleFor lets the looper run the
		// one-second tick.
		shadowOf(c.get().getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNotEquals(row, Host.texts(lv.getChildAt(0)));
		// Four more seconds take the short card past its timeout, leaving the two original rows.
		Thread.sleep(4000);
		shadowOf(c.get().getMainLooper()).idleFor(Duration.ofSeconds(1));
		Host.settle();
		assertEquals(2, lv.getChildCount());
		// A read card, listed last, expires too.
		c.pause();
		db.insertMessage(1, new JSONObject().put("mid", 2).put("v", 1), DBMain.MessageType.CAMPAIGN, 3, null, null, null);
		db.markMessageRead(2, 1);
		TelriNorApp.messagesHasChanged = true;
		c.resume();
		Host.settle();
		// Read yet unexpired, the card is still listed, making three rows.
		assertEquals(3, lv.getChildCount());
		Thread.sleep(3000);
		// A tick finds it gone, the next one lays the list out again.
		for (int i = 0; i < 2; i++)
			shadowOf(c.get().getMainLooper()).idleFor(Duration.ofSeconds(1));
		Host.settle();
		assertEquals(2, lv.getChildCount());
	}
}
