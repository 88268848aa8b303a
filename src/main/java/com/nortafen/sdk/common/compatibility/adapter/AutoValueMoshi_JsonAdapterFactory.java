/*
 * Maps JSON value types to their Moshi adapters. It reduces a requested type to its raw class and
 * returns the adapter built by the static factory method of the first matching value class,
 * passing the Moshi instance through. Requests that carry any qualifier annotation, or whose raw
 * class matches none of the listed classes, get null. In Moshi's factory chain, that null lets
 * another factory handle the type. Most classes are served by a jsonAdapter method; the reader,
 * device credential, admin, user and organization types use typeAdapter instead.
 */
package com.nortafen.sdk.common.compatibility.adapter;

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
import com.nortafen.sdk.residential.key.network.PermissionCreateJson;
import com.nortafen.sdk.residential.key.network.PermissionJson;
import com.nortafen.sdk.residential.key.network.PermissionUpdateJson;
import com.nortafen.sdk.residential.key.network.SingleLockJson;
import com.nortafen.sdk.residential.key.network.StatsJson;
import com.nortafen.sdk.residential.key.network.UserJson;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Set;

public final class AutoValueMoshi_JsonAdapterFactory extends JsonAdapterFactory {
  @Override
  public JsonAdapter<?> create(Type type, Set<? extends Annotation> annotations, Moshi moshi) {
    // Qualified requests are left to other factories; only plain, unannotated type requests are
    // served here.
    if (!annotations.isEmpty()) {
      return null;
    }
    // Types.getRawType drops generic parameters, so a parameterized request still matches its
    // class; for example List<String> becomes List.
    Class<?> rawType = Types.getRawType(type);
    // Checks run top to bottom and the first isAssignableFrom match wins. A subclass of a listed
    // class receives that class's adapter. A class assignable to two listed classes gets the
    // adapter of the earlier one.
    if (AuthenticationJson.class.isAssignableFrom(rawType)) {
      return AuthenticationJson.jsonAdapter(moshi);
    }
    if (AuthenticationResponseJson.class.isAssignableFrom(rawType)) {
      return AuthenticationResponseJson.jsonAdapter(moshi);
    }
    if (AuthenticationResponseJson.AccountJson.class.isAssignableFrom(rawType)) {
      return AuthenticationResponseJson.AccountJson.jsonAdapter(moshi);
    }
    // AutoValueReader, DeviceCredential, GsonAutoValueAdmin, GsonAutoValueUser and Organization go
    // through typeAdapter rather than jsonAdapter. When adding a type, call the static method that
    // class actually declares.
    if (AutoValueReader.class.isAssignableFrom(rawType)) {
      return AutoValueReader.typeAdapter(moshi);
    }
    if (ChallengeCertificateJson.class.isAssignableFrom(rawType)) {
      return ChallengeCertificateJson.jsonAdapter(moshi);
    }
    if (ChallengeHashJson.class.isAssignableFrom(rawType)) {
      return ChallengeHashJson.jsonAdapter(moshi);
    }
    if (CommandJson.class.isAssignableFrom(rawType)) {
      return CommandJson.jsonAdapter(moshi);
    }
    if (DeviceCredential.class.isAssignableFrom(rawType)) {
      return DeviceCredential.typeAdapter(moshi);
    }
    if (EventJson.class.isAssignableFrom(rawType)) {
      return EventJson.jsonAdapter(moshi);
    }
    if (EventsJson.class.isAssignableFrom(rawType)) {
      return EventsJson.jsonAdapter(moshi);
    }
    if (FeatureJson.class.isAssignableFrom(rawType)) {
      return FeatureJson.jsonAdapter(moshi);
    }
    if (GatewayInfoJson.class.isAssignableFrom(rawType)) {
      return GatewayInfoJson.jsonAdapter(moshi);
    }
    if (GetEventsJson.class.isAssignableFrom(rawType)) {
      return GetEventsJson.jsonAdapter(moshi);
    }
    if (GsonAutoValueAdmin.class.isAssignableFrom(rawType)) {
      return GsonAutoValueAdmin.typeAdapter(moshi);
    }
    if (GsonAutoValueUser.class.isAssignableFrom(rawType)) {
      return GsonAutoValueUser.typeAdapter(moshi);
    }
    if (LockEventJson.class.isAssignableFrom(rawType)) {
      return LockEventJson.jsonAdapter(moshi);
    }
    if (LockInfoJson.class.isAssignableFrom(rawType)) {
      return LockInfoJson.jsonAdapter(moshi);
    }
    if (LoginRequestJson.class.isAssignableFrom(rawType)) {
      return LoginRequestJson.jsonAdapter(moshi);
    }
    if (MultiLockJson.class.isAssignableFrom(rawType)) {
      return MultiLockJson.jsonAdapter(moshi);
    }
    if (Organization.class.isAssignableFrom(rawType)) {
      return Organization.typeAdapter(moshi);
    }
    if (PermissionCreateJson.class.isAssignableFrom(rawType)) {
      return PermissionCreateJson.jsonAdapter(moshi);
    }
    if (PermissionJson.class.isAssignableFrom(rawType)) {
      return PermissionJson.jsonAdapter(moshi);
    }
    if (PermissionUpdateJson.class.isAssignableFrom(rawType)) {
      return PermissionUpdateJson.jsonAdapter(moshi);
    }
    if (ProfileJson.class.isAssignableFrom(rawType)) {
      return ProfileJson.jsonAdapter(moshi);
    }
    if (RegisterRequestJson.class.isAssignableFrom(rawType)) {
      return RegisterRequestJson.jsonAdapter(moshi);
    }
    if (ServerInfoJson.class.isAssignableFrom(rawType)) {
      return ServerInfoJson.jsonAdapter(moshi);
    }
    if (SingleLockJson.class.isAssignableFrom(rawType)) {
      return SingleLockJson.jsonAdapter(moshi);
    }
    if (StatsJson.class.isAssignableFrom(rawType)) {
      return StatsJson.jsonAdapter(moshi);
    }
    if (UserJson.class.isAssignableFrom(rawType)) {
      return UserJson.jsonAdapter(moshi);
    }
    // No match: returning null tells Moshi to try the next registered factory or its built-in
    // adapters.
    return null;
  }
}
