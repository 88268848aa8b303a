// Stand-in for the EZVIZ camera cloud SDK's listener types (not served).
package com.videogo.openapi;

public class EZOpenSDKListener {
    public enum EZStreamDownloadError { ERROR_NO_STREAM }

    public interface EZStreamDownloadCallback {
        void onSuccess(String file);

        void onError(EZStreamDownloadError error);
    }
}
