/*
 * Moshi adapter factory that maps known value types to the adapters those types build themselves.
 * It declines any request that carries qualifier annotations. Otherwise it reduces the requested
 * type to its raw class and tests it against a fixed list of classes in order. The first class the
 * raw type is assignable to supplies the adapter, and the result is wrapped so that JSON null and
 * Java null pass through. Types matching nothing yield null, which leaves the lookup to Moshi's
 * other factories.
 */
package com.nortafen.sdk.residential.network;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;
import com.nortafen.sdk.commercial.network.admin.values.Organization;
import com.nortafen.sdk.commercial.network.values.GsonAutoValueAdmin;
import com.nortafen.sdk.commercial.network.values.GsonAutoValueUser;
import com.nortafen.sdk.commercial.network.wallet.values.DeviceCredential;
import com.nortafen.sdk.commercial.values.AutoValueReader;
import com.nortafen.sdk.residential.auth.network.AuthenticationJson;
import com.nortafen.sdk.residential.auth.network.AuthenticationResponseJson;
import com.nortafen.sdk.residential.auth.network.LoginRequestJson;
import com.nortafen.sdk.residential.auth.network.ProfileJson;
import com.nortafen.sdk.residential.auth.network.RegisterRequestJson;
import com.nortafen.sdk.residential.auth.network.ServerInfoJson;
import com.nortafen.sdk.residential.hardware.network.ChallengeCertificateJson;
import com.nortafen.sdk.residential.hardware.network.ChallengeHashJson;
import com.nortafen.sdk.residential.hardware.network.CommandJson;
import com.nortafen.sdk.residential.hardware.network.EventJson;
import com.nortafen.sdk.residential.hardware.network.EventsJson;
import com.nortafen.sdk.residential.hardware.network.GatewayInfoJson;
import com.nortafen.sdk.residential.hardware.network.GetEventsJson;
import com.nortafen.sdk.residential.hardware.network.LockEventJson;
import com.nortafen.sdk.residential.hardware.network.LockInfoJson;
import com.nortafen.sdk.residential.key.network.FeatureJson;
import com.nortafen.sdk.residential.key.network.MultiLockJson;
import com.nortafen.sdk.residential.key.network.PermissionJson;
import com.nortafen.sdk.residential.key.network.SingleLockJson;
import com.nortafen.sdk.residential.key.network.StatsJson;
import com.nortafen.sdk.residential.key.network.UserJson;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Set;

public final class AutoValueMoshi_JsonAdapterFactory extends JsonAdapterFactory {
  @Override
  public JsonAdapter<?> create(Type type, Set<? extends Annotation> annotations, Moshi moshi) {
    // Any qualifier annotation, for example a custom JSON qualifier on a field, makes this factory
    // return null. That type is then served by another factory or by Moshi's defaults.
    if (!annotations.isEmpty()) {
      return null;
    }
    // Generic types are reduced to their class. A request for List<EventJson>, for example, yields
    // List, which matches no branch and returns null. Only the element type's own lookup would
    // reach the EventJson branch.
    Class<?> rawType = Types.getRawType(type);
    JsonAdapter<?> result = null;
    // The checks use isAssignableFrom, so subclasses also match: a generated subclass of EventJson
    // is served by EventJson.jsonAdapter. Order matters only when a class is assignable to more
    // than one listed type, because the earliest branch wins. Some types expose typeAdapter() and
    // others jsonAdapter(); each branch calls the method its type provides.
    if (AuthenticationJson.class.isAssignableFrom(rawType)) {
      result = AuthenticationJson.jsonAdapter(moshi);
    } else if (AuthenticationResponseJson.class.isAssignableFrom(rawType)) {
      result = AuthenticationResponseJson.jsonAdapter(moshi);
    } else if (AuthenticationResponseJson.AccountJson.class.isAssignableFrom(rawType)) {
      result = AuthenticationResponseJson.AccountJson.jsonAdapter(moshi);
    } else if (AutoValueReader.class.isAssignableFrom(rawType)) {
      result = AutoValueReader.typeAdapter(moshi);
    } else if (ChallengeCertificateJson.class.isAssignableFrom(rawType)) {
      result = ChallengeCertificateJson.jsonAdapter(moshi);
    } else if (ChallengeHashJson.class.isAssignableFrom(rawType)) {
      result = ChallengeHashJson.jsonAdapter(moshi);
    } else if (CommandJson.class.isAssignableFrom(rawType)) {
      result = CommandJson.jsonAdapter(moshi);
    } else if (DeviceCredential.class.isAssignableFrom(rawType)) {
      result = DeviceCredential.typeAdapter(moshi);
    } else if (EventJson.class.isAssignableFrom(rawType)) {
      result = EventJson.jsonAdapter(moshi);
    } else if (EventsJson.class.isAssignableFrom(rawType)) {
      result = EventsJson.jsonAdapter(moshi);
    } else if (FeatureJson.class.isAssignableFrom(rawType)) {
      result = FeatureJson.jsonAdapter(moshi);
    } else if (GatewayInfoJson.class.isAssignableFrom(rawType)) {
      result = GatewayInfoJson.jsonAdapter(moshi);
    } else if (GetEventsJson.class.isAssignableFrom(rawType)) {
      result = GetEventsJson.jsonAdapter(moshi);
    } else if (GsonAutoValueAdmin.class.isAssignableFrom(rawType)) {
      result = GsonAutoValueAdmin.typeAdapter(moshi);
    } else if (GsonAutoValueUser.class.isAssignableFrom(rawType)) {
      result = GsonAutoValueUser.typeAdapter(moshi);
    } else if (LockEventJson.class.isAssignableFrom(rawType)) {
      result = LockEventJson.jsonAdapter(moshi);
    } else if (LockInfoJson.class.isAssignableFrom(rawType)) {
      result = LockInfoJson.jsonAdapter(moshi);
    } else if (LoginRequestJson.class.isAssignableFrom(rawType)) {
      result = LoginRequestJson.jsonAdapter(moshi);
    } else if (MultiLockJson.class.isAssignableFrom(rawType)) {
      result = MultiLockJson.jsonAdapter(moshi);
    } else if (Organization.class.isAssignableFrom(rawType)) {
      result = Organization.typeAdapter(moshi);
    } else if (PermissionJson.class.isAssignableFrom(rawType)) {
      result = PermissionJson.jsonAdapter(moshi);
    } else if (ProfileJson.class.isAssignableFrom(rawType)) {
      result = ProfileJson.jsonAdapter(moshi);
    } else if (RegisterRequestJson.class.isAssignableFrom(rawType)) {
      result = RegisterRequestJson.jsonAdapter(moshi);
    } else if (ServerInfoJson.class.isAssignableFrom(rawType)) {
      result = ServerInfoJson.jsonAdapter(moshi);
    } else if (SingleLockJson.class.isAssignableFrom(rawType)) {
      result = SingleLockJson.jsonAdapter(moshi);
    } else if (StatsJson.class.isAssignableFrom(rawType)) {
      result = StatsJson.jsonAdapter(moshi);
    } else if (UserJson.class.isAssignableFrom(rawType)) {
      result = UserJson.jsonAdapter(moshi);
    }
    // nullSafe() makes the adapter read a JSON null as null and write a null value as JSON null,
    // instead of passing null to the type's own adapter.
    return result == null ? null : result.nullSafe();
  }
}
