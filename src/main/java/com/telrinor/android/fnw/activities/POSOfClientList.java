/*
 * Shows the points of sale of one client, given by the "cid" and "cname" extras, and closes at
 * once if either is missing. The list is first filled from the POSCacher singleton. When the
 * cacher reports that this client's list needs a refresh, a GET_POS request for the cid is sent.
 * Its reply is parsed into the cacher and saved, and the adapter is then reloaded from the cache.
 * Tapping a row opens POSPresentation with both the row's id and the client id.
 */
package com.telrinor.android.fnw.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.telrinor.android.fnw.R;
import com.telrinor.android.fnw.adapters.POSOfClientAdapter;
import com.telrinor.android.fnw.tools.API;
import com.telrinor.android.fnw.tools.AsyncHttpQuery;
import com.telrinor.android.fnw.tools.CallResponse;
import com.telrinor.android.fnw.tools.HttpCallback;
import com.telrinor.android.fnw.tools.Log;
import com.telrinor.android.fnw.tools.POSCacher;

import org.json.JSONObject;

public class POSOfClientList extends BaseActivity {

    /**
     * Static and set to null on destroy; the request reply checks it because the request can
     * outlive this screen.
     */
    public static POSOfClientAdapter mPOSAdapter = null;
    
	private ListView lv = null;
	
	private int cid = -1;
	private String cname = null;
	
	private POSCacher cacher = POSCacher.getInstance();
	
	private ProgressDialog pdialog = null;
	
	@Override
	protected int getAdditionalWindowFeature() {
		// Extra window feature passed to the base class, here the overlaying action mode.
		return Window.FEATURE_ACTION_MODE_OVERLAY;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_posofclientlist);
	    
		initBottombutton();
		
		ab.show();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setSubtitle(R.string.pos);
		
		Bundle extra = getIntent().getExtras(); 
		// -1 is the missing-client marker tested just below.
		cid = extra.getInt("cid", -1);
		cname = extra.getString("cname");
		
	    if (cid==-1 || cname==null) {
	    	finish();
	    	return;
	    }
	    
	    ab.setTitle(cname);
		setTitle(cname);
		
	    lv = (ListView) findViewById(R.id.listview);
	    
	    mPOSAdapter  = new POSOfClientAdapter(this, getLayoutInflater());
	    mPOSAdapter.setPOSList(cacher.getPOSList(cid));
	    
	    lv.setAdapter(mPOSAdapter);
	    
	    final TextView emptyPH = (TextView) findViewById(R.id.on_empty_listview);
	    emptyPH.setText(getString(R.string.no_pos));
	    lv.setEmptyView(emptyPH);
	    
	    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    	@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent i = new Intent(mContext, POSPresentation.class);
				i.putExtra("posid", (int) id);
				i.putExtra("cid", cid);
				Log.d(TAG, "Launching "+POSPresentation.class.getName()+" at "+getCurrentClassAndLine());								
	    		startActivity(i);
			}
	    });
	    
	    if (cacher.hasPOSListToBeRefreshed(cid)) {
	    	// The blocking dialog appears only when the cache had no rows, so cached entries stay
	    	// visible and usable while the refresh runs; the user may cancel it.
	    	if (mPOSAdapter.getCount()==0) {
	    		pdialog = ProgressDialog.show(this, getString(R.string.update), getString(R.string.list_update));
	    		pdialog.setCancelable(true);
			    pdialog.show();
	    	}
	    	
			JSONObject payload = API.getBasicPayload();			
			// A failure to add the action or cid is ignored and the request goes out anyway.
			try {
				payload.put("action", "GET_POS");
				payload.put("cid", cid);
			} catch (Exception e1) {

			}
			
			AsyncHttpQuery apos = new AsyncHttpQuery(payload, new HttpCallback() {
				
				@Override
				public void onResponse(CallResponse c) {
					JSONObject resp = null;
					try {	
						resp = new JSONObject(c.value);
					} catch (Exception e) {
						Log.d(TAG, "Error while saving creds.", e);
					}
					
					// The dialog may already be cancelled by the user or never shown, hence the
					// isShowing check.
					if (pdialog!=null && pdialog.isShowing()) {
						pdialog.cancel();
					}
					pdialog = null;					
					if (resp!=null && resp.optString("status", "error").equals("ok")) {
				
						// The reply is parsed and saved before the adapter reloads, so the adapter
						// reads the refreshed list from the cache.
						cacher.parsePOSOC(cid, resp);
						
						cacher.save();
						
						// The screen may be gone already; its adapter then is too.
						if (mPOSAdapter != null)
							mPOSAdapter.setPOSList(cacher.getPOSList(cid));
					} else {
						// Something went wrong
						emptyPH.setText(R.string.error_registration_general);
					}	
				}
				
				@Override
				public void finishBackground(CallResponse c) {
				}
			});
			apos.execute();
	    }  	
	}
	
	@Override
	public void onLocationUpdate(Location l) {
		// Relies on the adapter made in onCreate; each new position is handed to it through
		// setWhereAmI.
		mPOSAdapter.setWhereAmI(l);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {	    
	    super.onDestroy();
	    mPOSAdapter = null;
	}
}
