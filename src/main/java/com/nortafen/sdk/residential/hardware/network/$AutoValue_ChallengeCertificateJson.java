/*
 * Holds one required string, challengeCertificate, as an immutable value with value-based
 * equality, hashing and a readable toString. The constructor and the nested Builder both reject
 * null, and build() reports an unset property before constructing the concrete
 * AutoValue_ChallengeCertificateJson subclass, so an instance cannot hold a null field.
 */
package com.nortafen.sdk.residential.hardware.network;

abstract class $AutoValue_ChallengeCertificateJson extends ChallengeCertificateJson {

  private final String challengeCertificate;

  $AutoValue_ChallengeCertificateJson(
      String challengeCertificate) {
    if (challengeCertificate == null) {
      throw new NullPointerException("Null challengeCertificate");
    }
    this.challengeCertificate = challengeCertificate;
  }

  @Override
  public String challengeCertificate() {
    return challengeCertificate;
  }

  @Override
  public String toString() {
    return "ChallengeCertificateJson{"
        + "challengeCertificate=" + challengeCertificate
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ChallengeCertificateJson) {
      ChallengeCertificateJson that = (ChallengeCertificateJson) o;
      // Compares against any ChallengeCertificateJson through its accessor rather than this
      // subclass's field, so another implementation returning the same string counts as equal.
      return this.challengeCertificate.equals(that.challengeCertificate());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1 and multiplies by 1000003 before XOR-ing in the field hash; with a single field
    // the result is 1000003 ^ challengeCertificate.hashCode().
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= challengeCertificate.hashCode();
    return h$;
  }

  static final class Builder extends ChallengeCertificateJson.Builder {
    private String challengeCertificate;

    Builder() {
    }

    @Override
    public ChallengeCertificateJson.Builder challengeCertificate(String challengeCertificate) {
      if (challengeCertificate == null) {
        throw new NullPointerException("Null challengeCertificate");
      }
      this.challengeCertificate = challengeCertificate;
      return this;
    }

    @Override
    public ChallengeCertificateJson build() {
      // Collects the names of unset required properties; only one can be missing here, which gives
      // the message "Missing required properties: challengeCertificate".
      String missing = "";
      if (this.challengeCertificate == null) {
        missing += " challengeCertificate";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_ChallengeCertificateJson(
          this.challengeCertificate);
    }
  }

}
