/*
 * Shows up to two volume sliders for the second page of the external device volume pager, each
 * paired with a source icon. onCreate picks one of four icon sets by theme. onCreateView finds the
 * views, works out the margins and calls refreshSeekBars. refreshSeekBars reads
 * ExternalDeviceVolActivity.secondPageItems and the source states in DataStore to choose each
 * slider's look, icon and channel, then loads its level from the shared FrameCodec.streamingLevels
 * array. Dragging a slider writes its level into that array, and releasing it sends all levels to
 * the connected device unless demo mode is on. The owner calls refresh after the item list or
 * source states change.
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

public final class ExtVolumeFragment extends Fragment implements SeekBar.OnSeekBarChangeListener {
    /**
     * Horizontal gap in pixels between the two slider and icon pairs, set in onCreateView.
     * refreshSeekBars gives each side half of it around dummy_seek, so the two pairs end up this
     * far apart.
     */
    private int bigMargin;
    private int smallMargin;
    private View rootView;
    
    /**
     * All four sets keep two entries per source in the same order: index sourceId * 2 is the
     * inactive icon and sourceId * 2 + 1 the active one, so source 2 uses indexes 4 and 5. With
     * twelve entries, sourceId must lie in 0 to 5.
     */
    private int[] blackIcons = {
        R.drawable.black_icon_carousel_tv_small,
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
        R.drawable.black_icon_carousel_jack_small_active,
    };
    
    private int[] whiteIcons = {
        R.drawable.white_icon_carousel_tv_small,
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
        R.drawable.white_icon_carousel_jack_small_active,
    };

    private int[] blackHcIcons = {
        R.drawable.black_hc_icon_carousel_tv_small,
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
        R.drawable.black_hc_icon_carousel_jack_small_active,
    };
    
    private int[] whiteHcIcons = {
            R.drawable.white_hc_icon_carousel_tv_small,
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
            R.drawable.white_hc_icon_carousel_jack_small_active,
    };

    /**
     * Chosen by theme in onCreate; stays null for a theme outside 0 to 3, and refreshSeekBars would
     * then fail on first use.
     */
    private int[] icons;
    /**
     * Source id shown by each slider; entries default to 0, so an unused slider still reads and
     * writes FrameCodec.streamingLevels[0].
     */
    private int[] channels = new int[2];
    
    /**
     * Slot 0 holds seekbar_5 and img_5, which sit on the left, or in the centre when there is one
     * item. Slot 1 holds seekbar_6 and img_6 on the right. Both arrays are filled in onCreateView
     * and share their index with channels.
     */
    private SeekBar[] seekBars = new SeekBar[2];
    private ImageView[] iconViews = new ImageView[2];
    
    ArrayList devices = DataStore.getInstance().getAudioSources();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Themes 0 and 2 take the black sets and 1 and 3 the white ones, with 2 and 3 using the hc
        // variants. refreshSeekBars uses the same split to choose between progress and
        // progress_wt.
        switch (DataStore.appTheme) {
        case 0:
            icons = blackIcons;
            break;
            
        case 1:
            icons = whiteIcons;
            break;
            
        case 2:
            icons = blackHcIcons;
            break;
            
        case 3:
            icons = whiteHcIcons;
            break;
        }
        
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Rebuilds both slots from ExternalDeviceVolActivity.secondPageItems, putting item i in slot
     * i, so that list must hold at most two items. Every call starts by hiding all four views, so
     * a slot with no item stays gone. seekBars and iconViews must already be filled by
     * onCreateView.
     */
    private void refreshSeekBars() {
        seekBars[0].setVisibility(View.GONE);
        seekBars[1].setVisibility(View.GONE);
        iconViews[0].setVisibility(View.GONE);
        iconViews[1].setVisibility(View.GONE);

        // Each item is either active or inactive. An active item gets the theme's progress
        // drawable, the active icon and a slider content description. An inactive item gets
        // seekbar_progress_inactive and the inactive icon, and the slider's content description is
        // left unchanged. Both cases record sourceId as the slot's channel and give the icon the
        // item's label, even when that label is empty.
        for (int i = 0; i < ExternalDeviceVolActivity.secondPageItems.size(); i++) {
            String[] streamingSourceNames = DataStore.getInstance().getStreamingSources();
            String description = "";

            // Outside demo mode a source counts as active only when its state is 2.
            if (!DataStore.getInstance().isDemoMode()) {
                if (DataStore.getInstance().getSourceState(ExternalDeviceVolActivity.secondPageItems.get(i).sourceId) == 2) {
                    seekBars[i].setVisibility(View.VISIBLE);

                    Drawable progressDrawable;
                    if (DataStore.appTheme == 0
                            || DataStore.appTheme == 2) {
                        progressDrawable = getResources().getDrawable(R.drawable.progress);
                    } else {
                        progressDrawable = getResources().getDrawable(R.drawable.progress_wt);
                    }

                    // The old drawable's bounds are copied onto the new one, so the swapped-in
                    // drawable draws at the same size and position without waiting for another
                    // layout pass.
                    Rect bound = seekBars[i].getProgressDrawable().getBounds();
                    seekBars[i].setProgressDrawable(progressDrawable);
                    seekBars[i].getProgressDrawable().setBounds(bound);

                    // The slider is described by the item's label, or by the streaming source name
                    // at index sourceId when the label is empty.
                    if (ExternalDeviceVolActivity.secondPageItems.get(i).label.isEmpty()) {
                        description = streamingSourceNames[ExternalDeviceVolActivity.secondPageItems
                                .get(i).sourceId];
                        seekBars[i].setContentDescription(description);
                    } else {
                        seekBars[i].setContentDescription(ExternalDeviceVolActivity.secondPageItems
                                .get(i).label);
                    }

                    // The active icon sits at the odd index, so sourceId 1 gives index 3.
                    iconViews[i].setBackgroundResource(icons[ExternalDeviceVolActivity.secondPageItems
                            .get(i).sourceId * 2 + 1]);
                    iconViews[i].setVisibility(View.VISIBLE);

                    channels[i] = ExternalDeviceVolActivity.secondPageItems.get(i).sourceId;
                    description = ExternalDeviceVolActivity.secondPageItems.get(i).label;
                    iconViews[i].setContentDescription(description);
                } else {
                    // The inactive icon sits at the even index, so sourceId 1 gives index 2.
                    iconViews[i].setBackgroundResource(icons[ExternalDeviceVolActivity.secondPageItems
                            .get(i).sourceId * 2]);

                    iconViews[i].setVisibility(View.VISIBLE);
                    seekBars[i].setVisibility(View.VISIBLE);

                    Drawable progressDrawable = getResources().getDrawable(
                            R.drawable.seekbar_progress_inactive);
                    Rect bound = seekBars[i].getProgressDrawable().getBounds();
                    seekBars[i].setProgressDrawable(progressDrawable);
                    seekBars[i].getProgressDrawable().setBounds(bound);

                    channels[i] = ExternalDeviceVolActivity.secondPageItems.get(i).sourceId;
                    description = ExternalDeviceVolActivity.secondPageItems.get(i).label;
                    iconViews[i].setContentDescription(description);
                }
            } else {
                // In demo mode state 1 counts as active. The rest mirrors the branch above.
                if (1 == DataStore.getInstance().getSourceState(
                        ExternalDeviceVolActivity.secondPageItems.get(i).sourceId)) {
                    seekBars[i].setVisibility(View.VISIBLE);

                    Drawable progressDrawable;
                    if (DataStore.appTheme == 0
                            || DataStore.appTheme == 2) {
                        progressDrawable = getResources().getDrawable(R.drawable.progress);
                    } else {
                        progressDrawable = getResources().getDrawable(R.drawable.progress_wt);
                    }

                    Rect bound = seekBars[i].getProgressDrawable().getBounds();
                    seekBars[i].setProgressDrawable(progressDrawable);
                    seekBars[i].getProgressDrawable().setBounds(bound);

                    if (ExternalDeviceVolActivity.secondPageItems.get(i).label.isEmpty()) {
                        description = streamingSourceNames[ExternalDeviceVolActivity.secondPageItems
                                .get(i).sourceId];
                        seekBars[i].setContentDescription(description);
                    } else {
                        seekBars[i].setContentDescription(ExternalDeviceVolActivity.secondPageItems
                                .get(i).label);
                    }

                    iconViews[i].setBackgroundResource(icons[ExternalDeviceVolActivity.secondPageItems
                            .get(i).sourceId * 2 + 1]);
                    iconViews[i].setVisibility(View.VISIBLE);
                    channels[i] = ExternalDeviceVolActivity.secondPageItems.get(i).sourceId;
                    description = ExternalDeviceVolActivity.secondPageItems.get(i).label;
                    iconViews[i].setContentDescription(description);
                } else {
                    iconViews[i].setBackgroundResource(icons[ExternalDeviceVolActivity.secondPageItems
                            .get(i).sourceId * 2]);
                    iconViews[i].setVisibility(View.VISIBLE);
                    seekBars[i].setVisibility(View.VISIBLE);

                    Drawable progressDrawable = getResources().getDrawable(
                            R.drawable.seekbar_progress_inactive);
                    Rect bound = seekBars[i].getProgressDrawable().getBounds();
                    seekBars[i].setProgressDrawable(progressDrawable);
                    seekBars[i].getProgressDrawable().setBounds(bound);

                    channels[i] = ExternalDeviceVolActivity.secondPageItems.get(i).sourceId;
                    description = ExternalDeviceVolActivity.secondPageItems.get(i).label;
                    iconViews[i].setContentDescription(description);
                }
            }
        }

        // Both sliders are set even when hidden, and a slot with no item keeps the channel from an
        // earlier call. A changed value here also fires onProgressChanged, which writes the
        // slider's value back into the same entry.
        seekBars[0].setProgress(FrameCodec.streamingLevels[channels[0]]);
        seekBars[1].setProgress(FrameCodec.streamingLevels[channels[1]]);

        // With one item, slot 0 is centred. With two items, slot 0 goes left of dummy_seek and
        // slot 1 right of it. Each slider is offset by bigMargin / 2 and each icon by smallMargin
        // / 2, so a 60-pixel bigMargin puts each slider 30 pixels from the centre.
        if (ExternalDeviceVolActivity.secondPageItems.size() == 1) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) seekBars[0]
                    .getLayoutParams();
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            seekBars[0].setLayoutParams(params);

            RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) iconViews[0]
                    .getLayoutParams();
            params2.addRule(RelativeLayout.CENTER_HORIZONTAL);
            iconViews[0].setLayoutParams(params2);

        } else if (ExternalDeviceVolActivity.secondPageItems.size() == 2) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) seekBars[0]
                    .getLayoutParams();
            params.addRule(RelativeLayout.LEFT_OF, R.id.dummy_seek);
            params.rightMargin = bigMargin / 2;
            seekBars[0].setLayoutParams(params);

            RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) iconViews[0]
                    .getLayoutParams();
            params2.rightMargin = smallMargin / 2;
            params2.addRule(RelativeLayout.LEFT_OF, R.id.dummy_seek);
            iconViews[0].setLayoutParams(params2);

            RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) seekBars[1]
                    .getLayoutParams();
            params3.addRule(RelativeLayout.RIGHT_OF, R.id.dummy_seek);
            params3.leftMargin = bigMargin / 2;
            seekBars[1].setLayoutParams(params3);

            RelativeLayout.LayoutParams params4 = (RelativeLayout.LayoutParams) iconViews[1]
                    .getLayoutParams();
            params4.addRule(RelativeLayout.RIGHT_OF, R.id.dummy_seek);
            params4.leftMargin = smallMargin / 2;
            iconViews[1].setLayoutParams(params4);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        rootView = inflater.inflate(R.layout.extvolfragment2_layout, container, false);

        seekBars[0] = (SeekBar) rootView.findViewById(R.id.seekbar_5);
        seekBars[1] = (SeekBar) rootView.findViewById(R.id.seekbar_6);

        iconViews[0] = (ImageView) rootView.findViewById(R.id.img_5);
        iconViews[1] = (ImageView) rootView.findViewById(R.id.img_6);

        // One listener serves both sliders, and onProgressChanged tells them apart by view id.
        seekBars[0].setOnSeekBarChangeListener(this);
        seekBars[1].setOnSeekBarChangeListener(this);

        bigMargin = (int) getResources().getDimension(R.dimen.margin_xxxlarge);
        smallMargin = bigMargin;
        // Masking screenLayout leaves only the size class, so the test below matches large and
        // xlarge screens. On those screens the icons move closer by half the default icon size: a
        // 60-pixel margin and a 40-pixel icon give a smallMargin of 40.
        int screenSize = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);

        // large screens and up
        if (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            int icon_size = (int) getResources().getDimension(R.dimen.default_icon_size);
            smallMargin -= (icon_size / 2);
        }

        // Needs the views found above and icons set in onCreate, so onCreate must run before this.
        refreshSeekBars();
        rootView.invalidate();

        return rootView;
    }

    /**
     * fromUser is not checked, so programmatic setProgress calls land here too. The value is
     * stored at the slot's channel in the shared array only, and nothing is sent until
     * onStopTrackingTouch. The byte cast keeps values 0 to 127 unchanged.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (seekBar.getId()) {
        case R.id.seekbar_5:
            FrameCodec.streamingLevels[channels[0]] = (byte) progress;
            break;

        case R.id.seekbar_6:
            FrameCodec.streamingLevels[channels[1]] = (byte) progress;
            break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Sends all levels once per drag, on release, instead of on every step. In demo mode the
     * levels change only locally.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (!DataStore.getInstance().isDemoMode()) {
            DeviceInfo deviceInfo = BluetoothChatActivity.getConnectionManager();
            FrontController.sendStreamingLevels(deviceInfo);
        }
    }

    /**
     * getView() is null before onCreateView and after the view is destroyed, so call this only
     * while the fragment's view exists.
     */
    public void refresh() {
        refreshSeekBars();
        getView().invalidate();

    }
}
