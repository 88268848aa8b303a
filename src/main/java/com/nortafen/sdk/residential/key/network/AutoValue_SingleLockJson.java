/*
 * Reads and writes the JSON object for one lock, mapping its 21 keys onto a value object whose
 * constructor hands every field to its superclass. MoshiJsonAdapter gets one delegate adapter per
 * key from the supplied Moshi instance. fromJson walks the object key by key, dispatches on each
 * key's position in NAMES, and then builds the value from whatever it collected. toJson writes the
 * same keys in the same order and leaves out the seven optional keys whose values are null. The
 * position of each name in NAMES, the case numbers in fromJson and the constructor's parameter
 * order must all agree.
 */
package com.nortafen.sdk.residential.key.network;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;

final class AutoValue_SingleLockJson extends $AutoValue_SingleLockJson {

    /**
     * Passes each argument unchanged to the superclass in declaration order. fromJson calls this
     * with its locals in the same order, so the two argument lists must always change together.
     */
    AutoValue_SingleLockJson(
            String id,
            String name,
            String brand,
            String description,
            String status,
            String boltState,
            String boltStateTime,
            String upgradeStatus,
            String firmwareVersion,
            String upgradeVersion,
            Integer batteryLevel,
            Integer batteryChargeStatus,
            Integer mainPowerStatus,
            String deviceCertToken,
            double timeOffset,
            int hardwareType,
            long sequenceNumber,
            long lastHistorySequenceNumber,
            StatsJson stats,
            List<FeatureJson> features,
            List<PermissionJson> permissions) {
        super(
                id,
                name,
                brand,
                description,
                status,
                boltState,
                boltStateTime,
                upgradeStatus,
                firmwareVersion,
                upgradeVersion,
                batteryLevel,
                batteryChargeStatus,
                mainPowerStatus,
                deviceCertToken,
                timeOffset,
                hardwareType,
                sequenceNumber,
                lastHistorySequenceNumber,
                stats,
                features,
                permissions);
    }

    /**
     * Holds only final delegate adapters set in its constructor, so a read or write keeps all of
     * its progress in local variables and the reader or writer.
     */
    public static final class MoshiJsonAdapter extends JsonAdapter<SingleLockJson> {
        /**
         * Key names in the order that fromJson's switch expects. selectName returns a key's index
         * in this array, so "stats" at index 18 reaches case 18. Inserting or removing a name
         * shifts every later index, and each case number after it must shift to match.
         */
        private static final String[] NAMES =
                new String[] {
                    "id",
                    "name",
                    "brand",
                    "description",
                    "status",
                    "boltState",
                    "boltStateTime",
                    "upgradeStatus",
                    "firmwareVersion",
                    "upgradeVersion",
                    "batteryLevel",
                    "batteryChargeStatus",
                    "mainPowerStatus",
                    "deviceCertToken",
                    "timeOffset",
                    "hardwareType",
                    "sequenceNumber",
                    "lastHistorySequenceNumber",
                    "stats",
                    "features",
                    "permissions"
                };


        /**
         * Prepares the names once so that selectName can match keys against them on every read
         * without rebuilding them.
         */
        private static final JsonReader.Options OPTIONS = JsonReader.Options.of(NAMES);

        private final JsonAdapter<String> idAdapter;
        private final JsonAdapter<String> nameAdapter;
        private final JsonAdapter<String> brandAdapter;
        private final JsonAdapter<String> descriptionAdapter;
        private final JsonAdapter<String> statusAdapter;
        private final JsonAdapter<String> boltStateAdapter;
        private final JsonAdapter<String> boltStateTimeAdapter;
        private final JsonAdapter<String> upgradeStatusAdapter;
        private final JsonAdapter<String> firmwareVersionAdapter;
        private final JsonAdapter<String> upgradeVersionAdapter;
        private final JsonAdapter<Integer> batteryLevelAdapter;
        private final JsonAdapter<Integer> batteryChargeStatusAdapter;
        private final JsonAdapter<Integer> mainPowerStatusAdapter;
        private final JsonAdapter<String> deviceCertTokenAdapter;
        private final JsonAdapter<Double> timeOffsetAdapter;
        private final JsonAdapter<Integer> hardwareTypeAdapter;
        private final JsonAdapter<Long> sequenceNumberAdapter;
        private final JsonAdapter<Long> lastHistorySequenceNumberAdapter;
        private final JsonAdapter<StatsJson> statsAdapter;
        private final JsonAdapter<List<FeatureJson>> featuresAdapter;
        private final JsonAdapter<List<PermissionJson>> permissionsAdapter;

        /**
         * Looks up one delegate per key. The seven optional fields wrap theirs in nullSafe(), so a
         * JSON null reads back as null for them. On write, toJson skips those keys when they are
         * null, so their delegates never receive a null there.
         */
        public MoshiJsonAdapter(Moshi moshi) {
            this.idAdapter = adapter(moshi, String.class);
            this.nameAdapter = adapter(moshi, String.class);
            this.brandAdapter = adapter(moshi, String.class);
            this.descriptionAdapter = adapter(moshi, String.class);
            this.statusAdapter = adapter(moshi, String.class);
            this.boltStateAdapter = adapter(moshi, String.class).nullSafe();
            this.boltStateTimeAdapter = adapter(moshi, String.class).nullSafe();
            this.upgradeStatusAdapter = adapter(moshi, String.class);
            this.firmwareVersionAdapter = adapter(moshi, String.class);
            this.upgradeVersionAdapter = adapter(moshi, String.class).nullSafe();
            this.batteryLevelAdapter = adapter(moshi, Integer.class).nullSafe();
            this.batteryChargeStatusAdapter = adapter(moshi, Integer.class).nullSafe();
            this.mainPowerStatusAdapter = adapter(moshi, Integer.class).nullSafe();
            this.deviceCertTokenAdapter = adapter(moshi, String.class).nullSafe();
            // The four numeric fields use adapters for the primitive double, int and long types,
            // matching the unboxed constructor parameters.
            this.timeOffsetAdapter = adapter(moshi, double.class);
            this.hardwareTypeAdapter = adapter(moshi, int.class);
            this.sequenceNumberAdapter = adapter(moshi, long.class);
            this.lastHistorySequenceNumberAdapter = adapter(moshi, long.class);
            this.statsAdapter = adapter(moshi, StatsJson.class);
            // A List needs a parameterized Type built with Types so that Moshi picks an adapter
            // for a List of FeatureJson elements instead of a raw List.
            this.featuresAdapter = adapter(moshi, Types.newParameterizedType(List.class, FeatureJson.class));
            this.permissionsAdapter = adapter(moshi, Types.newParameterizedType(List.class, PermissionJson.class));
        }

        /**
         * Returns a raw JsonAdapter so that one helper can fill fields of every element type. Each
         * assignment to a typed field is then unchecked, which is why the warning is suppressed.
         */
        @SuppressWarnings("unchecked")
        private JsonAdapter adapter(Moshi moshi, Type type) {
            return moshi.adapter(type);
        }



        /**
         * Every field starts at null or zero, so a key missing from the input leaves its field at
         * that default. For example, an object holding only "id" yields a null stats, null lists
         * and a sequenceNumber of 0. A key that appears twice keeps its last value, because each
         * case simply overwrites the local.
         */
        @Override
        public SingleLockJson fromJson(JsonReader reader) throws IOException {
            String id = null;
            String name = null;
            String brand = null;
            String description = null;
            String status = null;
            String boltState = null;
            String boltStateTime = null;
            String upgradeStatus = null;
            String firmwareVersion = null;
            String upgradeVersion = null;
            Integer batteryLevel = null;
            Integer batteryChargeStatus = null;
            Integer mainPowerStatus = null;
            String deviceCertToken = null;
            // The four primitives start at zero instead of null because they cannot hold null and
            // the constructor takes them unboxed.
            double timeOffset = 0.0;
            int hardwareType = 0;
            long sequenceNumber = 0L;
            long lastHistorySequenceNumber = 0L;
            StatsJson stats = null;
            List<FeatureJson> features = null;
            List<PermissionJson> permissions = null;

            // beginObject must come before the loop and endObject after it. Each pass consumes
            // exactly one name and its value, which keeps hasNext in step with the reader's
            // position.
            reader.beginObject();
            while (reader.hasNext()) {
                switch (reader.selectName(OPTIONS)) {
                    case 0:
                        id = idAdapter.fromJson(reader);
                        break;
                    case 1:
                        name = nameAdapter.fromJson(reader);
                        break;
                    case 2:
                        brand = brandAdapter.fromJson(reader);
                        break;
                    case 3:
                        description = descriptionAdapter.fromJson(reader);
                        break;
                    case 4:
                        status = statusAdapter.fromJson(reader);
                        break;
                    case 5:
                        boltState = boltStateAdapter.fromJson(reader);
                        break;
                    case 6:
                        boltStateTime = boltStateTimeAdapter.fromJson(reader);
                        break;
                    case 7:
                        upgradeStatus = upgradeStatusAdapter.fromJson(reader);
                        break;
                    case 8:
                        firmwareVersion = firmwareVersionAdapter.fromJson(reader);
                        break;
                    case 9:
                        upgradeVersion = upgradeVersionAdapter.fromJson(reader);
                        break;
                    case 10:
                        batteryLevel = batteryLevelAdapter.fromJson(reader);
                        break;
                    case 11:
                        batteryChargeStatus = batteryChargeStatusAdapter.fromJson(reader);
                        break;
                    case 12:
                        mainPowerStatus = mainPowerStatusAdapter.fromJson(reader);
                        break;
                    case 13:
                        deviceCertToken = deviceCertTokenAdapter.fromJson(reader);
                        break;
                    case 14:
                        // The Double read here is unboxed into timeOffset. The int and long cases
                        // below work the same way.
                        timeOffset = timeOffsetAdapter.fromJson(reader);
                        break;
                    case 15:
                        hardwareType = hardwareTypeAdapter.fromJson(reader);
                        break;
                    case 16:
                        sequenceNumber = sequenceNumberAdapter.fromJson(reader);
                        break;
                    case 17:
                        lastHistorySequenceNumber = lastHistorySequenceNumberAdapter.fromJson(reader);
                        break;
                    case 18:
                        stats = statsAdapter.fromJson(reader);
                        break;
                    case 19:
                        features = featuresAdapter.fromJson(reader);
                        break;
                    case 20:
                        permissions = permissionsAdapter.fromJson(reader);
                        break;
                    // selectName returns -1 for a name that is not in OPTIONS. Skipping both the
                    // name and its whole value, including any nested object or array, lets unknown
                    // keys pass without failing the read.
                    case -1:
                        reader.skipName();
                        reader.skipValue();
                        break;
                }
            }
            reader.endObject();
            // Builds the value from the collected locals in constructor order, whether or not each
            // key appeared in the input.
            return new AutoValue_SingleLockJson(
                    id,
                    name,
                    brand,
                    description,
                    status,
                    boltState,
                    boltStateTime,
                    upgradeStatus,
                    firmwareVersion,
                    upgradeVersion,
                    batteryLevel,
                    batteryChargeStatus,
                    mainPowerStatus,
                    deviceCertToken,
                    timeOffset,
                    hardwareType,
                    sequenceNumber,
                    lastHistorySequenceNumber,
                    stats,
                    features,
                    permissions);
        }

        /**
         * Writes the keys in NAMES order. The required keys are always written, and their values
         * go to the delegate as they are. Each optional value is read once into a local, and its
         * name is written only when that local is non-null. As a result, an empty optional leaves
         * no key at all instead of a JSON null.
         */
        @Override
        public void toJson(JsonWriter writer, SingleLockJson value) throws IOException {
            writer.beginObject();
            writer.name("id");
            idAdapter.toJson(writer, value.id());
            writer.name("name");
            nameAdapter.toJson(writer, value.name());
            writer.name("brand");
            brandAdapter.toJson(writer, value.brand());
            writer.name("description");
            descriptionAdapter.toJson(writer, value.description());
            writer.name("status");
            statusAdapter.toJson(writer, value.status());
            // Reading the accessor once means that the null check and the written value see the
            // same object.
            String boltStateValue = value.boltState();
            if (boltStateValue != null) {
                writer.name("boltState");
                boltStateAdapter.toJson(writer, boltStateValue);
            }
            String boltStateTimeValue = value.boltStateTime();
            if (boltStateTimeValue != null) {
                writer.name("boltStateTime");
                boltStateTimeAdapter.toJson(writer, boltStateTimeValue);
            }
            writer.name("upgradeStatus");
            upgradeStatusAdapter.toJson(writer, value.upgradeStatus());
            writer.name("firmwareVersion");
            firmwareVersionAdapter.toJson(writer, value.firmwareVersion());
            String upgradeVersionValue = value.upgradeVersion();
            if (upgradeVersionValue != null) {
                writer.name("upgradeVersion");
                upgradeVersionAdapter.toJson(writer, upgradeVersionValue);
            }
            Integer batteryLevelValue = value.batteryLevel();
            if (batteryLevelValue != null) {
                writer.name("batteryLevel");
                batteryLevelAdapter.toJson(writer, batteryLevelValue);
            }
            Integer batteryChargeStatusValue = value.batteryChargeStatus();
            if (batteryChargeStatusValue != null) {
                writer.name("batteryChargeStatus");
                batteryChargeStatusAdapter.toJson(writer, batteryChargeStatusValue);
            }
            Integer mainPowerStatusValue = value.mainPowerStatus();
            if (mainPowerStatusValue != null) {
                writer.name("mainPowerStatus");
                mainPowerStatusAdapter.toJson(writer, mainPowerStatusValue);
            }
            String deviceCertTokenValue = value.deviceCertToken();
            if (deviceCertTokenValue != null) {
                writer.name("deviceCertToken");
                deviceCertTokenAdapter.toJson(writer, deviceCertTokenValue);
            }
            writer.name("timeOffset");
            timeOffsetAdapter.toJson(writer, value.timeOffset());
            writer.name("hardwareType");
            hardwareTypeAdapter.toJson(writer, value.hardwareType());
            writer.name("sequenceNumber");
            sequenceNumberAdapter.toJson(writer, value.sequenceNumber());
            writer.name("lastHistorySequenceNumber");
            lastHistorySequenceNumberAdapter.toJson(writer, value.lastHistorySequenceNumber());
            // The nested stats and the two lists are handed to the adapters that Moshi resolved in
            // the constructor, so the adapters for those types decide how they are written.
            writer.name("stats");
            statsAdapter.toJson(writer, value.stats());
            writer.name("features");
            featuresAdapter.toJson(writer, value.features());
            writer.name("permissions");
            permissionsAdapter.toJson(writer, value.permissions());
            writer.endObject();
        }
    }
}
