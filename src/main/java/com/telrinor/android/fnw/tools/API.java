/*
 * Request payloads for the API server. getBasicPayload builds the common JSON that every call
 * starts from. The register and unregister calls add an action and the registration id, then send
 * it through AsyncHttpQuery with HttpParserCallback handling the reply. Credentials come from the
 * general SharedPreferences and the location from LocationService's static last fix.
 */
package com.telrinor.android.fnw.tools;

import android.content.SharedPreferences;
import android.location.Location;

import com.telrinor.android.fnw.TelriNorApp;
import com.telrinor.android.fnw.services.LocationService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The base of every request to the API server, and the push registration calls.
 */
public class API {
	public static final String TAG = API.class.getName();

	public static JSONObject getBasicPayload() {
		// The plain form carries no geoloc object.
		return getBasicPayload(false);
	}

	/**
	 * The stored credentials (absent when none), the device, and termts, the time of the request in
	 * ms. With geoloc, a "geoloc" object is added: the last known location, empty when none is
	 * known.
	 */
	public static JSONObject getBasicPayload(boolean geoloc) {
		final SharedPreferences sp = TelriNorApp.getGeneralSharedPrefs();
		final JSONObject payload = new JSONObject();
		try {
			// JSONObject.put with a null value removes the key, which is how missing credentials
			// end up absent.
			payload.put("email", sp.getString("email", null));
			payload.put("token", sp.getString("token", null));
			payload.put("duuid", TelriNorApp.getDUUID());
			payload.put("androidid", TelriNorApp.getAndroidId());
			payload.put("device", TelriNorApp.getDeviceName());
			payload.put("version", TelriNorApp.getVersion());
			payload.put("termts", System.currentTimeMillis());
			if (geoloc) {
				final JSONObject geo = new JSONObject();
				final Location loc = LocationService.getLocation();
				if (loc != null) {
					geo.put("long", loc.getLongitude());
					geo.put("lat", loc.getLatitude());
					geo.put("acc", loc.getAccuracy());
					geo.put("ts", loc.getTime());
					geo.put("prov", loc.getProvider());
				}
				// Added even when no fix is known, as an empty object.
				payload.put("geoloc", geo);
			}
		} catch (JSONException e) {
			// On a JSONException the partly built payload is still returned.
			Log.d(TAG, "Issue while building payload", e);
		}
		return payload;
	}

	/**
	 * Sends the push registration id, flagged debug or not, to the API server.
	 */
	public static void sendRegistrationId(String regId, boolean debug) {
		final JSONObject payload = getBasicPayload();
		try {
			payload.put("action", "REGISTER");
			payload.put("regid", regId);
			// debug goes as a JSON boolean, not a string.
			payload.put("debug", debug);
		} catch (JSONException e) {
			Log.d(TAG, "Issue while building payload", e);
		}
		// execute returns at once; the request and its answer are handled later, and nothing is
		// reported to the caller.
		new AsyncHttpQuery(payload, new HttpParserCallback(null)).execute();
	}

	/**
	 * Tells the API server that this push registration id is no longer valid.
	 */
	public static void sendUnregister(String regId) {
		final JSONObject payload = getBasicPayload();
		try {
			payload.put("action", "UNREGISTER");
			payload.put("regid", regId);
		} catch (JSONException e) {
			Log.d(TAG, "Issue while building payload", e);
		}
		new AsyncHttpQuery(payload, new HttpParserCallback(null)).execute();
	}
}
