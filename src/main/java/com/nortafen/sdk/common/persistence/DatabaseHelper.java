/*
 * Defines the schema of the encrypted database and moves older files forward to schema version 16.
 * For a new file SQLiteOpenHelper calls onCreate, which builds all eight tables in their final
 * shape. For an older file it calls onUpgrade with the stored version, which applies each numbered
 * step above that version in order. The hook's postKey runs a cipher migration every time the key
 * is applied and throws if that fails. Database calls deleteDatabase when the file cannot be
 * opened or must be wiped.
 */
package com.nortafen.sdk.common.persistence;

import android.content.Context;

import com.nortafen.sdk.residential.network.legacy.NetworkService;
import com.nortafen.sdk.support.logging.UnikeyLogTags;
import com.nortafen.sdk.support.logging.Unilog;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteOpenHelper;

class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Holds the application context rather than the caller's, so the helper keeps no Activity or
     * other short-lived context alive.
     */
    Context context;
    private String  databaseName;

    DatabaseHelper(final Context context, String databaseName) {
        // 16 is the schema version; raising it makes the superclass call onUpgrade, which then
        // needs a matching step, and onCreate must be changed to the same final shape.
        super(context, databaseName, null, 16, new SQLiteDatabaseHook() {
            // No work is needed before the key is applied.
            @Override
            public void preKey(SQLiteDatabase sqLiteDatabase) {}

            @Override
            public void postKey(SQLiteDatabase sqLiteDatabase) {
                // migrates a SQLCipher 3.x database to the 4.x format; "0" means success
                Cursor migrationSuccess = sqLiteDatabase.rawQuery("PRAGMA cipher_migrate",null);
                migrationSuccess.moveToFirst();
                if (!migrationSuccess.getString(0).equals("0")) {
                    migrationSuccess.close();
                    throw new IllegalStateException("3.x to 4.x sqlcipher migration failed");
                }
                migrationSuccess.close();
            }
        });
        this.context = context.getApplicationContext();
        this.databaseName = databaseName;
    }

    /**
     * Joins names with ", " and adds no separator after the last; for [a, b, c] the result is "a,
     * b, c".
     */
    private String joinColumns(List<String> columns) {
        StringBuilder result = new StringBuilder();
        for (String column :
                columns) {
            result.append(column);
            if (columns.indexOf(column) != (columns.size() - 1)) {
                result.append(", ");
            }
        }
        return result.toString();
    }

    /**
     * Rebuilds a table in place: rename it to temp_table, create the new shape, copy the rows,
     * drop the old copy. The INSERT names no target columns, so keepColumns must match the new
     * table's columns in count and order. A table already named temp_table would make the rename
     * fail.
     */
    private void rebuildTable(SQLiteDatabase db, String tableName, String createStatement, List<String> keepColumns) {
        db.execSQL("ALTER TABLE "
                + tableName
                + " RENAME TO temp_table");
        db.execSQL(createStatement);
        db.execSQL("INSERT INTO "
                + tableName
                + " SELECT "
                + joinColumns(keepColumns)
                + " FROM temp_table");
        db.execSQL("DROP TABLE temp_table");
    }

    private boolean hasDeviceTypeColumn(SQLiteDatabase db){

        // LIMIT 0 returns no rows, but the cursor still carries the column names, which is all
        // getColumnIndex needs.
        final String query = "SELECT * FROM Certificates LIMIT 0";

        try (final Cursor cursor = db.rawQuery(query, null)) {
            return cursor.getColumnIndex("DeviceType") != -1;
        } catch (final Exception e) {
           Unilog.wtf(UnikeyLogTags.DATA_FAILURE, e, "error: ");
        }
        return false;
    }

    /**
     * Returns true only if the file existed and was removed; false when it was absent or could not
     * be deleted. Database.delete() closes its connection before calling here.
     */
    public boolean deleteDatabase() {
        Unilog.v(UnikeyLogTags.DATA_STATE, "Deleting database.");
        boolean result = false;
        File databaseFile = new File(context.getDatabasePath(databaseName).getPath());
        if (databaseFile.exists()) {
            result = databaseFile.delete();
        }
        return result;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Builds the full version-16 schema at once, so a new file never passes through onUpgrade.
        // IF NOT EXISTS lets it run over tables that already exist. A failure is logged, not
        // rethrown, so the tables after the failing statement are never created.
        if (db != null) {
            try {
                db.execSQL("CREATE TABLE IF NOT EXISTS Certificates (PrivateKey TEXT, PrivateSigningKey TEXT, PublicSigningKey TEXT, SignedPublicCertificate TEXT, UUID TEXT, DeviceName TEXT, Expiry TEXT, DeviceType TEXT)");
                db.execSQL("CREATE TABLE IF NOT EXISTS Locks (_id TEXT NOT NULL PRIMARY KEY, name TEXT, description TEXT, LockSharedSecret TEXT, activePermissions NUMERIC, pendingPermissions NUMERIC, rejectedPermissions NUMERIC, revokedPermissions NUMERIC, HardwareCertificate TEXT, brand TEXT, firmwareVersion TEXT, upgradeVersion TEXT, Latitude TEXT, Longitude TEXT, Timezone TEXT, upgradeStatus TEXT, NinePlusOne TEXT DEFAULT 'NO', availableKeyCount TEXT DEFAULT '0', totalKeyCount TEXT DEFAULT '0', maxKeyCount TEXT DEFAULT '0', remainingKeyCount TEXT DEFAULT '0', boltState TEXT, boltStateTime TEXT, hardwareType NUMERIC DEFAULT 0, sequenceNumber NUMERIC DEFAULT 0, historySequenceNumber NUMERIC DEFAULT 0, batteryLevel INTEGER DEFAULT -1, batteryChargeStatus INTEGER DEFAULT 0, mainPowerStatus INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE IF NOT EXISTS Permissions (_id TEXT NOT NULL PRIMARY KEY, lock_id TEXT, name TEXT, message TEXT, certificate TEXT, grantee_id TEXT, grantee_firstname TEXT, grantee_lastname TEXT, grantee_username TEXT, grantor_id TEXT, grantor_firstname TEXT, grantor_lastname TEXT, grantor_username TEXT, status TEXT, type TEXT, validFrom TEXT, validTo TEXT, start TEXT, end TEXT, expiry TEXT, upgradeStatus TEXT)");
                db.execSQL("CREATE TABLE IF NOT EXISTS Devices (permission_id TEXT NOT NULL PRIMARY KEY, lock_id TEXT, deviceDbuToken TEXT, deviceVerificationToken TEXT, grantee_device_id TEXT, grantor_user_id TEXT, certificate TEXT, status TEXT, name TEXT)");
                db.execSQL("CREATE TABLE IF NOT EXISTS Profile (UserID TEXT NOT NULL PRIMARY KEY, Username TEXT, FirstName TEXT, LastName TEXT, Verified NUMERIC)");
                db.execSQL("CREATE TABLE IF NOT EXISTS Users (_id TEXT NOT NULL PRIMARY KEY, Username TEXT, FirstName TEXT, LastName TEXT)");
                db.execSQL("CREATE TABLE IF NOT EXISTS LockFeatures (lock_id TEXT NOT NULL, feature NUMERIC NOT NULL DEFAULT '0', available TEXT NOT NULL DEFAULT 'NO', requiredVersion TEXT DEFAULT '0.0.1', reason NUMERIC NOT NULL DEFAULT '0')");
                db.execSQL("CREATE TABLE IF NOT EXISTS UserFeatures (user_id TEXT NOT NULL, feature NUMERIC NOT NULL DEFAULT '0', available TEXT NOT NULL DEFAULT 'NO', requiredVersion TEXT DEFAULT '0.0.1', reason NUMERIC NOT NULL DEFAULT '0')");
            } catch (Exception e) {
            	Unilog.wtf(UnikeyLogTags.DATA_FAILURE, e, "failed to create database");
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Each block runs when the stored version is below its number, so steps stack: a file at
        // version 12 runs the blocks for 13, 14, 15 and 16, in that order.
        if (oldVersion < 3) {
            db.execSQL("CREATE TABLE IF NOT EXISTS LockFeatures (lock_id TEXT NOT NULL, feature NUMERIC NOT NULL DEFAULT '0', available TEXT NOT NULL DEFAULT 'NO', requiredVersion TEXT DEFAULT '0.0.1', reason NUMERIC NOT NULL DEFAULT '0')");
        }

        if (oldVersion < 4) {
            // Dropping Users discards its rows; the table comes back empty with _id as primary
            // key.
            db.execSQL("DROP TABLE Users");
            db.execSQL("CREATE TABLE IF NOT EXISTS Users (_id TEXT NOT NULL PRIMARY KEY, Username TEXT, FirstName TEXT, LastName TEXT)");
        }

        if (oldVersion < 5) {
            // Add START and END to Permissions
            db.execSQL("ALTER TABLE Permissions ADD start TEXT");
            db.execSQL("ALTER TABLE Permissions ADD end TEXT");
            NetworkService.clear(context);
        }

        if (oldVersion < 6) {
            // Add boltState and boltStateTime to Locks
            db.execSQL("ALTER TABLE Locks ADD boltState TEXT");
            db.execSQL("ALTER TABLE Locks ADD boltStateTime TEXT");
            NetworkService.clear(context);
        }

        if (oldVersion < 7) {
            db.execSQL("CREATE TABLE IF NOT EXISTS UserFeatures (user_id TEXT NOT NULL, feature NUMERIC NOT NULL DEFAULT '0', available TEXT NOT NULL DEFAULT 'NO', requiredVersion TEXT DEFAULT '0.0.1', reason NUMERIC NOT NULL DEFAULT '0')");
        }

        if (oldVersion < 8) {
            db.execSQL("ALTER TABLE Certificates ADD DeviceName TEXT");
            db.execSQL("ALTER TABLE Certificates ADD Expiry TEXT");
            db.execSQL("ALTER TABLE Devices ADD name TEXT");
        }

        if (oldVersion < 9) {
            db.execSQL("ALTER TABLE Locks ADD hardwareType NUMERIC DEFAULT 0");
            db.execSQL("ALTER TABLE Certificates ADD DeviceType TEXT");
        }

        if (oldVersion < 10) {

            // A file below version 9 already got DeviceType in the block above, so this check
            // finds it and skips, since adding the same column twice would abort the upgrade; a
            // version-9 file without the column gets it here.
            if (!hasDeviceTypeColumn(db)) {
                db.execSQL("ALTER TABLE Certificates ADD DeviceType TEXT");
            }
        }
        if (oldVersion < 11) {

            db.execSQL("ALTER TABLE Locks ADD upgradeVersion TEXT");
        }
        if (oldVersion < 12) {
            db.execSQL("ALTER TABLE Locks ADD sequenceNumber NUMERIC DEFAULT 0");
            db.execSQL("ALTER TABLE Locks ADD historySequenceNumber NUMERIC DEFAULT 0");

        }

        if (oldVersion < 13) {

            // Listed in the same order as the CREATE statement below, because rebuildTable copies
            // by position.
            final List<String> columns = Arrays.asList("permission_id", "lock_id", "deviceDbuToken", "deviceVerificationToken",
                    "grantee_device_id", "grantor_user_id", "certificate", "status", "name");

            rebuildTable(db, "Devices", "CREATE TABLE IF NOT EXISTS Devices (permission_id TEXT NOT NULL PRIMARY KEY, lock_id TEXT, deviceDbuToken TEXT, deviceVerificationToken TEXT, grantee_device_id TEXT, grantor_user_id TEXT, certificate TEXT, status TEXT, name TEXT)", columns);
        }
        if (oldVersion < 14) {
            // ADD COLUMN with a DEFAULT gives existing rows that value, so old locks read
            // batteryLevel as -1, the same default onCreate uses.
            db.execSQL("ALTER TABLE Locks ADD COLUMN batteryLevel INTEGER DEFAULT -1;");
            db.execSQL("ALTER TABLE Locks ADD COLUMN batteryChargeStatus INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE Locks ADD COLUMN mainPowerStatus INTEGER DEFAULT 0;");
        }
        if (oldVersion < 15) {
            // Order must match the Certificates CREATE statement below for the positional copy.
            final List<String> columns = Arrays.asList("PrivateKey", "PrivateSigningKey", "PublicSigningKey",
                    "SignedPublicCertificate", "UUID", "DeviceName", "Expiry", "DeviceType");


            rebuildTable(db, "Certificates", "CREATE TABLE IF NOT EXISTS Certificates (PrivateKey TEXT, PrivateSigningKey TEXT, PublicSigningKey TEXT, SignedPublicCertificate TEXT, UUID TEXT, DeviceName TEXT, Expiry TEXT, DeviceType TEXT)", columns);
        }
        if (oldVersion < 16) {
            // Order must match the Profile CREATE statement below, from UserID through Verified.
            final List<String> columns = Arrays.asList("UserID", "Username", "FirstName",
                    "LastName", "Verified");

            rebuildTable(db, "Profile", "CREATE TABLE IF NOT EXISTS Profile (UserID TEXT NOT NULL PRIMARY KEY, Username TEXT, FirstName TEXT, LastName TEXT, Verified NUMERIC)", columns);
        }
    }
}
