/*
 * Gives Organization its Parcelable and Moshi JSON forms. The parcel holds the id as a plain
 * string and the name behind an int marker, which is 0 when a name follows and 1 when it is null.
 * CREATOR reads the fields back in that same order. The JSON adapter maps the keys id and name and
 * skips other keys. It always writes id but leaves out name when it is null.
 */
package com.nortafen.sdk.commercial.network.admin.values;

import android.os.Parcel;
import android.os.Parcelable;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.Moshi;

import java.io.IOException;
import java.lang.reflect.Type;

final class AutoValue_Organization extends $$AutoValue_Organization {

  AutoValue_Organization(
      String id,
      String name) {
    super(id, name);
  }

  public static final Parcelable.Creator<AutoValue_Organization> CREATOR =
      new Parcelable.Creator<AutoValue_Organization>() {
        @Override
        public AutoValue_Organization createFromParcel(Parcel in) {
          return new AutoValue_Organization(
            in.readString(),
            in.readInt() == 0 ? in.readString() : null);
        }

        @Override
        public AutoValue_Organization[] newArray(int size) {
          return new AutoValue_Organization[size];
        }
      };

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(getId());
    if (getName() == null) {
      dest.writeInt(1);
    } else {
      dest.writeInt(0);
      dest.writeString(getName());
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final class MoshiJsonAdapter extends JsonAdapter<Organization> {
    private static final String[] NAMES = {"id", "name", };
    private static final JsonReader.Options OPTIONS = JsonReader.Options.of(NAMES);

    private final JsonAdapter<String> idAdapter;
    private final JsonAdapter<String> nameAdapter;

    public MoshiJsonAdapter(Moshi moshi) {
      idAdapter = adapter(moshi, String.class);
      nameAdapter = adapter(moshi, String.class);
    }

    /**
     * Returns a raw JsonAdapter so the typed fields above can take it without a cast.
     */
    private JsonAdapter adapter(Moshi moshi, Type type) {
      return moshi.adapter(type);
    }

    @Override
    public Organization fromJson(JsonReader reader) throws IOException {
      reader.beginObject();
      String id = null;
      String name = null;
      while (reader.hasNext()) {
        // selectName returns the key's index in NAMES, 0 for id and 1 for name, or -1 for any
        // other key.
        switch (reader.selectName(OPTIONS)) {
          case 0: {
            id = idAdapter.fromJson(reader);
            break;
          }
          case 1: {
            name = nameAdapter.fromJson(reader);
            break;
          }
          case -1: {
            // On -1 the name has not been consumed, so both it and its value are skipped; a key
            // that never appears leaves its local null.
            reader.skipName();
            reader.skipValue();
          }
        }
      }
      reader.endObject();
      return new AutoValue_Organization(id, name);
    }

    @Override
    public void toJson(JsonWriter writer, Organization value) throws IOException {
      writer.beginObject();
      writer.name("id");
      idAdapter.toJson(writer, value.getId());
      String name = value.getName();
      if (name != null) {
        writer.name("name");
        nameAdapter.toJson(writer, name);
      }
      writer.endObject();
    }
  }
}
