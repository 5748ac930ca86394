package com.telrinor.android.fnw.tools;

/**
 * Callback used with {@link AsyncHttpQuery} when post-processing actions are needed
 *
 */
public interface HttpCallback {
	/**
	 * This method is called just at the end of the background job.
	 * @param cr
	 */
	public void finishBackground(CallResponse cr);
	/**
	 * This method is called after everything is finished
	 * @param cr
	 */
	public void onResponse(CallResponse cr);
}
