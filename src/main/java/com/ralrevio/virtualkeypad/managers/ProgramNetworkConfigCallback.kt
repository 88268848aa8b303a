/*
 * Turns the EZ SDK's access-point Wi-Fi setup events into the outcome of a deferred. Success stops
 * the setup and resolves with null. Errors stop it and reject with their code, but only while the
 * deferred is still pending, so it is never settled twice. Info events are only logged.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.logging.Logger
import com.ezviz.sdk.configwifi.EZConfigWifiErrorEnum
import com.ezviz.sdk.configwifi.EZConfigWifiInfoEnum
import com.videogo.openapi.EZGlobalSDK
import com.videogo.wificonfig.APWifiConfig
import com.videogo.wificonfig.ConfigWifiErrorEnum

import org.jdeferred.impl.DeferredObject

class ProgramNetworkConfigCallback(private val d:  DeferredObject<Int, Int, Void>) : APWifiConfig.APConfigCallback() {
  override fun onSuccess() {
    EZGlobalSDK.getInstance().stopAPConfigWifiWithSsid()
    d.resolve(null)
  }

  override fun onErrorNew(error: ConfigWifiErrorEnum?) {
    EZGlobalSDK.getInstance().stopAPConfigWifiWithSsid()
    if (d.isPending) {
      // A null error rejects with a null code.
      d.reject(error?.code)
    }
  }

  override fun onInfo(status: Int, message: String) {
    // Only the platform-connected status is logged; every other status is dropped.
    if (status == EZConfigWifiInfoEnum.CONNECTED_TO_PLATFORM.code) {
      Logger.log(Logger.Level.INFO, "Doorbell_SecureCom", "Connected to Hikvision platform")
    }
  }

  override fun OnError(error: Int) {
    // Not yet being on the target Wi-Fi is ignored, so setup keeps running instead of failing.
    if (error != EZConfigWifiErrorEnum.PHONE_NOT_CONNECTED_TO_TARGET_WIFI.code) {
      EZGlobalSDK.getInstance().stopAPConfigWifiWithSsid()
      if (d.isPending) {
        d.reject(error)
      }
    }
  }

}
