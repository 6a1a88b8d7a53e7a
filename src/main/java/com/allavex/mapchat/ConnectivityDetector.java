/*
 * Reports whether the device is online by asking the system connectivity service for the active
 * network on every call.
 */
package com.allavex.mapchat;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityDetector {
	Context context;

	public ConnectivityDetector(Context context) {
		this.context = context;
	}

	public boolean isConnectingToInternet() {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// No active network gives null, which counts as offline rather than throwing.
		return info != null && info.isConnected();
	}
}
