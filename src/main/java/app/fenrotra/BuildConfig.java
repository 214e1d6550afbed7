package app.fenrotra;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 4;
    public static final String VERSION_NAME = "1.3";
    public static final String CFG_FEED = "";
    public static final String CFG_SWISH = "";
    public static final String CFG_VIPPS = "";
    public static final String CFG_STARTER = "";
    public static final String CFG_HOSTS = "";
}
