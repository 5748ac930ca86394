// Stand-in for the Google Maps GoogleMap: draws nothing; it keeps the markers, the last camera
// move, the map type and the my-location switch it is given, for a run to read.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	/**
	 * These public fields exist only in this stub; the library's GoogleMap keeps its state hidden.
	 */
	public final List<Marker> markers = new ArrayList<Marker>();
	public CameraUpdate camera;
	public boolean myLocationEnabled;
	private int mapType = MAP_TYPE_NORMAL;

	public int getMapType() {
		return mapType;
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(markers, options);
		markers.add(marker);
		return marker;
	}

	public void moveCamera(CameraUpdate update) {
		camera = update;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}
}
