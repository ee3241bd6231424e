package core.config;

/**
 * Build flags of this flavor.
 */
public class AppConfig {
    public static boolean shareEnabled = false;
    public static boolean logFailures = false;
    public static boolean logResponses = false;
    public static boolean logging = false;
    public static boolean debugMode = false;
    public static boolean emailOnly = false;
    public static boolean useSlides = false;
    public static boolean showIntro = false;
    public static boolean showTutorial = false;
    /** Distributed as a plain APK, not through a store. */
    public static boolean isDirectApk = true;
    public static boolean isCafeBazaar = false;
    public static boolean isIAppStore = false;
    public static boolean isIAndroidStore = false;
    public static boolean isMyket = false;
    /** Ads in the player. */
    public static boolean enabled = false;
}
