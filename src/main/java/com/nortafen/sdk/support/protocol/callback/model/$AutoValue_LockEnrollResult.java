/*
 * Value class behind LockEnrollResult. It holds six fields fixed at construction, rejects any
 * null, and defines toString, equals and hashCode over all six in declaration order. Because every
 * field is known to be non-null, equals and hashCode call methods on the fields without null
 * checks.
 */
package com.nortafen.sdk.support.protocol.callback.model;

import com.nortafen.sdk.support.protocol.model.certificate.HardwarePublicCertificate;

import java.util.UUID;

abstract class $AutoValue_LockEnrollResult extends LockEnrollResult {

  private final UUID lockId;

  private final String deviceVersion;

  private final String deviceCert;

  private final HardwarePublicCertificate hardwareCert;

  private final String sessionCert;

  private final String secret;

  $AutoValue_LockEnrollResult(
      UUID lockId,
      String deviceVersion,
      String deviceCert,
      HardwarePublicCertificate hardwareCert,
      String sessionCert,
      String secret) {
    // Checks run in parameter order and throw a NullPointerException naming the first null field,
    // so no object is returned with a null field.
    if (lockId == null) {
      throw new NullPointerException("Null lockId");
    }
    this.lockId = lockId;
    if (deviceVersion == null) {
      throw new NullPointerException("Null deviceVersion");
    }
    this.deviceVersion = deviceVersion;
    if (deviceCert == null) {
      throw new NullPointerException("Null deviceCert");
    }
    this.deviceCert = deviceCert;
    if (hardwareCert == null) {
      throw new NullPointerException("Null hardwareCert");
    }
    this.hardwareCert = hardwareCert;
    if (sessionCert == null) {
      throw new NullPointerException("Null sessionCert");
    }
    this.sessionCert = sessionCert;
    if (secret == null) {
      throw new NullPointerException("Null secret");
    }
    this.secret = secret;
  }

  @Override
  public UUID getLockId() {
    return lockId;
  }

  @Override
  public String getDeviceVersion() {
    return deviceVersion;
  }

  @Override
  public String getDeviceCert() {
    return deviceCert;
  }

  @Override
  public HardwarePublicCertificate getHardwareCert() {
    return hardwareCert;
  }

  @Override
  public String getSessionCert() {
    return sessionCert;
  }

  @Override
  public String getSecret() {
    return secret;
  }

  @Override
  public String toString() {
    // The text includes every field's value, the secret among them.
    return "LockEnrollResult{"
        + "lockId=" + lockId + ", "
        + "deviceVersion=" + deviceVersion + ", "
        + "deviceCert=" + deviceCert + ", "
        + "hardwareCert=" + hardwareCert + ", "
        + "sessionCert=" + sessionCert + ", "
        + "secret=" + secret
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Comparison goes through the abstract getters, so any LockEnrollResult subclass with equal
    // field values counts as equal, not only this type.
    if (o instanceof LockEnrollResult) {
      LockEnrollResult that = (LockEnrollResult) o;
      return (this.lockId.equals(that.getLockId()))
           && (this.deviceVersion.equals(that.getDeviceVersion()))
           && (this.deviceCert.equals(that.getDeviceCert()))
           && (this.hardwareCert.equals(that.getHardwareCert()))
           && (this.sessionCert.equals(that.getSessionCert()))
           && (this.secret.equals(that.getSecret()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each step multiplies by 1000003 and XORs in one field's hash, with int overflow wrapping.
    // Starting from 1, the first step gives 1000003 XOR lockId's hash. Each earlier value is
    // multiplied again before the next XOR, so swapping two fields' values generally changes the
    // result.
    int h = 1;
    h *= 1000003;
    h ^= lockId.hashCode();
    h *= 1000003;
    h ^= deviceVersion.hashCode();
    h *= 1000003;
    h ^= deviceCert.hashCode();
    h *= 1000003;
    h ^= hardwareCert.hashCode();
    h *= 1000003;
    h ^= sessionCert.hashCode();
    h *= 1000003;
    h ^= secret.hashCode();
    return h;
  }

}
