package com.weldefen.connectline;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;

import com.flurry.android.FlurryAgent;
import com.weldefen.connectline.b.DataStore;

/**
 * A base class for activities specific to the ConnectLine application
 */
public abstract class BaseActivity extends FragmentActivity
{
    /**
     * Standard callback for the onCreate method of an Activity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Registers this activity as current as soon as it is created, before any callbacks can
        // reach it.
        super.onCreate(savedInstanceState);
        ConnectLineApplication app = (ConnectLineApplication) getApplicationContext();
        app.setCurrentActivity(this);        
        // getInstance runs before createInstance, so any instance already created stays visible at
        // this point.
        DataStore.getInstance();
        DataStore.createInstance(this);
    }
    
	@Override
	protected void onStart(){
		super.onStart();
		//Disable Flurry logging
		FlurryAgent.setLogEnabled(false);
		//Enable HTTPS
		FlurryAgent.setUseHttps(true);
		// Every start opens a session with the key chosen at startup; onStop closes it.
		FlurryAgent.onStartSession(this, AppConfig.analyticsKey);
	}
	
	@Override
	protected void onStop(){
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
    
    /**
     * Standard callback for the onDestroy method of an Activity
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        ConnectLineApplication app = (ConnectLineApplication) getApplicationContext();
        // Only clears the reference when it still points at this activity, so a newer activity
        // that registered first is not dropped.
        if (app.getCurrentActivity() == this)
        {
            app.clearCurrentActivity();
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        ConnectLineApplication app = (ConnectLineApplication) getApplicationContext();
        // Registers again on resume because another activity may have replaced the reference while
        // this one was paused.
        app.setCurrentActivity(this);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause()
    {
        super.onPause();
    }

    /**
     * Recreates the activity; before API 11 the activity is finished and started again instead.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void recreate()
    {
        // API levels above 10 have a platform recreate; older ones finish and relaunch with the
        // same intent.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
        {
            super.recreate();
        } else {
            finish();
            startActivity(getIntent());
        }
    }
    
    /**
     * Method used to restart the activity by creating a new instance of it and display that instead.
     */
    public final void restart()
    {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
        {
            // Posted at the front of the queue so the recreate runs ahead of any pending messages,
            // not from inside the current callback.
            new Handler().postAtFrontOfQueue(new Runnable() {
                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                @Override
                public final void run() {
                    recreate();
                }
            } );
        } else {
            finish();
            startActivity(getIntent());
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        ConnectLineApplication app = (ConnectLineApplication) getApplicationContext();
        // A result returning from another activity makes this one current again.
        app.setCurrentActivity(this);
    }
    
    /**
     * Called through ConnectLineApplication.notifyActivity with the selected input source code.
     */
    public abstract void setSelectedSource(int Src);
}
