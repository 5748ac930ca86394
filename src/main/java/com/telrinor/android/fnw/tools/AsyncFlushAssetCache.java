/*
 * Runs ImageManager's clear off the UI thread; nothing is reported back when it ends.
 */
package com.telrinor.android.fnw.tools;

import android.os.AsyncTask;

/**
 * Flushes the logo and scratch image caches, on disk and in memory, off the UI thread.
 */
public class AsyncFlushAssetCache extends AsyncTask<Void, Void, Void> {
	@Override
	protected Void doInBackground(Void... params) {
		ImageManager.getInstance().clear();
		return null;
	}
}
