/*
 * Opens the map from the Test screen's map button after a GPS fix and a sign-in, then reads the
 * markers, camera and map type straight from the GoogleMap fields. A second fix a minute later
 * checks that only the user's marker moves.
 */
package com.telrinor.android.fnw.activities;

import android.app.Activity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.telrinor.android.fnw.Host;
import com.telrinor.android.fnw.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapTest {
	@Test
	public void mapOfTheUserAndNearbyPoints() {
		POSTest.locate(45.7670, 4.8340);
		POSTest.signIn();
		Activity test = Robolectric.buildActivity(com.telrinor.android.fnw.activities.Test.class).setup().get();
		test.findViewById(R.id.maptest).performClick();
		Activity a = Host.launch(shadowOf(test).getNextStartedActivity());
		GoogleMap map = ((MapView) a.findViewById(R.id.map)).getMap();
		// Six markers: the user plus the five nearby points the server returns.
		assertTrue(Host.waitFor(() -> map.markers.size() == 6));

		Marker you = map.markers.get(0);
		assertEquals("Vous", you.title);
		// An accuracy of 12.7 m is shown as 12, cut down rather than rounded.
		assertEquals("À 12 mètres près", you.snippet);
		assertEquals(BitmapDescriptorFactory.HUE_BLUE, you.icon.hue, 0);
		assertTrue(you.isInfoWindowShown());
		assertEquals("Terreaux (à environ 74 mètres)", map.markers.get(1).title);
		assertEquals("Terrasse sur la place", map.markers.get(1).snippet);
		assertEquals("Part-Dieu (à environ 2088 mètres)", map.markers.get(5).title);
		// The camera holds every point
		assertEquals(100, map.camera.padding);
		assertEquals(45.7578, map.camera.bounds.southwest.latitude, 1e-9);
		assertEquals(4.8271, map.camera.bounds.southwest.longitude, 1e-9);
		assertEquals(45.7745, map.camera.bounds.northeast.latitude, 1e-9);
		assertEquals(4.8593, map.camera.bounds.northeast.longitude, 1e-9);

		// Each click swaps normal and satellite, so two clicks come back to normal.
		a.findViewById(R.id.toggleMapViewStyle).performClick();
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
		a.findViewById(R.id.toggleMapViewStyle).performClick();
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());

		// The user walks on: the marker follows, the camera stays
		ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
		POSTest.locate(45.7600, 4.8400);
		assertEquals(6, map.markers.size());
		// Still six markers, with the user's now last: the old one was removed and a new one added
		// at the new position.
		you = map.markers.get(5);
		assertEquals("Vous", you.title);
		assertEquals(45.7600, you.position.latitude, 1e-9);
		assertEquals(100, map.camera.padding);
	}
}
