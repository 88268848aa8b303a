/*
 * Holds one immutable permission record: an id and a certificate, which must be present, and two
 * optional encrypted secret strings. Values are set on the nested Builder, whose build checks the
 * two required ones and passes all four to the private constructor; the accessors return them as
 * stored. equals and hashCode use all four fields, and the two secrets may be null.
 */
package com.nortafen.sdk.residential.key;

final class AutoValue_Permission extends Permission {

  private final String id;
  private final String certificate;
  /**
   * Both secret fields are optional text held exactly as given; nothing here decrypts, checks or
   * transforms them.
   */
  private final String secretBetweenMobileDeviceAndHardwareEncryptedForMobileDevice;
  private final String secretBetweenMobileDeviceAndHardwareEncryptedForHardware;

  private AutoValue_Permission(
      String id,
      String certificate,
      String secretBetweenMobileDeviceAndHardwareEncryptedForMobileDevice,
      String secretBetweenMobileDeviceAndHardwareEncryptedForHardware) {
    this.id = id;
    this.certificate = certificate;
    this.secretBetweenMobileDeviceAndHardwareEncryptedForMobileDevice = secretBetweenMobileDeviceAndHardwareEncryptedForMobileDevice;
    this.secretBetweenMobileDeviceAndHardwareEncryptedForHardware = secretBetweenMobileDeviceAndHardwareEncryptedForHardware;
  }

  @Override
  public String id() {
    return id;
  }

  @Override
  public String certificate() {
    return certificate;
  }

  @Override
  public String secretBetweenMobileDeviceAndHardwareEncryptedForMobileDevice() {
    return secretBetweenMobileDeviceAndHardwareEncryptedForMobileDevice;
  }

  @Override
  public String secretBetweenMobileDeviceAndHardwareEncryptedForHardware() {
    return secretBetweenMobileDeviceAndHardwareEncryptedForHardware;
  }

  @Override
  public String toString() {
    // Lists all four fields, the secrets included, in declaration order.
    return "Permission{"
        + "id=" + id + ", "
        + "certificate=" + certificate + ", "
        + "secretBetweenMobileDeviceAndHardwareEncryptedForMobileDevice=" + secretBetweenMobileDeviceAndHardwareEncryptedForMobileDevice + ", "
        + "secretBetweenMobileDeviceAndHardwareEncryptedForHardware=" + secretBetweenMobileDeviceAndHardwareEncryptedForHardware
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof Permission) {
      Permission that = (Permission) o;
      // id and certificate compare directly because build never lets them be null; each secret
      // counts as equal when both sides are null or both strings match.
      return this.id.equals(that.id())
          && this.certificate.equals(that.certificate())
          && (this.secretBetweenMobileDeviceAndHardwareEncryptedForMobileDevice == null ? that.secretBetweenMobileDeviceAndHardwareEncryptedForMobileDevice() == null : this.secretBetweenMobileDeviceAndHardwareEncryptedForMobileDevice.equals(that.secretBetweenMobileDeviceAndHardwareEncryptedForMobileDevice()))
          && (this.secretBetweenMobileDeviceAndHardwareEncryptedForHardware == null ? that.secretBetweenMobileDeviceAndHardwareEncryptedForHardware() == null : this.secretBetweenMobileDeviceAndHardwareEncryptedForHardware.equals(that.secretBetweenMobileDeviceAndHardwareEncryptedForHardware()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Multiplies by 1000003 and XORs in each field's hash in order, using 0 for a missing secret;
    // for example, a permission with neither secret set folds 0 in at each of the last two steps.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= id.hashCode();
    h$ *= 1000003;
    h$ ^= certificate.hashCode();
    h$ *= 1000003;
    h$ ^= (secretBetweenMobileDeviceAndHardwareEncryptedForMobileDevice == null) ? 0 : secretBetweenMobileDeviceAndHardwareEncryptedForMobileDevice.hashCode();
    h$ *= 1000003;
    h$ ^= (secretBetweenMobileDeviceAndHardwareEncryptedForHardware == null) ? 0 : secretBetweenMobileDeviceAndHardwareEncryptedForHardware.hashCode();
    return h$;
  }

  static final class Builder extends Permission.Builder {
    private String id;
    private String certificate;
    private String secretBetweenMobileDeviceAndHardwareEncryptedForMobileDevice;
    private String secretBetweenMobileDeviceAndHardwareEncryptedForHardware;
    Builder() {
    }
    @Override
    public Permission.Builder id(String id) {
      // Null is rejected at once, so id and certificate can't be reset to null after being set;
      // the setters for the two secrets accept null.
      if (id == null) {
        throw new NullPointerException("Null id");
      }
      this.id = id;
      return this;
    }
    @Override
    public Permission.Builder certificate(String certificate) {
      if (certificate == null) {
        throw new NullPointerException("Null certificate");
      }
      this.certificate = certificate;
      return this;
    }
    @Override
    public Permission.Builder secretBetweenMobileDeviceAndHardwareEncryptedForMobileDevice(String secretBetweenMobileDeviceAndHardwareEncryptedForMobileDevice) {
      this.secretBetweenMobileDeviceAndHardwareEncryptedForMobileDevice = secretBetweenMobileDeviceAndHardwareEncryptedForMobileDevice;
      return this;
    }
    @Override
    public Permission.Builder secretBetweenMobileDeviceAndHardwareEncryptedForHardware(String secretBetweenMobileDeviceAndHardwareEncryptedForHardware) {
      this.secretBetweenMobileDeviceAndHardwareEncryptedForHardware = secretBetweenMobileDeviceAndHardwareEncryptedForHardware;
      return this;
    }
    @Override
    public Permission build() {
      // Collects unset required names before failing; with neither id nor certificate set, the
      // message reads "Missing required properties: id certificate".
      String missing = "";
      if (this.id == null) {
        missing += " id";
      }
      if (this.certificate == null) {
        missing += " certificate";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_Permission(
          this.id,
          this.certificate,
          this.secretBetweenMobileDeviceAndHardwareEncryptedForMobileDevice,
          this.secretBetweenMobileDeviceAndHardwareEncryptedForHardware);
    }
  }

}
