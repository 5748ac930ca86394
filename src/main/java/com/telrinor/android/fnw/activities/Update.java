/*
 * When resumed with a true "update" extra, starts an AsyncUpdate.
 */
package com.telrinor.android.fnw.activities;

import android.content.Intent;
import android.os.Bundle;

import com.telrinor.android.fnw.tools.AsyncUpdate;

public class Update extends BaseActivity {

	@Override
	protected void onResume() {
		super.onResume();
		
		final Intent callingintent = getIntent();
		if(callingintent != null) {
			final Bundle extras = callingintent.getExtras();
			if(extras != null) {
				if(extras.getBoolean("update", false)) {
					new AsyncUpdate(this, true).execute();
				}
			
				// Removing the extra and storing the intent back stops later resumes from starting
				// the update again.
				callingintent.removeExtra("update");
				this.setIntent(callingintent);
			}
		}
		
	}
	
}
