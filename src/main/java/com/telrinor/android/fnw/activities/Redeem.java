/*
 * Opens the message given by the "mid" extra. It marks the message read with its id and v, then
 * shows the redeem layout. A load error or a missing message closes the activity. Back always
 * opens the app's main view rather than the previous screen.
 */
package com.telrinor.android.fnw.activities;

import android.content.Intent;
import android.os.Bundle;

import com.telrinor.android.fnw.TelriNorApp;
import com.telrinor.android.fnw.R;
import com.telrinor.android.fnw.databases.DBMain;
import com.telrinor.android.fnw.tools.Log;

public class Redeem extends BaseActivity
{
	public static final String TAG = Redeem.class.toString();
	private DBMain.MessageRepr mMessage = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Bundle extra = getIntent().getExtras();
		DBMain db = TelriNorApp.app.getDB();
		try {
			mMessage = db.getMessage(extra.getInt("mid"));
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(TAG, "Error while loading message", e);
			finish();
			return;
		}
		
		if (mMessage == null)
		{
			finish();
		}else{
			db.markMessageRead(mMessage.id, mMessage.v);
		    setContentView(R.layout.activity_redeem);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back starts TelriNorApp.mainview and finishes, so it does not return to the previous
		// activity.
		Log.d(TAG, "Launching "+TelriNorApp.mainview.getClass()+" at "+getCurrentClassAndLine());
		startActivity(new Intent(mContext, TelriNorApp.mainview));
		finish();
	}

}
