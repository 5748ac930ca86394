package com.telrinor.android.fnw.tools.http;

public interface ProgressCallbackk {
	/**
	 * Varargs, so a call may pass any number of ints, including none.
	 */
	public void Progress(int... value);
}
