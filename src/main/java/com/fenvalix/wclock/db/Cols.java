/*
 * Defines the table names, column names, content URIs and default projections for the weather and
 * places tables, which Db uses in its SQL and queries. Each nested class is static, has a private
 * constructor and extends BaseColumns to get the _ID key.
 */
package com.fenvalix.wclock.db;

import android.net.Uri;
import android.provider.BaseColumns;

public class Cols {

    public static class Weather implements BaseColumns {

        private Weather() {
        }

        public static final String AUTHORITY = "com.fenvalix.wclock.weather";
        public static final String WEATHER_TABLE = "weather";

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
                + "/" + WEATHER_TABLE);

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/com.fenvalix.weather.forecast";

        /**
         * Aliases BaseColumns._ID, the table's integer primary key.
         */
        public static final String WEATHER_ID_COL = _ID;
        public static final String HUMIDITY_COL = "hum";
        public static final String COND_COL = "cond";
        public static final String TEMP_COL = "temp";
        public static final String DESC_COL = "desc";
        public static final String WIND_SPEED_COL = "ws";
        public static final String RAIN_COL = "snow";
        public static final String SNOW_COL = "rain";
        public static final String CLOUD_COVERAGE_COL = "cc";
        /**
         * Timestamp of a forecast; together with the place column it identifies the row that Db's
         * save updates.
         */
        public static final String TS_COL = "ts";

        public static final String WEATHER_PLACE_COL = "place";

        /**
         * Subset of columns for list queries: id, timestamp, condition and temperature.
         */
        public static final String[] DEFAULT_PROJECTION = new String[] {
                _ID, TS_COL, COND_COL, TEMP_COL
        };
    }

    public static class Places implements BaseColumns {

        private Places() {
        }
        public static final String AUTHORITY = "com.fenvalix.wclock.places";

        public static final String PLACES_TABLE = "places";

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
                + "/" + PLACES_TABLE);

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/com.fenvalix.weather.places";

        public static final String PLACES_ID_COL = _ID;

        public static final String PLACE_COL = "place";

        public static final String LAT_COL = "lat";

        public static final String LON_COL = "lon";

        /**
         * Db sets this to the save time in milliseconds; it orders places by recency and drives
         * pruning.
         */
        public static final String PLACES_TS_COL = "ts";

        public static final String SUNRISE_COL = "sunrise";

        public static final String SUNSET_COL = "sunset";

        /**
         * Every places column, in this order.
         */
        public static final String[] DEFAULT_PROJECTION = new String[] {
                _ID, PLACE_COL, LAT_COL, LON_COL, PLACES_TS_COL, SUNRISE_COL, SUNSET_COL
        };
    }
}
