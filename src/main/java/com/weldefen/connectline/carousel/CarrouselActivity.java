/*
 * Shows the enabled audio sources as a carousel of icons, lets the user start or stop streaming
 * from one by clicking it, and sends volume, mute, program preset and back-direction commands
 * through FrontController to the device returned by BluetoothChatActivity.getConnectionManager.
 * onCreate picks an icon table from DataStore.appTheme, gives each audio source three icons and
 * builds the first item list. onResume, resetSources, rebuildSources, updateSelection and the
 * delayed runnable in hideSourceLabel later refill or restyle the shared items list from the
 * per-source states held in DataStore, then call adapter.notifyDataSetChanged. setSelectedSource
 * maps numeric reason codes onto these refresh methods, and several static fields carry names,
 * positions and flags across instances of the screen.
 */
package com.weldefen.connectline.carousel;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.TextView;

import com.weldefen.connectline.AppConfig;
import com.weldefen.connectline.BaseActivity;
import com.weldefen.connectline.R;
import com.weldefen.connectline.controller.FrontController;
import com.weldefen.connectline.activity.BluetoothChatActivity;
import com.weldefen.connectline.activity.IncomingCallActivity;
import com.weldefen.connectline.activity.SettingsActivity;
import com.weldefen.connectline.b.AppSettings;
import com.weldefen.connectline.b.AudioSource;
import com.weldefen.connectline.b.DataStore;
import com.weldefen.connectline.b.ProgramEntry;
import com.weldefen.connectline.InputSource;
import com.weldefen.connectline.myprograms.ProgramIconActivity;
import com.weldefen.connectline.protocol.DeviceInfo;
import com.weldefen.connectline.protocol.FrameCodec;
import com.weldefen.connectline.utilities.AppUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class CarrouselActivity extends BaseActivity implements OnItemClickListener, OnItemSelectedListener {
	/**
	 * Feeds items to the carousel view; created in onCreate after items is filled, and told to
	 * redraw after each refill.
	 */
	CarouselAdapter	adapter		= null;
	/**
	 * The list given to the adapter; it is cleared and refilled in place, so each refill must end
	 * with adapter.notifyDataSetChanged to reach the screen.
	 */
	ArrayList<CarouselItem>	items		= new ArrayList<CarouselItem>();
	CarouselView carousel;
	/**
	 * Position in items of the selected or active source, set while rebuilding; the hide runnable
	 * in hideSourceLabel moves the carousel back to it.
	 */
	int selectedIndex = 0;
	/**
	 * Runs the delayed program preset commands posted by the four program buttons.
	 */
	Handler handler = new Handler();
	/**
	 * Used only for the label-hiding runnable, so removing all its callbacks cancels an earlier
	 * pending hide without touching the preset commands on handler.
	 */
	private Handler hideHandler = new Handler();
	/**
	 * Last carousel position reported by onItemSelected; being static, it survives a restart of
	 * this screen so onResume and rebuildSources can show the name of that item again.
	 */
	private static int focusedPosition = 0;

	/**
	 * Settings read in onCreate; their showMuteIdle and showMuteStreaming flags decide the mute
	 * button's visibility in updateMuteButton and setSelectedSource.
	 */
	private AppSettings sourceState;

	/**
	 * Name of the source in the selected or active state, set while rebuilding and cleared to null
	 * in onCreate, resetSources and rebuildSources.
	 */
	public static String selectedSourceName = null;
    public static String activeSourceName 	= null;
	/**
	 * Created in onCreate and cancelled in onDestroy; in demo mode updateSelection uses it to
	 * rebuild the list two seconds after a click.
	 */
	private Timer timer;
	/**
	 * Set true by the hide runnable once it has redrawn the list with the active icon; the next
	 * selection while a source is active then rebuilds the list and clears it.
	 */
	public static boolean carouselInactive = false;
	/**
	 * AudioSource list from DataStore; position i in it matches icon group i in the theme tables,
	 * and updateSelection also indexes it by sourceId.
	 */
	ArrayList programs;

	/**
	 * Source id of the item last selected in the carousel; onItemClick starts or stops a source
	 * only when this equals lastClickedSource.
	 */
	static Integer lastSelectedSource;
	static Integer lastClickedSource;
 
	/**
	 * Clears FrameCodec.isWritingAppToken and refreshes the mute and back-direction buttons each
	 * time the screen becomes visible.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		FrameCodec.isWritingAppToken = false;
		updateMuteButton();
		// When nonPhoneVariant is false the back-direction button is removed from the layout;
		// otherwise it keeps its space and is shown only if backDirEnabled is true.
		if(!AppConfig.nonPhoneVariant) {
			((Button)findViewById(R.id.btn_backdir)).setVisibility(View.GONE);			
		} else if(true == AppConfig.backDirEnabled){
			((Button)findViewById(R.id.btn_backdir)).setVisibility(View.VISIBLE);			
		} else {
			((Button)findViewById(R.id.btn_backdir)).setVisibility(View.INVISIBLE);			
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// themeChanged 1 means a restart is pending; it is cleared first so the restarted activity
		// does not restart again.
		if(DataStore.themeChanged == 1){
			DataStore.themeChanged = 0;
			restart();
		} else {
			
			// The source list is read again before the carousel is rebuilt so changes made on
			// other screens appear.
			programs = DataStore.getInstance().getAudioSources(); 
			// Outside demo mode the list is rebuilt from the saved source states and
			// carouselInactive is cleared; in demo mode resetSources rebuilds it with at most the
			// demo-active source highlighted.
			if(DataStore.getInstance().isDemoMode() != true) {
				rebuildSources();
				carouselInactive = false;
			}
			else{
				resetSources();
			}
			
			// Items hold only enabled sources, so items[i] and programs[i] can refer to different
			// sources; the label is copied only when the source's sourceId matches the item's.
			for (int i = 0; i < items.size(); i++) {
				// Retrieve Program item
				AudioSource source = (AudioSource) programs.get(i);
				// The fallback names are indexed by sourceId and used whenever a source has an
				// empty label.
				String[] streamingSources = DataStore.getInstance().getStreamingSources();
				CarouselItem item = items.get(i);
				
				if (source.sourceId == item.sourceId) {
					if (source.label.isEmpty()) {
						item.description = streamingSources[item.sourceId];
					} else {
						item.description = source.label;
					}
				}
			
				// For the item at the last focused position, the name is shown again and the
				// five-second hide timer restarted; with no active source the carousel is also
				// moved back to that position.
				if(focusedPosition  == i ){
					TextView sourceName = (TextView) findViewById(R.id.txt_SourceName);
					sourceName.setVisibility(View.VISIBLE);
					sourceName.setAnimation(null);
					if(true == item.description.isEmpty()){
						sourceName.setText(streamingSources[item.sourceId]);						
					} else {
						sourceName.setText(item.description);
					}
					hideSourceLabel(sourceName);
					if(null == DataStore.getInstance().findActiveSource()){
						carousel.setSelection(focusedPosition);
					}
				}	
			}
			
			// Only programs 2 to 4 get their icon here; program 1 keeps its layout button.
			int[] programButtons = new int[]{
				R.id.btn_program2,
				R.id.btn_program3,
				R.id.btn_program4};
			
			// The demo-mode banner is shown only while demo mode is on.
			if(DataStore.getInstance().isDemoMode() == true) {
				((TextView)findViewById(R.id.txt_view_demomode)).setVisibility(View.VISIBLE);
			} else {
				((TextView)findViewById(R.id.txt_view_demomode)).setVisibility(View.INVISIBLE);
			}

			
			// This local list of ProgramEntry hides the programs field for the rest of this
			// method.
			ArrayList<ProgramEntry> programs = DataStore.getInstance().getPrograms();
			for (int i = 0; i < programs.size(); i++) {
				ProgramEntry p = programs.get(i);
				// Entry i drives programButtons[i], so the first entry styles btn_program2 and the
				// third styles btn_program4.
				Button btn = (Button) findViewById(programButtons[i]);
				StateListDrawable states = new StateListDrawable();
				// Pressed and focused states use the icon at iconNormal+1, the normal state uses
				// iconNormal, so each icon pair sits at consecutive indices.
				states.addState(new int[] {android.R.attr.state_pressed}, getResources().getDrawable(ProgramIconActivity.getIconResource(p.iconNormal+1)));
				states.addState(new int[] {android.R.attr.state_focused}, getResources().getDrawable(ProgramIconActivity.getIconResource(p.iconNormal+1)));
				states.addState(new int[] {}, getResources().getDrawable(ProgramIconActivity.getIconResource(p.iconNormal)));
				// The state list picks the pressed or focused icon first and falls back to the
				// normal one for any other state.
				btn.setBackgroundDrawable(states);
				btn.setVisibility(View.VISIBLE);
			}
			// With no entries all three buttons are hidden; with one or two, the buttons past the
			// entry count are hidden; with three the loop has already shown all of them.
			if(programs.size()<=0){
				((Button)findViewById(R.id.btn_program2)).setVisibility(View.GONE);		
				((Button)findViewById(R.id.btn_program3)).setVisibility(View.GONE);		
				((Button)findViewById(R.id.btn_program4)).setVisibility(View.GONE);		
			}
			if(programs.size() ==1) {
				((Button)findViewById(R.id.btn_program2)).setVisibility(View.VISIBLE);				
				((Button)findViewById(R.id.btn_program3)).setVisibility(View.GONE);		
				((Button)findViewById(R.id.btn_program4)).setVisibility(View.GONE);		
			} else if(programs.size() ==2) {
				((Button)findViewById(R.id.btn_program2)).setVisibility(View.VISIBLE);					
				((Button)findViewById(R.id.btn_program3)).setVisibility(View.VISIBLE);		
				((Button)findViewById(R.id.btn_program4)).setVisibility(View.GONE);		
			}
		}
	}

	/**
	 * Points at one of the four theme tables below, chosen in onCreate.
	 */
	private int[] iconIds;
	/**
	 * Seven icon groups of three entries each, in the order tv, microphone, music, fm, t_coil,
	 * jack and landline; within a group the entries are normal, selected and active, and normal
	 * and selected use the same drawable.
	 */
	private int[] blackIcons =  new int[] {
		R.drawable.black_icon_carousel_tv, 
		R.drawable.black_icon_carousel_tv, 
		R.drawable.black_icon_carousel_tv_active, 	
		R.drawable.black_icon_carousel_microphone, 
		R.drawable.black_icon_carousel_microphone, 
		R.drawable.black_icon_carousel_microphone_active, 
		R.drawable.black_icon_carousel_music, 
		R.drawable.black_icon_carousel_music, 
		R.drawable.black_icon_carousel_music_active, 
		R.drawable.black_icon_carousel_fm, 
		R.drawable.black_icon_carousel_fm, 
		R.drawable.black_icon_carousel_fm_active, 
		R.drawable.black_icon_carousel_t_coil, 
		R.drawable.black_icon_carousel_t_coil, 
		R.drawable.black_icon_carousel_t_coil_active, 
		R.drawable.black_icon_carousel_jack, 
		R.drawable.black_icon_carousel_jack, 
		R.drawable.black_icon_carousel_jack_active, 
		R.drawable.black_icon_carousel_landline, 
		R.drawable.black_icon_carousel_landline, 
		R.drawable.black_icon_carousel_landline_active 
	};
	/**
	 * Same group layout as blackIcons, using the white drawables.
	 */
	private int[] whiteIcons =  new int[] {
			R.drawable.white_icon_carousel_tv, 
			R.drawable.white_icon_carousel_tv, 
			R.drawable.white_icon_carousel_tv_active, 	
			R.drawable.white_icon_carousel_microphone, 
			R.drawable.white_icon_carousel_microphone, 
			R.drawable.white_icon_carousel_microphone_active, 
			R.drawable.white_icon_carousel_music, 
			R.drawable.white_icon_carousel_music, 
			R.drawable.white_icon_carousel_music_active, 
			R.drawable.white_icon_carousel_fm, 
			R.drawable.white_icon_carousel_fm, 
			R.drawable.white_icon_carousel_fm_active, 
			R.drawable.white_icon_carousel_t_coil, 
			R.drawable.white_icon_carousel_t_coil, 
			R.drawable.white_icon_carousel_t_coil_active, 
			R.drawable.white_icon_carousel_jack, 
			R.drawable.white_icon_carousel_jack, 
			R.drawable.white_icon_carousel_jack_active, 
			R.drawable.white_icon_carousel_landline, 
			R.drawable.white_icon_carousel_landline, 
			R.drawable.white_icon_carousel_landline_active 
		};

		/**
		 * Same group layout as blackIcons, using the black_hc drawables.
		 */
		private int[] blackHcIcons =  new int[] {
				R.drawable.black_hc_icon_carousel_tv, 
				R.drawable.black_hc_icon_carousel_tv, 
				R.drawable.black_hc_icon_carousel_tv_active, 	
				R.drawable.black_hc_icon_carousel_microphone, 
				R.drawable.black_hc_icon_carousel_microphone, 
				R.drawable.black_hc_icon_carousel_microphone_active, 
				R.drawable.black_hc_icon_carousel_music, 
				R.drawable.black_hc_icon_carousel_music, 
				R.drawable.black_hc_icon_carousel_music_active, 
				R.drawable.black_hc_icon_carousel_fm, 
				R.drawable.black_hc_icon_carousel_fm, 
				R.drawable.black_hc_icon_carousel_fm_active, 
				R.drawable.black_hc_icon_carousel_t_coil, 
				R.drawable.black_hc_icon_carousel_t_coil, 
				R.drawable.black_hc_icon_carousel_t_coil_active, 
				R.drawable.black_hc_icon_carousel_jack, 
				R.drawable.black_hc_icon_carousel_jack, 
				R.drawable.black_hc_icon_carousel_jack_active, 
				R.drawable.black_hc_icon_carousel_landline, 
				R.drawable.black_hc_icon_carousel_landline, 
				R.drawable.black_hc_icon_carousel_landline_active 
			};
			/**
			 * Same group layout as blackIcons, using the white_hc drawables.
			 */
			private int[] whiteHcIcons =  new int[] {
					R.drawable.white_hc_icon_carousel_tv, 
					R.drawable.white_hc_icon_carousel_tv, 
					R.drawable.white_hc_icon_carousel_tv_active, 	
					R.drawable.white_hc_icon_carousel_microphone, 
					R.drawable.white_hc_icon_carousel_microphone, 
					R.drawable.white_hc_icon_carousel_microphone_active, 
					R.drawable.white_hc_icon_carousel_music, 
					R.drawable.white_hc_icon_carousel_music, 
					R.drawable.white_hc_icon_carousel_music_active, 
					R.drawable.white_hc_icon_carousel_fm, 
					R.drawable.white_hc_icon_carousel_fm, 
					R.drawable.white_hc_icon_carousel_fm_active, 
					R.drawable.white_hc_icon_carousel_t_coil, 
					R.drawable.white_hc_icon_carousel_t_coil, 
					R.drawable.white_hc_icon_carousel_t_coil_active, 
					R.drawable.white_hc_icon_carousel_jack, 
					R.drawable.white_hc_icon_carousel_jack, 
					R.drawable.white_hc_icon_carousel_jack_active, 
					R.drawable.white_hc_icon_carousel_landline, 
					R.drawable.white_hc_icon_carousel_landline, 
					R.drawable.white_hc_icon_carousel_landline_active 
				};
	
	/**
	 * Loads settings, programs and audio sources, builds the first item list with one item per
	 * shown source, sizes the carousel to the screen and wires every button.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set here and cleared in onDestroy, so the flag is true while this screen exists.
		FrameCodec.isBTPairedSuccess = true;
	    DataStore.getInstance().loadBackDirSettings();
	    // Both static names are cleared so values left by an earlier instance are not reused.
	    selectedSourceName = null;  
	    activeSourceName = null;  
		timer = new Timer();
		setContentView(R.layout.carousel_activity);

		sourceState = DataStore.getInstance().getSettings();

		// Programs and audio sources must be loaded before getAudioSources is read below.
		DataStore.getInstance().loadPrograms();
		DataStore.getInstance().loadAudioSourcesFromDb();

		// Themes 0, 1, 2 and 3 select the blackIcons, whiteIcons, blackHcIcons and whiteHcIcons
		// tables; any other value leaves iconIds unset.
		switch (DataStore.appTheme) {
		case 0:
			iconIds = blackIcons;
			break;
		case 1:
			iconIds = whiteIcons;
			break;
		case 2:
			iconIds = blackHcIcons;
			break;
		case 3:
			iconIds = whiteHcIcons;
			break;
		}
		
		programs = DataStore.getInstance().getAudioSources();
		// Each source gets its three icons. Example: i = 2 reads indices 6, 7 and 8, so
		// iconNormal gets the normal music icon and iconActive the active one.
		for (int i = 0; i < programs.size(); i++) {
		((AudioSource) programs.get(i)).iconActive = iconIds[i*3+2];	
		((AudioSource) programs.get(i)).iconSelected = iconIds[i*3+1];	
		((AudioSource) programs.get(i)).iconNormal = iconIds[i*3];
		
		// Fallback names are indexed by sourceId, so a source with an empty label is shown under
		// the name at its id.
		String[] streamingSources = DataStore.getInstance().getStreamingSources();
		AudioSource source = (AudioSource) programs.get(i);
		
			// Outside demo mode only sources with enabled equal to 1 get an item; in demo mode
			// every source gets one.
			if (DataStore.getInstance().isDemoMode() != true) {
				if (source.enabled == 1) {
					String txt;
					if(true == source.label.isEmpty()){
						txt = streamingSources[source.sourceId];						
					} else {
						txt = source.label;	
					}

					// The adapter receives the drawable resource id as a decimal string.
					CarouselItem item = new CarouselItem("" + source.iconNormal, source.sourceId, txt);
					items.add(item);
				} 
			} else if (DataStore.getInstance().isDemoMode()) {
				String txt;
				// In demo mode the fallback name is used only when label is null, so an empty
				// label stays empty here.
				if(source.label == null){
					txt = streamingSources[source.sourceId];
				}else {
					txt = source.label;
				}
				
				CarouselItem item = new CarouselItem("" + source.iconNormal, source.sourceId, txt);
				items.add(item);
			}
		}

		Button bsetting = (Button) findViewById(R.id.btn_setting);
		bsetting.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), SettingsActivity.class);
				// REORDER_TO_FRONT brings an existing settings screen forward instead of stacking
				// a new one.
				i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(i);
			}
		});

		carousel = (CarouselView) findViewById(R.id.fancyCoverFlow);
		// Item size starts as the intrinsic size of the active jack drawable, taken as a reference
		// size for all items.
		int itemHeight = getResources().getDrawable(R.drawable.black_icon_carousel_jack_active).getMinimumHeight();
		int itemWidth = getResources().getDrawable(R.drawable.black_icon_carousel_jack_active).getMinimumWidth();
		
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenSize = getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;
        // On large or bigger screens items become square at width / 2.7; for a width of 1080
        // pixels that is 400 by 400.
        if(screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE ){
        	itemHeight = (int) (metrics.widthPixels/2.7f);
        	itemWidth = (int) (metrics.widthPixels/2.7f);
        }
        
        // Spacing leaves about four items per screen width and can be negative; with width 1080
        // and item width 400 it is 270 - 400 = -130.
        int spacing = (metrics.widthPixels / 4) - (itemWidth);
        
		adapter = new CarouselAdapter(this, items, itemWidth, itemHeight);

		// call carousel view
		carousel.setAdapter(adapter);
		carousel.setSpacing(spacing);
		carousel.setOnItemSelectedListener(this);
		// Selection updates the shown name and hide timer, while a click starts or stops streaming
		// from the item's source.
		carousel.setOnItemClickListener(this);

		//Volume controls
		Button buttonPlus = (Button) findViewById(R.id.btn_volup);
		Button buttonMinus = (Button) findViewById(R.id.btn_voldown);
		buttonPlus.setOnClickListener(new OnClickListener() {

	        @Override
	        public void onClick(View v) {
	    		// Volume commands are sent and logged only outside demo mode; in demo mode the
	    		// buttons do nothing.
	    		if(DataStore.getInstance().isDemoMode() != true) {
	    			BluetoothChatActivity.logEvent("VolumeUp", false);
	    			DeviceInfo device = BluetoothChatActivity.getConnectionManager();
	    			// Direction 1 is volume up and 2 is volume down.
	    			FrontController.getInstance().sendVolumeChange(
	    					1, device);
	    		}
	        }

	    });


		buttonMinus.setOnClickListener(new OnClickListener() {

	        @Override
	        public void onClick(View v) {
	    		if(DataStore.getInstance().isDemoMode() != true) {
	    			BluetoothChatActivity.logEvent("VolumeDown", false);
	    			DeviceInfo device = BluetoothChatActivity.getConnectionManager();
	    			// Direction 2 lowers the volume, matching the 1 sent by the up button.
	    			FrontController.getInstance().sendVolumeChange(
	    					2, device);
	    		}
	        }

	    });

		// Program 1 button in main carousel
		Button buttonProg1 = (Button) findViewById(R.id.btn_program1);
		// Outside demo mode this sends program preset 1; in demo mode it clears every source state
		// and rebuilds the list instead.
		buttonProg1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
		    		if(DataStore.getInstance().isDemoMode() != true) {
					BluetoothChatActivity.logEvent("Program1Selected", false);
					final DeviceInfo device = BluetoothChatActivity.getConnectionManager();
					// The back-direction reset goes out at once, and only when phoneVariant is
					// false and backDirEnabled is true.
					if(false == AppConfig.phoneVariant){
						if(true == AppConfig.backDirEnabled){
							FrontController.getInstance()
							.sendBackDirectionReset(device);
						}
					}
					// The input reset and preset follow 500 ms after the click, so any
					// back-direction reset is sent first.
					handler.postDelayed(new Runnable() {
						public void run() {
							FrontController.getInstance().sendInputReset(device);
							FrontController.getInstance().sendProgramPreset( 1, device);
						}
					}, 500);
				} else
				{
					// Demo mode only clears the local states; no command reaches the device.
					DataStore.getInstance().resetSourceStates();
					resetSources();
				}
			}
		});

		// Program 2 button in main carousel
		final Button buttonProg2 = (Button) findViewById(R.id.btn_program2);
		// Hidden until onResume finds a program entry for it.
		buttonProg2.setVisibility(View.GONE);
		// Same flow as program 1 with preset 2.
		buttonProg2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
		    		if(DataStore.getInstance().isDemoMode() != true) {
					BluetoothChatActivity.logEvent("Program2Selected", false);
					final DeviceInfo device = BluetoothChatActivity.getConnectionManager();
					if(false == AppConfig.phoneVariant){
						if(true == AppConfig.backDirEnabled){
						FrontController.getInstance()
								.sendBackDirectionReset(device);
					}
					}
					handler.postDelayed(new Runnable() {
						public void run() {
							FrontController.getInstance().sendInputReset(device);
							FrontController.getInstance().sendProgramPreset( 2, device);
						}
					}, 500);
				} else
				{
					DataStore.getInstance().resetSourceStates();
					resetSources();
				} 
			}
		});

		// Program 3 button in main carousel
		final Button buttonProg3 = (Button) findViewById(R.id.btn_program3);
		// Hidden until onResume finds a second program entry.
		buttonProg3.setVisibility(View.GONE);
		// Same flow as program 1 with preset 3.
		buttonProg3.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
		    		if(DataStore.getInstance().isDemoMode() != true) {
					BluetoothChatActivity.logEvent("Program3Selected", false);
					final DeviceInfo device = BluetoothChatActivity.getConnectionManager();
					if(false == AppConfig.phoneVariant){
						if(true == AppConfig.backDirEnabled){
						FrontController.getInstance()
								.sendBackDirectionReset(device);
					}
					}
					handler.postDelayed(new Runnable() {
						public void run() {
							FrontController.getInstance().sendInputReset(device);
							FrontController.getInstance().sendProgramPreset( 3, device);
						}
					}, 500);
				} else
				{
					DataStore.getInstance().resetSourceStates();
					resetSources();
				}
			}
		});
		
		// Program 4 button in main carousel
		final Button buttonProg4 = (Button) findViewById(R.id.btn_program4);
		// Hidden until onResume finds a third program entry.
		buttonProg4.setVisibility(View.GONE);
		// Same flow as program 1 with preset 4.
		buttonProg4.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
		    		if(DataStore.getInstance().isDemoMode() != true) {
					BluetoothChatActivity.logEvent("Program4Selected", false);
					final DeviceInfo device = BluetoothChatActivity.getConnectionManager();
					if(false == AppConfig.phoneVariant){
						if(true == AppConfig.backDirEnabled){
						FrontController.getInstance()
								.sendBackDirectionReset(device);
					}
					}
					handler.postDelayed(new Runnable() {
						public void run() {
							FrontController.getInstance().sendInputReset(device);
							FrontController.getInstance().sendProgramPreset( 4, device);
						}
					}, 500);
				} else
				{
					DataStore.getInstance().resetSourceStates();
					resetSources();
				}
			}
		});

		final Button buttonMute = (Button) findViewById(R.id.btn_mute_hi);
		// The size is scaled by 2.7 from the button's own measured width and height, as it is not
		// laid out yet.
		buttonMute.measure(0, 0);
		buttonMute.setWidth((int) (buttonMute.getMeasuredWidth() * 2.70f));
		buttonMute.setHeight((int) (buttonMute.getMeasuredHeight() * 2.70f));
		buttonMute.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
		    		// In demo mode the mute button sends nothing and changes no state.
		    		if(DataStore.getInstance().isDemoMode() != true) {
					BluetoothChatActivity.logEvent("MuteChange", false);
					final DeviceInfo device = BluetoothChatActivity.getConnectionManager();
					// The mute button sends a mute toggle; the resulting change reaches the
					// screen through setSelectedSource.
					FrontController.getInstance().sendMuteToggle(device);
				}
			}
		});
		
		// Sized like the mute button, from its own measured size times 2.7.
		final Button buttonBackDir = (Button) findViewById(R.id.btn_backdir);
		buttonBackDir.measure(0, 0);
		buttonBackDir.setWidth((int) (buttonBackDir.getMeasuredWidth() * 2.70f));
		buttonBackDir.setHeight((int) (buttonBackDir.getMeasuredHeight() * 2.70f));
		// Outside demo mode this sends an input reset followed by the back-direction command; in
		// demo mode it clears every source state and rebuilds the list.
		buttonBackDir.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
		    		if(DataStore.getInstance().isDemoMode() != true) {
					BluetoothChatActivity.logEvent("BackDirActivated", false);
					final DeviceInfo device = BluetoothChatActivity.getConnectionManager();
					FrontController.getInstance().sendInputReset(device);
					FrontController.getInstance().sendBackDirection(device);
				} else
				{
					DataStore.getInstance().resetSourceStates();
					resetSources();
				}
			}
		});

	}

	/**
	 * Keeps the focused source in DataStore and on the name label, and restarts the timer that
	 * hides the label.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
		Integer activeSourceId = DataStore.getInstance().findActiveSource();
		// After the hide runnable has set carouselInactive, the first selection while a source is
		// active rebuilds the list once and clears the flag.
		if(carouselInactive && null != activeSourceId){
			 rebuildSources();
			 carouselInactive = false;
		}
		
		// The row id is used as the index into the adapter's items.
		CarouselItem item = (CarouselItem) adapter.getItem((int) id);
		if (item != null) {
			// The focused item's name and source id are stored in DataStore on every selection,
			// not only on a click.
			DataStore.getInstance().setFocusedSourceName(item.description);
			DataStore.getInstance().setFocusedSourceId(item.sourceId);
			// Stored statically so onResume and rebuildSources can find this item again.
			focusedPosition = position;
			TextView sourceName = (TextView) findViewById(R.id.txt_SourceName);
			sourceName.setVisibility(View.VISIBLE);
			sourceName.setAnimation(null);		
			String[] streamingSources = DataStore.getInstance().getStreamingSources();
			if(true == item.description.isEmpty()){
				sourceName.setText(streamingSources[item.sourceId]);						
			} else {
				sourceName.setText(item.description);
			}
			// Recorded so onItemClick can tell whether the clicked item is the one currently
			// selected.
			lastSelectedSource = item.sourceId;
			hideSourceLabel(sourceName);
		}
	}

	/**
	 * Cancels any pending hide, then after 5000 ms hides the given view with the hide animation;
	 * if a source is active at that time it also redraws the list so that source shows its active
	 * icon.
	 */
	public void hideSourceLabel(final View v){
		hideHandler.removeCallbacksAndMessages(null);
		hideHandler.postDelayed(
				new Runnable() {
					public void run() {
		    	        v.setVisibility(View.INVISIBLE);									
			            Animation hideAnimation = AnimationUtils.loadAnimation(CarrouselActivity.this, R.anim.hide);
			            v.setAnimation(hideAnimation);
					    if(null != DataStore.getInstance().findActiveSource()){
							// The carousel moves to selectedIndex as left by the last rebuild,
							// before the list is cleared and refilled.
							carousel.setSelection(selectedIndex);
							items.clear();
							// Marks the list as redrawn by this timer, so the next selection in
							// onItemSelected rebuilds it again.
							carouselInactive = true;	
							for (int i = 0; i < programs.size(); i++) {
								AudioSource source = (AudioSource) programs.get(i);
								String[] streamingSources = DataStore.getInstance().getStreamingSources();
								if (DataStore.getInstance().isDemoMode() != true) {
									if (source.enabled == 1) {
										CarouselItem item; 
										// State 2 shows the active icon (iconActive); any other
										// state shows the normal icon.
										if(2 == DataStore.getInstance().getSourceState(source.sourceId)){
											
											String txt;
											if(true == source.label.isEmpty()){
												txt = streamingSources[source.sourceId];						
											} else {
												txt = source.label;	
											}
											item = new CarouselItem("" + source.iconActive, source.sourceId,  txt);		
										} else {
											String txt;
											if(true == source.label.isEmpty()){
												txt = streamingSources[source.sourceId];						
											} else {
												txt = source.label;	
											}
											item = new CarouselItem("" + source.iconNormal, source.sourceId, txt);
										}
										
										items.add(item);
									} 
								} else if (DataStore.getInstance().isDemoMode() == true) {
									if (source.enabled == 1) {
										CarouselItem item;
										 // In demo mode the active source has state 1; its
										 // position becomes selectedIndex and its name
										 // selectedSourceName.
										 if(1 == DataStore.getInstance().getSourceState(source.sourceId)){
											String txt;
										   if(true == source.label.isEmpty()){
											   txt = streamingSources[source.sourceId];						
										   } else {
											 txt = source.label;	
										   }
									        item = new CarouselItem("" + source.iconActive, source.sourceId, txt);
											items.add(item);
											selectedIndex = items.indexOf(item);
											carousel.setSelection(selectedIndex);		
											selectedSourceName =  txt;			    	        
									    } else {
											String txt;
											if(true == source.label.isEmpty()){
												txt = streamingSources[source.sourceId];						
											} else {
												txt = source.label;	
											}
									    	item = new CarouselItem("" + source.iconNormal, source.sourceId, txt);
										    items.add(item);
									    }
									}
								}
							}
							// Redraw after the list has been refilled in place.
							adapter.notifyDataSetChanged();
						}
					}
				}, 5000
		);
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> parent) { }

	/**
	 * Starts or stops streaming from the clicked source, based on its state in DataStore and on
	 * whether it is also the selected item.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,long id) {
		CarouselItem item = (CarouselItem) adapter.getItem((int) id);
		// Set before the null check on item, so it is compared with lastSelectedSource in every
		// branch below.
		lastClickedSource = item.sourceId;
		TextView sourceName = (TextView) findViewById(R.id.txt_SourceName);
		sourceName.setVisibility(View.VISIBLE);
		sourceName.setAnimation(null);		
		if (item != null) {
			v.clearAnimation();
			DeviceInfo device = BluetoothChatActivity.getConnectionManager();
			// For each source: in state 0, and only if the clicked item is also the selected one,
			// every state is cleared, this source gets state 1, updateSelection redraws and an
			// input select is sent; in state 1 or 2 every state is cleared at once, while the list
			// reset and input reset are sent only when the item is also selected.
			if (InputSource.TV.getCode() == item.sourceId) {
				Integer selectedSourceId = DataStore.getInstance().getSourceState(InputSource.TV.getCode());	
				sourceName.setText(item.description);
				if ((selectedSourceId != null) && (selectedSourceId == 0)) {
					if(lastSelectedSource == lastClickedSource){
						DataStore.getInstance().resetSourceStates();
						DataStore.getInstance().putSourceState(InputSource.TV.getCode(), 1);
						updateSelection();
						// Input select codes used below are 1 for TV, 2 microphone, 3 music
						// player, 4 FM, 5 T-coil and 6 jack.
						FrontController.getInstance().sendInputSelect(1, device);	
						BluetoothChatActivity.logEvent("StreamingStarted_TV", false);
					}
				} else if ((selectedSourceId != null) && (selectedSourceId == 1 || selectedSourceId == 2)) {
						DataStore.getInstance().resetSourceStates();
						if(lastSelectedSource == lastClickedSource){
						resetSources();
						FrontController.getInstance().sendInputReset(device);	
						BluetoothChatActivity.logEvent("StreamingEnded_TV", false);
						}
				}
			}
			else if (InputSource.MICROPHONE.getCode() == item.sourceId) {
				Integer selectedSourceId = DataStore.getInstance().getSourceState(InputSource.MICROPHONE.getCode());
				sourceName.setText(item.description);
				if ((selectedSourceId != null) && (selectedSourceId == 0)) {
					if(lastSelectedSource == lastClickedSource){
						DataStore.getInstance().resetSourceStates();
						DataStore.getInstance().putSourceState(InputSource.MICROPHONE.getCode(), 1);
						updateSelection();
						FrontController.getInstance().sendInputSelect(2,device);	
						BluetoothChatActivity.logEvent("StreamingStarted_Microphone", false);
					}
				} else if ((selectedSourceId != null) && (selectedSourceId == 1 || selectedSourceId == 2)) {
						DataStore.getInstance().resetSourceStates();
						if(lastSelectedSource == lastClickedSource){
						resetSources();
						FrontController.getInstance().sendInputReset(device);	
						BluetoothChatActivity.logEvent("StreamingEnded_Microphone", false);
						}
				}
			}
			else if (InputSource.FM.getCode() == item.sourceId) {
				Integer selectedSourceId = DataStore.getInstance().getSourceState(InputSource.FM.getCode());
				sourceName.setText(item.description);
				if ((selectedSourceId != null) && (selectedSourceId == 0)) {
					if(lastSelectedSource == lastClickedSource){
						DataStore.getInstance().resetSourceStates();
						DataStore.getInstance().putSourceState(InputSource.FM.getCode(), 1);
						updateSelection();
						FrontController.getInstance().sendInputSelect(4,device);				
						BluetoothChatActivity.logEvent("StreamingStarted_FM", false);
					}
				} else if ((selectedSourceId != null) && (selectedSourceId == 1 || selectedSourceId == 2)) {
						DataStore.getInstance().resetSourceStates();
						if(lastSelectedSource == lastClickedSource){
						resetSources();
						FrontController.getInstance().sendInputReset(device);	
						BluetoothChatActivity.logEvent("StreamingEnded_FM", false);
						}
					}
			}
			else if (InputSource.JACK.getCode() == item.sourceId) {
				Integer selectedSourceId = DataStore.getInstance().getSourceState(InputSource.JACK.getCode());			
				sourceName.setText(item.description);
				if ((selectedSourceId != null) && (selectedSourceId == 0)) {
					if(lastSelectedSource == lastClickedSource){
						DataStore.getInstance().resetSourceStates();
						DataStore.getInstance().putSourceState(InputSource.JACK.getCode(), 1);
						updateSelection();
						FrontController.getInstance().sendInputSelect(6,device);	
						BluetoothChatActivity.logEvent("StreamingStarted_AudioInOut", false);
					}
				} else if ((selectedSourceId != null) && (selectedSourceId == 1 || selectedSourceId == 2)) {
						DataStore.getInstance().resetSourceStates();
						if(lastSelectedSource == lastClickedSource){
						resetSources();
						FrontController.getInstance().sendInputReset(device);	
						BluetoothChatActivity.logEvent("StreamingEnded_AudioInOut", false);
						}
					}
			} else if (InputSource.PHONE.getCode() == item.sourceId) {
				Integer selectedSourceId = DataStore.getInstance().getSourceState(InputSource.PHONE.getCode());			
				sourceName.setText(item.description);
				if ((selectedSourceId != null) && (selectedSourceId == 0)) {
						if(lastSelectedSource == lastClickedSource){		
						DataStore.getInstance().resetSourceStates();
						DataStore.getInstance().putSourceState(InputSource.PHONE.getCode(), 1);
						FrontController.getInstance().sendProgramSelect(6, device); 
						BluetoothChatActivity.logEvent("StreamingStarted_Phone", false);
						DataStore.phoneState = 4;
						    Intent i = new Intent(this, IncomingCallActivity.class);
						    // SINGLE_TOP reuses the call screen if it is already on top instead of
						    // stacking a second one.
						    i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						    startActivity(i);
							} 
				} else {
					DataStore.getInstance().resetSourceStates();
					if(lastSelectedSource == lastClickedSource){
					resetSources();
					}
				}
			} else if (InputSource.MUSIC_PLAYER.getCode() == item.sourceId) {
				Integer selectedSourceId = DataStore.getInstance().getSourceState(InputSource.MUSIC_PLAYER.getCode());
				sourceName.setText(item.description);
				if ((selectedSourceId != null) && (selectedSourceId == 0)) {
					if(lastSelectedSource == lastClickedSource){
						DataStore.getInstance().resetSourceStates();
						DataStore.getInstance().putSourceState(InputSource.MUSIC_PLAYER.getCode(), 1);
						updateSelection();
						FrontController.getInstance().sendInputSelect(
							3, device);
						BluetoothChatActivity.logEvent("StreamingStarted_MusicPlayer", false);
					}
				} else if ((selectedSourceId != null) && (selectedSourceId == 1 || selectedSourceId == 2)) {
						DataStore.getInstance().resetSourceStates();
						if(lastSelectedSource == lastClickedSource){
						resetSources();
						FrontController.getInstance().sendInputReset(device);	
						BluetoothChatActivity.logEvent("StreamingEnded_MusicPlayer", false);
						}
				}
			} else if (InputSource.TCOIL.getCode() == item.sourceId) {
				Integer selectedSourceId = DataStore.getInstance().getSourceState(InputSource.TCOIL.getCode());
				sourceName.setText(item.description);
				if ((selectedSourceId != null) && (selectedSourceId == 0)) {
					if(lastSelectedSource == lastClickedSource){
						DataStore.getInstance().resetSourceStates();
						DataStore.getInstance().putSourceState(InputSource.TCOIL.getCode(), 1);
						updateSelection();	
						FrontController.getInstance().sendInputSelect(5, device);	
						BluetoothChatActivity.logEvent("StreamingStarted_TCoil", false);
					}
				} else if ((selectedSourceId != null) && (selectedSourceId == 1 || selectedSourceId == 2)) {
						DataStore.getInstance().resetSourceStates();
						if(lastSelectedSource == lastClickedSource){
						resetSources();
						FrontController.getInstance().sendInputReset(device);	
						BluetoothChatActivity.logEvent("StreamingEnded_TCoil", false);
						}
				}
			}
		}
	}
	
	/**
	 * Rebuilds the list with no source active and clears both static names. Outside demo mode,
	 * sources not in state 2 have their stream state reset.
	 */
	final void resetSources() {
		items.clear();
		carouselInactive = false;		
		activeSourceName = null;
		selectedSourceName =  null;
		// Outside demo mode the mute button follows the settings flags; in demo mode it is hidden
		// for phoneVariant and shown otherwise.
		if(DataStore.getInstance().isDemoMode() != true) {
			updateMuteButton();
		} else {
			if(AppConfig.phoneVariant){
				((Button) findViewById(R.id.btn_mute_hi)).setVisibility(View.INVISIBLE);
			} else {
				((Button) findViewById(R.id.btn_mute_hi)).setVisibility(View.VISIBLE);				
			}
		}
				
		for (int i = 0; i < programs.size(); i++) {
			AudioSource source = (AudioSource) programs.get(i);
			String[] streamingSources = DataStore.getInstance().getStreamingSources();
			if (DataStore.getInstance().isDemoMode() != true) {
				if (source.enabled == 1) {
					CarouselItem item; 
					// Outside demo mode a source in state 2 keeps its active icon; every other
					// enabled source gets its normal icon and streamState 0.
					if(2 == DataStore.getInstance().getSourceState(source.sourceId)){
						
						String txt;
						if(true == source.label.isEmpty()){
							txt = streamingSources[source.sourceId];						
						} else {
							txt = source.label;	
						}
						item = new CarouselItem("" + source.iconActive, source.sourceId, txt);		
					} else {
						String txt;
						if(true == source.label.isEmpty()){
							txt = streamingSources[source.sourceId];						
						} else {
							txt = source.label;	
						}
						item = new CarouselItem("" + source.iconNormal, source.sourceId, txt);
						source.streamState = 0; //Reset stream state
					}					
					items.add(item);
				} 
			} else if (DataStore.getInstance().isDemoMode() == true) {
				if (source.enabled == 1) {
					CarouselItem item;
					 // In demo mode the source in state 1 gets the active icon and its name, and
					 // the mute button is shown.
					 if(1 == DataStore.getInstance().getSourceState(source.sourceId)){
						String txt;
						   if(true == source.label.isEmpty()){
							   txt = streamingSources[source.sourceId];						
						   } else {
							 txt = source.label;	
						   }
						 selectedSourceName =  txt;			    	        
	    	        	item = new CarouselItem("" + source.iconActive, source.sourceId, txt);
						((Button) findViewById(R.id.btn_mute_hi)).setVisibility(View.VISIBLE);
				        } else {
						String txt;
						if(true == source.label.isEmpty()){
							txt = streamingSources[source.sourceId];						
						} else {
							txt = source.label;	
						}
			    	item = new CarouselItem("" + source.iconNormal, source.sourceId, txt);
			    }
					items.add(item);
				}
			}
		}
		// Redraw after the list has been refilled in place.
		adapter.notifyDataSetChanged();
	}

	/**
	 * Rebuilds items from the saved source states: outside demo mode state 2 gives the active
	 * icon, state 1 the selected icon, and other states the normal icon; the chosen source sets
	 * selectedIndex, the shown name and lastSelectedSource, then the hide timer is restarted.
	 */
	final void rebuildSources() {
		items.clear();
		selectedSourceName =  null;
		TextView sourceName = (TextView) findViewById(R.id.txt_SourceName);
		// The source list is read again so enabled flags and labels changed elsewhere are used.
		programs = DataStore.getInstance().getAudioSources();
		for (int i = 0; i < programs.size(); i++) {
			AudioSource source = (AudioSource) programs.get(i);
			String[] streamingSources = DataStore.getInstance().getStreamingSources();
			if (DataStore.getInstance().isDemoMode() != true) {
				if (source.enabled == 1) {
					CarouselItem item; 
					String txt;
					if (2 == DataStore.getInstance().getSourceState(source.sourceId)){
						if(true == source.label.isEmpty()){
							txt = streamingSources[source.sourceId];						
						} else {
							txt = source.label;	
						}

						item = new CarouselItem("" + source.iconActive, source.sourceId,  txt);
						items.add(item);
						// selectedIndex is the item's position in the rebuilt list; with two
						// enabled sources added before it, that is 2.
						selectedIndex = items.indexOf(item);
						selectedSourceName = txt;
						sourceName.setText(selectedSourceName);
						lastSelectedSource = item.sourceId;
						// A source in state 2 clears activeSourceName, while state 1 below sets
						// it.
						activeSourceName = null;
						// For state 2 the carousel jumps to the item only for the phone, jack, FM
						// and T-coil sources; other sources keep the current position.
						if(source.sourceId == InputSource.PHONE.getCode() || source.sourceId == InputSource.JACK.getCode() 
							|| source.sourceId == InputSource.FM.getCode() || source.sourceId == InputSource.TCOIL.getCode()) {
							carousel.setSelection(selectedIndex);
						}
						// The mute button is refreshed because an active source can change its
						// visibility.
						updateMuteButton();
					} else if (1 == DataStore.getInstance().getSourceState(source.sourceId)){
						if(true == source.label.isEmpty()){
							txt = streamingSources[source.sourceId];						
						} else {
							txt = source.label;	
						}
						item= new CarouselItem("" + source.iconSelected, source.sourceId, txt);
						items.add(item);
						selectedIndex = items.indexOf(item);
						// A source in state 1 is always moved to the centre.
						carousel.setSelection(selectedIndex);
						selectedSourceName = txt;		
						sourceName.setText(selectedSourceName);
						lastSelectedSource = item.sourceId;
						activeSourceName = txt;
					} else {
						if(true == source.label.isEmpty()){
							txt = streamingSources[source.sourceId];						
						} else {
							txt = source.label;	
						}
				    	item = new CarouselItem("" + source.iconNormal, source.sourceId, txt);
						items.add(item);
						// A plain item at the last focused position also supplies the shown name
						// and lastSelectedSource.
						if(focusedPosition == items.indexOf(item)){
							sourceName.setText(txt);
							lastSelectedSource = item.sourceId;
						}
					    source.streamState = 0; //Reset stream state
					}
			 } 
			} else if (DataStore.getInstance().isDemoMode() == true) {
				if (source.enabled == 1) {
					CarouselItem item;
					// In demo mode activeSourceName is cleared for every enabled source.
					activeSourceName = null;
					 if(1 == DataStore.getInstance().getSourceState(source.sourceId)){
						 String txt ;
						   if(true == source.label.isEmpty()){
							   txt = streamingSources[source.sourceId];						
						   } else {
							 txt = source.label;	
						   }
						selectedSourceName =  txt;			    	        
						item = new CarouselItem("" + source.iconActive, source.sourceId, txt);
						((Button) findViewById(R.id.btn_mute_hi)).setVisibility(View.VISIBLE);
				    } else {
				    	String txt;
						if(true == source.label.isEmpty()){
							txt = streamingSources[source.sourceId];						
						} else {
							txt = source.label;	
						}
				    	item = new CarouselItem("" + source.iconNormal, source.sourceId, txt);
				    }
					 items.add(item);
				}
			}
		}
		// The name is shown again and the five-second hide timer restarted, which may redraw the
		// list once more when it fires.
		sourceName.setVisibility(View.VISIBLE);
		sourceName.setAnimation(null);		
		hideSourceLabel(sourceName);		
		adapter.notifyDataSetChanged();
	}

	/**
	 * Moves the carousel to the source in state 1 and gives it the iconSelected icon.
	 */
	private void updateSelection() {	
		carouselInactive = false;	
		for (int i = 0; i < items.size(); i++) {
			CarouselItem item = items.get(i);
			// Sources are looked up by the item's sourceId, so programs must be indexed by sourceId.
			AudioSource source = (AudioSource) programs.get(item.sourceId);
			String[] streamingSources = DataStore.getInstance().getStreamingSources();
			// Only a source in state 1 is treated as selected; outside demo mode an enabled
			// selected source moves the carousel, takes its selected icon and refreshes the mute
			// button.
			if (1 == DataStore.getInstance().getSourceState(source.sourceId)){
				((TextView)findViewById(R.id.txt_SourceName)).setVisibility(View.VISIBLE);
				String txt;
				if(true == source.label.isEmpty()){
					txt = streamingSources[source.sourceId];						
				} else {
					txt = source.label;	
				}
				
				if (DataStore.getInstance().isDemoMode() != true) {
					if (source.enabled == 1) {
						selectedIndex = items.indexOf(item);
						carousel.setSelection(selectedIndex);
						activeSourceName = txt;
						// The existing item is changed in place; the new icon appears after
						// notifyDataSetChanged below.
						item.imageResId = "" + source.iconSelected;
						updateMuteButton();
					}
				} else if (DataStore.getInstance().isDemoMode() == true) {
					if (source.enabled == 1) {
						activeSourceName = txt;
	    	        	}
				}
			}
			else if (DataStore.getInstance().isDemoMode() != true) {
				if (source.enabled == 1) {
					source.streamState = 0; //Reset stream state
				}	
			}
		}
		
		// In demo mode the list is rebuilt two seconds after the click; the timer thread posts the
		// rebuild to the UI thread because views may be changed only there.
		if(true == DataStore.getInstance().isDemoMode()){
			TimerTask hideTask = new TimerTask()
			{
				@Override
				public void run()
				{
					runOnUiThread(new Runnable() {
			            public void run() {
			            	rebuildSources();		            	
			            }
			        });
				}
			};
	
			// The pending rebuild is dropped when onDestroy cancels the timer.
			timer.schedule( hideTask, 2000 );  
		}
		adapter.notifyDataSetChanged();
	}
			
	@Override
	protected void onPause() {
		super.onPause();
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Together with onCreate, this limits isBTPairedSuccess to this screen's lifetime.
		FrameCodec.isBTPairedSuccess = false;
		// A pending theme restart is dropped with the screen.
		DataStore.themeChanged = 0;
		// Stops any demo-mode rebuild still scheduled by updateSelection.
		timer.cancel();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 1, request 0 with RESULT_OK, and request 5 close this screen; request 5 reports
		// RESULT_CANCELED, and any other request with result 8 passes the 8 on.
		if(requestCode == 1){
			finish();
		} else if(requestCode == 0 && resultCode == RESULT_OK){
			finish();
		} else if (requestCode == 5) {
			setResult(RESULT_CANCELED);
			finish();
 		} else if (resultCode == 8) {
			setResult(8);
			finish();
 		}
	}

	@Override
	public void onBackPressed() {
		// Reports the same result 8 that onActivityResult passes up from child screens, then
		// starts the shutdown and closes this screen.
		setResult(8);
		BluetoothChatActivity.startShutdown(this);
		finish();
	}
	
	/**
	 * Maps a numeric reason to a screen update: 110 and 11 open the connection screen and fall
	 * through, 137 only refreshes the mute button and returns, 101 and 100 reset the list, 107,
	 * 109, 114, 118, 122, 126 and 130 update the selection, and the other listed reasons rebuild
	 * the list.
	 */
	@Override
	public final void setSelectedSource(int reason) {
		if (reason == 110 || reason == 11) {
			AppUtils.startConnectionActivity(this);
		}

		// Only the mute button is refreshed for this reason
		if (reason == 137) {
			// The mute button is refreshed only when showMuteIdle is set.
			if (sourceState.showMuteIdle) {
				updateMuteButton();
			}
			return;
		}
		
		// Reason 136 is checked on its own, so it rebuilds the list and the chains below add
		// nothing for it.
		if(reason == 136){
			rebuildSources();		            
		}

		if (reason == 101) {
			resetSources();
		}
		else if (reason == 102)
		{
			rebuildSources();
		}
		else if (reason == 104) {
			rebuildSources();
		}
		else if (reason == 111) {
			rebuildSources();
		}
		else if (reason == 115) {
			rebuildSources();
		}
		else if (reason == 119) {
			rebuildSources();
		}
		else if (reason == 123) {
			rebuildSources();
		}

		// This chain is separate from the one above, but no reason appears in both, so each reason
		// triggers at most one of them.
		if (reason == 100) {			
			resetSources();		            
		}
		else if(reason == 106)
		{
			rebuildSources();		            
		}			
		else if (reason == 108) {
			rebuildSources();		            
		}
		else if (reason == 113)
		{
			rebuildSources();		            
		}
		else if (reason == 117)
		{
			rebuildSources();		            
		}
		else if (reason == 125)
		{
			rebuildSources();		            
		}
		else if (reason == 121) {
			rebuildSources();		            
		}
		else if (reason == 129) {
			rebuildSources();		            
		}
		else if (reason == 107 ||
				 reason == 109 ||
			   	 reason == 114	||		
			     reason == 118 ||
			     reason == 122 ||
			     reason == 126 ||
			     reason == 130 ) {
			updateSelection();
		}
	}

	/**
	 * Shows the mute button from the two settings flags: neither hides it, both show it, only
	 * showMuteStreaming shows it while a source is active, and only showMuteIdle shows it while
	 * none is active.
	 */
	private void updateMuteButton() {
		if (!sourceState.showMuteIdle && !sourceState.showMuteStreaming) {				//Hide
			((Button) findViewById(R.id.btn_mute_hi)).setVisibility(View.INVISIBLE);
		} else if (sourceState.showMuteIdle && sourceState.showMuteStreaming) {		//Show
			((Button) findViewById(R.id.btn_mute_hi)).setVisibility(View.VISIBLE);
		} else if (!sourceState.showMuteIdle && sourceState.showMuteStreaming) {		//Show if running
			if (null != DataStore.getInstance().findActiveSource()) {
				((Button) findViewById(R.id.btn_mute_hi)).setVisibility(View.VISIBLE);
			} else {
				((Button) findViewById(R.id.btn_mute_hi)).setVisibility(View.INVISIBLE);
			}
		} else if (sourceState.showMuteIdle && !sourceState.showMuteStreaming) {		//Hide if running
			if (null != DataStore.getInstance().findActiveSource()) {
				((Button) findViewById(R.id.btn_mute_hi)).setVisibility(View.INVISIBLE);
			} else {
				((Button) findViewById(R.id.btn_mute_hi)).setVisibility(View.VISIBLE);
			}
		}
	}
}
