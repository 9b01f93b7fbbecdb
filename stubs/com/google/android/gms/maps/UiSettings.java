// Stand-in for Google Maps' UiSettings.
package com.google.android.gms.maps;

public final class UiSettings {

	private boolean mZoomControlsEnabled;

	public void setZoomControlsEnabled(boolean enabled) {
		mZoomControlsEnabled = enabled;
	}
}
