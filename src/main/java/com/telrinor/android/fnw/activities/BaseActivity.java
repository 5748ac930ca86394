/*
 * Base activity for the app's screens that hides the support action bar on every class but Launch
 * and, while resumed, talks to LocationService through Messengers. onResume records the activity
 * as current in TelriNorApp and binds; the connection callback registers mMessenger, whose
 * IncomingHandler forwards location messages to onLocationUpdate for subclasses to override.
 * onPause unregisters and unbinds, so each resume/pause pair brackets one binding. In debug builds
 * an options menu offers test screens, logout, Facebook login and logoff, database removal and
 * update tasks, and onActivityResult passes results to the active Facebook session.
 */
package com.telrinor.android.fnw.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.telrinor.android.fnw.TelriNorApp;
import com.telrinor.android.fnw.R;
import com.telrinor.android.fnw.services.LocationService;
import com.telrinor.android.fnw.tools.AsyncDebugConf;
import com.telrinor.android.fnw.tools.AsyncFlushAssetCache;
import com.telrinor.android.fnw.tools.AsyncUpdate;
import com.telrinor.android.fnw.tools.Log;

import java.util.Arrays;
import java.util.List;

@SuppressLint("NewApi")
public class BaseActivity extends android.support.v7.app.ActionBarActivity {

	/**
	 * The initialiser gives the base class name; the constructor replaces it with the runtime
	 * class name, so a Launch instance logs under the Launch class name.
	 */
	protected String TAG = BaseActivity.class.getName();			// This is also initialised in constructor
	protected final TelriNorApp app = TelriNorApp.app;
		
	protected static final boolean	debugStartFlow	= true;

	/**
	 * Static and shared by every instance; each onCreate overwrites it with the application
	 * context, which BaseActivityWithHeader uses to build navigation intents.
	 */
	public static Context mContext = null;

	public BaseActivity() {
		super();
		TAG = getClass().getName();
		Log.d(BaseActivity.class.getName()," will now log as " + TAG);
	}
	
	@SuppressLint("DefaultLocale")
    String getCurrentClassAndLine() {
	    StackTraceElement[] ste = Thread.currentThread().getStackTrace();
        return String.format("%s(%s:%d)", ste[3].getMethodName(),ste[3].getFileName(),ste[3].getLineNumber());
	}

	/**
	 * Hook for subclasses: the returned value is ORed into the window feature request in onCreate;
	 * 0 adds nothing.
	 */
	protected int getAdditionalWindowFeature() {
		return 0;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		mContext = getApplicationContext();
		
		// Requested before super.onCreate and before any content is set, because window features
		// must be requested before the window's content exists.
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE | Window.FEATURE_ACTION_BAR_OVERLAY | getAdditionalWindowFeature());
		
		super.onCreate(savedInstanceState); 
		Log.d(TAG, "onCreate");
			
		// Any exception here is swallowed and leaves ab null, so the null check below simply skips
		// hiding.
		try {
			ab = getSupportActionBar();
		} catch (Exception e) {
			
		}
		if (null != ab) {
			// Exact class comparison: only Launch itself keeps its action bar, a subclass of
			// Launch would still hide it.
			if (this.getClass() != Launch.class) {
				ab.hide();
			}
		}
	}

	ActionBar ab = null;

	@Override
	protected void onNewIntent(Intent intent) {
	    super.onNewIntent(intent);
	    // Stores the new intent so later getIntent() calls see it rather than the intent that
	    // first created the activity.
	    setIntent(intent);
	}
		
	@Override
	protected void onStart() {
		super.onStart();
		Log.d(TAG, "  onStart");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		TelriNorApp.mCurrentActivity = this;
		
		Log.d(TAG, "    onResume");

		Intent intent = new Intent(this, LocationService.class);
		
	    // Automatically create the service as long as the binding exists
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	    // Set as soon as the bind is requested, before onServiceConnected runs; onPause therefore
	    // always unbinds, and only skips the unregister message while mService is still null.
	    mBound = true;
	}
	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "    onPause");

		if (mBound) {
			// Tell the service to drop this client (what = 2)
			if (mService != null) {
		        try {
					Message msg = Message.obtain(null, 2);
					// The same mMessenger sent at registration, so the service can identify which
					// client to drop.
					msg.replyTo = mMessenger;
					mService.send(msg);
		        } catch (RemoteException e) {
		            // App crashed
		        }
			} 
	        // Any exception during unbinding is printed and leaves mBound true.
	        try {
	            // Detach our existing connection.
	            unbindService(mConnection);
	            mBound = false;
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }
	}
		
    @Override
    public void onStop() {
        super.onStop();
		Log.d(TAG, "  onStop");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
		Log.d(TAG, "onDestroy");
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Outside debug builds nothing is inflated and false is returned, so no options menu is
		// shown.
		boolean flag = false;
		if (TelriNorApp.isDebug()) {
			getMenuInflater().inflate(R.menu.activity_base, menu);
			flag =  super.onCreateOptionsMenu(menu);
		}

		return flag;
	}

	protected void getOverflowMenu() {
		// to be overriden
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// True for each handled item; only the default case returns what the superclass decides.
		boolean toReturn = true;
		 
		switch (item.getItemId()) {
		 
			case android.R.id.home:
				onBackPressed();
				break;
			case R.id.menu_test:
				startActivity(new Intent(this, Test.class));
			break;
			case R.id.menu_testbtn:
				startActivity(new Intent(this, TestButtons.class));
				break;
			case R.id.menu_logout:
			{		
				// Clears the stored login values, commits synchronously, then restarts at Launch
				// and finishes this screen so back does not return to it.
				SharedPreferences.Editor e = TelriNorApp.getGeneralSharedPrefs().edit();
				// TODO This is way to easy this information should not be readable.
				e.remove("email");
				e.remove("token");
				e.remove("authtype");
				e.remove("birthdate");
				e.commit();
				Log.d(TAG, "Start activity after credential drop.");
				startActivity(new Intent(this, Launch.class));
				finish();
			}
			break;
			case R.id.menu_facebooklogoff:
	            if (Session.getActiveSession() != null) {
		            Toast.makeText(this,"Logged off", Toast.LENGTH_SHORT).show();
	            	Session.getActiveSession().closeAndClearTokenInformation();
	            } else {
		            Toast.makeText(this,"Active session were null", Toast.LENGTH_SHORT).show();
	            }
			break;

	        case R.id.menu_facebooklogin:
	            // allowLoginUI is true, so a session is always built and opened for read with the
	            // birthday and email permissions.
	            openActiveSession(this, true, new Session.StatusCallback() {
	                
	            	// Lives in this callback instance, so publish_actions is requested at most
	            	// once per login even though the callback runs on every session state change.
	            	boolean pubasked = false;
	                
	                @Override
	                public void call(final Session session, final SessionState state, Exception exception) {
	                	
	                    if (session.isOpened()) {
	                    	if (!pubasked && !(session.getPermissions().contains("publish_actions"))) {
		                        session.requestNewPublishPermissions(new Session.NewPermissionsRequest(BaseActivity.this, Arrays.asList(("publish_actions"))));
		                        pubasked = true;	                    		
	                    	}
	                    	
	                    	// On every opened-state callback the user is fetched and a dialog
	                    	// lists the granted permissions, name, birthday, email, state and
	                    	// session.
	                    	Request.newMeRequest(session, new Request.GraphUserCallback() {
								
								@Override
								public void onCompleted(GraphUser user, Response response) {

									StringBuilder sb = new StringBuilder();
									for (String str: session.getPermissions()) {
										sb.append("perm:" + str + "\n");
									}
									
									if (user != null) {
										sb.append("F*** name:" + user.getFirstName() + "\n");
										sb.append("BDay:" + user.getBirthday() + "\n");
										sb.append("email:" + user.getProperty("email") + "\n");
									}
									
					                new AlertDialog.Builder(BaseActivity.this)
									.setTitle("Facebook Response")
									.setCancelable(true)
									.setMessage("Session is oppend ?:" + Boolean.toString(session.isOpened()) + "\n" + sb.toString() + state.toString() + "\n" + session.toString())
									.setPositiveButton("Ok",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();
												}
									}).create().show();
					                Log.d(TAG, "FB Token:" + session.getAccessToken());
								}
							}).executeAsync();
	                    }
	                }
	            }, Arrays.asList((new String[]{"user_birthday","email"})));
	        break;
			case R.id.menu_trashdb:
				// Deletes the local database file, then finishes this activity.
				this.deleteDatabase("main.db");
				finish();
			break;
			case R.id.menu_update_new:
			{
				new AsyncUpdate(this).execute();
				break;
			}
			
			case R.id.menu_flush_asset_cache:
			{
				new AsyncFlushAssetCache().execute();
				break;
			}
			case R.id.menu_get_updateconf:
			{
				new AsyncDebugConf(null).execute();
				break;
			}
			default:
				// Shows a toast and returns whatever the superclass returns for the item.
				Toast.makeText(this,  "Unhandled option\n ToDo ???", Toast.LENGTH_SHORT).show();
				toReturn = super.onOptionsItemSelected(item);
		
		}

		return toReturn;

	}
		
	protected void initBottombutton() {
		// Requires a layout with R.id.backbutton; without it findViewById yields null and setting
		// the listener throws.
		View v = (View) findViewById(R.id.backbutton);
		v.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
				
			}
		});
	}

    /**
     * Passed as replyTo in both register and unregister messages, so the service sends updates to
     * and drops the same messenger.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler(this));
    
    boolean mBound = false;
    
    Messenger mService;
    
    private ServiceConnection mConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			mService = new Messenger(service);

	        // Register this activity as a client of the service (what = 1)
	        try {
	                Message msg = Message.obtain(null, 1);
	                msg.replyTo = mMessenger;
	                mService.send(msg);
	        } catch (RemoteException e) {
	                // this is bad, the service crashed
	        }

            // Also set here; onServiceDisconnected clears it when the service process dies.
            mBound = true;
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            mBound = false;

		}
	};
	
	/**
	 * Static, so it reaches the activity only through the reference passed to its constructor.
	 */
	static class IncomingHandler extends Handler              // Handler of incoming messages from the service.
	{
		BaseActivity activity = null;
		
		public IncomingHandler(final BaseActivity baseActivity) {
			super();
			activity = baseActivity;
		}

        @Override
        public void handleMessage(Message msg) {
                switch (msg.what) {
                        case 3: // location update
        						// The Location is read from the message bundle under the key
        						// "location" and handed to the activity's hook.
        						Location l = (Location) msg.getData().get("location");
        						activity.onLocationUpdate(l);
        						break;
                        default:
                                super.handleMessage(msg);
                }
        }
	}
	    
	/**
	 * Empty by default; subclasses override it to react to locations delivered by LocationService.
	 */
	public void onLocationUpdate(Location l) {
		
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Session activeSession = Session.getActiveSession();
		if (activeSession != null) {
			// The Facebook login and permission screens return here; forwarding the result lets
			// the session finish opening or granting.
			activeSession.onActivityResult(this, requestCode, resultCode, data);
		}
	}

	/**
	 * Builds a new session and opens it for read only if a cached token was loaded or login UI is
	 * allowed, also making it the active session; otherwise returns null, e.g. allowLoginUI false
	 * with no cached token.
	 */
	protected static Session openActiveSession(final Activity activity, boolean allowLoginUI, Session.StatusCallback callback, List<String> permissions) {
		final Session.OpenRequest openReq = new Session.OpenRequest(activity).setPermissions(permissions).setCallback(callback);
		Session session = new Session.Builder(activity).build();
		if (SessionState.CREATED_TOKEN_LOADED.equals(session.getState()) || allowLoginUI) {
			Session.setActiveSession(session);
			session.openForRead(openReq);
			return session;
		}
		return null;
	}
		
}
