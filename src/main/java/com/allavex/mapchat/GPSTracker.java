/*
 * Gives the device's last known location, preferring GPS and falling back to the network provider;
 * it asks the system on every call and never requests fresh fixes.
 */
package com.allavex.mapchat;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class GPSTracker {
	Context context;

	public GPSTracker(Context context) {
		this.context = context;
	}

	public Location getLocation() {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		// Null when neither provider has a fix, so callers must handle null.
		return location != null ? location : manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	}
}
