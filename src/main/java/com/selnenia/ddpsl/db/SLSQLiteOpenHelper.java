/*
 * Base class for SQLCipher-backed helpers that key each database with the master key string from
 * the SDK security helper and install the migration hook. Both accessors load the native
 * libraries, then open with that key; when no key is available they log, reset the keys-available
 * app status and return null, so callers must handle a null database.
 */
package com.selnenia.ddpsl.db;

import android.content.Context;
import android.util.Log;

import com.selnenia.ddgmobilesdk.SDKSecurityHelper;
import com.selnenia.ddpsl.app.SLAppState;
import com.selnenia.ddpsl.security.SLSecurityMgrInternal;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public abstract class SLSQLiteOpenHelper extends SQLiteOpenHelper {

    private static final String TAG = "SLSQLiteOpenHelper";

    private String databaseName = null;

    private Context mContext;

    private static volatile SLSecurityMgrInternal mSecurityMgr;

    public SLSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {

        super(context, name, factory, version, new SLSQLiteDatabaseHook(context));

        mContext = context;
        databaseName = name;

        // The class-level lock stops concurrent constructors from each fetching the shared
        // security manager, and volatile makes the stored value visible to other threads.
        synchronized (SLSQLiteOpenHelper.class) {
            if (mSecurityMgr == null) {
                mSecurityMgr = SLSecurityMgrInternal.getInstance(mContext);
            }
        }
    }

    public Context getContext() {
        return mContext;
    }

    public SQLiteDatabase getWritableDatabase() {

        String dgKey = SDKSecurityHelper.getMasterKeyString();

        // The native libraries must be loaded before any SQLCipher open call.
        SQLiteDatabase.loadLibs(mContext);

        if (dgKey != null && dgKey.length() >= 1) {
            // The key is passed in SQLCipher's x'...' raw-key form, so it is used directly as key
            // bytes rather than run through passphrase derivation.
            SQLiteDatabase db = getWritableDatabase("x'" + dgKey + "'");
            return db;
        } else {
            Log.d(TAG, String.format("getWritableDatabase - %s", databaseName), new Exception());
            Log.w(TAG, "Data Guardian Keys are null", new Exception());
            SLAppState.getInstance().resetAppStatus(SLAppState.SLAppStatus.APP_STATE_KEYS_AVAILABLE);
            return null;
        }
    }

    public SQLiteDatabase getReadableDatabase() {
        String dgKey = SDKSecurityHelper.getMasterKeyString();

        SQLiteDatabase.loadLibs(mContext);

        if (dgKey != null && dgKey.length() >= 1) {
            SQLiteDatabase db = getReadableDatabase("x'" + dgKey + "'");
            return db;
        } else {
            Log.d(TAG, String.format("getReadableDatabase - %s", databaseName), new Exception());
            Log.e(TAG, "Data Guardian Keys are null");
            SLAppState.getInstance().resetAppStatus(SLAppState.SLAppStatus.APP_STATE_KEYS_AVAILABLE);
            return null;
        }
    }
}
