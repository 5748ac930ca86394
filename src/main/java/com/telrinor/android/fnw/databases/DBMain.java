/*
 * Wraps the app's SQLite database: it defines four tables, builds and migrates them, and offers
 * methods for messages, named integer counters, subscriptions and an outgoing sync queue. Message
 * and subscription changes are written locally and also appended as JSON-keyed rows to the tosync
 * table. getPendingUpdates stamps every queued row with a caller-chosen lock number and returns
 * them as a JSON array; the caller then passes the same number to deletePendingUpdates or
 * releasePendingUpdates. The static rev mirrors the last value read or written by getRev, setRev
 * or incRev, and most methods open the writable database and close it before returning.
 */
package com.telrinor.android.fnw.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telrinor.android.fnw.TelriNorApp;
import com.telrinor.android.fnw.activities.Inbox;
import com.telrinor.android.fnw.tools.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBMain extends SQLiteOpenHelper {
    public final static String TAG = DBMain.class.toString();
    /**
     * Stays -1 until getRev, setRev or incRev runs in this process.
     */
    public static int rev = -1;
	
	/**
	 * Filled by getFlashStats; tot is the sum of won and lost.
	 */
	public static class FlashStats {
		public int lost = 0, won = 0, tot = 0;
	}

	/**
	 * Built by getMessage from one row of columns_inc_C_join; the int date fields hold Unix
	 * seconds as written by this class.
	 */
	public static class MessageRepr {
		public int id, v, type, cid, recvdate, read, redeemed, ttl, used, scratchdisp;
		public String message, prize, cname, customscratch, cicon, bgscratch, bct, bcp;
	
		public MessageRepr(int id, int v, int type, int cid, String message,
				String prize, int recvdate, int read, int redeemed, int ttl, String cname, int used, String customscratch, int scratchdisp, String cicon, String bgscratch, String bct, String bcp) {
			super();
			this.id = id;
			this.v = v;
			this.type = type;
			this.cid = cid;
			this.message = message;
			this.prize = prize;
			this.recvdate = recvdate;
			this.read = read;
			this.redeemed = redeemed;
			this.ttl = ttl;
			this.cname = cname;
			this.used = used;
			this.customscratch = customscratch;
			this.scratchdisp = scratchdisp;
			this.cicon = cicon;
			this.bgscratch = bgscratch;
			this.bct = bct;
			this.bcp = bcp;
		}
	}

	/**
	 * One row per cid; COL_ID is the value that message.cid is joined against, and subs is 1 or 0.
	 */
	public class TableC {
		public final static String NAME = "c";
		public final static String COL_ID = "_id";
		public final static String COL_NAME = "name";
		public final static String COL_SUBSCR = "subs";
		public final static String COL_ICON = "icon";
		public final static String COL_BGSCRATCH = "bgscratch";
		public final static String DDL = "CREATE TABLE " + NAME + " ("
				+ COL_ID + " INTEGER PRIMARY KEY,"
				+ COL_NAME + " TEXT, "
				+ COL_SUBSCR + " INTEGER,"
				+ COL_ICON + " TEXT,"
				+ COL_BGSCRATCH + " TEXT"
				+ ");";

	}

	public static class TableVariable {
		public final static String NAME = "variable";
		public final static String COL_VARIABLE = "variable";
		public final static String COL_SVALUE = "svalue";
		public final static String COL_IVALUE = "ivalue";
		
		public final static String IVAR_REV = "rev";
		public final static String IVAR_FLASH_WON = "flash_won";
		public final static String IVAR_FLASH_LOST = "flash_lost";

		/**
		 * Seeds the counter rows at 0. incrementFlashStats and incRev only UPDATE, and an UPDATE
		 * on a missing row changes nothing.
		 */
		public final static String[] INIT = new String[] { 
			"INSERT INTO " + NAME + " (" + COL_VARIABLE + ", " + COL_IVALUE + ") VALUES ('" + IVAR_FLASH_WON + "', 0)" + ";",
			"INSERT INTO " + NAME + " (" + COL_VARIABLE + ", " + COL_IVALUE + ") VALUES ('" + IVAR_FLASH_LOST + "', 0)" + ";",
			"INSERT INTO " + NAME + " (" + COL_VARIABLE + ", " + COL_IVALUE + ") VALUES ('" + IVAR_REV + "', 0)" + ";"
		};

		public final static String DDL = "CREATE TABLE " + NAME + " ("
				+ COL_VARIABLE + " TEXT PRIMARY KEY,"
				+ COL_SVALUE + " TEXT,"
				+ COL_IVALUE + " INTEGER"
				+ " );";
	}
	
	/**
	 * key holds an action as a JSON string, value holds an optional string, and lock stays NULL
	 * until getPendingUpdates claims the row.
	 */
	public static class TableToSync {
		public final static String NAME = "tosync";
		public final static String COL_ID = "_id";
		public final static String COL_KEY = "key";
		public final static String COL_VALUE = "value";
		public final static String COL_LOCK = "lock";

		public final static String DDL = "CREATE TABLE " + NAME + " ("
				+ COL_ID + " INTEGER PRIMARY KEY,"
				+ COL_KEY + " TEXT,"
				+ COL_VALUE + " TEXT,"
				+ COL_LOCK + " INTEGER"
				+ ");";
	}

	/**
	 * getValue is what insertMessage stores in message.type.
	 */
	public enum MessageType {
		FLASHRES(1), FIDELITY(2), CAMPAIGN(3), BIRTHDAY(4);

		private int v = -1;

		MessageType(int v) {
			this.v = v;
		}

		public int getValue() {
			return v;
		}
	}
	
	public static class TableMessage {
		public final static String NAME = "message";
		public final static String COL_ID = "_id";
		public final static String COL_CID = "cid";
		public final static String COL_TYPE = "type";
		public final static String COL_MESSAGE = "message";
		public final static String COL_PRIZE = "prize";
		public final static String COL_REDEEMED = "redeemed";
		public final static String COL_READ = "read";
		public final static String COL_RECVDATE = "recvdate";
		public final static String COL_USED = "used";
		public final static String COL_V = "v";
		public final static String COL_TTL = "ttl";
		public final static String COL_CUSTOMSCRATCH = "customscratch";
		public final static String COL_SCRATCHDISP = "scratchdisp";
		public final static String COL_BCT = "bct";
		public final static String COL_BCP = "bcp";
		public static final String DDL = "CREATE TABLE " + NAME + " ("
				+ COL_ID + " INTEGER PRIMARY KEY,"
				+ COL_V + " INTEGER,"
				+ COL_TYPE + " NUMERIC, "
				+ COL_MESSAGE + " TEXT, "
				+ COL_REDEEMED + " NUMERIC, "
				+ COL_READ + " NUMERIC, "
				+ COL_CID + " NUMERIC, "
				+ COL_PRIZE + " TEXT, "
				+ COL_RECVDATE + " NUMERIC, "
				+ COL_TTL + " NUMERIC, "
				+ COL_USED + " NUMERIC, "
				+ COL_CUSTOMSCRATCH + " TEXT, "
				+ COL_SCRATCHDISP + " INTEGER DEFAULT 0, "
				+ COL_BCT + " TEXT, "
				+ COL_BCP + " TEXT "
				+ ");";
		
		/**
		 * Column order matters because getMessage reads by index. _id is qualified and aliased
		 * because both joined tables have _id. Index 12, firstTO, is the message's earliest cutoff
		 * in seconds: with used=1000, redeemed=900, ttl=3600 and recvdate=500 it is min(1060,
		 * 2699, 4099) = 1060. With only redeemed=900 set it is 2699, and with neither set it is
		 * 4099. getMessages sorts on it.
		 */
		public static final String[] columns_inc_C_join = new String[] {
			NAME+"."+COL_ID+" AS "+COL_ID,
			COL_V,
			COL_TYPE,
			COL_CID,
			COL_MESSAGE,
			COL_PRIZE,
			COL_RECVDATE,
			COL_READ,
			COL_REDEEMED,
			COL_TTL,
			TableC.COL_NAME,
			COL_USED,
			"CASE WHEN ("+NAME+"."+COL_USED+" != 0) "+
			"THEN MIN(("+NAME+"."+COL_USED+" + 60), ("+NAME+"."+COL_REDEEMED+" + 1799), ("+NAME+"."+COL_TTL+"+"+NAME+"."+COL_RECVDATE+" - 1)) "+
			"WHEN ("+NAME+"."+COL_REDEEMED+" != 0) "+
			"THEN MIN(("+NAME+"."+COL_REDEEMED+" + 1799), ("+NAME+"."+COL_TTL+"+"+NAME+"."+COL_RECVDATE+" - 1)) "+
			" ELSE ("+NAME+"."+COL_TTL+"+"+NAME+"."+COL_RECVDATE+" - 1) END AS firstTO",
			COL_CUSTOMSCRATCH,
			COL_SCRATCHDISP,
			TableC.COL_ICON,
			TableC.COL_BGSCRATCH,
			COL_BCT,
			COL_BCP
		};
	}

	public static final String DATABASE_NAME = "main.db";

	/**
	 * Raising this needs a matching case in onUpgrade and the same change in the DDL strings.
	 */
	private static final int VERSION = 3;	
	
	public DBMain(Context ctx) {
		super(ctx, DATABASE_NAME, null, VERSION);
	}
	
    /**
     * Runs only on a fresh install and builds the latest schema directly, so onUpgrade never runs
     * for it. INIT must come after the variable table's DDL.
     */
    @Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(TableC.DDL);
		db.execSQL(TableMessage.DDL);
		db.execSQL(TableToSync.DDL);
		db.execSQL(TableVariable.DDL);
		
		for (String command: TableVariable.INIT) {
			db.execSQL(command);
		}
	}

    @Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(TAG, String.format("Update DB from version %d to %d.", oldVersion, newVersion));
		// Each step falls through to the following ones
		switch (oldVersion) {
		// A version 1 database gets both steps. If an ALTER throws, for example because a column
		// already exists, the rest of that try block is skipped and the error is only logged. The
		// next step still runs.
		case 1:
			try {
				db.execSQL("ALTER TABLE " + TableMessage.NAME + " ADD COLUMN " 
						+ TableMessage.COL_CUSTOMSCRATCH + " TEXT;");
				db.execSQL("ALTER TABLE " + TableMessage.NAME + " ADD COLUMN " 
						+ TableMessage.COL_SCRATCHDISP + " INTEGER DEFAULT 0;");
				
				db.execSQL("ALTER TABLE " + TableC.NAME + " ADD COLUMN " 
						+ TableC.COL_ICON + " TEXT;");
			} catch (Exception e) {
				Log.e(TAG, String.format("Error while updating database from %d to %d (step 1 to 2)", oldVersion, newVersion), e);
			}
		// Adds the columns introduced in version 3.
		case 2:
			try {
				db.execSQL("ALTER TABLE " + TableMessage.NAME + " ADD COLUMN " 
						+ TableMessage.COL_BCT + " TEXT;");
				db.execSQL("ALTER TABLE " + TableMessage.NAME + " ADD COLUMN " 
						+ TableMessage.COL_BCP + " TEXT;");
				
				db.execSQL("ALTER TABLE " + TableC.NAME + " ADD COLUMN " 
						+ TableC.COL_BGSCRATCH + " TEXT;");
			} catch (Exception e) {
				Log.e(TAG, String.format("Error while updating database from %d to %d (step 2 to 3)", oldVersion, newVersion), e);
			}
		}
	}

	/**
	 * CONFLICT_REPLACE keyed on _id replaces the whole row, so re-registering resets subs to 1. It
	 * then drops any queued updateSub entry for this cid whose key string matches exactly.
	 */
	public void registerCname(int cid, String cname, String icon, String bgscratch) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues insvalues = new ContentValues();
		insvalues.put(TableC.COL_ID, cid);
		insvalues.put(TableC.COL_NAME, cname);
		insvalues.put(TableC.COL_SUBSCR, 1);
		insvalues.put(TableC.COL_ICON, icon);
		insvalues.put(TableC.COL_BGSCRATCH, bgscratch);

		db.insertWithOnConflict(TableC.NAME, null, insvalues, SQLiteDatabase.CONFLICT_REPLACE);
		db.close();

		removeSubscriptionUpdate(cid);
	}

	/**
	 * The cursor is returned already on its first row and sorted by name; the caller must close
	 * it.
	 */
	public Cursor getSubscriptions() {
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor mCursor = db.query(TableC.NAME, new String[] {
				TableC.COL_ID, TableC.COL_NAME, TableC.COL_SUBSCR }, null, null,
				null, null, TableC.COL_NAME + " ASC");

		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		
		return mCursor;
	}

    /**
     * mid and v are required: getInt throws JSONException, which is caught and logged, and nothing
     * is inserted. ttl comes from the JSON if present, else from TTL. prize is null if absent.
     * insertOrThrow fails on an existing _id, so a repeated mid is logged and left unchanged.
     */
    public void insertMessage(int cid, JSONObject messageJSON, MessageType messageType, int TTL, String custScratch, String bct, String bcp) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues insvalues = new ContentValues();
		try {
			insvalues.put(TableMessage.COL_ID, messageJSON.getInt("mid"));
			insvalues.put(TableMessage.COL_V, messageJSON.getInt("v"));
			insvalues.put(TableMessage.COL_CID, cid);
			insvalues.put(TableMessage.COL_PRIZE, messageJSON.optString("prize", null));
			insvalues.put(TableMessage.COL_TTL, messageJSON.optInt("ttl", TTL));
			insvalues.put(TableMessage.COL_TYPE, messageType.getValue());
			insvalues.put(TableMessage.COL_READ, 0);
			insvalues.put(TableMessage.COL_REDEEMED, 0);
			insvalues.put(TableMessage.COL_USED, 0);
			
			// Unix seconds, the same unit used by every time comparison in this class.
			insvalues.put(TableMessage.COL_RECVDATE, (int) (System.currentTimeMillis() / 1000L));
		
			insvalues.put(TableMessage.COL_CUSTOMSCRATCH, custScratch);
			
			insvalues.put(TableMessage.COL_BCT, bct);
			insvalues.put(TableMessage.COL_BCP, bcp);
			
			db.insertOrThrow(TableMessage.NAME, null, insvalues);
		} catch (Exception e) {
			Log.d(TAG, String.format("Issue while inserting message type %s: %s", messageType.toString(), messageJSON.toString()), e);
		}
	}

	/**
	 * The comma FROM is an inner join, so a message whose cid has no row in table c returns null,
	 * as does an unknown mid.
	 */
	public MessageRepr getMessage(int mid) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		MessageRepr ret = null;

		Cursor mCursor = db.query(TableMessage.NAME + ", " + TableC.NAME,
				TableMessage.columns_inc_C_join,
				TableMessage.NAME + "." + TableMessage.COL_ID + " = ?" + " AND "
						+ TableMessage.NAME + "." + TableMessage.COL_CID + "="
						+ TableC.NAME + "." + TableC.COL_ID, new String[] { Integer.toString(mid) }, null, null, null);

		if (mCursor != null && mCursor.getCount()>0) {
			mCursor.moveToFirst();
			// Index 12 (firstTO) is skipped on purpose; indexes 13 to 18 map to customscratch,
			// scratchdisp, icon, bgscratch, bct and bcp.
			ret = new MessageRepr(mCursor.getInt(0),
					mCursor.getInt(1), mCursor.getInt(2), mCursor.getInt(3),
					mCursor.getString(4), mCursor.getString(5),
					mCursor.getInt(6), mCursor.getInt(7), mCursor.getInt(8),
					mCursor.getInt(9), mCursor.getString(10),
					mCursor.getInt(11), mCursor.getString(13), mCursor.getInt(14), mCursor.getString(15), mCursor.getString(16), mCursor.getString(17), mCursor.getString(18));
			
			mCursor.close();
			db.close();
		} else {
			ret = null;
			if (mCursor != null)
				mCursor.close();
			db.close();
		}
		
		return ret;
	}
	
	/**
	 * Shows messages that are not expired, were not redeemed or were redeemed within the last 1800
	 * seconds, and were not used or were used within the last 60 seconds. Unread messages come
	 * first, then the earliest firstTO. With now=10000: recvdate 5000 and ttl 3600 gives 8599, so
	 * the message is hidden. redeemed 9000 gives 10799, so it is shown. used 9950 gives 10009, so
	 * it is shown.
	 */
	public Cursor getMessages() {
		String now = Long.toString(System.currentTimeMillis() / 1000L);

		SQLiteDatabase db = this.getWritableDatabase();
		
		Cursor mCursor = db
				.query(
						TableMessage.NAME + ", " + TableC.NAME,
						TableMessage.columns_inc_C_join,
						TableMessage.NAME
								+ "."
								+ TableMessage.COL_CID
								+ "="
								+ TableC.NAME + "." + TableC.COL_ID + " AND ("+
								TableMessage.NAME+"."+TableMessage.COL_TTL+"+"+TableMessage.NAME+"."+TableMessage.COL_RECVDATE+" - 1) > " + now + " AND "
								+ "("+TableMessage.NAME+"."+TableMessage.COL_REDEEMED+"=0 OR "
								+ "("+TableMessage.NAME+"."+TableMessage.COL_REDEEMED+"+1800 - 1) > "+ now + ") AND "
										+ "( ("+TableMessage.COL_USED+"+60 - 1) > "+ now + " OR " + TableMessage.COL_USED + " IS NULL OR " + TableMessage.COL_USED + " = 0)", null, null, null,
						TableMessage.COL_READ + " ASC, firstto ASC");
		
		if (mCursor != null)
			mCursor.moveToFirst();
		
		db.close();

		return mCursor;
	}

	/**
	 * Despite the name, this stamps redeemed rather than used with the current time. It queues a
	 * markAsRedeemed action with a timestamp and no value column. A mid of -1 does nothing.
	 */
	public void markMessageUsed(int mid, int v) {
		if (mid != -1) {
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues upval = new ContentValues();
			upval.put(TableMessage.COL_REDEEMED,
					(int) (System.currentTimeMillis() / 1000L));
			db.update(TableMessage.NAME, upval, TableMessage.COL_ID + " = ?",
					new String[] { Integer.toString(mid) });

			ContentValues tracetosync = new ContentValues();

			JSONObject message = new JSONObject();
			try {
				message.put("mid", mid);
				message.put("v", v);
				message.put("ts", (int) (System.currentTimeMillis() / 1000L));
				message.put("action", "markAsRedeemed");
			} catch (JSONException e) {
			}

			tracetosync.put("key", message.toString());
			db.insert("tosync", null, tracetosync);
			db.close();
			
			// Refreshes the open inbox list, if one exists, after the database is closed.
			if (Inbox.mMessageAdapter != null) Inbox.mMessageAdapter.updateCursor(true);
		}
	}

	/**
	 * Adds 1 to flash_won or flash_lost in place. If the seeded row is missing, nothing changes.
	 */
	public void incrementFlashStats(boolean won) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		db.execSQL(
				"UPDATE " + TableVariable.NAME + " SET " + TableVariable.COL_IVALUE + "=1+"+TableVariable.COL_IVALUE 
				+ " WHERE " +TableVariable.COL_VARIABLE +"='" + (won ? TableVariable.IVAR_FLASH_WON : TableVariable.IVAR_FLASH_LOST) +"'"
		);
		Log.d(TAG, "UPDATE " + TableVariable.NAME + " SET " + TableVariable.COL_IVALUE + "=1+"+TableVariable.COL_IVALUE 
				+ " WHERE " +TableVariable.COL_VARIABLE +"='" + (won ? TableVariable.IVAR_FLASH_WON : TableVariable.IVAR_FLASH_LOST) +"'");
		
		db.close();
	}
	
	/**
	 * Returns 0 and inserts a rev row at 0 when none exists. In both cases the static rev is
	 * updated.
	 */
	public int getRev() {
		int ret = 0;
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor c = db.query(TableVariable.NAME, new String[]{TableVariable.COL_IVALUE}, TableVariable.COL_VARIABLE + "=?", new String[]{TableVariable.IVAR_REV}, null, null, null);
		if (c!=null) {
			if (c.moveToFirst()) {
				ret = c.getInt(0);
			} else {
				initRev();
			}
			
			c.close();
		}
		db.close();
		rev = ret;
		return ret;
	}

	/**
	 * Only UPDATEs the row, so with no rev row the table is unchanged while the static rev still
	 * takes value.
	 */
	public void setRev(int value) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(TableVariable.COL_IVALUE, value);
		db.update(TableVariable.NAME, cv, TableVariable.COL_VARIABLE + "=?", new String[]{TableVariable.IVAR_REV});
		db.close();
		rev = value;
	}

	/**
	 * Increments and reads back inside one transaction, so the returned value is the
	 * post-increment value from that write. If there is no row, the UPDATE hits nothing, a row at
	 * 0 is inserted and 0 is returned. For example, a stored 4 returns 5.
	 */
	public int incRev() {
		int ret = -1;
		SQLiteDatabase db = this.getWritableDatabase();
		
		db.beginTransaction();
		
		try {
			db.execSQL("UPDATE " + TableVariable.NAME + " SET " + TableVariable.COL_IVALUE + "=" + TableVariable.COL_IVALUE + "+1 WHERE " + TableVariable.COL_VARIABLE + "='" + TableVariable.IVAR_REV + "'");
			Cursor c = db.query(TableVariable.NAME, new String[]{TableVariable.COL_IVALUE}, TableVariable.COL_VARIABLE + "=?", new String[]{TableVariable.IVAR_REV}, null, null, null);
			if (c!=null) {
				if (c.moveToFirst()) {
					ret = c.getInt(0);
				} else {
					initRev();
					ret = 0;
				}

				c.close();
			}
			
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}

		rev = ret;
		return ret;
	}
	
	/**
	 * Does not close the database; getRev and incRev close it right after.
	 */
	private void initRev() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("INSERT INTO " + TableVariable.NAME + " ("+TableVariable.COL_VARIABLE+", "+TableVariable.COL_IVALUE+") VALUES ('" + TableVariable.IVAR_REV + "', 0)" + ";");
	}

	/**
	 * The boolean true is stored as 1. It queues markAsRead with no timestamp, unlike
	 * markMessageUsed, then refreshes the inbox list and the widgets so unread counts follow.
	 */
	public void markMessageRead(int mid, int v) {
		if (mid != -1) {
			SQLiteDatabase db = this.getWritableDatabase();

			ContentValues upval = new ContentValues();
			upval.put(TableMessage.COL_READ, true);
			db.update(TableMessage.NAME, upval, TableMessage.COL_ID + " = ?",
					new String[] { Integer.toString(mid) });

			ContentValues tracetosync = new ContentValues();
			
			JSONObject message = new JSONObject();
			try {
				message.put("mid", mid);
				message.put("v", v);
				message.put("action", "markAsRead");
			} catch (JSONException e) {
			}
			
			tracetosync.put("key", message.toString());
			db.insert("tosync",	null, tracetosync);
			
			db.close();
			
			if (Inbox.mMessageAdapter != null) Inbox.mMessageAdapter.updateCursor(true);
			TelriNorApp.updateWidgets();
		}
	}
	
	/**
	 * Reads both counters in one IN query. A missing row leaves its field at 0, for example won=3
	 * and lost=2 give tot=5.
	 */
	public FlashStats getFlashStats() {
		FlashStats fstat = new FlashStats();
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor c = db.query(TableVariable.NAME, new String[] {TableVariable.COL_VARIABLE, TableVariable.COL_IVALUE}, 
				TableVariable.COL_VARIABLE+" IN ('"+TableVariable.IVAR_FLASH_WON+"', '"+TableVariable.IVAR_FLASH_LOST+"')", null, null, null, null);

		if (c!=null && c.moveToFirst()) {
			do {
				int tosum = 0;
				if (TableVariable.IVAR_FLASH_WON.equals(c.getString(0))) {
					tosum = c.getInt(1); fstat.won = tosum;
				}
				if (TableVariable.IVAR_FLASH_LOST.equals(c.getString(0))) {
					tosum = c.getInt(1); fstat.lost = tosum;
				}
				
				fstat.tot += tosum;
			} while (c.moveToNext());
			c.close();
		}
		db.close();

		return fstat;
	}
	
	/**
	 * The toString of this object is the identity used to find queued subscription entries, in
	 * both removeSubscriptionUpdate and updateSubscription.
	 */
	private JSONObject getSubUpdateObject(int cid) {
		JSONObject subupdate = new JSONObject();

		try {
			subupdate.put("action", "updateSub");
			subupdate.put("cid", cid);
		} catch (Exception e) {
		}

		return subupdate;
	}

	private void removeSubscriptionUpdate(int cid) {
		String key = getSubUpdateObject(cid).toString();
	
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TableToSync.NAME, TableToSync.COL_KEY+"=?", new String[] {key});
		db.close();
	}

	/**
	 * Uses the app-wide helper from TelriNorApp rather than this instance. It keeps at most one
	 * unclaimed updateSub row per cid: toggling on and then off before a sync leaves a single row
	 * with value "false". Rows already claimed by a lock are not touched, so a new row is added
	 * alongside them.
	 */
	public void updateSubscription(int cid, boolean isChecked) {
		SQLiteDatabase db = TelriNorApp.app.getDB().getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(TableC.COL_SUBSCR, isChecked);
		db.update(TableC.NAME, values, TableC.COL_ID + "=?",
				new String[] { Integer.toString(cid) });

		boolean insertRecord = true;
		
		JSONObject subupdate = getSubUpdateObject(cid);

		Cursor c = db.query(TableToSync.NAME, new String[] {TableToSync.COL_ID, TableToSync.COL_VALUE}, 
				TableToSync.COL_KEY + "=? AND "+TableToSync.COL_LOCK+" IS NULL", new String[] {subupdate.toString()}, null, null, null);
		
		if (c!=null && c.moveToFirst()) {
			// Writes only when the stored value differs from the new one.
			if (!Boolean.toString(isChecked).equals(c.getString(1))) {
				values.clear();
				values.put(TableToSync.COL_VALUE, Boolean.toString(isChecked));
				
				db.update(TableToSync.NAME, values, TableToSync.COL_ID + "=?", new String[] { c.getString(0) });
			}
			insertRecord = false;
		}
		if (c != null)
			c.close();

		if (insertRecord) {
			values.clear();
			values.put(TableToSync.COL_KEY, subupdate.toString());
			values.put(TableToSync.COL_VALUE, Boolean.toString(isChecked));	//The string "true" if subscribing, "false" if unsubscribing.
			db.insert(TableToSync.NAME, null, values);
		}
	
		db.close();
	}
	
	
	/**
	 * A LIMIT 1 presence check that also counts rows currently claimed by a lock. The database is
	 * left open.
	 */
	public boolean hasPendingUpdates() {
		boolean ret = false;
		
		SQLiteDatabase db = this.getWritableDatabase();
		
		Cursor c = db.query(TableToSync.NAME,
				new String[]{TableToSync.COL_KEY, TableToSync.COL_VALUE},
				null,
				null, null, null, null, "1");
		
		if (c!=null) {
			if (c.moveToFirst()) {
				ret = true;
			}
			
			c.close();
		}

		return ret;
	}
	
	/**
	 * The UPDATE has no WHERE clause, so it relocks every row with randLock, including rows
	 * claimed by an earlier call. It then reads them in insertion order. A non-empty value is
	 * added as "value". A key that fails to parse is skipped but stays locked, so
	 * deletePendingUpdates removes it too.
	 */
	public JSONArray getPendingUpdates(int randLock) {
		JSONArray ret = new JSONArray();
		
		SQLiteDatabase db = this.getWritableDatabase();

		//Use the randLock to mask off the subset of update to send.
		ContentValues cv = new ContentValues();
		cv.put(TableToSync.COL_LOCK, randLock);
		db.update(TableToSync.NAME, cv, null, null);
		
		Cursor c = db.query(TableToSync.NAME,
				new String[]{TableToSync.COL_KEY, TableToSync.COL_VALUE},
				TableToSync.COL_LOCK+"=?",
				new String[]{Integer.toString(randLock)}, null, null, TableToSync.COL_ID+" ASC");
		
		if (c!=null) {
			if (c.moveToFirst()) {
				do {
					try {
						JSONObject tempobj = new JSONObject(c.getString(0));
						
						if (!c.isNull(1) && !"".equals(c.getString(1))) {
							tempobj.put("value", c.getString(1));
						}
						ret.put(tempobj);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} while (c.moveToNext());
			}
			c.close();
		}
		
		db.close();

		return ret;
	}
	
	/**
	 * Sets lock back to NULL for this lock's rows so the next getPendingUpdates sends them again.
	 */
	public void releasePendingUpdates(int randLock) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues cv = new ContentValues();
		cv.putNull(TableToSync.COL_LOCK);

		db.update(TableToSync.NAME, cv, TableToSync.COL_LOCK+"=?", new String[]{Integer.toString(randLock)});
		db.close();
	}
	
	/**
	 * Removes exactly the rows claimed by randLock; rows queued after the claim have a NULL lock
	 * and survive.
	 */
	public void deletePendingUpdates(int randLock) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TableToSync.NAME, TableToSync.COL_LOCK+"=?", new String[]{Integer.toString(randLock)});
		db.close();
	}
	
	/**
	 * Stamps used with the current time. getMessages hides the message 60 seconds later, and
	 * firstTO caps at used+60.
	 */
	public void burnMessage(MessageRepr mMessage) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(TableMessage.COL_USED, (int)(System.currentTimeMillis()/1000L));

		db.update(TableMessage.NAME, values, TableMessage.COL_ID + "=?",
				new String[] { Integer.toString(mMessage.id) });

		db.close();
	}
	
	/**
	 * Counts unread, unexpired messages without the redeemed or used windows or the join that
	 * getMessages applies, so the two can differ. Returns -1 only if the cursor is null.
	 */
	public int getUnreadCount() {
		int ret = -1;
		SQLiteDatabase db = this.getWritableDatabase();
		String now = Long.toString(System.currentTimeMillis() / 1000L);

		Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + TableMessage.NAME
				+ " WHERE (" + TableMessage.COL_READ + " = 0 OR "
				+ TableMessage.COL_READ + " IS NULL) AND ("+TableMessage.NAME+"."+TableMessage.COL_TTL+"+"+TableMessage.NAME+"."+TableMessage.COL_RECVDATE+" - 1) > "+ now, null);

		if (c!=null) {
			c.moveToFirst();
			ret = c.getInt(0);
			c.close();
		}
		db.close();
		return ret;
	}
}
