// Stand-in for Google Maps' CameraUpdate: a box to fit or a zoom step.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

	final LatLngBounds mBounds;
	final float mZoomBy;

	CameraUpdate(LatLngBounds bounds, float zoomBy) {
		mBounds = bounds;
		mZoomBy = zoomBy;
	}
}
