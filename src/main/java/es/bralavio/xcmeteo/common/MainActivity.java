/*
 * Map screen that opens on the last chosen spot and lets the user move it and ask for a chart
 * there. onCreate sets the versioned title and requests the map asynchronously. onMapReady then
 * starts the background token fetch, restores the spot from a private file, and places a single
 * marker. A map tap moves the marker and saves the spot. A marker tap opens a popup whose buttons
 * check Globals for a token before launching GetChart with the coordinates.
 */
package es.bralavio.xcmeteo.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

import es.bralavio.xcmeteo.R;

public class MainActivity extends AppCompatActivity implements OnMapReadyCallback,
GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener {

	MapFragment fragment;
	GoogleMap mapa;
	Marker spot;
	/**
	 * An AsyncTask instance can be executed only once, so this field is used just for the first
	 * fetch in onMapReady, and later retries create new instances.
	 */
	Auth auth = new Auth();
	String uuid;

	@Override
	public void onMapReady(GoogleMap map) {
        Log.d("mapa", map.toString());
        mapa = map;
		mapa.setOnMapClickListener(this);
		mapa.setOnMarkerClickListener(this);
		mapa.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
		mapa.setIndoorEnabled(false);
		mapa.setBuildingsEnabled(false);
		UiSettings mapSettings;
		mapSettings = mapa.getUiSettings();
		mapSettings.setZoomControlsEnabled(true);
		Float spotLat;
		Float spotLon;

		// The token is fetched off the main thread while the spot is placed below, so it may still
		// be missing when the user first taps a button.
		auth.execute("NULL");

		String read_latlon = null;
		try {
			FileInputStream fis = openFileInput("lastspot");
			InputStreamReader isr = new InputStreamReader(fis);
			BufferedReader bufferedReader = new BufferedReader(isr);
			read_latlon = bufferedReader.readLine();
			bufferedReader.close();
			// The file holds one "lat,lon" line as written by onMapClick. A missing file, an empty
			// file or a bad number all land in the catch and use the default spot.
			String[] latlon = read_latlon.split(",");
			spotLat = Float.valueOf(latlon[0]);
			spotLon = Float.valueOf(latlon[1]);
		} catch (Exception e) {
			// no saved spot: fall back to the default one
			String[] capilla = (getString(R.string.Capilla)).split(",");
			spotLat = Float.valueOf(capilla[0]);
			spotLon = Float.valueOf(capilla[1]);
		}

		Log.d("spot inicial", spotLat.toString() + "," + spotLon.toString());
		// add default spot
		BitmapDescriptor spotIcon = BitmapDescriptorFactory
				.fromResource(R.drawable.cumulo);
		spot = mapa.addMarker(new MarkerOptions()
		.position(new LatLng(spotLat, spotLon)).draggable(true));
		spot.setIcon(spotIcon);
		mapa.animateCamera(CameraUpdateFactory
				.newLatLngZoom(new LatLng(spotLat, spotLon), 10.5f));
		spot.showInfoWindow();
		// Both adapter methods return null, so the map falls back to its default info window.
		mapa.setInfoWindowAdapter(new myInfoWindowAdapter());

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Get versionName
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			String version = pInfo.versionName;
			Log.d("VERSION", version);
			CharSequence title = getTitle();
			// The title gets the package versionName appended, such as " v1.13". GetChart reuses
			// it through Globals.
			CharSequence titulo = title + " v" + version;
			Globals.setTitle(titulo);
			setTitle(titulo);
		} catch (PackageManager.NameNotFoundException e) {
			// If this fails, Globals keeps no title, and GetChart sets a null one.
			e.printStackTrace();
		}

		// random identifier passed along with chart requests
        uuid = random();

		//start MAP
		fragment = (MapFragment) getFragmentManager().findFragmentById(R.id.mapa);
		// mapa stays null until onMapReady runs, which is why the menu handler checks for it.
		fragment.getMapAsync(this);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Menu taps that arrive before the map is ready get only the default handling.
		if (mapa == null) return super.onOptionsItemSelected(item);
		mapa.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
		// Handle item selection
		int item_id = item.getItemId();
		if (item_id == R.id.vista_satelite) {
			mapa.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
			return true;
		} else if (item_id == R.id.vista_mapa) {
			mapa.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			return true;
		} else if (item_id == R.id.vista_terreno) {
			mapa.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onMapClick(LatLng point) {
		// Move existing marker and remember the spot
		spot.setPosition(point);

		try {
			FileOutputStream fos = openFileOutput("lastspot",
					Context.MODE_PRIVATE);
			// Double concatenation always uses a dot, such as "40.4168,-3.7038", so the
			// Float.valueOf parse in onMapReady works in any locale. MODE_PRIVATE replaces the
			// previous spot.
			fos.write((point.latitude + "," + point.longitude).getBytes());
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		spot.showInfoWindow();
		// This shows up to eight decimals for the label, using the locale's decimal separator.
		DecimalFormat decimales = new DecimalFormat("###.########");
		Log.d("FROM", Double.toString(point.longitude));
		Log.d("TO", decimales.format(point.longitude));
		((TextView) findViewById(R.id.NombreSpot)).setText(decimales
				.format(point.latitude)
				+ ","
				+ decimales.format(point.longitude));
	}

	private class myInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

		public myInfoWindowAdapter() {
		}

		public View getInfoContents(Marker marker) {
			return null;
		}

		public View getInfoWindow(Marker marker) {
			return null;
		}

	}

	// fetches the auth token from the server
	private class Auth extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
			HttpClient httpclient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet(getString(R.string.xcmeteo_server)
					+ "/auth");
			HttpResponse response = null;
			try {
				response = httpclient.execute(httpget);
				ResponseHandler<String> handler = new BasicResponseHandler();
				String serverresponse = handler.handleResponse(response);
				Globals.setAuth(serverresponse);
				Log.d("AUTH", "OK");
				Log.d("AUTH", serverresponse);
			} catch (Exception e) {
				Log.d("Auth", "ERROR");
				Globals.setAuth("asdf");
			}
			return null;
		}
	}

	/**
	 * Returning true consumes the tap, so the map neither recenters nor opens the info window
	 * itself. The buttons use the spot's position, captured once when the popup opens.
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {

		LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View popup = inflater.inflate(R.layout.activity_marker_popup, null);
		Button btn_meteorogram = (Button)popup.findViewById(R.id.btn_meteorogram);
		Button btn_sounding    = (Button)popup.findViewById(R.id.btn_sounding);
		final LatLng mpos = spot.getPosition();
		final AlertDialog infoDialog = new AlertDialog.Builder(MainActivity.this).setView(popup).create();

		// The dialog is shown before its window attributes are changed, and the new size of 400 by
		// 300 pixels is applied to the window that is already showing.
		infoDialog.show();
		//Modifying size of the AlertDialog
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();

		lp.copyFrom(infoDialog.getWindow().getAttributes());
		lp.width = 400;
		lp.height = 300;
		infoDialog.getWindow().setAttributes(lp);

		Log.d("MARCADOR", marker.getPosition() + "");
		
		btn_sounding.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// "NULL" means no fetch has finished yet. The user is told there is no connection,
				// the popup closes, and new Auth tasks are started so that a later tap can find a
				// token.
				String authstring = Globals.getAuth();
				if (authstring.equals("NULL")){new Auth().execute("NULL");}
				if (authstring.equals("NULL")){
					Toast.makeText(getApplicationContext(), getString(R.string.not_connected), Toast.LENGTH_LONG).show();
					infoDialog.dismiss();
					new Auth().execute("NULL");
					return;
				}
				Intent intent = new Intent(view.getContext(), GetChart.class);
				intent.putExtra("method", "Sounding");
				intent.putExtra("uuid", uuid);
				// The coordinates travel as Double.toString strings, which GetChart parses back
				// with Double.valueOf.
				intent.putExtra("lat", Double.toString(mpos.latitude));
				intent.putExtra("lon", Double.toString(mpos.longitude));
				infoDialog.dismiss();
				startActivity(intent);
			}
		});
		
		btn_meteorogram.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String authstring = Globals.getAuth();
				Log.d("STRING", authstring);
				// Same token check as the sounding button. Only the method extra differs.
				if (authstring.equals("NULL")){new Auth().execute("NULL");}
				if (authstring.equals("NULL")){
					Toast.makeText(getApplicationContext(), getString(R.string.not_connected), Toast.LENGTH_LONG).show();
					infoDialog.dismiss();
					new Auth().execute("NULL");
					return;
				}
				Intent intent = new Intent(view.getContext(), GetChart.class);
				intent.putExtra("method", "Meteorogram");
				intent.putExtra("uuid", uuid);
				intent.putExtra("lat", Double.toString(mpos.latitude));
				intent.putExtra("lon", Double.toString(mpos.longitude));
				infoDialog.dismiss();
				startActivity(intent);
			}
		});
		

		return true;
	}

	/**
	 * Builds 20 letters drawn uniformly from a to z with a new Random each call, giving 26^20
	 * possible identifiers.
	 */
	private static String random(){
		char[] chars = "abcdefghijklmnopqrstuvwxyz".toCharArray();
		StringBuilder sb = new StringBuilder();
		Random random = new Random();
		for (int i = 0; i < 20; i++) {
			char c = chars[random.nextInt(chars.length)];
			sb.append(c);
		}
		return sb.toString();
	}
}
