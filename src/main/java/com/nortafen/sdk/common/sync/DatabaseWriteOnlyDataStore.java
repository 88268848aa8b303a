package com.nortafen.sdk.common.sync;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import io.reactivex.Completable;

import java.util.List;

/**
 * Writes each item of a list as one row, all in one transaction.
 */
public abstract class DatabaseWriteOnlyDataStore<T> implements WriteOnlyDataStore<List<T>> {

    protected final SupportSQLiteDatabase sqliteDatabase;

    protected DatabaseWriteOnlyDataStore(SupportSQLiteDatabase sqliteDatabase) {
        this.sqliteDatabase = sqliteDatabase;
    }

    /**
     * Returns a statement bound to the values of the model, ready to execute.
     */
    protected abstract SupportSQLiteStatement getBoundSupportSQLiteStatement(T model);

    @Override
    public Completable store(List<T> data) {
        return Completable.fromAction(() -> {
            sqliteDatabase.beginTransaction();
            try {
                for (T model : data) {
                    getBoundSupportSQLiteStatement(model).executeInsert();
                }
                sqliteDatabase.setTransactionSuccessful();
            } finally {
                sqliteDatabase.endTransaction();
            }
        });
    }
}
