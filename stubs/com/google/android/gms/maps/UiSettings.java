// Stand-in for Google Maps' UiSettings.
package com.google.android.gms.maps;

public final class UiSettings {

	// The stand-in map has no controls of its own.
	public void setZoomControlsEnabled(boolean enabled) {
	}
}
