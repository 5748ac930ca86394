// Stand-in for the Facebook SDK's GraphUser: the signed-in user, here a fixed user the stand-in holds.
package com.facebook.model;

public class GraphUser {
	public String getFirstName() {
		return "Alex";
	}

	public String getBirthday() {
		return "01/31/1990";
	}

	public Object getProperty(String name) {
		return "email".equals(name) ? "alex@example.com" : null;
	}
}
