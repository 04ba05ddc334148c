/*
 * Opens the local SQLite file through SQLiteOpenHelper and creates both contract tables the first
 * time it is opened. On any version change, up or down, it drops and recreates them, so stored
 * rows do not survive a version change.
 */
package com.belvidex.Buganvilia.DataBase;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper {
    /**
     * Raising this number makes existing installs run onUpgrade on next open, which erases both
     * tables.
     */
    public static final int DATABASE_VERSION = 7;
    public static final String DATABASE_NAME = "FeedReader.db";

    public DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DataBaseContract.PendingNotification.SQL_CREATE_NOTIFICATION);
        db.execSQL(DataBaseContract.SetRegists.SQL_CREATE_SET_REGIST);
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Discard all stored data and recreate the tables
        db.execSQL(DataBaseContract.PendingNotification.SQL_DELETE_NOTIFICATION);
        db.execSQL(DataBaseContract.SetRegists.SQL_DELETE_SET_REGIST);
        // Recreating right after the drops leaves the database with both tables again, now empty.
        onCreate(db);
    }

    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // SQLiteOpenHelper's default onDowngrade throws, so a downgrade reuses the same
        // drop-and-recreate path instead.
        onUpgrade(db, oldVersion, newVersion);
    }

}
