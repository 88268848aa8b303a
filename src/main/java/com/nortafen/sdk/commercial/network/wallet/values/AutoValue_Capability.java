/*
 * Makes Capability parcelable by writing its type and status enum constants as their names.
 * createFromParcel turns them back with valueOf, reading them in the same order.
 */
package com.nortafen.sdk.commercial.network.wallet.values;

import android.os.Parcel;
import android.os.Parcelable;

final class AutoValue_Capability extends $AutoValue_Capability {

  public static final Parcelable.Creator<AutoValue_Capability> CREATOR = new Parcelable.Creator<AutoValue_Capability>() {
    @Override
    public AutoValue_Capability createFromParcel(Parcel in) {
      return new AutoValue_Capability(
          Capability.Type.valueOf(in.readString()),
          Capability.Availability.valueOf(in.readString())
      );
    }

    @Override
    public AutoValue_Capability[] newArray(int size) {
      return new AutoValue_Capability[size];
    }
  };

  AutoValue_Capability(Capability.Type type, Capability.Availability status) {
    super(type, status);
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(getType().name());
    dest.writeString(getStatus().name());
  }

  @Override
  public int describeContents() {
    return 0;
  }
}
