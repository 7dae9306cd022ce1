package es.bralavio.xcmeteo.common;

/**
 * A named place as stored in the "spots" table, latitude and longitude kept as text.
 */
public class Spot {

		/**
		 * Package-private, so SpotDataSourceTest reads these fields directly.
		 */
		String name;
		String latitude;
		String longitude;

		public Spot(String name, String latitude, String longitude) {
			this.name = name;
			this.latitude = latitude;
			this.longitude = longitude;
		}
}
