package com.weldefen.connectline.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldefen.connectline.BaseActivity;
import com.weldefen.connectline.InputSource;
import com.weldefen.connectline.R;
import com.weldefen.connectline.controller.FrontController;
import com.weldefen.connectline.b.AudioSource;
import com.weldefen.connectline.b.DataStore;
import com.weldefen.connectline.protocol.DeviceInfo;
import com.weldefen.connectline.utilities.AppUtils;

import java.util.ArrayList;

/**
 * Call screen whose buttons follow DataStore.phoneState and send program selects to the device.
 * Back is blocked, so only the buttons close it.
 */
public class IncomingCallActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_incomingcall);

		// Demo mode fakes an active call: it sets phone state 4 and marks only the phone source with
		// state 2.
		if (DataStore.getInstance().isDemoMode()) {
			DataStore.phoneState = 4;
			DataStore.getInstance().resetSourceStates();
			DataStore.getInstance().putSourceState(InputSource.PHONE.getCode(), 2);
		} else {
			// With phone state 0 outside demo mode, the screen closes before any views are wired.
			if (DataStore.phoneState == 0) {
				finish();
				return;
			}
		}

		updateButtons();

		Button btnanswer = (Button) findViewById(R.id.btn_answer);
		Button btndecline = (Button) findViewById(R.id.btn_decline);
		Button btnend = (Button) findViewById(R.id.btn_end);
		ImageView imgSource = (ImageView) findViewById(R.id.img_callSource);
		TextView txtSource = (TextView) findViewById(R.id.txt_callSource);
		btnanswer.setOnClickListener(this);
		btndecline.setOnClickListener(this);
		btnend.setOnClickListener(this);

		if (DataStore.getInstance().isDemoMode()) {
			txtSource.setText(R.string.Device_phone_name);
			imgSource.setBackgroundDrawable(loadCallIcon(1));
		} else {
			ArrayList levelItems = DataStore.getInstance().getAudioSources();
			if (levelItems.size() != 0) {
				// Indexes the audio sources by the phone input code. Its enabled flag picks the
				// landline (1) or mobile label and icon.
				AudioSource phoneSource = (AudioSource) levelItems.get(InputSource.PHONE.getCode());
				if (phoneSource.enabled == 1) {
					txtSource.setText(R.string.Device_phone_name);
				} else
					txtSource.setText(R.string.Device_mobile_name);
				imgSource.setBackgroundDrawable(loadCallIcon(phoneSource.enabled));
			} else {
				txtSource.setText(R.string.Device_mobile_name);
				imgSource.setBackgroundDrawable(loadCallIcon(0));
			}
		}
	}

	private void updateButtons() {
		// Phone states 0, 2 and 6 close the screen. State 1 shows answer and decline, 3 to 5 show
		// only end, and other values leave the buttons as they are.
		switch (DataStore.phoneState) {
		case 0:
		case 2:
		case 6:
			finish();
			break;
		case 1:
			findViewById(R.id.btn_end).setVisibility(View.GONE);
			findViewById(R.id.btn_decline).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_answer).setVisibility(View.VISIBLE);
			break;
		case 3:
		case 4:
		case 5:
			findViewById(R.id.btn_end).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_decline).setVisibility(View.GONE);
			findViewById(R.id.btn_answer).setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	/**
	 * Load call icon depending on caller type and app theme
	 */
	private Drawable loadCallIcon(int source) {
		Drawable image;
		switch (DataStore.appTheme) {
		case 0:
		// Unknown themes fall back to the theme 0 icons, so image is always assigned.
		default:
			if (source == 1) {
				image = getResources().getDrawable(R.drawable.black_icon_carousel_landline);
			} else {
				image = getResources().getDrawable(R.drawable.black_icon_carousel_cell);
			}

			break;
		case 1:
			if (source == 1) {
				image = getResources().getDrawable(R.drawable.white_icon_carousel_landline);
			} else {
				image = getResources().getDrawable(R.drawable.white_icon_carousel_cell);
			}
			break;
		case 2:
			if (source == 1) {
				image = getResources().getDrawable(R.drawable.black_hc_icon_carousel_landline);
			} else {
				image = getResources().getDrawable(R.drawable.black_hc_icon_carousel_cell);
			}
			break;
		case 3:
			if (source == 1) {
				image = getResources().getDrawable(R.drawable.white_hc_icon_carousel_landline);
			} else {
				image = getResources().getDrawable(R.drawable.white_hc_icon_carousel_cell);
			}
			break;
		}
		image.setAlpha(255);
		return image;
	}

	@Override
	public void onClick(View v) {
		
		DeviceInfo connectionManager = BluetoothChatActivity.getConnectionManager();
		
		if (v.getId() == R.id.btn_decline) {
			// Program select codes: 1 declines, 0 answers, 2 ends the call.
			FrontController.sendProgramSelect(1, connectionManager);
			finish();
        } else if (v.getId() == R.id.btn_answer) {
			findViewById(R.id.btn_end).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_decline).setVisibility(View.GONE);
			findViewById(R.id.btn_answer).setVisibility(View.GONE);
			
			FrontController.sendProgramSelect(0, connectionManager);
			
        } else if(v.getId() == R.id.btn_end){
			FrontController.sendProgramSelect(2, connectionManager);	
			
			// Ending clears every source state and sets the phone to 0, so the rest of the app no
			// longer sees a call.
			DataStore.getInstance().resetSourceStates();
			DataStore.getInstance().putSourceState(InputSource.PHONE.getCode(), 0);
			finish();
        }

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		this.setIntent(intent);
		// A new intent re-reads phoneState, so a running screen follows call state changes, for
		// example ringing to active.
		updateButtons();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (DataStore.getInstance().isDemoMode()) {
			// Resets the fake demo phone state so a later launch does not treat it as a real call.
			DataStore.phoneState = 0;
		}
	}
	
	@Override
	public final void setSelectedSource(int s) {
		
		switch(s){
		case 11:
		case 110:
			AppUtils.startConnectionActivity(this);
			break;
		default:
			break;
			
		}
	}

	@Override
	public void onBackPressed() {
		// Dont allow user to back off
	}
}
