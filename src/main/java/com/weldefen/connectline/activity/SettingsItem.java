package com.weldefen.connectline.activity;

/**
 * One row of the settings list; SettingsAdapter reads the fields directly.
 */
public final class SettingsItem {

	/**
	 * Drawable shown as the row icon.
	 */
	final int iconResId;
	/**
	 * Row id (R.id.row_*), stored as the tag of the row's title view.
	 */
	final int tagId;
	final String title;
	/**
	 * Shows the demo-mode switch instead of the arrow.
	 */
	final boolean showToggle;

	public SettingsItem(int iconResId, int tagId, String title, boolean showToggle) {
		this.iconResId = iconResId;
		this.tagId = tagId;
		this.title = title;
		this.showToggle = showToggle;
	}
}
