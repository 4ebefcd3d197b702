/*
 * Builds a three-group expandable list of gateway settings (phone, gateway, other) from paired
 * string arrays, and each row's enabled flag comes from the AppSettings held by DataStore.
 * handleItemClick maps a group and row to a settings bit number, and applySetting writes that bit
 * into FrameCodec.dispenserSettings. applySetting then sets or clears bit 0 depending on whether
 * the bytes still match the stored factory defaults, and sends the settings to the device unless
 * demo mode is on. Only one group is open at a time. A child ringtone screen that returns
 * RESULT_CANCELED closes this screen as well.
 */
package com.weldefen.connectline.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldefen.connectline.AppConfig;
import com.weldefen.connectline.BaseActivity;
import com.weldefen.connectline.InputSource;
import com.weldefen.connectline.R;
import com.weldefen.connectline.controller.FrontController;
import com.weldefen.connectline.b.AppSettings;
import com.weldefen.connectline.b.DataStore;
import com.weldefen.connectline.protocol.DeviceInfo;
import com.weldefen.connectline.protocol.FrameCodec;
import com.weldefen.connectline.utilities.AppUtils;

import java.util.ArrayList;

public class GatewaySettingsActivity extends BaseActivity implements View.OnClickListener, ExpandableListView.OnGroupCollapseListener, ExpandableListView.OnGroupExpandListener {

	ExpandableListView settingsList;
	GatewaySettingsAdapter settingsAdapter;
	AppSettings gatewayConfig;
	/**
	 * Both are reset to -1 when a group collapses.
	 */
	int expandedGroupIndex = -1;
	int selectedChildIndex = -1;
	/**
	 * Raw lists: groups holds SourceGroup items, and children is replaced by a new list for each
	 * group after the first, so every group owns a separate entry list.
	 */
	ArrayList groups = new ArrayList();
	ArrayList children = new ArrayList();

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gatewaysetting);
		FrameCodec.applyDispenserSettings();

		// Row flags are copied from these settings when the rows are built, not bound to them.
		gatewayConfig = DataStore.getInstance().getSettings();
		TextView title = (TextView) findViewById(R.id.txt_setting_title);
		title.setText(getString(R.string.Settings_gatewaySettings));

		SourceGroup item = new SourceGroup();
		item.title = getString(R.string.GatewaySettings_header_phone);
		String[] headers = getResources().getStringArray(R.array.gateway_setting_phone);
		String values[] = getResources().getStringArray(R.array.gateway_setting_phone_info);
		// The info array is indexed with the same index as the header array, so it must be at
		// least as long. Rows with no matching case, such as row 6, keep the default enabled value
		// of SourceInfo.
		for (int i = 0; i < headers.length; i++) {
			SourceInfo sourceInfo = new SourceInfo();
			sourceInfo.label = headers[i];
			sourceInfo.value = values[i];
			switch (i) {
			case 0:
				sourceInfo.enabled = gatewayConfig.phoneOption1;
				break;
			case 1:
				sourceInfo.enabled = gatewayConfig.phoneOption2;
				break;
			case 2:
				sourceInfo.enabled = gatewayConfig.phoneOption3;
				break;
			case 3:
				sourceInfo.enabled = gatewayConfig.phoneOption4;
				break;
			case 4:
				sourceInfo.enabled = gatewayConfig.phoneOption5;
				break;
			case 5:
				// Row 5 shows phoneOption6 only when phoneVariant is set; otherwise it keeps its
				// default and opens a ringtone screen instead.
				if (AppConfig.phoneVariant)
					sourceInfo.enabled = gatewayConfig.phoneOption6;
				break;
			case 7:
				// Row 7 reads the same phoneOption6 flag that row 5 reads under phoneVariant.
				sourceInfo.enabled = gatewayConfig.phoneOption6;
				break;
			}
			// The first group fills the children list created with the field; the later groups
			// start from fresh lists.
			children.add(sourceInfo);
		}
		item.entries = children;
		groups.add(item);

		item = new SourceGroup();
		item.title = getString(R.string.GatewaySettings_header_gateway);
		children = new ArrayList();
		headers = getResources().getStringArray(R.array.gateway_setting_streamer);
		values = getResources().getStringArray(R.array.gateway_setting_streamer_info);
		for (int i = 0; i < headers.length; i++) {
			SourceInfo sourceInfo = new SourceInfo();
			sourceInfo.label = headers[i];
			sourceInfo.value = values[i];
			switch (i) {
			case 0:
				sourceInfo.enabled = gatewayConfig.streamerOption1;
				break;
			case 1:
				sourceInfo.enabled = gatewayConfig.streamerOption2;
				break;
			}
			children.add(sourceInfo);
		}
		item.entries = children;
		groups.add(item);

		item = new SourceGroup();
		item.title = getString(R.string.GatewaySettings_header_other);
		children = new ArrayList();
		headers = getResources().getStringArray(R.array.gateway_setting_others);
		values = getResources().getStringArray(R.array.gateway_setting_others_info);
		for (int i = 0; i < headers.length; i++) {

			SourceInfo sourceInfo = new SourceInfo();
			sourceInfo.label = headers[i];
			sourceInfo.value = values[i];
			// Example: with phoneVariant set, row 0 maps to otherOption1 and row 1 moves to index
			// 2, so it shows otherOption3; without the variant, row 1 shows otherOption2.
			int index = i;
			// When phoneVariant is set, the other-settings array has one fewer row; every row after
			// the first maps one option higher.
			if (AppConfig.phoneVariant && i > 0)
				index++;
			switch (index) {
			case 0:
				sourceInfo.enabled = gatewayConfig.otherOption1;
				break;
			case 1:
				sourceInfo.enabled = gatewayConfig.otherOption2;
				break;
			case 2:
				sourceInfo.enabled = gatewayConfig.otherOption3;
				break;
			case 3:
				sourceInfo.enabled = gatewayConfig.otherOption4;
				break;
			case 4:
				sourceInfo.enabled = gatewayConfig.otherOption5;
				break;
			case 5:
				sourceInfo.enabled = gatewayConfig.otherOption6;
				break;
			}

			children.add(sourceInfo);
		}
		item.entries = children;
		groups.add(item);

		settingsList = (ExpandableListView) findViewById(R.id.list);
		settingsList.setClickable(true);
		settingsAdapter = new GatewaySettingsAdapter(this, groups);
		settingsList.setAdapter(settingsAdapter);
		settingsList.setOnGroupExpandListener(this);
		settingsList.setOnGroupCollapseListener(this);
		// Only children of group 0 react here; clicks on the other groups do nothing in this
		// listener.
		settingsList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			public final boolean onChildClick(ExpandableListView expandablelistview, View view, int i, int j, long l) {
				// Rows 5 and 6 of the phone group open ringtone pickers only when phoneVariant is
				// off. Returning true consumes every child click.
				if(i==0 && !AppConfig.phoneVariant){
					switch (j) {
					case 5:
						Intent intent = new Intent(GatewaySettingsActivity.this, RingToneCell.class);						
						startActivityForResult(intent, 0);
						overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
						break;
					case 6:
						Intent intent1 = new Intent(GatewaySettingsActivity.this, RingToneLandline.class);
						startActivityForResult(intent1, 1);
						overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
						break;
					}
				}
				return true;
			}
		});

		((Button) findViewById(R.id.btn_done)).setOnClickListener(this);
		((LinearLayout) findViewById(R.id.btn_back)).setOnClickListener(this);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Forces every row to redraw, for instance after returning from a ringtone screen.
		settingsAdapter.notifyDataSetInvalidated();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_done:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.btn_back:
			setResult(RESULT_OK);
			finish();
			this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A child screen that returns RESULT_CANCELED (Done) closes this screen too, passing it up
		// the chain.
		if (resultCode == RESULT_CANCELED) {
			setResult(RESULT_CANCELED);
			finish();
		}
	}
	
	@Override
	public void onBackPressed() {
		setResult(RESULT_OK);
		finish();
		this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
	
	@Override
	public final void setSelectedSource(int s) {
		
		switch(s){
		case 11:
		// Both codes open the connection screen, and every other code is ignored.
		case 110:
			AppUtils.startConnectionActivity(this);
			break;
		default:
			break;
			
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		BluetoothChatActivity.logEvent("ConfigureStreamer", false);	// event logging
		
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}


	/**
	 * Passes the row's current enabled value as the bit state. Phone rows 0 to 4 map to bits 1, 2,
	 * 3, 8 and 11, and row 7 maps to bit 19. Gateway rows 0 and 1 map to bits 4 and 5. Other rows
	 * 0 to 5 map to bits 9, 10, 12, 13, 16 and 17. Any row without a mapping changes nothing.
	 */
	public final void handleItemClick(SourceInfo sourceinfo, int groupPosition, int childPosition) {
		if (groupPosition == 0) {
			switch (childPosition) {
			case 0:
				applySetting(1, sourceinfo.enabled);
				break;
			case 1:
				applySetting(2, sourceinfo.enabled);
				break;
			case 2:
				applySetting(3, sourceinfo.enabled);
				break;
			case 3:
				applySetting(8, sourceinfo.enabled);
				break;
			case 4:
				applySetting(11, sourceinfo.enabled);
				break;
			// Without phoneVariant this row makes no change. With it, execution falls through to
			// case 7 and sets option 19.
			case 5:
				if (AppConfig.phoneVariant == false)
					return;
			case 7:
				applySetting(19, sourceinfo.enabled);
				break;
			default:
				break;
			}
		} else if (groupPosition == 1) {
			switch (childPosition) {
			case 0:
				applySetting(4, sourceinfo.enabled);
				break;
			case 1:
				applySetting(5, sourceinfo.enabled);
				break;
			default:
				break;
			}
		} else if (groupPosition == 2) {
			int index = childPosition;
			// The index shift here depends on variant 6, while onCreate shifts on phoneVariant; the
			// two must agree for row and option to match.
			if (AppConfig.variant == InputSource.PHONE.getCode() && index > 0) // skip one entry for this variant
				index++;

			switch (index) {
			case 0:
				applySetting(9, sourceinfo.enabled);
				break;
			case 1:
				applySetting(10, sourceinfo.enabled);
				break;
			case 2:
				applySetting(12, sourceinfo.enabled);
				break;
			case 3:
				applySetting(13, sourceinfo.enabled);
				break;

			case 4:
				applySetting(16, sourceinfo.enabled);
				break;

			case 5:
				applySetting(17, sourceinfo.enabled);
				break;

			default:
				break;

			}
		}
	}

	@Override
	public void onGroupExpand(int groupPosition) {
		// Collapses every other group, so at most one stays expanded.
		int count = settingsAdapter.getGroupCount();
		for (int i = 0; i < count; i++) {
			if (i != groupPosition) {
				settingsList.collapseGroup(i);
			}
		}
	}

	private void applySetting(int option, boolean on) {
		
		// Preference file and key names are shared with whatever code stores the factory defaults,
		// so renaming them would lose the stored values.
		SharedPreferences pref = getSharedPreferences("MyPreferences", MODE_PRIVATE);
		// Factory defaults for the four settings bytes come from preferences, stored as signed
		// bytes, with built-in defaults when none are stored.
		int defaultByte0 = pref.getInt("defaultDispenserSettings_byte0", (byte) 0xF6);
		int defaultByte1 = pref.getInt("defaultDispenserSettings_byte1", 0x50);
		int defaultByte2 = pref.getInt("defaultDispenserSettings_byte2", 0x03);
		int defaultByte3 = pref.getInt("defaultDispenserSettings_byte3", 0x00);
		
		FrameCodec.setBit(FrameCodec.dispenserSettings, option, on);

		// Byte 0 is compared after an arithmetic shift right by one, so its lowest bit is left
		// out; bytes 1 to 3 must match exactly. Any difference sets bit 0, and a full match clears
		// it.
		if ((defaultByte0 >> 1) != (FrameCodec.dispenserSettings[0] >> 1) || defaultByte1 != FrameCodec.dispenserSettings[1] || defaultByte2 != FrameCodec.dispenserSettings[2] || defaultByte3 != FrameCodec.dispenserSettings[3])
			FrameCodec.setBit(FrameCodec.dispenserSettings, 0, true);
		else
			FrameCodec.setBit(FrameCodec.dispenserSettings, 0, false);
			
		// In demo mode only the local bytes change and nothing is sent.
		if(!DataStore.getInstance().isDemoMode()){
		    DeviceInfo connectionManager = BluetoothChatActivity.getConnectionManager();
		FrontController.sendSettings(connectionManager);
		}
	}
	
	@Override
	public void onGroupCollapse(int groupPosition) {
		expandedGroupIndex = -1;
		selectedChildIndex = -1;
	}

	

}
