/*
 * Background task that sets TelriNorApp.APIUrl from a stored preference, then runs an optional
 * callback on the UI thread.
 */
package com.telrinor.android.fnw.tools;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.telrinor.android.fnw.TelriNorApp;
import com.telrinor.android.fnw.activities.Test;

/**
 * Applies the API choice stored by the Test screen under confEnforcedAPI: TelriNorApp.APIUrl becomes
 * that URL, or DEFAULT_APIUrl when none is stored.
 */
public class AsyncDebugConf extends AsyncTask<Void, Void, Void> {
	public static final String TAG = AsyncDebugConf.class.getName();
	private Runnable run = null;

	/**
	 * @param run runs on the UI thread once the choice is applied; may be null
	 */
	public AsyncDebugConf(Runnable run) {
		this.run = run;
	}

	@Override
	protected Void doInBackground(Void... params) {
		// With no stored choice the value falls back to Test.CONF_CONFSERV_URL; only an empty
		// result, stored or default, selects DEFAULT_APIUrl.
		String api = TelriNorApp.getGeneralSharedPrefs().getString(Test.SPKEY_CONFENFORCEDAPI, Test.CONF_CONFSERV_URL);
		TelriNorApp.APIUrl = TextUtils.isEmpty(api) ? TelriNorApp.DEFAULT_APIUrl : api;
		Log.d(TAG, "APIUrl: " + TelriNorApp.APIUrl);
		return null;
	}

	@Override
	protected void onPostExecute(Void v) {
		if (run != null)
			run.run();
	}
}
