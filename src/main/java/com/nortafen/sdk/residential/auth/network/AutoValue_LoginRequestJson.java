/*
 * Builds and parses the JSON body of a login request, with four string fields: username, password,
 * deviceName and deviceCertificate. LoginRequestJson.create and MoshiJsonAdapter.fromJson both
 * build instances through the package-private constructor here. The adapter reads keys in any
 * order and writes them in one fixed order, each through a string adapter taken from Moshi.
 */
package com.nortafen.sdk.residential.auth.network;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.Moshi;

import java.io.IOException;
import java.lang.reflect.Type;

final class AutoValue_LoginRequestJson extends $AutoValue_LoginRequestJson {

  AutoValue_LoginRequestJson(
      String username,
      String password,
      String deviceName,
      String deviceCertificate) {
    super(username, password, deviceName, deviceCertificate);
  }

  public static final class MoshiJsonAdapter extends JsonAdapter<LoginRequestJson> {
    /**
     * Index order must match the switch in fromJson: 0 username, 1 password, 2 deviceName, 3
     * deviceCertificate.
     */
    private static final String[] NAMES = {"username", "password", "deviceName", "deviceCertificate", };
    private static final JsonReader.Options OPTIONS = JsonReader.Options.of(NAMES);
    
    private final JsonAdapter<String> usernameAdapter;
    private final JsonAdapter<String> passwordAdapter;
    private final JsonAdapter<String> deviceNameAdapter;
    private final JsonAdapter<String> deviceCertificateAdapter;

    public MoshiJsonAdapter(Moshi moshi) {
      usernameAdapter = adapter(moshi, String.class);
      passwordAdapter = adapter(moshi, String.class);
      deviceNameAdapter = adapter(moshi, String.class);
      deviceCertificateAdapter = adapter(moshi, String.class);
    }

    /**
     * Raw return type lets one helper serve every field.
     */
    private JsonAdapter adapter(Moshi moshi, Type type) {
      return moshi.adapter(type);
    }

    @Override
    public LoginRequestJson fromJson(JsonReader reader) throws IOException {
      reader.beginObject();
      // Any field whose key is absent stays null, and for a repeated key the last value wins.
      String username = null;
      String password = null;
      String deviceName = null;
      String deviceCertificate = null;
      while (reader.hasNext()) {
        switch (reader.selectName(OPTIONS)) {
          case 0:
            username = usernameAdapter.fromJson(reader);
            break;
          case 1:
            password = passwordAdapter.fromJson(reader);
            break;
          case 2:
            deviceName = deviceNameAdapter.fromJson(reader);
            break;
          case 3:
            deviceCertificate = deviceCertificateAdapter.fromJson(reader);
            break;
          // Unknown keys are dropped, so extra fields from the server do not break parsing.
          default:
            reader.skipName();
            reader.skipValue();
        }
      }
      reader.endObject();
      return new AutoValue_LoginRequestJson(
          username,
          password,
          deviceName,
          deviceCertificate);
    }

    @Override
    public void toJson(JsonWriter writer, LoginRequestJson value) throws IOException {
      // Keys are always written in this order, whatever order they were read in; a null value
      // argument fails at its first accessor call.
      writer.beginObject();
      writer.name("username");
      usernameAdapter.toJson(writer, value.username());
      writer.name("password");
      passwordAdapter.toJson(writer, value.password());
      writer.name("deviceName");
      deviceNameAdapter.toJson(writer, value.deviceName());
      writer.name("deviceCertificate");
      deviceCertificateAdapter.toJson(writer, value.deviceCertificate());
      writer.endObject();
    }
  }
}
