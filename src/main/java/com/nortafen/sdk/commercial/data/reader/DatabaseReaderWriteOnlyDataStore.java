/*
 * Maps readers between their domain value and a local SQLite table through a join of reader and
 * organization rows. Reads go through get, which runs a query filtered by organization and maps
 * each cursor row with readReaderValue. Writes go through getBoundSupportSQLiteStatement, which
 * the base class calls with one value at a time. All writes share the single compiled insert
 * statement held in insertReader.
 */
package com.nortafen.sdk.commercial.data.reader;

import android.database.Cursor;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.squareup.sqldelight.SqlDelightQuery;
import com.nortafen.sdk.commercial.network.admin.values.Organization;
import com.nortafen.sdk.commercial.persistence.QueryResultMaybeOnSubscribe;
import com.nortafen.sdk.commercial.persistence.values.PersistedReader;
import com.nortafen.sdk.commercial.values.AutoValueReader;
import com.nortafen.sdk.commercial.values.ReaderValue;
import com.nortafen.sdk.common.sync.DatabaseWriteOnlyDataStore;

import io.reactivex.Maybe;

import java.util.List;
import java.util.UUID;

import javax.inject.Inject;

import wallet.db.OrganizationModel;
import wallet.db.ReaderModel;

public class DatabaseReaderWriteOnlyDataStore extends DatabaseWriteOnlyDataStore<ReaderValue> implements ReaderDataStore {

    private final ReaderModel.ReaderInsertStatement insertReader;

    @Inject
    public DatabaseReaderWriteOnlyDataStore(final SupportSQLiteDatabase sqliteDatabase) {
        super(sqliteDatabase);
        // The insert statement is compiled once against this database and reused for every row, so
        // each bind replaces the values of the previous one.
        insertReader = new ReaderModel.ReaderInsertStatement(sqliteDatabase);
    }

    /**
     * Rebuilds a domain reader from one joined row. The Organization comes from the joined
     * organization columns, not only the reader's own foreign key.
     */
    private static ReaderValue readReaderValue(final Cursor cursor) {
        final PersistedReader.WithOrg withOrg = PersistedReader.SELECT_ALL_MAPPER.map(cursor);
        final ReaderModel readerModel = withOrg.reader();
        final OrganizationModel organizationModel = withOrg.organization();

        final Organization organization = Organization.create(organizationModel.id(), organizationModel.name());
        // The upgrade flag is stored as an integer, so any non-zero value reads as true. A
        // malformed id string makes UUID.fromString throw IllegalArgumentException.
        return AutoValueReader.create(UUID.fromString(readerModel.id()), readerModel.name(), organization, readerModel.firmwareVersion(), readerModel.availableFirmwareVersion(), readerModel.isUpgradeAvailable() != 0);
    }

    @Override
    public Maybe<List<ReaderValue>> get(String organizationId) {
        final SqlDelightQuery query = PersistedReader.FACTORY.byOrganization(organizationId);
        // The Maybe opens the query against sqliteDatabase and maps every row of the result
        // through readReaderValue.
        return Maybe.create(new QueryResultMaybeOnSubscribe<>(sqliteDatabase, query, readerCursor -> readReaderValue(readerCursor)));
    }

    @Override
    protected SupportSQLiteStatement getBoundSupportSQLiteStatement(final ReaderValue model) {
        final String id = model.getId().toString();
        final String name = model.getName();
        final String organizationId = model.getOrganization().getId();
        final String version = model.getVersion();
        // SQLite has no boolean type, so true is written as 1 and false as 0, matching the
        // non-zero test in readReaderValue.
        final long isUpgradeAvailable = model.isUpgradeAvailable() ? 1 : 0;
        final String availableUpgradeVersion = model.getAvailableUpgradeVersion();
        insertReader.bindValues(id, name, organizationId, version, isUpgradeAvailable, availableUpgradeVersion);
        // The same shared statement is returned on every call, so it must be executed before the
        // next value is bound.
        return insertReader;
    }
}
