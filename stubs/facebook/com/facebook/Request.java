// Stand-in for the Facebook SDK's Request: the Graph service can't be reached here, so the "me"
// request answers on the main thread with the stand-in's own GraphUser.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {
	private final GraphUserCallback callback;

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private Request(GraphUserCallback callback) {
		this.callback = callback;
	}

	/**
	 * The session is ignored here; the SDK's me request takes its access token from it.
	 */
	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(callback);
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onCompleted(new GraphUser(), new Response());
			}
		});
	}
}
