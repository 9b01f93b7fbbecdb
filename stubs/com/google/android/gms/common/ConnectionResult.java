// Stand-in for Play services' ConnectionResult (Play services are not served on the registries here).
package com.google.android.gms.common;

public final class ConnectionResult {

	public static final int SUCCESS = 0;
}
