/*
 * Gives the volume pager one or two pages and, as a side effect of getCount, shows or hides the
 * activity's two page dots. Page 0 is an ExternalVolumeFragment and page 1 an ExtVolumeFragment.
 * getItem stores each new fragment in a static field of ExternalDeviceVolActivity so the activity
 * can reach the current page.
 */
package com.weldefen.connectline.activity;

import android.support.v4.app.Fragment;
import android.view.View;

import com.weldefen.connectline.b.DataStore;

public final class ExtVolumePagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter {
    public ExtVolumePagerAdapter(android.support.v4.app.FragmentManager fm) {
        super(fm);

    }

    /**
     * Returns one page only outside demo mode, when the first list exists with at most four items
     * and the second list exists but is empty. For example, 3 and 0 items give one page with
     * hidden dots. 5 and 0 items, or either list null, give two pages.
     */
    @Override
    public int getCount() {

        if (DataStore.getInstance().isDemoMode()) {
            ExternalDeviceVolActivity.firstDot.setVisibility(View.VISIBLE);
            ExternalDeviceVolActivity.secondDot.setVisibility(View.VISIBLE);
            return 2;

        } else {
            if (ExternalDeviceVolActivity.firstPageItems != null
                    && ExternalDeviceVolActivity.firstPageItems.size() <= 4
                    && ExternalDeviceVolActivity.secondPageItems != null
                    && ExternalDeviceVolActivity.secondPageItems.size() == 0) {

                ExternalDeviceVolActivity.firstDot.setVisibility(View.INVISIBLE);
                ExternalDeviceVolActivity.secondDot.setVisibility(View.INVISIBLE);
                return 1;

            } else {
                ExternalDeviceVolActivity.firstDot.setVisibility(View.VISIBLE);
                ExternalDeviceVolActivity.secondDot.setVisibility(View.VISIBLE);
                return 2;
            }
        }
    }

    /**
     * Builds a new fragment on every call, replacing the static reference. Any position other than
     * 0 or 1 returns null.
     */
    @Override
    public Fragment getItem(int i) {
        Fragment fragment = null;
        switch (i) {
        case 0:
            ExternalDeviceVolActivity.firstPageList = new ExternalVolumeFragment();
            fragment = ExternalDeviceVolActivity.firstPageList;
            break;

        case 1:
            ExternalDeviceVolActivity.secondPageList = new ExtVolumeFragment();
            fragment = ExternalDeviceVolActivity.secondPageList;
            break;
        }

        return fragment;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE marks every page as changed, so the pager rebuilds its fragments whenever
        // the data set changes.
        return POSITION_NONE;
    }
}
