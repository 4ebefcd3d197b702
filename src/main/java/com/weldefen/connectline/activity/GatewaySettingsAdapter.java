package com.weldefen.connectline.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.weldefen.connectline.AppConfig;
import com.weldefen.connectline.R;

import java.util.ArrayList;

/**
 * Expandable list of gateway settings: SourceGroup titles as groups, SourceInfo rows as children.
 * A row's switch sets SourceInfo.enabled and hands the row to GatewaySettingsActivity.
 */
public final class GatewaySettingsAdapter extends BaseExpandableListAdapter {

	Context context;
	private ArrayList groups;
	private LayoutInflater inflater;

	/**
	 * Constructor; context must be the GatewaySettingsActivity that handles the switches.
	 */
	public GatewaySettingsAdapter(Context context, ArrayList groups) {
		this.context = context;
		this.groups = groups;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return ((SourceGroup) groups.get(groupPosition)).entries.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return ((SourceGroup) groups.get(groupPosition)).entries.get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Children must be selectable, or the activity's OnChildClickListener never fires.
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = inflater.inflate(R.layout.gateway_settings_group, parent, false);
		TextView title = (TextView) convertView.findViewById(R.id.txt_group_title);
		title.setText(((SourceGroup) groups.get(groupPosition)).title);
		return convertView;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		final SourceInfo info = (SourceInfo) getChild(groupPosition, childPosition);

		if (convertView == null)
			convertView = inflater.inflate(R.layout.gateway_settings_row, parent, false);
		((TextView) convertView.findViewById(R.id.txt_row_title)).setText(info.label);
		((TextView) convertView.findViewById(R.id.txt_row_info)).setText(info.value);

		ToggleButton toggle = (ToggleButton) convertView.findViewById(R.id.switch_row);
		// Rows 5 and 6 of the phone group open the ring-tone screens (see the activity's
		// OnChildClickListener) and have no switch.
		if (groupPosition == 0 && !AppConfig.phoneVariant
				&& (childPosition == 5 || childPosition == 6)) {
			toggle.setVisibility(View.GONE);
			toggle.setOnClickListener(null);
			return convertView;
		}
		toggle.setVisibility(View.VISIBLE);
		toggle.setChecked(info.enabled);
		// A click listener fires only on a user tap, so binding with setChecked sends nothing.
		toggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				info.enabled = ((ToggleButton) v).isChecked();
				((GatewaySettingsActivity) context).handleItemClick(info, groupPosition, childPosition);
			}
		});
		return convertView;
	}
}
