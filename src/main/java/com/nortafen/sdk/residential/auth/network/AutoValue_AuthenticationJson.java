/*
 * Concrete authentication value plus its Moshi adapter. The adapter reads a JSON object by
 * matching keys against a fixed name list, gathers the four strings and ignores unknown keys. It
 * then hands everything to the null-checking constructor. Writing emits the same four keys in a
 * fixed order.
 */
package com.nortafen.sdk.residential.auth.network;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.Moshi;

import java.io.IOException;
import java.lang.reflect.Type;

final class AutoValue_AuthenticationJson extends $AutoValue_AuthenticationJson {

  AutoValue_AuthenticationJson(
      String deviceCertificate,
      String sharedSecret,
      String userId,
      String id) {
    super(deviceCertificate, sharedSecret, userId, id);
  }

  public static final class MoshiJsonAdapter extends JsonAdapter<AuthenticationJson> {

    /**
     * This order defines the indices that selectName returns and that the fromJson cases switch
     * on. Reordering the array without changing the cases would put values into the wrong fields.
     */
    private static final String[] NAMES = {
      "deviceCertificate",
      "sharedSecret",
      "userId",
      "id",
    };

    /**
     * Built once, so key matching in every fromJson call reuses the prepared names.
     */
    private static final JsonReader.Options OPTIONS = JsonReader.Options.of(NAMES);

    private final JsonAdapter<String> deviceCertificateAdapter;
    private final JsonAdapter<String> sharedSecretAdapter;
    private final JsonAdapter<String> userIdAdapter;
    private final JsonAdapter<String> idAdapter;

    public MoshiJsonAdapter(Moshi moshi) {
      deviceCertificateAdapter = adapter(moshi, String.class);
      sharedSecretAdapter = adapter(moshi, String.class);
      userIdAdapter = adapter(moshi, String.class);
      idAdapter = adapter(moshi, String.class);
    }

    /**
     * Returns the raw JsonAdapter type so the result can be assigned to each typed field without a
     * cast.
     */
    private JsonAdapter adapter(Moshi moshi, Type type) {
      return moshi.adapter(type);
    }

    @Override public AuthenticationJson fromJson(JsonReader reader) throws IOException {
      String deviceCertificate = null;
      String sharedSecret = null;
      String userId = null;
      String id = null;
      reader.beginObject();
      while (reader.hasNext()) {
        // selectName returns the key's index in NAMES, or -1 for an unknown key, which the default
        // branch skips along with its value. A repeated key overwrites the earlier value.
        switch (reader.selectName(OPTIONS)) {
          case 0: {
            deviceCertificate = deviceCertificateAdapter.fromJson(reader);
            break;
          }
          case 1: {
            sharedSecret = sharedSecretAdapter.fromJson(reader);
            break;
          }
          case 2: {
            userId = userIdAdapter.fromJson(reader);
            break;
          }
          case 3: {
            id = idAdapter.fromJson(reader);
            break;
          }
          default: {
            reader.skipName();
            reader.skipValue();
          }
        }
      }
      reader.endObject();
      // A key absent from the JSON leaves its variable null, so the constructor throws a
      // NullPointerException naming that field. For example, a body without "id" fails with "Null
      // id".
      return new AutoValue_AuthenticationJson(
          deviceCertificate,
          sharedSecret,
          userId,
          id);
    }

    @Override public void toJson(JsonWriter writer, AuthenticationJson object) throws IOException {
      writer.beginObject();
      writer.name("deviceCertificate");
      deviceCertificateAdapter.toJson(writer, object.deviceCertificate());
      writer.name("sharedSecret");
      sharedSecretAdapter.toJson(writer, object.sharedSecret());
      writer.name("userId");
      userIdAdapter.toJson(writer, object.userId());
      writer.name("id");
      idAdapter.toJson(writer, object.id());
      writer.endObject();
    }
  }
}
