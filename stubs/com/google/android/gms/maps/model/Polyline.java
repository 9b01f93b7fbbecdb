// Stand-in for Google Maps' Polyline: a line shown on a GoogleMap until it is removed.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {

	private final PolylineOptions mOptions;
	private final List<Polyline> mShownOn;

	public Polyline(PolylineOptions options, List<Polyline> shownOn) {
		mOptions = options;
		mShownOn = shownOn;
	}

	public List<LatLng> getPoints() {
		return mOptions.mPoints;
	}

	public int getColor() {
		return mOptions.mColor;
	}

	public float getWidth() {
		return mOptions.mWidth;
	}

	public void remove() {
		mShownOn.remove(this);
	}
}
