/*
 * ResponseHandler for HttpClient execute calls that turns a response into its body text.
 */
package com.telrinor.android.fnw.tools.http;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Reads the body as UTF-8 text, gunzipped when the response is gzip encoded (the requests ask for
 * it). A status of 300 or more throws HttpResponseException; no body gives null.
 */
public class CompressedResponseHandler implements ResponseHandler<String> {
	@Override
	public String handleResponse(HttpResponse response) throws IOException {
		final StatusLine status = response.getStatusLine();
		// Checked before the body is read, so a redirect or error page is never returned as text;
		// the exception carries the code and reason phrase.
		if (status.getStatusCode() >= 300)
			throw new HttpResponseException(status.getStatusCode(), status.getReasonPhrase());
		final HttpEntity entity = response.getEntity();
		if (entity == null)
			return null;
		InputStream is = entity.getContent();
		final Header encoding = response.getFirstHeader("Content-Encoding");
		// Only the first Content-Encoding header is consulted; any value other than gzip, such as
		// deflate, is read as is.
		if (encoding != null && "gzip".equalsIgnoreCase(encoding.getValue()))
			is = new GZIPInputStream(is);
		// The client releases the connection once this returns.
		return IOUtils.toString(is, "UTF-8");
	}
}
