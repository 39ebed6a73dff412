package io.valnevo.smilplayer;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "io.example.player";
    public static final String BUILD_TYPE = "releaseExampleBrand";
    public static final int VERSION_CODE = 127;
    public static final String VERSION_NAME = "6.6.0";
    public static final String CLID = "YOUR_CLIENT_ID";
    public static final String METRICS_KEY = "YOUR_METRICS_KEY";
    public static final String SERVER_URL = "https://api.examplebrand.example/";
    public static final String SERVER_URL_FALLBACK = "https://api-online.examplebrand.example/,https://api-ru.examplebrand.example/";
}
