// Stand-in for the Google Maps Circle: a circle overlay's centre and radius (metres).
package com.google.android.gms.maps.model;

public class Circle {
	public LatLng center;
	public double radius;

	public void setCenter(LatLng center) {
		this.center = center;
	}

	public void setRadius(double radius) {
		this.radius = radius;
	}
}
