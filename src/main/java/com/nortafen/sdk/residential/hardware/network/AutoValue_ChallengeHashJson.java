/*
 * Converts a JSON object holding a single string, challengeHash, to and from the concrete
 * challenge-hash type through Moshi. Keys other than challengeHash are skipped on read, and
 * writing always emits exactly that one key.
 */
package com.nortafen.sdk.residential.hardware.network;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.Moshi;

import java.io.IOException;
import java.lang.reflect.Type;

@SuppressWarnings("MissingOverride")
final class AutoValue_ChallengeHashJson extends $AutoValue_ChallengeHashJson {

  AutoValue_ChallengeHashJson(String challengeHash) {
    super(challengeHash);
  }

  public static final class MoshiJsonAdapter extends JsonAdapter<ChallengeHashJson> {
    private final JsonAdapter<String> challengeHashAdapter;

    public MoshiJsonAdapter(com.squareup.moshi.Moshi moshi) {
      challengeHashAdapter = adapter(moshi, String.class);
    }

    /**
     * The index of challengeHash here, 0, is the case that fromJson matches.
     */
    private static final String[] NAMES = new String[] {"challengeHash"};

    private static final com.squareup.moshi.JsonReader.Options OPTIONS = 
        com.squareup.moshi.JsonReader.Options.of(NAMES);


    @SuppressWarnings("rawtypes")
    private JsonAdapter adapter(Moshi moshi, Type type) {
      return moshi.adapter(type);
    }

    @SuppressWarnings("unchecked")
    @Override public ChallengeHashJson fromJson(JsonReader reader) throws IOException {
      reader.beginObject();

      // Remains null when the object lacks the key; a repeated key overwrites the earlier value.
      String challengeHash = null;

      while (reader.hasNext()) {
        switch (reader.selectName(OPTIONS)) {
          case 0:
            challengeHash = challengeHashAdapter.fromJson(reader);
            break;
          // For an unmatched name, selectName consumes nothing, so the name is skipped before its
          // value.
          default:
            reader.skipName();
            reader.skipValue();
        }
      }

      reader.endObject();
      return new AutoValue_ChallengeHashJson(challengeHash);
    }


    @SuppressWarnings("unchecked")
    @Override public void toJson(JsonWriter writer, ChallengeHashJson object) throws IOException {

      writer.beginObject();
      writer.name("challengeHash");
      challengeHashAdapter.toJson(writer, (String) object.challengeHash());
      writer.endObject();
    }
  }
}
