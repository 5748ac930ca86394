/*
 * Adds a header bar of navigation buttons to BaseActivity. initTopbuttons relies on findViewById,
 * so it must run after the subclass sets its layout; it looks up the camera, geoloc, message,
 * profile and Flash views and wires those present to click handlers. The shared btnListener maps
 * the clicked view's id to a target activity, starts it and finishes the current one, so
 * navigation replaces the screen instead of stacking it.
 */
package com.telrinor.android.fnw.activities;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.telrinor.android.fnw.R;
import com.telrinor.android.fnw.tools.Log;
import com.telrinor.net.sf.zbar.android.CameraActivity;

public class BaseActivityWithHeader extends BaseActivity {
	/**
	 * Hides BaseActivity's TAG; this constructor also sets it to the runtime class name, and
	 * btnListener compares it against target class names.
	 */
	protected String TAG = BaseActivityWithHeader.class.getName();

	public BaseActivityWithHeader() {
		super();
		TAG = getClass().getName();
		Log.d(BaseActivityWithHeader.class.getName()," will now log as " + TAG);
	}
	
    protected View 		mCameraBtn 		= null;
    protected Button	mGeolocBtn 		= null;
    protected Button	mMessagesBtn 	= null;
    protected Button 	mProfileButton	= null;
    protected View 		mFlashButton = null;
    
	protected void initTopbuttons() {
		Log.d(TAG, "initTopbuttons");
        mCameraBtn = (View) findViewById(R.id.camera);
        // Each header button is optional; a layout without one just leaves its field null.
        if (mCameraBtn != null) {
            mCameraBtn.setOnClickListener(btnListener);
        }
        
        mGeolocBtn = (Button) findViewById(R.id.geoloc);
        if (mGeolocBtn != null) {
            mGeolocBtn.setOnClickListener(btnListener);
        }

        mMessagesBtn = (Button) findViewById(R.id.message);
        if (mMessagesBtn != null) {
        	mMessagesBtn.setOnClickListener(btnListener);
        }
     
        mProfileButton = (Button) findViewById(R.id.profile);
        if (mProfileButton != null)  {
        	mProfileButton.setOnClickListener(btnListener);
        }
        
        // Flash button opens the camera
        mFlashButton = (View) findViewById(R.id.Flash);
        if (mFlashButton != null) {
        	mFlashButton.setOnClickListener(new View.OnClickListener() {
        	    public void onClick(View v) {
        	    	Log.d(TAG, "Launching " + CameraActivity.class.getName()+ " at " + getCurrentClassAndLine());
        			startActivity(new Intent(mContext, CameraActivity.class));
        			// Finishing means the camera screen replaces this one instead of sitting above
        			// it.
        			finish();
        	    }
        	});
        }
        // Zero for both animations suppresses the enter and exit animation of the activity switch
        // in progress.
        overridePendingTransition(0, 0);
	}
	
    protected View.OnClickListener btnListener = new View.OnClickListener() {
        public void onClick(View v) {
        	Class launchment = null;
        	// Every case leaves this at 0, which selects the plain startActivity path below.
        	int result_flag = 0;
            switch (v.getId()) {
                case R.id.message : {
                	 launchment = Inbox.class;
                	 break;
                }
                case R.id.camera : {
                	
                	launchment = CameraActivity.class;
                	result_flag = 0;
                	break;
                }

                case R.id.geoloc : {
                	launchment  = POSList.class;
					break;
                }
                	
                case R.id.profile : {
                	launchment  = Profile.class;
                	break;
                }
                default: {
                	break;
                }
            }
            
            if (null != launchment) {
            	// A non-zero flag launches the activity for a result
            	if (result_flag != 0) {
            		Log.d(TAG, "Launching for result " + launchment.toString() + "at " + getCurrentClassAndLine());
            		startActivityForResult(new Intent(mContext, launchment),result_flag);
            		
            	} else {
            		Log.d(TAG, "Launching " + launchment.toString() + " at " + getCurrentClassAndLine());
            		// TAG holds the runtime class name, so tapping the button for the screen
            		// already shown, e.g. message while on Inbox, starts nothing.
            		if (!TAG.equals(launchment.getName())) {
                		Log.d(TAG, "Launching " + launchment.toString() + " at " + getCurrentClassAndLine());
                		startActivity(new Intent(mContext, launchment));
                		// Finishing keeps only one header screen on the back stack at a time.
                		finish();
            		}
            	}
            }
        }
    };
    
}
