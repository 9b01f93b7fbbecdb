package com.talrovan.ilo001.ui.map;

import com.talrovan.ilo001.model.positions.LocatorPath;
import com.google.android.gms.maps.model.Polyline;

/**
 * Combines the path polyline on the map with the locator path it was drawn from.
 * 
 */
public class MapPath {
	private int mId;
	private Polyline mPolyline;
	private LocatorPath mPath;

	/**
	 * The path has no setter and stays fixed from construction, while the id and the polyline can
	 * be replaced.
	 */
	public MapPath(int id, Polyline polyline, LocatorPath path) {
		mId = id;
		mPolyline = polyline;
		mPath = path;
	}

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		mId = id;
	}

	public Polyline getPolyline() {
		return mPolyline;
	}

	public void setPolyline(Polyline polyline) {
		mPolyline = polyline;
	}

	public LocatorPath getPath() {
		return mPath;
	}
}
