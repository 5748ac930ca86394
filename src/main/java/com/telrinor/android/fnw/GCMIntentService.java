/*
 * Handles push messages by the "action" extra. "checkupdate" runs an update check in debug builds,
 * and "ping" forwards a ping when credentials exist or the message forces it. "unread_notif"
 * refreshes widgets with the unread count and may post a notification, throttled by shared
 * preferences. Any other action with both title and text posts a new notification. Registration
 * and unregistration ids are passed on to API.
 */
package com.telrinor.android.fnw;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.telrinor.android.fnw.activities.Launch;
import com.telrinor.android.fnw.tools.API;
import com.telrinor.android.fnw.tools.AsyncUpdateCheck;
import com.telrinor.android.fnw.tools.Log;
import com.google.android.gcm.GCMBaseIntentService;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * IntentService responsible for handling GCM messages.
 */
public class GCMIntentService extends GCMBaseIntentService
{
    @SuppressWarnings("hiding")
    public static final String TAG = GCMIntentService.class.getName();
    /**
     * Ids for generic notifications start at 11 and rise, so they never replace each other or the
     * unread notification, which always uses id 1.
     */
    private AtomicInteger notifNumber = new AtomicInteger(10);

    // Sender id to identify itself while connecting
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    @Override
    protected void onError(Context context, String errorId) {
        Log.d(TAG, "onError(Ctx, " + errorId + ")");
    }

    @Override
    protected void onMessage(Context ctx, Intent intent) {
        Log.d(TAG, "onMessage(Ctx, " + intent + ")");
        Bundle extra = intent.getExtras();
        // Debug:
        for (String key : extra.keySet()) {
            Object value = extra.get(key);
            Log.d(TAG, String.format("%s %s (%s)", key, value.toString(), value.getClass().getName()));
        }
        // Actual:
        String action = extra.getString("action");
        if ("checkupdate".equals(action)) {
            if (TelriNorApp.isDebug()) new AsyncUpdateCheck(this).execute();
        } else if ("unread_notif".equals(action)) {
            try {
                // A missing or non-numeric "unread" throws here and ends in the catch below, which
                // logs the error and posts nothing.
                int unreadcount = Integer.parseInt(extra.getString("unread"));
                int widgets = TelriNorApp.updateWidgets(unreadcount);
                if ("true".equals(extra.getString("update")) && TelriNorApp.hasCreds()) TelriNorApp.app.ping(action);

                SharedPreferences sp = TelriNorApp.getGeneralSharedPrefs();

                // The timestamp is removed before the widget and interval checks, so the reset
                // holds even when this message returns early.
                if ("true".equals(extra.getString("resetLastNotif"))) {
                    SharedPreferences.Editor e = sp.edit();
                    e.remove("lastUnreadNotification");
                    e.commit();
                }

                // When widgets show the count, the notification is skipped unless the user turned
                // on notifyWithWidgets.
                if (widgets != 0 && !sp.getBoolean("notifyWithWidgets", false)) {
                    // We have widgets, which are used so we don't notify the user.
                    return;
                }
                long stamp = sp.getLong("lastUnreadNotification", 0);
                // Interval in days: -1 turns notifications off and 0 posts on every message.
                int diff = sp.getInt("notifyInterval", 1);
                if (diff == -1) {
                    // Disabled
                    return;
                }
                // A count of zero clears the existing unread notification instead of posting one.
                if (unreadcount == 0) {
                    ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1);
                } else if (diff == 0 || stamp - 3600 * 1000 + diff * 24 * 3600 * 1000 < System.currentTimeMillis()) {
                    Resources res = getResources();
                    Intent launchIntent = new Intent(this, Launch.class);
                    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, launchIntent, 0);

                    String title = extra.getString("title");
                    if (title == null) title = res.getString(R.string.unreadmessage_title);
                    String text = extra.getString("text");
                    if (text == null) text = res.getString(R.string.unreadmessage_text);
                    NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(this).setContentTitle(title).setContentText(text).setContentIntent(contentIntent).setAutoCancel(true).setSmallIcon(
                            R.drawable.ic_launcher);
                    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    // Reusing id 1 replaces any earlier unread notification rather than stacking
                    // them.
                    nm.notify(1, notifyBuilder.build());
                    SharedPreferences.Editor e = sp.edit();

                    // Save the time we notified so we don't spam the user.
                    e.putLong("lastUnreadNotification", System.currentTimeMillis());
                    e.commit();
                }
            } catch (Exception e) {
                Log.e(TAG, "Missing arguments in unread_nofif", e);
            }
        } else if ("ping".equals(action)) {
            if (TelriNorApp.hasCreds() || "true".equals(extra.getString("force"))) TelriNorApp.app.ping(action);
        } else {
            String title = extra.getString("title");
            String text = extra.getString("text");
            // A message missing either field is dropped silently.
            if (title == null || text == null) {
                return;
            }

            Intent launchIntent = new Intent(this, Launch.class);
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, launchIntent, 0);
            NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(this).setContentTitle(title).setContentText(text).setContentIntent(contentIntent).setAutoCancel(true).setSmallIcon(R.drawable.ic_launcher);
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.notify(notifNumber.incrementAndGet(), notifyBuilder.build());
        }
    }

    @Override
    protected void onRegistered(Context ctx, String registrationId) {
        Log.d(TAG, "onRegistered(Ctx, " + registrationId + ")");

        // The debug flag is sent along with the id.
        API.sendRegistrationId(registrationId, TelriNorApp.isDebug());
    }

    @Override
    protected void onUnregistered(Context ctx, String regId) {
        Log.d(TAG, "onUnregistered(Ctx, " + regId + ")");
        API.sendUnregister(regId);
    }

    @Override
    protected String[] getSenderIds(Context context) {
        // The single sender id that registration is tied to.
        return new String[]{SENDER_ID};
    }
}
