package es.bralavio.xcmeteo.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Thin wrapper over the "spots" table. open() must be called before createSpot, since database is
 * null until then.
 */
public class SpotDataSource {
	
	// Database fields
		private SQLiteDatabase database;
		private MySQLiteHelper dbHelper;

		public SpotDataSource(Context context) {
			dbHelper = new MySQLiteHelper(context);
		}

		public void open() throws SQLException {
			database = dbHelper.getWritableDatabase();
		  }

		  public void close() {
		    dbHelper.close();
		  }

		/**
		 * Inserts a row with the given values and logs the new row id. The returned Spot is built
		 * from the same values.
		 */
		public Spot createSpot(String name, String latitude, String longitude) {
		    ContentValues values = new ContentValues();
		    values.put("name", name);
		    values.put("latitude", latitude);
		    values.put("longitude", longitude);
		    long insertId = database.insert("spots", null,
		        values);
		    
		    Spot newSpot = new Spot (name, latitude, longitude);
		    Log.d("identificador", String.valueOf(insertId));
		    return newSpot;
	  }
}
