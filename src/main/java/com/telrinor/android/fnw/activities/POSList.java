/*
 * Lists points of sale through a POSAdapter, which is also published in a static field while this
 * screen exists and cleared when it is destroyed. Location updates go to the adapter, and tapping
 * a row opens POSPresentation with the row id as "posid". Each resume marks this screen as the
 * last menu opened and asks the app to push its updates to the API.
 */
package com.telrinor.android.fnw.activities;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.telrinor.android.fnw.TelriNorApp;
import com.telrinor.android.fnw.R;
import com.telrinor.android.fnw.adapters.POSAdapter;
import com.telrinor.android.fnw.tools.Log;

public class POSList extends BaseActivityWithHeader {

    /**
     * Static, so it is null before onCreate and again after onDestroy; any code that reads it must
     * allow for null.
     */
    public static POSAdapter mPOSAdapter = null;
    
	private ListView lv = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_poslist);
	    
		initTopbuttons();
		// The geolocation top button is disabled and shown with the active background while this
		// list is open.
		if (mGeolocBtn!=null) {
			mGeolocBtn.setEnabled(false);
			mGeolocBtn.setBackgroundResource(R.drawable.background_topbar_activebtn);			
		}
		
	    lv = (ListView) findViewById(R.id.listview);
	    
	    mPOSAdapter  = new POSAdapter(this, getLayoutInflater());
	    
	    lv.setAdapter(mPOSAdapter);
	    TextView emptyPH = (TextView) findViewById(R.id.on_empty_listview);
	    emptyPH.setText(getString(R.string.no_pos));
	    lv.setEmptyView(emptyPH);
	    
	    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    	@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent i = new Intent(mContext, POSPresentation.class);
				// The adapter's item id is passed as the point-of-sale id, narrowed to int.
				i.putExtra("posid", (int) id);
				Log.d(TAG, "Launching "+POSPresentation.class.getName()+" at "+getCurrentClassAndLine());								
	    		startActivity(i);
			}
	    });
	}
	
	@Override
	public void onLocationUpdate(Location l) {
		Log.d(TAG, "New location received");
		// Uses the adapter created in onCreate, which replaces it with each new instance.
		mPOSAdapter.setLocation(l);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		TelriNorApp.lastMenuOpened = getClass();
		
		TelriNorApp.app.pushUpdates2API();
	}

	@Override
	public void onDestroy() {	    
	    super.onDestroy();
	    mPOSAdapter = null;
	}

}
