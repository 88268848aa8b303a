/*
 * Converts a gateway description with three string fields (name, sessionCertificate and
 * firmwareVersion) between JSON and the concrete gateway type using Moshi. fromJson accepts the
 * keys in any order, ignores any others and leaves missing ones null. toJson always writes all
 * three keys in that fixed order.
 */
package com.nortafen.sdk.residential.hardware.network;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.Moshi;

import java.io.IOException;
import java.lang.reflect.Type;

@SuppressWarnings("MissingOverride")
final class AutoValue_GatewayInfoJson extends $AutoValue_GatewayInfoJson {

  AutoValue_GatewayInfoJson(String name, String sessionCertificate, String firmwareVersion) {
    super(name, sessionCertificate, firmwareVersion);
  }

  public static final class MoshiJsonAdapter extends JsonAdapter<GatewayInfoJson> {
    private final JsonAdapter<String> nameAdapter;
    private final JsonAdapter<String> sessionCertificateAdapter;
    private final JsonAdapter<String> firmwareVersionAdapter;

    /**
     * One adapter is fetched per field, even though all three are for String, so each field has
     * its own adapter.
     */
    public MoshiJsonAdapter(com.squareup.moshi.Moshi moshi) {
      nameAdapter = adapter(moshi, String.class);
      sessionCertificateAdapter = adapter(moshi, String.class);
      firmwareVersionAdapter = adapter(moshi, String.class);
    }

    /**
     * The array order sets the case numbers in fromJson: 0 is name, 1 is sessionCertificate and 2
     * is firmwareVersion.
     */
    private static final String[] NAMES = new String[] {"name", "sessionCertificate", "firmwareVersion"};

    private static final com.squareup.moshi.JsonReader.Options OPTIONS = 
        com.squareup.moshi.JsonReader.Options.of(NAMES);


    @SuppressWarnings("rawtypes")
    private JsonAdapter adapter(Moshi moshi, Type type) {
      return moshi.adapter(type);
    }

    @SuppressWarnings("unchecked")
    @Override public GatewayInfoJson fromJson(JsonReader reader) throws IOException {
      reader.beginObject();

      // Each value stays null when its key is missing and is handed to the constructor unchanged;
      // a repeated key keeps its last value.
      String name = null;
      String sessionCertificate = null;
      String firmwareVersion = null;

      while (reader.hasNext()) {
        switch (reader.selectName(OPTIONS)) {
          case 0:
            name = nameAdapter.fromJson(reader);
            break;
          case 1:
            sessionCertificate = sessionCertificateAdapter.fromJson(reader);
            break;
          case 2:
            firmwareVersion = firmwareVersionAdapter.fromJson(reader);
            break;
          default:
            // Unrecognised keys are skipped name first, because selectName did not consume them.
            reader.skipName();
            reader.skipValue();
        }
      }

      reader.endObject();
      return new AutoValue_GatewayInfoJson(
          name, sessionCertificate, firmwareVersion);
    }


    @SuppressWarnings("unchecked")
    @Override public void toJson(JsonWriter writer, GatewayInfoJson object) throws IOException {

      writer.beginObject();
      // Each key is written unconditionally, in the same order as NAMES, whatever its value.
      writer.name("name");
      nameAdapter.toJson(writer, (String) object.name());
      writer.name("sessionCertificate");
      sessionCertificateAdapter.toJson(writer, (String) object.sessionCertificate());
      writer.name("firmwareVersion");
      firmwareVersionAdapter.toJson(writer, (String) object.firmwareVersion());
      writer.endObject();
    }
  }
}
