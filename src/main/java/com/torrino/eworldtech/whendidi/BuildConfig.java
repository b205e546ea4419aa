package com.torrino.eworldtech.whendidi;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.torrino.eworldtech.whendidilite";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "lite";
    public static final int VERSION_CODE = 139;
    public static final String VERSION_NAME = "3.8.3";
}
