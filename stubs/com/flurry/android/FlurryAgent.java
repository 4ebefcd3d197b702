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

    /**
     * True between onStartSession and onEndSession.
     */
    static boolean sessionOpen = false;

    private FlurryAgent() {
    }

    public static void setLogEnabled(boolean enabled) {
    }

    public static void setUseHttps(boolean useHttps) {
    }

    public static void onStartSession(Context context, String apiKey) {
        sessionOpen = true;
        Log.d(TAG, "session start: " + context);
    }

    public static void onEndSession(Context context) {
        sessionOpen = false;
        Log.d(TAG, "session end: " + context);
    }

    /**
     * Logs every event, marked with whether a session is open.
     */
    public static void logEvent(String eventName, Map<String, String> parameters) {
        Log.d(TAG, "event " + eventName + " " + parameters + (sessionOpen ? "" : " (no session)"));
    }
}
