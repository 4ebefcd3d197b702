package com.weldefen.connectline.activity;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.weldefen.connectline.R;

/**
 * Pages of GuideScreenActivity, one per page dot: guide pages and, from Ice Cream Sandwich on,
 * BluetoothPairingFragment as the second page, which finds and connects the streamer.
 */
public final class GuidePagerAdapter extends FragmentPagerAdapter {

	public GuidePagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public int getCount() {
		// Same check as GuideScreenActivity, so pages and dots match.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			return 7;
		return 2;
	}

	@Override
	public Fragment getItem(int position) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && position == 1)
			return new BluetoothPairingFragment();
		return new GuidePageFragment();
	}

	/**
	 * A guide page: how to pair the streamer with the phone.
	 */
	public static final class GuidePageFragment extends Fragment {

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return inflater.inflate(R.layout.fragment_guide_page, container, false);
		}
	}
}
