// Stand-in for the EZVIZ camera cloud SDK's device Wi-Fi set-up (not served): the callback it reports to.
package com.videogo.wificonfig;

public class APWifiConfig {
    public abstract static class APConfigCallback {
        public abstract void onSuccess();

        public abstract void onInfo(int status, String message);

        public abstract void OnError(int error);

        public abstract void onErrorNew(ConfigWifiErrorEnum error);
    }
}
