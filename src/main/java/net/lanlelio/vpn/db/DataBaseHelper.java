package net.lanlelio.vpn.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * One text value per topic (Server, Network, Online, OnlineGroup, ConfigsData, remaining_time,
 * install, ConnectData, ...). Each topic has its own database file with one table named after the
 * topic; the value lives in row "1". Each call opens the database and closes it again.
 */
public class DataBaseHelper extends SQLiteOpenHelper {
    private static final String ROW_ID = "1";
    private final String table;

    public DataBaseHelper(Context context, String topic) {
        super(context, "data_" + topic + ".db", null, 1);
        this.table = "\"" + topic.replace("\"", "\"\"") + "\"";
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + table + " (ID TEXT PRIMARY KEY, DATA TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** True when the row with this id exists. */
    public Boolean isExist(String id) {
        try {
            Cursor cursor = getReadableDatabase().rawQuery(
                    "SELECT 1 FROM " + table + " WHERE ID = ?", new String[]{id});
            try {
                return cursor.moveToFirst();
            } finally {
                cursor.close();
            }
        } finally {
            close();
        }
    }

    /** The value of row "1", or "" when there is none. */
    public String getData() {
        try {
            Cursor cursor = getReadableDatabase().rawQuery(
                    "SELECT DATA FROM " + table + " WHERE ID = ?", new String[]{ROW_ID});
            try {
                if (cursor.moveToFirst() && !cursor.isNull(0)) {
                    return cursor.getString(0);
                }
                return "";
            } finally {
                cursor.close();
            }
        } finally {
            close();
        }
    }

    /** Inserts row "1"; does nothing when it already exists. */
    public void insertData(String data) {
        try {
            ContentValues values = new ContentValues();
            values.put("ID", ROW_ID);
            values.put("DATA", data);
            getWritableDatabase().insert(table, null, values);
        } finally {
            close();
        }
    }

    /** Replaces the value of row "1"; does nothing when the row does not exist. */
    public void updateData(String data) {
        try {
            ContentValues values = new ContentValues();
            values.put("DATA", data);
            getWritableDatabase().update(table, values, "ID = ?", new String[]{ROW_ID});
        } finally {
            close();
        }
    }
}
