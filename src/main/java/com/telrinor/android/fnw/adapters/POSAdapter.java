/*
 * Lists points of sale, held as JSON objects by the POSCacher singleton, showing the client, the
 * point name, the distance from the last known location, the cached gift lines for the client and
 * a logo loaded asynchronously. The constructor takes the cached list and starts a GET_PROXPOS
 * server query when there is no list or the cacher reports stale points or gifts. The response
 * handler stores the points and gifts in the cacher, sorts the points by distance, saves them and
 * redraws the list. setLocation changes the reference point for distances and may also start a
 * query. Only one query is in flight at a time.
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
import com.telrinor.android.fnw.tools.API;
import com.telrinor.android.fnw.tools.AsyncHttpQuery;
import com.telrinor.android.fnw.tools.CallResponse;
import com.telrinor.android.fnw.tools.Geo;
import com.telrinor.android.fnw.tools.HttpCallback;
import com.telrinor.android.fnw.tools.ImageManager;
import com.telrinor.android.fnw.tools.Log;
import com.telrinor.android.fnw.tools.OnBitmapLoadListener;
import com.telrinor.android.fnw.tools.POSCacher;
import com.telrinor.android.fnw.tools.POSListDistanceSorter;
import com.telrinor.android.fnw.tools.StringTools;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public class POSAdapter   extends BaseAdapter implements ListAdapter {

    public static final String TAG=POSAdapter.class.getName();

    ArrayList<JSONObject> poslist=null;
    SparseArray<String[]> giftlist=null;
    Context mContext=null;
    /**
     * Pending server query; non-null from creation until its response arrives.
     */
    private AsyncHttpQuery getPlaces=null;


    private LayoutInflater mInflater=null;
    /**
     * Reference point for the distance column; while it is null, rows show "?".
     */
    private Location whereAmI=null;

    private POSCacher cacher=null;

    public POSAdapter(Context parent, LayoutInflater li) {
        mContext=parent;
        mInflater=li;

        whereAmI=LocationService.getLocation();

        cacher=POSCacher.getInstance();

        loadPosList();
    }

    /**
     * Distances are recomputed on the redraw, and a refresh is requested only when the cacher
     * flags the point list.
     */
    public void setLocation(Location l) {
        whereAmI=l;
        if(cacher.hasPosListToBerefreshed()) callForRefresh();
        notifyDataSetChanged();
    }

    private void loadPosList() {
        poslist=cacher.getPosList();
        // A refresh is requested when there is no cached list, or when either the points or the
        // gifts are stale.
        if(poslist==null || cacher.hasPosListToBerefreshed() || cacher.hasGiftListToBeRefreshed()) callForRefresh();
    }

    @SuppressWarnings("unchecked")
    private void callForRefresh() {
        // A query still in flight is not repeated; getPlaces is cleared once its answer is back.
        if(getPlaces==null) {
            JSONObject payload=API.getBasicPayload(true);
            try {payload.put("action", "GET_PROXPOS");} catch(JSONException je) {}
            getPlaces=new AsyncHttpQuery(payload, new HttpCallback() {

                @Override
                public void finishBackground(CallResponse c) {
                }

                @Override
                public void onResponse(CallResponse c) {
                    getPlaces=null;
                    // Transport errors return before the try, so no redraw happens. A non-"ok"
                    // status returns inside it, so the finally block still redraws. In both cases
                    // getPlaces is already cleared, so a later call can query again.
                    if(c.error!=null) return;

                    try {
                        if(!"ok".equals(c.response.optString("status", ""))) return;

                        // The timestamp and geolocation passed to the cacher are read back from
                        // the request payload carried in the response.
                        cacher.parsePosList(
                            c.response.getJSONArray("points"), 
                            c.payload.getLong("termts"), 
                            c.payload.getJSONObject("geoloc")
                        );
                        poslist = cacher.getPosList();
                        Collections.sort(poslist, new POSListDistanceSorter());

                        cacher.parseGiftList(
                            c.response.optJSONObject("gifts"), 
                            c.payload.getLong("termts")
                        );
                        giftlist = cacher.getGiftLists();
                        
                        // The cache is saved only after both the points and the gifts have parsed
                        // without an exception.
                        cacher.save();
                    } catch (Exception e) {
                        Log.d(TAG, "Error while parsing POSList response", e);
                    } finally {
                        // Runs on success, on a parse exception and on a non-ok status, so the
                        // list always reflects the current poslist.
                        POSAdapter.this.notifyDataSetChanged();
                    }
                }

            });
            getPlaces.execute();
        }

    }

    public boolean hasStableIds() {return true;}
    @Override
    public int getCount() {
        return poslist==null ? 0 : poslist.size();
    }

    @Override
    public Object getItem(int position) {
        return poslist.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Rows whose JSON lacks "posid" all get id 0.
        return poslist==null ? 0 : poslist.get(position).optLong("posid",0);
    }

    static class ViewRefHolder {
        TextView line1;
        TextView linepos;
        TextView lineoffers;
        TextView distance;
        ImageView logo;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewRefHolder fvholder;

        // View Holder Pattern implementation (reduces the Cached Icon Views memory footprint)
        if(convertView == null) {
            convertView=mInflater.inflate(R.layout.row_message_std_table_logo_pos, parent, false);
            fvholder=new ViewRefHolder();
            fvholder.line1=(TextView)convertView.findViewById(R.id.line1);
            fvholder.linepos=(TextView)convertView.findViewById(R.id.linepos);
            fvholder.lineoffers=(TextView)convertView.findViewById(R.id.lineoffers);
            fvholder.logo=(ImageView)convertView.findViewById(R.id.logo);
            fvholder.distance=(TextView)convertView.findViewById(R.id.distance);

            convertView.setTag(fvholder);
        } else {
            fvholder = (ViewRefHolder) convertView.getTag();
        }

        JSONObject pos=poslist.get(position);
        fvholder.line1.setText(Html.fromHtml(String.format("<b>%s</b>", pos.optString("client"))));
        fvholder.linepos.setText(pos.optString("posname"));
        if(whereAmI!=null) {
            // Missing coordinates default to 0. The result of Geo.fastGeoDist is divided by 1000,
            // and precision drops as the value grows: 0.345 shows "0.35", 3.456 shows "3.5" and
            // 12.7 shows "13".
            double dist=Geo.fastGeoDist(whereAmI.getLatitude(), whereAmI.getLongitude(),
                    pos.optDouble("lat", 0), pos.optDouble("long", 0))/1000;
            String fmt="%.0f";
            if(dist<1) fmt="%.2f";
            else if(dist<10) fmt="%.1f";
            fvholder.distance.setText(String.format(fmt, dist));
        } else fvholder.distance.setText("?");

        // Gifts are looked up by the client id "cid". Each one is prefixed with " - " on its own
        // line, and text that does not fit is cut with an ellipsis at the end.
        String[] gifts=cacher.getGiftList(pos.optInt("cid"));
        if(gifts==null) fvholder.lineoffers.setText("");
        else fvholder.lineoffers.setText(" - "+StringTools.join(gifts, "\n - ", 2));
        fvholder.lineoffers.setEllipsize(TextUtils.TruncateAt.END);

        String hash = pos.optString("logohash");
        // Tags the logo with its hash so a late callback from a recycled row shows the empty image
        // instead of another point's logo.
        fvholder.logo.setTag(R.id.tag_hash,hash);
        if(hash!=null) ImageManager.getInstance().getLogo(hash, new OnBitmapLoadListener() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap) {
                        if (hash.equals(fvholder.logo.getTag(R.id.tag_hash)))
                            fvholder.logo.setImageBitmap(bitmap);
                        else fvholder.logo.setImageResource(R.drawable.empty);
                        POSAdapter.this.notifyDataSetChanged();
                    }

                    @Override
                    public void onBitmapIsLoading() {
                        fvholder.logo.setImageResource(R.drawable.empty);
                    }
                }, mContext
        );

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


}
