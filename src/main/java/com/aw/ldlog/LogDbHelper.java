package com.aw.ldlog;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

/**
 * onCreate and onUpgrade are empty, so a version change only records the new number and leaves the
 * schema untouched.
 */
public class LogDbHelper extends SQLiteOpenHelper {
        public static final int DATABASE_VERSION = 15;
        public static final String DATABASE_NAME = "LDlog.db";
        public static final String TABLEPREFIX = "wpts_";

        LogDbHelper(Context context) {
            // The application context keeps the helper from holding on to an Activity.
            super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
        }

    /**
     * Disables the Write-Ahead Logging on SDK >=28.
     *
     * @param db Database to switch to rollback mode (non-WAL)
     */
    private void disableWalIfSupported(SQLiteDatabase db) {
        if (Build.VERSION.SDK_INT >= 28) {
            db.disableWriteAheadLogging();
        }
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        // onConfigure runs on every open, before onCreate, onUpgrade and onOpen, so the journal
        // mode is set before any statement.
        super.onConfigure(db);
        // disable WAL on newer Android devices
        disableWalIfSupported(db);

    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    @Override
        public void onCreate(SQLiteDatabase db) {
         }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
          }

        /**
         * The empty override stops the default SQLiteException when this code opens a database
         * with a higher version.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        /**
         * Returns true even when no database existed, because the result of deleteDatabase is
         * ignored.
         */
        public static boolean deleteDatabase2(Context c) {
            boolean ret=false;
            try {
                c.getApplicationContext().deleteDatabase(DATABASE_NAME);
                ret = true;
            } catch (Exception e) {
                ret=false;
            }
            return ret;
        }

        /**
         * Determine the table name of a logbook.
         *
         * @param logbookTag Integer id of the logbook
         * @return           String name of logbook table
         */
        public static String tableNameForId(int logbookTag) {
            // Logbook 7 maps to table "wpts_7".
            return TABLEPREFIX+ Integer.toString(logbookTag);
        }
}
