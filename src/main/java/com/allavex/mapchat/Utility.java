/*
 * Shortcut that builds a ConnectivityDetector for the context and returns its online check.
 */
package com.allavex.mapchat;

import android.content.Context;

public class Utility {
	public static boolean isInterNetAvailable(Context context) {
		return new ConnectivityDetector(context).isConnectingToInternet();
	}
}
