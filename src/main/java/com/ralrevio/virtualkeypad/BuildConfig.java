package com.ralrevio.virtualkeypad;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.ralrevio.android.joule";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "appRelease";
    public static final int VERSION_CODE = 220502;
    public static final String VERSION_NAME = "6.42.2";
    public static final String VSAPI_ENDPOINT = "https://vsapi.keypad-cloud.example";
}
