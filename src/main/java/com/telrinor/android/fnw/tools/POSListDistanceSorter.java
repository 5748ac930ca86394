/*
 * Orders JSON objects ascending by the integer part of their "dist" value, treating a pair as
 * equal when either lacks "dist".
 */
package com.telrinor.android.fnw.tools;

import java.util.Comparator;

import org.json.JSONObject;

public class POSListDistanceSorter implements Comparator<JSONObject> {

	@Override
	public int compare(JSONObject lhs, JSONObject rhs) {
		
		return	(lhs.has("dist") && rhs.has("dist")) ? (
						Integer.valueOf(lhs.optInt("dist"))
						.compareTo(Integer.valueOf(rhs.optInt("dist"))))				
				: 0;
	}

}
