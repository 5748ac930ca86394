/*
 * Robolectric tests of the shared tools: the basic API payload, gzip-aware response decoding, how
 * AsyncHttpQuery routes errors to a callback or to a toast, corner rounding of bitmaps, bounded
 * joins and the time formats. The app keeps prefs and the last location in statics that survive
 * from one test to the next, so setStatic and freshPrefs reset them before the assertions depend
 * on them.
 */
package com.telrinor.android.fnw.tools;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.telrinor.android.fnw.Host;
import com.telrinor.android.fnw.TelriNorApp;
import com.telrinor.android.fnw.services.LocationService;
import com.telrinor.android.fnw.tools.http.CompressedResponseHandler;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpResponseException;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpResponse;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * NATIVE graphics mode makes the drawing produce real pixels, which roundedBitmap reads back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToolsTest {
	/** Sets a private static field (the app keeps its caches in statics, which outlive a test). */
	static void setStatic(Class<?> c, String field, Object value) throws Exception {
		Field f = c.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** TelriNorApp keeps its prefs in a static: what one test stores would reach the next. */
	@Before
	public void freshPrefs() {
		TelriNorApp.getGeneralSharedPrefs().edit().clear().commit();
	}

	@Test
	public void basicPayload() throws Exception {
		// With no fix, the geoloc object asked for by getBasicPayload(true) is present but empty,
		// while the no-argument form leaves it out entirely.
		setStatic(LocationService.class, "mLocation", null);
		JSONObject p = API.getBasicPayload(true);
		assertFalse(p.has("email") || p.has("token"));
		// termts is the current time in milliseconds, allowed 5 s of drift.
		assertEquals(System.currentTimeMillis(), p.getLong("termts"), 5000);
		assertEquals(0, p.getJSONObject("geoloc").length());
		assertFalse(API.getBasicPayload().has("geoloc"));

		// Email and token are read from the general prefs at the moment the payload is built.
		TelriNorApp.getGeneralSharedPrefs().edit().putString("email", "a@game.example").putString("token", "t0k").commit();
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(45.767);
		l.setLongitude(4.834);
		l.setAccuracy(12);
		l.setTime(1234);
		shadowOf((LocationManager) TelriNorApp.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		// Idling the main looper lets the location listener take the simulated fix before the
		// payload is built.
		shadowOf(Looper.getMainLooper()).idle();
		p = API.getBasicPayload(true);
		assertEquals("a@game.example", p.getString("email"));
		assertEquals("t0k", p.getString("token"));
		JSONObject g = p.getJSONObject("geoloc");
		assertEquals(45.767, g.getDouble("lat"), 1e-9);
		assertEquals(4.834, g.getDouble("long"), 1e-9);
		assertEquals(12, g.getDouble("acc"), 1e-9);
		assertEquals(1234, g.getLong("ts"));
		// prov is the provider name of the fix, here GPS_PROVIDER.
		assertEquals("gps", g.getString("prov"));
	}

	static BasicHttpResponse answer(int status, byte[] body) {
		BasicHttpResponse r = new BasicHttpResponse(HttpVersion.HTTP_1_1, status, "Status " + status);
		r.setEntity(new ByteArrayEntity(body));
		return r;
	}

	@Test
	public void compressedResponseHandler() throws Exception {
		// The é makes sure both paths decode the body as UTF-8 rather than byte by byte.
		byte[] text = "{\"status\":\"ok\",\"é\":1}".getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
			gz.write(text);
		}
		BasicHttpResponse gzip = answer(200, zipped.toByteArray());
		gzip.addHeader("Content-Encoding", "gzip");
		CompressedResponseHandler h = new CompressedResponseHandler();
		// The gzip header causes the body to be inflated; the same text without the header is
		// returned as it is.
		assertEquals("{\"status\":\"ok\",\"é\":1}", h.handleResponse(gzip));
		assertEquals("{\"status\":\"ok\",\"é\":1}", h.handleResponse(answer(200, text)));
		try {
			// A 500 status raises HttpResponseException carrying that status instead of returning
			// the body.
			h.handleResponse(answer(500, text));
			fail();
		} catch (HttpResponseException e) {
			assertEquals(500, e.getStatusCode());
		}
	}

	@Test
	public void queryErrorsReachTheCallerOrTheUser() throws Exception {
		// A path the stand-in answers 404
		TelriNorApp.APIUrl = "https://api.game.example/none";
		try {
			// The callback writes into a one-element array because a local captured by an
			// anonymous class must be effectively final.
			final CallResponse[] got = new CallResponse[1];
			JSONObject payload = API.getBasicPayload();
			new AsyncHttpQuery(payload, new HttpCallback() {
				public void finishBackground(CallResponse c) {}
				public void onResponse(CallResponse c) { got[0] = c; }
			}).execute();
			assertTrue(Host.waitFor(() -> got[0] != null));
			assertEquals(404, ((HttpResponseException) got[0].error).getStatusCode());
			// The error response carries the very payload object that was sent.
			assertSame(payload, got[0].payload);
			// With no callback, the same error reaches the user as a toast with the exception's
			// message.
			new AsyncHttpQuery(API.getBasicPayload()).execute();
			assertTrue(Host.waitFor(() -> ShadowToast.getLatestToast() != null));
			assertEquals(got[0].error.getMessage(), ShadowToast.getTextOfLatestToast());
		} finally {
			// Restored in finally, so a failing assertion cannot leave later tests pointing at the
			// wrong URL.
			TelriNorApp.APIUrl = TelriNorApp.DEFAULT_APIUrl;
		}
	}

	@Test
	public void roundedBitmap() {
		// A 20x10 red bitmap with radius 4 keeps its size. The corner pixels (0,0) and (19,9)
		// become transparent, while the mid-edge pixels (10,0) and (0,5) stay red.
		Bitmap src = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
		src.eraseColor(Color.RED);
		Bitmap r = ImageTools.getRoundedCornerBitmap(new BitmapDrawable(TelriNorApp.app.getResources(), src), 4);
		assertEquals(20, r.getWidth());
		assertEquals(10, r.getHeight());
		assertEquals(Color.TRANSPARENT, r.getPixel(0, 0));
		assertEquals(Color.TRANSPARENT, r.getPixel(19, 9));
		assertEquals(Color.RED, r.getPixel(10, 0));
		assertEquals(Color.RED, r.getPixel(0, 5));
	}

	@Test
	public void joinKeepsAtMostSoMany() {
		// With a limit of 2, three items give only the first two joined by the separator; a single
		// item gets no separator.
		assertEquals("a\n - b", StringTools.join(new String[] {"a", "b", "c"}, "\n - ", 2));
		assertEquals("a", StringTools.join(new String[] {"a"}, "\n - ", 2));
	}

	@Test
	public void timeFormats() {
		Resources res = TelriNorApp.app.getResources();
		// 176525 s (2 days plus 3725 s) shows the day count only. Below a day, 3725 s is 1 h 2 min
		// 5 s, giving "1:02:05"; 125 s gives "02:05" and 5 s gives just "5". The words come from
		// the French resources.
		assertEquals("2 jours", Time.formatDeltaInSLarge(2 * 86400 + 3725, false, res));
		assertEquals("1 jour", Time.formatDeltaInSLarge(86400, false, res));
		assertEquals("1:02:05", Time.formatDeltaInSLarge(3725, false, res));
		assertEquals("1:00:00", Time.formatDeltaInSLarge(3600, false, res));
		assertEquals("02:05", Time.formatDeltaInSLarge(125, false, res));
		assertEquals("5", Time.formatDeltaInSLarge(5, false, res));
		// Parts that are zero are dropped: 120 s gives "2 minutes" with no seconds.
		assertEquals("2 minutes 5 secondes", Time.formatDateWithWords(125));
		assertEquals("2 minutes", Time.formatDateWithWords(120));
		assertEquals("5 secondes", Time.formatDateWithWords(5));
		assertTrue(Time.formatIsoDateToLocale("1990-04-12").contains("1990"));
		assertEquals("", Time.formatIsoDateToLocale(""));
	}
}
