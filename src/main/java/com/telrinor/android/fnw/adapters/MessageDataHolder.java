/*
 * Copies every row of a message cursor into parallel arrays indexed by list position, closes the
 * cursor, and then serves per-position getters, counts and a MessageRepr copy of one row. While
 * copying, it records the earliest expiry time (recvdate+ttl) that is still in the future, which
 * hasToUpdate compares with the clock. The cursor is consumed and closed by the constructor, so
 * the caller must not use it afterwards. All times are handled as seconds since the epoch in int
 * fields.
 */
package com.telrinor.android.fnw.adapters;

import android.database.Cursor;

import com.telrinor.android.fnw.tools.Log;

public class MessageDataHolder {

    private static final String TAG = MessageDataHolder.class.getName();

    private int size;
    private int ids[];
    private int vs[];
    private String prizes[];
    private String cnames[];
    private int cids[];
    private int redeemeds[];
    private boolean reads[];
    private int types[];
    private int recvdates[];
    private int ttls[];
    private int used[];
    private String scratch[];
    private String logo[];

    /**
     * Earliest future expiry among the rows; it stays at Integer.MAX_VALUE when no row expires
     * after load time.
     */
    private int soonerTimeout=Integer.MAX_VALUE;

    public MessageDataHolder(Cursor c) {
        size = c.getCount();
        ids = new int[size];
        vs = new int[size];
        prizes = new String[size];
        cnames = new String[size];
        cids = new int[size];
        redeemeds = new int[size];
        reads = new boolean[size];
        types = new int[size];
        recvdates = new int[size];
        ttls = new int[size];
        used = new int[size];
        scratch = new String[size];
        logo = new String[size];

        // Column indexes are resolved once by name rather than for every row.
        int colId=c.getColumnIndex("_id");
        int colV=c.getColumnIndex("v");
        int colPrize=c.getColumnIndex("prize");
        int colCName=c.getColumnIndex("name");
        int colCID=c.getColumnIndex("cid");
        int colRedeemed=c.getColumnIndex("redeemed");
        int colRead=c.getColumnIndex("read");
        int colType=c.getColumnIndex("type");
        int colRecvdate=c.getColumnIndex("recvdate");
        int colTTL=c.getColumnIndex("ttl");
        int colUsed=c.getColumnIndex("used");
        int colScratch=c.getColumnIndex("customscratch");
        int colLogo=c.getColumnIndex("icon");

        soonerTimeout = Integer.MAX_VALUE;
        int cts=(int)(System.currentTimeMillis()/1000);

        // The row count comes from getCount, and moveToFirst positions the cursor before the loop
        // advances it once per row.
        c.moveToFirst();
        for(int i=0;i<size;i++) {
            ids[i] = c.getInt(colId);
            vs[i] = c.getInt(colV);
            prizes[i] = c.getString(colPrize);
            cnames[i] = c.getString(colCName);
            cids[i] = c.getInt(colCID);
            redeemeds[i] = c.getInt(colRedeemed);
            reads[i] = c.getInt(colRead) != 0;
            types[i] = c.getInt(colType);
            recvdates[i] = c.getInt(colRecvdate);
            ttls[i] = c.getInt(colTTL);
            used[i] = c.getInt(colUsed);

            // Only expiries later than load time are considered. For example, with recvdate 1000,
            // ttl 500 and cts 1200, the value 1500 qualifies, while 1100 would be skipped.
            if(recvdates[i]+ttls[i]>cts)
                soonerTimeout=Math.min(soonerTimeout, recvdates[i]+ttls[i]);

            scratch[i] = c.getString(colScratch);
            logo[i] = c.getString(colLogo);
            c.moveToNext();
        }
        c.close();
        Log.d(TAG, String.format("SoonerTimeout: %d, CTS: %d, delta: %d", soonerTimeout, cts, soonerTimeout-cts));
    }
    
    public boolean hasToUpdate() {
    	// True once the clock is at least two seconds past the earliest recorded expiry; with
    	// soonerTimeout 1500 it becomes true at 1502. It is never true when no expiry was
    	// recorded.
    	return soonerTimeout!=Integer.MAX_VALUE && soonerTimeout+1<System.currentTimeMillis()/1000;
    }

    public int getSize() { return size; }

    /**
     * Counts messages that are unread or carry a non-empty prize and that expire within 48 hours
     * or already have. For example, an expiry 100000 s away gives 100000-172800 < 0, so the
     * message is counted.
     */
    public int get48hCount() {
    	int c=0;
    	int cts=(int)(System.currentTimeMillis()/1000);
    	for(int i=0; i<recvdates.length; i++) {
    		if((!reads[i] || (prizes[i]!=null && !"".equals(prizes[i]))) && recvdates[i]+ttls[i]-172800<cts) c++;
    	}
    	return c;
    }

    /**
     * Same unread-or-prized test as get48hCount, without the time limit.
     */
    public int getCountGift() {
    	int c=0;
    	for(int i=0; i<prizes.length; i++) {
    		if(!reads[i] || (prizes[i]!=null && !"".equals(prizes[i]))) c++;
    	}
    	return c;
    }

    public int getID(int pos) { return ids[pos]; }
    public int getV(int pos) { return vs[pos]; }
    public String getPrize(int pos) { return prizes[pos]; }
    public String getCName(int pos) { return cnames[pos]; }
    public int getCID(int pos) { return cids[pos]; }
    public int getType(int pos) { return types[pos]; }
    public int getRedeemed(int pos) { return redeemeds[pos]; }
    public boolean getRead(int pos) { return reads[pos]; }
    public int getRecvdate(int pos) { return recvdates[pos]; }
    public int getTTL(int pos) { return ttls[pos]; }
    public int getUsed(int pos) { return used[pos]; }
    public String getScratch(int pos) { return scratch[pos]; }
    public String getLogo(int pos) { return logo[pos]; }

    /**
     * Flat copy of one row, with one field per array.
     */
    public static class MessageRepr {
        public int id;
        public int v;
        public String prize;
        public String cname;
        public int cid;
        public int redeemed;
        public boolean read;
        public int type;
        public int recvdate;
        public int ttl;
        public int used;
        public String scratch;
        public String logo;
    }

    /**
     * Builds a new object on each call, so changes to it do not touch the arrays.
     */
    public MessageRepr getObjectRepr(int position) {
        MessageRepr ret=new MessageRepr();
        ret.id=ids[position];
        ret.v=vs[position];
        ret.prize=prizes[position];
        ret.cname=cnames[position];
        ret.cid=cids[position];
        ret.redeemed=redeemeds[position];
        ret.read=reads[position];
        ret.type=types[position];
        ret.recvdate=recvdates[position];
        ret.ttl=ttls[position];
        ret.used=used[position];
        ret.scratch=scratch[position];
        ret.logo=logo[position];
        return ret;
    }
}
