/*
 * Robolectric tests of POSCacher, the cache of point lists that are sorted by distance from the
 * device's fix. setUp places the device at 45.7670, 4.8340 and then builds a fresh cacher, so
 * every distance asserted here is measured from that point. The tests cover three things:
 * per-client lists from parsePOSOC, with their seconds-based "ts"; the nearby list from
 * parsePosList, with its millisecond timestamp and the place it was fetched from; and the file
 * that parseGiftList writes, which a second cacher reads back as if the app had restarted.
 */
package com.telrinor.android.fnw.tools;

import com.telrinor.android.fnw.TelriNorApp;
import com.telrinor.android.fnw.activities.POSTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class POSCacherTest {
	POSCacher cacher;

	/** The cacher of an app (re)started now: it reads the cache file. */
	static POSCacher started() throws Exception {
		// The constructor is private, so reflection is the only way to get a second instance that
		// reads the saved file.
		Constructor<POSCacher> c = POSCacher.class.getDeclaredConstructor();
		c.setAccessible(true);
		return c.newInstance();
	}

	/**
	 * Points get posids 1..n in argument order and all share one longitude, so their distance
	 * depends on latitude alone.
	 */
	static JSONArray points(double... lats) throws Exception {
		JSONArray a = new JSONArray();
		for (int i = 0; i < lats.length; i++)
			a.put(new JSONObject().put("posid", i + 1).put("lat", lats[i]).put("long", 4.8340));
		return a;
	}

	static JSONObject at(double lat) throws Exception {
		return new JSONObject().put("lat", lat).put("long", 4.8340);
	}

	@Before
	public void setUp() throws Exception {
		POSTest.locate(45.7670, 4.8340);
		cacher = started();
	}

	@Test
	public void clientListsAreKeptByClientForTwoMinutesAndSortedByDistance() throws Exception {
		JSONObject list = new JSONObject().put("points", points(45.80, 45.77));
		cacher.parsePOSOC(7, list);
		assertFalse(cacher.hasPOSListToBeRefreshed(7));
		assertTrue(cacher.hasPOSListToBeRefreshed(8));
		assertTrue(cacher.getPOSList(8).isEmpty());
		// The cacher keeps this very object, since writing "ts" after parsing changes its answer:
		// 110 s old is still fresh, 125 s old is stale, which puts the limit between them (two
		// minutes).
		list.put("ts", TelriNorApp.getEpoch() - 110);
		assertFalse(cacher.hasPOSListToBeRefreshed(7));
		list.put("ts", TelriNorApp.getEpoch() - 125);
		assertTrue(cacher.hasPOSListToBeRefreshed(7));

		ArrayList<JSONObject> l = cacher.getPOSList(7);
		// The list comes back sorted by distance. Point 2 is 0.003° north, about 333 m (the value
		// is truncated by getInt). Point 1 is 0.033° north, about 3669 m, so it comes second.
		assertEquals(2, l.get(0).getInt("posid"));
		assertEquals(333, l.get(0).getInt("dist"));
		assertEquals(3669, l.get(1).getInt("dist"));
		// The lookup is by posid, not by index: posid 1 sits at index 1 of the sorted list.
		assertEquals(1, cacher.getPOSFromPOSList(7, 1).getInt("posid"));
		assertNull(cacher.getPOSFromPOSList(8, 1));
	}

	@Test
	public void nearbyListIsStaleAfterTwoMinutesOrFiftyMetres() throws Exception {
		long now = System.currentTimeMillis();
		// This timestamp is in milliseconds (100 s old), unlike the epoch seconds of parsePOSOC.
		// The list was fetched 0.0003° north of the device, about 33 m away.
		cacher.parsePosList(points(45.80, 45.77), now - 100000, at(45.7673));
		assertFalse(cacher.hasPosListToBerefreshed());
		assertEquals(2, cacher.getPosList().get(0).getInt("posid"));
		assertEquals(45.80, cacher.getPOS(1).getDouble("lat"), 0);
		// A list 130 s old is stale.
		cacher.parsePosList(points(45.80, 45.77), now - 130000, at(45.7673));
		assertTrue(cacher.hasPosListToBerefreshed());
		// A fresh list fetched 0.0006° north, about 67 m from the device, is stale because it is
		// over fifty metres away.
		cacher.parsePosList(points(45.80, 45.77), now, at(45.7676));
		assertTrue(cacher.hasPosListToBerefreshed());
	}

	@Test
	public void cacheOutlivesARestart() throws Exception {
		long now = System.currentTimeMillis();
		cacher.parsePosList(points(45.77), now, at(45.7670));
		cacher.parsePOSOC(7, new JSONObject().put("points", points(45.77)));
		// parseGiftList saves the whole cache
		cacher.parseGiftList(new JSONObject().put("3", new JSONArray().put("a").put("b")).put("4", "c"), now);

		// Every value asserted below has to come from the file the first cacher saved.
		POSCacher again = started();
		assertEquals(1, again.getPosList().size());
		assertFalse(again.hasPosListToBerefreshed());
		assertFalse(again.hasGiftListToBeRefreshed());
		// A JSON array becomes a String array, a single string becomes a one-element array, and an
		// absent client gives null.
		assertArrayEquals(new String[] {"a", "b"}, again.getGiftList(3));
		assertArrayEquals(new String[] {"c"}, again.getGiftList(4));
		assertNull(again.getGiftList(5));
		assertFalse(again.hasPOSListToBeRefreshed(7));
		assertEquals(1, again.getPOSList(7).size());
	}
}
