/*
 * Reads and writes a feature entry as a JSON object with Moshi, building the concrete value type
 * from its four fields. The adapter resolves one delegate adapter per field up front; fromJson
 * then matches object keys against a fixed name table, and toJson writes all four keys back in the
 * same order.
 */
package com.nortafen.sdk.residential.key.network;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.Moshi;

import java.io.IOException;
import java.lang.reflect.Type;

final class AutoValue_FeatureJson extends $AutoValue_FeatureJson {

  AutoValue_FeatureJson(
      int feature,
      boolean available,
      String requiredVersion,
      int reason) {
    super(feature, available, requiredVersion, reason);
  }

  public static final class MoshiJsonAdapter extends JsonAdapter<FeatureJson> {

    /**
     * The position of each name is the index selectName returns, so the order here must match the
     * case numbers in fromJson.
     */
    private static final String[] NAMES = new String[]{"feature", "available", "requiredVersion", "reason"};
    private static final JsonReader.Options OPTIONS = JsonReader.Options.of(NAMES);

    private final JsonAdapter<Integer> featureAdapter;
    private final JsonAdapter<Boolean> availableAdapter;
    private final JsonAdapter<String> requiredVersionAdapter;
    private final JsonAdapter<Integer> reasonAdapter;

    public MoshiJsonAdapter(Moshi moshi) {
      this.featureAdapter = adapter(moshi, int.class);
      this.availableAdapter = adapter(moshi, boolean.class);
      this.requiredVersionAdapter = adapter(moshi, String.class);
      this.reasonAdapter = adapter(moshi, int.class);
    }

    /**
     * Returns a raw JsonAdapter so the lookups for the primitive int.class and boolean.class can
     * be assigned to the boxed adapter fields.
     */
    private JsonAdapter adapter(Moshi moshi, Type type) {
      return moshi.adapter(type);
    }

    @Override
    public FeatureJson fromJson(JsonReader reader) throws IOException {
      reader.beginObject();
      // Defaults used when a key is absent: feature and reason 0, available false, requiredVersion
      // null; a key that appears twice keeps its last value.
      int feature = 0;
      boolean available = false;
      String requiredVersion = null;
      int reason = 0;
      while (reader.hasNext()) {
        switch (reader.selectName(OPTIONS)) {
          case 0:
              feature = featureAdapter.fromJson(reader);
              break;
          case 1:
              available = availableAdapter.fromJson(reader);
              break;
          case 2:
              requiredVersion = requiredVersionAdapter.fromJson(reader);
              break;
          case 3:
              reason = reasonAdapter.fromJson(reader);
              break;
          // For an unknown key, selectName returns -1 without consuming the name, so skipName must
          // come before skipValue or the reader would be left on the name.
          case -1:
          default:
            reader.skipName();
            reader.skipValue();
        }
      }
      reader.endObject();
      return new AutoValue_FeatureJson(feature, available, requiredVersion, reason);
    }

    @Override
    public void toJson(JsonWriter writer, FeatureJson object) throws IOException {
      writer.beginObject();
      writer.name("feature");
      featureAdapter.toJson(writer, object.feature());
      writer.name("available");
      availableAdapter.toJson(writer, object.available());
      writer.name("requiredVersion");
      requiredVersionAdapter.toJson(writer, object.requiredVersion());
      writer.name("reason");
      reasonAdapter.toJson(writer, object.reason());
      writer.endObject();
    }
  }
}
