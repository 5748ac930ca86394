// Stand-in for the GCM client library's GCMBaseIntentService: an IntentService handing the
// registration and message intents it is started with to the app's subclass.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";

	protected GCMBaseIntentService() {
		super("GCMIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Every RECEIVE goes to onMessage here, while the library sends deleted-messages notices
		// to onDeletedMessages and passes the stored id, not this extra, to onUnregistered.
		if (ACTION_RECEIVE.equals(intent.getAction()))
			onMessage(this, intent);
		else if (intent.hasExtra(EXTRA_REGISTRATION_ID))
			onRegistered(this, intent.getStringExtra(EXTRA_REGISTRATION_ID));
		else if (intent.hasExtra(EXTRA_UNREGISTERED))
			onUnregistered(this, intent.getStringExtra(EXTRA_UNREGISTERED));
		else
			onError(this, intent.getStringExtra(EXTRA_ERROR));
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onError(Context context, String errorId);

	protected abstract String[] getSenderIds(Context context);
}
