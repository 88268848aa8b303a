/*
 * Starts the EZ SDK's access-point Wi-Fi setup, which hands the doorbell the network credentials
 * and reports progress through the given callback.
 */
package com.ralrevio.virtualkeypad.managers

import com.videogo.openapi.EZGlobalSDK
import com.videogo.wificonfig.APWifiConfig

fun programNetworkWork(
    ssid: String,
    password: String,
    serialNum: String,
    verifyCode: String,
    mConfigCallback: APWifiConfig.APConfigCallback
) {
  val ezApp = EZGlobalSDK.getInstance()
  ezApp.startAPConfigWifiWithSsid(ssid, password, serialNum, verifyCode, "HAP_$serialNum", "AP$verifyCode", true, mConfigCallback)
}
