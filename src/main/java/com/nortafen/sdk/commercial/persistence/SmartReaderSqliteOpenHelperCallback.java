/*
 * Defines the local SQLite schema for readers, organizations, device credentials and capabilities,
 * and migrates older databases to it. On a fresh database the open helper calls onCreate, which
 * builds all four tables at the current schema. When the stored version is below VERSION it calls
 * onUpgrade instead, which applies each missing step in ascending order. onCreate and the full
 * chain of upgrade steps must end at the same set of columns.
 */
package com.nortafen.sdk.commercial.persistence;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import javax.inject.Inject;

public class SmartReaderSqliteOpenHelperCallback extends SupportSQLiteOpenHelper.Callback {
    /**
     * Raising this needs a matching "oldVersion < N" step in onUpgrade. Fresh installs get the current
     * schema straight from onCreate.
     */
    private static final int VERSION = 5;

    @Inject
    SmartReaderSqliteOpenHelperCallback() {
        // The open helper compares VERSION with the stored database version to choose between
        // onCreate, onUpgrade or neither.
        super(VERSION);
    }

    @Override
    public void onCreate(SupportSQLiteDatabase supportSQLiteDatabase) {
        // reader references organization, which is created next. SQLite checks foreign keys when
        // rows change, not when a table is created, so this order is accepted.
        supportSQLiteDatabase.execSQL("CREATE TABLE reader (\n" +
                "  id TEXT NOT NULL PRIMARY KEY,\n" +
                "  name TEXT NOT NULL,\n" +
                "  organization TEXT NOT NULL,\n" +
                "  firmwareVersion TEXT NOT NULL,\n" +
                "  isUpgradeAvailable INTEGER NOT NULL CHECK (isUpgradeAvailable IN (0,1)),\n" +
                "  availableFirmwareVersion TEXT NOT NULL,\n" +
                "  FOREIGN KEY (organization) REFERENCES organization(id)\n" +
                ")");

        supportSQLiteDatabase.execSQL("CREATE TABLE organization (\n" +
                "  id TEXT NOT NULL PRIMARY KEY,\n" +
                "  name TEXT NOT NULL\n" +
                ")");

        // organization here has no foreign key, unlike in reader. credential_type and status fall
        // back to 'UNKNOWN', the same name as the UNKNOWN constant of the DeviceCredential enums.
        supportSQLiteDatabase.execSQL("CREATE TABLE device_credential (\n" +
                "  id TEXT NOT NULL PRIMARY KEY,\n" +
                "  organization TEXT,\n" +
                "  credential_type TEXT NOT NULL DEFAULT 'UNKNOWN',\n" +
                "  facility_code TEXT,\n" +
                "  card_number TEXT,\n" +
                "  credential_data TEXT,\n" +
                "  credential_data_bit_length INTEGER,\n" +
                "  label TEXT,\n" +
                "  status TEXT NOT NULL DEFAULT 'UNKNOWN'\n" +
                ")");

        // The composite primary key allows one row per credential and type pair, so a second row
        // for the same pair is rejected rather than added.
        supportSQLiteDatabase.execSQL("CREATE TABLE capability (\n" +
                "  device_credential TEXT,\n" +
                "  type TEXT NOT NULL,\n" +
                "  status TEXT NOT NULL,\n" +
                "  PRIMARY KEY (device_credential, type),\n" +
                "  FOREIGN KEY (device_credential) REFERENCES device_credential(id)\n" +
                ")");
    }

    @Override
    public void onUpgrade(SupportSQLiteDatabase supportSQLiteDatabase, int oldVersion, int newVersion) {
        // The steps are separate ifs, not else-ifs, so they accumulate: a version 3 database runs
        // the <4 and <5 steps, and a version 1 database runs all four.
        if (oldVersion < 2) {
            supportSQLiteDatabase.execSQL("CREATE TABLE capability (\n" +
                    "  device_credential TEXT,\n" +
                    "  type TEXT NOT NULL,\n" +
                    "  status TEXT NOT NULL,\n" +
                    "  PRIMARY KEY (device_credential, type),\n" +
                    "  FOREIGN KEY (device_credential) REFERENCES device_credential(id)\n" +
                    ")");
        }
        if (oldVersion < 3) {
            // Each ALTER TABLE ADD here adds one column. Rows already present get NULL in the new
            // columns, except credential_type, which gets 'UNKNOWN'.
            supportSQLiteDatabase.execSQL("ALTER TABLE device_credential ADD credential_type TEXT DEFAULT 'UNKNOWN'");
            supportSQLiteDatabase.execSQL("ALTER TABLE device_credential ADD facility_code TEXT");
            supportSQLiteDatabase.execSQL("ALTER TABLE device_credential ADD card_number TEXT");
            supportSQLiteDatabase.execSQL("ALTER TABLE device_credential ADD credential_data TEXT");
            supportSQLiteDatabase.execSQL("ALTER TABLE device_credential ADD credential_data_bit_length INTEGER");
            supportSQLiteDatabase.execSQL("ALTER TABLE device_credential ADD label TEXT");
        }
        if (oldVersion < 4) {
            supportSQLiteDatabase.execSQL("ALTER TABLE device_credential ADD status TEXT DEFAULT 'UNKNOWN'");
        }
        if (oldVersion < 5) {
            // Readers already stored get 'UNKNOWN' as their available firmware version.
            supportSQLiteDatabase.execSQL("ALTER TABLE reader ADD availableFirmwareVersion TEXT DEFAULT 'UNKNOWN'");
        }
    }
}
