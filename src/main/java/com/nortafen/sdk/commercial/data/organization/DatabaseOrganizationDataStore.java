/*
 * Writes organizations to SQLite by binding each one's id and name into one generated insert
 * statement that is reused for every write; this class offers no reading.
 */
package com.nortafen.sdk.commercial.data.organization;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.nortafen.sdk.commercial.network.admin.values.Organization;
import com.nortafen.sdk.common.sync.DatabaseWriteOnlyDataStore;

import javax.inject.Inject;

import wallet.db.OrganizationModel;

public class DatabaseOrganizationDataStore extends DatabaseWriteOnlyDataStore<Organization> {

    private final OrganizationModel.OrganizationInsertStatement insertOrganization;

    @Inject
    DatabaseOrganizationDataStore(SupportSQLiteDatabase sqliteDatabase) {
        super(sqliteDatabase);
        // The insert is prepared once per store and then reused.
        insertOrganization = new OrganizationModel.OrganizationInsertStatement(sqliteDatabase);
    }

    @Override
    protected SupportSQLiteStatement getBoundSupportSQLiteStatement(Organization organization) {
        // The id is bound first, then the name; the same statement object comes back every time
        // with its values replaced.
        insertOrganization.bindValues(organization.getId(), organization.getName());
        return insertOrganization;
    }
}
