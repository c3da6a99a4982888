/*
 * Keeps the beacon list in a one-table SQLite database. Callers call open before any query or
 * write, because db is set only there. A sync then marks every row disabled and adds or updates
 * each beacon by its _id. Rows left untouched after disableAllBeacons stay disabled, which is how
 * the tests see a dropped beacon as enabled 0.
 */
package com.mivovex;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The beacons of the app JSON, stored locally.
 */
public class DBBeaconsAdapter extends SQLiteOpenHelper {
    private static final String TABLE = "beacons";
    private SQLiteDatabase db;

    public DBBeaconsAdapter(Context context) {
        // Version 1; raising it makes onUpgrade drop and rebuild the table, losing every stored
        // beacon.
        super(context, "beacons.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column order matters to readers that go by index: the tests read _id, enabled and uuid
        // at 0 to 2 and timeout at 10.
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY, enabled INTEGER, uuid TEXT, major INTEGER, minor INTEGER,"
                + " longitude REAL, latitude REAL, message TEXT, redirect_url TEXT, distance TEXT, timeout INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    public void open() {
        db = getWritableDatabase();
    }

    public void disableAllBeacons() {
        ContentValues values = new ContentValues();
        // ContentValues binds the boolean as 0 or 1 in the INTEGER column.
        values.put("enabled", false);
        // A null where clause updates every row.
        db.update(TABLE, values, null, null);
    }

    public Cursor getAllBeacons() {
        // Rows come ordered by _id; the caller closes the cursor.
        return db.query(TABLE, null, null, null, null, null, "_id");
    }

    public void addBeacon(int id, boolean enabled, String uuid, int major, int minor, double longitude, double latitude,
                          String message, String redirectUrl, String distance, int timeout) {
        ContentValues values = values(enabled, uuid, major, minor, longitude, latitude, message, redirectUrl, distance, timeout);
        values.put("_id", id);
        // insert returns -1 instead of throwing when the _id already exists, so adding a stored id
        // leaves the old row as it was; updateBeacon is the path for known ids.
        db.insert(TABLE, null, values);
    }

    public void updateBeacon(int id, boolean enabled, String uuid, int major, int minor, double longitude, double latitude,
                             String message, String redirectUrl, String distance, int timeout) {
        // Matches by _id; an unknown id updates no rows and inserts nothing.
        db.update(TABLE, values(enabled, uuid, major, minor, longitude, latitude, message, redirectUrl, distance, timeout),
                "_id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Shared by add and update so both write the same columns; _id is left out, so an update never
     * changes the key.
     */
    private static ContentValues values(boolean enabled, String uuid, int major, int minor, double longitude, double latitude,
                                        String message, String redirectUrl, String distance, int timeout) {
        ContentValues values = new ContentValues();
        values.put("enabled", enabled);
        values.put("uuid", uuid);
        values.put("major", major);
        values.put("minor", minor);
        values.put("longitude", longitude);
        values.put("latitude", latitude);
        values.put("message", message);
        values.put("redirect_url", redirectUrl);
        values.put("distance", distance);
        values.put("timeout", timeout);
        return values;
    }
}
