package com.ralmefen.watranschat;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.ralmefen.watranschat";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 2;
    public static final String VERSION_NAME = "1.1.0";
    public static final boolean ALIPAY_USE_SANDBOX = false;
    public static final String API_BASE_URL = "https://api.service.example/api/";
}
