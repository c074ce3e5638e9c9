/*
 * Opens and versions the app's SQLite database through SQLiteOpenHelper, which calls onCreate for
 * a new database file and onUpgrade when the stored version is older than DATABASE_VERSION.
 */
package com.example.parksimply;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelperDB extends SQLiteOpenHelper {


    private static final String DATABASE_NAME = "databaze";    // Database Name
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the old number on existing installs.
     */
    private static final int DATABASE_VERSION = 2;    // Database Version


    public DBHelperDB(Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Fresh installs get all thirteen columns at once; id is the key that insert or replace in
        // DBHelper conflicts on.
        String sql = "create table parkingTickets(id string primary key, place text, zone text, spz text, valid_from integer, valid_to integer, price numeric, currency text, code text, message text, card text, order_next text, transaction_id text);";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String sql = null;
        // A version 1 database lacks transaction_id; existing rows hold null there after the
        // ALTER.
        if (oldVersion == 1) {
            // WE HAVE VERSION 1
            sql = "ALTER TABLE parkingTickets ADD COLUMN transaction_id text";
            db.execSQL(sql);
        }
    }


}
