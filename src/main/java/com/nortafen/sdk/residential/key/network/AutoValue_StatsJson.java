/*
 * Reads and writes a lock's stats object, which holds ten integer permission and key counts plus
 * two strings. MoshiJsonAdapter fetches one delegate per key in its constructor. fromJson
 * dispatches each key by its index in NAMES and builds the value from the collected locals, and
 * toJson writes the keys back in that same order. Only lastAccessedUser is optional: it reads
 * through a null-safe delegate and is left out of the output when it is null.
 */
package com.nortafen.sdk.residential.key.network;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.Moshi;

import java.io.IOException;
import java.lang.reflect.Type;

final class AutoValue_StatsJson extends $AutoValue_StatsJson {

    /**
     * Hands the twelve values straight to the superclass. fromJson passes its locals in this exact
     * order, so both argument lists must change together.
     */
    AutoValue_StatsJson(
            int activePermissions,
            int openPermissions,
            int disabledPermissions,
            int pendingPermissions,
            int revokedPermissions,
            int rejectedPermissions,
            int totalKeyCount,
            int availableKeyCount,
            int maxKeyCount,
            int remainingKeyCount,
            String lastAccessed,
            String lastAccessedUser) {
        super(
                activePermissions,
                openPermissions,
                disabledPermissions,
                pendingPermissions,
                revokedPermissions,
                rejectedPermissions,
                totalKeyCount,
                availableKeyCount,
                maxKeyCount,
                remainingKeyCount,
                lastAccessed,
                lastAccessedUser);
    }

    /**
     * Keeps only the final delegates set in its constructor, so each call works on local state and
     * the given reader or writer.
     */
    public static final class MoshiJsonAdapter extends JsonAdapter<StatsJson> {
        /**
         * Index order matters here. selectName returns a key's position in this array, so
         * "maxKeyCount" at index 8 lands in case 8 of fromJson. Reordering these names means
         * renumbering the cases.
         */
        private static final String[] NAMES =
                new String[] {
                    "activePermissions",
                    "openPermissions",
                    "disabledPermissions",
                    "pendingPermissions",
                    "revokedPermissions",
                    "rejectedPermissions",
                    "totalKeyCount",
                    "availableKeyCount",
                    "maxKeyCount",
                    "remainingKeyCount",
                    "lastAccessed",
                    "lastAccessedUser"
                };


        /**
         * Built once, so every read reuses the same prepared names when matching keys.
         */
        private static final JsonReader.Options OPTIONS = JsonReader.Options.of(NAMES);

        private final JsonAdapter<Integer> activePermissionsAdapter;
        private final JsonAdapter<Integer> openPermissionsAdapter;
        private final JsonAdapter<Integer> disabledPermissionsAdapter;
        private final JsonAdapter<Integer> pendingPermissionsAdapter;
        private final JsonAdapter<Integer> revokedPermissionsAdapter;
        private final JsonAdapter<Integer> rejectedPermissionsAdapter;
        private final JsonAdapter<Integer> totalKeyCountAdapter;
        private final JsonAdapter<Integer> availableKeyCountAdapter;
        private final JsonAdapter<Integer> maxKeyCountAdapter;
        private final JsonAdapter<Integer> remainingKeyCountAdapter;
        private final JsonAdapter<String> lastAccessedAdapter;
        private final JsonAdapter<String> lastAccessedUserAdapter;

        /**
         * All ten counts use the primitive int adapter. lastAccessed uses a plain String adapter,
         * and only lastAccessedUser is wrapped in nullSafe().
         */
        public MoshiJsonAdapter(Moshi moshi) {
            this.activePermissionsAdapter = adapter(moshi, int.class);
            this.openPermissionsAdapter = adapter(moshi, int.class);
            this.disabledPermissionsAdapter = adapter(moshi, int.class);
            this.pendingPermissionsAdapter = adapter(moshi, int.class);
            this.revokedPermissionsAdapter = adapter(moshi, int.class);
            this.rejectedPermissionsAdapter = adapter(moshi, int.class);
            this.totalKeyCountAdapter = adapter(moshi, int.class);
            this.availableKeyCountAdapter = adapter(moshi, int.class);
            this.maxKeyCountAdapter = adapter(moshi, int.class);
            this.remainingKeyCountAdapter = adapter(moshi, int.class);
            this.lastAccessedAdapter = adapter(moshi, String.class);
            this.lastAccessedUserAdapter = adapter(moshi, String.class).nullSafe();
        }

        /**
         * A raw return type lets one helper fill both the Integer and the String fields. The
         * resulting unchecked assignments are why the warning is suppressed.
         */
        @SuppressWarnings("unchecked")
        private JsonAdapter adapter(Moshi moshi, Type type) {
            return moshi.adapter(type);
        }



        /**
         * A count missing from the input stays 0 and a missing string stays null. For example,
         * {"totalKeyCount":5} gives a totalKeyCount of 5, every other count 0, and both strings
         * null. A repeated key overwrites the value read earlier.
         */
        @Override
        public StatsJson fromJson(JsonReader reader) throws IOException {
            int activePermissions = 0;
            int openPermissions = 0;
            int disabledPermissions = 0;
            int pendingPermissions = 0;
            int revokedPermissions = 0;
            int rejectedPermissions = 0;
            int totalKeyCount = 0;
            int availableKeyCount = 0;
            int maxKeyCount = 0;
            int remainingKeyCount = 0;
            String lastAccessed = null;
            String lastAccessedUser = null;

            // The object must be opened before the loop and closed after it. Each pass reads one
            // name and its value.
            reader.beginObject();
            while (reader.hasNext()) {
                switch (reader.selectName(OPTIONS)) {
                    case 0:
                        // Each Integer read by a count delegate is unboxed into its int local.
                        activePermissions = activePermissionsAdapter.fromJson(reader);
                        break;
                    case 1:
                        openPermissions = openPermissionsAdapter.fromJson(reader);
                        break;
                    case 2:
                        disabledPermissions = disabledPermissionsAdapter.fromJson(reader);
                        break;
                    case 3:
                        pendingPermissions = pendingPermissionsAdapter.fromJson(reader);
                        break;
                    case 4:
                        revokedPermissions = revokedPermissionsAdapter.fromJson(reader);
                        break;
                    case 5:
                        rejectedPermissions = rejectedPermissionsAdapter.fromJson(reader);
                        break;
                    case 6:
                        totalKeyCount = totalKeyCountAdapter.fromJson(reader);
                        break;
                    case 7:
                        availableKeyCount = availableKeyCountAdapter.fromJson(reader);
                        break;
                    case 8:
                        maxKeyCount = maxKeyCountAdapter.fromJson(reader);
                        break;
                    case 9:
                        remainingKeyCount = remainingKeyCountAdapter.fromJson(reader);
                        break;
                    case 10:
                        lastAccessed = lastAccessedAdapter.fromJson(reader);
                        break;
                    case 11:
                        lastAccessedUser = lastAccessedUserAdapter.fromJson(reader);
                        break;
                    // An unknown name returns -1. Its name and whole value are skipped so that the
                    // loop can move on to the next key.
                    case -1:
                        reader.skipName();
                        reader.skipValue();
                        break;
                }
            }
            reader.endObject();
            // Constructs the value from the locals in constructor order, with the defaults left in
            // place for any key that was absent.
            return new AutoValue_StatsJson(
                    activePermissions,
                    openPermissions,
                    disabledPermissions,
                    pendingPermissions,
                    revokedPermissions,
                    rejectedPermissions,
                    totalKeyCount,
                    availableKeyCount,
                    maxKeyCount,
                    remainingKeyCount,
                    lastAccessed,
                    lastAccessedUser);
        }

        /**
         * The ten counts and lastAccessed are written every time, so a count of zero still appears
         * in the output. lastAccessed is passed to its delegate as it is.
         */
        @Override
        public void toJson(JsonWriter writer, StatsJson value) throws IOException {
            writer.beginObject();
            writer.name("activePermissions");
            activePermissionsAdapter.toJson(writer, value.activePermissions());
            writer.name("openPermissions");
            openPermissionsAdapter.toJson(writer, value.openPermissions());
            writer.name("disabledPermissions");
            disabledPermissionsAdapter.toJson(writer, value.disabledPermissions());
            writer.name("pendingPermissions");
            pendingPermissionsAdapter.toJson(writer, value.pendingPermissions());
            writer.name("revokedPermissions");
            revokedPermissionsAdapter.toJson(writer, value.revokedPermissions());
            writer.name("rejectedPermissions");
            rejectedPermissionsAdapter.toJson(writer, value.rejectedPermissions());
            writer.name("totalKeyCount");
            totalKeyCountAdapter.toJson(writer, value.totalKeyCount());
            writer.name("availableKeyCount");
            availableKeyCountAdapter.toJson(writer, value.availableKeyCount());
            writer.name("maxKeyCount");
            maxKeyCountAdapter.toJson(writer, value.maxKeyCount());
            writer.name("remainingKeyCount");
            remainingKeyCountAdapter.toJson(writer, value.remainingKeyCount());
            writer.name("lastAccessed");
            lastAccessedAdapter.toJson(writer, value.lastAccessed());
            // lastAccessedUser is left out of the output when it is null instead of being written
            // as a JSON null.
            String lastAccessedUserValue = value.lastAccessedUser();
            if (lastAccessedUserValue != null) {
                writer.name("lastAccessedUser");
                lastAccessedUserAdapter.toJson(writer, lastAccessedUserValue);
            }
            writer.endObject();
        }
    }
}
