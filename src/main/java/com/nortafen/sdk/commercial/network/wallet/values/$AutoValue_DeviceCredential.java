/*
 * Immutable record of one device credential as carried over the network: its identity and type,
 * optional card or raw data fields, a label, the owning Organization, its Capability list and a
 * status. Five fields are required and rejected at construction when null, while the other five
 * may be null. Each getter carries the Moshi @Json snake_case key it maps to. toString, equals and
 * hashCode walk all ten fields in the same order, and use explicit null checks for the optional
 * ones.
 */
package com.nortafen.sdk.commercial.network.wallet.values;

import com.squareup.moshi.Json;
import com.nortafen.sdk.commercial.network.admin.values.Organization;

import java.util.List;

abstract class $AutoValue_DeviceCredential extends DeviceCredential {

  private final String id;

  private final CredentialType credentialType;

  private final String facilityCode;

  private final String cardNumber;

  private final String credentialData;

  /**
   * Boxed Integer, so an absent bit length stays null instead of becoming 0.
   */
  private final Integer credentialDataBitLength;

  private final String label;

  private final Organization organization;

  private final List<Capability> capabilities;

  private final CredentialStatus status;

  $AutoValue_DeviceCredential(
      String id,
      CredentialType credentialType,
      String facilityCode,
      String cardNumber,
      String credentialData,
      Integer credentialDataBitLength,
      String label,
      Organization organization,
      List<Capability> capabilities,
      CredentialStatus status) {
    // Required fields are checked in parameter order, so when several are null the exception names
    // the earliest of id, credentialType, organization, capabilities and status.
    if (id == null) {
      throw new NullPointerException("Null id");
    }
    this.id = id;
    if (credentialType == null) {
      throw new NullPointerException("Null credentialType");
    }
    this.credentialType = credentialType;
    // facilityCode through label are stored as given, and null is a valid value for each.
    this.facilityCode = facilityCode;
    this.cardNumber = cardNumber;
    this.credentialData = credentialData;
    this.credentialDataBitLength = credentialDataBitLength;
    this.label = label;
    if (organization == null) {
      throw new NullPointerException("Null organization");
    }
    this.organization = organization;
    if (capabilities == null) {
      throw new NullPointerException("Null capabilities");
    }
    // The list reference is kept as passed, so later changes to that list show through
    // getCapabilities, equals and hashCode.
    this.capabilities = capabilities;
    if (status == null) {
      throw new NullPointerException("Null status");
    }
    this.status = status;
  }

  @Json(name = "id")
  @Override
  public String getId() {
    return id;
  }

  /**
   * Each getter annotation ties its value to a JSON key; for example, credentialType maps to
   * "credential_type".
   */
  @Json(name = "credential_type")
  @Override
  public CredentialType getCredentialType() {
    return credentialType;
  }

  @Json(name = "facility_code")
  @Override
  public String getFacilityCode() {
    return facilityCode;
  }

  @Json(name = "card_number")
  @Override
  public String getCardNumber() {
    return cardNumber;
  }

  @Json(name = "credential_data")
  @Override
  public String getCredentialData() {
    return credentialData;
  }

  @Json(name = "credential_data_bit_length")
  @Override
  public Integer getCredentialDataBitLength() {
    return credentialDataBitLength;
  }

  @Json(name = "label")
  @Override
  public String getLabel() {
    return label;
  }

  @Json(name = "organization")
  @Override
  public Organization getOrganization() {
    return organization;
  }

  @Json(name = "capabilities")
  @Override
  public List<Capability> getCapabilities() {
    return capabilities;
  }

  @Json(name = "status")
  @Override
  public CredentialStatus getStatus() {
    return status;
  }

  @Override
  public String toString() {
    // Null optional fields print as "null". Every field appears in the string, cardNumber and
    // credentialData included.
    return "DeviceCredential{"
        + "id=" + id + ", "
        + "credentialType=" + credentialType + ", "
        + "facilityCode=" + facilityCode + ", "
        + "cardNumber=" + cardNumber + ", "
        + "credentialData=" + credentialData + ", "
        + "credentialDataBitLength=" + credentialDataBitLength + ", "
        + "label=" + label + ", "
        + "organization=" + organization + ", "
        + "capabilities=" + capabilities + ", "
        + "status=" + status
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof DeviceCredential) {
      DeviceCredential that = (DeviceCredential) o;
      // Required fields are compared directly because the constructor forbids null. Optional
      // fields count as equal when both are null or both are equal. capabilities is compared as a
      // List, so the same capabilities in a different order are not equal.
      return this.id.equals(that.getId())
           && this.credentialType.equals(that.getCredentialType())
           && (this.facilityCode == null ? that.getFacilityCode() == null : this.facilityCode.equals(that.getFacilityCode()))
           && (this.cardNumber == null ? that.getCardNumber() == null : this.cardNumber.equals(that.getCardNumber()))
           && (this.credentialData == null ? that.getCredentialData() == null : this.credentialData.equals(that.getCredentialData()))
           && (this.credentialDataBitLength == null ? that.getCredentialDataBitLength() == null : this.credentialDataBitLength.equals(that.getCredentialDataBitLength()))
           && (this.label == null ? that.getLabel() == null : this.label.equals(that.getLabel()))
           && this.organization.equals(that.getOrganization())
           && this.capabilities.equals(that.getCapabilities())
           && this.status.equals(that.getStatus());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    h ^= this.id.hashCode();
    h *= 1000003;
    h ^= this.credentialType.hashCode();
    h *= 1000003;
    // A null optional field contributes 0 here, so it folds the same as a value whose hash is 0;
    // equals still tells the two apart.
    h ^= (facilityCode == null) ? 0 : this.facilityCode.hashCode();
    h *= 1000003;
    h ^= (cardNumber == null) ? 0 : this.cardNumber.hashCode();
    h *= 1000003;
    h ^= (credentialData == null) ? 0 : this.credentialData.hashCode();
    h *= 1000003;
    h ^= (credentialDataBitLength == null) ? 0 : this.credentialDataBitLength.hashCode();
    h *= 1000003;
    h ^= (label == null) ? 0 : this.label.hashCode();
    h *= 1000003;
    h ^= this.organization.hashCode();
    h *= 1000003;
    h ^= this.capabilities.hashCode();
    h *= 1000003;
    h ^= this.status.hashCode();
    return h;
  }

}
