/*
 * Shown when another app holds control of the device, offering to continue in demo mode or to take
 * control. Demo mode sets both demo flags and fixed streaming levels, then finishes with result 7.
 * Take control sends the app token and shows a progress bar that a Timer hides after two seconds.
 * Result 8 is passed upward, whether it comes from a back press, which also starts shutdown, or
 * from a child activity.
 */
package com.weldefen.connectline.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weldefen.connectline.BaseActivity;
import com.weldefen.connectline.R;
import com.weldefen.connectline.controller.FrontController;
import com.weldefen.connectline.b.DataStore;
import com.weldefen.connectline.protocol.DeviceInfo;
import com.weldefen.connectline.protocol.FrameCodec;
import com.weldefen.connectline.utilities.AppUtils;

import java.util.Timer;
import java.util.TimerTask;

public class TakeControl extends BaseActivity implements OnClickListener {
	
	/**
	 * Created in onCreate and cancelled in onDestroy; only used to hide the progress bar.
	 */
	private Timer timer;
    ProgressBar progressBar;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the no-connection layout and rewrites its texts below.
        setContentView(R.layout.activity_noconnection);
        progressBar=(ProgressBar)findViewById(R.id.waitprogressBar);
        progressBar.setVisibility(View.GONE);

        Button btnSmall = (Button)findViewById(R.id.btn_small);
        btnSmall.setOnClickListener(this);
        Button btnBig = (Button)findViewById(R.id.btn_big);
        btnBig.setOnClickListener(this);
        TextView txt_line1 = (TextView)findViewById(R.id.txt_line1);
        TextView txt_line2 = (TextView)findViewById(R.id.txt_line2);
		
		// INVISIBLE keeps the line's space in the layout, unlike GONE.
		txt_line1.setVisibility(View.INVISIBLE);
        txt_line2.setText(R.string.GatewayNotAvailable_title);
        btnBig.setText(R.string.GatewayNotAvailable_takeControl);
        btnSmall.setText(R.string.GatewayNotAvailable_continueInDemoMode);

        BluetoothChatActivity.logEvent("OtherAppHasControl", false);
        timer=new Timer();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so getIntent returns the newest one when a SINGLE_TOP launch
		// reuses this instance.
		setIntent(intent);
    }

	@Override
	public final void setSelectedSource(int sourceId) {
		if(sourceId == 110 || sourceId == 11){
			
			AppUtils.startConnectionActivity(this);
        }
	}

    public void onBackPressed(){
    	// When embedded in a parent activity, the result is set on the parent instead.
    	if(getParent() == null)
	    	setResult(8);
	    else{
	    	this.getParent().setResult(8);
	    }
		finish();

        BluetoothChatActivity.startShutdown(this);
	}

	
	public void onClick(View v) {
		
		if(v.getId() == R.id.btn_small){
			DataStore.getInstance().setDemoMode(true);
			SettingsActivity.demoMode=true;
			// Demo mode sets all six streaming levels to a fixed value.
			for(int i=0; i<6; i++)
				FrameCodec.streamingLevels[i]=10;
			setResult(7);
			finish();
		}else if(v.getId() == R.id.btn_big){
            // Set before sending the token and cleared again in onDestroy.
            FrameCodec.isWritingAppToken = true;

            DeviceInfo device = BluetoothChatActivity.getConnectionManager();
			FrontController.sendAppToken(device);
			BluetoothChatActivity.logEvent("TakeControlActivated", false);
			progressBar.setVisibility(View.VISIBLE);

			// hide the progress bar again after the wait time
			TimerTask task = new TimerTask() {
		         @Override
		         public void run() {
		            // TimerTask runs on the timer's background thread, so the view change is
		            // posted to the UI thread.
		            TakeControl.this.runOnUiThread(new Runnable(){
		               public void run() {
		            	   if(progressBar !=null)
		            		   progressBar.setVisibility(View.GONE);
		               }
		            });
		         }
		      };
		      // Runs once after 2000 ms; each press adds another task on the same timer.
		      timer.schedule(task, 2000);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        progressBar.setVisibility(View.GONE);
        FrameCodec.isWritingAppToken = false;
        // Cancelling drops pending tasks so no hide runs after destroy; purge then removes them
        // from the queue.
        timer.cancel();
        timer.purge();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Only result 8 is handled: it is passed to this activity's caller and the activity
        // finishes.
        if (resultCode == 8) {

            setResult(8);
            finish();
        }

    }
 
}
