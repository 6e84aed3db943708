package com.pelmevex.android.service.geography;

import java.net.HttpURLConnection;

/**
 * Where the device is, as the ad server tells it in the headers of its manifest answer. Each part
 * comes from "X-Geo-" headers, e.g. X-Geo-Country-Name, X-Geo-Country-Iso-Code,
 * X-Geo-Country-Geoname-Id, X-Geo-Location-Latitude and X-Geo-Ip-Address; a missing header reads
 * as "".
 */
public class Address {
	public static class Place {
		public String name = "";
		public String isoCode = "";
		public String geoNameId = "";
	}

	public static class Location {
		public String longitude = "";
		public String latitude = "";
		public String metroCode = "";
		public String timeZone = "";
	}

	public String ipAddress = "";
	public Place continent = new Place();
	public Place country = new Place();
	public Place city = new Place();
	public Place stateProvince = new Place();
	public Location location = new Location();

	public void parseHeaders(HttpURLConnection connection) {
		ipAddress = header(connection, "Ip-Address");
		parsePlace(connection, "Continent", continent);
		parsePlace(connection, "Country", country);
		parsePlace(connection, "City", city);
		parsePlace(connection, "State-Province", stateProvince);
		location.longitude = header(connection, "Location-Longitude");
		location.latitude = header(connection, "Location-Latitude");
		location.metroCode = header(connection, "Location-Metro-Code");
		location.timeZone = header(connection, "Location-Time-Zone");
	}

	private static void parsePlace(HttpURLConnection connection, String part, Place place) {
		place.name = header(connection, part + "-Name");
		place.isoCode = header(connection, part + "-Iso-Code");
		place.geoNameId = header(connection, part + "-Geoname-Id");
	}

	private static String header(HttpURLConnection connection, String name) {
		String value = connection.getHeaderField("X-Geo-" + name);
		return value == null ? "" : value;
	}
}
