// Stand-in for the Google Maps Marker: a marker kept in its stand-in GoogleMap's list until removed.
package com.google.android.gms.maps.model;

import java.util.List;

public class Marker {
	private final List<Marker> owner;
	public LatLng position;
	public final String title;
	public final String snippet;
	public final BitmapDescriptor icon;
	private boolean infoWindowShown;

	public Marker(List<Marker> owner, MarkerOptions options) {
		this.owner = owner;
		position = options.position;
		title = options.title;
		snippet = options.snippet;
		icon = options.icon;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public void remove() {
		owner.remove(this);
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}

	public void showInfoWindow() {
		// Never cleared here, while in the library opening another marker's window closes this
		// one.
		infoWindowShown = true;
	}
}
