/*
 * The profile and settings screen. It builds one checkbox row per client subscription from the DB
 * cursor, shows flash statistics and account details from the general shared preferences, and
 * handles sign-off. It also edits notification preferences: the interval spinner and two
 * checkboxes write to the shared preferences straight away. Toggling a subscription row, or
 * tapping anywhere on it, updates the DB right away. Pending updates are pushed to the API
 * whenever the activity pauses.
 */
package com.telrinor.android.fnw.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.facebook.Session;
import com.telrinor.android.fnw.TelriNorApp;
import com.telrinor.android.fnw.R;
import com.telrinor.android.fnw.databases.DBMain;
import com.telrinor.android.fnw.tools.Log;
import com.telrinor.android.fnw.tools.Time;
import com.telrinor.android.fnw.tools.UnsortedArrays;

import java.util.Locale;

public class Profile extends BaseActivityWithHeader implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	private TableLayout mSubscriptionTable = null;
	private TextView stat1 = null;
	private TextView stat2 = null;
	private TextView stat3 = null;
	private TextView version = null;
	private TextView editProfile = null;
	private CheckBox notifyWithWidgetCheckBox = null;
	private CheckBox welcomemessages = null;
	private Spinner notifyIntervalSpinner = null;
	/**
	 * Parallel arrays from resources: intervalTexts[i] is the label shown for the interval whose
	 * stored value is intervalIValues[i].
	 */
	private String[] intervalTexts;
	private String[] intervalValues;
	private int[] intervalIValues;
	
	/**
	 * Background colour for greyed subscription rows, read in onCreate before any row is built.
	 */
	private int even_bgcolor = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		intervalTexts = getResources().getStringArray(R.array.notif_interval_text);
		intervalValues = getResources().getStringArray(R.array.notif_interval_value);
		intervalIValues = new int[intervalValues.length];
		// Any entry in notif_interval_value that is not an integer makes parseInt throw and aborts
		// onCreate.
		for (int i = 0; i < intervalValues.length; i++)
			intervalIValues[i] = Integer.parseInt(intervalValues[i]);
		
		setContentView(R.layout.activity_profile_test);
		initTopbuttons();
		
		if(mProfileButton != null)
		{
			mProfileButton.setEnabled(false);
			mProfileButton.setBackgroundResource(R.drawable.background_topbar_activebtn);
		}
		
		even_bgcolor = getResources().getColor(R.color.subs_even_bgcolor);

		mSubscriptionTable = (TableLayout)findViewById(R.id.subscriptionlist);
		DBMain db = TelriNorApp.app.getDB();
		Cursor c = db.getSubscriptions();
		if (c != null)
		{
			final int colCName = c.getColumnIndex("name");
			final int colCID = c.getColumnIndex("_id");
			final int colCSub = c.getColumnIndex("subs");
			
			// Rows alternate starting unshaded, so three subscriptions come out plain, greyed,
			// plain.
			boolean greyed = false;
			if (c.moveToFirst())
			{
				do {
					// The "subs" column is 1 for subscribed and anything else for unsubscribed.
					// isLast lets the final row take its special styling.
					createTableRow(c.getInt(colCID), c.getString(colCName), c.getInt(colCSub)==1?true:false, greyed, c.isLast());
					if (greyed)
						greyed = false;
					else 
						greyed = true;
				}while(c.moveToNext());
			}else{
				// An empty cursor hides the table and shows the no-subscription notice instead.
				mSubscriptionTable.setVisibility(View.GONE);
				findViewById(R.id.no_subsciption).setVisibility(View.VISIBLE);
			}
			c.close();
		}

		stat1 = (TextView)findViewById(R.id.stat1);
		stat2 = (TextView)findViewById(R.id.stat2);
		stat3 = (TextView)findViewById(R.id.stat3);
		version = (TextView)findViewById(R.id.version);
		editProfile = (TextView)findViewById(R.id.you_edit_profile);
		
		version.setText(getString(R.string.version,
				TelriNorApp.getVersion(), TelriNorApp.getVersionCode()));
		
		DBMain.FlashStats fstats = db.getFlashStats();
		SharedPreferences sp = TelriNorApp.getGeneralSharedPrefs();
		String authtype = sp.getString("authtype", "");
		
		String birthday = Time.formatIsoDateToLocale(sp.getString("birthdate", ""));
		// An empty formatted birthdate is replaced with the literal fallback text.
		if ("".equals(birthday)) birthday = "inconnue";
		((TextView)findViewById(R.id.you_stats)).setText(
				String.format(getString(R.string.your_stat_template),
						sp.getString("firstname", ""),
						birthday,
						sp.getString("email", ""),
						getString("INTERNAL".equals(authtype)?R.string.auth_by_password:R.string.auth_by_facebook)));
		
		// Only password-authenticated accounts get the edit-profile link, built from the profile
		// URL, the current locale and the stored email. Other accounts keep the view in its layout
		// default state.
		if ("INTERNAL".equals(authtype)) {
			editProfile.setMovementMethod(LinkMovementMethod.getInstance());
			editProfile.setText(Html.fromHtml(getString(R.string.edit_your_profile, 
	                TelriNorApp.ProfileUrl,
                    Locale.getDefault().toString(),
                    sp.getString("email", ""))));
			editProfile.setVisibility(View.VISIBLE);
		}
		
		stat1.setText(Integer.toString(fstats.tot));
		stat2.setText(Integer.toString(fstats.won));
		// With no flashes, 0*100/0 is NaN and the ratio shows as 100%. For won 3 of tot 4 it gives
		// 75, printed as "75%".
		float ratio = (float)(fstats.won)*100F/(float)fstats.tot;
		if (Float.isNaN(ratio))
			ratio = 100F;
		stat3.setText(String.format("%.0f%%", ratio));
		
		db.close();

		((Button)findViewById(R.id.signoff)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(Profile.this)
				.setTitle(R.string.signoff_confirm)
				.setMessage(R.string.signoff_speech)
				.setPositiveButton(R.string.signoff,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Push pending updates before clearing the session data.
						TelriNorApp.app.pushUpdates2API(true);
						// Clears the stored identity keys, deletes the local main database and
						// closes any active Facebook session, then returns to Launch and finishes
						// this screen.
						SharedPreferences.Editor e = TelriNorApp.getGeneralSharedPrefs().edit();
						e.remove("email");
						e.remove("token");
						e.remove("authtype");
						e.remove("birthdate");
						e.commit();
						Profile.this.deleteDatabase("main.db");
						if (Session.getActiveSession() != null)
							Session.getActiveSession().closeAndClearTokenInformation();
			    		Log.d(TAG, "Launching "+Launch.class.getName()+" at "+getCurrentClassAndLine());
			    		Profile.this.startActivity(new Intent(mContext, Launch.class));
			    		finish();
					}})
				.setNegativeButton(R.string.cancel, null)
				.show();
			}
		});
		
		// On small low-density screens the statistics font is set to 32 scaled by density, so
		// density 0.75 gives 24.
		if (TelriNorApp.displayDensity <= 1.f && TelriNorApp.displayWidth <= 320)
			for (TextView tv : new TextView[]{stat1, stat2, stat3})
				tv.setTextSize(32.f*TelriNorApp.displayDensity);
		
		notifyIntervalSpinner = (Spinner) findViewById(R.id.spinner_notification_interval);
		ArrayAdapter<String> nisa = 
				new ArrayAdapter<String>(this,
										 android.R.layout.simple_spinner_item,
										 intervalTexts);
		nisa.setDropDownViewResource(R.layout.spinner_simple);
		notifyIntervalSpinner.setAdapter(nisa);
		int defPos = UnsortedArrays.search(intervalIValues, 3);
		int notifint = TelriNorApp.getGeneralSharedPrefs().getInt("notifyInterval", 1);
		// The stored interval, default 1, is mapped back to a spinner position. A value not in the
		// array gives -1, which falls back to the first entry.
		defPos = UnsortedArrays.search(intervalIValues, notifint);
		if (defPos == -1) 
			defPos = 0;
		notifyIntervalSpinner.setSelection(defPos);
		
		notifyIntervalSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The position is checked against the array before storing, so only values from
				// notif_interval_value are ever written.
				if (position >= 0 && position < intervalIValues.length) {
					SharedPreferences.Editor e = TelriNorApp.getGeneralSharedPrefs().edit();
					e.putInt("notifyInterval", intervalIValues[position]);
					e.commit();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
		
		notifyWithWidgetCheckBox = (CheckBox) findViewById(R.id.notification_with_widget);
		notifyWithWidgetCheckBox.setChecked(TelriNorApp.getGeneralSharedPrefs().getBoolean("notifyWithWidgets", false));
		notifyWithWidgetCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				SharedPreferences.Editor e = TelriNorApp.getGeneralSharedPrefs().edit();
				e.putBoolean("notifyWithWidgets", isChecked);
				e.commit();
			}
		});
		
		welcomemessages = (CheckBox) findViewById(R.id.welcome_message);
		// Welcome messages default to shown when the preference has never been set.
		welcomemessages.setChecked(TelriNorApp.getGeneralSharedPrefs().getBoolean("show_welcome", true));
		welcomemessages.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				SharedPreferences.Editor e = TelriNorApp.getGeneralSharedPrefs().edit();
				e.putBoolean("show_welcome", isChecked);
				e.commit();
			}
		});
		
        TextView widgetHowtoLink = (TextView) findViewById(R.id.widget_howto);
        widgetHowtoLink.setText(Html.fromHtml(getString(R.string.profile_widget_howto, 
                TelriNorApp.HowToWidgetUrl,
                Locale.getDefault().toString())));
        widgetHowtoLink.setMovementMethod(LinkMovementMethod.getInstance());
        
        View v = findViewById(R.id.Test);
        // The Test entry is shown only in debug builds and only if the layout contains it.
        if (v != null && TelriNorApp.isDebug()) {
        	v.setVisibility(View.VISIBLE);
        	v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(Profile.this, Test.class));
				}
			});
        }
	}
	
	/**
	 * Builds one subscription row: the client name with a checkbox tagged with the client id, plus
	 * the row tagged with its checkbox so a tap on the row toggles it. A greyed last row uses the
	 * boxed drawable. Other greyed rows get side margins of 1.5 density-scaled pixels, which at
	 * density 2 is 3 px.
	 */
	public void createTableRow(int _clientId, String _clientName, boolean _subscribed, boolean _greyed, boolean last)
	{
		TableRow tr = new TableRow(this);
		if (_greyed && last)
			tr.setBackgroundResource(R.drawable.background_boxed_specialblue);
		else
			tr.setBackgroundColor(_greyed ? even_bgcolor : Color.TRANSPARENT);
		TableLayout.LayoutParams lp = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
		tr.setLayoutParams(lp);
		
		TextView tvLeft = new TextView (this);
		tvLeft.setTextColor(_greyed ? Color.WHITE : Color.BLACK);
		tvLeft.setText(_clientName);
		tvLeft.setPadding((int) (15.f * TelriNorApp.displayDensity), 0, 0, 0);
		
		CheckBox cb = new CheckBox(this);
		cb.setChecked(_subscribed);
		cb.setOnCheckedChangeListener(this);
		cb.setTag(R.id.tag_cid, _clientId);
		cb.setPadding(0, 0, (int)(10.f*TelriNorApp.displayDensity), 0);
		
		tr.addView(tvLeft);
		tr.addView(cb);
		
		tr.setTag(R.id.tag_related_checkbox, cb);
		tr.setOnClickListener(this);
		
		TableLayout.LayoutParams rowParams = new TableLayout.LayoutParams(
				TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
		if (_greyed && !last)
		{
			int p = (int)(1.5 * TelriNorApp.displayDensity);
			rowParams.setMargins(p, 0, p, 0);
		}
		mSubscriptionTable.addView(tr, rowParams);
	}
	
	@Override
	public void onClick(View v) 
	{
		// Only subscription rows register this listener, so the tag is always set. Toggling the
		// box fires onCheckedChanged, which writes to the DB.
		CheckBox cb = (CheckBox) v.getTag(R.id.tag_related_checkbox);
		cb.setChecked(!cb.isChecked());
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		// Only row checkboxes use this listener. The preference checkboxes have their own, so
		// tag_cid is always present here.
		final int cid = (Integer)buttonView.getTag(R.id.tag_cid);
		TelriNorApp.app.getDB().updateSubscription(cid, isChecked);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Subscription changes made on this screen are sent to the API whenever it leaves the
		// foreground.
		TelriNorApp.app.pushUpdates2API();
	}

 	@Override
	public void onResume() {
		super.onResume();
 		TelriNorApp.lastMenuOpened = getClass();
	}
}
