/*
 * Shows one list row per point of sale held as a JSONObject, with client name, POS name, a
 * distance from the current location and a logo. The caller supplies rows through setPOSList and
 * the location through setWhereAmI; both trigger a redraw. getView reads fields from the row's
 * JSON, and the logo is fetched through ImageManager with the row's "logohash" as cache key.
 * Recycled rows keep a ViewRefHolder in their tag so the child views are looked up only once.
 */
package com.telrinor.android.fnw.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.telrinor.android.fnw.R;
import com.telrinor.android.fnw.services.LocationService;
import com.telrinor.android.fnw.tools.Geo;
import com.telrinor.android.fnw.tools.ImageManager;
import com.telrinor.android.fnw.tools.OnBitmapLoadListener;

import java.util.ArrayList;

import org.json.JSONObject;

public class POSOfClientAdapter extends BaseAdapter implements ListAdapter
{
  public static final String TAG = POSOfClientAdapter.class.getName();

  /**
   * Null until setPOSList is called; getCount then reports 0.
   */
  ArrayList<JSONObject> poslist = null ;
  SparseArray <String[]>giftlist = null ;
  Context mContext = null;
  private LayoutInflater mInflater = null ;
  /**
   * Read from LocationService at construction; null shows "?" as the distance.
   */
  private Location whereAmI=null ; 
      
  
  @Override
  public boolean hasStableIds() {
          // Ids come from each row's "posid", so they stay tied to the data rather than the
          // position.
          return true ;
  }

  /** mandatory**/    
  @Override
  public int getCount() {
          return poslist == null ? 0 : poslist.size() ;
  }
  /** my function **/    
  @Override
  public Object getItem(int position){
          return poslist.get(position );
  }
  /** mandatory for store id for refreshlist, but would be great if return pos -_- **/    
  @Override
  public long getItemId(int position) {
          // A row without "posid" gets id 0.
          return poslist == null ? 0l : poslist.get(position).optLong("posid", 0) ;
  }
  

  @Override
  public View  getView(final int position, View convertView, ViewGroup parent)
  {
	  if (convertView == null) {
			// ViewHolder Object pattern to avoid findViewById on each getView
	      convertView = mInflater.inflate(R.layout.row_message_std_table_logo_pos, parent, false);
	      ViewRefHolder vholder = new ViewRefHolder();
	      vholder.line1 = (TextView) convertView.findViewById(R.id.line1);
	      vholder.linepos = (TextView) convertView.findViewById(R.id.linepos);
	      vholder.lineoffers = (TextView) convertView.findViewById(R.id.lineoffers);
	      vholder.logo = (ImageView) convertView.findViewById(R.id.logo);
	      vholder.distance = (TextView) convertView.findViewById(R.id.distance) ;
	      convertView.setTag(vholder);
	}
	final ViewRefHolder fvholder = (ViewRefHolder) convertView.getTag();
	JSONObject pos = poslist.get(position);
	      
	fvholder.line1.setText(Html.fromHtml( String.format("<b>%s</b>", 
	                          pos.optString("client"))));
	fvholder.linepos.setText(pos.optString("posname"));
  
	// The distance is Geo.fastGeoDist divided by 1000, with a missing lat or long read as 0.
	if(whereAmI !=null){
		double dist = Geo.fastGeoDist(whereAmI.getLatitude(), whereAmI.getLongitude(), 
				                               pos.optDouble("lat", 0), pos.optDouble("long", 0)) / 1000.0 ;
		// Decimals shrink as distance grows: 0.5 gives "0.50", 3.27 gives "3.3", 12.6 gives "13".
		String fmt = "%.0f" ;
		if (dist < 1.0) fmt = "%.2f" ;
		else if (dist < 10.0) fmt = "%.1f" ;
		fvholder.distance.setText(String.format(fmt, dist)) ;
	}
	else{
		fvholder.distance.setText("?") ;
	}
	
	fvholder.lineoffers.setText("");
	
	fvholder.lineoffers.setEllipsize(TextUtils.TruncateAt.END);
	final String hash = pos.optString("logohash") ;
	// The hash is stored on the ImageView so a late callback can tell whether the view still
	// belongs to this row.
	fvholder.logo.setTag(R.id.tag_hash, hash);
	// Using hash string as a cache key.
	if(hash!=null){
	       
		ImageManager.getInstance().getLogo(hash, new OnBitmapLoadListener() {
			@Override
			public void onBitmapLoaded(Bitmap bitmap){
			      
				// A recycled view may now carry another row's hash; then the placeholder is shown
				// instead of this bitmap.
				if (hash.equals(fvholder.logo.getTag(R.id.tag_hash))) {
					fvholder.logo.setImageBitmap(bitmap);
				} else {
					fvholder.logo.setImageResource(R.drawable.empty);
				}
				notifyDataSetChanged();
			}
	                                 
			@Override
			public void onBitmapIsLoading() {
				// Shows the placeholder while the logo is loading, so a recycled row never shows
				// the previous row's logo.
				fvholder.logo.setImageResource(R.drawable.empty);
			}
		}, mContext);
	}   
	return convertView;
  }
  
  
  
  @Override
  public int getViewTypeCount() {
          return 2 ;
  }
  
  @Override
  public int getItemViewType(int position) {
    return 1 ;
  }
  
  static class ViewRefHolder {
          TextView line1;
          TextView linepos;
          TextView lineoffers;
          ImageView logo ;
          TextView distance ;
  }
    
  /** myfunc (constructor) **/
  public POSOfClientAdapter( Context context, LayoutInflater li)
  {
	  super();
	  mContext = context ;
	  mInflater = li ;
	  // Takes whatever location LocationService has at creation; later fixes arrive through
	  // setWhereAmI.
	  whereAmI = LocationService.getLocation() ;
  }
  
  /** function **/    
  public void setWhereAmI(Location l){
  	whereAmI = l ;
  	// Redraws so every distance is recomputed from the new location.
  	this.notifyDataSetChanged() ;
  }
  
  public void setPOSList(ArrayList<JSONObject> poslist){
  	this.poslist = poslist ;
  	// The list is stored as given, not copied, so later changes to it show after the next redraw.
  	this.notifyDataSetChanged();
  }
  
}
