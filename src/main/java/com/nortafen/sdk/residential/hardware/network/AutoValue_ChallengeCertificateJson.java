/*
 * Reads and writes a JSON object with one string field, challengeCertificate, through Moshi. The
 * concrete class only forwards that value to its parent. fromJson scans the object's keys, keeps
 * the matching value and skips any other key; toJson writes the single key back.
 */
package com.nortafen.sdk.residential.hardware.network;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.Moshi;

import java.io.IOException;
import java.lang.reflect.Type;

@SuppressWarnings("MissingOverride")
final class AutoValue_ChallengeCertificateJson extends $AutoValue_ChallengeCertificateJson {

  AutoValue_ChallengeCertificateJson(String challengeCertificate) {
    super(challengeCertificate);
  }

  public static final class MoshiJsonAdapter extends JsonAdapter<ChallengeCertificateJson> {
    private final JsonAdapter<String> challengeCertificateAdapter;

    public MoshiJsonAdapter(com.squareup.moshi.Moshi moshi) {
      challengeCertificateAdapter = adapter(moshi, String.class);
    }

    /**
     * A name's position in this array is the case number fromJson switches on, so the array and
     * the switch must stay in step.
     */
    private static final String[] NAMES = new String[] {"challengeCertificate"};

    private static final com.squareup.moshi.JsonReader.Options OPTIONS = 
        com.squareup.moshi.JsonReader.Options.of(NAMES);


    @SuppressWarnings("rawtypes")
    private JsonAdapter adapter(Moshi moshi, Type type) {
      return moshi.adapter(type);
    }

    @SuppressWarnings("unchecked")
    @Override public ChallengeCertificateJson fromJson(JsonReader reader) throws IOException {
      reader.beginObject();

      // Stays null if the key is absent and is passed to the constructor as is; if the key
      // repeats, the last value wins.
      String challengeCertificate = null;

      while (reader.hasNext()) {
        switch (reader.selectName(OPTIONS)) {
          case 0:
            challengeCertificate = challengeCertificateAdapter.fromJson(reader);
            break;
          // selectName returns -1 for a key not in OPTIONS without consuming it, so both the name
          // and its value must be skipped before the next key is read.
          default:
            reader.skipName();
            reader.skipValue();
        }
      }

      reader.endObject();
      return new AutoValue_ChallengeCertificateJson(challengeCertificate);
    }


    @SuppressWarnings("unchecked")
    @Override public void toJson(JsonWriter writer, ChallengeCertificateJson object) throws IOException {

      writer.beginObject();
      writer.name("challengeCertificate");
      challengeCertificateAdapter.toJson(writer, (String) object.challengeCertificate());
      writer.endObject();
    }
  }
}
