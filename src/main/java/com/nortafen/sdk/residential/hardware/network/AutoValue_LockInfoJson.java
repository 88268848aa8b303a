/*
 * Reads and writes a lock description as a JSON object of nine strings and one double, with one
 * Moshi adapter per field. fromJson matches each incoming key by index against a fixed name table,
 * in any order, collects the values into locals and builds the value from them. toJson writes
 * every key in table order except zipcode, which it writes only when that value is non-null.
 */
package com.nortafen.sdk.residential.hardware.network;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.Moshi;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

final class AutoValue_LockInfoJson extends $AutoValue_LockInfoJson {

  AutoValue_LockInfoJson(
      final String clientId,
      final String name,
      final String brand,
      final String description,
      final String deviceCert,
      final String hardwareCert,
      final String sessionCert,
      final String lockVersion,
      final double timeOffset,
      final String zipcode) {
    super(clientId, name, brand, description, deviceCert, hardwareCert, sessionCert, lockVersion, timeOffset, zipcode);
  }

  public static final class MoshiJsonAdapter extends JsonAdapter<LockInfoJson> {

    /**
     * The index of each name is the case number used in fromJson: "clientId" is 0 and "zipcode" is
     * 9. Inserting or reordering a name shifts every case after it.
     */
    private static final List<String> FIELD_NAMES = Arrays
        .asList("clientId", "name", "brand", "description", "deviceCert", "hardwareCert", "sessionCert", "lockVersion", "timeOffset", "zipcode");
    private static final JsonReader.Options FIELD_OPTIONS = JsonReader.Options
        .of(FIELD_NAMES.toArray(new String[FIELD_NAMES.size()]));

    private final JsonAdapter<String> clientIdAdapter;
    private final JsonAdapter<String> nameAdapter;
    private final JsonAdapter<String> brandAdapter;
    private final JsonAdapter<String> descriptionAdapter;
    private final JsonAdapter<String> deviceCertAdapter;
    private final JsonAdapter<String> hardwareCertAdapter;
    private final JsonAdapter<String> sessionCertAdapter;
    private final JsonAdapter<String> lockVersionAdapter;
    private final JsonAdapter<Double> timeOffsetAdapter;
    private final JsonAdapter<String> zipcodeAdapter;

    public MoshiJsonAdapter(Moshi moshi) {
      this.clientIdAdapter = moshi.adapter(String.class);
      this.nameAdapter = moshi.adapter(String.class);
      this.brandAdapter = moshi.adapter(String.class);
      this.descriptionAdapter = moshi.adapter(String.class);
      this.deviceCertAdapter = moshi.adapter(String.class);
      this.hardwareCertAdapter = moshi.adapter(String.class);
      this.sessionCertAdapter = moshi.adapter(String.class);
      this.lockVersionAdapter = moshi.adapter(String.class);
      // The adapter is requested for the primitive double type, and it hands values back boxed as
      // Double, which is why the field is typed JsonAdapter<Double>.
      this.timeOffsetAdapter = moshi.adapter(double.class);
      // zipcode alone is wrapped with nullSafe, in line with toJson, which omits it when it is
      // null.
      this.zipcodeAdapter = moshi.adapter(String.class).nullSafe();
    }

    @Override
    public LockInfoJson fromJson(JsonReader reader) throws IOException {
      String clientId = null;
      String name = null;
      String brand = null;
      String description = null;
      String deviceCert = null;
      String hardwareCert = null;
      String sessionCert = null;
      String lockVersion = null;
      // Because this local is primitive, a missing timeOffset key leaves 0.0 rather than null, so
      // an absent key cannot be told apart from an explicit 0.
      double timeOffset = 0.0d;
      String zipcode = null;

      reader.beginObject();
      while (reader.hasNext()) {
        switch (reader.selectName(FIELD_OPTIONS)) {
          case 0:
            clientId = this.clientIdAdapter.fromJson(reader);
            break;
          case 1:
            name = this.nameAdapter.fromJson(reader);
            break;
          case 2:
            brand = this.brandAdapter.fromJson(reader);
            break;
          case 3:
            description = this.descriptionAdapter.fromJson(reader);
            break;
          case 4:
            deviceCert = this.deviceCertAdapter.fromJson(reader);
            break;
          case 5:
            hardwareCert = this.hardwareCertAdapter.fromJson(reader);
            break;
          case 6:
            sessionCert = this.sessionCertAdapter.fromJson(reader);
            break;
          case 7:
            lockVersion = this.lockVersionAdapter.fromJson(reader);
            break;
          case 8:
            // The Double from the adapter is unboxed into the primitive. For example,
            // "timeOffset": -5 in the input gives -5.0.
            timeOffset = this.timeOffsetAdapter.fromJson(reader);
            break;
          case 9:
            zipcode = this.zipcodeAdapter.fromJson(reader);
            break;
          // An unknown key has its name and full value skipped, so extra server fields never stop
          // parsing.
          case -1:
            reader.skipName();
            reader.skipValue();
            break;
        }
      }
      reader.endObject();

      return new AutoValue_LockInfoJson(
          clientId, name, brand, description, deviceCert, hardwareCert, sessionCert, lockVersion, timeOffset, zipcode);
    }

    @Override
    public void toJson(JsonWriter writer, LockInfoJson data) throws IOException {
      writer.beginObject();

      writer.name("clientId");
      clientIdAdapter.toJson(writer, data.clientId());

      writer.name("name");
      nameAdapter.toJson(writer, data.name());

      writer.name("brand");
      brandAdapter.toJson(writer, data.brand());

      writer.name("description");
      descriptionAdapter.toJson(writer, data.description());

      writer.name("deviceCert");
      deviceCertAdapter.toJson(writer, data.deviceCert());

      writer.name("hardwareCert");
      hardwareCertAdapter.toJson(writer, data.hardwareCert());

      writer.name("sessionCert");
      sessionCertAdapter.toJson(writer, data.sessionCert());

      writer.name("lockVersion");
      lockVersionAdapter.toJson(writer, data.lockVersion());

      writer.name("timeOffset");
      // data.timeOffset() is boxed for the adapter. The key is always written, so an instance
      // whose offset is 0.0 still emits it.
      timeOffsetAdapter.toJson(writer, data.timeOffset());

      // zipcode is the only optional key in the output. When it is null the key is left out
      // entirely, while the other nine keys are always written.
      if (data.zipcode() != null) {
        writer.name("zipcode");
        zipcodeAdapter.toJson(writer, data.zipcode());
      }

      writer.endObject();
    }
  }
}
