package ir.calritra.android_driver;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "ir.calritra.android_driver";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.7.5";
    public static final int VERSION_CODE = 22;
    public BuildConfig() {}
}
