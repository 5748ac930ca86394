package com.telrinor.android.fnw.tools.http;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class CreateHttpClient {
	/**
	 * A client whose connect and read timeouts are both timeoutMs.
	 */
	public static DefaultHttpClient getHttpClient(int timeoutMs) {
		final HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, timeoutMs);
		HttpConnectionParams.setSoTimeout(params, timeoutMs);
		return new DefaultHttpClient(params);
	}
}
