/*
 * Concrete reader value that adds Android Parcelable support: writeToParcel writes the six fields
 * in a fixed order and CREATOR reads them back in the same order into the constructor, whose base
 * rejects null reference fields, so a parcel carrying a null string fails when read back.
 */
package com.nortafen.sdk.commercial.values;

import android.os.Parcel;
import android.os.Parcelable;

import com.nortafen.sdk.commercial.network.admin.values.Organization;

import java.util.UUID;

final class AutoValue_AutoValueReader extends $AutoValue_AutoValueReader {

  public static final Parcelable.Creator<AutoValue_AutoValueReader> CREATOR =
      new Parcelable.Creator<AutoValue_AutoValueReader>() {
        @Override
        public AutoValue_AutoValueReader createFromParcel(Parcel in) {
          // Reads must follow the write order in writeToParcel exactly; the boolean comes back
          // from the written int, and any value other than 1 reads as false.
          return new AutoValue_AutoValueReader(
            (java.util.UUID) in.readSerializable(),
            in.readString(),
            in.readParcelable(com.nortafen.sdk.commercial.values.AutoValueReader.class.getClassLoader()),
            in.readString(),
            in.readString(),
            in.readInt() == 1);
        }

        @Override
        public AutoValue_AutoValueReader[] newArray(int size) {
          return new AutoValue_AutoValueReader[size];
        }
      };

  AutoValue_AutoValueReader(
      UUID id,
      String name,
      com.nortafen.sdk.commercial.network.admin.values.Organization organization,
      String version,
      String availableUpgradeVersion,
      boolean upgradeAvailable) {
    super(id, name, organization, version, availableUpgradeVersion, upgradeAvailable);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeSerializable(getId());
    dest.writeString(getName());
    dest.writeParcelable(getOrganization(), flags);
    dest.writeString(getVersion());
    dest.writeString(getAvailableUpgradeVersion());
    dest.writeInt(isUpgradeAvailable() ? 1 : 0);
  }

}
