/*
 * Exercises the Scratchcard and Redeem screens on messages stored the way CameraActivity stores a
 * flash answer. store registers client 1 and inserts a FLASHRES message built from the given JSON
 * and two trailing strings. open builds and settles a Scratchcard for a mid, and scratch drags a
 * finger across the scratch layer and runs the reveal. image and text read back the revealed
 * bitmap and a TextView. won follows a winning card through share, shop list, use and delete;
 * lostAndExpired covers a losing card and cards whose ttl runs out; redeem checks Redeem's read
 * flag and an unknown mid.
 */
package com.telrinor.android.fnw.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.telrinor.android.fnw.Host;
import com.telrinor.android.fnw.R;
import com.telrinor.android.fnw.TelriNorApp;
import com.telrinor.android.fnw.databases.DBMain;
import com.telrinor.net.sf.zbar.android.CameraActivityTest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Scratchcard and Redeem on messages stored as CameraActivity stores a flash's answer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScratchcardTest {
	/** A won card scratched, shared, its shops asked for, used, then deleted. */
	@Test
	public void won() throws Exception {
		CameraActivityTest.signUp();
		// mid 42 carries a prize, so this card wins; the last argument, FNW42, is the text decoded
		// from the revealed image once the card is used.
		DBMain db = store(42, "{mid:42,v:1,prize:'Un café offert',ttl:3600}", "3", "FNW42");
		Scratchcard s = open(42);
		scratch(s);
		assertEquals(s.getString(R.string.won_top), text(s, R.id.heading));
		// Pixel (125, 10) of the hidden image has the winning colour; lostAndExpired expects light
		// grey at the same point.
		assertEquals(0xfff8cc45, image(s).getPixel(125, 10));
		// The panels slide in to where the layout put them.
		assertEquals(0f, s.findViewById(R.id.ll1).getTranslationX(), 0f);
		// Revealing marks the message read and leaves an update waiting to be pushed.
		assertEquals(1, db.getMessage(42).read);
		assertTrue(db.hasPendingUpdates());
		s.findViewById(R.id.share).performClick();
		// Share starts an activity whose EXTRA_TEXT is this card's share link.
		assertEquals("http://scratch-share.example/t/?t=AWEqAAAAAQAAAA", shadowOf(s).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		s.findViewById(R.id.proxpos).performClick();
		Intent where = shadowOf(s).getNextStartedActivity();
		assertEquals(POSOfClientList.class.getName(), where.getComponent().getClassName());
		// The shop list is opened for the card's client by the name store registered.
		assertEquals("Café", where.getStringExtra("cname"));
		s.findViewById(R.id.use).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Two seconds of main-looper time let the confirmed redeem run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(db.getMessage(42).redeemed > 0);
		// The redeem's update is pushed asynchronously, so the test polls until nothing is
		// pending.
		assertTrue(Host.waitFor(() -> !db.hasPendingUpdates()));
		assertEquals(View.VISIBLE, s.findViewById(R.id.delete_block).getVisibility());
		// The delete countdown starts near 30 minutes: 30:00, or 29:xx if a second has already
		// ticked.
		assertTrue(text(s, R.id.delete_countdown).matches(".* (30:00|29:\\d\\d)"));
		Bitmap b = image(s);
		int[] px = new int[b.getWidth() * b.getHeight()];
		// The pixels are copied row by row into one array, as ZXing's RGBLuminanceSource needs;
		// decoding the used card must give back FNW42.
		b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		assertEquals("FNW42", new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText());
		s.findViewById(R.id.btn_delete).performClick();
		// Delete records the card as used and turns its button into a thank-you.
		assertTrue(db.getMessage(42).used > 0);
		assertEquals(s.getString(R.string.thank_you), text(s, R.id.btn_delete));
	}

	@Test
	public void lostAndExpired() throws Exception {
		// No prize and empty trailing strings make this a losing card.
		DBMain db = store(7, "{mid:7,v:1,ttl:3600}", "", "");
		Scratchcard s = open(7);
		scratch(s);
		assertEquals(s.getString(R.string.lost_top), text(s, R.id.heading));
		assertEquals(Color.LTGRAY, image(s).getPixel(125, 10));
		// A lost card offers no shop list.
		assertEquals(View.GONE, s.findViewById(R.id.proxpos).getVisibility());
		s.findViewById(R.id.keep).performClick();
		assertEquals(Inbox.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
		// A negative ttl means the card has already expired, so opening mid 9 finishes the screen
		// at once.
		db.insertMessage(1, new JSONObject("{mid:9,v:1,ttl:-10}"), DBMain.MessageType.FLASHRES, 0, "", "", "");
		assertTrue(open(9).isFinishing());
		// Left and come back to, a card still closes once it expires.
		db.insertMessage(1, new JSONObject("{mid:8,v:1,ttl:3}"), DBMain.MessageType.FLASHRES, 0, "", "", "");
		// mid 8 has a ttl of 3 seconds; the screen is paused and resumed, and 5 seconds of looper
		// time then pass its expiry.
		ActivityController<Scratchcard> c = Robolectric.buildActivity(Scratchcard.class, new Intent().putExtra("mid", 8)).setup();
		c.pause().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(c.get().isFinishing());
	}

	/** Redeem marks its card read and shows its title; an unknown mid closes it. */
	@Test
	public void redeem() throws Exception {
		DBMain db = store(5, "{mid:5,v:1,prize:'Un café offert',ttl:3600}", "", "");
		// With a stored mid, Redeem stays open.
		Activity r = Robolectric.buildActivity(Redeem.class, new Intent().putExtra("mid", 5)).setup().get();
		assertFalse(r.isFinishing());
		assertEquals(1, db.getMessage(5).read);
		// The whole window's text, trimmed, must be just the redeem title.
		assertEquals(r.getString(R.string.redeem_title), Host.texts(r.getWindow().getDecorView()).trim());
		// mid 6 was never stored, so Redeem finishes straight away.
		assertTrue(Robolectric.buildActivity(Redeem.class, new Intent().putExtra("mid", 6)).setup().get().isFinishing());
	}

	/** The client and the message, as CameraActivity stores them from a FLASH answer. */
	static DBMain store(int mid, String json, String bct, String bcp) throws Exception {
		DBMain db = TelriNorApp.app.getDB();
		// Client 1 is registered as Café before its message is inserted; won later expects this
		// name as the cname extra.
		db.registerCname(1, "Café", "c0392b", "");
		db.insertMessage(1, new JSONObject(json), DBMain.MessageType.FLASHRES, 0, "", bct, bcp);
		return db;
	}

	static Scratchcard open(int mid) {
		// The intent names Scratchcard and carries the mid; setup brings the screen to resumed,
		// and settle lets queued work run.
		Scratchcard s = Robolectric.buildActivity(Scratchcard.class, new Intent(RuntimeEnvironment.getApplication(), Scratchcard.class).putExtra("mid", mid)).setup().get();
		Host.settle();
		return s;
	}

	/** A finger across the scratch layer, then the reveal's animations. */
	static void scratch(Scratchcard s) {
		// The view at index 1 of scratch_view_holder receives the touches.
		View sv = ((ViewGroup) s.findViewById(R.id.scratch_view_holder)).getChildAt(1);
		// All three events share the down time t and follow 0, 100 and 200 ms later, dragging from
		// (50, 50) to (200, 150).
		long t = SystemClock.uptimeMillis();
		sv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
		sv.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 200, 150, 0));
		sv.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 200, 150, 0));
		// Two seconds of main-looper time let the reveal animations finish before anything is
		// read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	static Bitmap image(Activity a) {
		// Assumes hiddenimage holds a BitmapDrawable; any other drawable would throw
		// ClassCastException.
		return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.hiddenimage)).getDrawable()).getBitmap();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
