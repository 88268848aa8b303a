/*
 * Holds the six reader fields behind AutoValueReader as an immutable value: the constructor
 * rejects null for each reference field, the getters return the stored values, and equals,
 * hashCode and toString are built from all six fields. Subclasses add JSON and parcel support on
 * top, and the create method, the JSON reader and the parcel creator all end in this constructor,
 * so its null checks cover input from each of those paths.
 */
package com.nortafen.sdk.commercial.values;

import com.nortafen.sdk.commercial.network.admin.values.Organization;

import java.util.UUID;

abstract class $$AutoValue_AutoValueReader extends AutoValueReader {

  private final UUID id;
  private final String name;
  private final Organization organization;
  private final String version;
  private final String availableUpgradeVersion;
  private final boolean upgradeAvailable;

  $$AutoValue_AutoValueReader(
      UUID id, String name, Organization organization, String version,
      String availableUpgradeVersion, boolean upgradeAvailable) {
    // Checks run in field order, so with several nulls the exception names the first one, for
    // example id before name; upgradeAvailable is a primitive and needs no check.
    if (id == null) {
      throw new NullPointerException("Null id");
    }
    this.id = id;
    if (name == null) {
      throw new NullPointerException("Null name");
    }
    this.name = name;
    if (organization == null) {
      throw new NullPointerException("Null organization");
    }
    this.organization = organization;
    if (version == null) {
      throw new NullPointerException("Null version");
    }
    this.version = version;
    if (availableUpgradeVersion == null) {
      throw new NullPointerException("Null availableUpgradeVersion");
    }
    this.availableUpgradeVersion = availableUpgradeVersion;
    this.upgradeAvailable = upgradeAvailable;
  }

  @Override
  public UUID getId() {
    return id;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public Organization getOrganization() {
    return organization;
  }

  @Override
  public String getVersion() {
    return version;
  }

  @Override
  public String getAvailableUpgradeVersion() {
    return availableUpgradeVersion;
  }

  @Override
  public boolean isUpgradeAvailable() {
    return upgradeAvailable;
  }

  @Override
  public String toString() {
    return "AutoValueReader{"
        + "id=" + id + ", "
        + "name=" + name + ", "
        + "organization=" + organization + ", "
        + "version=" + version + ", "
        + "availableUpgradeVersion=" + availableUpgradeVersion + ", "
        + "upgradeAvailable=" + upgradeAvailable
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any AutoValueReader and compares through its getters, so an object of another
    // subclass holding the same six values counts as equal.
    if (o instanceof AutoValueReader) {
      AutoValueReader that = (AutoValueReader) o;
      return (this.id.equals(that.getId()))
           && (this.name.equals(that.getName()))
           && (this.organization.equals(that.getOrganization()))
           && (this.version.equals(that.getVersion()))
           && (this.availableUpgradeVersion.equals(that.getAvailableUpgradeVersion()))
           && (this.upgradeAvailable == that.isUpgradeAvailable());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Multiplies by 1000003 before each XOR so field order affects the result, and int overflow
    // simply wraps; the boolean adds 1231 for true and 1237 for false, the values Boolean.hashCode
    // uses.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= id.hashCode();
    h$ *= 1000003;
    h$ ^= name.hashCode();
    h$ *= 1000003;
    h$ ^= organization.hashCode();
    h$ *= 1000003;
    h$ ^= version.hashCode();
    h$ *= 1000003;
    h$ ^= availableUpgradeVersion.hashCode();
    h$ *= 1000003;
    h$ ^= upgradeAvailable ? 1231 : 1237;
    return h$;
  }

}
