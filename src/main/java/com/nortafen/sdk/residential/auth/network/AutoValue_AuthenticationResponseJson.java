/*
 * Concrete response value plus its Moshi adapter. The adapter delegates each of the three nested
 * objects to the adapters Moshi resolves for AuthenticationJson, ProfileJson and AccountJson. It
 * then assembles the results through the null-checking constructor.
 */
package com.nortafen.sdk.residential.auth.network;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.Moshi;

import java.io.IOException;
import java.lang.reflect.Type;

final class AutoValue_AuthenticationResponseJson extends $AutoValue_AuthenticationResponseJson {

  AutoValue_AuthenticationResponseJson(
      AuthenticationJson authentication,
      ProfileJson profile,
      AccountJson account) {
    super(authentication, profile, account);
  }

  public static final class MoshiJsonAdapter extends JsonAdapter<AuthenticationResponseJson> {

    private static final String[] NAMES = {
      "authentication",
      "profile",
      "account",
    };

    private static final JsonReader.Options OPTIONS = JsonReader.Options.of(NAMES);

    private final JsonAdapter<AuthenticationJson> authenticationAdapter;
    private final JsonAdapter<ProfileJson> profileAdapter;
    private final JsonAdapter<AccountJson> accountAdapter;

    /**
     * The three nested adapters are looked up once, when this adapter is built. The Moshi passed
     * in therefore has to be able to supply all three types at that point.
     */
    public MoshiJsonAdapter(Moshi moshi) {
      authenticationAdapter = adapter(moshi, AuthenticationJson.class);
      profileAdapter = adapter(moshi, ProfileJson.class);
      accountAdapter = adapter(moshi, AccountJson.class);
    }

    private JsonAdapter adapter(Moshi moshi, Type type) {
      return moshi.adapter(type);
    }

    @Override public AuthenticationResponseJson fromJson(JsonReader reader) throws IOException {
      AuthenticationJson authentication = null;
      ProfileJson profile = null;
      AccountJson account = null;
      reader.beginObject();
      while (reader.hasNext()) {
        // Indices 0 to 2 follow the order of NAMES. Unknown keys and their values are skipped, so
        // extra top-level fields do not break parsing.
        switch (reader.selectName(OPTIONS)) {
          case 0: {
            authentication = authenticationAdapter.fromJson(reader);
            break;
          }
          case 1: {
            profile = profileAdapter.fromJson(reader);
            break;
          }
          case 2: {
            account = accountAdapter.fromJson(reader);
            break;
          }
          default: {
            reader.skipName();
            reader.skipValue();
          }
        }
      }
      reader.endObject();
      // Any of the three objects missing from the JSON stays null and makes the constructor throw.
      // For example, a body with only authentication and profile fails with "Null account".
      return new AutoValue_AuthenticationResponseJson(
          authentication,
          profile,
          account);
    }

    /**
     * Writes the keys in the fixed order authentication, profile, account, each through its nested
     * adapter.
     */
    @Override public void toJson(JsonWriter writer, AuthenticationResponseJson object)
        throws IOException {
      writer.beginObject();
      writer.name("authentication");
      authenticationAdapter.toJson(writer, object.authentication());
      writer.name("profile");
      profileAdapter.toJson(writer, object.profile());
      writer.name("account");
      accountAdapter.toJson(writer, object.account());
      writer.endObject();
    }
  }
}
