/*
 * Robolectric tests of CameraActivity, which reads QR codes from preview frames. signUp makes a
 * new account through Create and opens Inbox; locate feeds a GPS fix to the app; show raises the
 * preview surface and hands the camera an NV21 frame that holds a code; scan then waits for the
 * screen the answer opens. The tests cover winning and losing codes with their database records,
 * the ways a code is refused, and releasing the camera on pause and taking it back on resume.
 */
package com.telrinor.net.sf.zbar.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.telrinor.android.fnw.Host;
import com.telrinor.android.fnw.R;
import com.telrinor.android.fnw.TelriNorApp;
import com.telrinor.android.fnw.activities.Create;
import com.telrinor.android.fnw.activities.Inbox;
import com.telrinor.android.fnw.activities.Scratchcard;
import com.telrinor.android.fnw.databases.DBMain;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {
	@Before
	public void device() {
		// One back-facing camera at id 0, mounted at 90°, is registered so the activity has a
		// camera to open.
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		info.orientation = 90;
		ShadowCamera.addCameraInfo(0, info);
	}

	/** The main view's Flash button, then a frame holding a winning code, then a losing one. */
	@Test
	public void flash() throws Exception {
		Activity inbox = signUp();
		locate(45.7670, 4.8340);
		DBMain db = TelriNorApp.app.getDB();
		int rev = db.getRev();
		inbox.findViewById(R.id.Flash).performClick();
		// The Flash button's intent is used to build the CameraActivity. The winning code opens
		// Scratchcard with the id of the prize message.
		Intent card = scan(Robolectric.buildActivity(CameraActivity.class, shadowOf(inbox).getNextStartedActivity()).setup().get(), "https://fnw.bz/CAFE1");
		assertEquals(Scratchcard.class.getName(), card.getComponent().getClassName());
		DBMain.MessageRepr prize = db.getMessage(card.getIntExtra("mid", -1));
		assertEquals("Un café offert", prize.prize);
		assertEquals("Café des Terreaux", prize.cname);
		assertEquals("3", prize.bct);
		// The message right after the prize is a FIDELITY message.
		assertEquals(DBMain.MessageType.FIDELITY.getValue(), db.getMessage(prize.id + 1).type);
		assertEquals(1, db.getFlashStats().won);
		// A win adds one to the won count and raises the database revision by exactly one.
		assertEquals(rev + 1, db.getRev());
		// No scratch image to load: the card opens at once.
		card = scan(camera(), "https://fnw.bz/PAIN2");
		// The losing code still opens a card, but its message has no prize, and the lost count
		// rises by one.
		assertNull(db.getMessage(card.getIntExtra("mid", -1)).prize);
		assertEquals(1, db.getFlashStats().lost);
	}

	@Test
	public void refusals() throws Exception {
		signUp();
		locate(45.7670, 4.8340);
		CameraActivity cam = camera();
		// show, not scan: a code from another host gives a toast and starts no screen. The
		// refusals after this one send the user back to Inbox instead.
		show(cam, "https://example.com/CAFE1");
		assertEquals(cam.getString(R.string.not_a_fnw_code), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(cam).getNextStartedActivity());
		assertRefused(scan(cam, "https://fnw.bz/NOPE"), R.string.not_a_valid_fnw_code);
		assertRefused(scan(camera(), "https://telrinor.com/a/b"), R.string.not_a_fnw_code);
		// Each scan uses a fresh camera, because the previous activity has already started its
		// next screen. Scanning the same code a second time is refused with scratch_not_cool.
		scan(camera(), "https://fnw.bz/CAFE1");
		assertRefused(scan(camera(), "https://fnw.bz/CAFE1"), R.string.scratch_not_cool);
		// LIVRE3's shops are over its 1 km radius from here.
		assertRefused(scan(camera(), "https://fnw.bz/LIVRE3"), R.string.scratch_bad_loc);
	}

	/** The camera is given back while away, and focuses again on return. */
	@Test
	public void pauseAndResume() throws Exception {
		// Pausing releases the camera the activity held; resuming opens another one, read back
		// from the static holder.
		ActivityController<CameraActivity> c = Robolectric.buildActivity(CameraActivity.class).setup();
		Camera before = CameraActivity.mCameraHolder.camera;
		c.pause();
		assertTrue(shadowOf(before).isReleased());
		c.resume();
		// The preview has to be up before the autofocus callback is driven.
		show(c.get(), "https://example.com/");
		Camera camera = CameraActivity.mCameraHolder.camera;
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// After a successful focus and one second of main-looper time, autofocus has been asked
		// for again on the new camera.
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());
	}

	/**
	 * A refused scan returns to Inbox and shows the given text as the latest toast.
	 */
	static void assertRefused(Intent next, int text) {
		assertEquals(Inbox.class.getName(), next.getComponent().getClassName());
		assertEquals(TelriNorApp.app.getString(text), ShadowToast.getTextOfLatestToast());
	}

	/** A new account through the Create screen; returns the main view it opens. */
	public static Activity signUp() {
		Activity c = Robolectric.buildActivity(Create.class).setup().get();
		// The nanoTime in the email gives each signUp a new account, even when tests run one after
		// another.
		String[] v = { "Flash", "1990-01-01", "f" + System.nanoTime() + "@t.example", "pw" };
		int[] ids = { R.id.firstname, R.id.birthdate, R.id.email, R.id.password };
		for (int i = 0; i < ids.length; i++)
			((EditText) c.findViewById(ids[i])).setText(v[i]);
		c.findViewById(R.id.submit).performClick();
		// Create starts the next screen only after the sign-up answer; that intent is then built
		// into Inbox.
		assertTrue(Host.waitFor(() -> shadowOf(c).peekNextStartedActivity() != null));
		return Robolectric.buildActivity(Inbox.class, shadowOf(c).getNextStartedActivity()).setup().get();
	}

	/** A GPS fix, as the device's location manager hands it to the app's LocationService. */
	static void locate(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) TelriNorApp.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		// settle runs the posted work, so the app's LocationService has the fix before the scan.
		Host.settle();
	}

	static CameraActivity camera() {
		return Robolectric.buildActivity(CameraActivity.class).setup().get();
	}

	/** Shows the code to the camera and returns the screen the answer opens. */
	static Intent scan(CameraActivity cam, String text) throws Exception {
		show(cam, text);
		assertTrue(Host.waitFor(() -> shadowOf(cam).peekNextStartedActivity() != null));
		return shadowOf(cam).getNextStartedActivity();
	}

	/** The preview's surface comes up, and the camera's next 640x480 NV21 frame holds the QR code. */
	static void show(CameraActivity cam, String text) throws Exception {
		// The CameraPreview is the first child of the cameraPreview container.
		CameraPreview preview = (CameraPreview) ((ViewGroup) cam.findViewById(R.id.cameraPreview)).getChildAt(0);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
			cb.surfaceCreated(holder);
			// Every surface callback sees the surface created and then sized to 480x640, which
			// starts the preview.
			cb.surfaceChanged(holder, PixelFormat.OPAQUE, 480, 640);
		}
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
		// The frame is 640x480 luminance bytes followed by half as many chroma bytes, 460800 bytes
		// in all; only the luminance plane is written.
		byte[] nv21 = new byte[640 * 480 * 3 / 2];
		for (int y = 0; y < 480; y++)
			for (int x = 0; x < 640; x++)
				nv21[y * 640 + x] = (byte) (x >= 120 && x < 520 && y >= 40 && y < 440 && m.get(x - 120, y - 40) ? 0 : 255);
		// The frame goes to the current camera's preview callback, as the next frame the device
		// would deliver.
		shadowOf(CameraActivity.mCameraHolder.camera).invokePreviewCallback(nv21);
	}
}
