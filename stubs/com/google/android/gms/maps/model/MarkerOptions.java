// Stand-in for Google Maps' MarkerOptions: what a marker is made with.
package com.google.android.gms.maps.model;

/**
 * Unlike Google Maps' MarkerOptions, this stub offers no getters.
 */
public final class MarkerOptions {

	LatLng mPosition;
	BitmapDescriptor mIcon;
	String mTitle;
	String mSnippet;
	boolean mDraggable;

	public MarkerOptions position(LatLng position) {
		mPosition = position;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		mIcon = icon;
		return this;
	}

	public MarkerOptions title(String title) {
		mTitle = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		mSnippet = snippet;
		return this;
	}

	public MarkerOptions draggable(boolean draggable) {
		mDraggable = draggable;
		return this;
	}
}
