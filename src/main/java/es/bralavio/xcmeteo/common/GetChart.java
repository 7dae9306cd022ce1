/*
 * Chart screen opened from the map popup: it reads the coordinates and chart kind from the
 * launching intent, rounds the coordinates, and hands them to a Meteorogram or Sounding request
 * built with this activity. The title comes from the shared Globals value that MainActivity set
 * earlier.
 */
package es.bralavio.xcmeteo.common;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import java.text.DecimalFormat;

import es.bralavio.xcmeteo.R;

public class GetChart extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		String curLat,curLon;
        Double valLat, valLon;
		Intent intent;
		super.onCreate(savedInstanceState);
		setTitle(Globals.getTitle());
		DecimalFormat decimales = new DecimalFormat("0.##");
		setContentView(R.layout.activity_getchart);
		intent = getIntent();
		valLat = Double.valueOf(intent.getStringExtra("lat"));
		valLon = Double.valueOf(intent.getStringExtra("lon"));
		// "0.##" keeps at most two decimals, so "40.416775" becomes "40.42". In locales with a
		// decimal comma it prints "40,42", and the replace turns that back into a dot.
		curLat = (decimales.format(valLat)).replace(',', '.');
		curLon = (decimales.format(valLon)).replace(',', '.');

		String method = intent.getStringExtra("method");
		Log.d("method", method);
		// The method strings must match the extras MainActivity puts in the intent. Any other
		// value starts no request and leaves the layout empty.
		if (method.equals("Meteorogram")){
			Meteorogram request = new Meteorogram(curLat,curLon, this);
			request.init();
		}
		if (method.equals("Sounding")){
			Sounding request = new Sounding(curLat,curLon, this);
			request.init();
		}
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.captcha, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
