/*
 * Stand-in for Google's Maps SDK class of this name (the SDK is not served by any registry here):
 * only the members the app calls, keeping what it is told; no map is drawn.
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {

	public final LatLng target;
	public final float zoom;

	public CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
