/*
 * Reads and replaces the device credentials kept in the local SQLite database. get() runs the
 * select-all query, turns each row into a payload that already holds its organization, and asks
 * the capability store for that credential's capabilities. It then builds one DeviceCredential per
 * payload-and-capabilities pair and collects them into a list. store() deletes every credential
 * row first, then inserts the new credentials through the superclass using the bound insert
 * statement. Only after the inserts complete does it write capabilities and organizations through
 * the two injected stores.
 */
package com.nortafen.sdk.commercial.data.devicecredential;

import wallet.db.DeviceCredentialModel;
import wallet.db.OrganizationModel;

import android.database.Cursor;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.nortafen.sdk.commercial.data.devicecredential.capability.CapabilityDataStore;
import com.nortafen.sdk.commercial.data.devicecredential.capability.CredentialIdCapabilityPair;
import com.nortafen.sdk.commercial.network.admin.values.Organization;
import com.nortafen.sdk.commercial.network.wallet.values.Capability;
import com.nortafen.sdk.commercial.network.wallet.values.DeviceCredential;
import com.nortafen.sdk.commercial.persistence.QueryResultMaybeOnSubscribe;
import com.nortafen.sdk.commercial.persistence.values.PersistedDeviceCredential;
import com.nortafen.sdk.common.Pair;
import com.nortafen.sdk.common.sync.DataStore;
import com.nortafen.sdk.common.sync.DatabaseWriteOnlyDataStore;
import com.nortafen.sdk.common.sync.WriteOnlyDataStore;
import com.nortafen.sdk.support.logging.UnikeyLogTags;
import com.nortafen.sdk.support.logging.Unilog;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.Maybe;
import io.reactivex.MaybeSource;
import io.reactivex.Observable;
import io.reactivex.functions.Action;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class DatabaseDeviceCredentialDataStore extends DatabaseWriteOnlyDataStore<DeviceCredential>
        implements DataStore<List<DeviceCredential>> {
    private final WriteOnlyDataStore<List<Organization>> databaseOrganizationDataStore;
    private final CapabilityDataStore databaseCapabilityDataStore;
    /**
     * A single insert statement is built once and reused for every row; each call to
     * getBoundSupportSQLiteStatement overwrites the values bound by the previous call.
     */
    private final DeviceCredentialModel.DeviceCredentialInsertStatement insertDeviceCredential;

    @Inject
    DatabaseDeviceCredentialDataStore(SupportSQLiteDatabase sqLiteDatabase,
                                      WriteOnlyDataStore<List<Organization>> databaseOrganizationDataStore,
                                      CapabilityDataStore databaseCapabilityDataStore) {
        super(sqLiteDatabase);
        insertDeviceCredential = new DeviceCredentialModel.DeviceCredentialInsertStatement(sqLiteDatabase,
                PersistedDeviceCredential.FACTORY);
        this.databaseOrganizationDataStore = databaseOrganizationDataStore;
        this.databaseCapabilityDataStore = databaseCapabilityDataStore;
    }

    @Override
    public Maybe<List<DeviceCredential>> get() {
        // An empty query still yields an empty list rather than an empty Maybe, because toList
        // emits once the upstream completes. A credential whose capability lookup completes
        // without a value drops out of the list. Because flatMapMaybe merges results, list order
        // may differ from query order when the lookups finish out of order.
        return Maybe.create(credentialFromDBOnSubscribe())
                .flatMapObservable(Observable::fromIterable)
                .flatMapMaybe(this::loadCapabilities)
                .map(DatabaseDeviceCredentialDataStore::toDeviceCredential)
                .toList()
                .toMaybe();
    }

    @Override
    protected SupportSQLiteStatement getBoundSupportSQLiteStatement(DeviceCredential deviceCredential) {
        // The bind order must match the insert statement's column order. The organization is
        // written only as its id here; its other fields reach the database through the
        // organization store in storeCapabilitiesAndOrganizations.
        insertDeviceCredential.bindValues(
                deviceCredential.getId(),
                deviceCredential.getOrganization().getId(),
                deviceCredential.getCredentialType(),
                deviceCredential.getFacilityCode(),
                deviceCredential.getCardNumber(),
                deviceCredential.getCredentialData(),
                deviceCredential.getCredentialDataBitLength(),
                deviceCredential.getLabel(),
                deviceCredential.getStatus()
        );
        return insertDeviceCredential;
    }

    @Override
    public Completable store(List<DeviceCredential> newDeviceCredentials) {
        // Because the delete runs first, store(emptyList) clears all credential rows. The
        // capability and organization writes run in doOnComplete, so they start only after every
        // insert has finished. Failures caught inside that step are logged rather than failing the
        // returned Completable.
        return makeDeleteAllCredentialsCompletable()
                .andThen(super.store(newDeviceCredentials)
                        .doOnComplete(makeStoreCapabilitiesAndOrganizationsAction(newDeviceCredentials))
                );
    }

    private static Pair<CredentialFromDBPayload, List<Capability>> toPair(CredentialFromDBPayload credentialFromDBPayload,
            List<Capability> capabilityList) throws Exception {
        return new Pair<>(credentialFromDBPayload, capabilityList);
    }

    /**
     * Rebuilds the domain object from the stored fields plus the separately loaded capabilities.
     * The organization goes after the label in create's argument order, unlike its place in the
     * payload.
     */
    private static DeviceCredential toDeviceCredential(Pair<CredentialFromDBPayload, List<Capability>> pair)
            throws Exception {
        CredentialFromDBPayload credentialFromDBPayload = pair.first;
        Organization organization = credentialFromDBPayload.organization;
        List<Capability> capabilityList = pair.second;
        return DeviceCredential.create(
                credentialFromDBPayload.getDeviceCredentialId(),
                credentialFromDBPayload.getCredentialType(),
                credentialFromDBPayload.getFacilityCode(),
                credentialFromDBPayload.getCardNumber(),
                credentialFromDBPayload.getCredentialData(),
                credentialFromDBPayload.getCredentialDataBitLength(),
                credentialFromDBPayload.getLabel(),
                organization,
                capabilityList, credentialFromDBPayload.getStatus()
        );
    }

    /**
     * Maps the cursor's current row, which holds both the credential columns and its organization.
     * The Organization is rebuilt from only the id and name.
     */
    private static CredentialFromDBPayload credentialFromCursor(Cursor cursor) {
        PersistedDeviceCredential.WithOrg row = PersistedDeviceCredential.SELECT_ALL_MAPPER.map(cursor);
        DeviceCredentialModel deviceCredentialModel = row.device_credential();
        OrganizationModel organizationModel = row.organization();
        Organization organization = Organization.create(organizationModel.id(), organizationModel.name());
        return new CredentialFromDBPayload(
                deviceCredentialModel.id(),
                organization,
                deviceCredentialModel.credential_type(),
                deviceCredentialModel.facility_code(),
                deviceCredentialModel.card_number(),
                deviceCredentialModel.credential_data(),
                deviceCredentialModel.credential_data_bit_length(),
                deviceCredentialModel.label(),
                deviceCredentialModel.status()
        );
    }

    /**
     * Pairs the payload with the capability list so that toDeviceCredential has both. If the
     * capability store completes empty, no pair is emitted.
     */
    private MaybeSource<Pair<CredentialFromDBPayload, List<Capability>>> loadCapabilities(
            CredentialFromDBPayload credentialFromDBPayload) throws Exception {
        return databaseCapabilityDataStore.get(credentialFromDBPayload.getDeviceCredentialId())
                .map(capabilityList -> toPair(credentialFromDBPayload, capabilityList));
    }

    /**
     * Runs the select-all query on subscription, with credentialFromCursor converting each row.
     */
    private QueryResultMaybeOnSubscribe<CredentialFromDBPayload> credentialFromDBOnSubscribe() {
        return new QueryResultMaybeOnSubscribe<>(sqliteDatabase, PersistedDeviceCredential.FACTORY.selectAll(),
                DatabaseDeviceCredentialDataStore::credentialFromCursor);
    }

    private Completable makeDeleteAllCredentialsCompletable() {
        // Completable.create defers the work, so no rows are deleted until the Completable
        // returned by store() is subscribed.
        return Completable.create(this::deleteAllCredentials);
    }

    private Action makeStoreCapabilitiesAndOrganizationsAction(List<DeviceCredential> newDeviceCredentials) {
        // Wrapped as an Action so that doOnComplete can run it after the inserts succeed.
        return () -> DatabaseDeviceCredentialDataStore.this.storeCapabilitiesAndOrganizations(newDeviceCredentials);
    }

    private void deleteAllCredentials(CompletableEmitter emitter) throws Exception {
        new DeviceCredentialModel.DeviceCredentialDeleteStatement(sqliteDatabase).executeUpdateDelete();
        emitter.onComplete();
    }

    /**
     * The organizations list grows across the loop, and the whole list is written on each pass.
     * For three credentials, the organization store is called three times, with one, two and then
     * three entries. Two credentials that share an organization put it in the list twice.
     */
    private void storeCapabilitiesAndOrganizations(List<DeviceCredential> deviceCredentials) throws Exception {
        List<Organization> organizations = new ArrayList<>();
        for (DeviceCredential deviceCredential : deviceCredentials) {
            organizations.add(deviceCredential.getOrganization());

            List<CredentialIdCapabilityPair> capabilityPairs = new ArrayList<>();
            for (Capability capability : deviceCredential.getCapabilities()) {
                capabilityPairs.add(new CredentialIdCapabilityPair(deviceCredential.getId(), capability));
            }
            // An exception in one credential's writes is logged, and the loop goes on to the next
            // credential.
            try {
                // blockingGet holds the calling thread until each write finishes, so the
                // capability write ends before the organization write starts.
                databaseCapabilityDataStore.store(capabilityPairs).blockingGet();
                databaseOrganizationDataStore.store(organizations).blockingGet();
            } catch (Exception e) {
                Unilog.wtf(UnikeyLogTags.DATA_FAILURE, e, "Error storing capabilities or orgs: ");
            }
        }
    }

    /**
     * Holds the fields of a stored {@link DeviceCredential} row together with its organization, but none of the
     * capability information, so the capabilities can be loaded and paired with it afterwards.
     */
    private final static class CredentialFromDBPayload {
        private final String deviceCredentialId;
        private final Organization organization;
        private final DeviceCredential.CredentialType credentialType;
        private final String facilityCode;
        private final String cardNumber;
        private final String credentialData;
        private final Integer credentialDataBitLength;
        private final String label;
        private final DeviceCredential.CredentialStatus status;

        public CredentialFromDBPayload(String deviceCredentialId,
                                      Organization organization,
                                      DeviceCredential.CredentialType credentialType,
                                      String facilityCode, String cardNumber,
                                      String credentialData,
                                      Integer credentialDataBitLength,
                                      String label,
                                      DeviceCredential.CredentialStatus status) {
            this.deviceCredentialId = deviceCredentialId;
            this.organization = organization;
            this.credentialType = credentialType;
            this.facilityCode = facilityCode;
            this.cardNumber = cardNumber;
            this.credentialData = credentialData;
            this.credentialDataBitLength = credentialDataBitLength;
            this.label = label;
            this.status = status;
        }

        public String getCardNumber() {
            return cardNumber;
        }

        public String getCredentialData() {
            return credentialData;
        }

        public Integer getCredentialDataBitLength() {
            return credentialDataBitLength;
        }

        public DeviceCredential.CredentialType getCredentialType() {
            return credentialType;
        }

        public String getDeviceCredentialId() {
            return deviceCredentialId;
        }

        public String getFacilityCode() {
            return facilityCode;
        }

        public String getLabel() {
            return label;
        }

        public Organization getOrganization() {
            return organization;
        }

        public DeviceCredential.CredentialStatus getStatus() {
            return status;
        }
    }
}
