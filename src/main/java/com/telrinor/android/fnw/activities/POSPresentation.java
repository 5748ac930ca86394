/*
 * Shows one point of sale, chosen by the "posid" and "cid" extras. It displays the name, address,
 * phone and coordinates as text, puts a red marker on an embedded map, and has a button that
 * starts navigation in Google Maps. The record is a JSONObject taken from POSCacher, first by id
 * and then from the list for that cid; if neither lookup returns one, the activity closes. Each
 * activity lifecycle callback is passed on to the MapView. The marker setup runs once a GoogleMap
 * is obtained and is tried again on each resume while none is available.
 */
package com.telrinor.android.fnw.activities;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.telrinor.android.fnw.R;
import com.telrinor.android.fnw.tools.POSCacher;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Locale;

import org.json.JSONObject;

public class POSPresentation extends BaseActivity {
	public static final String TAG = POSPresentation.class.toString();
	private Circle userCircle;
	private Marker userPos;
	private GoogleMap mMap;
	private MapView mMapView;
	private JSONObject pos;
	private LatLng poslatlng=null;
	private String postitle=null;
	/**
	 * Both ids stay -1 until onCreate reads them from the intent extras.
	 */
	private int cid = -1, posid = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.WithTitleBarTheme);
		setContentView(R.layout.activity_pospresentation);
		initBottombutton();
		Bundle extra = getIntent().getExtras();
		posid = extra.getInt("posid");
		cid = extra.getInt("cid");
		pos = POSCacher.getInstance().getPOS(posid);
		
		ab.show();
		ab.setDisplayHomeAsUpEnabled(true);
		
		if (pos == null)
		{
			// Fallback lookup in the per-cid list when the direct lookup by id found nothing.
			pos = POSCacher.getInstance().getPOSFromPOSList(cid, posid);
			if (pos == null)
			{
				// With no record nothing can be shown. Finishing inside onCreate goes straight to
				// onDestroy, so mMapView is never assigned.
				finish();
				return;
			}
		}
		
		// mMap stays null if getMap returns null here, and onResume calls this again.
		setUpMapIfNeeded();

		mMapView = (MapView) findViewById(R.id.map);
		// The MapView needs the saved state, so its own onCreate must run before its other
		// lifecycle forwards below.
		mMapView.onCreate(savedInstanceState);
		// Needs to call MapsInitializer before doing any CameraUpdateFactory calls
        try {
            MapsInitializer.initialize(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        TextView tvaddress = (TextView)findViewById(R.id.address);
        tvaddress.setMovementMethod(LinkMovementMethod.getInstance());

        String address = pos.optString("address");
        
        // The link query joins address, zip and city with newlines turned into spaces, URL-encoded,
        // while the visible text keeps the breaks as <br/>. "1 rue A\nBât B", "75001", "Paris" gives
        // q=1%20rue%20A%20B%C3%A2t%20B%2C%2075001%20Paris.
        tvaddress.setText(Html.fromHtml(String.format("<a href=\"http://maps.google.com/?q=%s\">%s</a>", 
        		Uri.encode((address+", "+pos.optString("zip")+" "+pos.optString("city")).replace("\n", " ")), 
        		address.replace("\n", "<br/>"))));
        
		TextView tvphone = (TextView)findViewById(R.id.phone);
		tvphone.setMovementMethod(LinkMovementMethod.getInstance());
		// The number fills both the tel: href and the visible link text through the repeated %2$s.
		tvphone.setText(Html.fromHtml(
				String.format("%1$s: <a href=\"tel:%2$s\">%2$s</a>", getString(R.string.phone_short), pos.optString("phone"))));

        ((TextView)findViewById(R.id.phone)).setMovementMethod(LinkMovementMethod.getInstance());

		setTitle(pos.optString("client"));
		ab.setTitle(pos.optString("client"));
        ((TextView)findViewById(R.id.clientname)).setText(pos.optString("client"));
        ((TextView)findViewById(R.id.posname)).setText(pos.optString("posname"));
        ((TextView)findViewById(R.id.zipcity)).setText(pos.optString("zip")+" "+pos.optString("city"));
		// optDouble gives NaN for a missing "lat" or "long" key, so a record without coordinates
		// produces a NaN LatLng.
		poslatlng = new LatLng(pos.optDouble("lat"), pos.optDouble("long"));
		postitle = pos.optString("client")+" - "+pos.optString("posname");
        ((TextView)findViewById(R.id.coords)).setText(getString(R.string.coordinates, pos.optDouble("lat"), pos.optDouble("long")));
		
        View v = findViewById(R.id.navigate_to);
        v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
	            	// Locale.US keeps a dot as the decimal separator, so 48.8566 becomes
	            	// "48.856600" rather than "48,856600".
	            	String uri = String.format(Locale.US, "http://maps.google.com/maps?daddr=%f,%f", pos.optDouble("lat"), pos.optDouble("long"));
	            	Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
	            	// This forces the Maps app itself to handle the intent. If it is not
	            	// installed, startActivity throws, and the empty catch makes the tap do
	            	// nothing.
	            	intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
	            	startActivity(intent);
	            }catch(Exception e){
	            }
			}
		});
	}

	private void setUpMapIfNeeded()
	{
		if (mMap == null) {
			mMap = ((MapView)findViewById(R.id.map)).getMap();
			if (mMap != null) {
				setUpMap();
			}
		}
	}

	private void setUpMap()
	{
		mMap.setMyLocationEnabled(true);
		mMap.addMarker(new MarkerOptions()
			.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))
			.position(poslatlng)
			.title(postitle));
		// Zoom level 13 centred on the point of sale.
		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(poslatlng, 13));
	}
	
	@Override
	public void onLocationUpdate(Location curloc)
	{
		// Each update moves only the user overlays that exist. The circle radius is the fix
		// accuracy in metres, so a 30 m accuracy draws a 30 m circle.
		LatLng clatlng = new LatLng(curloc.getLatitude(), curloc.getLongitude());
		if (userCircle != null)
		{
			userCircle.setCenter(clatlng);
			userCircle.setRadius(curloc.getAccuracy());
		}
		
		if (userPos != null)
			userPos.setPosition(clatlng);
	}

	@Override
	public void onResume() {
		super.onResume();
		mMapView.onResume();
		setUpMapIfNeeded();
	}

	@Override
	protected void onPause() {
		mMapView.onPause();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Guard for the early finish in onCreate, when mMapView was never set.
		if (mMapView != null)
			mMapView.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mMapView.onLowMemory();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mMapView.onSaveInstanceState(outState);
	}

}
