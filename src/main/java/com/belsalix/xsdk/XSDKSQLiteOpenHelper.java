/*
 * Keeps one open helper at a time in a static field. It is at schema version 1 and its create and
 * upgrade hooks are empty, so tables exist only once plugins issue their own SQL through createDb.
 */
package com.belsalix.xsdk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The XSDK database (one file per path); plugins create their own tables through createDb.
 */
public class XSDKSQLiteOpenHelper extends SQLiteOpenHelper {
    private static XSDKSQLiteOpenHelper mInstance;

    private XSDKSQLiteOpenHelper(Context context, String path) {
        super(context, path, null, 1);
    }

    public static synchronized XSDKSQLiteOpenHelper getInstance(Context context, String path) {
        // A different path replaces the held helper, so callers that alternate between two paths
        // get a new helper on every switch.
        if (mInstance == null || !path.equals(mInstance.getDatabaseName())) {
            // The application context keeps the long-lived helper from holding on to an activity.
            mInstance = new XSDKSQLiteOpenHelper(context.getApplicationContext(), path);
        }
        return mInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void createDb(String sql) {
        // getWritableDatabase opens or creates the file on first use; a bad statement throws
        // SQLException back to the caller.
        getWritableDatabase().execSQL(sql);
    }
}
