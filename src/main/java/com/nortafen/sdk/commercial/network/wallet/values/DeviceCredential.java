/*
 * Abstract value type for a device credential: the getters declare its fields and their Moshi JSON
 * keys, create builds an instance through AutoValue_DeviceCredential, and typeAdapter supplies a
 * JsonAdapter for reading and writing it with Moshi. The two nested enums list the credential
 * types and the credential states.
 */
package com.nortafen.sdk.commercial.network.wallet.values;

import com.google.auto.value.AutoValue;
import com.squareup.moshi.Json;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.nortafen.sdk.commercial.network.admin.values.Organization;

import java.util.List;

@AutoValue
public abstract class DeviceCredential {
  /**
   * Moshi maps enum constants by name by default, so JSON values must match these spellings
   * exactly, for example "WIEGAND44BIT".
   */
  public enum CredentialType {
    UNKNOWN,
    RAW,
    WIEGAND44BIT,
    UNIKEYV1
  }

  public enum CredentialStatus {
    UNKNOWN,
    DISABLED,
    CREATED,
    REVOKED,
  }

  @Json(name = "id")
  public abstract String getId();
  @Json(name = "credential_type")
  public abstract CredentialType getCredentialType();

  @Json(name = "facility_code")
  abstract public String getFacilityCode();
  @Json(name = "card_number")
  abstract public String getCardNumber();
  @Json(name = "credential_data")
  abstract public String getCredentialData();
  @Json(name = "credential_data_bit_length")
  abstract public Integer getCredentialDataBitLength();

  @Json(name = "label")
  abstract public String getLabel();

  @Json(name = "organization")
  public abstract Organization getOrganization();
  @Json(name = "capabilities")
  public abstract List<Capability> getCapabilities();
  @Json(name = "status")
  abstract public CredentialStatus getStatus();

  /**
   * Arguments are passed straight through in declaration order. Callers must keep that order,
   * because several neighbouring parameters are all String.
   */
  public static DeviceCredential create(String id, CredentialType credentialType, String facilityCode, String cardNumber, String credentialData, Integer credentialDataBitLength, String label, Organization organization, List<Capability> capabilities, CredentialStatus status) {
    return new AutoValue_DeviceCredential(id, credentialType, facilityCode, cardNumber, credentialData, credentialDataBitLength, label, organization, capabilities, status);
  }

  /**
   * The given Moshi is handed to the adapter's constructor, and a new adapter is built on each
   * call.
   */
  public static JsonAdapter<DeviceCredential> typeAdapter(Moshi moshi) {
    return new AutoValue_DeviceCredential.MoshiJsonAdapter(moshi);
  }
}
