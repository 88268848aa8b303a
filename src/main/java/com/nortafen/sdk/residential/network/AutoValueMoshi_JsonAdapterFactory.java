package com.nortafen.sdk.residential.network;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;
import com.nortafen.sdk.commercial.network.admin.values.Organization;
import com.nortafen.sdk.commercial.network.values.GsonAutoValueAdmin;
import com.nortafen.sdk.commercial.network.values.GsonAutoValueUser;
import com.nortafen.sdk.commercial.network.wallet.values.DeviceCredential;
import com.nortafen.sdk.commercial.values.AutoValueReader;
import com.nortafen.sdk.residential.auth.network.ServerInfoJson;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Set;

/**
 * Maps each known value type to its static adapter method (the types the commercial SDK reads).
 * Types not listed get null, so Moshi moves on to its other factories.
 */
public final class AutoValueMoshi_JsonAdapterFactory extends JsonAdapterFactory {
  @Override
  public JsonAdapter<?> create(Type type, Set<? extends Annotation> annotations, Moshi moshi) {
    // Qualified requests are never handled here, so a type with a qualifier annotation falls
    // through to other factories.
    if (!annotations.isEmpty()) {
      return null;
    }
    // Generic types are reduced to their raw class, so List<X> is matched by List alone.
    Class<?> rawType = Types.getRawType(type);
    JsonAdapter<?> result = null;
    // isAssignableFrom also matches subclasses of each listed type. Branches are tried in order
    // and the first match wins, so if one listed type extends another, the earlier branch decides.
    if (AutoValueReader.class.isAssignableFrom(rawType)) {
      result = AutoValueReader.typeAdapter(moshi);
    } else if (DeviceCredential.class.isAssignableFrom(rawType)) {
      result = DeviceCredential.typeAdapter(moshi);
    } else if (GsonAutoValueAdmin.class.isAssignableFrom(rawType)) {
      result = GsonAutoValueAdmin.typeAdapter(moshi);
    } else if (GsonAutoValueUser.class.isAssignableFrom(rawType)) {
      result = GsonAutoValueUser.typeAdapter(moshi);
    } else if (Organization.class.isAssignableFrom(rawType)) {
      result = Organization.typeAdapter(moshi);
    } else if (ServerInfoJson.class.isAssignableFrom(rawType)) {
      result = ServerInfoJson.jsonAdapter(moshi);
    }
    // nullSafe makes every returned adapter read JSON null as null and write a null value as JSON
    // null instead of calling the wrapped adapter.
    return result == null ? null : result.nullSafe();
  }
}
