package com.norrador.taxiapp.premtest;

public final class BuildConfig {

    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.norrador.taxiapp.bnl";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "bnl";

    public static final int VERSION_CODE = 290;
    public static final String VERSION_NAME = "2.90";

    public static final String BUILD_ID = "4MyCabFL";

    public static final boolean LOG_MESSAGES = false;
    public static final boolean USE_TEST_SERVER = false;
    public static final boolean PREMIUM_DISABLED = false;
}
