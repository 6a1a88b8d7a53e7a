// Google Maps stand-in: the bitmap of a marker's icon.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public class BitmapDescriptor {
	/**
	 * Readable here; Google Maps' descriptor exposes no bitmap.
	 */
	public final Bitmap bitmap;

	BitmapDescriptor(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}
