/*
 * Opens the SDK's SQLite database through the AndroidX SupportSQLite layer. It provides a
 * configuration naming the file and the open-helper callback, a framework open-helper factory,
 * and, from both of these, a writable database. All three bindings are @Reusable, so Dagger may
 * cache them but does not promise a single instance.
 */
package com.nortafen.sdk.commercial.dagger.modules;

import android.content.Context;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory;

import com.nortafen.sdk.commercial.persistence.SmartReaderSqliteOpenHelperCallback;

import dagger.Module;
import dagger.Provides;
import dagger.Reusable;

/**
 * The database of credentials, organizations and readers.
 */
@Module
public abstract class DataModule {

    /**
     * File name inside the app's database directory; changing it opens a different, empty
     * database.
     */
    private static final String DATABASE_NAME = "smartreader.db";

    @Provides
    @Reusable
    static SupportSQLiteOpenHelper.Configuration provideSQLiteOpenHelperConfiguration(Context context,
                                                                                      SmartReaderSqliteOpenHelperCallback callback) {
        return SupportSQLiteOpenHelper.Configuration.builder(context)
                .name(DATABASE_NAME)
                .callback(callback)
                .build();
    }

    @Provides
    @Reusable
    static SupportSQLiteOpenHelper.Factory providesSupportSQLiteOpenHelperFactory() {
        return new FrameworkSQLiteOpenHelperFactory();
    }

    @Provides
    @Reusable
    static SupportSQLiteDatabase provideSupportSqliteDatabase(SupportSQLiteOpenHelper.Configuration configuration,
                                                              SupportSQLiteOpenHelper.Factory factory) {
        // getWritableDatabase opens or creates the file and runs the callback's create or upgrade
        // hooks. The first request for the database therefore does disk work on the calling
        // thread.
        return factory.create(configuration).getWritableDatabase();
    }
}
