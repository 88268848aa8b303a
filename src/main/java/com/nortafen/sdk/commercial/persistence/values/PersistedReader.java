/*
 * Maps reader rows into objects for the ReaderModel queries. SELECT_ALL_MAPPER builds WithOrg
 * pairs from a join, using PersistedOrganization.FACTORY for the organization half. FACTORY is
 * given no column adapters, and every constructor column is a String or a long.
 */
package com.nortafen.sdk.commercial.persistence.values;

import wallet.db.ReaderModel;

/**
 * A reader row, and the row joined with its organization.
 */
public final class PersistedReader implements ReaderModel {

    public static final ReaderModel.ReaderQueries<PersistedReader> FACTORY =
            new ReaderModel.ReaderQueries<>(PersistedReader::new);

    /**
     * Passes WithOrg's constructor and the organization factory, so each joined row yields a
     * reader and its organization together.
     */
    public static final ReaderModel.ReaderJoinMapper<PersistedReader, PersistedOrganization, WithOrg> SELECT_ALL_MAPPER =
            FACTORY.joinOrganization(WithOrg::new, PersistedOrganization.FACTORY);

    private final String id;
    private final String name;
    private final String firmwareVersion;
    /**
     * Kept as the long the constructor receives; it is not turned into a boolean here.
     */
    private final long isUpgradeAvailable;
    private final String availableFirmwareVersion;

    PersistedReader(String id, String name, String organization, String firmwareVersion,
                    long isUpgradeAvailable, String availableFirmwareVersion) {
        this.id = id;
        this.name = name;
        this.firmwareVersion = firmwareVersion;
        this.isUpgradeAvailable = isUpgradeAvailable;
        this.availableFirmwareVersion = availableFirmwareVersion;
    }

    /**
     * The getters hand back the constructor values unchanged.
     */
    @Override public String id() { return id; }
    @Override public String name() { return name; }
    @Override public String firmwareVersion() { return firmwareVersion; }
    @Override public long isUpgradeAvailable() { return isUpgradeAvailable; }
    @Override public String availableFirmwareVersion() { return availableFirmwareVersion; }

    /**
     * Pairs a reader with its organization; instances come from SELECT_ALL_MAPPER.
     */
    public static final class WithOrg implements ReaderModel.ReaderWithOrganization<PersistedReader, PersistedOrganization> {
        private final PersistedReader reader;
        private final PersistedOrganization organization;

        WithOrg(PersistedReader reader, PersistedOrganization organization) {
            this.reader = reader;
            this.organization = organization;
        }

        public PersistedReader reader() {
            return reader;
        }

        public PersistedOrganization organization() {
            return organization;
        }
    }
}
