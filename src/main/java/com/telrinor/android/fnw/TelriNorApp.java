/*
 * Holds the app's process-wide state and runs its server sync, home-screen widget counter and
 * launcher badges. onCreate stores the instance in the static app field, starts the location
 * service, creates the database and records display metrics. Most static helpers read through app,
 * so they need onCreate to have run first. Sync uses three AsyncHttpQuery fields as one-at-a-time
 * guards: ping, pushUpdates2API and refreshAccountInfo hand control to each other depending on
 * whether the database has pending updates. Each push response then refreshes the widgets and
 * badges through updateWidgets.
 */
package com.telrinor.android.fnw;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.telrinor.android.fnw.activities.Inbox;
import com.telrinor.android.fnw.activities.Launch;
import com.telrinor.android.fnw.databases.DBMain;
import com.telrinor.android.fnw.services.LocationService;
import com.telrinor.android.fnw.tools.API;
import com.telrinor.android.fnw.tools.AsyncHttpQuery;
import com.telrinor.android.fnw.tools.CallResponse;
import com.telrinor.android.fnw.tools.HttpCallback;
import com.telrinor.android.fnw.tools.HttpParserCallback;
import com.telrinor.android.fnw.tools.ImageManager;
import com.telrinor.android.fnw.tools.Log;
import com.telrinor.android.fnw.widgets.Widget1x1;
import com.qs.samsungbadger.Badge;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;
import org.apache.http.conn.util.InetAddressUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TelriNorApp extends Application {
	public static String
		TAG = TelriNorApp.class.getName();

	/**
	 * Assigned in onCreate; the static getters, updateWidgets and emergencyLogoff dereference it,
	 * so calling them earlier throws NullPointerException.
	 */
	public static TelriNorApp
		app = null;

	public static final String
		AUTH_INTERNAL = "INTERNAL",
		AUTH_FACEBOOK = "FACEBOOK",
		DEFAULT_APIUrl = "https://api.game.example/android/?",
		DEFAULT_ProfileUrl = "http://game.example/profile.php",
		DEFAULT_HowToWidgetUrl = "http://game.example/howto-widget.php";

	/**
	 * Lazy caches where null means not computed yet. Getters whose lookup fails leave the field
	 * null, so the next call tries again.
	 */
	private static String
		mVersion = null,
		mVerCode = null,
		mAndroidId = null,
		mDUUID = null,
		mBuild = null;

	/**
	 * A Boolean object rather than a primitive, so that null can mean the signatures have not been
	 * checked yet.
	 */
	private static Boolean
		mDebug = null;

	private static SharedPreferences
		mDevSharedPrefs = null,
		mGeneralSharedPrefs = null;


	/**
	 * Compared with Signature.hashCode() of each signing certificate in isDebug.
	 */
	private static final int
		// Hash of the debug signing certificate
		DEBUG_SIGNATURE_HASH = 542611658;

	/**
	 * Not final, so these start at the defaults and can be reassigned at runtime.
	 */
	public static String
		APIUrl = DEFAULT_APIUrl,
		ProfileUrl = DEFAULT_ProfileUrl,
		HowToWidgetUrl = DEFAULT_HowToWidgetUrl;


	public static final int
		ColorBlue = Color.parseColor("#0033FF"),
		ColorGreen = Color.parseColor("#A1D03B");


	// Static fields cache
	private static Typeface
		mAwesome = null,
		mMyFont = null;


	/**
	 * Loads the asset once and returns the same Typeface afterwards; needs app to be set.
	 */
	public static Typeface getAwesomeTypeFace() {
		if(mAwesome == null)
			mAwesome = Typeface.createFromAsset(app.getAssets(), "fontawesome-webfont.ttf");
		return mAwesome;
	}

	public static Typeface getMyFontTypeFace() {
		if(mMyFont == null)
			mMyFont = Typeface.createFromAsset(app.getAssets(), "myfont1.ttf");
		return mMyFont;
	}


	public static final boolean
		USING_TAB = false;

	public static boolean
		messagesHasChanged = true,
		welcomeHasBeenShown = false;

	public static final Class
		mainview = Inbox.class;

	public static Class
		lastMenuOpened = null;

	public static Activity
		mCurrentActivity = null;

	/**
	 * -1 marks values not yet filled; onCreate sets them once from the default display at process
	 * start.
	 */
	public static float
		displayDensity = -1;

	public static int
		displayWidth = -1,
		displayHeight = -1,
		displayDensityDpi = -1;

	public static DisplayMetrics
		displayMetrics = null;


	@Override
	public void onCreate() {
		super.onCreate();
		// Set before anything else so that the static helpers work for the steps below and for
		// everything started after them.
		app = this;
		Debug.isDebuggerConnected();

		Intent service = new Intent(this, LocationService.class);
		startService(service);
		// getDB returns null until this line has run.
		dbinstance = new DBMain(this);
		displayMetrics = new DisplayMetrics();
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		display.getMetrics(displayMetrics);
		displayWidth = displayMetrics.widthPixels;
		displayHeight = displayMetrics.heightPixels;
		displayDensity = displayMetrics.density;
		displayDensityDpi = displayMetrics.densityDpi;
		Log.d(TAG, String.format("DisplayMetrics: w:%d, h:%d, d:%.2f, ddpi:%d", displayWidth, displayHeight, displayDensity, displayMetrics.densityDpi));
		initDiskCaches();
	}

	private void initDiskCaches() {
		// Both disk caches are prepared on background tasks, so onCreate does not wait for them.
		new ImageManager.AsyncInitLogoDiskCache(false).execute();
		new ImageManager.AsyncInitScratchDiskCache(false).execute();
	}

	public static String getVersion() {
		if(mVersion == null) {
			try {
				// The "-dev" suffix depends on isDebug, e.g. versionName "2.3" becomes "2.3-dev"
				// on a debug-signed build.
				mVersion = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName+(isDebug()?"-dev":"");
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return mVersion;
	}

	public static String getVersionCode() {
		if(mVerCode == null) {
			try {
				// versionCode is cached as text, e.g. 41 becomes "41".
				mVerCode = Integer.toString(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return mVerCode;
	}

	public static Boolean isDebug() {
		if(mDebug == null) {
			try {
				Signature sigs[] = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SIGNATURES).signatures;

				// Defaults to false and becomes true at the first certificate whose hash matches
				// DEBUG_SIGNATURE_HASH; the loop stops at that match.
				mDebug = false;
				for(int i=0;i<sigs.length;i++) {
					if(sigs[i].hashCode() == DEBUG_SIGNATURE_HASH) {
						Log.d(TAG, "This is a debug build!");
						mDebug = true;
						break;
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return mDebug;
	}


	public static SharedPreferences getDebSharedPref() {
		if(mDevSharedPrefs == null)
			mDevSharedPrefs = app.getSharedPreferences("debugValues", Context.MODE_MULTI_PROCESS);
		return mDevSharedPrefs;
	}

	public static SharedPreferences getGeneralSharedPrefs() {
		if(mGeneralSharedPrefs == null)
			mGeneralSharedPrefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_MULTI_PROCESS);
		return mGeneralSharedPrefs;
	}

	public static String getAndroidId() {
		if(mAndroidId == null)
			mAndroidId = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
		return mAndroidId;
	}

	public static String getDUUID() {
		if(mDUUID == null) {
			// An empty default marks a missing key. A random UUID is then generated once and
			// committed synchronously, so later launches return the same value.
			mDUUID = getGeneralSharedPrefs().getString("DUUID", "");
			if("".equals(mDUUID)) {
				mDUUID = UUID.randomUUID().toString();
				getGeneralSharedPrefs().edit().putString("DUUID", mDUUID).commit();
			}
		}
		return mDUUID;
	}

	/**
	 * If the model already starts with the manufacturer, only the model is used, e.g. "acme" and
	 * "acme X1" give "Acme X1", while "acme" and "Z5" give "Acme Z5".
	 */
	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		if (model.startsWith(manufacturer))
			return capitalize(model);
		else
			return capitalize(manufacturer)+" "+model;
	}

	/**
	 * Null or empty input gives "". Only the first character is upper-cased and the rest is left
	 * unchanged.
	 */
	private static String capitalize(String s) {
		if (s == null || s.length() == 0)
			return "";

		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}

	/**
	 * Walks every interface and skips loopback addresses. With useIPv4 it keeps IPv4 strings;
	 * otherwise it keeps the others with any zone removed, e.g. "fe80::1%wlan0" becomes "fe80::1".
	 * On any exception it returns whatever was collected, possibly an empty list.
	 */
	public static ArrayList<String> getIPAddress(boolean useIPv4) {
		ArrayList<String> addresses = new ArrayList<String>();
		try {
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
				for (InetAddress addr : addrs) {
					if (!addr.isLoopbackAddress()) {
						String sAddr = addr.getHostAddress().toLowerCase(Locale.US);
						boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr); 
						if (useIPv4) {
							if (isIPv4) 
								addresses.add(sAddr);
						} else {
							if (!isIPv4) {
								int delim = sAddr.indexOf('%'); // drop IPv6 zone suffix
								addresses.add(delim<0 ? sAddr : sAddr.substring(0, delim));
							}
						}
					}
				}
			}
		} catch (Exception ignore) {} // for now eat exceptions
		return addresses;
	}


	/**
	 * One frame per line, including the getStackTrace and getCurrentStackTrace frames themselves.
	 */
	public static String getCurrentStackTrace() {
		StringBuilder sb = new StringBuilder();
		for(StackTraceElement ste : Thread.currentThread().getStackTrace())
			sb.append(ste.toString()+"\n");
		return sb.toString();
	}

	/**
	 * Builds an id of the form "yyyyMMdd-HHmmss-<crc>" from the GMT timestamp and CRC of the
	 * manifest entry in the installed package file. On any exception the zip is closed quietly and
	 * mBuild stays null, so the next call tries again.
	 */
	public static String getBuild() {
		if(mBuild == null) {
			ZipFile zf = null;
			try {
				ApplicationInfo ai = app.getPackageManager().getApplicationInfo(app.getPackageName(), 0);
				zf = new ZipFile(ai.sourceDir);
				ZipEntry ze = zf.getEntry("META-INF/MANIFEST.MF");
				long time = ze.getTime();
				SimpleDateFormat formatter = (SimpleDateFormat) SimpleDateFormat.getInstance();
				formatter.applyPattern("yyyyMMdd-HHmmss");
				formatter.setTimeZone(TimeZone.getTimeZone("gmt"));
				mBuild = formatter.format(new Date(time))+"-"+ze.getCrc();
				zf.close();
			} catch (Exception e) {
				IOUtils.closeQuietly(zf);
			}
		}

		return mBuild;
	}

	public static int getEpoch() {
		// Milliseconds are divided down to whole seconds and then narrowed to int.
		return (int)(System.currentTimeMillis()/1000);
	}


	/**
	 * An empty subset gives true. Duplicates in the subset only need one matching element in the
	 * superset.
	 */
	public static boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
		for (String string : subset)
			if (!superset.contains(string))
				return false;
		return true;
	}

	/**
	 * Each field is non-null while its request is in flight. The synchronized methods below check
	 * them so that only one request of each kind runs at a time.
	 */
	private AsyncHttpQuery
		refreshAccountTask = null,
		pingTask = null,
		pushupdatesTask = null;

	/**
	 * Priority order: do nothing while a push is running; push first if updates are pending;
	 * otherwise send SYNC only when both token and email are stored, the same test as hasCreds.
	 */
	public synchronized void refreshAccountInfo() {
		if(refreshAccountTask == null) {
			if(pushupdatesTask != null)
				Log.d(TAG, "refreshAccountInfo canceled: updates are pushed");
			else if(getDB().hasPendingUpdates()) {
				Log.d(TAG, "refreshAccountInfo canceled: hasPendingUpdates to do");
				pushUpdates2API();
			} else if(!TextUtils.isEmpty(getGeneralSharedPrefs().getString("token", "")) && !TextUtils.isEmpty(getGeneralSharedPrefs().getString("email", ""))) {
				JSONObject payload = API.getBasicPayload(false);
				try {
					payload.put("action", "SYNC");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The Runnable clears the guard when HttpParserCallback runs it, which lets the
				// next refreshAccountInfo call start a new SYNC.
				refreshAccountTask = new AsyncHttpQuery(payload, new HttpParserCallback(new Runnable() { @Override public void run() { refreshAccountTask = null; }}));
				refreshAccountTask.execute();
			}
		}
	}

	public static boolean hasCreds() {
		final SharedPreferences pref = getGeneralSharedPrefs();
		return !TextUtils.isEmpty(pref.getString("token", "")) && !TextUtils.isEmpty(pref.getString("email", ""));
	}

	public void ping() {
		ping(null);
	}

	/**
	 * When updates are pending, a push is sent instead of a ping. ping() passes a null source, and
	 * org.json's put drops the key for null, so no source is sent.
	 */
	public synchronized void ping(String source) {
		Log.d(TAG, "ping");
		if(pingTask != null)
			Log.d(TAG, "ping canceled");
		else if(getDB().hasPendingUpdates())
			pushUpdates2API();
		else {
			JSONObject payload = API.getBasicPayload(false);
			try {
				payload.put("action", "PING");
				payload.put("rev", getDB().getRev());
				payload.put("source", source);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			pingTask = new AsyncHttpQuery(payload, new HttpCallback() {
				@Override
				public void onResponse(CallResponse c) {
					if(c.error == null) {
						try {
							JSONObject response = new JSONObject(c.value);
							// A BAD_TOKEN reply logs the user out with the same steps as
							// emergencyLogoff, but without resetting the widgets. Any other reply
							// is handed to HttpParserCallback.parsePayload.
							if("BAD_TOKEN".equals(response.optString("errtype", ""))) {
								SharedPreferences.Editor e = getGeneralSharedPrefs().edit();
								e.remove("email");
								e.remove("token");
								e.remove("authtype");
								e.remove("birthdate");
								e.commit();
								app.deleteDatabase("main.db");
								if(mCurrentActivity != null) {
									try {
										Log.d(TAG, "mCurrentActivity state:"+Boolean.toString(mCurrentActivity.isTaskRoot()));
										// Tries to start Launch from the current activity and
										// finish it. If that throws, it falls back to the
										// application context, which needs FLAG_ACTIVITY_NEW_TASK
										// to start an activity.
										mCurrentActivity.startActivity(new Intent(mCurrentActivity, Launch.class));
										mCurrentActivity.finish();
									} catch (Exception e1) {
										Log.d(TAG, "Starting Activity with Intent.FLAG_ACTIVITY_NEW_TASK flag. in TelriNor app", e1);
										app.startActivity(new Intent(app, Launch.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP));
									}
								}
								else {
									Log.d(TAG, "Starting Activity with Intent.FLAG_ACTIVITY_NEW_TASK flag. in TelriNor app");
									app.startActivity(new Intent(app, Launch.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP));
								}
							}
							else
								HttpParserCallback.parsePayload(response);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// Runs after every response, including errors and unparsable JSON, so a failed
					// ping never blocks later pings.
					pingTask = null;
				}

				@Override
				public void finishBackground(CallResponse c) {}
			});
			pingTask.execute();
		}
	}

	/**
	 * A quick check without the lock; the synchronized overload checks the guard again before
	 * doing anything.
	 */
	public void pushUpdates2API() {
		if(pushupdatesTask == null)
			pushUpdates2API(false);
	}

	/**
	 * With savePayload set, a freshly built UPDATE payload is stored under savedPayload before
	 * sending. Later calls resend that stored payload until an "ok" reply removes it.
	 */
	public synchronized void pushUpdates2API(final boolean savePayload) {
		Log.d(TAG, "update");
		if(pushupdatesTask != null)
			Log.d(TAG, "update canceled");
		else {
			// The random value tags the rows that getPendingUpdates hands out, so later delete or
			// release calls touch only this push's rows.
			final int randLock = new Random().nextInt();
			JSONArray updates = getDB().getPendingUpdates(randLock);
			final String savedPayload = getGeneralSharedPrefs().getString("savedPayload", "");
			// Nothing locked and nothing saved means there is nothing to push, so a ping is sent
			// instead.
			if(updates.length() == 0 && "".equals(savedPayload))
				ping();
			else {
				JSONObject payload = null;
				if("".equals(savedPayload)) {
					payload = API.getBasicPayload(false);
					try {
						payload.put("action", "UPDATE");
						payload.put("updates", updates);
						if(savePayload) {
							SharedPreferences.Editor editor = getGeneralSharedPrefs().edit();
							editor.putString("savedPayload", payload.toString());
							editor.commit();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				else
					try {
						// The rows just locked are not in it, so they stay queued for the next push.
						getDB().releasePendingUpdates(randLock);
						payload = new JSONObject(savedPayload);
					} catch (JSONException e) {}

				pushupdatesTask = new AsyncHttpQuery(payload, new HttpCallback() {
					@Override
					public void onResponse(CallResponse c) {
						// The guard is cleared first, so a refresh started below is not skipped as
						// if this push were still running.
						pushupdatesTask = null;
						// A transport error releases the locked rows, so the next push picks them
						// up again.
						if(c.error != null) {
							getDB().releasePendingUpdates(randLock);
							Log.d(TAG, "Error while pushing updates", c.error);
						} else
							try {
								JSONObject response = new JSONObject(c.value);
								if("ok".equals(response.optString("status"))) {
									// On "ok" the locked rows are deleted, and a saved or replayed
									// payload is removed. Only a push of new rows bumps the local
									// rev and compares it with the server's rev; any difference
									// triggers a full SYNC through refreshAccountInfo.
									getDB().deletePendingUpdates(randLock);
									if(savePayload || !"".equals(savedPayload)) {
										SharedPreferences.Editor editor = getGeneralSharedPrefs().edit();
										editor.remove("savedPayload");
										editor.commit();
									} else {
										// incRev returns the new local rev, e.g. local 7 becomes
										// 8. A server rev of 8 means in sync, while 9 or a missing
										// rev (read as 0) triggers refreshAccountInfo.
										if(response.optInt("rev", 0) != getDB().incRev()) {
											Log.d(TAG,
												String.format("Desynchronized account infos (l:%d, r:%d).",
													getDB().getRev(),
													response.optInt("rev", 0))
											);
											refreshAccountInfo();
										} else {
											Log.d(TAG,
												String.format("Account infos are sync (l:%d, r:%d).",
													getDB().getRev(),
													response.optInt("rev", 0))
											);
										}
									}
								} else
									getDB().releasePendingUpdates(randLock);
							} catch (JSONException e) {
								getDB().releasePendingUpdates(randLock);
								Log.d(TAG, "Error while parsing pushupdate response", e);
							}
						// Widgets are refreshed after every response, success or not.
						TelriNorApp.updateWidgets();
					}

					@Override
					public void finishBackground(CallResponse c) {}
				});
				pushupdatesTask.execute();
			}
		}
	}

	/**
	 * Removes the credential keys and the main.db database, sends the user to Launch, then sets
	 * the widget and badge count to 0. DUUID and savedPayload are left in the preferences.
	 */
	public static void emergencyLogoff() {
		final SharedPreferences.Editor e = getGeneralSharedPrefs().edit();
		e.remove("email");
		e.remove("token");
		e.remove("authtype");
		e.remove("birthdate");
		e.commit();
		app.deleteDatabase("main.db");
		if(mCurrentActivity != null) {
			try {
				Log.d(TAG, "mCurrentActivity state:"+Boolean.toString(mCurrentActivity.isTaskRoot()));
				mCurrentActivity.startActivity(new Intent(mCurrentActivity, Launch.class));
				mCurrentActivity.finish();
			} catch (Exception e1) {
				Log.d(TAG, "Starting Activity with Intent.FLAG_ACTIVITY_NEW_TASK flag. in TelriNor app", e1);
				app.startActivity(new Intent(app, Launch.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
		}
		else {
			Log.d(TAG, "Starting Activity with Intent.FLAG_ACTIVITY_NEW_TASK flag. in TelriNor app");
			app.startActivity(new Intent(app, Launch.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP));
		}
		// Passing 0 sets the count directly; -1 would instead query getUnreadCount on the database
		// that was just deleted.
		TelriNorApp.updateWidgets(0);
	}

	// Note, forcing a particular value here would be desynchronization prone, use wisely
	public static int updateWidgets() {
		return updateWidgets(-1);
	}

	/**
	 * Counts the placed Widget1x1 instances without changing them.
	 */
	public static int getWidgetCount() {
		Context context = app.getApplicationContext();
		final AppWidgetManager gm = AppWidgetManager.getInstance(context);
		final int[] appWidgetIds = gm.getAppWidgetIds(new ComponentName(context, Widget1x1.class));
		return appWidgetIds.length;
	}

	/**
	 * The last count drawn. It starts at -1, so the first call with any other value redraws the
	 * widgets.
	 */
	private static int lastUpdatedCounter = -1;
	/**
	 * -1 means the count is read from the database. The return value is the number of Widget1x1
	 * instances in both branches. A repeated count skips both the redraw and the badge update,
	 * e.g. 3 then 3 redraws only once.
	 */
	public static int updateWidgets(int value) {
		int updatedWidget = 0;
		if(value == -1)
			value = app.getDB().getUnreadCount();
		Context context = app.getApplicationContext();
		final AppWidgetManager gm = AppWidgetManager.getInstance(context);
		final int[] appWidgetIds = gm.getAppWidgetIds(new ComponentName(context, Widget1x1.class));
		updatedWidget += appWidgetIds.length;
		if(lastUpdatedCounter == value)
			updatedWidget = appWidgetIds.length;
		else {
			lastUpdatedCounter = value;
			if(appWidgetIds.length > 0) {
				for (int widgetId : appWidgetIds) {
					final RemoteViews views = new RemoteViews(app.getPackageName(), R.layout.widget_1x1);
					// A count below 1 hides the counter view; e.g. 5 shows "5" and 0 hides it.
					if(value < 1)
						views.setViewVisibility(R.id.counter, View.GONE);
					else {
						views.setTextViewText(R.id.counter, Integer.toString(value));
						views.setViewVisibility(R.id.counter, View.VISIBLE);
					}

					final Intent intent = new Intent(context, Inbox.class);
					// Every widget gets the same request code 0 and flags 0, so all of them open
					// Inbox through the same PendingIntent.
					final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
					views.setOnClickPendingIntent(R.id.widget_frame_layout, pendingIntent);
					gm.updateAppWidget(widgetId, views);
				}
			}
			// Sent whenever the count changes, even when no widget is placed, and run off the
			// calling thread.
			new AsyncBadgeUpdate(context, value).execute();
		}

		return updatedWidget;
	}

	private DBMain dbinstance = null;

	public DBMain getDB() {
		return dbinstance;
	}

	private static Toast lastToast = null;
	/**
	 * Cancels the previous toast before showing the new one, so rapid calls replace each other
	 * instead of queueing. The text is always shown on the application context.
	 */
	public void toast(String text, int duration) {
		Toast t = Toast.makeText(app, text, duration);
		if(lastToast != null)
			lastToast.cancel();
		lastToast = t;
		t.show();
	}

	public void toastshort(String text) {
		toast(text, Toast.LENGTH_SHORT);
	}
	public void toastlong(String text) {
		toast(text, Toast.LENGTH_LONG);
	}


	/**
	 * Writes each row as "name:value" plus a tab for every column, then a newline, e.g.
	 * "id:1\tname:a\t\n". Each value is tried as a string, int, float, blob and then null check.
	 * The cursor is left on the last row.
	 */
	public static String dumpCursor(Cursor c) {
		StringBuilder sb = new StringBuilder();
		int rowcount = c.getCount();
		int colcount = c.getColumnCount();
		String[] colnames = c.getColumnNames();

		for(int i=0;i<rowcount;i++) {
			c.moveToPosition(i);
			for(int col=0;col<colcount;col++) {
				sb.append(colnames[col]+":");
				try {
					sb.append(c.getString(col));
				} catch(Exception e) {
					Log.d(TAG, "Not a string");
					try {
						sb.append(c.getInt(col));
					} catch(Exception e2) {
						Log.d(TAG, "Not an int");
						try {
							sb.append(c.getFloat(col));
						} catch(Exception e3) {
							Log.d(TAG, "Not a float");
							try {
								sb.append(c.getBlob(col));
							} catch(Exception e4) {
								Log.d(TAG, "Not a blob");
								try {
									sb.append(c.isNull(col)?"null":"");
								} catch(Exception e5) {
									Log.d(TAG, "Not a null");
								}
							}
						}
					}
				}
				if(i != rowcount)
					sb.append("\t");
			}
			sb.append("\n");
		}

		return sb.toString();
	}

	/**
	 * Copies main.db and then its journal, one byte at a time, to the external storage root as
	 * fnw-main.db and fnw-main.db-journal. Each copy has its own try block, so a missing journal
	 * only prints a stack trace.
	 */
	public static void copyDBToSDCard() {
		File f = null;
		FileInputStream fis = null;
		FileOutputStream fos = null;
		f = app.getDatabasePath("main.db");
		try {
			fis = new FileInputStream(f);
			fos = new FileOutputStream(Environment.getExternalStorageDirectory().getPath()+"/fnw-main.db");
			int c = -1;
			while((c = fis.read()) != -1)
				fos.write(c);
			fos.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if(fos != null)
					fos.close();
				if(fis != null)
					fis.close();
			} catch (IOException e2) {}
		}

		f = app.getDatabasePath("main.db-journal");
		fis = null;
		fos = null;
		try {
			fis = new FileInputStream(f);
			fos = new FileOutputStream(Environment.getExternalStorageDirectory().getPath()+"/fnw-main.db-journal");
			int c = -1;
			while((c = fis.read()) != -1)
				fos.write(c);
			fos.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if(fos != null)
					fos.close();
				if(fis != null)
					fis.close();
			} catch (IOException e2) {}
		}
	}

	/**
	 * Sends the unread count to several launcher badge mechanisms from a background thread. Any
	 * exception is swallowed, so badge failures never reach updateWidgets.
	 */
	private static class AsyncBadgeUpdate extends AsyncTask<Void, Void, Void> {
		int value;
		Context context;
		public AsyncBadgeUpdate(Context context, int value) {
			this.value = value;
			this.context = context;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				final String packageName = context.getPackageName();
				final String classToLaunch = Launch.class.getName();

				// Badge updates are launcher specific, so several providers are notified

				// Samsung
				if(Badge.isBadgingSupported(context))
					try {
						// Saves a new badge record on first use and updates the stored one after
						// that. If the library throws, the count is sent through the broadcast
						// fallback instead.
						Badge badge = Badge.getBadge(context);
						if(badge == null) {
							badge = new Badge();
							badge.mPackage = packageName;
							badge.mClass = classToLaunch;
							badge.mBadgeCount = value;
							badge.save(context);
						}
						else {
							badge.mBadgeCount = value;
							badge.update(context);
						}
					} catch (Exception e) {
						updateSamsungBadgeViaBroadcast();
					}

				// Apex launcher
				{
					// The receiving launcher is identified only by the action string; the extras
					// carry the package, the Launch class name and the count.
					Intent intent = new Intent("com.anddoes.launcher.COUNTER_CHANGED");
					intent.putExtra("package", packageName);
					intent.putExtra("class", classToLaunch);
					intent.putExtra("count", value);
					context.sendBroadcast(intent);
				}

				// Sony
				{
			        Intent intent = new Intent("com.sonyericsson.home.action.UPDATE_BADGE");
					intent.putExtra("com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME", classToLaunch);
					// A count of 0 sends the show flag as false with an empty message, so the
					// badge is hidden instead of showing "0".
					intent.putExtra("com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE", value != 0);
					intent.putExtra("com.sonyericsson.home.intent.extra.badge.MESSAGE", value != 0 ? Integer.toString(value) : "");
					intent.putExtra("com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME", packageName);
					context.sendBroadcast(intent);
				}

			} catch (Exception e) {}

			return null;
		}


	    /**
	     * The fallback used when the Badge library throws. It sends the same count, package and
	     * Launch class name as a generic badge broadcast.
	     */
	    private void updateSamsungBadgeViaBroadcast() {
	    	try {
		        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		        intent.putExtra("badge_count", value);
		        intent.putExtra("badge_count_package_name", context.getPackageName());
		        intent.putExtra("badge_count_class_name", Launch.class.getName());
		        context.sendBroadcast(intent);
	    	} catch (Exception e) {}
	    }
	}
}
