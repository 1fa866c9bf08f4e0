/*
 * Opens the SQLite database tag_database at schema version 4 and creates its single table
 * tags_table, one row per tag, keyed by an autoincrement id.
 */
package com.welvadex.teddytag;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class TagDatabaseHelper extends SQLiteOpenHelper {
    private final String logTag = "SQLiteHelper";

    public TagDatabaseHelper(Context context) {
        super(context, "tag_database", null, 4);
    }

    @Override
    public final void onCreate(SQLiteDatabase database) {
        database.execSQL("create table tags_table(id integer primary key autoincrement, name text, address text, latitude double, longitude double, marker_latitude double, marker_longitude double, incoming_call int, proximity int, volume int, map_location int, tag_symbol int, custom_symbol text, buzzer int, map_load int, ringtone_uri string, sleep int, timestamp text);");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Upgrading from any older version drops the table and recreates it empty, so every stored
        // tag is lost.
        database.execSQL("DROP TABLE IF EXISTS tags_table");
        onCreate(database);
    }
}
