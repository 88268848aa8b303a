/*
 * Wraps one SQLCipher database, opened with a password from PasswordProvider, behind insert,
 * query, update and delete helpers that catch exceptions from SQLCipher and return -1 or null
 * instead of throwing. Nothing is read or written until initialize() succeeds. Until then, or
 * after delete() closes and removes the file, sqlDatabase is null: each write helper then logs and
 * calls Assert.never(), and query returns null. flushExpiredKeys reads each permission's validTo
 * through query and deletes rows whose remaining seconds are negative.
 */
package com.nortafen.sdk.common.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.nortafen.sdk.residential.persistence.PermissionType;
import com.nortafen.sdk.support.logging.UnikeyLogTags;
import com.nortafen.sdk.support.logging.Unilog;
import com.nortafen.sdk.support.util.Assert;

import java.util.Set;
import java.util.TreeSet;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteQueryBuilder;

@Singleton
public class Database {
    /**
     * Null before initialize() opens it and again after delete(); every helper checks it before
     * use.
     */
    private SQLiteDatabase           sqlDatabase;
    private final Context            context;
    private final PasswordProvider passwordProvider;

    @Inject
    Database(Context context, PasswordProvider passwordProvider) {
        this.context = context;
        this.passwordProvider = passwordProvider;
    }

    /**
     * Returns SQLCipher's count of deleted rows, or -1 when the database is not open or the delete
     * throws; whereClause is used with no bind arguments.
     */
    public long delete(String whichTable, String whereClause) {
        long result = -1;
        if (sqlDatabase != null) {
            try {
                result = sqlDatabase.delete(whichTable, whereClause, null);
            } catch (Exception e) {
                Unilog.wtf(UnikeyLogTags.DATA_FAILURE, e, "cannot delete: ");
            }
        } else {
            Unilog.wtf(UnikeyLogTags.DATA_FAILURE, "delete: The database is null!!");
            Assert.never();
        }
        return result;
    }

    /**
     * Closes the connection before removing the file through a new helper; when already closed it
     * does nothing, so a second call has no effect.
     */
    public void delete() {
        if (sqlDatabase != null) {
            sqlDatabase.close();
            sqlDatabase = null;
            safeDelete(context);
        }
    }

    public void flushExpiredKeys() {
        // Ids are collected first and deleted afterwards, so the cursor is closed before any row
        // is removed; each id costs one delete call.
        Set<String> badThings = findExpiredPermissionIds();
        for (String thing : badThings) {
            delete("permissions", "_id='" + thing + "'");
        }
    }

    private Set<String> findExpiredPermissionIds() {
        // TreeSet drops repeated ids, so each id is deleted at most once.
        Set<String> result = new TreeSet<>();
        String tableName = "permissions";
        final String[] selectors = new String[]{"_id", "validTo"};
        // query returns null when the database is closed or the query fails; try-with-resources
        // accepts a null resource, and the null check then yields an empty set.
        try (Cursor cursor = query(tableName, selectors, null)) {
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // if we are less than zero then it's time to cut!
                    if (PermissionType.getSecondsRemaining(cursor.getString(cursor.getColumnIndex(selectors[1]))) < 0) {
                        result.add(cursor.getString(cursor.getColumnIndex(selectors[0])));
                    }
                    cursor.moveToNext();
                }
            }
        }
        return result;
    }

    public static void safeDelete(Context context) {
        // Uses the same database name as initialize(), so it removes the file initialize() opens,
        // and needs no open connection.
        DatabaseHelper databaseHelper  = new DatabaseHelper(context, "kevo");
        databaseHelper.deleteDatabase();
    }

    SQLiteDatabase getSqlDatabase() {
        return sqlDatabase;
    }


    /**
     * Returns true at once if already open. A null password means no account, so nothing opens and
     * false is returned. If opening throws, the file is deleted and opened once more, trading the
     * stored data for a new file built by onCreate; false only if that second attempt fails too.
     */
    public boolean initialize() {
        boolean result = false;
        if (sqlDatabase != null) {
            result = true;
        } else {
            Unilog.i(UnikeyLogTags.DATA_STATE, "Attempting to get account...");
            final String password = passwordProvider.getPassword();
            if (null == password) {
                Unilog.w(UnikeyLogTags.DATA_STATE, "No account available");
            } else {
                // SQLCipher's native libraries must be loaded before any database is opened.
                SQLiteDatabase.loadLibs(context);

                DatabaseHelper databaseHelper  = new DatabaseHelper(context, "kevo");
                try {
                    sqlDatabase = databaseHelper.getWritableDatabase(password);
                    result = true;
                } catch (Exception e) {
                    Unilog.wtf(UnikeyLogTags.DATA_FAILURE, e, "Cannot getWritableDatabase with secureKey");
                    Assert.never(e);
                    try {
                        databaseHelper.deleteDatabase();
                        sqlDatabase = databaseHelper.getWritableDatabase(password);
                        result = true;
                    } catch (Exception doublePrime) {
                        Unilog.wtf(UnikeyLogTags.DATA_FAILURE, doublePrime, "Unable to open database: ");
                    }
                }
            }
        }
        return result;
    }

    public long insert(String whichTable, ContentValues values) {
        Unilog.v("insert: " + values.toString());
        long result = -1;
        if (sqlDatabase != null) {
            try {
                // With CONFLICT_FAIL a row that breaks a constraint, such as a repeated primary
                // key, is not stored; if the call throws, result stays -1.
                result = sqlDatabase.insertWithOnConflict(whichTable, "", values, SQLiteDatabase.CONFLICT_FAIL);
            } catch (Exception e) {
            	Unilog.wtf(UnikeyLogTags.DATA_FAILURE, e, "insertion failed: ");
            }
        } else {
        	Unilog.wtf(UnikeyLogTags.DATA_FAILURE, "insert: The database is null!!");
            Assert.never();
        }
        return result;
    }

    /**
     * Unlike the write helpers, returns null without logging when the database is not open;
     * callers must handle null and close the cursor they get.
     */
    public net.sqlcipher.Cursor query(String whichTable, String[] selectors, String where) {
        net.sqlcipher.Cursor cursor = null;
        if (sqlDatabase != null) {
            SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
            builder.setTables(whichTable);
            try {
                cursor = builder.query(sqlDatabase, selectors, where, null, null, null, null);
            } catch (Exception e) {
            	Unilog.wtf(UnikeyLogTags.DATA_FAILURE, e, "cannot query: ");
            }
        }
        return cursor;
    }

    /**
     * Returns the number of rows changed, or -1 when the database is closed or the update throws;
     * where has no bind arguments.
     */
    public long update(String whichTable, ContentValues values, String where) {
        Unilog.v("update: " + values.toString());
        long result = -1;
        if (sqlDatabase != null) {
            try {
                result = sqlDatabase.update(whichTable, values, where, null);
            } catch (Exception e) {
            	Unilog.wtf(UnikeyLogTags.DATA_FAILURE, e, "cannot update: ");
            }
        } else {
            Unilog.wtf(UnikeyLogTags.DATA_FAILURE, "update: The database is null!!");
            Assert.never();
        }
        return result;
    }
}
