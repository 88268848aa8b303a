/*
 * Immutable wrapper around a single required server public certificate string, with value
 * equality, hashing and a text form over that one field.
 */
package com.nortafen.sdk.residential.auth.network;

abstract class $AutoValue_ServerInfoJson extends ServerInfoJson {

  private final String serverPublicCertificate;

  $AutoValue_ServerInfoJson(
      String serverPublicCertificate) {
    if (serverPublicCertificate == null) {
      throw new NullPointerException("Null serverPublicCertificate");
    }
    this.serverPublicCertificate = serverPublicCertificate;
  }

  @Override
  public String serverPublicCertificate() {
    return serverPublicCertificate;
  }

  @Override
  public String toString() {
    return "ServerInfoJson{"
        + "serverPublicCertificate=" + serverPublicCertificate
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ServerInfoJson) {
      ServerInfoJson that = (ServerInfoJson) o;
      return (this.serverPublicCertificate.equals(that.serverPublicCertificate()));
    }
    return false;
  }

  /**
   * With one field, the result is simply 1000003 XOR the certificate's hash, because the starting
   * value 1 times 1000003 is 1000003.
   */
  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= serverPublicCertificate.hashCode();
    return h$;
  }

}
