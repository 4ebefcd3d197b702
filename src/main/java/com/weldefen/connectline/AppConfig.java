package com.weldefen.connectline;

/**
 * Global settings filled in once by ConnectLineApplication.onCreate and read as static fields
 * everywhere else.
 */
public final class AppConfig
{
	public static String protocolDomain;
	public static String protocolVersion;
	public static String manufacturer;
	public static String streamerName;
	public static String platformName;
	
	public static String analyticsKey;
	/**
	 * Used as the analytics key only in debuggable builds.
	 */
	public static String defaultAnalyticsKey = "YOUR_FLURRY_API_KEY";

	public static double minimumVersion;

	public static boolean debuggable;
	
    public static int variant;
    
    public static int defaultTheme;
    
    /**
     * Set only when variant is 6; see nonPhoneVariant.
     */
    public static boolean phoneVariant= false; // Set true for the phone variant.
    
    /**
     * Set for every variant other than 6, so exactly one of the two flags is true after startup.
     */
    public static boolean nonPhoneVariant = false; // Set true for the non-phone variant.
    
    public static boolean backDirEnabled;
    
    public static int shortIntervalSeconds = 15;
    public static int mediumIntervalSeconds = 30;
    public static int longIntervalSeconds = 45;
}
