// Stand-in for the Samsung launcher badge provider's Badge: no launcher provider here, so badges
// are kept in memory, one per package.
package com.qs.samsungbadger;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class Badge {
	private static final Map<String, Badge> badges = new HashMap<String, Badge>();
	public String mPackage;
	public String mClass;
	public int mBadgeCount;

	public static boolean isBadgingSupported(Context context) {
		return true;
	}

	public static Badge getBadge(Context context) {
		return badges.get(context.getPackageName());
	}

	public void save(Context context) {
		badges.put(mPackage, this);
	}

	public void update(Context context) {
		badges.put(mPackage, this);
	}
}
