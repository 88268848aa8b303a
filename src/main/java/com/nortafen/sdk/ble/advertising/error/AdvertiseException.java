package com.nortafen.sdk.ble.advertising.error;

/**
 * Advertising could not be started: no advertiser, or the start was refused.
 */
public class AdvertiseException extends RuntimeException {
}
