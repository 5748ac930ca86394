/*
 * Silently asks the update server whether the current build is outdated, and if so posts a
 * notification that opens the Update activity. Any network or parsing failure counts as "no
 * update" and is only printed. This performs the same check request as AsyncUpdate without
 * downloading anything, so the heavy work is left to the activity the notification starts.
 */
package com.telrinor.android.fnw.tools;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;

import com.telrinor.android.fnw.TelriNorApp;
import com.telrinor.android.fnw.R;
import com.telrinor.android.fnw.activities.Update;
import com.telrinor.android.fnw.tools.http.CompressedResponseHandler;
import com.telrinor.android.fnw.tools.http.CreateHttpClient;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

/**
 * This AsyncTask handles the silent new version check.
 * @see AsyncUpdate
 *
 */
public class AsyncUpdateCheck extends AsyncTask <Void, Integer, Boolean> {
	@SuppressWarnings("unused")
	public static final String TAG = AsyncUpdateCheck.class.getName();
	private HttpContext localContext = null;
	/**
	 * Used both to build the PendingIntent and to reach the notification service.
	 */
	private Context mCtx = null;

	/**
	 * Constructor
	 * @param ctx context (Activity or Context) that launches the task
	 */
	public AsyncUpdateCheck(Context ctx){
		mCtx = ctx;
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		if (localContext == null){
			localContext = new BasicHttpContext();
		}
		try {
			DefaultHttpClient httpclient = CreateHttpClient.getHttpClient(20000);
			HttpGet httpget = new HttpGet("https://demo.updates.example/check.php?currentBuild=" + TelriNorApp.getBuild());
			
			httpget.setHeader("User-Agent", "TelriNor/"+TelriNorApp.getVersion());
			httpget.addHeader("Accept-Encoding","gzip");
			
		    ResponseHandler<String> responseHandler = new CompressedResponseHandler();
		    JSONObject resp = new JSONObject(httpclient.execute(httpget, responseHandler, localContext));
		    // A missing "uptodate" key throws JSONException and is handled as no update.
		    if (resp.getBoolean("uptodate"))
		    	return false;
	        
		} catch (Exception e){
			e.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	protected void onPostExecute(Boolean b) {
		if (b){
			Intent intent = new Intent(TelriNorApp.app, Update.class);
			// Needed because the intent may be started from a non-activity context.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The "update" extra is set to true on the intent the notification opens.
			intent.putExtra("update", true);
			// FLAG_UPDATE_CURRENT refreshes the extras if a matching PendingIntent already exists.
			PendingIntent pIntent = PendingIntent.getActivity(mCtx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(TelriNorApp.app)
			.setContentTitle("Mise à jour disponible")
			.setContentText("Mise à jour disponible")
			.setContentIntent(pIntent)
			.setAutoCancel(true)
			.setSmallIcon(R.drawable.ic_launcher);
			((NotificationManager) mCtx.getSystemService(Context.NOTIFICATION_SERVICE)).notify(2, builder.build());
		}
	}
}
