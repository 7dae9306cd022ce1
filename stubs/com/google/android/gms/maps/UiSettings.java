/*
 * Stand-in for Google's Maps SDK class of this name (the SDK is not served by any registry here):
 * only the members the app calls, keeping what it is told; no map is drawn.
 */
package com.google.android.gms.maps;

public class UiSettings {

	private boolean zoomControlsEnabled;

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}

	public boolean isZoomControlsEnabled() {
		return zoomControlsEnabled;
	}
}
