/*
 * Shows the guide pages in a ViewPager with a row of page dots. Two dots are always used. Before
 * Ice Cream Sandwich, five more dots are made visible and added, for seven in all. Each page
 * selection and each resume recolours the dots, so the dot whose index equals the page takes the
 * theme colour and the rest turn grey.
 */
package com.weldefen.connectline.activity;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.weldefen.connectline.BaseActivity;
import com.weldefen.connectline.R;
import com.weldefen.connectline.b.DataStore;

import java.util.ArrayList;

/**
 * 
 * Guidescreen activity to display the ViewPager layout with page dots
 * 
 */
public class GuideScreenActivity extends BaseActivity implements ViewPager.OnPageChangeListener {
	private ViewPager pager;
	private GuidePagerAdapter pagerAdapter;
	/**
	 * List order is the page order: updateDots colours dot i for page i.
	 */
	private ArrayList dotViews = new ArrayList();

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_guide_screen);
		pagerAdapter = new GuidePagerAdapter(getSupportFragmentManager());

		pager = (ViewPager) findViewById(R.id.pager_guidescreen);
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(this);

		// Add the dot icons when onCreate this screen
		dotViews.add((ImageView) findViewById(R.id.dot_image_first));
		dotViews.add((ImageView) findViewById(R.id.dot_image_second));

		// On platform levels below Ice Cream Sandwich, the third to seventh dots are shown and
		// appended after the first two.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			ImageView cornerImageView;
			cornerImageView = (ImageView) findViewById(R.id.dot_image_third);
			cornerImageView.setVisibility(View.VISIBLE);
			
			dotViews.add(cornerImageView);
			cornerImageView = (ImageView) findViewById(R.id.dot_image_fourth);
			cornerImageView.setVisibility(View.VISIBLE);
			
			dotViews.add(cornerImageView);
			cornerImageView = (ImageView) findViewById(R.id.dot_image_fifth);
			cornerImageView.setVisibility(View.VISIBLE);
			
			dotViews.add(cornerImageView);
			cornerImageView = (ImageView) findViewById(R.id.dot_image_sixth);
			cornerImageView.setVisibility(View.VISIBLE);
			
			dotViews.add(cornerImageView);
			cornerImageView = (ImageView) findViewById(R.id.dot_image_seventh);
			cornerImageView.setVisibility(View.VISIBLE);
			
			dotViews.add(cornerImageView);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Dots are redrawn for the current page on every resume, since their colours are not kept.
		updateDots(pager.getCurrentItem());

	}

	@Override
	public void onBackPressed() {
		// Finishes without setting a result and plays the slide-back transition.
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	/**
	 * Every device event is ignored on this screen.
	 */
	@Override
	public final void setSelectedSource(int s) {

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
	private void updateDots(int position) {
		// Example: on page 1 with theme 1, the second dot turns white and all the others turn
		// grey; a position with no matching dot leaves every dot grey.
		for (int i = 0; i < dotViews.size(); i++) {

			ImageView dotView = ((ImageView) dotViews.get(i));
			if (position == i) {
				if (DataStore.appTheme != 0 && DataStore.appTheme != 2) {
					dotView.setBackgroundResource(R.drawable.white_button_page);
				} else {
					dotView.setBackgroundResource(R.drawable.black_button_page);
				}
			} else {

				dotView.setBackgroundResource(R.drawable.button_page_grey);
			}

		}
	}
}
