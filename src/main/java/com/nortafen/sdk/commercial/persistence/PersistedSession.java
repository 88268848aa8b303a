/*
 * Ends a user session by wiping local state. end clears the account store at once, then starts a
 * background thread that runs the delete statements for the device credential, organization,
 * capability and reader tables. Those four statements are built once in the constructor against
 * the injected database and reused on every clear. They run inside one transaction, so they commit
 * together. end returns before the deletes have run.
 */
package com.nortafen.sdk.commercial.persistence;

import wallet.db.CapabilityModel;
import wallet.db.DeviceCredentialModel;
import wallet.db.OrganizationModel;
import wallet.db.ReaderModel;

import android.content.Context;

import androidx.sqlite.db.SupportSQLiteDatabase;

import com.nortafen.sdk.common.persistence.Database;
import com.nortafen.sdk.support.logging.UnikeyLogTags;
import com.nortafen.sdk.support.logging.Unilog;

import javax.inject.Inject;

public class PersistedSession implements Session {
    private final Context context;
    private final SupportSQLiteDatabase supportSQLiteDatabase;
    private final AccountStore accountStore;
    private Database legacyDatabaseProvider;

    /**
     * Each statement is bound to supportSQLiteDatabase here, so the transaction in clearAllTables
     * must be opened on that same database.
     */
    private DeviceCredentialModel.DeviceCredentialDeleteStatement deleteAllDeviceCredentials;
    private final OrganizationModel.OrganizationDeleteStatement deleteAllOrganizations;
    private final CapabilityModel.CapabilityDeleteStatement deleteAllCapabilities;
    private final ReaderModel.ReaderDeleteStatement deleteAllReaders;

    @Inject
    PersistedSession(Context context, SupportSQLiteDatabase supportSQLiteDatabase, AccountStore accountStore, Database legacyDatabaseProvider) {
        this.context = context;
        this.supportSQLiteDatabase = supportSQLiteDatabase;
        this.accountStore = accountStore;
        this.legacyDatabaseProvider = legacyDatabaseProvider;

        this.deleteAllDeviceCredentials = new DeviceCredentialModel.DeviceCredentialDeleteStatement(supportSQLiteDatabase);
        this.deleteAllOrganizations = new OrganizationModel.OrganizationDeleteStatement(supportSQLiteDatabase);
        this.deleteAllCapabilities = new CapabilityModel.CapabilityDeleteStatement(supportSQLiteDatabase);
        this.deleteAllReaders = new ReaderModel.ReaderDeleteStatement(supportSQLiteDatabase);
    }

    private void clearAllTables() {
        // Runs before and outside the transaction below, so it does not depend on that transaction
        // committing.
        Database.safeDelete(context);

        supportSQLiteDatabase.beginTransaction();
        deleteAllDeviceCredentials.executeUpdateDelete();
        deleteAllOrganizations.executeUpdateDelete();
        deleteAllCapabilities.executeUpdateDelete();
        deleteAllReaders.executeUpdateDelete();
        // Marking success before endTransaction is what makes the deletes commit; without this
        // mark, endTransaction rolls them all back.
        supportSQLiteDatabase.setTransactionSuccessful();
        supportSQLiteDatabase.endTransaction();
    }

    @Override
    public void end() {
        Unilog.i(UnikeyLogTags.DATA_STATE, "Ending session");
        // The account store is cleared on the caller's thread, before the table deletes start.
        accountStore.clear();
        // The deletes run on a new thread, so end returns at once, and reads made right after it
        // may still see old rows.
        new Thread(() -> PersistedSession.this.clearAllTables()).start();
    }
}
