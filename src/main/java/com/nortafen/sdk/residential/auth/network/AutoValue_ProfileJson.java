/*
 * Maps a person's first and last name to and from a JSON object with keys firstName and lastName.
 * MoshiJsonAdapter reads both keys in any order, ignores others and builds the value through this
 * constructor; toJson writes the two keys in fixed order.
 */
package com.nortafen.sdk.residential.auth.network;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.Moshi;

import java.io.IOException;
import java.lang.reflect.Type;

final class AutoValue_ProfileJson extends $AutoValue_ProfileJson {

  AutoValue_ProfileJson(
      String firstName,
      String lastName) {
    super(firstName, lastName);
  }

  public static final class MoshiJsonAdapter extends JsonAdapter<ProfileJson> {
    /**
     * Index 0 is firstName and 1 is lastName in the switch below, so the array and the case labels
     * must change together.
     */
    private static final String[] NAMES = {"firstName", "lastName", };
    private static final JsonReader.Options OPTIONS = JsonReader.Options.of(NAMES);
    
    private final JsonAdapter<String> firstNameAdapter;
    private final JsonAdapter<String> lastNameAdapter;

    public MoshiJsonAdapter(Moshi moshi) {
      firstNameAdapter = adapter(moshi, String.class);
      lastNameAdapter = adapter(moshi, String.class);
    }

    private JsonAdapter adapter(Moshi moshi, Type type) {
      return moshi.adapter(type);
    }

    @Override
    public ProfileJson fromJson(JsonReader reader) throws IOException {
      reader.beginObject();
      // Both names start null, so a JSON object that lacks either key still yields a ProfileJson,
      // with that name null.
      String firstName = null;
      String lastName = null;
      while (reader.hasNext()) {
        switch (reader.selectName(OPTIONS)) {
          case 0:
            firstName = firstNameAdapter.fromJson(reader);
            break;
          case 1:
            lastName = lastNameAdapter.fromJson(reader);
            break;
          default:
            reader.skipName();
            reader.skipValue();
        }
      }
      reader.endObject();
      return new AutoValue_ProfileJson(
          firstName,
          lastName);
    }

    @Override
    public void toJson(JsonWriter writer, ProfileJson value) throws IOException {
      writer.beginObject();
      writer.name("firstName");
      firstNameAdapter.toJson(writer, value.firstName());
      writer.name("lastName");
      lastNameAdapter.toJson(writer, value.lastName());
      writer.endObject();
    }
  }
}
