/*
 * Creates the local SQLite file spots.db with one table of named spots, storing latitude and
 * longitude as text; the name column is unique, so inserting a name that already exists fails.
 */
package es.bralavio.xcmeteo.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MySQLiteHelper extends SQLiteOpenHelper {
	
	  private static final String DATABASE_NAME = "spots.db";
	  private static final int DATABASE_VERSION = 1;
	
	  public MySQLiteHelper(Context context) {
		    super(context, DATABASE_NAME, null, DATABASE_VERSION);
		  }

	  // Database creation sql statement
	  private static final String DATABASE_CREATE = "create table spots (name text not null unique, latitude text not null, longitude text not null)";
	  
	  /**
	   * Called once, when the database file does not yet exist.
	   */
	  @Override
	  public void onCreate(SQLiteDatabase database) {
	    database.execSQL(DATABASE_CREATE);
	  }

	  @Override
	  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    Log.w(MySQLiteHelper.class.getName(),
	        "Upgrading database from version " + oldVersion + " to "
	            + newVersion + ", which will destroy all old data");
	    // Runs only when DATABASE_VERSION is raised above the stored version; dropping and
	    // recreating the table loses every saved spot.
	    db.execSQL("DROP TABLE IF EXISTS spots");
	    onCreate(db);
	  }

}
