/*
 * Maps a JSON object with one integer, command, to and from the concrete command type through
 * Moshi. Unknown keys are skipped on read, and the value is written back under the same key.
 */
package com.nortafen.sdk.residential.hardware.network;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.Moshi;

import java.io.IOException;
import java.lang.reflect.Type;

@SuppressWarnings("MissingOverride")
final class AutoValue_CommandJson extends $AutoValue_CommandJson {

  AutoValue_CommandJson(int command) {
    super(command);
  }

  public static final class MoshiJsonAdapter extends JsonAdapter<CommandJson> {
    private final JsonAdapter<Integer> commandAdapter;

    public MoshiJsonAdapter(com.squareup.moshi.Moshi moshi) {
      // Requests Moshi's adapter for primitive int; it yields boxed Integer values, which are
      // unboxed into the local int in fromJson.
      commandAdapter = adapter(moshi, int.class);
    }

    private static final String[] NAMES = new String[] {"command"};

    private static final com.squareup.moshi.JsonReader.Options OPTIONS = 
        com.squareup.moshi.JsonReader.Options.of(NAMES);


    @SuppressWarnings("rawtypes")
    private JsonAdapter adapter(Moshi moshi, Type type) {
      return moshi.adapter(type);
    }

    @SuppressWarnings("unchecked")
    @Override public CommandJson fromJson(JsonReader reader) throws IOException {
      reader.beginObject();

      // Defaults to 0, so an object without a command key produces a command of 0 rather than an
      // error.
      int command = 0;

      while (reader.hasNext()) {
        switch (reader.selectName(OPTIONS)) {
          case 0:
            command = commandAdapter.fromJson(reader);
            break;
          default:
            // An unmatched name is not consumed by selectName, so it has to be skipped along with
            // its value.
            reader.skipName();
            reader.skipValue();
        }
      }

      reader.endObject();
      return new AutoValue_CommandJson(command);
    }


    @SuppressWarnings("unchecked")
    @Override public void toJson(JsonWriter writer, CommandJson object) throws IOException {

      writer.beginObject();
      writer.name("command");
      // The int accessor result is boxed to Integer to match the adapter's type.
      commandAdapter.toJson(writer, (Integer) object.command());
      writer.endObject();
    }
  }
}
