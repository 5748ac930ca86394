/*
 * Inbox screen that lists messages through the shared MessageAdapter and opens Scratchcard with
 * the row id under "mid" on a tap. Between onResume and onPause it ticks the adapter once a
 * second. onResume also reloads the cursor when TelriNorApp.messagesHasChanged is set, pings the
 * app and records itself as the last menu opened. The static adapter lets code outside this
 * activity refresh the list while it exists.
 */
package com.telrinor.android.fnw.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.telrinor.android.fnw.TelriNorApp;
import com.telrinor.android.fnw.R;
import com.telrinor.android.fnw.adapters.MessageAdapter;
import com.telrinor.android.fnw.tools.Log;

/**
 * The main view: the account's messages from the local database. A tap opens the message's
 * Scratchcard.
 */
public class Inbox extends BaseActivityWithHeader {

    /**
     * Static so the database, the parser and Scratchcard can refresh the list. It is set in
     * onCreate and cleared in onDestroy, so it is null outside this activity's lifetime.
     */
    public static MessageAdapter mMessageAdapter = null;
    
	private ListView lv = null;
	
	private Handler mHandler = new Handler();
	
	/**
	 * Refreshes the countdowns every second while the screen is shown.
	 */
	private Runnable mUpdater = new Runnable() {
		@Override
		public void run() {
			// Runs only between onResume and onPause, so the adapter set in onCreate is still
			// present here.
			mMessageAdapter.update();
			// Re-posts itself, which gives a one-second loop until onPause removes the callback.
			mHandler.postDelayed(this, 1000);
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_inbox);
	    
		// The Messages top button is shown as active and cannot be pressed on this screen;
		// initTopbuttons may leave it null, hence the check.
		initTopbuttons();
		if (mMessagesBtn!=null) {
			mMessagesBtn.setEnabled(false);
			mMessagesBtn.setBackgroundResource(R.drawable.background_topbar_activebtn);			
		}
		
	    lv = (ListView) findViewById(R.id.listview);
	    
	    mMessageAdapter = new MessageAdapter(this, getLayoutInflater());
	    
	    lv.setAdapter(mMessageAdapter);
	    TextView emptyPH = (TextView) findViewById(R.id.on_empty_listview);
	    emptyPH.setText(getString(R.string.no_message));
	    // The placeholder is shown in place of the list while the adapter has no rows.
	    lv.setEmptyView(emptyPH);
	    
	    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    	@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent i = new Intent(mContext, Scratchcard.class);
				// The adapter's long row id is narrowed to int for the mid extra; an id beyond int
				// range would wrap.
				i.putExtra("mid", (int) id);
				Log.d(TAG, "Launching "+Scratchcard.class.getName()+" at "+getCurrentClassAndLine());								
	    		startActivity(i);
			}
	    });
	}
	
	@Override
	public void onResume() {
		super.onResume();
		TelriNorApp.lastMenuOpened = getClass();
		
		if (TelriNorApp.messagesHasChanged) {
			// The flag is cleared before the reload, so a change flagged while reloading sets it
			// again for the next resume.
			TelriNorApp.messagesHasChanged = false;
			mMessageAdapter.updateCursor(true);
		}
		TelriNorApp.app.ping();
		// The first tick comes one second out; removeCallbacks in onPause ends the loop, so one
		// loop runs per visible period.
		mHandler.postDelayed(mUpdater, 1000);
		
		// Once a run, when Profile's welcome setting is on.
		if (!TelriNorApp.welcomeHasBeenShown && TelriNorApp.getGeneralSharedPrefs().getBoolean("show_welcome", true)) {
			TelriNorApp.welcomeHasBeenShown = true;
			new AlertDialog.Builder(this)
			.setTitle(R.string.welcome_title)
			.setMessage(R.string.welcome_text)
			.setPositiveButton(R.string.ok, null)
			.show();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		mHandler.removeCallbacks(mUpdater);
	}

	@Override
	public void onDestroy() {	    
	    super.onDestroy();
	    mMessageAdapter = null;
	}

}
