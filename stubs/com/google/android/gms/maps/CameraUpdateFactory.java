// Stand-in for Google Maps' CameraUpdateFactory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
		// Unlike Google Maps, this stub ignores the padding.
		return new CameraUpdate(bounds, 0);
	}

	public static CameraUpdate zoomBy(float amount) {
		return new CameraUpdate(null, amount);
	}
}
