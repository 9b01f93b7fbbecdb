// Stand-in for Play services' LocationClient: hands on to Android's LocationManager for the last
// known location, and calls onConnected once connect() is called.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.GooglePlayServicesClient;

public class LocationClient {

	private final Context mContext;
	private final GooglePlayServicesClient.ConnectionCallbacks mCallbacks;
	private boolean mConnected;

	public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
			GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
		mContext = context;
		mCallbacks = callbacks;
	}

	public void connect() {
		mConnected = true;
		// Play services calls onConnected later and asynchronously; this stub calls it inside
		// connect() itself, with a null hint.
		mCallbacks.onConnected(null);
	}

	public void disconnect() {
		mConnected = false;
	}

	public Location getLastLocation() {
		LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		for (String provider : manager.getAllProviders()) {
			Location location = manager.getLastKnownLocation(provider);
			if (location != null && (best == null || location.getTime() > best.getTime())) {
				best = location;
			}
		}
		return best;
	}
}
