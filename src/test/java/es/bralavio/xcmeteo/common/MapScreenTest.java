/*
 * Drives the launcher activity Mapa: map setup, the saved spot, the view menu, the auth fetch and
 * the marker popup. Its static helpers are also used by ChartTest. start clears the shared auth
 * value in Globals and runs the looper until the map has arrived and auth is no longer "NULL".
 * tapMarkerThen returns whichever intent the popup's button started.
 */
package es.bralavio.xcmeteo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import es.bralavio.xcmeteo.Mapa;
import es.bralavio.xcmeteo.R;
import server.DataServer;

@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {

	/** Runs the main looper until the condition holds, background tasks included; fails after ten seconds. */
	static void idleUntil(BooleanSupplier condition) {
		// The check comes before each idle, so a condition that already holds returns without
		// running the looper; otherwise the test fails ten seconds of wall time later.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Runs queued main-thread tasks, such as the map handed over by getMapAsync and
			// results posted by background tasks. The yield gives those background threads a
			// chance to run between rounds.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.yield();
		}
	}

	/** Starts the launcher activity as Android does and waits for its map and its auth task. */
	static MainActivity start() {
		// Globals is static and outlives a test, so it is cleared here; otherwise the wait below
		// could be satisfied by a previous start.
		Globals.setAuth(null);
		MainActivity activity = Robolectric.buildActivity(Mapa.class).setup().get();
		idleUntil(() -> activity.mapa != null && !Globals.getAuth().equals("NULL"));
		return activity;
	}

	static Menu optionsMenu(android.app.Activity activity) {
		// The PopupMenu only supplies an empty Menu for the activity to fill. The assert requires
		// onCreateOptionsMenu to return true.
		Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
		assertTrue(activity.onCreateOptionsMenu(menu));
		return menu;
	}

	@Test
	public void startShowsTheTerrainMapAtTheDefaultSpot() {
		MainActivity activity = start();
		assertEquals("XCMeteo v1.13", activity.getTitle().toString());
		assertEquals(GoogleMap.MAP_TYPE_TERRAIN, activity.mapa.getMapType());
		assertTrue(activity.mapa.getUiSettings().isZoomControlsEnabled());
		LatLng spot = activity.spot.getPosition();
		// With no saved spot the marker sits here. The delta of zero requires the stored doubles
		// to round to exactly these floats.
		assertEquals(-30.8547f, (float) spot.latitude, 0);
		assertEquals(-64.5253f, (float) spot.longitude, 0);
		assertEquals(10.5f, activity.mapa.getCameraPosition().zoom, 0);
		assertEquals(spot.latitude, activity.mapa.getCameraPosition().target.latitude, 0);
	}

	@Test
	public void startFetchesTheAuthToken() throws Exception {
		DataServer server = new DataServer(DataServer.PORT);
		server.start();
		try {
			start();
			// The 36-character pattern is the form of UUID.toString, which is what /auth returns.
			assertTrue(Globals.getAuth(), Globals.getAuth().matches("[0-9a-f-]{36}"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void mapTapMovesAndSavesTheSpotForTheNextStart() throws Exception {
		MainActivity activity = start();
		// Besides moving the marker, the tap shows "lat,lon" in NombreSpot and writes the same
		// text to the file lastspot.
		activity.onMapClick(new LatLng(40.5, -3.75));
		assertEquals(40.5, activity.spot.getPosition().latitude, 0);
		assertEquals("40.5,-3.75", ((TextView) activity.findViewById(R.id.NombreSpot)).getText().toString());
		BufferedReader saved = new BufferedReader(new InputStreamReader(activity.openFileInput("lastspot")));
		assertEquals("40.5,-3.75", saved.readLine());
		saved.close();

		// The second start in the same test reads lastspot back, so the tapped point replaces the
		// default.
		LatLng next = start().spot.getPosition();
		assertEquals(40.5, next.latitude, 0);
		assertEquals(-3.75, next.longitude, 0);
	}

	@Test
	public void viewMenuSwitchesTheMapType() {
		MainActivity activity = start();
		Menu menu = optionsMenu(activity);
		assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.vista_mapa)));
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, activity.mapa.getMapType());
		assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.vista_satelite)));
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, activity.mapa.getMapType());
		assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.vista_terreno)));
		assertEquals(GoogleMap.MAP_TYPE_TERRAIN, activity.mapa.getMapType());
	}

	/** Taps the marker, then the popup's button; returns the intent it started, if any. */
	static Intent tapMarkerThen(MainActivity activity, int button) {
		assertTrue(activity.onMarkerClick(activity.spot));
		AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(popup.findViewById(button).performClick());
		// getNextStartedActivity removes the intent it returns, so each call yields that tap's
		// intent, or null when nothing was started.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void markerPopupButtonsStartTheirCharts() {
		MainActivity activity = start();
		activity.onMapClick(new LatLng(40.5, -3.75));
		// Set directly so that the buttons find an auth value without a server being run.
		Globals.setAuth("token");
		Intent meteorogram = tapMarkerThen(activity, R.id.btn_meteorogram);
		assertEquals(GetChart.class.getName(), meteorogram.getComponent().getClassName());
		assertEquals("Meteorogram", meteorogram.getStringExtra("method"));
		assertEquals("40.5", meteorogram.getStringExtra("lat"));
		assertEquals("-3.75", meteorogram.getStringExtra("lon"));
		Intent sounding = tapMarkerThen(activity, R.id.btn_sounding);
		assertEquals(GetChart.class.getName(), sounding.getComponent().getClassName());
		assertEquals("Sounding", sounding.getStringExtra("method"));
		assertEquals("40.5", sounding.getStringExtra("lat"));
	}

	@Test
	public void markerPopupWithoutAuthSaysNotConnected() {
		MainActivity activity = start();
		// Both "NULL" here and null in the next test must make the popup toast not_connected and
		// start nothing.
		Globals.setAuth("NULL");
		assertNull(tapMarkerThen(activity, R.id.btn_meteorogram));
		assertEquals(activity.getString(R.string.not_connected), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void markerPopupBeforeTheAuthAnswerSaysNotConnected() {
		MainActivity activity = start();
		Globals.setAuth(null);
		assertNull(tapMarkerThen(activity, R.id.btn_meteorogram));
		assertEquals(activity.getString(R.string.not_connected), ShadowToast.getTextOfLatestToast());
	}
}
