/*
 * Shows up to four volume sliders, each with a source icon, for the entries in
 * ExternalDeviceVolActivity.firstPageItems, and keeps the shared FrameCodec.streamingLevels array
 * in step with them. onCreate picks the icon set from DataStore.appTheme. onCreateView binds the
 * four bar and icon slots, works out the margins and then calls updateSeekBars, which needs both.
 * updateSeekBars hides every slot, shows one slot per item in an active or inactive style, records
 * each slot's source id in levelIndexes, loads progress from streamingLevels and lays the slots
 * out for the item count. onProgressChanged uses levelIndexes to store each change, and
 * onStopTrackingTouch asks FrontController to send the levels when not in demo mode.
 */
package com.weldefen.connectline.activity;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.weldefen.connectline.R;
import com.weldefen.connectline.controller.FrontController;
import com.weldefen.connectline.b.DataStore;
import com.weldefen.connectline.protocol.DeviceInfo;
import com.weldefen.connectline.protocol.FrameCodec;

import java.util.ArrayList;

/**
 * The fragment is its own listener for all four bars; a bar's view id, not its position on screen,
 * decides which slot a change belongs to.
 */
public final class ExternalVolumeFragment extends Fragment implements SeekBar.OnSeekBarChangeListener {
	private View rootView;
	// Icon pairs per source: inactive at sourceId*2, active at sourceId*2+1
	private int[] currentIcons;
	ArrayList volumeItems=DataStore.getInstance().getAudioSources();
	/**
	 * Worked index: with six sources per set, sourceId 3 selects entry 6 when inactive and entry 7
	 * when active; each of the four sets keeps the same order, so only the theme changes which
	 * drawables are used.
	 */
	private int[] blackIcons={R.drawable.black_icon_carousel_tv_small,
			R.drawable.black_icon_carousel_tv_small_active,
			R.drawable.black_icon_carousel_microphone_small,
			R.drawable.black_icon_carousel_microphone_small_active,
			R.drawable.black_icon_carousel_music_small,
			R.drawable.black_icon_carousel_music_small_active,
			R.drawable.black_icon_carousel_fm_small,
			R.drawable.black_icon_carousel_fm_small_active,
			R.drawable.black_icon_carousel_t_coil_small,
			R.drawable.black_icon_carousel_t_coil_small_active,
			R.drawable.black_icon_carousel_jack_small,
			R.drawable.black_icon_carousel_jack_small_active};
	
	private int[] whiteIcons={R.drawable.white_icon_carousel_tv_small,
			R.drawable.white_icon_carousel_tv_small_active,
			R.drawable.white_icon_carousel_microphone_small,
			R.drawable.white_icon_carousel_microphone_small_active,
			R.drawable.white_icon_carousel_music_small,
			R.drawable.white_icon_carousel_music_small_active,
			R.drawable.white_icon_carousel_fm_small,
			R.drawable.white_icon_carousel_fm_small_active,
			R.drawable.white_icon_carousel_t_coil_small,
			R.drawable.white_icon_carousel_t_coil_small_active,
			R.drawable.white_icon_carousel_jack_small,
			R.drawable.white_icon_carousel_jack_small_active};
	
	private int[] blackHcIcons={R.drawable.black_hc_icon_carousel_tv_small,
			R.drawable.black_hc_icon_carousel_tv_small_active,
			R.drawable.black_hc_icon_carousel_microphone_small,
			R.drawable.black_hc_icon_carousel_microphone_small_active,
			R.drawable.black_hc_icon_carousel_music_small,
			R.drawable.black_hc_icon_carousel_music_small_active,
			R.drawable.black_hc_icon_carousel_fm_small,
			R.drawable.black_hc_icon_carousel_fm_small_active,
			R.drawable.black_hc_icon_carousel_t_coil_small,
			R.drawable.black_hc_icon_carousel_t_coil_small_active,
			R.drawable.black_hc_icon_carousel_jack_small,
			R.drawable.black_hc_icon_carousel_jack_small_active};
	
	private int[] whiteHcIcons={R.drawable.white_hc_icon_carousel_tv_small,
			R.drawable.white_hc_icon_carousel_tv_small_active,
			R.drawable.white_hc_icon_carousel_microphone_small,
			R.drawable.white_hc_icon_carousel_microphone_small_active,
			R.drawable.white_hc_icon_carousel_music_small,
			R.drawable.white_hc_icon_carousel_music_small_active,
			R.drawable.white_hc_icon_carousel_fm_small,
			R.drawable.white_hc_icon_carousel_fm_small_active,
			R.drawable.white_hc_icon_carousel_t_coil_small,
			R.drawable.white_hc_icon_carousel_t_coil_small_active,
			R.drawable.white_hc_icon_carousel_jack_small,
			R.drawable.white_hc_icon_carousel_jack_small_active};
	
	/**
	 * Slot i holds the source id last assigned to bar i, which is also its index into
	 * FrameCodec.streamingLevels; entries start at 0 and are only overwritten for slots that have
	 * an item.
	 */
	private int levelIndexes[]=new int[4];
	private SeekBar seekBars[]=new SeekBar[4];
	private ImageView iconViews[]=new ImageView[4];
	/**
	 * Full gap between neighbouring bars in pixels, read from margin_xxxlarge in onCreateView; the
	 * layouts halve it on each side of dummy_seek.
	 */
	private int baseMargin;
	/**
	 * Gap used for icons; it equals baseMargin unless the screen is large or bigger, where
	 * onCreateView shrinks it.
	 */
	private int iconMargin;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Themes 0 and 2 are the black sets (plain and hc) and 1 and 3 the white ones;
		// updateSeekBars pairs this with the progress drawable, using progress for 0 and 2 and
		// progress_wt for the others.
		switch (DataStore.appTheme) {
		case 0:
			currentIcons=blackIcons;
			break;
		case 1:
			currentIcons=whiteIcons;
			break;
		case 2:
			currentIcons=blackHcIcons;
			break;
		case 3:
			currentIcons=whiteHcIcons;
			break;
		default:
			break;
		}

	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
/**
 * Rebuilds all four slots from firstPageItems, DataStore source states and streamingLevels, then
 * rewrites layout rules; it reads seekBars, iconViews and the margins, so it can only run once
 * onCreateView has set them.
 */
private void updateSeekBars(){
 
  // All slots are hidden first so that a shorter item list leaves its unused slots gone; the loop
  // below shows only slots 0 to size-1.
  seekBars[0].setVisibility(View.GONE);
  seekBars[1].setVisibility(View.GONE);
  seekBars[2].setVisibility(View.GONE);
  seekBars[3].setVisibility(View.GONE);
  iconViews[0].setVisibility(View.GONE);
  iconViews[1].setVisibility(View.GONE);
  iconViews[2].setVisibility(View.GONE);
  iconViews[3].setVisibility(View.GONE);
  // Slot i takes item i, so at most four items can be shown; the three layouts below cover two,
  // three and other counts.
  for(int i=0;i<ExternalDeviceVolActivity.firstPageItems.size();i++){
   String[] streamSources=DataStore.getInstance().getStreamingSources();
   // What counts as active depends on mode: outside demo mode a source state of 2 is active, in
   // demo mode a state of 1 is. For example, a source with state 1 is drawn inactive normally but
   // active in demo mode.
   if(DataStore.getInstance().isDemoMode()==false){
    if(DataStore.getInstance().getSourceState(ExternalDeviceVolActivity.firstPageItems.get(i).sourceId)==2){
     seekBars[i].setVisibility(View.VISIBLE);
		Drawable customProgress;
		if(DataStore.appTheme==0 || DataStore.appTheme==2){
		customProgress = getResources().getDrawable(R.drawable.progress);
		}
		else{
		customProgress = getResources().getDrawable(R.drawable.progress_wt);
		}
		// A replacement progress drawable has no bounds until the next layout pass; copying the
		// old bounds lets it draw at the current track size straight away.
		Rect bounds = seekBars[i].getProgressDrawable().getBounds();
		seekBars[i].setProgressDrawable(customProgress);
		seekBars[i].getProgressDrawable().setBounds(bounds);
     // With no label, the bar is described by the streaming source name at the same source id, so
     // screen readers still get a name.
     if(ExternalDeviceVolActivity.firstPageItems.get(i).label.isEmpty()){
     	seekBars[i].setContentDescription(streamSources[ExternalDeviceVolActivity.firstPageItems.get(i).sourceId]); 
     }else{
     	seekBars[i].setContentDescription(ExternalDeviceVolActivity.firstPageItems.get(i).label); 	 
     }
     // Active sources use the odd icon of their pair, at sourceId*2+1.
     iconViews[i].setBackgroundResource(currentIcons[(ExternalDeviceVolActivity.firstPageItems.get(i).sourceId)*2+1]);
     iconViews[i].setVisibility(View.VISIBLE);
     // Recording the source id here is what ties this bar to its streamingLevels entry in
     // onProgressChanged and in the setProgress calls below.
     levelIndexes[i]=ExternalDeviceVolActivity.firstPageItems.get(i).sourceId;
     iconViews[i].setContentDescription(ExternalDeviceVolActivity.firstPageItems.get(i).label);
    }else{
     // Inactive sources get the even icon of the pair and the seekbar_progress_inactive track, but
     // the bar stays visible and keeps its level.
     iconViews[i].setBackgroundResource(currentIcons[(ExternalDeviceVolActivity.firstPageItems.get(i).sourceId)*2]);
     iconViews[i].setVisibility(View.VISIBLE);
     iconViews[i].setContentDescription(ExternalDeviceVolActivity.firstPageItems.get(i).label);
     seekBars[i].setVisibility(View.VISIBLE);
     Drawable customProgress =getResources().getDrawable(R.drawable.seekbar_progress_inactive);
 		Rect bounds = seekBars[i].getProgressDrawable().getBounds();
 		seekBars[i].setProgressDrawable(customProgress);
 		seekBars[i].getProgressDrawable().setBounds(bounds);
     levelIndexes[i]=ExternalDeviceVolActivity.firstPageItems.get(i).sourceId;
    }
   }
   else{
    // Same styling as the non-demo branch, but driven by the demo-mode active state of 1.
    if(DataStore.getInstance().getSourceState(ExternalDeviceVolActivity.firstPageItems.get(i).sourceId)==1){
     seekBars[i].setVisibility(View.VISIBLE);
     Drawable customProgress;
		if(DataStore.appTheme==0 || DataStore.appTheme==2){
		customProgress = getResources().getDrawable(R.drawable.progress);
		}
		else{
		customProgress = getResources().getDrawable(R.drawable.progress_wt);
		}
 		Rect bounds = seekBars[i].getProgressDrawable().getBounds();
 		seekBars[i].setProgressDrawable(customProgress);
 		seekBars[i].getProgressDrawable().setBounds(bounds);
     if(ExternalDeviceVolActivity.firstPageItems.get(i).label.isEmpty()){
     	seekBars[i].setContentDescription(streamSources[ExternalDeviceVolActivity.firstPageItems.get(i).sourceId]); 
     }else{
     	seekBars[i].setContentDescription(ExternalDeviceVolActivity.firstPageItems.get(i).label); 	 
     }
     iconViews[i].setBackgroundResource(currentIcons[(ExternalDeviceVolActivity.firstPageItems.get(i).sourceId)*2+1]);
     iconViews[i].setVisibility(View.VISIBLE);
     levelIndexes[i]=ExternalDeviceVolActivity.firstPageItems.get(i).sourceId;
     iconViews[i].setContentDescription(ExternalDeviceVolActivity.firstPageItems.get(i).label);
    }else{
     iconViews[i].setBackgroundResource(currentIcons[(ExternalDeviceVolActivity.firstPageItems.get(i).sourceId)*2]);
     iconViews[i].setVisibility(View.VISIBLE);
     seekBars[i].setVisibility(View.VISIBLE);
     Drawable customProgress =getResources().getDrawable(R.drawable.seekbar_progress_inactive);
 		Rect bounds = seekBars[i].getProgressDrawable().getBounds();
  		seekBars[i].setProgressDrawable(customProgress);
 		seekBars[i].getProgressDrawable().setBounds(bounds);
     levelIndexes[i]=ExternalDeviceVolActivity.firstPageItems.get(i).sourceId;
     iconViews[i].setContentDescription(ExternalDeviceVolActivity.firstPageItems.get(i).label);
    }
   }
  }
  // Each bar's progress is read from FrameCodec.streamingLevels at the source id stored in
  // levelIndexes; slots left unfilled by the loop keep their previous value, which starts at 0, so
  // hidden bars still read index 0.
  seekBars[0].setProgress(FrameCodec.streamingLevels[levelIndexes[0]]);
  seekBars[1].setProgress(FrameCodec.streamingLevels[levelIndexes[1]]);
  seekBars[2].setProgress(FrameCodec.streamingLevels[levelIndexes[2]]);
  seekBars[3].setProgress(FrameCodec.streamingLevels[levelIndexes[3]]);
  // Two items sit on either side of dummy_seek with half margins each; three items centre the
  // second and place the others against seekbar_2 and img_2; any other count, including one or
  // zero, uses the four-slot layout. The rules and side margins of an earlier count go first.
  for (int i = 0; i < 8; i++) {
   // Slots 0 to 3 visit the bars and slots 4 to 7 visit iconViews 0 to 3, so every view's params
   // are cleared before the branch for the current count sets them.
   RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) (i < 4 ? seekBars[i] : iconViews[i - 4]).getLayoutParams();
   // Passing 0 as the anchor removes the rule, so a view re-laid for a new item count does not
   // keep an anchor from the old one.
   lp.addRule(RelativeLayout.LEFT_OF, 0);
   lp.addRule(RelativeLayout.RIGHT_OF, 0);
   lp.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
   lp.leftMargin = lp.rightMargin = 0;
  }
  // Each side gets baseMargin/2 (integer division), so the two bars end up about one baseMargin
  // apart around dummy_seek; with baseMargin 101 each side gets 50.
  if(ExternalDeviceVolActivity.firstPageItems.size()==2){
			android.widget.RelativeLayout.LayoutParams iconLp=null;
			
			RelativeLayout.LayoutParams params1= (RelativeLayout.LayoutParams) seekBars[0].getLayoutParams();
			 params1.addRule(RelativeLayout.LEFT_OF, R.id.dummy_seek);
			 params1.rightMargin=baseMargin/2;
			 
			seekBars[0].setLayoutParams(params1);
			
			 iconLp = (android.widget.RelativeLayout.LayoutParams) iconViews[0].getLayoutParams();
			 iconLp.rightMargin=(iconMargin/2);
			 iconLp.addRule(RelativeLayout.LEFT_OF, R.id.dummy_seek);
			iconViews[0].setLayoutParams(iconLp);
			
			params1= (RelativeLayout.LayoutParams) seekBars[1].getLayoutParams();
			params1.addRule(RelativeLayout.RIGHT_OF, R.id.dummy_seek);
			params1.leftMargin=baseMargin/2;
			seekBars[1].setLayoutParams(params1);
			
			 iconLp = (android.widget.RelativeLayout.LayoutParams) iconViews[1].getLayoutParams();
			iconLp.addRule(RelativeLayout.RIGHT_OF, R.id.dummy_seek);
			iconLp.leftMargin=(iconMargin/2); 
				iconViews[1].setLayoutParams(iconLp);
				
				
			}else if(ExternalDeviceVolActivity.firstPageItems.size()==3){
				// seekbar_2 and img_2 are slot 1's views, so centring slot 1 lets slots 0 and 2
				// hang off it at the full margin.
				android.widget.RelativeLayout.LayoutParams iconLp=null;
				
				RelativeLayout.LayoutParams params1= (RelativeLayout.LayoutParams) seekBars[0].getLayoutParams();
				 params1.addRule(RelativeLayout.LEFT_OF, R.id.seekbar_2);
				 params1.rightMargin=baseMargin;
				 
				seekBars[0].setLayoutParams(params1);
				
				 iconLp = (android.widget.RelativeLayout.LayoutParams) iconViews[0].getLayoutParams();
				iconLp.addRule(RelativeLayout.LEFT_OF, R.id.img_2);
				iconLp.rightMargin=(iconMargin); 
					iconViews[0].setLayoutParams(iconLp);
				
				params1= (RelativeLayout.LayoutParams) seekBars[1].getLayoutParams();
				params1.addRule(RelativeLayout.CENTER_HORIZONTAL);
				seekBars[1].setLayoutParams(params1);
				
				
				 iconLp = (android.widget.RelativeLayout.LayoutParams) iconViews[1].getLayoutParams();
				 iconLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
				iconViews[1].setLayoutParams(iconLp);
				
				 params1= (RelativeLayout.LayoutParams) seekBars[2].getLayoutParams();
				params1.addRule(RelativeLayout.RIGHT_OF, R.id.seekbar_2);
				params1.leftMargin=baseMargin;
				seekBars[2].setLayoutParams(params1);
				
				 iconLp = (android.widget.RelativeLayout.LayoutParams) iconViews[2].getLayoutParams();
				 iconLp.addRule(RelativeLayout.RIGHT_OF, R.id.img_2);
				 iconLp.leftMargin=(iconMargin);
					
				 iconViews[2].setLayoutParams(iconLp);
				}
			
			else{
				// Slots 1 and 2 flank dummy_seek with half margins, adding up to one baseMargin,
				// while slot 0 hangs off seekbar_2/img_2 and slot 3 off seekbar_3/img_3 with full
				// margins. The result is four evenly spaced columns; one or zero items also take
				// this branch.
				android.widget.RelativeLayout.LayoutParams iconLp=null;
				
				 RelativeLayout.LayoutParams params1= (RelativeLayout.LayoutParams) seekBars[0].getLayoutParams();
				 params1.addRule(RelativeLayout.LEFT_OF, R.id.seekbar_2);
				 params1.rightMargin=baseMargin;
				 
				seekBars[0].setLayoutParams(params1);
				
				 iconLp = (android.widget.RelativeLayout.LayoutParams) iconViews[0].getLayoutParams();
				iconLp.rightMargin=(iconMargin);
				iconLp.addRule(RelativeLayout.LEFT_OF, R.id.img_2);
					iconViews[0].setLayoutParams(iconLp);
				
				params1= (RelativeLayout.LayoutParams) seekBars[1].getLayoutParams();
				params1.addRule(RelativeLayout.LEFT_OF, R.id.dummy_seek);
				params1.rightMargin=baseMargin/2;
				seekBars[1].setLayoutParams(params1);
				
				
				 iconLp = (android.widget.RelativeLayout.LayoutParams) iconViews[1].getLayoutParams();
				 iconLp.addRule(RelativeLayout.LEFT_OF, R.id.dummy_seek);
				iconLp.rightMargin= (iconMargin/2);
				iconViews[1].setLayoutParams(iconLp);
				
				 params1= (android.widget.RelativeLayout.LayoutParams) seekBars[2].getLayoutParams();
				params1.addRule(RelativeLayout.RIGHT_OF, R.id.dummy_seek);
				params1.leftMargin=baseMargin/2;
				seekBars[2].setLayoutParams(params1);
				
				 iconLp = (android.widget.RelativeLayout.LayoutParams) iconViews[2].getLayoutParams();
				 iconLp.addRule(RelativeLayout.RIGHT_OF, R.id.dummy_seek);
				iconLp.leftMargin=(iconMargin/2);
				
				 iconViews[2].setLayoutParams(iconLp);
				 params1= (android.widget.RelativeLayout.LayoutParams) seekBars[3].getLayoutParams();
				params1.addRule(RelativeLayout.RIGHT_OF, R.id.seekbar_3);
				params1.leftMargin=baseMargin;
				seekBars[3].setLayoutParams(params1);
				
				 iconLp = (android.widget.RelativeLayout.LayoutParams) iconViews[3].getLayoutParams();
				 iconLp.addRule(RelativeLayout.RIGHT_OF, R.id.img_3);
				iconLp.leftMargin=(iconMargin);
			
				 iconViews[3].setLayoutParams(iconLp);
				}
				
			}
		
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		    // The layout must supply seekbar_1 to seekbar_4, img_1 to img_4 and dummy_seek, since
		    // the lookups and layout rules here depend on those ids.
		    rootView = inflater.inflate(R.layout.extvolfragment1_layout, container, false);
		    seekBars[0]=(SeekBar) rootView.findViewById(R.id.seekbar_1);
			seekBars[1]=(SeekBar) rootView.findViewById(R.id.seekbar_2);
			seekBars[2]=(SeekBar) rootView.findViewById(R.id.seekbar_3);
			seekBars[3]=(SeekBar) rootView.findViewById(R.id.seekbar_4);
			
			iconViews[0]=(ImageView) rootView.findViewById(R.id.img_1);
			iconViews[1]=(ImageView) rootView.findViewById(R.id.img_2);
			iconViews[2]=(ImageView) rootView.findViewById(R.id.img_3);
			iconViews[3]=(ImageView) rootView.findViewById(R.id.img_4);
			
			// Registering the listener before updateSeekBars means the setProgress calls in it
			// also reach onProgressChanged.
			seekBars[0].setOnSeekBarChangeListener(ExternalVolumeFragment.this);
			seekBars[1].setOnSeekBarChangeListener(ExternalVolumeFragment.this);
			seekBars[2].setOnSeekBarChangeListener(ExternalVolumeFragment.this);
			seekBars[3].setOnSeekBarChangeListener(ExternalVolumeFragment.this);
			
			// getDimension returns pixels, so the margins are already scaled for the screen
			// density when they reach the layout params.
			baseMargin=(int) getResources().getDimension(R.dimen.margin_xxxlarge);
			iconMargin=baseMargin;
	          int screenLayout = getResources().getConfiguration().screenLayout;
	          int size = screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
	          // On large or bigger screens the icon margin drops by half the default icon size;
	          // for example, baseMargin 120 and icon size 48 give iconMargin 96.
	          if(size>=Configuration.SCREENLAYOUT_SIZE_LARGE){
	        	  int defaultIconSize=(int) getResources().getDimension(R.dimen.default_icon_size);
	        	  iconMargin=baseMargin-defaultIconSize/2;
	          }
	          
	          
			// Runs last because it reads the bound views and both margins.
			updateSeekBars();
			rootView.invalidate();
			return rootView;
			
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// The bar's view id decides which levelIndexes slot, and so which streamingLevels entry,
		// gets written; every progress change is stored, including ones made by code.
		switch(seekBar.getId()){
			case R.id.seekbar_1:
			// The cast keeps only the low eight bits of progress, and the value lands in the entry
			// for the source shown on this bar.
			FrameCodec.streamingLevels[levelIndexes[0]]=(byte)progress;
			break;
			case R.id.seekbar_2:
			FrameCodec.streamingLevels[levelIndexes[1]]=(byte)progress;
			break;
			case R.id.seekbar_3:
			FrameCodec.streamingLevels[levelIndexes[2]]=(byte)progress;
			break;
			case R.id.seekbar_4:
			FrameCodec.streamingLevels[levelIndexes[3]]=(byte)progress;
			break;
			default:break;
		}
		
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	
	}
	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Levels are sent once, when the finger lifts, rather than on each step; in demo mode
		// nothing is sent, but onProgressChanged has still stored the new level locally.
		if(DataStore.getInstance().isDemoMode()==false){
		 DeviceInfo dInfo= BluetoothChatActivity.getConnectionManager();
		 FrontController.getInstance().sendStreamingLevels(dInfo);
		 
		}
	
	}
	
	/**
	 * Re-reads item states and levels so the bars match the current shared data without inflating
	 * the view again.
	 */
	public void refreshView(){
		getView().invalidate();
		updateSeekBars();
	}
	
	

}
