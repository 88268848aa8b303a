/*
 * Carries three required strings, name, sessionCertificate and firmwareVersion, as an immutable
 * value. Null checks run in the constructor and in each Builder setter, so a null fails at the
 * point it is supplied. build() then reports every property that was never set in a single
 * IllegalStateException before invoking the AutoValue_GatewayInfoJson constructor. equals and
 * hashCode cover all three fields, so two instances that differ only in firmwareVersion are
 * unequal.
 */
package com.nortafen.sdk.residential.hardware.network;

abstract class $AutoValue_GatewayInfoJson extends GatewayInfoJson {

  private final String name;
  private final String sessionCertificate;
  private final String firmwareVersion;

  $AutoValue_GatewayInfoJson(
      String name,
      String sessionCertificate,
      String firmwareVersion) {
    if (name == null) {
      throw new NullPointerException("Null name");
    }
    this.name = name;
    if (sessionCertificate == null) {
      throw new NullPointerException("Null sessionCertificate");
    }
    this.sessionCertificate = sessionCertificate;
    if (firmwareVersion == null) {
      throw new NullPointerException("Null firmwareVersion");
    }
    this.firmwareVersion = firmwareVersion;
  }

  @Override
  public String name() {
    return name;
  }

  @Override
  public String sessionCertificate() {
    return sessionCertificate;
  }

  @Override
  public String firmwareVersion() {
    return firmwareVersion;
  }

  @Override
  public String toString() {
    return "GatewayInfoJson{"
        + "name=" + name + ", "
        + "sessionCertificate=" + sessionCertificate + ", "
        + "firmwareVersion=" + firmwareVersion
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof GatewayInfoJson) {
      GatewayInfoJson that = (GatewayInfoJson) o;
      // Fields are checked in order and && stops at the first mismatch; all three are non-null, so
      // no null guard is needed.
      return this.name.equals(that.name())
          && this.sessionCertificate.equals(that.sessionCertificate())
          && this.firmwareVersion.equals(that.firmwareVersion());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Example: with hashes hn, hs and hf of the three fields, the result is ((((1000003 ^ hn) *
    // 1000003) ^ hs) * 1000003) ^ hf, with int overflow wrapping silently.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= name.hashCode();
    h$ *= 1000003;
    h$ ^= sessionCertificate.hashCode();
    h$ *= 1000003;
    h$ ^= firmwareVersion.hashCode();
    return h$;
  }

  static final class Builder extends GatewayInfoJson.Builder {
    private String name;
    private String sessionCertificate;
    private String firmwareVersion;

    Builder() {
    }

    @Override
    public GatewayInfoJson.Builder name(String name) {
      // Rejecting null here fails at the setter call itself, instead of build() later reporting
      // the property as missing.
      if (name == null) {
        throw new NullPointerException("Null name");
      }
      this.name = name;
      return this;
    }

    @Override
    public GatewayInfoJson.Builder sessionCertificate(String sessionCertificate) {
      if (sessionCertificate == null) {
        throw new NullPointerException("Null sessionCertificate");
      }
      this.sessionCertificate = sessionCertificate;
      return this;
    }

    @Override
    public GatewayInfoJson.Builder firmwareVersion(String firmwareVersion) {
      if (firmwareVersion == null) {
        throw new NullPointerException("Null firmwareVersion");
      }
      this.firmwareVersion = firmwareVersion;
      return this;
    }

    @Override
    public GatewayInfoJson build() {
      // Each required property that is still null appends its name with a leading space, so a
      // builder with only name set yields "Missing required properties: sessionCertificate
      // firmwareVersion".
      String missing = "";
      if (this.name == null) {
        missing += " name";
      }
      if (this.sessionCertificate == null) {
        missing += " sessionCertificate";
      }
      if (this.firmwareVersion == null) {
        missing += " firmwareVersion";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_GatewayInfoJson(
          this.name,
          this.sessionCertificate,
          this.firmwareVersion);
    }
  }

}
