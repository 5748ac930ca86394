/*
 * Factory for Apache DefaultHttpClient instances with one timeout for both connecting and reading.
 */
package com.telrinor.android.fnw.tools.http;

import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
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
		// The socket timeout bounds each wait for data, not the whole response, so a slow but
		// steady body can take longer than timeoutMs.
		HttpConnectionParams.setSoTimeout(params, timeoutMs);
		final DefaultHttpClient client = new DefaultHttpClient(params);
		// https through the socket factory interface every HttpClient generation has (Android's
		// own org.apache.http classes shadow the library's newer one)
		client.getConnectionManager().getSchemeRegistry().register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		return client;
	}
}
