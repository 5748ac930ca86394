/*
 * Callback for reporting progress as one or more int values.
 */
package com.telrinor.android.fnw.tools.http;

public interface ProgressCallback {
	/**
	 * Varargs, so a call may pass any number of ints, including none.
	 */
	public void Progress(int... value);
}
