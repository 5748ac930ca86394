/*
 * Location tracker run as a bound service. onCreate seeds the static mLocation with the newest
 * last known fix of the enabled providers and subscribes to each non-passive one;
 * onProviderEnabled subscribes providers enabled later. Every update overwrites mLocation and is
 * pushed to each Messenger in mClients. The incoming-message Handler fills and empties mClients.
 */
package com.telrinor.android.fnw.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.telrinor.android.fnw.tools.Log;

import java.util.ArrayList;

/**
 * Follows the enabled location providers and keeps the last location for getLocation(). Bound
 * clients speak through Messengers: what 1 registers msg.replyTo, what 2 drops it, and each new
 * location is sent to every registered client as what 3 with the Location under "location".
 */
public class LocationService extends Service implements LocationListener {
	public static final String TAG = LocationService.class.getName();

	/**
	 * Passed to every requestLocationUpdates call: at most one update per 30000 ms, and none for a
	 * move under 20 m.
	 */
	private static final long MIN_TIME_MS = 30000;
	private static final float MIN_DISTANCE_M = 20;

	/**
	 * Static so every screen reads it without binding; null until a location is known.
	 */
	private static Location mLocation = null;

	private LocationManager mLocationManager = null;

	private final ArrayList<Messenger> mClients = new ArrayList<Messenger>();

	/**
	 * A message with any other what goes to Handler's default handleMessage, which does nothing.
	 */
	private final Messenger mMessenger = new Messenger(new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					// Registering the same replyTo twice adds it twice, so that client gets each
					// location twice; what 2 removes only one copy.
					mClients.add(msg.replyTo);
					break;
				case 2:
					mClients.remove(msg.replyTo);
					break;
				default:
					super.handleMessage(msg);
			}
		}
	});

	public static Location getLocation() {
		return mLocation;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// getProviders(true) lists only enabled providers; ones enabled later are handled by
		// onProviderEnabled.
		for (String provider : mLocationManager.getProviders(true)) {
			Location l = mLocationManager.getLastKnownLocation(provider);
			// The newest of the last known locations stands until an update comes.
			if (l != null && (mLocation == null || l.getTime() > mLocation.getTime()))
				mLocation = l;
			// The passive provider only repeats the fixes of the others.
			if (!LocationManager.PASSIVE_PROVIDER.equals(provider))
				mLocationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this);
		}
	}

	@Override
	public void onDestroy() {
		// Unsubscribes this listener from all providers; mLocation is static and keeps the last
		// fix after the service ends.
		mLocationManager.removeUpdates(this);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}

	@Override
	public void onLocationChanged(Location location) {
		Log.d(TAG, "onLocationChanged: " + location);
		mLocation = location;
		// Backwards, so a client that died can be dropped while walking the list.
		for (int i = mClients.size() - 1; i >= 0; i--) {
			// A fresh Message per client, since each send hands its Message over.
			Message msg = Message.obtain(null, 3);
			Bundle data = new Bundle();
			data.putParcelable("location", location);
			msg.setData(data);
			try {
				mClients.get(i).send(msg);
			} catch (RemoteException e) {
				// A RemoteException means the client's process is gone, so it is dropped.
				mClients.remove(i);
			}
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
		// Requesting again for this same listener replaces its earlier request for that provider.
		mLocationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this);
	}

	@Override
	public void onProviderDisabled(String provider) {}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}
}
