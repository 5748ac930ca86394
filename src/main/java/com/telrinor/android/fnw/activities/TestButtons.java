/*
 * Shows the button's text size in pixels and that size divided by the app's display density.
 */
package com.telrinor.android.fnw.activities;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.telrinor.android.fnw.TelriNorApp;
import com.telrinor.android.fnw.R;

public class TestButtons extends BaseActivity {
	
	private static final String TAG = TestButtons.class.getName();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buttons);
		
		final Button button = (Button) findViewById(R.id.button);

		final float textsize = button.getTextSize();
		
		final TextView tv = (TextView) findViewById(R.id.tv);
		// A 42 px text size at density 2.625 shows as 16.00; the default locale sets the decimal
		// separator.
		tv.setText(String.format("Button text size: %.2f, Button text size / scale: %.2f", textsize, textsize / TelriNorApp.displayDensity));
	}
	
}
