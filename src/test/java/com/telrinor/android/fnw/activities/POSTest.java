/*
 * Covers the point-of-sale screens: the nearby list opened from the inbox header, a client's list
 * shown from POSCacher and then refreshed, and one point's details with its links and map. locate
 * feeds a GPS fix through the shadow LocationManager and settles, signIn stores credentials the
 * server accepts, and list forces a layout so rows exist as child views before they are read.
 */
package com.telrinor.android.fnw.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.telrinor.android.fnw.Host;
import com.telrinor.android.fnw.R;
import com.telrinor.android.fnw.TelriNorApp;
import com.telrinor.android.fnw.tools.POSCacher;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class POSTest {
	/** The device's GPS gives a fix, as LocationService hears it. */
	public static void locate(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(12.7f);
		l.setTime(System.currentTimeMillis());
		// Wall time and elapsed realtime are both set, so the fix is complete and dated now; the
		// 12.7 accuracy is what MapTest shows as 12 meters.
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(l);
		Host.settle();
	}

	static void signIn() {
		TelriNorApp.getGeneralSharedPrefs().edit().putString("email", "demo@game.example").putString("token", "demo-token")
				.putString("authtype", "INTERNAL").commit();
	}

	static ListView list(Activity a) {
		ListView lv = (ListView) a.findViewById(R.id.listview);
		// Plain ints act as UNSPECIFIED measure specs; the tall 4000-pixel layout lets every row
		// become a child view, since a ListView only builds the rows that fit.
		lv.measure(1080, 4000);
		lv.layout(0, 0, 1080, 4000);
		return lv;
	}

	@Test
	public void nearbyPointsOfSaleFromTheHeader() {
		locate(45.7670, 4.8340);
		signIn();
		Activity inbox = Robolectric.buildActivity(Inbox.class).setup().get();
		inbox.findViewById(R.id.geoloc).performClick();
		Activity pos = Host.launch(shadowOf(inbox).getNextStartedActivity());
		assertTrue(pos instanceof POSList);
		assertTrue(Host.waitFor(() -> list(pos).getCount() == 5));
		ListView lv = list(pos);
		// Nearest first; the distance shows as 0.07 km for the closest and 2.1 km for the
		// farthest.
		assertEquals("Café des Terreaux\nTerreaux\n - Un café offert\n0.07\nkm\n", Host.texts(lv.getChildAt(0)));
		assertEquals("Librairie du Rhône\nPart-Dieu\n - 10 % sur un livre\n2.1\nkm\n", Host.texts(lv.getChildAt(4)));
		// A decoded bitmap must have this exact colour at (20, 20), so an image that merely loaded
		// is not enough.
		assertTrue(Host.waitFor(() -> ((ImageView) list(pos).getChildAt(0).findViewById(R.id.logo)).getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) ((ImageView) list(pos).getChildAt(0).findViewById(R.id.logo)).getDrawable()).getBitmap().getPixel(20, 20) == 0xffc0392b));
		assertFalse(POSCacher.getInstance().hasPosListToBerefreshed());
		// Walked 1 km to Bellecour: the stale list is fetched again and sorted anew.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
		locate(45.7580, 4.8321);
		// Waits until the refreshed list puts a new nearest point first.
		assertTrue(Host.waitFor(() -> Host.texts(list(pos).getChildAt(0)).contains("\nBellecour\n - Un café offert\n0.02\n")));

		// lv is the same ListView, now re-sorted, so row 1 is the second nearest after the walk.
		shadowOf(lv).performItemClick(1);
		Activity details = Host.launch(shadowOf(pos).getNextStartedActivity());
		assertEquals("Vieux Lyon", ((TextView) details.findViewById(R.id.posname)).getText().toString());
	}

	@Test
	public void pointsOfSaleOfAClient() throws Exception {
		signIn();
		// A list cached long ago
		JSONObject old = new JSONObject().put("points", new JSONArray().put(new JSONObject().put("posid", 399).put("cid", 3)
				.put("client", "Librairie du Rhône").put("posname", "Ancienne adresse").put("logohash", "2471a3")));
		POSCacher.getInstance().parsePOSOC(3, old);
		old.put("ts", 0);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), POSOfClientList.class).putExtra("cid", 3).putExtra("cname", "Librairie du Rhône");
		// Only created: the cached list shows at once, and no dialog has been raised yet.
		ActivityController<POSOfClientList> c = Robolectric.buildActivity(POSOfClientList.class, intent).create();
		Activity a = c.get();
		assertEquals("Librairie du Rhône", a.getTitle());
		assertEquals(1, list(a).getCount());
		assertEquals("Ancienne adresse", ((TextView) list(a).getChildAt(0).findViewById(R.id.linepos)).getText().toString());
		assertNull(ShadowDialog.getLatestDialog());
		c.start().resume().visible();
		// Starting the screen sends the refresh, whose single point replaces the cached one.
		assertTrue(Host.waitFor(() -> "Part-Dieu".equals(((TextView) list(a).getChildAt(0).findViewById(R.id.linepos)).getText().toString())));
		assertEquals(1, list(a).getCount());
		assertFalse(POSCacher.getInstance().hasPOSListToBeRefreshed(3));

		shadowOf(list(a)).performItemClick(0);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(POSPresentation.class.getName(), next.getComponent().getClassName());
		// 301 comes from the refreshed list, not the 399 that was cached.
		assertEquals(301, next.getIntExtra("posid", 0));
		assertEquals(3, next.getIntExtra("cid", 0));

		Activity noName = Robolectric.buildActivity(POSOfClientList.class, new Intent().putExtra("cid", 3)).create().get();
		// Without a cname extra the screen finishes at once.
		assertTrue(noName.isFinishing());
		// Left before its list came: the list is still kept.
		Robolectric.buildActivity(POSOfClientList.class, new Intent(intent).putExtra("cid", 1).putExtra("cname", "Café des Terreaux")).create().destroy();
		assertTrue(Host.waitFor(() -> !POSCacher.getInstance().hasPOSListToBeRefreshed(1)));
	}

	@Test
	public void pointOfSaleDetails() throws Exception {
		POSCacher.getInstance().parsePOSOC(9, new JSONObject().put("points", new JSONArray().put(new JSONObject().put("posid", 901)
				.put("cid", 9).put("client", "Fromagerie").put("posname", "Halles").put("address", "102 cours Lafayette\nStand 4")
				.put("zip", "69003").put("city", "Lyon").put("phone", "0400000901").put("lat", 45.7628).put("long", 4.8506))));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), POSPresentation.class).putExtra("posid", 901).putExtra("cid", 9);
		Activity a = Robolectric.buildActivity(POSPresentation.class, intent).setup().get();
		assertTrue(Host.texts(a.findViewById(android.R.id.content))
				.startsWith("Halles\nFromagerie\n102 cours Lafayette\nStand 4\n69003 Lyon\nTél.: 0400000901\nCoordonnées : 45.76280, 4.85060\n"));
		URLSpan[] address = ((Spanned) ((TextView) a.findViewById(R.id.address)).getText()).getSpans(0, 100, URLSpan.class);
		// The line break becomes a space, ", " joins the address to the zip and city, and both are
		// percent-encoded as %20 and %2C.
		assertEquals("http://maps.google.com/?q=102%20cours%20Lafayette%20Stand%204%2C%2069003%20Lyon", address[0].getURL());
		URLSpan[] phone = ((Spanned) ((TextView) a.findViewById(R.id.phone)).getText()).getSpans(0, 100, URLSpan.class);
		assertEquals("tel:0400000901", phone[0].getURL());
		GoogleMap map = ((MapView) a.findViewById(R.id.map)).getMap();
		assertEquals("Fromagerie - Halles", map.markers.get(0).title);
		assertEquals(45.7628, map.camera.target.latitude, 1e-9);

		a.findViewById(R.id.navigate_to).performClick();
		Intent nav = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, nav.getAction());
		// The destination uses six decimals, unlike the five shown on screen.
		assertEquals("http://maps.google.com/maps?daddr=45.762800,4.850600", nav.getDataString());

		Activity unknown = Robolectric.buildActivity(POSPresentation.class, new Intent().putExtra("posid", 902).putExtra("cid", 9)).create().get();
		// posid 902 is not cached for client 9, so the screen finishes.
		assertTrue(unknown.isFinishing());
	}
}
