/*
 * Reads and writes a lock event as a JSON object of six string fields, with one Moshi string
 * adapter per field. fromJson takes the object's keys in whatever order they arrive, matches each
 * one by index against a fixed name table, and builds the value from the collected strings. toJson
 * writes the keys back in table order. The JSON key "event" carries the eventType property, and
 * "receiver" is left out of the output when it is null.
 */
package com.nortafen.sdk.residential.hardware.network;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.Moshi;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

final class AutoValue_LockEventJson extends $AutoValue_LockEventJson {

  AutoValue_LockEventJson(
      final String id,
      final String eventType,
      final String performer,
      final String receiver,
      final String target,
      final String timeStamp) {
    super(id, eventType, performer, receiver, target, timeStamp);
  }

  public static final class MoshiJsonAdapter extends JsonAdapter<LockEventJson> {

    /**
     * Each name's position here is its case number in fromJson, so adding or reordering a name
     * means renumbering the switch. Options.of encodes the names once, so selectName can match
     * incoming keys against them directly.
     */
    private static final List<String> FIELD_NAMES = Arrays
        .asList("id", "event", "performer", "receiver", "target", "timeStamp");
    private static final JsonReader.Options FIELD_OPTIONS = JsonReader.Options
        .of(FIELD_NAMES.toArray(new String[FIELD_NAMES.size()]));

    private final JsonAdapter<String> idAdapter;
    private final JsonAdapter<String> eventTypeAdapter;
    private final JsonAdapter<String> performerAdapter;
    private final JsonAdapter<String> receiverAdapter;
    private final JsonAdapter<String> targetAdapter;
    private final JsonAdapter<String> timeStampAdapter;

    public MoshiJsonAdapter(Moshi moshi) {
      this.idAdapter = moshi.adapter(String.class);
      this.eventTypeAdapter = moshi.adapter(String.class);
      this.performerAdapter = moshi.adapter(String.class);
      // Only receiver is wrapped with nullSafe, in line with toJson, which is the one place a key
      // is skipped when its value is null.
      this.receiverAdapter = moshi.adapter(String.class).nullSafe();
      this.targetAdapter = moshi.adapter(String.class);
      this.timeStampAdapter = moshi.adapter(String.class);
    }

    @Override
    public LockEventJson fromJson(JsonReader reader) throws IOException {
      // A key missing from the input leaves its local at null. If a key appears twice, the later
      // value overwrites the earlier one.
      String id = null;
      String eventType = null;
      String performer = null;
      String receiver = null;
      String target = null;
      String timeStamp = null;

      reader.beginObject();
      while (reader.hasNext()) {
        switch (reader.selectName(FIELD_OPTIONS)) {
          case 0:
            id = this.idAdapter.fromJson(reader);
            break;
          case 1:
            eventType = this.eventTypeAdapter.fromJson(reader);
            break;
          case 2:
            performer = this.performerAdapter.fromJson(reader);
            break;
          case 3:
            receiver = this.receiverAdapter.fromJson(reader);
            break;
          case 4:
            target = this.targetAdapter.fromJson(reader);
            break;
          case 5:
            timeStamp = this.timeStampAdapter.fromJson(reader);
            break;
          // selectName returns -1 for a key that is not in FIELD_OPTIONS and leaves that name
          // unread, so skipName consumes it and skipValue drops its whole value, nested or not,
          // keeping the loop on the next key.
          case -1:
            reader.skipName();
            reader.skipValue();
            break;
        }
      }
      reader.endObject();

      return new AutoValue_LockEventJson(id, eventType, performer, receiver, target, timeStamp);
    }

    @Override
    public void toJson(JsonWriter writer, LockEventJson data) throws IOException {
      writer.beginObject();

      writer.name("id");
      idAdapter.toJson(writer, data.id());

      // Written as "event", the same key fromJson maps to case 1, so the output reads back into
      // eventType.
      writer.name("event");
      eventTypeAdapter.toJson(writer, data.eventType());

      writer.name("performer");
      performerAdapter.toJson(writer, data.performer());

      // A null receiver produces no key at all rather than an explicit null, and fromJson then
      // leaves it null again.
      if (data.receiver() != null) {
        writer.name("receiver");
        receiverAdapter.toJson(writer, data.receiver());
      }

      writer.name("target");
      targetAdapter.toJson(writer, data.target());

      writer.name("timeStamp");
      timeStampAdapter.toJson(writer, data.timeStamp());

      writer.endObject();
    }
  }
}
