// Stand-in for the Google Maps BitmapDescriptor: a marker icon, here only the default marker's hue.
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
	public final float hue;

	BitmapDescriptor(float hue) {
		this.hue = hue;
	}
}
