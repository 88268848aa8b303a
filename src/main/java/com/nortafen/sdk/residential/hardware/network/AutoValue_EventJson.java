/*
 * Converts one event object with six fields (hardwareId, event, count, data, userId and timeStamp)
 * between JSON and the concrete event type through Moshi. The constructor forwards all six values
 * unchanged to its parent. Reading fills six nullable locals from whichever keys appear, in any
 * order, and skips the rest. Writing emits the keys in a fixed order and leaves data out entirely
 * when it is null.
 */
package com.nortafen.sdk.residential.hardware.network;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.Moshi;

import java.io.IOException;
import java.lang.reflect.Type;

@SuppressWarnings("MissingOverride")
final class AutoValue_EventJson extends $AutoValue_EventJson {

  AutoValue_EventJson(
      String hardwareId,
      Integer event,
      Integer count,
      Double data,
      String userId,
      Long timeStamp) {
    super(hardwareId, event, count, data, userId, timeStamp);
  }

  public static final class MoshiJsonAdapter extends JsonAdapter<EventJson> {
    private final JsonAdapter<String> hardwareIdAdapter;
    private final JsonAdapter<Integer> eventAdapter;
    private final JsonAdapter<Integer> countAdapter;
    private final JsonAdapter<Double> dataAdapter;
    private final JsonAdapter<String> userIdAdapter;
    private final JsonAdapter<Long> timeStampAdapter;

    public MoshiJsonAdapter(com.squareup.moshi.Moshi moshi) {
      hardwareIdAdapter = adapter(moshi, String.class);
      eventAdapter = adapter(moshi, Integer.class);
      countAdapter = adapter(moshi, Integer.class);
      // Only data is wrapped with nullSafe, so a JSON null for it reads back as null instead of
      // reaching the plain Double adapter.
      dataAdapter = adapter(moshi, Double.class).nullSafe();
      userIdAdapter = adapter(moshi, String.class);
      timeStampAdapter = adapter(moshi, Long.class);
    }

    /**
     * Each name's index in this array is its case number in fromJson, so inserting or reordering
     * names requires renumbering the switch.
     */
    private static final String[] NAMES = new String[] {
            "hardwareId",
            "event",
            "count",
            "data",
            "userId",
            "timeStamp"
    };

    private static final com.squareup.moshi.JsonReader.Options OPTIONS = 
        com.squareup.moshi.JsonReader.Options.of(NAMES);


    @SuppressWarnings("rawtypes")
    private JsonAdapter adapter(Moshi moshi, Type type) {
      return moshi.adapter(type);
    }

    @SuppressWarnings("unchecked")
    @Override public EventJson fromJson(JsonReader reader) throws IOException {
      reader.beginObject();

      // All six start as null and stay null for any missing key, so the built object can carry a
      // null in any field. A repeated key keeps its last value.
      String hardwareId = null;
      Integer event = null;
      Integer count = null;
      Double data = null;
      String userId = null;
      Long timeStamp = null;

      while (reader.hasNext()) {
        switch (reader.selectName(OPTIONS)) {
          case 0:
            hardwareId = hardwareIdAdapter.fromJson(reader);
            break;
          case 1:
            event = eventAdapter.fromJson(reader);
            break;
          case 2:
            count = countAdapter.fromJson(reader);
            break;
          case 3:
            data = dataAdapter.fromJson(reader);
            break;
          case 4:
            userId = userIdAdapter.fromJson(reader);
            break;
          case 5:
            timeStamp = timeStampAdapter.fromJson(reader);
            break;
          default:
            // selectName leaves an unknown name unconsumed, so the name and then its value are
            // skipped.
            reader.skipName();
            reader.skipValue();
        }
      }

      reader.endObject();
      return new AutoValue_EventJson(
          hardwareId, event, count, data, userId, timeStamp);
    }


    @SuppressWarnings("unchecked")
    @Override public void toJson(JsonWriter writer, EventJson object) throws IOException {

      writer.beginObject();
      writer.name("hardwareId");
      hardwareIdAdapter.toJson(writer, (String) object.hardwareId());
      writer.name("event");
      eventAdapter.toJson(writer, (Integer) object.event());
      writer.name("count");
      countAdapter.toJson(writer, (Integer) object.count());
      // data is the only field left out when null: its key is not written at all, while the other
      // five keys are always written whatever their value.
      if (object.data() != null) {
        writer.name("data");
        dataAdapter.toJson(writer, (Double) object.data());
      }
      writer.name("userId");
      userIdAdapter.toJson(writer, (String) object.userId());
      writer.name("timeStamp");
      timeStampAdapter.toJson(writer, (Long) object.timeStamp());
      writer.endObject();
    }
  }
}
