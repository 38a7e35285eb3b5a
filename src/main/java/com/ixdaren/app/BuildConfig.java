package com.ixdaren.app;

/**
 * Build-time constants.
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.ixdaren.app";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 2;
    public static final String VERSION_NAME = "0.4.0";

    /** Default relay server URL. */
    public static final String DEFAULT_RELAY_URL = "wss://relay.example/ws";
}
