package site.renroren.android;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "site.renroren.android.direct";
    public static final String BUILD_TYPE = "direct";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "0.1.0";
}
