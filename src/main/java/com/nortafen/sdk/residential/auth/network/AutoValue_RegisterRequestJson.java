/*
 * Builds and parses the JSON body of a registration request: four strings plus a nested
 * ProfileJson object. MoshiJsonAdapter takes its field adapters from the Moshi instance once,
 * reads the five known keys in any order into locals and passes them to this constructor; toJson
 * writes them in fixed order. RegisterRequestJson.create also builds instances through this
 * constructor.
 */
package com.nortafen.sdk.residential.auth.network;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.Moshi;

import java.io.IOException;
import java.lang.reflect.Type;

final class AutoValue_RegisterRequestJson extends $AutoValue_RegisterRequestJson {

  AutoValue_RegisterRequestJson(
      String username,
      String password,
      String deviceName,
      String certificate,
      ProfileJson profile) {
    super(username, password, deviceName, certificate, profile);
  }

  public static final class MoshiJsonAdapter extends JsonAdapter<RegisterRequestJson> {
    /**
     * The JSON key here is certificate, not deviceCertificate as in the login body; indices 0 to 4
     * match the switch cases in fromJson.
     */
    private static final String[] NAMES = {"username", "password", "deviceName", "certificate", "profile", };
    private static final JsonReader.Options OPTIONS = JsonReader.Options.of(NAMES);
    
    private final JsonAdapter<String> usernameAdapter;
    private final JsonAdapter<String> passwordAdapter;
    private final JsonAdapter<String> deviceNameAdapter;
    private final JsonAdapter<String> certificateAdapter;
    private final JsonAdapter<ProfileJson> profileAdapter;

    public MoshiJsonAdapter(Moshi moshi) {
      usernameAdapter = adapter(moshi, String.class);
      passwordAdapter = adapter(moshi, String.class);
      deviceNameAdapter = adapter(moshi, String.class);
      certificateAdapter = adapter(moshi, String.class);
      // Moshi resolves this from its configured factories, so how the nested profile is read and
      // written depends on the Moshi instance passed in.
      profileAdapter = adapter(moshi, ProfileJson.class);
    }

    private JsonAdapter adapter(Moshi moshi, Type type) {
      return moshi.adapter(type);
    }

    @Override
    public RegisterRequestJson fromJson(JsonReader reader) throws IOException {
      reader.beginObject();
      String username = null;
      String password = null;
      String deviceName = null;
      String certificate = null;
      // Every field starts null, so absent keys give null fields, and a repeated key keeps its
      // last value.
      ProfileJson profile = null;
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
            certificate = certificateAdapter.fromJson(reader);
            break;
          case 4:
            // The profile value is read as a whole object by the nested adapter before the loop
            // moves on to the next key.
            profile = profileAdapter.fromJson(reader);
            break;
          default:
            // selectName gives -1 for names outside OPTIONS, leaving the name unread, so both the
            // name and its value are skipped.
            reader.skipName();
            reader.skipValue();
        }
      }
      reader.endObject();
      return new AutoValue_RegisterRequestJson(
          username,
          password,
          deviceName,
          certificate,
          profile);
    }

    @Override
    public void toJson(JsonWriter writer, RegisterRequestJson value) throws IOException {
      writer.beginObject();
      writer.name("username");
      usernameAdapter.toJson(writer, value.username());
      writer.name("password");
      passwordAdapter.toJson(writer, value.password());
      writer.name("deviceName");
      deviceNameAdapter.toJson(writer, value.deviceName());
      writer.name("certificate");
      certificateAdapter.toJson(writer, value.certificate());
      writer.name("profile");
      profileAdapter.toJson(writer, value.profile());
      writer.endObject();
    }
  }
}
