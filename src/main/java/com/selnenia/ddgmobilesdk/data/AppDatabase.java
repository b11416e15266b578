/*
 * Builds one Room database per process over the group, user and permission tables and exposes its
 * five DAOs. getInstance creates the database on its first call, under a class lock, and then
 * posts true to a LiveData flag that observers read through getDatabaseCreated. clearAllTables
 * empties the tables inside one transaction.
 */
package com.selnenia.ddgmobilesdk.data;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.selnenia.ddgmobilesdk.AppExecutors;
import com.selnenia.ddgmobilesdk.data.dao.GroupDao;
import com.selnenia.ddgmobilesdk.data.dao.GroupPermissionDao;
import com.selnenia.ddgmobilesdk.data.dao.PermissionDao;
import com.selnenia.ddgmobilesdk.data.dao.UserDao;
import com.selnenia.ddgmobilesdk.data.dao.UserPermissionDao;
import com.selnenia.ddgmobilesdk.data.entity.GroupEntity;
import com.selnenia.ddgmobilesdk.data.entity.PermissionEntity;
import com.selnenia.ddgmobilesdk.data.entity.UserEntity;

/**
 * The local cache of the key server's users, groups and permissions. AppDatabase_Impl holds the
 * schema.
 */
@Database(entities = {GroupEntity.class, UserEntity.class, PermissionEntity.class}, version = 1)
public abstract class AppDatabase extends RoomDatabase {

    // The database file name Room opens under the app's database directory. Renaming it makes the
    // app open a new, empty database.
    static final String DATABASE_NAME = "ddgmobilesdk-db";

    // Being volatile, a thread that sees a non-null value outside the lock also sees the fully
    // built database.
    private static volatile AppDatabase sInstance;

    private final MutableLiveData<Boolean> mIsDatabaseCreated = new MutableLiveData<>();

    public abstract GroupDao groupDao();

    public abstract UserDao userDao();

    public abstract PermissionDao permissionDao();

    public abstract UserPermissionDao userPermissionDao();

    public abstract GroupPermissionDao groupPermissionDao();

    public static AppDatabase getInstance(final Context context, final AppExecutors executors) {
        if (sInstance == null) {
            synchronized (AppDatabase.class) {
                if (sInstance == null) {
                    // The application context keeps the singleton from holding on to an Activity
                    // or other short-lived context.
                    sInstance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, DATABASE_NAME)
                            .build();
                    // postValue rather than setValue, since this may run off the main thread;
                    // observers receive true later on the main thread.
                    sInstance.mIsDatabaseCreated.postValue(true);
                }
            }
        }
        return sInstance;
    }

    /** Room's clearAllTables, which AppDatabase_Impl leaves out: empties the three tables. */
    @Override
    public void clearAllTables() {
        // If any DELETE throws, endTransaction runs without setTransactionSuccessful and rolls
        // back, so the tables are emptied together or not at all.
        beginTransaction();
        try {
            // These names must match the schema's table names; they are quoted with backticks, as
            // Room quotes them.
            for (String table : new String[]{"permission", "users", "groups"}) {
                getOpenHelper().getWritableDatabase().execSQL("DELETE FROM `" + table + "`");
            }
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }

    /** Holds true once the database is built; DataRepository forwards rows only then. */
    public LiveData<Boolean> getDatabaseCreated() {
        return mIsDatabaseCreated;
    }
}
