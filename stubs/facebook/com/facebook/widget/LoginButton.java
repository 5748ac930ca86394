// Stand-in for the Facebook SDK's LoginButton: a plain Button for layouts; the app sets its own
// click listener and label, so the permissions and status callback given to it are not used here.
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.Session;

import java.util.List;

public class LoginButton extends Button {
	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Ignored in this stub; the SDK's LoginButton requests these permissions when it opens a
	 * session.
	 */
	public void setReadPermissions(List<String> permissions) {
	}

	public void setSessionStatusCallback(Session.StatusCallback callback) {
	}
}
