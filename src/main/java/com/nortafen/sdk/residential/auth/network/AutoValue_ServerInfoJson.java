/*
 * Reads and writes the server information object, a JSON object with the single key
 * serverPublicCertificate. MoshiJsonAdapter scans the object, keeps that one value and skips every
 * other key, then builds the value through this constructor; toJson writes the object back with
 * only that key.
 */
package com.nortafen.sdk.residential.auth.network;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.Moshi;

import java.io.IOException;
import java.lang.reflect.Type;

final class AutoValue_ServerInfoJson extends $AutoValue_ServerInfoJson {

  AutoValue_ServerInfoJson(
      String serverPublicCertificate) {
    super(serverPublicCertificate);
  }

  public static final class MoshiJsonAdapter extends JsonAdapter<ServerInfoJson> {
    /**
     * Index 0 here is the only case label in fromJson.
     */
    private static final String[] NAMES = {"serverPublicCertificate", };
    private static final JsonReader.Options OPTIONS = JsonReader.Options.of(NAMES);
    
    private final JsonAdapter<String> serverPublicCertificateAdapter;

    public MoshiJsonAdapter(Moshi moshi) {
      serverPublicCertificateAdapter = adapter(moshi, String.class);
    }

    private JsonAdapter adapter(Moshi moshi, Type type) {
      return moshi.adapter(type);
    }

    @Override
    public ServerInfoJson fromJson(JsonReader reader) throws IOException {
      reader.beginObject();
      // If the key is absent, the result holds a null certificate.
      String serverPublicCertificate = null;
      while (reader.hasNext()) {
        switch (reader.selectName(OPTIONS)) {
          case 0:
            serverPublicCertificate = serverPublicCertificateAdapter.fromJson(reader);
            break;
          default:
            // Other keys are skipped name first, then value, because selectName does not consume
            // an unmatched name.
            reader.skipName();
            reader.skipValue();
        }
      }
      reader.endObject();
      return new AutoValue_ServerInfoJson(
          serverPublicCertificate);
    }

    @Override
    public void toJson(JsonWriter writer, ServerInfoJson value) throws IOException {
      writer.beginObject();
      writer.name("serverPublicCertificate");
      // Only this one key is written, so keys skipped on read are lost on a round trip.
      serverPublicCertificateAdapter.toJson(writer, value.serverPublicCertificate());
      writer.endObject();
    }
  }
}
