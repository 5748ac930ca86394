/*
 * Shows nearby points of sale and the user's own position on a Google MapView. callForPlaces
 * fetches the points with a GET_PROXPOS request and keeps them as MarkerOptions in markers. The
 * map may become ready before or after that reply, so setUpMap draws whatever markers exist and
 * the reply handler draws them only if the map exists. The blue user marker is rebuilt from
 * LocationService at setup and on each location update. MapView lifecycle calls are forwarded from
 * this activity's own callbacks.
 */
package com.telrinor.android.fnw.activities;

import android.location.Location;
import android.os.Bundle;
import android.view.View;

import com.telrinor.android.fnw.CustomViews.AwesomeButton;
import com.telrinor.android.fnw.R;
import com.telrinor.android.fnw.services.LocationService;
import com.telrinor.android.fnw.tools.API;
import com.telrinor.android.fnw.tools.AsyncHttpQuery;
import com.telrinor.android.fnw.tools.CallResponse;
import com.telrinor.android.fnw.tools.HttpCallback;
import com.telrinor.android.fnw.tools.Log;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Map extends BaseActivityWithHeader {

	private GoogleMap mMap;
	private MapView mMapView;
	
	/**
	 * The user's marker; each refresh removes it and adds a new one rather than moving it.
	 */
	private Marker userPos = null;
	
	/**
	 * Set on the first call, so callForPlaces sends its request at most once per activity
	 * instance.
	 */
	private AsyncHttpQuery getPlaces = null;
	/**
	 * markers holds the last list parsed from a successful reply; plottedMarkers holds what is on
	 * the map now and is emptied before each redraw.
	 */
	private ArrayList<MarkerOptions> markers = new ArrayList<MarkerOptions>();
	private ArrayList<Marker> plottedMarkers = new ArrayList<Marker>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);
		
		mMapView = (MapView) findViewById(R.id.map);
		// MapView needs the activity lifecycle forwarded to it, starting with onCreate here and
		// continuing in onResume, onPause, onDestroy, onLowMemory and onSaveInstanceState.
		mMapView.onCreate(savedInstanceState);
		
		try {
			MapsInitializer.initialize(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		setUpMapIfNeeded();
		
		initTopbuttons();
		if (mGeolocBtn!=null) {
			mGeolocBtn.setEnabled(false);
			mGeolocBtn.setBackgroundResource(R.drawable.background_topbar_activebtn);			
		}
		
		callForPlaces();
		
		((AwesomeButton)findViewById(R.id.toggleMapViewStyle)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Switches between normal and satellite views; any other map type is left as it
				// is.
				switch (mMap.getMapType()) {
					case GoogleMap.MAP_TYPE_NORMAL:
						mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
						break;
					case GoogleMap.MAP_TYPE_SATELLITE:
						mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
					default:
						break;
				}
			}
		});
	}
	
	private void callForPlaces() {
		if (getPlaces==null) {
			JSONObject payload = API.getBasicPayload(true);
			try {
				payload.put("action", "GET_PROXPOS");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			getPlaces = new AsyncHttpQuery(payload, new HttpCallback() {
				
				@Override
				public void onResponse(CallResponse c) {
					if (c.error==null) {
						LatLngBounds.Builder boundsbuilder = new LatLngBounds.Builder();
						try {
							JSONObject jresp = new JSONObject(c.value);
							
							// A status other than "ok" returns before the old markers are removed,
							// so the map keeps what it already shows.
							if ("ok".equals(jresp.optString("status",""))) {
								ArrayList<MarkerOptions> tempmarklist = new ArrayList<MarkerOptions>();
												
								JSONArray points = jresp.getJSONArray("points");
								JSONObject p;
								for (int i=0; i < points.length(); i++) {
									p = (JSONObject) points.get(i);
									LatLng ll = new LatLng(p.optDouble("lat"), p.optDouble("long"));
									boundsbuilder.include(ll);
									// The title puts the distance in metres after the name: for
									// posname "Gare" and dist 250 it reads "Gare (à environ 250
									// mètres)", and a missing dist shows 100.
									tempmarklist.add(new MarkerOptions()
											.position(ll)
											.title(p.optString("posname")
													+" (à environ "+p.optLong("dist",100)+" mètres)")
											.snippet(p.optString("details")));
								}
								
								markers = tempmarklist;
							} else {
								// Keep the markers already on the map
								return;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}	
						// Removal runs from the end, so each remove(i) leaves the lower indices
						// unchanged.
						for (int i=plottedMarkers.size()-1; i>=0; i--) {
							plottedMarkers.get(i).remove();
							plottedMarkers.remove(i);
						}
						// Without a map yet, the points are drawn once setUpMap runs.
						if (mMap == null)
							return;
						for (MarkerOptions markeropt : markers) {
							plottedMarkers.add(mMap.addMarker(markeropt));
						}
						
						// The camera fits all points with 100 pixels of padding, and only when
						// there is at least one marker, since an empty LatLngBounds.Builder cannot
						// build bounds.
						if (markers.size()>0){
							mMap.moveCamera(
								CameraUpdateFactory.newLatLngBounds(boundsbuilder.build(), 100)
							);
						}						
					}					
				}
				
				@Override
				public void finishBackground(CallResponse c) {					
				}
			});
			getPlaces.execute();
		}
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    mMapView.onResume();
	    setUpMapIfNeeded();
	}

	
    private void setUpMapIfNeeded() {
	    if (mMap == null) {
		    // getMap can return null while the map is not ready; onResume calls this again, and
		    // mMap stays null until a map is obtained.
		    mMap = ((MapView)findViewById(R.id.map)).getMap();
	        if (mMap != null) {
	            setUpMap();
	        }
	    }
	}

	private void setUpMap() {
		refreshUserPos(true);
		for (MarkerOptions markeropt : markers)
			plottedMarkers.add(mMap.addMarker(markeropt));
	}
	
	/**
	 * movecam is true only from setUpMap, so later location updates move the marker without moving
	 * the camera.
	 */
	private void refreshUserPos(boolean movecam) {
		Location curloc = LocationService.getLocation();
		
		if (curloc!=null) {
			// The first marker opens its info window; on later refreshes the new marker copies
			// whether the old one's window was open.
			boolean infoshown = true;
			if (userPos!=null) {
				infoshown = userPos.isInfoWindowShown();
				userPos.remove();
			}
			
			LatLng clatlng = new LatLng(curloc.getLatitude(), curloc.getLongitude());
			
			// The snippet gives the accuracy truncated to whole metres, e.g. an accuracy of 12.7
			// becomes 12.
			userPos = mMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE))
		        .position(clatlng).title(getString(R.string.you))
		        .snippet(getString(R.string.at_x_metter, (int)curloc.getAccuracy())));
			
			if (infoshown) {
				userPos.showInfoWindow();
			}
			
			if (movecam) {
				mMap.moveCamera(
						CameraUpdateFactory.newLatLngZoom(clatlng, 13.0f)
				);
			}
		} else {
			// With no known location, the camera falls back to a fixed centre at zoom 5 and no
			// user marker is drawn.
			mMap.moveCamera(
					CameraUpdateFactory.newLatLngZoom(new LatLng(47d, 1.75d), 5.0f)
			);
		}
	}

	@Override
	public void onLocationUpdate(Location l) {
		Log.d(TAG, "New location received");
		// Updates can arrive before the map exists; they are dropped, and setUpMap draws the
		// position later.
		if (mMap != null)
			refreshUserPos(false);
	}

	@Override
	protected void onPause() {
	    mMapView.onPause();
	    super.onPause();
	}

	@Override
	public void onDestroy() {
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
