// Stand-in for the Facebook SDK's UiLifecycleHelper: keeps the share call it tracks and reports
// it complete when the stand-in FacebookDialog's send intent returns; the lifecycle calls have
// nothing to do here.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper {
	private FacebookDialog.PendingCall pendingCall;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void trackPendingDialogCall(FacebookDialog.PendingCall call) {
		pendingCall = call;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data, FacebookDialog.Callback callback) {
		// The result code is not looked at, so onError is never called here; the SDK reports
		// errors returned by the share through onError.
		if (pendingCall != null && requestCode == FacebookDialog.REQUEST_CODE) {
			callback.onComplete(pendingCall, data == null ? new Bundle() : data.getExtras());
			pendingCall = null;
		}
	}
}
