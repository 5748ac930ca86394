/*
 * App widget provider for the unread counter. onUpdate reads the count once from the app database
 * and builds the same RemoteViews for every id it is given.
 */
package com.telrinor.android.fnw.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.telrinor.android.fnw.R;
import com.telrinor.android.fnw.TelriNorApp;
import com.telrinor.android.fnw.activities.Inbox;

/**
 * The 1x1 home screen widget: the unread count (hidden at 0), a tap opens the inbox. Later counts
 * come through TelriNorApp.updateWidgets; a widget being placed is drawn here, since updateWidgets
 * skips a count it has already drawn.
 */
public class Widget1x1 extends AppWidgetProvider {
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Read once, outside the loop, so all widgets updated together show the same number.
		final int value = TelriNorApp.app.getDB().getUnreadCount();
		for (int widgetId : appWidgetIds) {
			final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_1x1);
			views.setTextViewText(R.id.counter, Integer.toString(value));
			// value < 1 hides the counter for 0 and for any negative count.
			views.setViewVisibility(R.id.counter, value < 1 ? View.GONE : View.VISIBLE);
			// Request code 0 and flags 0 give every widget the same PendingIntent to Inbox.
			views.setOnClickPendingIntent(R.id.widget_frame_layout, PendingIntent.getActivity(context, 0, new Intent(context, Inbox.class), 0));
			appWidgetManager.updateAppWidget(widgetId, views);
		}
	}
}
