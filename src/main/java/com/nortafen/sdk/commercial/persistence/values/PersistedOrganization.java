/*
 * Maps organization rows to objects: FACTORY passes the constructor to OrganizationQueries, and
 * each instance only returns its id and name.
 */
package com.nortafen.sdk.commercial.persistence.values;

import wallet.db.OrganizationModel;

/**
 * An organization row.
 */
public final class PersistedOrganization implements OrganizationModel {

    public static final OrganizationModel.OrganizationQueries<PersistedOrganization> FACTORY =
            new OrganizationModel.OrganizationQueries<>(PersistedOrganization::new);

    private final String id;
    private final String name;

    /**
     * Package-private, so rows are built through FACTORY or from within this package.
     */
    PersistedOrganization(String id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String id() {
        return id;
    }

    @Override
    public String name() {
        return name;
    }
}
