// Stand-in for Google Maps' GoogleMap (a renderer, not rebuilt): keeps the markers and lines it is
// given and the camera box, and asks its MapView to draw them again.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class GoogleMap {

	public static final int MAP_TYPE_HYBRID = 4;

	private final MapView mView;
	private final UiSettings mUiSettings = new UiSettings();
	private final List<Marker> mMarkers = new CopyOnWriteArrayList<Marker>();
	private final List<Polyline> mPolylines = new CopyOnWriteArrayList<Polyline>();
	private LatLngBounds mCameraBounds;
	private float mZoom;

	GoogleMap(MapView view) {
		mView = view;
	}

	// The stand-in draws every map type the same plain way.
	public void setMapType(int mapType) {
	}

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, mMarkers);
		mMarkers.add(marker);
		mView.postInvalidate();
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options, mPolylines);
		mPolylines.add(polyline);
		mView.postInvalidate();
		return polyline;
	}

	public void clear() {
		mMarkers.clear();
		mPolylines.clear();
		mView.postInvalidate();
	}

	public void moveCamera(CameraUpdate update) {
		if (update.mBounds != null) {
			mCameraBounds = update.mBounds;
			mZoom = 0;
		}
		mZoom += update.mZoomBy;
		mView.postInvalidate();
	}

	public List<Marker> getMarkers() {
		return mMarkers;
	}

	public List<Polyline> getPolylines() {
		return mPolylines;
	}

	public LatLngBounds getCameraBounds() {
		return mCameraBounds;
	}

	public float getZoom() {
		return mZoom;
	}
}
