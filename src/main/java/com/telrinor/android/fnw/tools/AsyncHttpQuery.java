/*
 * Sends one JSON request to the application API in the background and hands the result to an
 * optional HttpCallback. doInBackground adds the app version code and debug flag to the caller's
 * payload, POSTs it with gzip accepted, and wraps the body or any exception in a CallResponse.
 * onPostExecute runs on the UI thread. With a callback, it attaches the payload, handles a
 * bad-token logoff and asset-cache invalidation, and then calls onResponse. Without one, it only
 * toasts the error or raw body.
 */
package com.telrinor.android.fnw.tools;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.telrinor.android.fnw.TelriNorApp;
import com.telrinor.android.fnw.tools.http.CompressedResponseHandler;
import com.telrinor.android.fnw.tools.http.CreateHttpClient;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

/**
 * This AsyncTask manages the HTTP call
 * Most of post-processing operations are done within the caller
 *
 */
public class AsyncHttpQuery extends AsyncTask <Void, Integer, CallResponse> {
	@SuppressWarnings("unused")
	public static final String TAG = AsyncHttpQuery.class.getName();
	/**
	 * Created lazily on the first run and reused by this instance for the request.
	 */
	private HttpContext localContext = null;
	private JSONObject payload = null;
	/**
	 * Optional. When it is null, results are only shown as toasts.
	 */
	private HttpCallback callback = null;
	
	/**
	 * Constructor
	 * @param jpayload JSON object containing all relevant parameters
	 */
	public AsyncHttpQuery(JSONObject jpayload){
		this.payload = jpayload;
	}
	
	/**
	 * Constructor
	 * @param jpayload JSON object containing all relevant parameters
	 * @param callback callback after background job is done
	 */
	public AsyncHttpQuery(JSONObject jpayload, HttpCallback callback){
		this.payload = jpayload;
		this.callback = callback;
	}
	
	/**
	 * Sets the callback
	 * @param callback
	 * @return this object for convenience
	 */
	public AsyncHttpQuery setCallback(HttpCallback callback){
		this.callback = callback;
		return this;
	}

	@Override
	protected CallResponse doInBackground(Void... params) {
		CallResponse response;
		if (localContext == null){
			localContext = new BasicHttpContext();
		}
		try {
			DefaultHttpClient httpclient = CreateHttpClient.getHttpClient(20000);
			HttpPost httppost = new HttpPost(TelriNorApp.APIUrl);
			
			httppost.setHeader("User-Agent", "TelriNor/"+TelriNorApp.getVersion());
			httppost.addHeader("Accept-Encoding","gzip");
			
			// These two keys are written into the caller's own JSONObject, so they also show up in
			// the payload later attached to the response.
			payload.put("appvercode", TelriNorApp.getVersionCode());
			// org.json removes a key when put with null, so "appdebug" is sent only in debug
			// builds and is otherwise absent rather than false.
			payload.put("appdebug", (TelriNorApp.isDebug() ?true :null));
			httppost.setEntity(new StringEntity(payload.toString(),"UTF-8"));
			ResponseHandler<String> responseHandler = new CompressedResponseHandler();
			response = new CallResponse(httpclient.execute(httppost, responseHandler, localContext));
			// finishBackground runs on the worker thread and only after a successful HTTP
			// exchange. If it throws, the catch below replaces the response with an error-only
			// CallResponse, and onResponse receives that instead.
			if (callback != null)
				callback.finishBackground(response);
			
		} catch (Exception e){
			// An error response has no value or parsed JSON, so the JSON checks in onPostExecute
			// skip it.
			response = new CallResponse(e);
		}
		return response;
	}
	
	@Override
	protected void onPostExecute(CallResponse r) {
		if (callback != null) {
			// The background response never carries the payload, so it is attached here, letting
			// onResponse see the request parameters.
			r.payload = payload;
			// A missing "status" defaults to "error". For example,
			// {"status":"error","errtype":"BAD_TOKEN"} forces a logoff before the callback still
			// receives the response.
			if (r.response != null && !"ok".equals(r.response.optString("status", "error"))
					&& "BAD_TOKEN".equals(r.response.optString("errtype", "")))
				TelriNorApp.emergencyLogoff();
			if (r.response != null && r.response.has("acv")){
				SharedPreferences sp = TelriNorApp.getGeneralSharedPrefs();
				// The stored default of -1 makes the first "acv" seen differ, so the cache is
				// flushed once. After that, a flush happens only when the server value changes.
				if (r.response.optInt("acv") != sp.getInt("acv", -1)){
					if (TelriNorApp.isDebug())
						Toast.makeText(TelriNorApp.app.getApplicationContext(), "Flushing local cache", Toast.LENGTH_SHORT).show();
					(new AsyncFlushAssetCache()).execute();
					SharedPreferences.Editor e = sp.edit();
					e.putInt("acv", (r.response.optInt("acv")));
					e.commit();
				}
			}
			callback.onResponse(r);
		} else if (r.error != null){
			Toast.makeText(TelriNorApp.app.getApplicationContext(), r.error.getMessage(), Toast.LENGTH_SHORT).show();
		} else if (! TextUtils.isEmpty(r.value)){
			Toast.makeText(TelriNorApp.app.getApplicationContext(), r.value, Toast.LENGTH_SHORT).show();
		}
		// The payload is dropped after use. The CallResponse handed to the callback keeps its own
		// reference.
		payload = null;
	}

	
}
