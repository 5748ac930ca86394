/*
 * Registers the device with Google Cloud Messaging in the background and records the outcome in
 * the general shared preferences. The result has three states: false when registration was only
 * requested, true when an existing id was sent to the server, and null when the device lacks the
 * GCM mechanism. onPostExecute stores the first two as the "registered" flag and shows a toast for
 * the third.
 */
package com.telrinor.android.fnw.tools;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import com.telrinor.android.fnw.TelriNorApp;
import com.google.android.gcm.GCMRegistrar;

/**
 * This AsyncTask manages the device registration against GCM (Google Cloud Messaging) 
 * and send the registration id to TelriNor Server
 *
 */
public class AsyncRegistration extends AsyncTask<Void, Integer, Boolean>{
    /**
     * Tag used on log messages.
     */
    private static final String TAG = AsyncRegistration.class.getName();
    
    public AsyncRegistration(){
    }
    
	@Override
	protected Boolean doInBackground(Void... params) {
		Boolean isRegistered = false;
		// Make sure the device has the proper dependencies.
		try{
			GCMRegistrar.checkDevice(TelriNorApp.app);
			GCMRegistrar.checkManifest(TelriNorApp.app);
			String regId = GCMRegistrar.getRegistrationId(TelriNorApp.app);
			if (regId.equals("")) {
			    // Not registered yet: ask for registration.
			    Log.v(TAG, "Registration asked");
			    GCMRegistrar.register(TelriNorApp.app, "YOUR_GCM_SENDER_ID");
			    // register only starts an asynchronous request and returns no id, so the device is
			    // not yet counted as registered.
			    isRegistered = false;
			} else {
				// Device is already registered
			    Log.v(TAG, "Already registered: "+regId);
			    // An id already held locally is re-sent to the server on every run of this task.
			    API.sendRegistrationId(regId, TelriNorApp.isDebug());
			    isRegistered = true;
			}
		} catch (UnsupportedOperationException e){
			Log.d(TAG, "UnsupportedOperationException while registering", e);
			// Null marks a third state, distinct from false, so onPostExecute leaves the stored
			// flag untouched.
			isRegistered = null;
		}
		return isRegistered;
	}

	
	@Override
	protected void onPostExecute(Boolean isRegistered) {
		if (isRegistered == null)
			Toast.makeText(TelriNorApp.app, "No registration mechanism available (no Google API)", Toast.LENGTH_LONG).show();
		else {
	        SharedPreferences prefs = TelriNorApp.getGeneralSharedPrefs();
	        SharedPreferences.Editor e = prefs.edit();
	        // The flag is overwritten with false whenever a fresh registration was only requested.
	        e.putBoolean("registered", isRegistered);
	        e.commit();
		}
	}

}
