/*
 * Stand-in for Google's Maps SDK class of this name (the SDK is not served by any registry here):
 * only the members the app calls, keeping what it is told; no map is drawn.
 */
package com.google.android.gms.maps.model;

public final class Marker {

	private LatLng position;
	private final boolean draggable;
	private BitmapDescriptor icon;
	private boolean infoWindowShown;

	public Marker(MarkerOptions options) {
		position = options.position;
		draggable = options.draggable;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng latLng) {
		position = latLng;
	}

	public void setIcon(BitmapDescriptor icon) {
		this.icon = icon;
	}

	/**
	 * Only sets a flag; the SDK also displays the info window.
	 */
	public void showInfoWindow() {
		infoWindowShown = true;
	}
}
