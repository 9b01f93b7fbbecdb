// Stand-in for Google Maps' Marker: a marker shown on a GoogleMap until it is removed.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

	private final MarkerOptions mOptions;
	private final List<Marker> mShownOn;

	public Marker(MarkerOptions options, List<Marker> shownOn) {
		mOptions = options;
		mShownOn = shownOn;
	}

	public LatLng getPosition() {
		return mOptions.mPosition;
	}

	public String getTitle() {
		return mOptions.mTitle;
	}

	public BitmapDescriptor getIcon() {
		return mOptions.mIcon;
	}

	public boolean isDraggable() {
		return mOptions.mDraggable;
	}

	public void remove() {
		mShownOn.remove(this);
	}
}
