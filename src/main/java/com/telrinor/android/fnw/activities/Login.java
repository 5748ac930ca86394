/*
 * Submits form fields as one JSON request. send starts from API.getBasicPayload, adds the action
 * and each field under its key, shows a blocking progress dialog and runs AsyncHttpQuery. The
 * callback cancels the dialog. On status "ok" it stores the returned profile and token, passes the
 * response to HttpParserCallback.parsePayload and opens the main view; otherwise it shows the
 * error. Subclasses change behaviour only through the four protected fields, which onCreate and
 * send read.
 */
package com.telrinor.android.fnw.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.telrinor.android.fnw.TelriNorApp;
import com.telrinor.android.fnw.R;
import com.telrinor.android.fnw.tools.API;
import com.telrinor.android.fnw.tools.AsyncHttpQuery;
import com.telrinor.android.fnw.tools.CallResponse;
import com.telrinor.android.fnw.tools.HttpCallback;
import com.telrinor.android.fnw.tools.HttpParserCallback;
import com.telrinor.android.fnw.tools.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * E-mail and password log-in. On success it stores the INTERNAL credentials, sets RESULT_OK for
 * LoginOrCreate and opens the main view; a refusal is shown and nothing is stored.
 */
public class Login extends BaseActivity {

	/**
	 * The action sent, the layout, and for each form field its view id and payload key. Create
	 * sets its own in its constructor.
	 */
	protected String action = "LOGIN";
	protected int layout = R.layout.activity_login;
	protected int[] fields = {R.id.email, R.id.password};
	protected String[] keys = {"email", "password"};
	
	private ProgressDialog pdialog = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // layout is read here, so a subclass must set it before super.onCreate, as Create's
	    // constructor does.
	    setContentView(layout);
	    
	    findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
	}
	
	private void send() {
		// Starts with the stored email and token; the form's email and password then overwrite
		// those two keys.
		JSONObject payload = API.getBasicPayload();
		try {
			payload.put("action", action);
			for (int i = 0; i < fields.length; i++) {
				// fields[i] must name an EditText inside layout, or the cast fails.
				String value = ((EditText) findViewById(fields[i])).getText().toString();
				// An empty field is refused before any request.
				if (TextUtils.isEmpty(value)) {
					Toast.makeText(this, R.string.empty_field, Toast.LENGTH_LONG).show();
					return;
				}
				payload.put(keys[i], value);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Indeterminate and not cancelable, so the form cannot be sent again while the request
		// runs.
		pdialog = ProgressDialog.show(this, null, getString(R.string.loading), true, false);
		new AsyncHttpQuery(payload, new HttpCallback() {
			
			@Override
			public void onResponse(CallResponse c) {
				pdialog.cancel();
				JSONObject resp = c.response;
				// A null response or any status other than ok, including a missing status, counts
				// as failure.
				if (resp!=null && resp.optString("status", "error").equals("ok")) {
					SharedPreferences.Editor e = TelriNorApp.getGeneralSharedPrefs().edit();
					e.putString("email", resp.optString("email"));
					e.putString("birthdate", resp.optString("birthdate"));
					e.putString("token", resp.optString("token"));
					e.putString("firstname", resp.optString("firstname"));
					e.putString("authtype", TelriNorApp.AUTH_INTERNAL);
					// commit writes synchronously, so the credentials are stored before
					// parsePayload and the next screen read the preferences.
					e.commit();
					
					HttpParserCallback.parsePayload(resp);
					
					setResult(RESULT_OK);
					Log.d(TAG, "Launching "+TelriNorApp.mainview+" at "+getCurrentClassAndLine());
					// FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing main view
					// instance instead of stacking a new one on them.
					startActivity(new Intent(mContext, TelriNorApp.mainview).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
					finish();
				} else {
					// The server's refusal text, or the general error when there is none.
					Toast.makeText(mContext, resp!=null && resp.has("errmsg") ? resp.optString("errmsg") : getString(R.string.error_registration_general), Toast.LENGTH_LONG).show();
				}
			}
			
			@Override
			public void finishBackground(CallResponse c) {
				
			}
		}).execute();
	}
}
