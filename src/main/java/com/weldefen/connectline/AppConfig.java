package com.weldefen.connectline;

/**
 * Global settings filled in once by ConnectLineApplication.onCreate and read as static fields
 * everywhere else.
 */
public final class AppConfig
{
	public static String productName;
	public static String vendorName;
	public static String supportEmail;
	public static String supportUrl;
	public static String platformName;
	
	public static String analyticsKey;
	/**
	 * Used as the analytics key only in debuggable builds.
	 */
	public static String defaultAnalyticsKey = "YOUR_FLURRY_API_KEY";

	public static double scaleFactor;

	public static boolean debuggable;
	
    public static int sourceId;
    
    public static int retryCount;
    
    /**
     * Set only when sourceId is 6; see nonPhoneActive.
     */
    public static boolean phoneActive= false; // Set true if phone is active.
    
    /**
     * Set for every sourceId other than 6, so exactly one of the two flags is true after startup.
     */
    public static boolean nonPhoneActive = false; // Set true if non-phone is active.
    
    public static boolean featureEnabled;
    
    public static int shortIntervalSeconds = 15;
    public static int mediumIntervalSeconds = 30;
    public static int longIntervalSeconds = 45;
}
