/*
 * Adds a Moshi JSON adapter for AutoValueReader on top of the value base class. The adapter asks
 * Moshi for one child adapter per field when built, reads a JSON object key by key into locals,
 * and then builds an AutoValue_AutoValueReader, whose base constructor rejects missing reference
 * fields; toJson writes all six fields in a fixed order.
 */
package com.nortafen.sdk.commercial.values;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.Moshi;
import com.nortafen.sdk.commercial.network.admin.values.Organization;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.UUID;

abstract class $AutoValue_AutoValueReader extends $$AutoValue_AutoValueReader {

  $AutoValue_AutoValueReader(
    UUID id,
    String name,
    Organization organization,
    String version,
    String availableUpgradeVersion,
    boolean upgradeAvailable) {
    super(id, name, organization, version, availableUpgradeVersion, upgradeAvailable);
  }

  @SuppressWarnings("unchecked")
  public static final class MoshiJsonAdapter extends JsonAdapter<AutoValueReader> {

    /**
     * The index of each name here is the number selectName returns, so the switch cases in
     * fromJson depend on this order; moving or adding a name means changing the cases to match.
     */
    private static final String[] NAMES = new String[] {
            "id", "name", "organization", "version", "availableUpgradeVersion", "upgradeAvailable"
    };
    private static final JsonReader.Options OPTIONS = JsonReader.Options.of(NAMES);

    private final JsonAdapter<UUID> idAdapter;
    private final JsonAdapter<String> nameAdapter;
    private final JsonAdapter<Organization> organizationAdapter;
    private final JsonAdapter<String> versionAdapter;
    private final JsonAdapter<String> availableUpgradeVersionAdapter;
    private final JsonAdapter<Boolean> upgradeAvailableAdapter;

    public MoshiJsonAdapter(Moshi moshi) {
      this.idAdapter = adapter(moshi, UUID.class);
      this.nameAdapter = adapter(moshi, String.class);
      this.organizationAdapter = adapter(moshi, Organization.class);
      this.versionAdapter = adapter(moshi, String.class);
      this.availableUpgradeVersionAdapter = adapter(moshi, String.class);
      // Asks for the primitive boolean adapter, which does not accept JSON null, so a null
      // upgradeAvailable value fails while reading.
      this.upgradeAvailableAdapter = adapter(moshi, boolean.class);
    }

    private JsonAdapter adapter(Moshi moshi, Type type) {
      return moshi.adapter(type);
    }

    @Override
    public AutoValueReader fromJson(JsonReader reader) throws IOException {
      reader.beginObject();
      UUID id = null;
      String name = null;
      Organization organization = null;
      String version = null;
      String availableUpgradeVersion = null;
      // Reference fields start as null so a key absent from the JSON ends as a
      // NullPointerException in the constructor; upgradeAvailable quietly defaults to false when
      // its key is absent.
      boolean upgradeAvailable = false;

      // Keys may come in any order; a key that appears twice is read twice and the later value
      // wins.
      while (reader.hasNext()) {
        switch (reader.selectName(OPTIONS)) {
          // -1 means the name is not in OPTIONS; both the name and its value are skipped, so extra
          // keys are ignored rather than failing the read.
          case -1:
            reader.skipName();
            reader.skipValue();
            break;
          case 0:
            id = idAdapter.fromJson(reader);
            break;
          case 1:
            name = nameAdapter.fromJson(reader);
            break;
          case 2:
            organization = organizationAdapter.fromJson(reader);
            break;
          case 3:
            version = versionAdapter.fromJson(reader);
            break;
          case 4:
            availableUpgradeVersion = availableUpgradeVersionAdapter.fromJson(reader);
            break;
          case 5:
            upgradeAvailable = upgradeAvailableAdapter.fromJson(reader);
            break;
          default:
            break;
        }
      }
      reader.endObject();
      return new AutoValue_AutoValueReader(
          id,
          name,
          organization,
          version,
          availableUpgradeVersion,
          upgradeAvailable);
    }

    @Override
    public void toJson(JsonWriter writer, AutoValueReader object) throws IOException {
      // Key order matches NAMES, though fromJson accepts any order; a null object argument throws
      // as soon as its first getter is called.
      writer.beginObject();
      writer.name("id");
      idAdapter.toJson(writer, object.getId());
      writer.name("name");
      nameAdapter.toJson(writer, object.getName());
      writer.name("organization");
      organizationAdapter.toJson(writer, object.getOrganization());
      writer.name("version");
      versionAdapter.toJson(writer, object.getVersion());
      writer.name("availableUpgradeVersion");
      availableUpgradeVersionAdapter.toJson(writer, object.getAvailableUpgradeVersion());
      writer.name("upgradeAvailable");
      upgradeAvailableAdapter.toJson(writer, object.isUpgradeAvailable());
      writer.endObject();
    }

  }

}
