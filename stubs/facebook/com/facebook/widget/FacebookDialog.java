// Stand-in for the Facebook SDK's FacebookDialog: the Facebook app can't be had here, so sharing
// hands the link on as a plain ACTION_SEND text intent, started for a result.
package com.facebook.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class FacebookDialog {
	public static final int REQUEST_CODE = 0xface;
	private final Activity activity;
	private final String link;

	public interface Callback {
		void onError(PendingCall pendingCall, Exception error, Bundle data);

		void onComplete(PendingCall pendingCall, Bundle data);
	}

	public static class PendingCall {
	}

	private FacebookDialog(Activity activity, String link) {
		this.activity = activity;
		this.link = link;
	}

	public PendingCall present() {
		activity.startActivityForResult(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link), REQUEST_CODE);
		return new PendingCall();
	}

	public static class ShareDialogBuilder {
		private final Activity activity;
		private String link;

		public ShareDialogBuilder(Activity activity) {
			this.activity = activity;
		}

		/**
		 * Ignored here, as are the caption, description and picture, whereas the SDK's builder
		 * passes them on to the share dialog.
		 */
		public ShareDialogBuilder setName(String name) {
			return this;
		}

		public ShareDialogBuilder setCaption(String caption) {
			return this;
		}

		public ShareDialogBuilder setDescription(String description) {
			return this;
		}

		public ShareDialogBuilder setLink(String link) {
			this.link = link;
			return this;
		}

		public ShareDialogBuilder setPicture(String picture) {
			return this;
		}

		public FacebookDialog build() {
			return new FacebookDialog(activity, link);
		}
	}
}
