package com.weldefen.connectline;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;

import com.weldefen.connectline.controller.FrontController;
import com.weldefen.connectline.b.DataStore;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Application subclass that loads AppConfig from a bundled properties file at startup and tracks
 * which BaseActivity is currently in front.
 */
public class ConnectLineApplication extends Application {

	private BaseActivity currentActivity;

	@Override
	public void onCreate() {
		super.onCreate();
        // Set before anything else so the analytics key choice below can depend on whether the
        // build is debuggable.
        AppConfig.debuggable = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        
        AssetManager assetManager = getResources().getAssets();
        try {
            // Only IOException is caught; a missing "f", "g" or "h" entry makes parseDouble or
            // parseInt throw an unchecked exception and ends onCreate.
            InputStream inputStream = assetManager.open("a.properties");
            Properties properties = new Properties();
            properties.load(inputStream);
            inputStream.close();
            AppConfig.protocolDomain = (String) properties.get("a");
            AppConfig.protocolVersion = (String) properties.get("b");
            AppConfig.manufacturer = (String) properties.get("c");
            AppConfig.streamerName = (String) properties.get("d");
            // A missing "i" entry falls back to "unsupported" so platformName is never null once
            // the file has loaded.
            AppConfig.platformName = (String) properties.get("i");
            if (null == AppConfig.platformName) {
            	AppConfig.platformName = "unsupported";
            }
            // Debuggable builds always use the default analytics key instead of the one from the
            // file.
            if (AppConfig.debuggable) {
            	AppConfig.analyticsKey = AppConfig.defaultAnalyticsKey;
            } else {
            	AppConfig.analyticsKey = (String) properties.get("e");
            }
            AppConfig.minimumVersion = Double.parseDouble((String) properties.get("f"));
            AppConfig.variant = Integer.parseInt((String) properties.get("g"));
            AppConfig.defaultTheme = Integer.parseInt((String) properties.get("h"));
            // Exactly one of the two flags is set, chosen by whether variant equals 6, the code
            // of InputSource.PHONE.
            if(AppConfig.variant==InputSource.PHONE.getCode()){
            	AppConfig.phoneVariant=true;
            }else{
            	AppConfig.nonPhoneVariant=true;
            }
        } catch(IOException ioe) {
        	// A missing or unreadable configuration file is ignored
        }
        Context context = getApplicationContext();
        // Creates the controller singleton on the main thread before any activity can ask for it.
        FrontController.getInstance();
        // The data store is first created with the application context; BaseActivity creates it
        // again with its own context.
        DataStore.createInstance(context);
	}
	
	/**
	 * Used by the Application to store a reference to the current activity.
	 * @param currentActivity The current activity
	 */
	public final void setCurrentActivity(BaseActivity currentActivity) {
		this.currentActivity = currentActivity;
	}
	
	/**
	 * Used to clear reference to the current activity, should be called on
	 * destruction of an Activity to prevent memory leaks.
	 */
	public final void clearCurrentActivity() {
		currentActivity = null;
	}
	
	/**
	 * Used by parts of the application to fetch a reference to the current
	 * Activity context.
	 * 
	 * @return Reference to the current Activity
	 */
	public final BaseActivity getCurrentActivity() {
		return currentActivity;
	}

	/**
	 * Send message to an active activity, this can be used
	 * to update the UI based on a change in the input source.
	 * @param id The selected input source id
	 */
	public final void notifyActivity(int id){
		// Messages that arrive while no activity is registered are dropped.
		if(currentActivity!=null){
			currentActivity.setSelectedSource(id);
		}
	}
	
}
