/*
 * Caches one settings row's child views so a recycled row is rebound without new lookups; it also
 * keeps its creating adapter.
 */
package com.weldefen.connectline.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

final class SettingsViewHolder {
    final SettingsAdapter adapter;
    
    ImageView icon;
    TextView label;
    ToggleButton toggle;
    View bottomBar;
    ImageView arrow;

    SettingsViewHolder(SettingsAdapter adapter) {
        this.adapter = adapter;
    }
}
