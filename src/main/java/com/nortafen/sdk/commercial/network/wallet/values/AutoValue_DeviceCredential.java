/*
 * Maps DeviceCredential to and from a JSON object with snake_case keys. The adapter holds one
 * delegate per field, obtained from Moshi, so nested values go through whatever adapters Moshi has
 * for CredentialType, Organization, the Capability list and CredentialStatus. fromJson fills
 * locals in any key order, skips unknown keys and leaves absent fields null before building
 * AutoValue_DeviceCredential. toJson writes all ten keys in a fixed order.
 */
package com.nortafen.sdk.commercial.network.wallet.values;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;
import com.nortafen.sdk.commercial.network.admin.values.Organization;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;

final class AutoValue_DeviceCredential extends $AutoValue_DeviceCredential {

  AutoValue_DeviceCredential(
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
    super(id, credentialType, facilityCode, cardNumber, credentialData, credentialDataBitLength, label, organization, capabilities, status);
  }

  public static final class MoshiJsonAdapter extends JsonAdapter<DeviceCredential> {
    /**
     * This order fixes the indexes selectName returns, so the case numbers in fromJson must follow
     * it: 0 is id, 5 is credential_data_bit_length and 9 is status.
     */
    private static final String[] NAMES = {"id", "credential_type", "facility_code", "card_number", "credential_data", "credential_data_bit_length", "label", "organization", "capabilities", "status", };
    private static final JsonReader.Options OPTIONS = JsonReader.Options.of(NAMES);

    private final JsonAdapter<String> idAdapter;
    private final JsonAdapter<CredentialType> credentialTypeAdapter;
    private final JsonAdapter<String> facilityCodeAdapter;
    private final JsonAdapter<String> cardNumberAdapter;
    private final JsonAdapter<String> credentialDataAdapter;
    /**
     * This is a boxed Integer, so a missing or null bit length stays null rather than becoming 0.
     */
    private final JsonAdapter<Integer> credentialDataBitLengthAdapter;
    private final JsonAdapter<String> labelAdapter;
    /**
     * Nested organization objects go through whatever adapter this Moshi instance resolves for
     * Organization.
     */
    private final JsonAdapter<Organization> organizationAdapter;
    private final JsonAdapter<List<Capability>> capabilitiesAdapter;
    private final JsonAdapter<CredentialStatus> statusAdapter;

    public MoshiJsonAdapter(Moshi moshi) {
      idAdapter = adapter(moshi, String.class);
      credentialTypeAdapter = adapter(moshi, CredentialType.class);
      facilityCodeAdapter = adapter(moshi, String.class);
      cardNumberAdapter = adapter(moshi, String.class);
      credentialDataAdapter = adapter(moshi, String.class);
      credentialDataBitLengthAdapter = adapter(moshi, Integer.class);
      labelAdapter = adapter(moshi, String.class);
      organizationAdapter = adapter(moshi, Organization.class);
      // Types.newParameterizedType builds the List<Capability> type, because a class literal
      // cannot carry the element type.
      capabilitiesAdapter = adapter(moshi, Types.newParameterizedType(List.class, Capability.class));
      statusAdapter = adapter(moshi, CredentialStatus.class);
    }

    /**
     * Returns a raw JsonAdapter so each typed field above can be assigned from it without a cast.
     */
    private JsonAdapter adapter(Moshi moshi, Type type) {
      return moshi.adapter(type);
    }

    @Override
    public DeviceCredential fromJson(JsonReader reader) throws IOException {
      // beginObject throws a JsonDataException when the next value is not a JSON object, so a
      // credential must arrive as an object.
      reader.beginObject();
      String id = null;
      CredentialType credentialType = null;
      String facilityCode = null;
      String cardNumber = null;
      String credentialData = null;
      Integer credentialDataBitLength = null;
      String label = null;
      Organization organization = null;
      List<Capability> capabilities = null;
      CredentialStatus status = null;
      // A key seen twice keeps its last value, because each case simply overwrites its local.
      while (reader.hasNext()) {
        switch (reader.selectName(OPTIONS)) {
          case 0: {
            id = idAdapter.fromJson(reader);
            break;
          }
          case 1: {
            credentialType = credentialTypeAdapter.fromJson(reader);
            break;
          }
          case 2: {
            facilityCode = facilityCodeAdapter.fromJson(reader);
            break;
          }
          case 3: {
            cardNumber = cardNumberAdapter.fromJson(reader);
            break;
          }
          case 4: {
            credentialData = credentialDataAdapter.fromJson(reader);
            break;
          }
          case 5: {
            credentialDataBitLength = credentialDataBitLengthAdapter.fromJson(reader);
            break;
          }
          case 6: {
            label = labelAdapter.fromJson(reader);
            break;
          }
          case 7: {
            organization = organizationAdapter.fromJson(reader);
            break;
          }
          case 8: {
            capabilities = capabilitiesAdapter.fromJson(reader);
            break;
          }
          case 9: {
            status = statusAdapter.fromJson(reader);
            break;
          }
          // selectName returns -1 without consuming an unknown name, so both the name and its
          // value must be skipped before the loop reads the next key.
          case -1: {
            reader.skipName();
            reader.skipValue();
          }
        }
      }
      reader.endObject();
      // No field is checked in this method; any key missing from the input reaches the constructor
      // as null.
      return new AutoValue_DeviceCredential(id, credentialType, facilityCode, cardNumber, credentialData, credentialDataBitLength, label, organization, capabilities, status);
    }

    @Override
    public void toJson(JsonWriter writer, DeviceCredential value) throws IOException {
      // Every key is passed to the writer even when its value is null. Whether such a key appears
      // in the output depends on the writer's serializeNulls setting.
      writer.beginObject();
      writer.name("id");
      idAdapter.toJson(writer, value.getId());
      writer.name("credential_type");
      credentialTypeAdapter.toJson(writer, value.getCredentialType());
      writer.name("facility_code");
      facilityCodeAdapter.toJson(writer, value.getFacilityCode());
      writer.name("card_number");
      cardNumberAdapter.toJson(writer, value.getCardNumber());
      writer.name("credential_data");
      credentialDataAdapter.toJson(writer, value.getCredentialData());
      writer.name("credential_data_bit_length");
      credentialDataBitLengthAdapter.toJson(writer, value.getCredentialDataBitLength());
      writer.name("label");
      labelAdapter.toJson(writer, value.getLabel());
      writer.name("organization");
      organizationAdapter.toJson(writer, value.getOrganization());
      writer.name("capabilities");
      capabilitiesAdapter.toJson(writer, value.getCapabilities());
      writer.name("status");
      statusAdapter.toJson(writer, value.getStatus());
      writer.endObject();
    }
  }
}
