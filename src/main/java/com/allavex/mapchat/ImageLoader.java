package com.allavex.mapchat;

import android.content.Context;

public class ImageLoader {
	Context context;

	public ImageLoader(Context context) {
		this.context = context;
	}
}
