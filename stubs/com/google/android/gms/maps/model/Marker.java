// Google Maps stand-in: a placed marker; whether its info window shows.
package com.google.android.gms.maps.model;

public class Marker {
	public final MarkerOptions options;
	public boolean infoWindowShown;

	public Marker(MarkerOptions options) {
		this.options = options;
	}

	public void showInfoWindow() {
		infoWindowShown = true;
	}
}
