/*
 * Applies a server JSON reply to local state: SQLite tables for variables, subscriptions and
 * messages, a birthdate in shared preferences, and a stored revision number. onResponse handles
 * the HTTP callback path. Depending on the status, it applies the sections, or on a BAD_TOKEN
 * error wipes credentials and the database and returns to Launch, or shows the raw reply in a
 * toast. parsePayload applies the same sections to an already parsed object, handling only the
 * keys present. It then refreshes the inbox adapter and widgets, and may show an update dialog.
 * Each parse helper opens its own DBMain, writes inside one transaction and closes the database.
 */
package com.telrinor.android.fnw.tools;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.widget.Toast;

import com.telrinor.android.fnw.TelriNorApp;
import com.telrinor.android.fnw.R;
import com.telrinor.android.fnw.activities.Inbox;
import com.telrinor.android.fnw.activities.Launch;
import com.telrinor.android.fnw.databases.DBMain;

import org.json.JSONArray;
import org.json.JSONObject;

// Parse an http response (containing a JSON to be parsed)
public class HttpParserCallback implements HttpCallback {
    private static String TAG = HttpParserCallback.class.getName();

    // Optional, to allow caller to do something AFTER parsing.
    private Runnable run = null;

    /**
     * run may be null, in which case onResponse skips it.
     */
    public HttpParserCallback(Runnable run) {
        this.run = run;
    }

    /**
     * Nothing is done here; parsing and all database writes happen in onResponse.
     */
    public void finishBackground(CallResponse c) {}

    /**
     * Dispatches on the reply's "status": "ok" applies the sections, "error" with errtype
     * BAD_TOKEN logs the user out, and anything else is shown in a toast.
     */
    public void onResponse(CallResponse c) {
    	JSONObject response = null;
    	try {
    		response = new JSONObject(c.value);
    	} catch (Exception e) {}
        // Unparseable JSON leaves response null and lands in the error toast below.
        if (c.error == null && response != null) {
        	if ("ok".equals(response.optString("status", ""))) {
        		// A response holding none of the four sections changes nothing; the run callback
        		// still runs before returning.
        		if (!response.has("vars") && !response.has("subscriptions") && !response.has("messages") && !response.has("profile")) {
        			if (run != null)
        				run.run();
        			return;
        		}

        		// good ends true only when parseSubs and parseMessages both return true; vars and
        		// profile never affect it. Because of the short-circuit, an invalid subscriptions
        		// section means parseMessages is never called, so the message table keeps its old
        		// rows. A missing messages section makes optJSONObject return null and
        		// parseMessages false, so the rev keeps its previous value.
        		boolean good = true;
        		parseVars(response.optJSONObject("vars"));
        		if ((good) && (parseSubs(response.optJSONObject("subscriptions"))))
        			good = true;
        		else
        			good = false;
        		if ((good) && (parseMessages(response.optJSONObject("messages"))))
        			good = true;
        		else
        			good = false;
        		parseProfile(response.optJSONObject("profile"));
        		// A reply without "rev" stores 0.
        		if (good)
                      TelriNorApp.app.getDB().setRev(response.optInt("rev", 0));

        		// The adapter is static and may be null when the inbox is not open; a failed
        		// refresh is only logged.
        		if (Inbox.mMessageAdapter != null)
        			try {
						Inbox.mMessageAdapter.updateCursor(true);
					} catch (Exception e) {
						Log.d(TAG, "Notifying dataset changed failed", e);
					}

        	} else if ("error".equals(response.optString("status", ""))) {
        		String errtype = response.optString("errtype", "");
        		if ("BAD_TOKEN".equals(errtype)) {
        			// Credentials are removed and committed synchronously before the database is
        			// deleted and Launch is started.
        			SharedPreferences.Editor e = TelriNorApp.getGeneralSharedPrefs().edit();
        			e.remove("email");
        			e.remove("token");
        			e.remove("authtype");
        			e.remove("birthdate");
        			e.commit();
            		TelriNorApp.app.deleteDatabase("main.db");
            		// The current activity starts Launch and finishes itself. If that throws, or
            		// there is no current activity, Launch is started from the application
            		// context, which needs FLAG_ACTIVITY_NEW_TASK because that context is not an
            		// activity.
            		if (TelriNorApp.mCurrentActivity != null) {
                		try { 
    						Log.d(TAG, "mCurrentActivity state:" + Boolean.toString(TelriNorApp.mCurrentActivity.isTaskRoot()));
                			TelriNorApp.mCurrentActivity.startActivity((new Intent(TelriNorApp.mCurrentActivity, Launch.class)));
                			TelriNorApp.mCurrentActivity.finish();
                		} catch (Exception ex) {
                			Log.d(TAG, "Starting Activity with Intent.FLAG_ACTIVITY_NEW_TASK flag. in HttpParserCallback", ex);
                    	    TelriNorApp.app.startActivity((new Intent(TelriNorApp.app, Launch.class)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                		}
                	} else {
                		Log.d(TAG, "Starting Activity with Intent.FLAG_ACTIVITY_NEW_TASK flag. in HttpParserCallback");
            		    TelriNorApp.app.startActivity((new Intent(TelriNorApp.app, Launch.class)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
            		}
        		} else
        			Toast.makeText(TelriNorApp.app, "Error while getting user infos status not OK\n" + c.value, Toast.LENGTH_LONG).show();
        	} else 
        		Toast.makeText(TelriNorApp.app, "Error while getting user infos status not OK\n" + c.value, Toast.LENGTH_LONG).show();
        } else {
        	// A transport error shows the exception class and message; otherwise the unparseable
        	// body is shown.
        	Toast.makeText(TelriNorApp.app, "Error while getting user infos\n" + (c.error != null ? c.error.getClass().getName() + "\n" + c.error.getMessage() : c.value), Toast.LENGTH_LONG).show();
        }
        // Runs after success, error and toast alike.
        if (run != null)
            run.run();
    }

	/**
	 * Only "birthdate" is read; a profile without it stores an empty string, while a null profile
	 * leaves preferences untouched.
	 */
	private static void parseProfile(JSONObject result) {
		 if (result == null)
			 return;
		 SharedPreferences.Editor e = TelriNorApp.getGeneralSharedPrefs().edit();
		 e.putString("birthdate", result.optString("birthdate", ""));
		 e.commit();
	}

	/**
	 * result must not be null. Sections are applied only if their key is present, and updated
	 * records whether vars, subscriptions or messages appeared, since profile alone does not
	 * refresh the adapter. Widgets are refreshed on every call.
	 */
	public static void parsePayload(JSONObject result) {
		 boolean updated = false;
		 if (result.has("vars")) {
			 parseVars(result.optJSONObject("vars"));
			 updated = true;
		 }
		 // Unlike onResponse, an absent section leaves good true, and only a present but invalid
		 // one clears it. For example, valid subscriptions and no messages still store the rev. A
		 // key whose value is not an object reaches the parser as null and counts as invalid.
		 boolean good = true;
		 if (result.has("subscriptions")) {
			 if ((good) && (parseSubs(result.optJSONObject("subscriptions"))))
     			good = true;
     		 else
     			good = false;
			 updated = true;
		 }
		 if (result.has("messages")) {
			 if ((good) && (parseMessages(result.optJSONObject("messages"))))
    			good = true;
    		 else
     			good = false;
			 updated = true;
		 }
		 if (result.has("profile"))
			 parseProfile(result.optJSONObject("profile"));
		 if (good)
   		     TelriNorApp.app.getDB().setRev(result.optInt("rev", 0));
    	if (updated && Inbox.mMessageAdapter != null)
    			try {	
        			Inbox.mMessageAdapter.updateCursor(true);
        		} catch (Exception e) {
        			Log.d(TAG, "updateCursor failed :/", e);
        		}
		 TelriNorApp.updateWidgets();

		 // auto update :/
		 if (result.has("update")) {
			 try {
				 // DEFAULT state value, do not warn user
				 String state = result.optJSONObject("update").optString("state", "OK");
				 
				 // The dialog is built on the current activity. The same OK button serves both
				 // states, and only the state branches below decide whether it is shown.
				 AlertDialog.Builder adb = new AlertDialog.Builder(TelriNorApp.mCurrentActivity);
				 boolean showMessage = false;

				 adb.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW);
					        intent.setData(Uri.parse("market://details?id=" + TelriNorApp.app.getApplicationContext().getPackageName()));
					        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					        TelriNorApp.app.startActivity(intent);
					        
					        // clear the warning :p
					        SharedPreferences.Editor e = TelriNorApp.getGeneralSharedPrefs().edit();
					        e.remove("lastUpdateWarning");
					        e.commit();
					        
					        TelriNorApp.mCurrentActivity.finish();
						} catch (Exception e) {
							Log.d(TAG, "No activity found to perform update!", e);
						}
					}
				}); 
				 if ("RECOMMENDED".equals(state)) { // interact with user, but only every <= day
					 adb.setTitle(R.string.update_recommended_title)
					 .setMessage(R.string.update_recommended)
					 .setNegativeButton(R.string.cancel, null);
					 
					 SharedPreferences sp = TelriNorApp.getGeneralSharedPrefs();
					 int lastUpdateWarning = sp.getInt("lastUpdateWarning", 0);
					 
					 // Example: a warning stored at 1000 shows again once getEpoch exceeds 87400
					 // (1000 + 86400). The stamp is saved before the dialog is shown, so a
					 // dismissed dialog still counts.
					 if (lastUpdateWarning + (24 * 60 * 60) < TelriNorApp.getEpoch()) {
						 showMessage = true;
						 SharedPreferences.Editor e = sp.edit();
						 e.putInt("lastUpdateWarning", TelriNorApp.getEpoch());
					     e.commit();
					 }
				 } else if ("MANDATORY".equals(state)) { //interact with user every time
					 adb.setTitle(R.string.update_mandatory_title)
					 .setMessage(R.string.update_mandatory);
					 // Not cancelable and with no negative button, so OK is the only way out.
					 adb.setCancelable(false);
					 showMessage = true;
				 }
				 // "OK" and any unrecognised state show nothing.
				 if (showMessage)
					 adb.create().show();

			 } catch (Exception e) {
				 Log.d(TAG, "Update JSONObject handling failed", e);
			 }
		 }
	}

	/**
	 * Returns false without touching the database if the section is null, any of the eleven
	 * required keys is missing, or any required array's length differs from id's. Otherwise it
	 * replaces the whole message table. bct and bcp are written only when both exist with id's
	 * length.
	 */
	private static boolean parseMessages(JSONObject jsonmess) {
		if (jsonmess == null)
			return false;
		if (!jsonmess.has("id") ||
                !jsonmess.has("v") ||
                !jsonmess.has("cid") ||
                !jsonmess.has("type") ||
                !jsonmess.has("message") ||
                !jsonmess.has("redeemed") ||
                !jsonmess.has("read") ||
                !jsonmess.has("prize") ||
                !jsonmess.has("recvdate") ||
                !jsonmess.has("ttl")||
                !jsonmess.has("scratch"))
				return false;
		JSONArray id = jsonmess.optJSONArray("id");
        JSONArray v = jsonmess.optJSONArray("v");
        JSONArray cid = jsonmess.optJSONArray("cid");
        JSONArray type = jsonmess.optJSONArray("type");
        JSONArray message = jsonmess.optJSONArray("message");
        JSONArray redeemed = jsonmess.optJSONArray("redeemed");
        JSONArray read = jsonmess.optJSONArray("read");
        JSONArray prize = jsonmess.optJSONArray("prize");
        JSONArray recvdate = jsonmess.optJSONArray("recvdate");
        JSONArray ttl = jsonmess.optJSONArray("ttl");
        JSONArray scratch = jsonmess.optJSONArray("scratch");
        JSONArray bct = jsonmess.optJSONArray("bct");
        JSONArray bcp = jsonmess.optJSONArray("bcp");
        int idlen = id.length();
        if ((v.length() != idlen) ||
            (cid.length() != idlen) ||
            (type.length() != idlen) ||
            (message.length() != idlen) ||
            (redeemed.length() != idlen) ||
            (read.length() != idlen) ||
            (prize.length() != idlen) ||
            (recvdate.length() != idlen) ||
            (ttl.length() != idlen) ||
            (scratch.length() != idlen))
        	return false;
        boolean hasBC = false;
        if ((bct != null) && (bcp != null)&& (bct.length() == idlen) && (bcp.length() == idlen))
        	hasBC = true;
        DBMain dbmain = new DBMain(TelriNorApp.app);
        SQLiteDatabase db = dbmain.getWritableDatabase();
        db.beginTransaction();
        // Clearing first drops messages absent from the reply; the clearing and the inserts commit
        // together.
        db.delete("message", null, null);
        
        // One ContentValues is reused and cleared after each insert, so an optional column such as
        // prize from one row never carries into the next.
        ContentValues cv = new ContentValues();
        for (int i = 0; i < cid.length(); i++) {
        	cv.put("_id", id.optInt(i));
        	cv.put("v", v.optInt(i));
        	cv.put("cid", cid.optInt(i));
        	cv.put("type", type.optInt(i));
        	cv.put("message", message.optString(i));
        	cv.put("redeemed", redeemed.optInt(i));
        	cv.put("read", read.optInt(i));
        	// A JSON null comes back from optString as the text "null". Both that and a missing
        	// entry leave the prize column out of the insert.
        	String sprize = prize.optString(i, null);
        	if (sprize != null && !sprize.equals("null"))
        		cv.put("prize", sprize);
        	cv.put("recvdate", recvdate.optInt(i));
        	cv.put("ttl", ttl.optInt(i));
        	// The scratch array fills the customscratch column.
        	cv.put("customscratch", scratch.optString(i));
        	if (hasBC) {
        		cv.put("bct", bct.optString(i));
        		cv.put("bcp", bcp.optString(i));
        	}
        	// With replace-on-conflict, a duplicate id within one reply keeps the later entry.
        	db.insertWithOnConflict("message", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        	cv.clear();
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
        // Set only after a committed rewrite; failed validation returns before this point.
        TelriNorApp.messagesHasChanged = true;
        return true;
	}

	/**
	 * Same pattern as parseMessages, applied to table c: it needs four equal-length arrays, uses
	 * cid as _id, and writes the optional bgscratch only when its length matches.
	 */
	private static boolean parseSubs(JSONObject subs) {
		boolean hasBGScratch = false;
		if (subs == null)
			return false;
		if (!subs.has("cid") ||
            !subs.has("cname") ||
            !subs.has("sub") ||
            !subs.has("logo"))
			return false;
		JSONArray cid = subs.optJSONArray("cid");
        JSONArray cname = subs.optJSONArray("cname");
        JSONArray sub = subs.optJSONArray("sub");
        JSONArray logo = subs.optJSONArray("logo");
        JSONArray bgscratch = subs.optJSONArray("bgscratch");
        if ((cid.length() != cname.length()) ||
            (cid.length() != sub.length()) ||
            (cid.length() != logo.length()))
            return false;
        if ((bgscratch != null) && (cid.length() == bgscratch.length()))
        	hasBGScratch = true;
        DBMain dbmain = new DBMain(TelriNorApp.app);
        SQLiteDatabase db = dbmain.getWritableDatabase();
        db.beginTransaction();
        // purge c table
        db.delete("c", null, null);
        ContentValues cv = new ContentValues();
        // insert contents
        for (int i = 0; i < cid.length(); i++) {
        	cv.clear();
        	cv.put("_id", cid.optInt(i));
        	cv.put("name", cname.optString(i));
        	cv.put("subs", sub.optInt(i));
        	cv.put("icon", logo.optString(i));
        	if (hasBGScratch)
        		cv.put("bgscratch", bgscratch.optString(i));
        	db.insertWithOnConflict("c", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        }

        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
		return true;
	}

	/**
	 * Returns nothing, so bad vars never block the rev. Rows are upserted by replace-on-conflict
	 * and other rows survive, except flash_won and flash_lost, which are deleted first and vanish
	 * if the reply omits them.
	 */
	private static void parseVars(JSONObject vars) {
		if (vars == null)
			return;
		if (!vars.has("variable") ||
			!vars.has("svalue") ||
			!vars.has("ivalue"))
			return;
		
	    JSONArray variable = vars.optJSONArray("variable");
		JSONArray svalue = vars.optJSONArray("svalue");
		JSONArray ivalue = vars.optJSONArray("ivalue");
		// Mismatched lengths abandon the whole section before the database is opened.
		if ((variable.length() != svalue.length()) || (variable.length() != ivalue.length()))
			return;
		DBMain dbmain = new DBMain(TelriNorApp.app);
        SQLiteDatabase db = dbmain.getWritableDatabase();
        db.beginTransaction();
        // purge the flash won/lost counters
        db.delete("variable", "variable =? OR variable = ?", new String[] {"flash_won", "flash_lost"});
        ContentValues cv = new ContentValues();
        // insert contents
        for (int i = 0; i < variable.length(); i++) {
        	cv.clear();
        	cv.put("variable", variable.optString(i));
        	cv.put("svalue", svalue.optString(i));
        	cv.put("ivalue", ivalue.optInt(i));
        	db.insertWithOnConflict("variable", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
	}

}
