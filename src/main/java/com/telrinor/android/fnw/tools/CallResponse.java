/*
 * Holds the outcome of one HTTP call for AsyncHttpQuery: either an exception, or the raw body plus
 * its JSON form when the body parses. The request payload can be attached so callbacks can relate
 * the reply to what was sent.
 */
package com.telrinor.android.fnw.tools;

import org.json.JSONObject;

/**
 * 
 * Internal class containing all necessary data to process HTTP call responses
 * 
 *
 */
public class CallResponse {
	public String value = null;
	public Exception error = null;
	public JSONObject payload = null;
	public JSONObject response = null;
	
	CallResponse(Exception e) {
		this.error = e;
	}
	
	CallResponse(Exception e, JSONObject payload) {
		this.error = e;
		this.payload = payload;
	}
	
	public CallResponse(String response) {
		this.value = response;
		try {
			// On a parse failure response stays null, so callers must null-check it even when
			// value is set.
			this.response = new JSONObject(value);
		} catch (Exception e){
			// not JSON: only the raw value is kept
		}
	}
	
	
	CallResponse(String response, JSONObject payload) {
		this.value = response;
		try {
			this.response = new JSONObject(value);
		} catch (Exception e){
			// not JSON: only the raw value is kept
		}
		this.payload = payload;
	}
	
}
