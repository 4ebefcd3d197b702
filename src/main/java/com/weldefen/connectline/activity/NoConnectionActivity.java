/*
 * Shows the screen used when there is no connection. It has a small button that enters demo mode
 * and a big button that opens the pairing guide. Choosing demo mode sets both demo flags, fixes
 * the streaming levels, reloads the audio sources and returns result 7 to the caller. Pressing
 * back, or getting result 8 back from a child screen, passes result 8 upward and closes this
 * screen.
 */
package com.weldefen.connectline.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.weldefen.connectline.BaseActivity;
import com.weldefen.connectline.R;
import com.weldefen.connectline.b.DataStore;
import com.weldefen.connectline.protocol.FrameCodec;

public class NoConnectionActivity extends BaseActivity implements OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_noconnection);

        Button btn = (Button)findViewById(R.id.btn_small);
        btn.setOnClickListener(this);

		// From here btn holds the big button, so the version check below labels that button; the
		// small button is looked up again afterwards for its own text.
		btn = (Button)findViewById(R.id.btn_big);
		btn.setOnClickListener(this);

		TextView showMsg1 = (TextView)findViewById(R.id.txt_line1);
		TextView showMsg2 = (TextView)findViewById(R.id.txt_line2);
        
		showMsg1.setVisibility(View.VISIBLE);
		showMsg1.setText(R.string.MissingConnection_headlineText);
	
		
		showMsg2.setText(getString(R.string.MissingConnection_bodyText));

		// From API 14 the big button is labelled as a connect action and below that as a pairing
		// how-to; in both cases onClick opens the same guide screen.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			btn.setText(R.string.MissingConnection_connect);
		else
			btn.setText(R.string.MissingConnection_howToPair);		
		btn = (Button)findViewById(R.id.btn_small);
		btn.setText(R.string.MissingConnection_demoMode);
	}


	@Override
	public void onResume(){
		super.onResume();
	}


	@Override
	protected void onStart() {
		super.onStart();		

	}


	protected void onStop(){
		super.onStop();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);		
	}	
	@Override
	public final void setSelectedSource(int id) {
	}

	public void onBackPressed() 
	{
		// Inside a parent activity the result is set on the parent, so result 8 reaches the screen
		// that started the parent and not only the parent itself.
		if(getParent()==null)
			setResult(8);
		else
			getParent().setResult(8);
		finish();
		// Shutdown is started only after this screen has been told to finish, so the shutdown path
		// begins with this screen already on its way out.
		BluetoothChatActivity.startShutdown(this);
	}

	public void onClick(View v) 
	{

		if(v.getId() == R.id.btn_small)
		{
			// Demo mode is kept in two places, the DataStore flag and the static
			// SettingsActivity.demoMode, so both are set here to keep them in step.
			DataStore.getInstance().setDemoMode(true);
			SettingsActivity.demoMode = true;
			// All six streaming levels are set to 0xa, the fixed levels of demo mode.
			for(int i=0; i < 6; i++)
				FrameCodec.streamingLevels[i]=(byte) 0xa;
			// The audio sources are reloaded from the database and their states reset before
			// returning, so the caller starts from freshly loaded sources.
			DataStore.getInstance().loadAudioSourcesFromDb();
			DataStore.getInstance().resetSourceStates();
			setResult(7);
			finish();

		}
		else if(v.getId() == R.id.btn_big)
		{
			BluetoothChatActivity.logEvent("PairingGuideShown",false);
				
			startActivity(new Intent(NoConnectionActivity.this, GuideScreenActivity.class));
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();		
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);	
		if (resultCode == 8) //intended for parent activity						
		{			
			// Result 8 is passed on unchanged and this screen closes, so a stack of screens
			// unwinds one level per result.
			setResult(8);
			finish();			
		}	
	}
}
