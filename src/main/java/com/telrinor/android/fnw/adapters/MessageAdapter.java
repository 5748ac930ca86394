/*
 * Feeds a list view with messages read from the main database into a MessageDataHolder snapshot,
 * rebuilding that snapshot only when DBMain.rev differs from the last loaded revision or a reload
 * is forced. Each row shows a countdown from calcTimeDelta, a headline chosen by message type and
 * read state, a name, and a logo fetched asynchronously through ImageManager. When a row's
 * countdown has run out during rendering, getView forces a reload before drawing it. update()
 * reloads when the holder reports a passed deadline, and otherwise only redraws rows and refreshes
 * widgets. The count getters return zero while nothing has been loaded.
 */
package com.telrinor.android.fnw.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.telrinor.android.fnw.CustomViews.MyFontTextArea;
import com.telrinor.android.fnw.TelriNorApp;
import com.telrinor.android.fnw.R;
import com.telrinor.android.fnw.databases.DBMain;
import com.telrinor.android.fnw.tools.ImageManager;
import com.telrinor.android.fnw.tools.Log;
import com.telrinor.android.fnw.tools.OnBitmapLoadListener;

public class MessageAdapter   extends BaseAdapter implements ListAdapter {

	public static final String TAG=MessageAdapter.class.getName(); 
	
	MessageDataHolder messageHolder=null;
    Context mContext=null;
    
    /**
     * Revision of DBMain that the current snapshot was built from; -1 means no load has been
     * attempted yet.
     */
    private int lastRev=-1;
    
    private String lostString=null;
    
    private LayoutInflater mInflater=null;
    
    
    /**
     * The first snapshot is loaded here, so getCount is meaningful as soon as the adapter exists.
     */
    public MessageAdapter(Context parent, LayoutInflater li) {
        mContext=parent;
        mInflater=li;
    	updateCursor();
    	lostString=mContext.getString(R.string.lost_norm);
    	res=mContext.getResources();
    }
    
    public void updateCursor() { updateCursor(false); }
    /**
     * Widgets are refreshed on every call, even when the snapshot is kept. On SQLiteException the
     * database file is deleted and the previous holder stays in place, which is null on the first
     * load.
     */
    public void updateCursor(boolean force) {
    	Log.d(TAG, "Updating cursor");
    	TelriNorApp.updateWidgets();
    	if(lastRev==-1 || lastRev != DBMain.rev || force) {
    		try {
    		    messageHolder = new MessageDataHolder(TelriNorApp.app.getDB().getMessages());
                notifyDataSetChanged();
    		}catch(SQLiteException e) {
    			TelriNorApp.app.deleteDatabase("main.db");
    		}
    	}
    	// Recorded even after a failed load, so a later unforced call with the same revision does
    	// not retry.
    	lastRev = DBMain.rev;
    	if (messageHolder != null)
    		Log.d(TAG, String.format("DBStatus: rev:%d\tsize:%d\tcount:%d\t48hcount:%d\t", 
    				DBMain.rev,messageHolder.getSize(),messageHolder.getCountGift(),messageHolder.get48hCount()));
    }

    public boolean hasStableIds() {return true;}
    @Override
    public int getCount() {
    	return messageHolder==null ? 0 : messageHolder.getSize(); 
    }

    public int getCountGift() { return  messageHolder == null ? 0 : messageHolder.getCountGift(); }
    public int getCount48h() { return messageHolder==null ? 0 : messageHolder.get48hCount(); }

    @Override
    public Object getItem(int position) {
    	return messageHolder.getObjectRepr(position);
    }

    @Override
    public long getItemId(int position) {
    	// Returns 0 when nothing is loaded or the position is past the end, instead of indexing
    	// the arrays.
    	return messageHolder == null || messageHolder.getSize()==0 || messageHolder.getSize()<=position ? 0 : messageHolder.getID(position);
    }

    /**
     * Seconds left for a row. A used message gets 59 s after its used time. An unredeemed one runs
     * to recvdate+ttl. A redeemed one takes the earlier of that and redeemed+1800; for example,
     * redeemed 1000 s ago with 5000 s of TTL left gives min(5000, 800) = 800.
     */
    private long calcTimeDelta(int position) {
    	
    	return 
    		messageHolder.getUsed(position)!=0
    		 ? messageHolder.getUsed(position)+59-(System.currentTimeMillis()/1000)
    	    : (messageHolder.getRedeemed(position)==0
    			 ? messageHolder.getRecvdate(position)+messageHolder.getTTL(position)-(System.currentTimeMillis()/1000)
    			 : Math.min(
    	   	    		(messageHolder.getRecvdate(position)+messageHolder.getTTL(position)-(System.currentTimeMillis()/1000)), 
    	   	    		(messageHolder.getRedeemed(position)+1800-(System.currentTimeMillis()/1000))
    			   ));
    } 
    
    private Resources res=null;
    
    /**
     * Keeps the row's child views, looked up once per inflated row, so recycled rows skip
     * findViewById.
     */
    static class ViewRefHolder {
        TextView line1;
        TextView line2;
        TextView timeunit;
        TextView time;
        TextView leftblock;
        ImageView logo;
        MyFontTextArea icon;
    }
    
    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
    	final ViewRefHolder fvholder;
    	
        long timeDelta;
        String timeunit;
    	
    	// View Holder Pattern implementation (reduces the Cached Icon Views memory footprint)
        if(convertView == null) {
            convertView=mInflater.inflate(R.layout.row_message_std_table_logo_inbox, parent, false);
            fvholder=new ViewRefHolder();
            fvholder.line1=(TextView)convertView.findViewById(R.id.line1);
            fvholder.line2=(TextView)convertView.findViewById(R.id.line2);
            fvholder.logo=(ImageView)convertView.findViewById(R.id.logo);
            fvholder.time=(TextView)convertView.findViewById(R.id.time);
            fvholder.timeunit=(TextView)convertView.findViewById(R.id.timeunit);
            
            convertView.setTag(fvholder);
        } else {
            fvholder = (ViewRefHolder) convertView.getTag();
        }
    	
        // Expired entry: reload the messages before rendering
        if(calcTimeDelta(position)<1) {
        	updateCursor(true);
        	if(messageHolder.getSize() <= position) return convertView;
        	else timeDelta=calcTimeDelta(position);
        }

        timeDelta=calcTimeDelta(position);

        timeunit=mContext.getString(R.string.seconds);
        int time;
        // Picks the largest fitting unit: 45 s shows 45 seconds, 150 s shows 2 minutes, 7200 s
        // shows 2 with the hour plural, and 90000 s shows 1 with the day plural.
        if(timeDelta<60) time=(int)timeDelta;
        else if(timeDelta < 3600) { time=(int)(timeDelta/60); timeunit=mContext.getString(R.string.minutes); }
        else if(timeDelta < 86400) { time=(int)(timeDelta/3600); timeunit=res.getQuantityString(R.plurals.hour,time); } 
        else { time=(int)(timeDelta/86400); timeunit=res.getQuantityString(R.plurals.day,time); }

        // More than 48 hours left (172800 s) gets the blue unit box; anything else gets red.
        if(timeDelta>172800)
         fvholder.timeunit.setBackgroundResource(R.drawable.background_timebox_unit_blue);
        else
         fvholder.timeunit.setBackgroundResource(R.drawable.background_timebox_unit_red);
        
        fvholder.time.setText(Integer.toString(time));
        fvholder.timeunit.setText(timeunit);

        String prize=messageHolder.getPrize(position);

		int textId = 0;
		if(messageHolder.getType(position)==DBMain.MessageType.FIDELITY.getValue()) {
        	textId=R.string.unread_message_fidelity;
		} else if(messageHolder.getType(position)==DBMain.MessageType.FLASHRES.getValue()) {
			textId=R.string.unread_message_flash;
		} else if(messageHolder.getType(position)==DBMain.MessageType.CAMPAIGN.getValue()) {
			textId=R.string.unread_message;
		} else if(messageHolder.getType(position)==DBMain.MessageType.BIRTHDAY.getValue()) {
			textId=R.string.unread_message_birthday;
		}

        // Unread rows show a bold, type-specific teaser. Read rows show the prize, or the lost
        // text when the prize is null.
        if(!messageHolder.getRead(position)) {
			fvholder.line1.setTextAppearance(mContext, R.style.boldText);
			fvholder.line1.setText(Html.fromHtml(mContext.getString(textId)));
		} else {
			fvholder.line1.setTextAppearance(mContext, R.style.normalText);
            fvholder.line1.setText(Html.fromHtml(String.format("%s",   prize==null ? lostString : prize)));
		}
		// Redeemed messages are greyed out, and the colour is reset to black because rows are
		// recycled.
		if (messageHolder.getRedeemed(position) != 0) fvholder.line1.setTextColor(Color.LTGRAY);
		else fvholder.line1.setTextColor(Color.BLACK);

		fvholder.line2.setText(messageHolder.getCName(position));

		String hash = messageHolder.getLogo(position);
		// Tags the logo with its hash so a late bitmap callback can tell whether this recycled
		// view still shows the same message.
		fvholder.logo.setTag(R.id.tag_hash,hash);
		if(hash==null || "".equals(hash)) {
			fvholder.logo.setImageResource(R.drawable.empty);
		} else {
			ImageManager.getInstance().getLogo(hash, new OnBitmapLoadListener() {
				@Override
				public void onBitmapLoaded(Bitmap bitmap) {
					if(hash.equals(fvholder.logo.getTag(R.id.tag_hash)))
						fvholder.logo.setImageBitmap(bitmap);
					else fvholder.logo.setImageResource(R.drawable.empty);
					// Redraws the list once the bitmap arrives.
					notifyDataSetChanged();
				}

				@Override
				public void onBitmapIsLoading() {
					fvholder.logo.setImageResource(R.drawable.empty);
				}
			},mContext);
        }
        return convertView;
    }

	@Override 	
  	public int getViewTypeCount() {  		
		// Two view types are declared, but every row reports type 1, so all rows share one
		// recycling pool.
		return 2;  	
	} 	
	@Override 	
	public int getItemViewType(int position) {		
		return 1;	 	
	}

	/**
	 * Uses the holder's earliest-expiry check to choose between a full forced reload and a plain
	 * redraw.
	 */
	public void update() {
		if(messageHolder.hasToUpdate())
			updateCursor(true);
		else { notifyDataSetChanged(); TelriNorApp.updateWidgets(); }
	}
    
}
