package com.dorrevio.mes;

public final class BuildConfig {

    public static final int VERSION_CODE = 2;
    public static final String VERSION_NAME = "0.1.1";

    public static final String BUILD_TYPE = "debug";
    public static final String APPLICATION_ID = "com.dorrevio.mes.validation";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
