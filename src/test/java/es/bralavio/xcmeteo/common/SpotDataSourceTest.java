/*
 * Checks SpotDataSource against the file spots.db: createSpot returns a Spot holding the values
 * given, and a name that is already stored keeps its first row. The database is then reopened
 * read-only and queried directly, so the stored rows are checked without going through
 * SpotDataSource.
 */
package es.bralavio.xcmeteo.common;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpotDataSourceTest {

	@Test
	public void createSpotStoresEachNamedSpotOnce() {
		Context context = RuntimeEnvironment.getApplication();
		SpotDataSource spots = new SpotDataSource(context);
		spots.open();
		Spot capilla = spots.createSpot("Capilla", "-30.8547", "-64.5253");
		spots.createSpot("Piedrahita", "40.4636", "-5.3236");
		// Same name with other coordinates: this must neither add a second row nor overwrite the
		// first.
		spots.createSpot("Capilla", "1", "2");
		spots.close();
		assertEquals(Arrays.asList("Capilla", "-30.8547", "-64.5253"),
				Arrays.asList(capilla.name, capilla.latitude, capilla.longitude));

		SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("spots.db").getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		// Sorted by name so the expected list has a fixed order whatever the insertion order.
		Cursor rows = db.rawQuery("select name, latitude, longitude from spots order by name", null);
		List<String> stored = new ArrayList<String>();
		while (rows.moveToNext()) {
			stored.add(rows.getString(0) + " " + rows.getString(1) + " " + rows.getString(2));
		}
		rows.close();
		db.close();
		assertEquals(Arrays.asList("Capilla -30.8547 -64.5253", "Piedrahita 40.4636 -5.3236"), stored);
	}
}
