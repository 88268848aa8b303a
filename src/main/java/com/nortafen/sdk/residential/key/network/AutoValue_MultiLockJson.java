/*
 * Reads and writes a JSON object whose one known key, locks, holds a list of lock entries, handing
 * the list itself to a Moshi adapter for List<SingleLockJson>.
 */
package com.nortafen.sdk.residential.key.network;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;

final class AutoValue_MultiLockJson extends $AutoValue_MultiLockJson {

  AutoValue_MultiLockJson(
      List<SingleLockJson> locks) {
    super(locks);
  }

  public static final class MoshiJsonAdapter extends JsonAdapter<MultiLockJson> {

    private static final String[] NAMES = new String[]{"locks"};
    private static final JsonReader.Options OPTIONS = JsonReader.Options.of(NAMES);

    private final JsonAdapter<List<SingleLockJson>> locksAdapter;

    public MoshiJsonAdapter(Moshi moshi) {
      // Types.newParameterizedType builds the generic List<SingleLockJson> type so that Moshi can
      // resolve the list adapter once, in the constructor.
      this.locksAdapter = adapter(moshi, Types.newParameterizedType(List.class, SingleLockJson.class));
    }

    private JsonAdapter adapter(Moshi moshi, Type type) {
      return moshi.adapter(type);
    }

    @Override
    public MultiLockJson fromJson(JsonReader reader) throws IOException {
      reader.beginObject();
      // locks stays null if the key never appears and is then passed to the constructor as null; a
      // repeated key keeps the last list read.
      List<SingleLockJson> locks = null;
      while (reader.hasNext()) {
        switch (reader.selectName(OPTIONS)) {
          case 0:
              locks = locksAdapter.fromJson(reader);
              break;
          // Unknown keys are skipped first by name and then by value, since selectName leaves an
          // unmatched name unread.
          case -1:
          default:
            reader.skipName();
            reader.skipValue();
        }
      }
      reader.endObject();
      return new AutoValue_MultiLockJson(locks);
    }

    @Override
    public void toJson(JsonWriter writer, MultiLockJson object) throws IOException {
      writer.beginObject();
      writer.name("locks");
      locksAdapter.toJson(writer, object.locks());
      writer.endObject();
    }
  }
}
