/*
 * Converts the account section of an authentication response between JSON and an immutable value.
 * MoshiJsonAdapter reads the three known keys into locals and passes them to this constructor,
 * which forwards them to the superclass; toJson reads them back through the accessors. Each
 * field's JSON form is handled by an adapter fetched once from the Moshi instance given to the
 * adapter's constructor.
 */
package com.nortafen.sdk.residential.auth.network;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.Moshi;

import java.io.IOException;
import java.lang.reflect.Type;

final class AutoValue_AuthenticationResponseJson_AccountJson
    extends $AutoValue_AuthenticationResponseJson_AccountJson {

  AutoValue_AuthenticationResponseJson_AccountJson(
      String accountType,
      boolean hasSecurityQuestions,
      boolean hasConfirmedEmail) {
    super(accountType, hasSecurityQuestions, hasConfirmedEmail);
  }

  public static final class MoshiJsonAdapter extends JsonAdapter<AuthenticationResponseJson.AccountJson> {
    /**
     * Positions in this array are the case labels in fromJson, so 0 is accountType and 2 is
     * hasConfirmedEmail; reordering it without changing the switch sends values to the wrong
     * field.
     */
    private static final String[] NAMES = {"accountType", "hasSecurityQuestions", "hasConfirmedEmail", };
    private static final JsonReader.Options OPTIONS = JsonReader.Options.of(NAMES);
    
    private final JsonAdapter<String> accountTypeAdapter;
    private final JsonAdapter<Boolean> hasSecurityQuestionsAdapter;
    private final JsonAdapter<Boolean> hasConfirmedEmailAdapter;

    public MoshiJsonAdapter(Moshi moshi) {
      accountTypeAdapter = adapter(moshi, String.class);
      hasSecurityQuestionsAdapter = adapter(moshi, boolean.class);
      hasConfirmedEmailAdapter = adapter(moshi, boolean.class);
    }

    /**
     * Returns a raw JsonAdapter so one helper can fill typed fields of any kind.
     */
    private JsonAdapter adapter(Moshi moshi, Type type) {
      return moshi.adapter(type);
    }

    @Override
    public AuthenticationResponseJson.AccountJson fromJson(JsonReader reader) throws IOException {
      reader.beginObject();
      String accountType = null;
      // A key missing from the input leaves its flag false and accountType null; a repeated key
      // keeps the last value read.
      boolean hasSecurityQuestions = false;
      boolean hasConfirmedEmail = false;
      while (reader.hasNext()) {
        switch (reader.selectName(OPTIONS)) {
          case 0:
            accountType = accountTypeAdapter.fromJson(reader);
            break;
          case 1:
            hasSecurityQuestions = hasSecurityQuestionsAdapter.fromJson(reader);
            break;
          case 2:
            hasConfirmedEmail = hasConfirmedEmailAdapter.fromJson(reader);
            break;
          // selectName returns -1 for a name not in OPTIONS without consuming it, so the name is
          // skipped first and then its value, even a whole nested object.
          default:
            reader.skipName();
            reader.skipValue();
        }
      }
      reader.endObject();
      return new AutoValue_AuthenticationResponseJson_AccountJson(
          accountType,
          hasSecurityQuestions,
          hasConfirmedEmail);
    }

    @Override
    public void toJson(JsonWriter writer, AuthenticationResponseJson.AccountJson value) throws IOException {
      writer.beginObject();
      writer.name("accountType");
      accountTypeAdapter.toJson(writer, value.accountType());
      writer.name("hasSecurityQuestions");
      hasSecurityQuestionsAdapter.toJson(writer, value.hasSecurityQuestions());
      writer.name("hasConfirmedEmail");
      hasConfirmedEmailAdapter.toJson(writer, value.hasConfirmedEmail());
      writer.endObject();
    }
  }
}
