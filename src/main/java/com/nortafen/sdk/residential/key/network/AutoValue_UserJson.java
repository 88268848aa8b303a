/*
 * Reads and writes a user object made of an id, an optional username and an optional nested
 * profile. The adapter matches keys by their index in NAMES and skips unknown ones. When writing,
 * it always writes id and leaves out username and profile when they are null.
 */
package com.nortafen.sdk.residential.key.network;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.Moshi;
import com.nortafen.sdk.residential.auth.network.ProfileJson;

import java.io.IOException;
import java.lang.reflect.Type;

final class AutoValue_UserJson extends $AutoValue_UserJson {

    /**
     * Passes the three values to the superclass in the same order that fromJson supplies them.
     */
    AutoValue_UserJson(String id, String username, ProfileJson profile) {
        super(id, username, profile);
    }

    public static final class MoshiJsonAdapter extends JsonAdapter<UserJson> {
        /**
         * Indices 0, 1 and 2 must match the case numbers in fromJson.
         */
        private static final String[] NAMES =
                new String[] {"id", "username", "profile"};


        private static final JsonReader.Options OPTIONS = JsonReader.Options.of(NAMES);

        private final JsonAdapter<String> idAdapter;
        private final JsonAdapter<String> usernameAdapter;
        private final JsonAdapter<ProfileJson> profileAdapter;

        /**
         * username and profile are null-safe, so a JSON null for either one reads as null. The
         * profile delegate is whatever Moshi resolves for ProfileJson.
         */
        public MoshiJsonAdapter(Moshi moshi) {
            this.idAdapter = adapter(moshi, String.class);
            this.usernameAdapter = adapter(moshi, String.class).nullSafe();
            this.profileAdapter = adapter(moshi, ProfileJson.class).nullSafe();
        }

        @SuppressWarnings("unchecked")
        private JsonAdapter adapter(Moshi moshi, Type type) {
            return moshi.adapter(type);
        }



        @Override
        public UserJson fromJson(JsonReader reader) throws IOException {
            String id = null;
            String username = null;
            ProfileJson profile = null;

            reader.beginObject();
            while (reader.hasNext()) {
                switch (reader.selectName(OPTIONS)) {
                    case 0:
                        id = idAdapter.fromJson(reader);
                        break;
                    case 1:
                        username = usernameAdapter.fromJson(reader);
                        break;
                    case 2:
                        profile = profileAdapter.fromJson(reader);
                        break;
                    case -1:
                        reader.skipName();
                        reader.skipValue();
                        break;
                }
            }
            reader.endObject();
            return new AutoValue_UserJson(id, username, profile);
        }

        @Override
        public void toJson(JsonWriter writer, UserJson value) throws IOException {
            writer.beginObject();
            writer.name("id");
            idAdapter.toJson(writer, value.id());
            String usernameValue = value.username();
            if (usernameValue != null) {
                writer.name("username");
                usernameAdapter.toJson(writer, usernameValue);
            }
            ProfileJson profileValue = value.profile();
            if (profileValue != null) {
                writer.name("profile");
                profileAdapter.toJson(writer, profileValue);
            }
            writer.endObject();
        }
    }
}
