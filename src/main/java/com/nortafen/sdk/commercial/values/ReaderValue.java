/*
 * Read-only view of a reader: its id, name, organization, current version, available upgrade
 * version and whether an upgrade is available, with getName also serving Named.
 */
package com.nortafen.sdk.commercial.values;

import com.nortafen.sdk.commercial.network.admin.values.Organization;

import java.util.UUID;

public interface ReaderValue extends Named {

  UUID getId();

  @Override
  String getName();

  Organization getOrganization();

  String getVersion();

  String getAvailableUpgradeVersion();

  boolean isUpgradeAvailable();

}
