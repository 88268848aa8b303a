/*
 * Stores and reads device-credential capabilities in SQLite through SQLDelight-generated
 * CapabilityModel code. The static QUERIES object supplies both the insert statement and the row
 * mapper, so writes and reads use the same enum adapters. getBoundSupportSQLiteStatement binds one
 * pair's values into the single reusable insert. get runs the byDeviceCredential query for one
 * credential id and turns each row into a Capability.
 */
package com.nortafen.sdk.commercial.data.devicecredential.capability;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.squareup.sqldelight.EnumColumnAdapter;
import com.nortafen.sdk.commercial.network.wallet.values.Capability;
import com.nortafen.sdk.commercial.persistence.QueryResultMaybeOnSubscribe;
import com.nortafen.sdk.common.sync.DatabaseWriteOnlyDataStore;

import io.reactivex.Maybe;

import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import wallet.db.CapabilityModel;

public class DatabaseCapabilityDataStore extends DatabaseWriteOnlyDataStore<CredentialIdCapabilityPair> implements CapabilityDataStore {

    /**
     * The row factory drops the credential id and keeps only type and status, because the query
     * already filters by credential. The two adapters convert the Type and Availability enums to
     * and from their stored column values.
     */
    private static final CapabilityModel.CapabilityQueries<Row> QUERIES = new CapabilityModel.CapabilityQueries<>(
            (credentialId, type, status) -> new Row(type, status),
            EnumColumnAdapter.create(Capability.Type.class),
            EnumColumnAdapter.create(Capability.Availability.class));

    private final CapabilityModel.CapabilityInsertStatement insertCapability;

    @Inject
    DatabaseCapabilityDataStore(SupportSQLiteDatabase sqliteDatabase) {
        super(sqliteDatabase);
        // Only one insert statement exists per store; every write reuses it with newly bound
        // values.
        insertCapability = new CapabilityModel.CapabilityInsertStatement(sqliteDatabase, QUERIES);
    }

    /**
     * A credential without stored capabilities has an empty list.
     */
    @Override
    public Maybe<List<Capability>> get(String credentialId) {
        // A mapper is taken on each call from the shared QUERIES, so get holds no per-call state
        // in fields.
        CapabilityModel.CapabilityRowMapper<Row> mapper = QUERIES.rowMapper();
        // The database, the query for this credential id and a per-row lambda go to
        // QueryResultMaybeOnSubscribe. If the resulting Maybe completes without a value,
        // defaultIfEmpty turns that into an empty list.
        return Maybe.create(new QueryResultMaybeOnSubscribe<>(sqliteDatabase, QUERIES.byDeviceCredential(credentialId),
                cursor -> {
                    Row row = mapper.map(cursor);
                    // Each row becomes a Capability built from its type and status; the credential
                    // id is not part of the result.
                    return Capability.Companion.create(row.type(), row.status());
                }))
                .defaultIfEmpty(Collections.emptyList());
    }

    @Override
    protected SupportSQLiteStatement getBoundSupportSQLiteStatement(CredentialIdCapabilityPair pair) {
        // The values are credential id, type and status, in that order. Because the same statement
        // object is rebound on every call, a returned statement must be run before the next pair
        // is bound.
        insertCapability.bindValues(pair.getCredentialId(), pair.getCapability().getType(), pair.getCapability().getStatus());
        return insertCapability;
    }

    /**
     * The minimal CapabilityModel that the generated queries build for each row; it carries only
     * the two enum values.
     */
    private static final class Row implements CapabilityModel {
        private final Capability.Type type;
        private final Capability.Availability status;

        Row(Capability.Type type, Capability.Availability status) {
            this.type = type;
            this.status = status;
        }

        @Override
        public Capability.Type type() {
            return type;
        }

        @Override
        public Capability.Availability status() {
            return status;
        }
    }
}
