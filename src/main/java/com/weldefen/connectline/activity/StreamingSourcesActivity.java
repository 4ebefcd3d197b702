/*
 * Lists the streaming audio sources held in DataStore so their labels can be edited, with icons
 * that match the app theme. onCreate gives each source the theme icon at its position and shows
 * the enabled ones plus the music player and t-coil positions. renameSource changes labels in the
 * shared store list. saveLabels, called on done, the back button and system back, stores them
 * under the device address or a fixed demo address. Done returns RESULT_CANCELED, while both back
 * paths return RESULT_OK and slide out.
 */
package com.weldefen.connectline.activity;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.weldefen.connectline.BaseActivity;
import com.weldefen.connectline.InputSource;
import com.weldefen.connectline.R;
import com.weldefen.connectline.b.AudioSource;
import com.weldefen.connectline.b.DataStore;
import com.weldefen.connectline.utilities.AppUtils;

import java.util.ArrayList;
import java.util.Iterator;

public class StreamingSourcesActivity extends BaseActivity implements OnClickListener {

	private ArrayList sources;
	/**
	 * Set in onCreate from DataStore.appTheme; any theme value other than 0 to 3 leaves it null.
	 */
	public int[] iconSet;

	/**
	 * The four icon arrays each hold seven icons in the same order, and index i must match the
	 * source at list position i.
	 */
	public final int[] blackIcons = {
			R.drawable.black_icon_edit_tv_small,
			R.drawable.black_icon_edit_microphone_small,
			R.drawable.black_icon_edit_music_small,
			R.drawable.black_icon_edit_fm_small,
			R.drawable.black_icon_edit_t_coil_small,
			R.drawable.black_icon_edit_jack_small,
			R.drawable.black_icon_edit_landline_small
	};

	public final int[] whiteIcons = {
			R.drawable.white_icon_edit_tv_small,
			R.drawable.white_icon_edit_microphone_small,
			R.drawable.white_icon_edit_music_small,
			R.drawable.white_icon_edit_fm_small,
			R.drawable.white_icon_edit_t_coil_small,
			R.drawable.white_icon_edit_jack_small,
			R.drawable.white_icon_edit_landline_small
	};

	public final int[] blackHcIcons = {
			R.drawable.black_hc_icon_edit_tv_mall,
			R.drawable.black_hc_icon_edit_microphone_small,
			R.drawable.black_hc_icon_edit_music_small,
			R.drawable.black_hc_icon_edit_fm_small,
			R.drawable.black_hc_icon_edit_t_coil_small,
			R.drawable.black_hc_icon_edit_jack_small,
			R.drawable.black_hc_icon_edit_landline_small
	};

	public final int[] whiteHcIcons = {
			R.drawable.white_hc_icon_edit_tv_small,
			R.drawable.white_hc_icon_edit_microphone_small,
			R.drawable.white_hc_icon_edit_music_small,
			R.drawable.white_hc_icon_edit_fm_small,
			R.drawable.white_hc_icon_edit_t_coil_small,
			R.drawable.white_hc_icon_edit_jack_small,
			R.drawable.white_hc_icon_edit_landline_small
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_streamingsources);

		Button doneButton = (Button) findViewById(R.id.btn_done);
		doneButton.setOnClickListener(this);
		LinearLayout backButton=(LinearLayout)findViewById(R.id.btn_back);
		backButton.setOnClickListener(this);

		TextView titleText=(TextView)findViewById(R.id.txt_setting_title);
		titleText.setText(getString(R.string.Settings_nameStreamingSources));

		ListView listSources = (ListView) findViewById(R.id.listSources);

		// Themes 0 to 3 map to black, white, black high-contrast and white high-contrast icons.
		switch(DataStore.appTheme){
		case 0: iconSet=blackIcons;
		break;
		case 1: iconSet=whiteIcons;
		break;
		case 2: iconSet=blackHcIcons;
		break;
		case 3: iconSet=whiteHcIcons;
		break;}

		sources = DataStore.getInstance().getAudioSources();

		ArrayList list = new ArrayList();
		// Icons are indexed by list position, so this assumes no more than seven sources.
		for(int i=0;i<sources.size();i++){
			// icon for the current theme
			((AudioSource)sources.get(i)).editIcon = iconSet[i];
			// The music player and t-coil entries are matched by position against their
			// InputSource codes, so they are always shown, even when enabled is 0.
			if((((AudioSource)sources.get(i)).enabled==1)||(i==InputSource.MUSIC_PLAYER.getCode()) || i==InputSource.TCOIL.getCode()) {
				list.add(sources.get(i));
			}
		}
        // The adapter gets only the filtered sources, but the full array of source names.
        ListAdapter sourcesAdapter = new StreamingSourcesAdapter(this,list,getResources().getStringArray(R.array.all_streaming_sources));
        listSources.setAdapter(sourcesAdapter);
	}

	@Override
	protected void onStart() {
		super.onStart();

		BluetoothChatActivity.logEvent("ConfigureNameStreamingSources", false);
	}
	
	@Override
	public void onStop(){
		super.onStop();
	}
	
	@Override
	public void onClick(View v) {
		
		// Both buttons save labels before finishing and differ only in the result code and the
		// animation.
		switch(v.getId()){
		case R.id.btn_done:
			saveLabels();
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.btn_back:
			saveLabels();
			setResult(RESULT_OK);
			finish();
			// Called after finish so the closing uses the slide animation.
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			break;
		}
	}

	/**
	 * Behaves the same as the on-screen back button.
	 */
	public void onBackPressed(){
		saveLabels();
		setResult(RESULT_OK);
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	private static void saveLabels() {
		String address;

		DataStore dataStore = DataStore.getInstance();
		// Demo labels are saved under a fixed address, so they stay apart from a real device's
		// labels.
		if (dataStore.isDemoMode()) {
			address = "dd:dd:dd:dd:dd:dd";
		}
		else {
			address = BluetoothChatActivity.deviceAddress;
		}

        DataStore.getInstance().saveAudioSourceLabels(address);
	}
	
	@Override
	public final void setSelectedSource(int sourceId) {
		// Only ids 110 and 11 open the connection screen; every other id is ignored.
		if(sourceId == 110 || sourceId == 11){
			
			AppUtils.startConnectionActivity(this);
        }
	}
	
	/**
	 * Renames only the first source whose id matches, in place in the shared store list; nothing
	 * is saved until saveLabels runs. A null sourceId throws on unboxing.
	 */
	public static void renameSource(Integer sourceId, String srcName) {
		
		for (Iterator<AudioSource> it = DataStore.getInstance().getAudioSources().iterator(); it.hasNext();) {

			AudioSource source = it.next();
			if (source.sourceId == sourceId.intValue()) {
				source.label = srcName;
				
				break;
			}
		}
	}
}
