/*
 * Reads and writes GsonAutoValueAdmin as a JSON object with the single key id. Reading skips every
 * other key and leaves id null when it is absent. Writing always passes the id key to the writer,
 * whatever its value.
 */
package com.nortafen.sdk.commercial.network.values;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.Moshi;

import java.io.IOException;

final class AutoValue_GsonAutoValueAdmin extends $AutoValue_GsonAutoValueAdmin {

  AutoValue_GsonAutoValueAdmin(
      String id) {
    super(id);
  }

  public static final class MoshiJsonAdapter extends JsonAdapter<GsonAutoValueAdmin> {
    private static final String[] NAMES = {"id", };
    private static final JsonReader.Options OPTIONS = JsonReader.Options.of(NAMES);

    private final JsonAdapter<String> idAdapter;

    public MoshiJsonAdapter(Moshi moshi) {
      // One String adapter serves both reading and writing.
      idAdapter = moshi.adapter(String.class);
    }

    @Override
    public GsonAutoValueAdmin fromJson(JsonReader reader) throws IOException {
      reader.beginObject();
      String id = null;
      while (reader.hasNext()) {
        // selectName gives 0 for id and -1 for any unknown key, whose name and value are then
        // skipped unread.
        switch (reader.selectName(OPTIONS)) {
          case 0: {
            id = idAdapter.fromJson(reader);
            break;
          }
          case -1: {
            reader.skipName();
            reader.skipValue();
          }
        }
      }
      reader.endObject();
      return new AutoValue_GsonAutoValueAdmin(id);
    }

    @Override
    public void toJson(JsonWriter writer, GsonAutoValueAdmin value) throws IOException {
      writer.beginObject();
      writer.name("id");
      idAdapter.toJson(writer, value.getId());
      writer.endObject();
    }
  }
}
