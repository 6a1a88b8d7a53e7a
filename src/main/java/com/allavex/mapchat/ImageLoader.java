/*
 * Keeps nothing: the constructor ignores the context it is given.
 */
package com.allavex.mapchat;

import android.content.Context;

public class ImageLoader {
	public ImageLoader(Context context) {
	}
}
