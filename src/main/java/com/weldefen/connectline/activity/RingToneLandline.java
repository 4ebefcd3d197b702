/*
 * Lets the user pick the default or the alternate ring tone for landline calls from a radio group.
 * The choice is kept in AppSettings.alternateLandlineRingTone. When the app is not in demo mode,
 * the choice is also mirrored into bit 15 of FrameCodec.dispenserSettings and sent at once through
 * FrontController. Done closes with RESULT_CANCELED, while back and the back key close with
 * RESULT_OK and a slide animation. Source ids 110 and 11 redirect to the connection screen.
 */
package com.weldefen.connectline.activity;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.weldefen.connectline.BaseActivity;
import com.weldefen.connectline.R;
import com.weldefen.connectline.controller.FrontController;
import com.weldefen.connectline.b.AppSettings;
import com.weldefen.connectline.b.DataStore;
import com.weldefen.connectline.protocol.DeviceInfo;
import com.weldefen.connectline.protocol.FrameCodec;
import com.weldefen.connectline.utilities.AppUtils;

public class RingToneLandline extends BaseActivity implements OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ring_tone_landline);

		Button btn = (Button)findViewById(R.id.btn_done);		
		btn.setOnClickListener(this);
		LinearLayout backButton = (LinearLayout) findViewById(R.id.btn_back);
		backButton.setOnClickListener(this);
		TextView showMsg = (TextView)findViewById(R.id.txt_setting_title);
		showMsg.setText(getString(R.string.GatewaySettings_ringToneLandLine_title));

		AppSettings appSettings = DataStore.getInstance().getSettings();
		RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radio_land);
		 // Dividers are only set on API 11 and later, where setShowDividers exists; the check is
		 // for anything above GINGERBREAD_MR1, which is API 10.
		 if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD_MR1)
		  radioGroup.setShowDividers(RadioGroup.SHOW_DIVIDER_MIDDLE|RadioGroup.SHOW_DIVIDER_END); 
		// The initial selection comes from the saved setting and is applied before the change
		// listener is registered, so opening the screen sends nothing.
		if(!appSettings.alternateLandlineRingTone)			
			radioGroup.check(R.id.land_rad_btn1);
		else
			radioGroup.check(R.id.land_rad_btn2);

		radioGroup.setOnCheckedChangeListener(new android.widget.RadioGroup.OnCheckedChangeListener() 
		{ 
			@Override 
			public final void onCheckedChanged(RadioGroup group, int checkedId) { 
             
				switch(checkedId) 
				{
				case R.id.land_rad_btn1:
					DataStore.getInstance().getSettings().alternateLandlineRingTone = false;
					// In demo mode the change stays in the app settings only; no frame bit is
					// touched and no send happens.
					if(!DataStore.getInstance().isDemoMode())
					{
						// Bit 15 of the dispenser settings mirrors the landline tone; clearing it
						// selects the default, and the settings are sent right away over the
						// connection from BluetoothChatActivity.
						FrameCodec.setBit(FrameCodec.dispenserSettings, 15, false);  
						DeviceInfo connectionManager = BluetoothChatActivity.getConnectionManager();							
						FrontController.getInstance().sendSettings(connectionManager);								
					}
					break;
				case R.id.land_rad_btn2:
					DataStore.getInstance().getSettings().alternateLandlineRingTone = true;
					if(!DataStore.getInstance().isDemoMode())
					{
						// Bit 15 is set for the alternate tone; each tap on a different button
						// causes one send.
						FrameCodec.setBit(FrameCodec.dispenserSettings, 15, true);
						DeviceInfo connectionManager = BluetoothChatActivity.getConnectionManager();							
						FrontController.getInstance().sendSettings(connectionManager);								
					}
					break;
				default:
					break;
				}
			} 
		}); 

	}
	public void onClick(View v) 
	{

		switch (v.getId()) 
		{
		case R.id.btn_done:			
			// RESULT_CANCELED makes the settings screen close as well; back returns RESULT_OK and
			// keeps it open.
			setResult(RESULT_CANCELED);	
			finish();
			break;
		case R.id.btn_back:
			setResult(RESULT_OK);	
			finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			break;

		}

	}	
	@Override
	public final void setSelectedSource(int id){

		// Ids 110 and 11 lead to the connection screen the same way; other ids do nothing here.
		switch(id)
		{

		case 110:

			AppUtils.startConnectionActivity(this);	
			break;

		case 11:

			AppUtils.startConnectionActivity(this);	
			break;

		}
	}
	public void onBackPressed() 
	{
		// The back key returns RESULT_OK like the back button, so the settings screen that started
		// this one stays open.
		setResult(RESULT_OK);	
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}	
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onPause() {
		super.onPause();		
	}

}
