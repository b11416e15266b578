package com.selnenia.ddpsl.db;

import android.content.Context;
import android.util.Log;

import com.selnenia.ddpsl.settings.SLSharedPreferences;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;

public class SLSQLiteDatabaseHook implements SQLiteDatabaseHook {

    private static final String TAG = "SLSQLiteDatabaseHook";

    private static final String PREFS = "com.selnenia.ddpsl.SQLCipherMigration";

    private Context mContext;


    public SLSQLiteDatabaseHook(Context context) {
        mContext = context;
    }

    @Override
    public void preKey(SQLiteDatabase database) {
        return;
    }

    @Override
    public void postKey(SQLiteDatabase database) {
        // Run the SQLCipher migration once per database path.
        SLSharedPreferences prefs = new SLSharedPreferences(mContext, PREFS, Context.MODE_PRIVATE);
        // The flag is keyed by the database file path and defaults to false, so each distinct file
        // is migrated on its first keyed open.
        boolean migrated = prefs.getBooleanClear(database.getPath(),
                false);

        if (!migrated) {
            Log.d(TAG, "Doing migration of db for " + database.getPath());
            database.rawExecSQL("PRAGMA cipher_migrate;");
            prefs.edit().putBooleanClear(database.getPath(),
                    true).commit();
        }
    }

    public static String getPrefName() {
        return PREFS;
    }

}
