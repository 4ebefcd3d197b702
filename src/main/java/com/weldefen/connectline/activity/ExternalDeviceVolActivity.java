/*
 * Shows the enabled audio sources from DataStore across a two-page ViewPager with two dot
 * indicators. splitLevelItems scans the first six sources and puts up to four enabled ones on page
 * one and the rest on page two, in static lists that updateDots also reads. It also picks the
 * start page as the page holding the active source. Device events in setSelectedSource re-split
 * the lists and refresh the page fragments, while page changes and onResume redraw the dots. Done
 * finishes with RESULT_CANCELED and back with RESULT_OK, so the caller can tell the two apart.
 */
package com.weldefen.connectline.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldefen.connectline.BaseActivity;
import com.weldefen.connectline.R;
import com.weldefen.connectline.b.AudioSource;
import com.weldefen.connectline.b.DataStore;
import com.weldefen.connectline.utilities.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class ExternalDeviceVolActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {
	/**
	 * Rebuilt from scratch by every splitLevelItems call and set to null in onDestroy; updateDots
	 * reads their sizes, so a split has to happen before any dot update.
	 */
	public static List<AudioSource> firstPageItems, secondPageItems;
	static ExternalVolumeFragment firstPageList;
	static ExtVolumeFragment secondPageList;

	static ImageView firstDot, secondDot;
	private ExtVolumePagerAdapter pagerAdapter;
	private ViewPager pager;
	/**
	 * Read from DataStore once, when the activity object is built; every later re-split works on
	 * this same list reference.
	 */
	private ArrayList<AudioSource> levelItems = DataStore.getInstance().getAudioSources();
	/**
	 * Start page, 0 or 1; splitLevelItems sets it to the page where the active source lands and
	 * otherwise leaves it unchanged.
	 */
	private int currentPage = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_externaldevice_vol);

		((Button) findViewById(R.id.btn_done)).setOnClickListener(this);
		((LinearLayout) findViewById(R.id.btn_back)).setOnClickListener(this);
		TextView title = (TextView) findViewById(R.id.txt_setting_title);
		title.setText(getString(R.string.Settings_streamingLevels));

		firstDot = (ImageView) findViewById(R.id.image_first);
		secondDot = (ImageView) findViewById(R.id.image_second);
		pager = (ViewPager) findViewById(R.id.pager);
		// The adapter needs getSupportFragmentManager() of the base activity, so it is built after
		// super.onCreate.
		pagerAdapter = new ExtVolumePagerAdapter(getSupportFragmentManager());

		// Runs before setCurrentItem so that currentPage already points at the page holding the
		// active source.
		splitLevelItems(); // split devices by pages
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(this);
		pager.setCurrentItem(currentPage);
		pagerAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_done:
			// A parent that handles results the way GatewaySettingsActivity.onActivityResult does
			// closes itself on RESULT_CANCELED, so Done closes the whole settings chain while back
			// returns only one level.
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.btn_back:
			setResult(RESULT_OK);
			finish();
			this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			break;

		default:
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		setResult(RESULT_OK);
		finish();
		this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	@Override
	protected void onStart() {
		super.onStart();
		BluetoothChatActivity.logEvent("ConfigureStreamingLevels", false);	// event logging
	}
	
	
	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Dot state is not kept anywhere, so it is redrawn for the pager's current page on each
		// resume.
		updateDots(pager.getCurrentItem());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The page lists and dots are static and outlive this activity, so they are cleared here;
		// updateDots would throw if it ran after this.
		pager = null;
		pagerAdapter = null;
		firstPageItems = null;
		secondPageItems = null;
		firstDot = null;
		secondDot = null;
	}

	/**
	 * Handles device events: reconnects on errors and refreshes the pages when the sources change
	 */
	@Override
	public final void setSelectedSource(int sourceId) {
		
		// Codes 11 and 110 both open the connection screen, the eight codes from 100 to 136
		// rebuild the pages, and every other code is ignored.
		switch (sourceId) {
		
		case 11:
			AppUtils.startConnectionActivity(this);
			break;

		case 100:
		case 106:
		case 108:
		case 113:
		case 117:
		case 121:
		case 125:
		case 136:

			// Re-split the level items
			splitLevelItems();
			pagerAdapter.notifyDataSetChanged();

			// A page fragment is refreshed only when its list has items; the second fragment is
			// created on first use instead of being refreshed.
			if (firstPageItems != null && firstPageItems.size() > 0)
				firstPageList.refreshView();
			if (secondPageItems != null && secondPageItems.size() > 0) {
				if (secondPageList == null) {
					secondPageList = new ExtVolumeFragment();
				} else
					secondPageList.refresh();
			}
			break;


		case 110:
			AppUtils.startConnectionActivity(this);
			break;
			
		default:
			break;
		}
	}

	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public final void onPageScrollStateChanged(int state) {
	}

	@Override
	public final void onPageSelected(int position) {
		updateDots(position);
	}

	/**
	 * Update page dots icon based on current page
	 * 
	 * @param position
	 */
	private static void updateDots(int position) {
		// Example: with three enabled sources, demo mode off and page 0 shown, the first list
		// holds 3 items and the second holds 0, so both dots stay hidden; with five enabled
		// sources, the fifth goes to page two and both dots show.
		firstDot.setVisibility(View.INVISIBLE);
		secondDot.setVisibility(View.INVISIBLE);

		// Update the page indicator
		if (position == 0) {
			// Themes 0 and 2 get the black dot for the current page and every other theme gets the
			// white one; the other dot is always grey.
			if (DataStore.appTheme != 0 && DataStore.appTheme != 2) {
				firstDot.setBackgroundResource(R.drawable.white_button_page);
			} else {
				firstDot.setBackgroundResource(R.drawable.black_button_page);
			}
			secondDot.setBackgroundResource(R.drawable.button_page_grey);

			if (firstPageItems.size() > 4 || secondPageItems.size() > 0 || DataStore.getInstance().isDemoMode()) {
				firstDot.setVisibility(View.VISIBLE);
				secondDot.setVisibility(View.VISIBLE);
			} else {
				firstDot.setVisibility(View.INVISIBLE);
				secondDot.setVisibility(View.INVISIBLE);
			}
		} else if (position == 1) {
			// Page two exists, so both dots show.
			firstDot.setVisibility(View.VISIBLE);
			secondDot.setVisibility(View.VISIBLE);
			firstDot.setBackgroundResource(R.drawable.button_page_grey);

			if (DataStore.appTheme != 0 && DataStore.appTheme != 2) {
				secondDot.setBackgroundResource(R.drawable.white_button_page);
			} else {
				secondDot.setBackgroundResource(R.drawable.black_button_page);
			}
		}
	}

	private void splitLevelItems() {
		firstPageItems = new ArrayList<>();
		secondPageItems = new ArrayList<>();
		
		// Reads indices 0 to 5, so levelItems must hold at least six entries or get throws.
		// Example: if entries 0, 1, 2, 4 and 5 are enabled, page one gets 0, 1, 2 and 4, and page
		// two gets 5.
		for (int i = 0; i <= 5; i++) {

			if (((AudioSource) levelItems.get(i)).enabled == 1) {
				if (firstPageItems.size() < 4) {
					firstPageItems.add(levelItems.get(i));

					// Check if the current active source in the first page or
					// not
					if (DataStore.getInstance().findActiveSource() != null && ((AudioSource) levelItems.get(i)).sourceId == DataStore.getInstance().findActiveSource().intValue()) {
						currentPage = 0;
					}
				} else {
					secondPageItems.add(levelItems.get(i));
					// Check if the current active source in the second page or
					// not
					if (DataStore.getInstance().findActiveSource() != null && ((AudioSource) levelItems.get(i)).sourceId == DataStore.getInstance().findActiveSource().intValue()) {
						currentPage = 1;
					}
				}
			}
		}
	}
}
