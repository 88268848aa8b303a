/*
 * Immutable value holding the Bluetooth service settings: a provider of protocol machines, an
 * optional foreground notification, scan and advertise settings builders, a GATT registration
 * delay, the GATT service UUID list and optional device info. Instances come only from the nested
 * Builder. Its setters reject null for required fields, and build() checks all five required
 * values together before calling the private constructor. equals and hashCode cover every field
 * and treat the notification and device info as nullable. toBuilder() loads an instance back into
 * a Builder so a modified copy can be made.
 */
package com.nortafen.sdk.support.bluetooth.service;

import android.app.Notification;

import com.nortafen.sdk.common.compatibility.model.DeviceCompatibilityInfo;
import com.nortafen.sdk.residential.hardware.BluetoothDefaultAdvertiseSettingsBuilder;
import com.nortafen.sdk.residential.hardware.BluetoothDefaultScanSettingsBuilder;
import com.nortafen.sdk.support.bluetooth.protocol.BluetoothProtocolMachine;

import java.util.List;
import java.util.UUID;

import javax.inject.Provider;

final class AutoValue_BluetoothServiceConfiguration extends BluetoothServiceConfiguration {

  /**
   * Required; build() refuses to create an instance while it is null.
   */
  private final Provider<BluetoothProtocolMachine> protocolMachineBuilder;

  /**
   * Optional and may be null; BluetoothService passes it to startForeground when advertising
   * starts.
   */
  private final Notification persistentNotification;

  private final BluetoothDefaultScanSettingsBuilder scanSettingsBuilder;

  private final long gattServiceRegistrationDelayMs;

  private final BluetoothDefaultAdvertiseSettingsBuilder advertiseSettingsBuilder;

  private final List<UUID> gattServiceUUIDs;

  /**
   * Optional and may be null, like the notification; equals and hashCode handle the null case for
   * both.
   */
  private final DeviceCompatibilityInfo deviceInfo;

  private AutoValue_BluetoothServiceConfiguration(
      Provider<BluetoothProtocolMachine> protocolMachineBuilder,
      Notification persistentNotification,
      BluetoothDefaultScanSettingsBuilder scanSettingsBuilder,
      long gattServiceRegistrationDelayMs,
      BluetoothDefaultAdvertiseSettingsBuilder advertiseSettingsBuilder,
      List<UUID> gattServiceUUIDs,
      DeviceCompatibilityInfo deviceInfo) {
    this.protocolMachineBuilder = protocolMachineBuilder;
    this.persistentNotification = persistentNotification;
    this.scanSettingsBuilder = scanSettingsBuilder;
    this.gattServiceRegistrationDelayMs = gattServiceRegistrationDelayMs;
    this.advertiseSettingsBuilder = advertiseSettingsBuilder;
    this.gattServiceUUIDs = gattServiceUUIDs;
    this.deviceInfo = deviceInfo;
  }

  @Override
  public Provider<BluetoothProtocolMachine> getProtocolMachineBuilder() {
    return protocolMachineBuilder;
  }

  @Override
  public Notification getPersistentNotification() {
    return persistentNotification;
  }

  @Override
  public BluetoothDefaultScanSettingsBuilder getScanSettingsBuilder() {
    return scanSettingsBuilder;
  }

  @Override
  public long getGattServiceRegistrationDelayMs() {
    return gattServiceRegistrationDelayMs;
  }

  @Override
  public BluetoothDefaultAdvertiseSettingsBuilder getAdvertiseSettingsBuilder() {
    return advertiseSettingsBuilder;
  }

  @Override
  public List<UUID> getGattServiceUUIDs() {
    return gattServiceUUIDs;
  }

  @Override
  public DeviceCompatibilityInfo getDeviceInfo() {
    return deviceInfo;
  }

  @Override
  public String toString() {
    return "BluetoothServiceConfiguration{"
        + "protocolMachineBuilder=" + protocolMachineBuilder + ", "
        + "persistentNotification=" + persistentNotification + ", "
        + "scanSettingsBuilder=" + scanSettingsBuilder + ", "
        + "gattServiceRegistrationDelayMs=" + gattServiceRegistrationDelayMs + ", "
        + "advertiseSettingsBuilder=" + advertiseSettingsBuilder + ", "
        + "gattServiceUUIDs=" + gattServiceUUIDs + ", "
        + "deviceInfo=" + deviceInfo
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof BluetoothServiceConfiguration) {
      BluetoothServiceConfiguration that = (BluetoothServiceConfiguration) o;
      // Accepts any BluetoothServiceConfiguration, not just this class, and reads the other side
      // through its getters. Required fields are compared with equals directly because build()
      // guarantees they are set. The UUID list uses List.equals, so the same UUIDs in a different
      // order make the objects unequal.
      return this.protocolMachineBuilder.equals(that.getProtocolMachineBuilder())
          && (this.persistentNotification == null ? that.getPersistentNotification() == null : this.persistentNotification.equals(that.getPersistentNotification()))
          && this.scanSettingsBuilder.equals(that.getScanSettingsBuilder())
          && this.gattServiceRegistrationDelayMs == that.getGattServiceRegistrationDelayMs()
          && this.advertiseSettingsBuilder.equals(that.getAdvertiseSettingsBuilder())
          && this.gattServiceUUIDs.equals(that.getGattServiceUUIDs())
          && (this.deviceInfo == null ? that.getDeviceInfo() == null : this.deviceInfo.equals(that.getDeviceInfo()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1, then for each field in equals order multiplies by 1000003 and XORs in that
    // field's hash. A null optional field contributes 0, so equal objects always hash alike.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= protocolMachineBuilder.hashCode();
    h$ *= 1000003;
    h$ ^= (persistentNotification == null) ? 0 : persistentNotification.hashCode();
    h$ *= 1000003;
    h$ ^= scanSettingsBuilder.hashCode();
    h$ *= 1000003;
    // Folds the 64-bit delay into 32 bits by XORing its high and low halves. A delay of 500 has a
    // zero high half and contributes 500. A delay of 2^32 + 5 gives high 1 XOR low 5 = 4.
    h$ ^= (int) ((gattServiceRegistrationDelayMs >>> 32) ^ gattServiceRegistrationDelayMs);
    h$ *= 1000003;
    h$ ^= advertiseSettingsBuilder.hashCode();
    h$ *= 1000003;
    h$ ^= gattServiceUUIDs.hashCode();
    h$ *= 1000003;
    h$ ^= (deviceInfo == null) ? 0 : deviceInfo.hashCode();
    return h$;
  }

  @Override
  public BluetoothServiceConfiguration.Builder toBuilder() {
    return new AutoValue_BluetoothServiceConfiguration.Builder(this);
  }

  static final class Builder extends BluetoothServiceConfiguration.Builder {
    private Provider<BluetoothProtocolMachine> protocolMachineBuilder;
    private Notification persistentNotification;
    private BluetoothDefaultScanSettingsBuilder scanSettingsBuilder;
    /**
     * Boxed so that build() can tell a delay that was never set (null) from an explicit 0.
     */
    private Long gattServiceRegistrationDelayMs;
    private BluetoothDefaultAdvertiseSettingsBuilder advertiseSettingsBuilder;
    private List<UUID> gattServiceUUIDs;
    private DeviceCompatibilityInfo deviceInfo;
    Builder() {
    }
    /**
     * Backs toBuilder(). Because the source was itself built, every required field starts out set,
     * and the setters refuse null, so build() on this builder cannot report missing properties.
     */
    private Builder(BluetoothServiceConfiguration source) {
      this.protocolMachineBuilder = source.getProtocolMachineBuilder();
      this.persistentNotification = source.getPersistentNotification();
      this.scanSettingsBuilder = source.getScanSettingsBuilder();
      this.gattServiceRegistrationDelayMs = source.getGattServiceRegistrationDelayMs();
      this.advertiseSettingsBuilder = source.getAdvertiseSettingsBuilder();
      this.gattServiceUUIDs = source.getGattServiceUUIDs();
      this.deviceInfo = source.getDeviceInfo();
    }
    @Override
    public BluetoothServiceConfiguration.Builder setProtocolMachineBuilder(
        Provider<BluetoothProtocolMachine> protocolMachineBuilder) {
      // Null is rejected when set, so a required field can only be missing at build() if its
      // setter was never called.
      if (protocolMachineBuilder == null) {
        throw new NullPointerException("Null protocolMachineBuilder");
      }
      this.protocolMachineBuilder = protocolMachineBuilder;
      return this;
    }
    @Override
    public BluetoothServiceConfiguration.Builder setPersistentNotification(
        Notification persistentNotification) {
      // No null check: the notification is optional and null is stored as is.
      this.persistentNotification = persistentNotification;
      return this;
    }
    @Override
    public BluetoothServiceConfiguration.Builder setScanSettingsBuilder(
        BluetoothDefaultScanSettingsBuilder scanSettingsBuilder) {
      if (scanSettingsBuilder == null) {
        throw new NullPointerException("Null scanSettingsBuilder");
      }
      this.scanSettingsBuilder = scanSettingsBuilder;
      return this;
    }
    @Override
    public BluetoothServiceConfiguration.Builder setGattServiceRegistrationDelayMs(
        long gattServiceRegistrationDelayMs) {
      // The parameter is a primitive, so any value, including 0 or a negative one, is accepted
      // without a range check; it is boxed into the field.
      this.gattServiceRegistrationDelayMs = gattServiceRegistrationDelayMs;
      return this;
    }
    @Override
    public BluetoothServiceConfiguration.Builder setAdvertiseSettingsBuilder(
        BluetoothDefaultAdvertiseSettingsBuilder advertiseSettingsBuilder) {
      if (advertiseSettingsBuilder == null) {
        throw new NullPointerException("Null advertiseSettingsBuilder");
      }
      this.advertiseSettingsBuilder = advertiseSettingsBuilder;
      return this;
    }
    @Override
    public BluetoothServiceConfiguration.Builder setGattServiceUUIDs(
        List<UUID> gattServiceUUIDs) {
      if (gattServiceUUIDs == null) {
        throw new NullPointerException("Null gattServiceUUIDs");
      }
      this.gattServiceUUIDs = gattServiceUUIDs;
      return this;
    }
    @Override
    public BluetoothServiceConfiguration.Builder setDeviceInfo(
        DeviceCompatibilityInfo deviceInfo) {
      this.deviceInfo = deviceInfo;
      return this;
    }
    @Override
    public BluetoothServiceConfiguration build() {
      // Each unset required field's name is appended with a leading space, so one exception lists
      // all of them. For example, if only the scan and advertise builders are unset, the message
      // is "Missing required properties: scanSettingsBuilder advertiseSettingsBuilder".
      String missing = "";
      if (this.protocolMachineBuilder == null) {
        missing += " protocolMachineBuilder";
      }
      if (this.scanSettingsBuilder == null) {
        missing += " scanSettingsBuilder";
      }
      if (this.gattServiceRegistrationDelayMs == null) {
        missing += " gattServiceRegistrationDelayMs";
      }
      if (this.advertiseSettingsBuilder == null) {
        missing += " advertiseSettingsBuilder";
      }
      if (this.gattServiceUUIDs == null) {
        missing += " gattServiceUUIDs";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // The delay is unboxed here; this cannot throw because a null delay was already rejected
      // above.
      return new AutoValue_BluetoothServiceConfiguration(
          this.protocolMachineBuilder,
          this.persistentNotification,
          this.scanSettingsBuilder,
          this.gattServiceRegistrationDelayMs,
          this.advertiseSettingsBuilder,
          this.gattServiceUUIDs,
          this.deviceInfo);
    }
  }

}
