/*
 * Reads and writes a batch of events, together with a timezone offset and a lock version, as one
 * JSON object through Moshi. The events list is converted element by element by whatever adapter
 * Moshi provides for EventJson, so each element follows that type's own JSON rules. Missing keys
 * leave their value null, and unrecognised keys are skipped.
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
final class AutoValue_EventsJson extends $AutoValue_EventsJson {

  AutoValue_EventsJson(
      List<EventJson> events,
      Double timezoneOffset,
      String lockVersion) {
    super(events, timezoneOffset, lockVersion);
  }

  public static final class MoshiJsonAdapter extends JsonAdapter<EventsJson> {
    private final JsonAdapter<List<EventJson>> eventsAdapter;
    private final JsonAdapter<Double> timezoneOffsetAdapter;
    private final JsonAdapter<String> lockVersionAdapter;

    public MoshiJsonAdapter(com.squareup.moshi.Moshi moshi) {
      // Builds the List<EventJson> type at runtime because a generic type cannot be written as a
      // class literal; Moshi then resolves a list adapter that handles each element with its
      // EventJson adapter.
      eventsAdapter = adapter(moshi, Types.newParameterizedType(List.class, EventJson.class));
      timezoneOffsetAdapter = adapter(moshi, Double.class);
      lockVersionAdapter = adapter(moshi, String.class);
    }

    /**
     * The positions 0, 1 and 2 here are the cases in fromJson's switch, so the order must match.
     */
    private static final String[] NAMES = new String[] {"events", "timezoneOffset", "lockVersion"};

    private static final com.squareup.moshi.JsonReader.Options OPTIONS = 
        com.squareup.moshi.JsonReader.Options.of(NAMES);


    @SuppressWarnings("rawtypes")
    private JsonAdapter adapter(Moshi moshi, Type type) {
      return moshi.adapter(type);
    }

    @SuppressWarnings("unchecked")
    @Override public EventsJson fromJson(JsonReader reader) throws IOException {
      reader.beginObject();

      // All three stay null for absent keys and reach the constructor that way.
      List<EventJson> events = null;
      Double timezoneOffset = null;
      String lockVersion = null;

      while (reader.hasNext()) {
        switch (reader.selectName(OPTIONS)) {
          case 0:
            events = eventsAdapter.fromJson(reader);
            break;
          case 1:
            timezoneOffset = timezoneOffsetAdapter.fromJson(reader);
            break;
          case 2:
            lockVersion = lockVersionAdapter.fromJson(reader);
            break;
          default:
            // An unmatched name is not consumed by selectName, so it is skipped before its value.
            reader.skipName();
            reader.skipValue();
        }
      }

      reader.endObject();
      return new AutoValue_EventsJson(
          events, timezoneOffset, lockVersion);
    }


    @SuppressWarnings("unchecked")
    @Override public void toJson(JsonWriter writer, EventsJson object) throws IOException {

      writer.beginObject();
      writer.name("events");
      eventsAdapter.toJson(writer, (List<EventJson>) object.events());
      // timezoneOffset has neither a nullSafe wrapper nor a null guard, so its key is always
      // written, unlike data in the single-event object.
      writer.name("timezoneOffset");
      timezoneOffsetAdapter.toJson(writer, (Double) object.timezoneOffset());
      writer.name("lockVersion");
      lockVersionAdapter.toJson(writer, (String) object.lockVersion());
      writer.endObject();
    }
  }
}
