/*
 * Account creation screen that reuses Login's whole submit and answer flow, changing only the
 * action sent, the layout and the field ids and payload keys it reads.
 */
package com.telrinor.android.fnw.activities;

import com.telrinor.android.fnw.R;

/**
 * Account creation: Login's form and answer handling, with first name and birth date
 * (yyyy-MM-dd) added and the CREATE action.
 */
public class Create extends Login {

	public Create() {
		super();
		action = "CREATE";
		layout = R.layout.activity_create;
		// fields and keys pair by index, so both arrays must keep the same length and order.
		fields = new int[]{R.id.email, R.id.password, R.id.firstname, R.id.birthdate};
		keys = new String[]{"email", "password", "firstname", "birthdate"};
	}
}
