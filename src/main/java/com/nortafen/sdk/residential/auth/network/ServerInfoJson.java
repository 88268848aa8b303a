/*
 * Carries the server certificate string as a ServerInfo, and offers no create method, so among
 * these files only its adapter's fromJson makes instances.
 */
package com.nortafen.sdk.residential.auth.network;

import com.google.auto.value.AutoValue;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.nortafen.sdk.residential.network.ServerInfo;

@AutoValue
abstract public class ServerInfoJson implements ServerInfo {

  public static JsonAdapter<ServerInfoJson> jsonAdapter(Moshi moshi) {
    return new AutoValue_ServerInfoJson.MoshiJsonAdapter(moshi);
  }

  @Override
  abstract public String serverPublicCertificate();
}
