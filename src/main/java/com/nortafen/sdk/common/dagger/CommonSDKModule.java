/*
 * Supplies dependency-injection bindings for app version data, device identifiers, a main-thread
 * Handler, a named device-name string, default SharedPreferences and the configured device model,
 * and pulls in WorkManagerModule's bindings as well. Version data flows from the PackageManager
 * into AppVersionInfo. provideDeviceIdentifiers then combines that with ApplicationInfo and a
 * device id that is read from SdkDataStore only when it is asked for.
 */
package com.nortafen.sdk.common.dagger;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.core.content.pm.PackageInfoCompat;

import com.nortafen.sdk.AppVersionInfo;
import com.nortafen.sdk.ApplicationInfo;
import com.nortafen.sdk.Configuration;
import com.nortafen.sdk.common.DeviceIdentifiers;
import com.nortafen.sdk.common.compatibility.model.DeviceModel;
import com.nortafen.sdk.residential.auth.SessionAuthentication;
import com.nortafen.sdk.residential.persistence.SdkDataStore;
import com.nortafen.sdk.support.crypto.KeyBundle;

import dagger.Module;
import dagger.Provides;

import io.reactivex.Maybe;
import io.reactivex.MaybeSource;

import java.util.Arrays;

import javax.inject.Named;
import javax.inject.Provider;

@Module(includes = {WorkManagerModule.class})
public abstract class CommonSDKModule {

    @Provides
    static AppVersionInfo providesAppVersions(Context context) {
        // Both start empty so that a failed package lookup still yields an AppVersionInfo with
        // blank name and code rather than nulls.
        String versionName = "";
        String versionCode = "";

        PackageManager pm = context.getPackageManager();
        // The label is read outside the try block, so the software name is filled in even when the
        // version lookup fails.
        String software = pm.getApplicationLabel(
                context.getApplicationInfo()).toString();

        try {
            PackageInfo packInfo = pm.getPackageInfo(context.getPackageName(), 0);
            // A manifest without a version name gives null here, which is mapped to an empty
            // string.
            versionName = packInfo.versionName != null ? packInfo.versionName : "";
            // PackageInfoCompat reads the long version code on every API level, and it is stored
            // as text; for example, a code of 42 becomes "42".
            versionCode = String.valueOf(PackageInfoCompat.getLongVersionCode(packInfo));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return new AppVersionInfo(software, versionName, versionCode);
    }

    @Provides
    static DeviceIdentifiers provideDeviceIdentifiers(final ApplicationInfo applInfo, final AppVersionInfo versInfo, final SdkDataStore sdkDataStore) {
        // The read from the data store is deferred. Nothing is loaded until the provider's get()
        // is called, and each call repeats the lookup.
        final Provider<String> deviceIdProvider = () -> loadSessionCertificate(sdkDataStore);

        final String packageVersionName = versInfo.getVersionName();
        // A non-null app version from ApplicationInfo wins; otherwise the package version name is
        // used, so null with a package name of "2.4" gives "2.4".
        final String appVersion = applInfo.getAppVersion() == null ? packageVersionName : applInfo.getAppVersion();

        // The final list holds the package version code followed by the literal "-1".
        return new DeviceIdentifiers(appVersion, "3.1.1_snapshot", packageVersionName, Build.VERSION.SDK_INT + "",
                Build.MANUFACTURER, Build.MODEL, deviceIdProvider, versInfo.getName(),
                Arrays.asList(versInfo.getVersionCode(), -1 + ""));
    }

    @Provides
    static Handler provideHandler() {
        // Bound to the main looper, so work posted through this Handler runs on the UI thread.
        return new Handler(Looper.getMainLooper());
    }

    private static String loadSessionCertificate(SdkDataStore sdkDataStore) {
        // blockingGet blocks the calling thread until the stored authentication resolves. It
        // returns null when there is no authentication or no certificate.
        return sdkDataStore.getSessionAuthentication()
                                           .flatMap(authentication -> certificateValue(authentication))
                                           .blockingGet();
    }

    private static MaybeSource<String> certificateValue(SessionAuthentication authentication) throws Exception {
        KeyBundle keyBundle = authentication.certificate();
        // A missing key bundle maps to an empty Maybe rather than an error, which the caller turns
        // into a null device id.
        return keyBundle != null ? Maybe.just(keyBundle.getUuid().toString()) : Maybe.empty();
    }

    // Shared by the @Named annotation below and by injection sites, so that both use the same
    // qualifier text.
    public static final String DEVICE_NAME_QUALIFIER = "deviceName";

    @Named(DEVICE_NAME_QUALIFIER)
    @Provides
    static String providesDeviceName() {
        // Joins three build fields with commas; for example, manufacturer "Acme", model "X1" and
        // product "x1p" give "Acme,X1,x1p".
        return Build.MANUFACTURER + "," + Build.MODEL + "," + Build.PRODUCT;
    }

    @Provides
    static SharedPreferences sharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Provides
    static DeviceModel deviceModel(Configuration configuration) {
        return configuration.getDeviceModel();
    }
}
