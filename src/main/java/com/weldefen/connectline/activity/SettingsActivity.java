/*
 * Builds the main settings list from a string array, a matching array of row ids and an icon set
 * chosen by theme, and sends each row tap to a subscreen or to a reset dialog. Subscreens started
 * with request code 3 or 4 report back through onActivityResult, which closes this screen or
 * restarts it after a theme change. resetSettings clears programs and source labels and stores the
 * default theme. It then sets the dispenser bytes by connection state: fixed bytes plus the
 * connection screen when there is no connection or its state is not 3, stored defaults when
 * connected outside demo mode, and leaving demo mode when connected in demo mode. The static
 * demoMode flag is also written by NoConnectionActivity.
 */
package com.weldefen.connectline.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.weldefen.connectline.AppConfig;
import com.weldefen.connectline.BaseActivity;
import com.weldefen.connectline.R;
import com.weldefen.connectline.controller.FrontController;
import com.weldefen.connectline.b.AudioSource;
import com.weldefen.connectline.b.DataStore;
import com.weldefen.connectline.myprograms.MyProgramsActivity;
import com.weldefen.connectline.protocol.DeviceInfo;
import com.weldefen.connectline.protocol.FrameCodec;
import com.weldefen.connectline.utilities.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends BaseActivity implements OnItemClickListener 
{

	private String[] settingsTitles;
	private SettingsAdapter adapter = null;
	/**
	 * Public and static, starting as true; NoConnectionActivity sets it when demo mode is chosen,
	 * and resetSettings sets it true or false depending on the connection.
	 */
	public static boolean demoMode = true;
	private AlertDialog resetDialog;

	/**
	 * Points to one of the four icon arrays, chosen in onCreate by DataStore.appTheme; it is only
	 * assigned for theme values 0 to 3.
	 */
	private int[] iconIds;
	/**
	 * Index i here matches the i-th title in all_settings_items, the i-th icon in each icon array
	 * and rowFlags[i]. All of these arrays have eight entries, so a row added or moved must change
	 * every one of them in the same order.
	 */
	private int[] rowIds = {
			R.id.row_myProgram,
			R.id.row_externalDeviceVol,
			R.id.row_nameStreamingSources,
			R.id.row_streConLine,
			R.id.row_appTheme,
			R.id.row_aboutConnectLine,			
			R.id.row_resetApp,
			R.id.row_demoMode};
	private int[] blackIconIds = 
		{
			R.drawable.black_icon_program_standardprogram,
			R.drawable.black_icon_settings_devicesvolume,
			R.drawable.black_icon_settings_edit,
			R.drawable.black_icon_settings_streamer,
			R.drawable.black_icon_settings_theme,
			R.drawable.black_icon_settings_info,			
			R.drawable.black_icon_settings_resetapp,
			R.drawable.black_icon_settings_demomode
			};
	private int[] whiteIconIds =
		{
			R.drawable.white_icon_program_standardprogram,
			R.drawable.white_icon_settings_devicesvolume,
			R.drawable.white_icon_settings_edit,
			R.drawable.white_icon_settings_streamer,
			R.drawable.white_icon_settings_theme,
			R.drawable.white_icon_settings_info,			
			R.drawable.white_icon_settings_resetapp,
			R.drawable.white_icon_settings_demomode
			};
	private int[] blackHcIconIds = 
		{
		 R.drawable.black_hc_icon_program_standardprogram, 
		 R.drawable.black_hc_icon_settings_devicesvolume,
		 R.drawable.black_hc_icon_settings_edit,
		 R.drawable.black_hc_icon_settings_streamer,
		 R.drawable.black_hc_icon_settings_theme,		
		 R.drawable.black_hc_icon_settings_info,		
		 R.drawable.black_hc_icon_settings_resetapp,
		 R.drawable.black_hc_icon_settings_demomode
		};
	private int[] whiteHcIconIds =
		{
		 R.drawable.white_hc_icon_program_standardprogram, 
		 R.drawable.white_hc_icon_settings_devicesvolume,
		 R.drawable.white_hc_icon_settings_edit,
		 R.drawable.white_hc_icon_settings_streamer,
		 R.drawable.white_hc_icon_settings_theme,		
		 R.drawable.white_hc_icon_settings_info,		
		 R.drawable.white_hc_icon_settings_resetapp,
		 R.drawable.white_hc_icon_settings_demomode
		 };
	/**
	 * Only the last entry, the demo mode row, is true; the flag is handed to each SettingsItem as
	 * it is built.
	 */
	private boolean[] rowFlags = {false,false,false,false,false,false,false,true};
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		LinearLayout backButton = (LinearLayout) findViewById(R.id.btn_back);
		backButton.setVisibility(View.INVISIBLE);
		
		  // Theme values map to icon sets: 0 black, 1 white, 2 black high-contrast, 3 white
		  // high-contrast.
		  switch (DataStore.appTheme)
		  {
		  case 0:
			  iconIds = blackIconIds;
			  break;
		  case 1:
			  iconIds = whiteIconIds;
			  break;
		  case 2:
			  iconIds = blackHcIconIds;
			  break;
		  case 3:
			  iconIds = whiteHcIconIds;
			  break;
		  }

		settingsTitles = getResources().getStringArray(R.array.all_settings_items);
		List<SettingsItem> items = new ArrayList<SettingsItem>();
		// The loop runs over the titles, and each index also reads the eight-entry id, icon and
		// flag arrays, so the string array must not hold more than eight items.
		for(int i=0; i<settingsTitles.length;i++)
		{
			items.add(new SettingsItem(iconIds[i], rowIds[i], settingsTitles[i],rowFlags[i]));
		}

		//populate ListView
		ListView list = (ListView) findViewById(R.id.listSettings);		
		adapter = new SettingsAdapter(this, items);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);

		Button btn = (Button)findViewById(R.id.btn_done);
		btn.setOnClickListener(new OnClickListener() 
		{
			@Override
			public final void onClick(View v) {					
				finish();
			}			
		});
	}

	//************* implements interface OnItemClickListener ********//
	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) 
	{
		TextView text = (TextView)view.findViewById(R.id.txt_settting_item);
		// The row is found from the Integer tag on the item's text view, not from its position, so
		// the adapter must tag each row with its row id.
		int rowId = (Integer) text.getTag();		
		if(rowId==R.id.row_myProgram) 
		{			
			Intent intent = new Intent(SettingsActivity.this,MyProgramsActivity.class);			
			// Request code 3 is for subscreens whose RESULT_CANCELED closes this screen too; 4 is the
			// theme screen.
			startActivityForResult(intent, 3);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		}		
		else if(rowId==R.id.row_externalDeviceVol)
		{
			Intent intent = new Intent(SettingsActivity.this,ExternalDeviceVolActivity.class);
			startActivityForResult(intent, 3);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		}
		else if(rowId==R.id.row_nameStreamingSources)
		{
			Intent intent = new Intent(SettingsActivity.this,StreamingSourcesActivity.class);
			startActivityForResult(intent, 3);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		}
		else if(rowId==R.id.row_streConLine)
		{
			Intent intent = new Intent(SettingsActivity.this,GatewaySettingsActivity.class);
			startActivityForResult(intent, 3);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		}
		else if(rowId==R.id.row_appTheme)
		{
			// The theme screen uses request code 4, so its result goes to the theme branch of
			// onActivityResult.
			Intent intent = new Intent(SettingsActivity.this,AppThemeActivity.class);
			startActivityForResult(intent, 4);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

			BluetoothChatActivity.logEvent("ConfigureAppearance",false);
		}		
		else if(rowId==R.id.row_aboutConnectLine)
		{
			Intent intent = new Intent(SettingsActivity.this,AboutActivity.class);	
			startActivityForResult(intent, 3);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		}		
		else if(rowId==R.id.row_resetApp)
		{
			AlertDialog.Builder builder ;
			if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD_MR1)
			{
				// From API 11 the dialog uses the style held in DataStore.dialogStyle; older
				// versions fall back to the default look.
				builder = new AlertDialog.Builder(SettingsActivity.this,DataStore.dialogStyle);
			}
			else
			{
				builder = new AlertDialog.Builder(SettingsActivity.this);
			}			
			builder.setMessage(getString(R.string.Settings_actionSheet_title))
			.setCancelable(true)
			.setPositiveButton(R.string.Settings_actionSheet_reset,
					new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int id) 
				{
					// The reset runs first because it may set themeChanged, and the check below
					// reads it after the dialog is closed.
					resetSettings();													
					dialog.cancel();
					// themeChanged 1 means the theme changed, so the activity restarts to apply it.
					if(DataStore.themeChanged == 1)
						restart();	
				}
			})
			.setNegativeButton(R.string.Settings_actionSheet_cancel,new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int id) 
				{
					dialog.cancel();
				}
			});
			resetDialog = builder.create();
			resetDialog.show();
		}
	}	

	@Override
	protected void onStart() {
		super.onStart();
		
	}
	@Override
	protected void onResume() {
		super.onResume();
		// The list is invalidated on every resume, so rows are redrawn from their items when the
		// user returns from a subscreen.
		adapter.notifyDataSetInvalidated();
	}
	@Override
	public void onStop() {
		super.onStop();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		settingsTitles = null;
		adapter = null;
		
		// A dialog still showing when its activity is destroyed would leak its window, so it is
		// dismissed before the reference is dropped.
		if(resetDialog !=null){
			if(resetDialog.isShowing())
				resetDialog.dismiss();
			resetDialog = null;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 8) //intended for parent activity						
			finish();
		else if(requestCode==3 && resultCode==RESULT_CANCELED)
			finish();
		else if(requestCode==4)
		{
			// After the theme screen, RESULT_CANCELED closes this screen; any other result restarts
			// only when the theme changed.
			if(resultCode==RESULT_CANCELED)
				finish();
			else if(DataStore.themeChanged == 1)
				restart();
		}
		else if(requestCode==5)
		{
			// For request code 5, only RESULT_OK together with a changed theme restarts the
			// screen; other results are ignored.
			if(resultCode == RESULT_OK && DataStore.themeChanged == 1)
				restart();	
		}
		else if(requestCode == 5)
		{
			setResult(RESULT_CANCELED);
			finish();
			
		}
		
	}
	@Override
  	public final void setSelectedSource(int id){		
  		
  		// Ids 110 and 11 both open the connection screen; any other id does nothing.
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
	/**
	 * Clears programs and source labels, restores the theme from AppConfig.defaultTheme, then brings
	 * the dispenser settings back to defaults based on the connection state.
	 */
	public final void resetSettings()
	{
		BluetoothChatActivity.logEvent("AppReset",false);		
	
		DataStore.getInstance().clearPrograms();
		ArrayList<AudioSource> audioLabels = DataStore.getInstance().getAudioSources();
	
		// Every label is emptied in memory first, and the whole list is then saved in one call
		// below.
		for(int i=0; i<audioLabels.size();i++)
		{
			audioLabels.get(i).label = "";
		}	
		
		// Labels are saved under a device address; in demo mode a fixed placeholder address is
		// used instead of BluetoothChatActivity.deviceAddress.
		String deviceAddr = (DataStore.getInstance().isDemoMode())?"dd:dd:dd:dd:dd:dd":BluetoothChatActivity.deviceAddress;
		DataStore.getInstance().saveAudioSourceLabels(deviceAddr);
	
		// The theme is written only when it differs from the default, so themeChanged becomes 1
		// only then, and the dialog restarts the screen only in that case.
		if(DataStore.appTheme != AppConfig.defaultTheme){
			DataStore.appTheme = AppConfig.defaultTheme;
			DataStore.themeChanged = 1;
			// The theme is also written to the MyPreferences preferences file, so the restored
			// value is still there the next time the app starts.
			SharedPreferences pref = this.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
			Editor editor = pref.edit();
			editor.putInt("appTheme", DataStore.appTheme);
			editor.commit();		
		}
	
		DeviceInfo connectionManager = BluetoothChatActivity.getConnectionManager();
  		// Exactly one of the three branches below runs: no connection manager, a state other than
  		// 3, or state 3.
  		if(connectionManager == null)
		{
			demoMode = true;
			// themeChanged is put back to 0 because the connection screen opens instead, so the
			// dialog does not also restart this screen. Example: theme 1 with default 0 gives
			// themeChanged 1 at first, then 0 here.
			DataStore.themeChanged = 0;
			FrameCodec.dispenserSettings[0] = (byte) 0xF6;
			FrameCodec.dispenserSettings[1] = (byte) 0x50;
			FrameCodec.dispenserSettings[2] = (byte) 0x03;
			FrameCodec.dispenserSettings[3] = (byte) 0x00;	
			AppUtils.startConnectionActivity(this);
		}
  		else if(connectionManager.getState() != 3)  		
		{
  			demoMode = true;
  			DataStore.themeChanged = 0;
  			FrameCodec.dispenserSettings[0] = (byte) 0xF6;
  			FrameCodec.dispenserSettings[1] = (byte) 0x50;
  			FrameCodec.dispenserSettings[2] = (byte) 0x03;
  			FrameCodec.dispenserSettings[3] = (byte) 0x00;	
  			AppUtils.startConnectionActivity(this);			
		}
		else if(connectionManager.getState() == 3)  		
		{	
  			if(!DataStore.getInstance().isDemoMode()){  			
	
  				SharedPreferences pref = this.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
  				// Each stored default falls back to 0. All four being 0 is taken to mean defaults
  				// were never saved, and then nothing is restored.
  				int defaultByte0 = pref.getInt("defaultDispenserSettings_byte0", 0);
  				int defaultByte1 = pref.getInt("defaultDispenserSettings_byte1", 0);
  				int defaultByte2 = pref.getInt("defaultDispenserSettings_byte2", 0);
  				int defaultByte3 = pref.getInt("defaultDispenserSettings_byte3", 0);
				
  				// restore the stored defaults when they differ from the current settings and were ever saved
  				if(((defaultByte0>>1 != FrameCodec.dispenserSettings[0]>>1) ||
  					defaultByte1 != FrameCodec.dispenserSettings[1] ||
  					defaultByte2 != FrameCodec.dispenserSettings[2] ||
  					defaultByte3 != FrameCodec.dispenserSettings[3]) && !(defaultByte0==0 && defaultByte1==0 && defaultByte2==0 && defaultByte3==0))
  				{	
  					FrameCodec.dispenserSettings[0] = (byte) defaultByte0;
  					FrameCodec.dispenserSettings[1] = (byte) defaultByte1;
  					FrameCodec.dispenserSettings[2] = (byte) defaultByte2;
  					FrameCodec.dispenserSettings[3] = (byte) defaultByte3;
				      // Bit 0 of the restored settings is always cleared before they are sent.
				      FrameCodec.setBit(FrameCodec.dispenserSettings, 0, false);
					FrontController.sendSettings(connectionManager);
  				}
  			}
  			else
  			{
	  			// When connected while in demo mode, the fixed bytes are loaded, demo mode is
	  			// turned off in both flags, the connection is refreshed through
	  			// BluetoothChatActivity.instance, and the list is redrawn so its rows follow the
	  			// new mode.
	  			FrameCodec.dispenserSettings[0] = (byte) 0xF6;
				FrameCodec.dispenserSettings[1] = (byte) 0x50;
				FrameCodec.dispenserSettings[2] = (byte) 0x03;
				FrameCodec.dispenserSettings[3] = (byte) 0x00;
				FrameCodec.isBTPairedSuccess = true;
  				DataStore.getInstance().setDemoMode(false);
  				demoMode = false;
				FrameCodec.isBTPairedSuccess = true;
  				BluetoothChatActivity.instance.refreshConnection();
  				adapter.notifyDataSetChanged();
  				
  			}  			
  			// Programs cleared at the start of the reset are reloaded only when the state is 3, in
  			// both the demo and the non-demo case.
  			DataStore.getInstance().loadPrograms();	
		}
	}

}
