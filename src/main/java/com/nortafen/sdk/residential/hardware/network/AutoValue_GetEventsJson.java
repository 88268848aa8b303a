/*
 * Wraps a single list of lock events, stored under the key events, for JSON conversion with Moshi.
 * Each list element goes through whatever adapter Moshi has for LockEventJson, and any other
 * top-level key is skipped on read.
 */
package com.nortafen.sdk.residential.hardware.network;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;

@SuppressWarnings("MissingOverride")
final class AutoValue_GetEventsJson extends $AutoValue_GetEventsJson {

  AutoValue_GetEventsJson(List<LockEventJson> events) {
    super(events);
  }

  public static final class MoshiJsonAdapter extends JsonAdapter<GetEventsJson> {
    private final JsonAdapter<List<LockEventJson>> eventsAdapter;

    public MoshiJsonAdapter(com.squareup.moshi.Moshi moshi) {
      // The List<LockEventJson> type is built at runtime because generic types have no class
      // literal; Moshi resolves a list adapter that delegates each element.
      eventsAdapter = adapter(moshi, Types.newParameterizedType(List.class, LockEventJson.class));
    }

    private static final String[] NAMES = new String[] {"events"};

    private static final com.squareup.moshi.JsonReader.Options OPTIONS = 
        com.squareup.moshi.JsonReader.Options.of(NAMES);


    @SuppressWarnings("rawtypes")
    private JsonAdapter adapter(Moshi moshi, Type type) {
      return moshi.adapter(type);
    }

    @SuppressWarnings("unchecked")
    @Override public GetEventsJson fromJson(JsonReader reader) throws IOException {
      reader.beginObject();

      // Stays null when the events key is absent; it is not replaced with an empty list.
      List<LockEventJson> events = null;

      while (reader.hasNext()) {
        switch (reader.selectName(OPTIONS)) {
          case 0:
            events = eventsAdapter.fromJson(reader);
            break;
          default:
            // selectName leaves an unknown name in place, so the name and its value are both
            // skipped.
            reader.skipName();
            reader.skipValue();
        }
      }

      reader.endObject();
      return new AutoValue_GetEventsJson(events);
    }


    @SuppressWarnings("unchecked")
    @Override public void toJson(JsonWriter writer, GetEventsJson object) throws IOException {

      writer.beginObject();
      writer.name("events");
      // The cast gives the accessor result the generic list type that the adapter expects.
      eventsAdapter.toJson(writer, (List<LockEventJson>) object.events());
      writer.endObject();
    }
  }
}
