/*
 * Entry activity that routes by stored credentials: with them it starts push registration in the
 * background and opens MainView or TelriNorApp.mainview, depending on USING_TAB; without them it
 * opens LoginOrCreate.
 */
package com.telrinor.android.fnw.activities;

import android.content.Intent;
import android.os.Bundle;

import com.telrinor.android.fnw.TelriNorApp;
import com.telrinor.android.fnw.tools.AsyncRegistration;
import com.telrinor.android.fnw.tools.Log;

/**
 * Launcher. Without stored credentials it opens LoginOrCreate; with them it starts the push
 * registration and opens the main view. It always finishes itself.
 */
public class Launch extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Class launchment = LoginOrCreate.class;
		if (TelriNorApp.hasCreds()) {
			new AsyncRegistration().execute();
			launchment = TelriNorApp.USING_TAB ? MainView.class : TelriNorApp.mainview;
		}
		Log.d(TAG, "Launching "+launchment.getName()+" at "+getCurrentClassAndLine());
		startActivity(new Intent(mContext, launchment));
		// Finishing drops the launcher from the back stack, so Back from the next screen does not
		// return here.
		finish();
	}
}
