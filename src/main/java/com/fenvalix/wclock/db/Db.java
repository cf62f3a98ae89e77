/*
 * Stores forecasts and places in a local SQLite database through SQLiteOpenHelper and maps rows to
 * and from Weather and Place objects. Each public method opens the database, runs its query or
 * write, and closes the cursor and database in a finally block, so no connection is held between
 * calls. Every public method is synchronized on the Db instance, so callers sharing one Db, such
 * as through AppContext, run one at a time. Saves update a matching row first and insert only when
 * none matched, and deleteOld prunes old forecasts and less recent places.
 */
package com.fenvalix.wclock.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fenvalix.wclock.domain.Place;
import com.fenvalix.wclock.domain.Weather;
import com.fenvalix.wclock.service.LocationService;

import java.util.ArrayList;
import java.util.List;

public class Db {

    public static final String DATABASE_NAME = "script.db";

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing installs, which drops and
     * recreates both tables and loses the stored data.
     */
    public static final int DATABASE_VERSION = 18;

    private final OpenHelper openHelper;

    private static final class OpenHelper extends SQLiteOpenHelper {

        /**
         * Forecast rows have no uniqueness constraint; Db's save keeps place and timestamp unique
         * by updating before it inserts.
         */
        private static final String CREATE_WEATHER_TABLE = "create table "
                + Cols.Weather.WEATHER_TABLE + " ("
                + Cols.Weather.WEATHER_ID_COL + " integer primary key, "
                + Cols.Weather.TS_COL + " integer not null, "
                + Cols.Weather.TEMP_COL + " real, "
                + Cols.Weather.COND_COL + " text,"
                + Cols.Weather.HUMIDITY_COL + " integer,"
                + Cols.Weather.WIND_SPEED_COL + " real,"
                + Cols.Weather.CLOUD_COVERAGE_COL + " integer,"
                + Cols.Weather.DESC_COL + " text,"
                + Cols.Weather.SNOW_COL + " real,"
                + Cols.Weather.RAIN_COL + " real,"
                + Cols.Weather.WEATHER_PLACE_COL + " text);";

        private static final String CREATE_PLACES_TABLE = "create table "
                + Cols.Places.PLACES_TABLE + " ("
                + Cols.Places.PLACES_ID_COL + " integer primary key, "
                + Cols.Places.PLACE_COL + " text,"
                + Cols.Places.LAT_COL + " real, "
                + Cols.Places.LON_COL + " real, "
                + Cols.Places.SUNRISE_COL + " integer, "
                + Cols.Places.SUNSET_COL + " integer, "
                + Cols.Places.PLACES_TS_COL + " integer not null);";

        private static final String DROP_WEATHER_TABLE = "drop table "
                + Cols.Weather.WEATHER_TABLE + ";";

        private static final String DROP_PLACES_TABLE = "drop table "
                + Cols.Places.PLACES_TABLE + ";";

        private final Context context;

        private OpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_WEATHER_TABLE);
            db.execSQL(CREATE_PLACES_TABLE);
        }

        /**
         * Rebuilds both tables from scratch, whatever the old and new versions are. The weather
         * drop must succeed, but a failing places drop is swallowed, so the places table is still
         * created when that drop fails, for example because the table is missing.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL(DROP_WEATHER_TABLE);
            db.execSQL(CREATE_WEATHER_TABLE);

            try {
                db.execSQL(DROP_PLACES_TABLE);
            } catch (SQLException e) {
            }

            db.execSQL(CREATE_PLACES_TABLE);
        }
    }

    public Db(Context context) {
        openHelper = new OpenHelper(context);
    }

    /**
     * Reads columns by name, so column order does not matter; builds the Weather from timestamp,
     * condition and temperature, then sets the remaining fields.
     */
    private synchronized Weather cursorToWeather(Cursor c) {
        long ts = c.getLong(c.getColumnIndex(Cols.Weather.TS_COL));
        String cond = c.getString(c.getColumnIndex(Cols.Weather.COND_COL));
        float temp = c.getFloat(c.getColumnIndex(Cols.Weather.TEMP_COL));

        Weather w = new Weather(ts, cond, temp);
        w.setCloudCoverage((int) c.getLong(c.getColumnIndex(Cols.Weather.CLOUD_COVERAGE_COL)));
        w.setHumidity((int) c.getLong(c.getColumnIndex(Cols.Weather.HUMIDITY_COL)));
        w.setWindSpeed(c.getFloat(c.getColumnIndex(Cols.Weather.WIND_SPEED_COL)));
        w.setSnow(c.getFloat(c.getColumnIndex(Cols.Weather.SNOW_COL)));
        w.setRain(c.getFloat(c.getColumnIndex(Cols.Weather.RAIN_COL)));
        w.setDesc(c.getString(c.getColumnIndex(Cols.Weather.DESC_COL)));
        return w;
    }

    /**
     * Maps one places row to a Place with its coordinates, sunrise, sunset and the save timestamp
     * that findPlaces and deleteOld rely on.
     */
    private synchronized Place cursorToPlace(Cursor c) {
        String name = c.getString(c.getColumnIndex(Cols.Places.PLACE_COL));

        double lat = c.getDouble(c.getColumnIndex(Cols.Places.LAT_COL));
        double lon = c.getDouble(c.getColumnIndex(Cols.Places.LON_COL));

        Long sunset = c.getLong(c.getColumnIndex(Cols.Places.SUNSET_COL));
        Long sunrise = c.getLong(c.getColumnIndex(Cols.Places.SUNRISE_COL));

        final Place place = new Place(name, lat, lon);
        if (sunrise != null && sunset != null) {
            place.setSunrise(sunrise);
            place.setSunset(sunset);
        }
        place.setTs(c.getLong(c.getColumnIndex(Cols.Places.PLACES_TS_COL)));

        return place;
    }

    /**
     * Selects every column of the forecasts for one place, oldest timestamp first; the place is
     * passed as a bound argument.
     */
    private Cursor query(SQLiteDatabase db, String place) {
        return db.query(Cols.Weather.WEATHER_TABLE, null, Cols.Weather.WEATHER_PLACE_COL + " = ?", new String[] { place }, null, null, Cols.Weather.TS_COL + " ASC");
    }

    /**
     * Returns the forecasts of a place in ascending timestamp order, or an empty list when none
     * match.
     */
    public synchronized List<Weather> findAll(String place) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = openHelper.getReadableDatabase();
            List<Weather> result = new ArrayList<Weather>();
            cursor = query(db, place);
            while (cursor.moveToNext()) {
                result.add(cursorToWeather(cursor));
            }
            return result;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
    }


    /**
     * Returns at most 20 places, newest save timestamp first; deleteOld uses this same set as the
     * places to keep.
     */
    private Cursor queryPlace(SQLiteDatabase db) {
        return db.query(Cols.Places.PLACES_TABLE, null, null, null, null, null, Cols.Places.PLACES_TS_COL + " DESC", "20");
    }

    /**
     * Returns the first place with this exact name, or null. Names are not unique in the schema,
     * but save updates rows by name, so it never inserts a repeat.
     */
    public synchronized Place find(String name) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = openHelper.getReadableDatabase();
            cursor = db.query(Cols.Places.PLACES_TABLE, null, Cols.Places.PLACE_COL + " = ?", new String[] { name }, null, null, null);
            if (cursor.moveToNext()) {
                return cursorToPlace(cursor);
            } else {
                return null;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
    }

    public synchronized List<Place> findPlaces() {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = openHelper.getReadableDatabase();
            List<Place> result = new ArrayList<Place>();
            cursor = queryPlace(db);
            while (cursor.moveToNext()) {
                result.add(cursorToPlace(cursor));
            }
            return result;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
    }

    private Cursor queryLocation(SQLiteDatabase db, String placeName) {
        return db.query(Cols.Places.PLACES_TABLE, null, Cols.Places.PLACE_COL + " = ?", new String[] { placeName }, null, null, null);
    }

    /**
     * Same lookup as find, but returns only the place's location, or null when no row matches.
     */
    public synchronized LocationService.Location findLocation(String placeName) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = openHelper.getReadableDatabase();
            cursor = queryLocation(db, placeName);
            if (cursor.moveToNext()) {
                Place place = cursorToPlace(cursor);
                return place.getLocation();
            } else {
                return null;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * The condition is stored through toString, so it must be non-null; the place column ties the
     * row to a place for query and save.
     */
    private ContentValues getContentValues(Weather weather) {
        ContentValues cv = new ContentValues();
        cv.put(Cols.Weather.TS_COL, weather.getTimestamp());
        cv.put(Cols.Weather.TEMP_COL, weather.getTemperature());
        cv.put(Cols.Weather.COND_COL, weather.getCondition().toString());
        cv.put(Cols.Weather.CLOUD_COVERAGE_COL, weather.getCloudCoverage());
        cv.put(Cols.Weather.HUMIDITY_COL, weather.getHumidity());
        cv.put(Cols.Weather.WIND_SPEED_COL, weather.getWindSpeed());
        cv.put(Cols.Weather.RAIN_COL, weather.getRain());
        cv.put(Cols.Weather.SNOW_COL, weather.getSnow());
        cv.put(Cols.Weather.DESC_COL, weather.getDesc());
        cv.put(Cols.Weather.WEATHER_PLACE_COL, weather.getPlace());
        return cv;
    }

    private ContentValues getContentValues(Place place) {
        ContentValues cv = new ContentValues();
        cv.put(Cols.Places.PLACE_COL, place.getName());
        cv.put(Cols.Places.LAT_COL, place.getLat());
        cv.put(Cols.Places.LON_COL, place.getLon());
        cv.put(Cols.Places.SUNRISE_COL, place.getSunrise());
        cv.put(Cols.Places.SUNSET_COL, place.getSunset());
        // The timestamp is always the current time in milliseconds, so every save refreshes a
        // place's recency for findPlaces and deleteOld.
        cv.put(Cols.Places.PLACES_TS_COL, System.currentTimeMillis());
        return cv;
    }

    /**
     * Upsert keyed on place and timestamp. Matching rows are updated and -1 is returned; otherwise
     * the row is inserted and insert's result is returned, which is the new row id or -1 on error.
     */
    public synchronized long save(Weather weather) {
        SQLiteDatabase db = null;
        try {
            db = openHelper.getWritableDatabase();
            int update = db.update(Cols.Weather.WEATHER_TABLE, getContentValues(weather), Cols.Weather.WEATHER_PLACE_COL + " = ? and " + Cols.Weather.TS_COL + " = ?", new String[] { weather.getPlace(), "" + weather.getTimestamp() });
            if (update != 0) {
                return -1;
            }
            return db.insert(Cols.Weather.WEATHER_TABLE, null,
                    getContentValues(weather));
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Same upsert as for Weather, but keyed on the place name alone; an update also refreshes the
     * save timestamp.
     */
    public synchronized long save(Place place) {
        SQLiteDatabase db = null;
        try {
            db = openHelper.getWritableDatabase();
            // Concatenating with "" turns a null name into the string "null" rather than passing a
            // null argument.
            int update = db.update(Cols.Places.PLACES_TABLE, getContentValues(place), Cols.Places.PLACE_COL + " = ?", new String[] { "" + place.getName() });
            if (update != 0) {
                return -1;
            }
            return db.insert(Cols.Places.PLACES_TABLE, null,
                    getContentValues(place));
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Prunes both tables: forecasts more than six hours old, and places saved before the oldest of
     * the 20 most recent. findPlaces runs first and opens and closes its own connection before the
     * writable one opens. Both methods lock the same instance, and the reentrant lock lets the
     * nested call proceed.
     */
    public synchronized void deleteOld() {
        List<Place> places = findPlaces();

        SQLiteDatabase db = null;
        try {
            db = openHelper.getWritableDatabase();
            // The cutoff is in seconds: current millis / 1000 minus 21,600 (6 × 60 × 60). At
            // 1,700,000,000,000 ms it is 1,699,978,400, so forecasts whose ts is below that are
            // removed.
            db.delete(Cols.Weather.WEATHER_TABLE, Cols.Weather.TS_COL + " < ?", new String[] { (System.currentTimeMillis()/1000 - 6 * 60 * 60) + "" });
            // keep only the places returned by findPlaces (the most recent ones)
            long lastTs = System.currentTimeMillis();
            // Finds the smallest save timestamp among the kept places, starting from now:
            // timestamps 500, 300 and 200 give 200. With no places, lastTs stays at now, so every
            // place saved before now is deleted.
            for (Place place : places) {
                if (place.getTs() < lastTs) {
                    lastTs = place.getTs();
                }
            }
            // Rows that share the oldest kept timestamp survive, so more than 20 places can remain
            // when timestamps tie.
            db.delete(Cols.Places.PLACES_TABLE, Cols.Places.PLACES_TS_COL + " < ?", new String[] { lastTs + "" });
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

}
