/*
 * Checks LocationService through Robolectric's shadow LocationManager. fix builds a Location with
 * a given provider, latitude and time at longitude 4.84, stamped with the current elapsed
 * realtime. device returns the shadow, and you reads the latitude of the Map marker titled with
 * the you string. One test has the Map screen draw fixes only while resumed, while the service
 * keeps updating its own location. The other starts the service with two last-known locations and
 * expects the newer one.
 */
package com.telrinor.android.fnw.services;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.telrinor.android.fnw.Host;
import com.telrinor.android.fnw.R;
import com.telrinor.android.fnw.activities.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {
	static Location fix(String provider, double lat, long time) {
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(4.84);
		l.setTime(time);
		// The elapsed-realtime stamp is set to now, so the fix carries a current age.
		l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
		return l;
	}

	static ShadowLocationManager device() {
		return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
	}

	static double you(Map map) {
		for (Marker m : ((MapView) map.findViewById(R.id.map)).getMap().markers)
			if (map.getString(R.string.you).equals(m.title))
				return m.position.latitude;
		// Returns 0 when no marker has the you title.
		return 0;
	}

	/** A resumed screen is a client (what 1) and draws each fix (what 3); paused, it is dropped (what 2). */
	@Test
	public void screenGetsFixesWhileResumed() {
		ActivityController<Map> ctl = Robolectric.buildActivity(Map.class).setup();
		Host.settle();
		device().simulateLocation(fix(LocationManager.GPS_PROVIDER, 45.76, System.currentTimeMillis()));
		// Idling the main looper delivers the simulated fix to its listeners.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(45.76, LocationService.getLocation().getLatitude(), 1e-9);
		// The resumed screen has moved its you marker to the fix.
		assertEquals(45.76, you(ctl.get()), 1e-9);
		ctl.pause();
		// The service asked for a fix at most every 30 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		device().simulateLocation(fix(LocationManager.GPS_PROVIDER, 45.8, System.currentTimeMillis()));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(45.8, LocationService.getLocation().getLatitude(), 1e-9);
		// The service took the new fix, but the paused screen's marker stays at the old one.
		assertEquals(45.76, you(ctl.get()), 1e-9);
	}

	/** At its start the service keeps the newest of the providers' last known locations. */
	@Test
	public void startsFromNewestLastKnown() {
		long now = System.currentTimeMillis();
		// The network provider is enabled so that its last known location is considered too.
		device().setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		device().setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 45.1, now + 1000));
		// The network fix is dated now + 2000 and the GPS fix now + 1000, so the newer network
		// fix, 45.2, should win.
		device().setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 45.2, now + 2000));
		// Only create runs; no start command is sent, so the location comes from startup alone.
		Robolectric.buildService(LocationService.class).create();
		assertEquals(45.2, LocationService.getLocation().getLatitude(), 1e-9);
	}
}
