/*
 * Runs the meteorogram and the sounding request, one run each, from the map screen through
 * GetChart against a DataServer on its fixed port. The server is started before each test and
 * stopped after it. fromMapScreen taps a point and then the marker popup's button, which yields
 * the intent GetChart is built with. pickCycle waits for the cycle list and taps its first entry,
 * which brings up the security-code image and entry field. Each test then types a code, or stops
 * the server first, and checks whether a chart is opened or the screen closes.
 */
package es.bralavio.xcmeteo.common;

import static es.bralavio.xcmeteo.common.MapScreenTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;

import java.net.URL;
import java.util.Arrays;
import java.util.Collection;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import es.bralavio.xcmeteo.R;
import server.DataServer;

/** Each chart, meteorogram and sounding, from the map screen's button through the stand-in server. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ChartTest {

	/**
	 * name "{0}" labels each run by its method; the third element is a regular expression that
	 * every entry of GetChart's cycle list must match.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> methods() {
		return Arrays.asList(new Object[][] {
				{"Meteorogram", R.id.btn_meteorogram, ".* at 06 UTC"},
				{"Sounding", R.id.btn_sounding, ".* at (12|15|18) UTC"}});
	}

	private final int button;
	private final String cycle;
	private DataServer server;
	private GetChart chart;

	public ChartTest(String method, int button, String cycle) {
		this.button = button;
		this.cycle = cycle;
	}

	@Before
	public void startServer() throws Exception {
		// A new server per test, so the user ids, codes and charts it has issued start empty;
		// stopServer frees the port for the next test.
		server = new DataServer(DataServer.PORT);
		server.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private Intent fromMapScreen() {
		MainActivity map = MapScreenTest.start();
		// A point within ±90/±180, so main.pl issues a user id and the chain of pages can go on.
		map.onMapClick(new LatLng(40.4168, -3.7038));
		return MapScreenTest.tapMarkerThen(map, button);
	}

	/** Starts GetChart, waits for its cycle list and taps the first cycle; returns the list's cycles. */
	private ListAdapter pickCycle(Intent intent) {
		// Cleared so that getTextOfLatestToast can only return a toast from this GetChart.
		ShadowToast.reset();
		chart = Robolectric.buildActivity(GetChart.class, intent).setup().get();
		ListView list = (ListView) chart.findViewById(R.id.cyclesList);
		// The adapter is set only after the pages are fetched in the background, so the looper is
		// run until it appears.
		idleUntil(() -> list.getAdapter() != null);
		ListAdapter cycles = list.getAdapter();
		list.performItemClick(cycles.getView(0, null, list), 0, 0);
		// button1 becoming visible is the sign that the code image has been loaded and the code
		// can be typed.
		idleUntil(() -> chart.findViewById(R.id.button1).getVisibility() == View.VISIBLE);
		return cycles;
	}

	private void enterCode(String code) {
		((EditText) chart.findViewById(R.id.editText1)).setText(code);
		chart.findViewById(R.id.button1).performClick();
	}

	private String issuedCode() {
		// The server records a code under "<proc>.png" only when that image is fetched, so this
		// gives null until pickCycle has finished.
		return server.issuedCode(Uri.parse(Globals.getCaptchaURL()).getLastPathSegment());
	}

	@Test
	public void rightCodeOpensTheChart() throws Exception {
		ListAdapter cycles = pickCycle(fromMapScreen());
		assertTrue(cycles.getCount() > 0);
		for (int i = 0; i < cycles.getCount(); i++) {
			assertTrue((String) cycles.getItem(i), ((String) cycles.getItem(i)).matches(cycle));
		}
		assertEquals(View.GONE, chart.findViewById(R.id.cyclesList).getVisibility());
		assertEquals(View.VISIBLE, chart.findViewById(R.id.editText1).getVisibility());
		ImageView image = (ImageView) chart.findViewById(R.id.imageView1);
		assertEquals(View.VISIBLE, image.getVisibility());
		// 216 is the width DataServer draws its code images at, so this checks that the fetched
		// image itself is shown.
		assertEquals(216, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

		enterCode(issuedCode());
		idleUntil(() -> shadowOf(chart).peekNextStartedActivity() != null);
		Intent view = shadowOf(chart).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		String server = chart.getString(R.string.datasource_server);
		assertTrue(view.getDataString(), view.getDataString().startsWith(server + "/data/ready/usr/"));
		// Fetches the chart from the server; a path the server never issued answers 404, which
		// makes the read throw.
		assertNotNull(ImageIO.read(new URL(view.getDataString())));
		assertFalse(chart.isFinishing());
	}

	@Test
	public void wrongCodeSaysSoAndCloses() {
		pickCycle(fromMapScreen());
		// Six digits can never equal the five-digit code. The server also removes the code on this
		// first try, so the request cannot be repeated.
		enterCode(issuedCode() + "0");
		idleUntil(chart::isFinishing);
		assertEquals(chart.getString(R.string.wrong_captcha), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pageWithoutCodeImageSaysServerDown() {
		// Overrides the latitude with 95, outside ±90, so main.pl answers "Invalid location" with
		// no link to follow.
		Intent intent = fromMapScreen().putExtra("lat", "95.0");
		ShadowToast.reset();
		chart = Robolectric.buildActivity(GetChart.class, intent).setup().get();
		idleUntil(chart::isFinishing);
		assertEquals(chart.getString(R.string.noaa_down), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void serverGoneAtTheCodeClosesWithoutAChart() {
		pickCycle(fromMapScreen());
		// The code image is already shown, so only the code submission meets a closed port.
		server.stop();
		enterCode("0");
		idleUntil(chart::isFinishing);
		assertNull(shadowOf(chart).getNextStartedActivity());
	}

	@Test
	public void chartScreenMenu() {
		pickCycle(fromMapScreen());
		assertTrue(chart.onOptionsItemSelected(MapScreenTest.optionsMenu(chart).findItem(R.id.action_settings)));
	}
}
