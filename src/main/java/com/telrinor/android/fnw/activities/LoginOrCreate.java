/*
 * Entry screen that offers three ways in: log in to an existing account, create a new one, or sign
 * in with Facebook. The two local screens are started for a result with request code 1, and
 * onActivityResult closes this screen when either returns RESULT_OK. The Facebook route opens a
 * session with mStatusCallback and runs a Graph me request. When that completes, it sends the
 * session's access token to the backend in an FBAUTH payload. An "ok" reply is written to the
 * general shared preferences and the main view is started.
 */
package com.telrinor.android.fnw.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.telrinor.android.fnw.TelriNorApp;
import com.telrinor.android.fnw.R;
import com.telrinor.android.fnw.tools.API;
import com.telrinor.android.fnw.tools.AsyncHttpQuery;
import com.telrinor.android.fnw.tools.CallResponse;
import com.telrinor.android.fnw.tools.HttpCallback;
import com.telrinor.android.fnw.tools.HttpParserCallback;
import com.telrinor.android.fnw.tools.Log;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginOrCreate extends BaseActivity {

	private static String TAG = LoginOrCreate.class.getName();
	
	/**
	 * Shown while the Facebook exchange runs and set back to null once the reply is handled, so a
	 * later reply finds nothing to cancel.
	 */
	private ProgressDialog pdialog = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_login_or_create_test);
	    
	    // Clears any cached Facebook login left from an earlier run, so the button starts in its
	    // logged-out state and sign-in begins fresh.
	    if (Session.getActiveSession()!=null) {
	    	Session.getActiveSession().closeAndClearTokenInformation();
	    }
	    
	    findViewById(R.id.already_registered).setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				Log.d(TAG, "Launching "+LoginOrCreate.class.getName()+" at "+getCurrentClassAndLine());		
				// Request code 1 is the value onActivityResult checks before closing this screen
				// after a successful login.
				startActivityForResult(new Intent(LoginOrCreate.this, Login.class), 1);
			}
		});
	    findViewById(R.id.new_account).setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				Log.d(TAG, "Launching "+LoginOrCreate.class.getName()+" at "+getCurrentClassAndLine());						
				startActivityForResult(new Intent(LoginOrCreate.this, Create.class), 1);
			}
		});
	    
	    LoginButton authButton = (LoginButton) findViewById(R.id.fbAuthButton);
	    authButton.setReadPermissions(Arrays.asList("user_birthday", "email"));
	    authButton.setOnClickListener(new View.OnClickListener() {
	        
	    	@Override
	        public void onClick(View v) {
	    		// The button's current label picks the action: the fb_auth text opens a session
	    		// with birthday and email read permissions, and any other label acts as logout by
	    		// clearing the active session's token.
	    		String btnText = ((LoginButton) v).getText().toString();	    		
	    		if (getString(R.string.fb_auth).equals(btnText)) {
	    			openActiveSession(LoginOrCreate.this, true, mStatusCallback, Arrays.asList("user_birthday", "email"));
	    		} else {
	    			if (Session.getActiveSession() != null) {
	    				Session.getActiveSession().closeAndClearTokenInformation();
	    			}
	    		}
	        }
	    });
	    // The widget's own callback only logs state changes; the backend exchange is driven by
	    // mStatusCallback, which is passed when the session is opened.
	    authButton.setSessionStatusCallback(new Session.StatusCallback() {
	        @Override
	        public void call(Session session, SessionState state, Exception exception) {
	            onSessionStateChange(session, state, exception);
	        }

	    });
	}
	
    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
        if (state.isOpened()) {
            Log.i(TAG, "Logged in...");
        } else if (state.isClosed()) {
            Log.i(TAG, "Logged out...");
        } else {
        	Log.i(TAG, "Third state...");
        }
        Log.i(TAG, state.toString());
        Log.d(TAG, Session.getActiveSession().toString());
    }
	
    /**
     * Runs on each state change of the session opened by the button; only an opened session starts
     * the dialog and the Graph request, and every other state is just logged.
     */
    private Session.StatusCallback mStatusCallback = new Session.StatusCallback() {
		@Override
		public void call(final Session session, SessionState state, Exception exception) {
			if (session.isOpened()) {
				pdialog = new ProgressDialog(LoginOrCreate.this);
				pdialog.setMessage(getString(R.string.loading));
				pdialog.setCancelable(false);
				pdialog.show();
		
				// The GraphUser result is not read here; the request only orders the backend call
				// after Facebook answers, and the payload carries the access token alone.
				Request req = Request.newMeRequest(session, new Request.GraphUserCallback() {
					
					@Override
					public void onCompleted(GraphUser user, Response response) {
						
						JSONObject payload = API.getBasicPayload();
						
						// A failure to add a field is only printed; the query is still sent with
						// whatever the payload holds.
						try {
							payload.put("action", "FBAUTH");
							payload.put("fbtoken", session.getAccessToken());
						} catch (JSONException e) {
							e.printStackTrace();
						}
				    	
				    	AsyncHttpQuery cfap = new AsyncHttpQuery(payload, new HttpCallback() {
							
							@Override
							public void onResponse(CallResponse c) {
								
								// resp stays null when the body is not valid JSON; that case and
								// any status other than "ok" reach the else branch, which shows a
								// toast only when c.error is set.
								JSONObject resp = null;
								try {
									resp = new JSONObject(c.value);
								} catch (Exception e) {
									Log.d(TAG, "Error while saving creds.", e);
								}
								
								// Response handler
								if (pdialog!=null) {
									pdialog.cancel();
								}
								pdialog = null;
								if (resp!=null && resp.optString("status", "error").equals("ok")) {
									// Everything went ok
									SharedPreferences.Editor e = TelriNorApp.getGeneralSharedPrefs().edit();
									e.putString("email", resp.optString("email"));
									e.putString("birthdate", resp.optString("birthdate"));
									e.putString("token", resp.optString("token"));
									e.putString("firstname", resp.optString("firstname"));
									e.putString("authtype", "FACEBOOK");									
									e.commit();
									
									HttpParserCallback.parsePayload(resp);
									
									// Detaching the callback stops later state changes of this
									// session from starting a second backend exchange.
									session.removeCallback(mStatusCallback);
									
									Log.d(TAG, "Launching "+TelriNorApp.mainview+" at "+getCurrentClassAndLine());
									startActivity(new Intent(mContext, TelriNorApp.mainview).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
									finish();
								} else if (c.error!=null) {
									Toast.makeText(mContext, "Error while registering account using FB method:"+c.error.getMessage(), Toast.LENGTH_LONG).show();
								}
							}
							
							@Override
							public void finishBackground(CallResponse c) {
								
							}
						});
				    	cfap.execute();
					}
				});
				req.executeAsync();
			} else {
				Log.d(TAG, "Not openned");
			}
		}
	};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    try {
		    // Every result is forwarded to the Facebook session so it can finish its login flow;
		    // the exception is swallowed, which also covers having no active session when a local
		    // screen returns.
		    Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);	    	
	    } catch (Exception e) {

	    }
	    
	    Bundle b = null;
	    if (data!=null) b = data.getExtras();
	    Log.d(TAG, String.format("onActivityResult: reqC:%d, resC: %d data:%s, bundle:%s",requestCode, resultCode, data, b));
	    
	    // A cancelled login or account creation leaves this screen open; only code 1 with
	    // RESULT_OK closes it.
	    if (requestCode==1 && resultCode==Activity.RESULT_OK) {
	    	finish();
	    }
	}
}
