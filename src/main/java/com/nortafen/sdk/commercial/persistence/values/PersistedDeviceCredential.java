/*
 * Maps device_credential rows into objects for the DeviceCredentialModel queries. FACTORY ties the
 * constructor and the two enum column adapters to those queries. SELECT_ALL_MAPPER builds WithOrg
 * pairs from a join, with the organization half made by PersistedOrganization.FACTORY. The getters
 * use the snake_case names that the model interface declares.
 */
package com.nortafen.sdk.commercial.persistence.values;

import com.nortafen.sdk.commercial.network.wallet.values.DeviceCredential;

import wallet.db.DeviceCredentialModel;

/**
 * A device_credential row, and the row joined with its organization.
 */
public final class PersistedDeviceCredential implements DeviceCredentialModel {

    /**
     * Supplies the constructor plus column adapters for the two enum-typed columns, credential
     * type and status.
     */
    public static final DeviceCredentialModel.DeviceCredentialQueries<PersistedDeviceCredential> FACTORY =
            new DeviceCredentialModel.DeviceCredentialQueries<>(PersistedDeviceCredential::new,
                    new CredentialTypeColumnAdapter(), new CredentialStatusColumnAdapter());

    /**
     * The join mapper is given this class's FACTORY for the credential columns and
     * PersistedOrganization.FACTORY for the organization columns, then hands both objects to
     * WithOrg::new.
     */
    public static final DeviceCredentialModel.DeviceCredentialJoinMapper<PersistedDeviceCredential, PersistedOrganization, WithOrg> SELECT_ALL_MAPPER =
            FACTORY.joinOrganization(WithOrg::new, PersistedOrganization.FACTORY);

    private final String id;
    private final DeviceCredential.CredentialType credentialType;
    private final String facilityCode;
    private final String cardNumber;
    private final String credentialData;
    /**
     * Boxed, so a null bit-length column stays null.
     */
    private final Integer credentialDataBitLength;
    private final String label;
    private final DeviceCredential.CredentialStatus status;

    PersistedDeviceCredential(String id, String organization, DeviceCredential.CredentialType credentialType,
                              String facilityCode, String cardNumber, String credentialData,
                              Integer credentialDataBitLength, String label, DeviceCredential.CredentialStatus status) {
        this.id = id;
        this.credentialType = credentialType;
        this.facilityCode = facilityCode;
        this.cardNumber = cardNumber;
        this.credentialData = credentialData;
        this.credentialDataBitLength = credentialDataBitLength;
        this.label = label;
        this.status = status;
    }

    /**
     * The getters return the fields as they were passed in, with no conversion.
     */
    @Override public String id() { return id; }
    @Override public DeviceCredential.CredentialType credential_type() { return credentialType; }
    @Override public String facility_code() { return facilityCode; }
    @Override public String card_number() { return cardNumber; }
    @Override public String credential_data() { return credentialData; }
    @Override public Integer credential_data_bit_length() { return credentialDataBitLength; }
    @Override public String label() { return label; }
    @Override public DeviceCredential.CredentialStatus status() { return status; }

    /**
     * Pairs a credential row with its organization row; SELECT_ALL_MAPPER creates these through
     * the WithOrg constructor reference.
     */
    public static final class WithOrg implements DeviceCredentialModel.DeviceCredentialWithOrganization<PersistedDeviceCredential, PersistedOrganization> {
        private final PersistedDeviceCredential deviceCredential;
        private final PersistedOrganization organization;

        /**
         * Package-private, so pairs come from SELECT_ALL_MAPPER's constructor reference or from
         * code in this package.
         */
        WithOrg(PersistedDeviceCredential deviceCredential, PersistedOrganization organization) {
            this.deviceCredential = deviceCredential;
            this.organization = organization;
        }

        public PersistedDeviceCredential device_credential() {
            return deviceCredential;
        }

        public PersistedOrganization organization() {
            return organization;
        }
    }
}
