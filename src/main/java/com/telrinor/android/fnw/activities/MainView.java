/*
 * Hosts the app's four tabs (camera, inbox, point-of-sale list and profile), each running its own
 * activity inside a TabHost. A LocalActivityManager owns those child activities. It must be
 * created and given the saved state before TabHost.setup uses it, and this activity forwards
 * resume and pause to it. Each tab label is an icon-font glyph drawn by createTabView.
 */
package com.telrinor.android.fnw.activities;

import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.telrinor.android.fnw.TelriNorApp;
import com.telrinor.android.fnw.R;
import com.telrinor.net.sf.zbar.android.CameraActivity;

public class MainView extends BaseActivity {

	private LocalActivityManager mlam = null;
	
	private TabHost mTabHost;
	private static final String TAG = MainView.class
			.getCanonicalName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mainview);

		// Passing false turns off single mode, so the manager can keep several tab activities
		// alive at once instead of one.
		mlam = new LocalActivityManager(this, false);
		mlam.dispatchCreate(savedInstanceState);

		mTabHost = (TabHost) findViewById(R.id.tabhost);
		mTabHost.setup(mlam);

		createTab(this, getString(R.string.icon_camera), CameraActivity.class);
		createTab(this, getString(R.string.icon_gift), Inbox.class);
		createTab(this, getString(R.string.icon_map_marker), POSList.class);
		createTab(this, getString(R.string.icon_user), Profile.class);
		
		// Index 1 is the second tab added, the inbox, which is shown first.
		mTabHost.setCurrentTab(1);
	}

	void createTab(final Context ctx, final String tabName,
			Class<?> intentClass) {
		Intent intent = new Intent(this, intentClass);
		
		View tabview = createTabView(mTabHost.getContext(), tabName);
		
		// The tab's tag is its glyph text; the last setContent call sets the tab's content to the
		// activity launched by intent.
		TabHost.TabSpec spec = mTabHost
				.newTabSpec(tabName)
				.setIndicator(tabview)
				.setContent(
						new TabHost.TabContentFactory() {
							
							@Override
							public View createTabContent(String tag) {
		                        return new TextView(ctx);
							}
						}).setContent(intent);
		
		mTabHost.addTab(spec);
	}

	private static View createTabView(final Context context, final String text) {
		// Inflated with a null parent, so the layout is built on its own and handed to the tab as
		// its indicator.
		View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		tv.setTypeface(TelriNorApp.getAwesomeTypeFace());
        tv.setTextSize(32.0f);
		tv.setText(text);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		mlam.dispatchResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// isFinishing tells the manager whether the child activities are finishing along with this
		// one.
		mlam.dispatchPause(isFinishing());
	}

}
