package com.pelrotia;

/** The build's identity (Maven has no Gradle BuildConfig): application id, version and build type. */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.pelrotia.auto";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 1705;
    public static final String VERSION_NAME = "1.7.0";
}
