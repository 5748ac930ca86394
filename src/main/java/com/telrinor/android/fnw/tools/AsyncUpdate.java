/*
 * Checks the update server for a newer build and, if one exists, downloads the APK with a progress
 * dialog owned by the parent activity, then opens the package installer. doInBackground returns
 * false when up to date, on a check failure or on cancellation; true after a full download; and
 * null on a download I/O error. Failures are reported through the field e rather than the return
 * value. onPostExecute tests e before b, so a null result is never unboxed. fsize, read from the
 * check response, is shared with onProgressUpdate to size the progress bar.
 */
package com.telrinor.android.fnw.tools;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import com.telrinor.android.fnw.TelriNorApp;
import com.telrinor.android.fnw.tools.http.CompressedResponseHandler;
import com.telrinor.android.fnw.tools.http.CreateHttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

/**
 * This AsyncTask handles the application update. It checks the TelriNor
 * server for a new version and starts its downloading if available.
 * This task must be launch with an Activity.
 *
 */
public class AsyncUpdate extends AsyncTask <Void, Integer, Boolean> {
	@SuppressWarnings("unused")
	public static final String TAG = AsyncUpdate.class.getName();
	private HttpContext localContext = null;
	/**
	 * Last failure from either phase. When set, it wins over the boolean result in onPostExecute.
	 */
	private Exception e = null;
	private ProgressDialog pdialog = null;
	private final Activity parent;
	/**
	 * When true, the parent activity is closed both after the task completes and when the dialog
	 * is cancelled.
	 */
	private boolean finish = false;
	/**
	 * Stays -1 until the check response gives the APK size in bytes.
	 */
	private int fsize = -1;

	/**
	 * Constructor
	 * @param parent parent activity that launches the task
	 */
	public AsyncUpdate(Activity parent){
		this.parent = parent;
	}
	
	/**
	 * Constructor
	 * @param parent parent activity that launches the task
	 * @param finish boolean variable that drives the fact to finish the parent activity at the end of the task
	 */
	public AsyncUpdate(Activity parent, boolean finish){
		this.parent = parent;
		this.finish = finish;
	}

	@Override
	protected void onPreExecute() {
		pdialog = new ProgressDialog(parent);
        pdialog.setCancelable(true);
        pdialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pdialog.setTitle("Mise à jour...");
		pdialog.setMessage("Téléchargement");
		// A max of 1 acts as a marker that onProgressUpdate has not yet switched the dialog to
		// byte-sized determinate mode.
		pdialog.setMax(1);
		pdialog.setIndeterminate(true);
		// Without this listener, cancelling the dialog only hides it while the download goes on.
		if (finish)
			pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// After cancel, AsyncTask skips onPostExecute, so the activity must be
					// finished here.
					AsyncUpdate.this.cancel(true);
					AsyncUpdate.this.parent.finish();
				}
			});
		pdialog.show();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		if (localContext == null){
			localContext = new BasicHttpContext();
		}
		String fname;
		try {
			DefaultHttpClient httpclient = CreateHttpClient.getHttpClient(20000);
			HttpGet httpget = new HttpGet("https://demo.updates.example/check.php?currentBuild=" + TelriNorApp.getBuild());
			
			httpget.setHeader("User-Agent", "TelriNor/"+TelriNorApp.getVersion());
			httpget.addHeader("Accept-Encoding","gzip");
			
		    ResponseHandler<String> responseHandler = new CompressedResponseHandler();
		    JSONObject resp = new JSONObject(httpclient.execute(httpget, responseHandler, localContext));
		    // Up to date returns false with e still null, which leads to the "latest version"
		    // toast.
		    if (resp.getBoolean("uptodate")){
		    	return false;
		    }
		    fsize = resp.getInt("size");
		    fname = resp.getString("apk");
	        
		} catch (Exception e){
			this.e = e;
			e.printStackTrace();
			return false;
		}
		// Cancellation between the check and the download stops before any file is created.
		if (isCancelled())
			return false;
		FileOutputStream fos = null;
		InputStream is = null;
		try{
			URL url = new URL("https://demo.updates.example/" + fname);
			HttpURLConnection c = (HttpURLConnection) url.openConnection();
			c.setRequestMethod("GET");
			c.setDoInput(true);
			c.connect();
			String PATH = Environment.getExternalStorageDirectory() + "/download/";
			File file = new File(PATH);
			file.mkdirs();
			// The download goes to a temporary name, so an interrupted transfer never replaces an
			// existing app.apk.
			File outputFile = new File(file, "app.apk.tmp");
			fos = new FileOutputStream(outputFile);
			is = c.getInputStream();
			byte[] buffer = new byte[1024];
			int len1 = 0;
			int totlen = 0;
			while ((len1 = is.read(buffer)) != -1) {
			    fos.write(buffer, 0, len1);
			    totlen += len1;
			    // Progress is the cumulative byte count. For example, after three full 1024-byte
			    // reads it is 3072.
			    publishProgress(totlen);
			    if (isCancelled()){
			    	fos.close();
			    	is.close();
			    	// A partial file is removed when the task is cancelled mid-download.
			    	outputFile.delete();
			    	return false;
			    }
			}
			fos.close();
			is.close();
			File dest = new File(file, "app.apk");
			// The old APK is deleted first so the rename can take its place.
			if (dest.exists())
				dest.delete();
			outputFile.renameTo(dest);
	    } catch (IOException e){
	        IOUtils.closeQuietly(fos);
	        IOUtils.closeQuietly(is);
	        this.e = e;
	        e.printStackTrace();
	        return null;
	    }
		return true;
	}
	
	@Override
	protected void onProgressUpdate(Integer... progress) {
		// On the first update the bar becomes determinate with max fsize. For example, with fsize
		// 500000, each later progress value is bytes out of 500000.
		if (pdialog.getMax() == 1 && fsize != 0){
			pdialog.setIndeterminate(false);
			pdialog.setMax(fsize);
			pdialog.setProgress(1);
		}
		if (pdialog != null){
			pdialog.setProgress(progress[0]);
		}
	}

	@Override
	protected void onPostExecute(Boolean b) {
		// After cancellation nothing is shown, since the cancel path already handled the activity.
		if (! isCancelled()){
			if (e != null){
				Toast.makeText(parent, "Error: "+e.getMessage(), Toast.LENGTH_SHORT).show();
			} else if (b) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/download/app.apk")), "application/vnd.android.package-archive");
				parent.startActivity(intent);
			} else {
				Toast.makeText(parent, "Il semble que vous ayez la derniere version", Toast.LENGTH_LONG).show();
			}
			if (pdialog != null && pdialog.isShowing())
				pdialog.dismiss();
			if (finish)
				parent.finish();
		}
	}

	
}
