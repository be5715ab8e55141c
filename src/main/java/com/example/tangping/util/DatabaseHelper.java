package com.example.tangping.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * The user's database, named by dbName, which the Flutter side reads too. One helper per name.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final Map<String, DatabaseHelper> instances = new HashMap<>();
    private static final String CREATE_SLIDE_AB_LOG = "CREATE TABLE IF NOT EXISTS slide_ab_log ("
            + "id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, money TEXT, create_time INTEGER, sort INTEGER)";
    private final String dbName;

    private DatabaseHelper(Context context, String dbName, int version) {
        super(context.getApplicationContext(), dbName, null, version);
        this.dbName = dbName;
    }

    public static synchronized DatabaseHelper getInstance(Context context, String dbName, int version) {
        DatabaseHelper helper = instances.get(dbName);
        if (helper == null) {
            helper = new DatabaseHelper(context, dbName, version);
            instances.put(dbName, helper);
        }
        return helper;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_SLIDE_AB_LOG);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(CREATE_SLIDE_AB_LOG);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        // The Flutter side may have made the database without this table.
        db.execSQL(CREATE_SLIDE_AB_LOG);
    }

    /**
     * Writes the map as one row of the table; returns its row id, or -1 when the insert fails.
     */
    public long insert(Map<String, Object> values, String table) {
        ContentValues contentValues = new ContentValues();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            contentValues.put(entry.getKey(), entry.getValue() == null ? null : String.valueOf(entry.getValue()));
        }
        return getWritableDatabase().insert(table, null, contentValues);
    }

    /**
     * Closes the database; the next getInstance opens it again.
     */
    public void closeDatabase() {
        synchronized (DatabaseHelper.class) {
            instances.remove(dbName);
        }
        close();
    }
}
