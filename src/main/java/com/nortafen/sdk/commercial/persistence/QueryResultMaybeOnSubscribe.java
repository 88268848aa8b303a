/*
 * Reads the whole cursor into a list before emitting, and try-with-resources closes the cursor
 * even when the mapper throws. An exception from the query or the mapper leaves subscribe before
 * anything is emitted.
 */
package com.nortafen.sdk.commercial.persistence;

import android.database.Cursor;

import androidx.sqlite.db.SupportSQLiteDatabase;

import com.squareup.sqldelight.SqlDelightQuery;

import io.reactivex.MaybeEmitter;
import io.reactivex.MaybeOnSubscribe;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs a query on subscription and emits its rows, each mapped from the cursor; no rows completes
 * empty.
 */
public class QueryResultMaybeOnSubscribe<T> implements MaybeOnSubscribe<List<T>> {

    private final SupportSQLiteDatabase database;
    private final SqlDelightQuery query;
    private final Function<Cursor, T> mapper;

    public QueryResultMaybeOnSubscribe(SupportSQLiteDatabase database, SqlDelightQuery query, Function<Cursor, T> mapper) {
        this.database = database;
        this.query = query;
        this.mapper = mapper;
    }

    @Override
    public void subscribe(MaybeEmitter<List<T>> emitter) throws Exception {
        // Rows are gathered first so that the cursor is closed before the emitter is called.
        List<T> rows = new ArrayList<>();
        try (Cursor cursor = database.query(query)) {
            while (cursor.moveToNext()) {
                rows.add(mapper.apply(cursor));
            }
        }
        // Callers see a query with no rows as an empty Maybe, never as an empty list.
        if (rows.isEmpty()) {
            emitter.onComplete();
        } else {
            emitter.onSuccess(rows);
        }
    }
}
