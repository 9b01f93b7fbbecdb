/*
 * Pairs a map marker with the position it was placed for and an integer id, so code that handles a
 * marker can get back to its position data. All three fields can be changed.
 */
package com.talrovan.ilo001.ui.map;

import com.talrovan.ilo001.model.positions.Position;
import com.google.android.gms.maps.model.Marker;

public class MapMarker {
	private int mId;
	private Marker mMarker;
	private Position mPosition;

	public MapMarker(int id, Marker marker, Position position) {
		mId = id;
		mMarker = marker;
		mPosition = position;
	}

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		mId = id;
	}

	public Marker getMarker() {
		return mMarker;
	}

	public void setMarker(Marker marker) {
		mMarker = marker;
	}

	public Position getPosition() {
		return mPosition;
	}

	public void setPosition(Position position) {
		mPosition = position;
	}
}
