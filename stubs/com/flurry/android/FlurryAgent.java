/*
 * Stand-in for the Flurry analytics SDK, which no registry serves. It sends nothing anywhere:
 * it only writes sessions and events to android.util.Log.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * The static calls the app makes on FlurryAgent.
 */
public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    /**
     * Ignored here, unlike Flurry, which switches its own logging.
     */
    public static void setLogEnabled(boolean enabled) {
    }

    public static void setUseHttps(boolean useHttps) {
    }

    public static void onStartSession(Context context, String apiKey) {
        Log.d(TAG, "session start: " + context);
    }

    public static void onEndSession(Context context) {
        Log.d(TAG, "session end: " + context);
    }

    /**
     * Logs every event.
     */
    public static void logEvent(String eventName, Map<String, String> parameters) {
        Log.d(TAG, "event " + eventName + " " + parameters);
    }
}
