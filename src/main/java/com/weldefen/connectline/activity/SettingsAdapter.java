/*
 * Shows the settings list, binding each SettingsItem to a row with an icon, a label and either a
 * toggle or a navigation arrow. Each inflated row gets a SettingsViewHolder stored in its view
 * tag, and recycled rows are rebound through it. Every row's toggle has the same listener. That
 * listener switches demo mode through SettingsActivity.demoMode, the DataStore singleton and the
 * device from BluetoothChatActivity. It refuses to switch demo mode off when there is no device,
 * or when demo mode is on and the device is not in state 3. Binding sets each toggle from
 * SettingsActivity.demoMode.
 */
package com.weldefen.connectline.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.weldefen.connectline.ConnectLineApplication;
import com.weldefen.connectline.R;
import com.weldefen.connectline.controller.FrontController;
import com.weldefen.connectline.b.DataStore;
import com.weldefen.connectline.protocol.DeviceInfo;
import com.weldefen.connectline.protocol.FrameCodec;

import java.util.List;

public final class SettingsAdapter extends ArrayAdapter {

	/**
	 * Used for resources and, inside the toggle listener, to reach the application context.
	 */
	Context context;
	private LayoutInflater inflater;

	/**
	 * Constructor.
	 */
	public SettingsAdapter(Context context, List items) {
		// The row layout is given to the superclass, but getView inflates its own rows.
		super(context, R.layout.list_item_settings, items);
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public final View getView(final int position, View convertView,
			ViewGroup parent) {

		// The cast requires every list element to be a SettingsItem.
		final SettingsItem item = (SettingsItem) getItem(position);

		// CHECK IF VIEW WAS RECYCLED
		final SettingsViewHolder holder;

		if (convertView == null) {

			// Inflated with no parent, so the layout root's own layout parameters are not resolved
			// against the list.
			convertView = inflater.inflate(R.layout.list_item_settings, null);
			holder = new SettingsViewHolder(this);
			holder.icon = (ImageView) convertView
					.findViewById(R.id.img_setting_item);
			holder.label = (TextView) convertView
					.findViewById(R.id.txt_settting_item);
			// Same view that holder.toggle finds below. The listener is attached once per inflated
			// row and then serves every position the row is reused for.
			final ToggleButton demoModeSwitch = (ToggleButton) convertView
					.findViewById(R.id.switch_setting_item);

			holder.bottomBar = convertView.findViewById(R.id.bottom_bar);

			demoModeSwitch
					.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(
								CompoundButton buttonView, boolean isChecked) {
							
							// The handler acts only while the button is shown, so check changes on
							// a row that is not shown do nothing.
							if (buttonView.isShown()) {
								SettingsActivity.demoMode = isChecked;

								final DeviceInfo device = BluetoothChatActivity
										.getConnectionManager();

								if (device == null) {
									// Without a device demo mode can't be
									// switched off
									if (!isChecked) {
										((ConnectLineApplication) context
												.getApplicationContext())
												.notifyActivity(110);
										// The flag and the switch both go back to on; checking it
										// again takes no branch below that acts.
										SettingsActivity.demoMode = true;
										buttonView.setChecked(true);
									}
								} else if (DataStore.getInstance().isDemoMode()
										&& device.getState() != 3) {
									// Demo mode can't be switched off while
									// the device isn't in state 3
									if (!isChecked) {
										((ConnectLineApplication) context
												.getApplicationContext())
												.notifyActivity(110);
										// The flag is restored before the switch. The re-entrant
										// call with isChecked true then lands in this branch again
										// and does nothing.
										SettingsActivity.demoMode = true;
										buttonView.setChecked(true);
									}

								} else {
									// Demo Mode working normally
									if (isChecked) {
										// setup Demo mode

										DataStore.getInstance()
												.resetSourceStates();
										// Order: source states are reset and pending messages
										// cleared, then the command is sent, then the DataStore
										// flag is set.
										device.clearPendingMessages();

										// Eight shorts with only the first set, to 0x27; the other
										// seven stay 0.
										final short[] payload = new short[8];
										payload[0] = (short) 0x27;
										FrontController.getInstance().sendSetAttribute(
												device, (byte) 0x00,
												(byte) 0x01, payload);

										DataStore.getInstance().setDemoMode(
												true);
										SettingsActivity.demoMode = true;

										// All six streaming levels are overwritten while demo mode is
										// on; leaving demo mode does not restore them here.
										for (int i = 0; i < 6; i++) {
											FrameCodec.streamingLevels[i] = 10;
										}
									} else {
										DataStore.getInstance().setDemoMode(
												false);
										SettingsActivity.demoMode = false;
										// The static instance must be set whenever demo mode is
										// left with a device present.
										BluetoothChatActivity.instance
												.refreshConnection();
									}

									// Reloaded after switching on or off, but not when a
									// switch-off is refused above.
									DataStore.getInstance()
											.loadPrograms();
									DataStore.getInstance()
											.loadAudioSourcesFromDb();
								}
							}
						}
					});

			holder.toggle = (ToggleButton) convertView
					.findViewById(R.id.switch_setting_item);

			holder.arrow = (ImageView) convertView
					.findViewById(R.id.img_arrow);

			// Stored here so later calls with a recycled row take the else branch and reuse this
			// holder.
			convertView.setTag(holder);
		} else {
			holder = (SettingsViewHolder) convertView.getTag();
		}

		// DATA TO DISPLAY
		holder.label.setText(item.title);
		holder.label.setTag(Integer.valueOf(item.tagId));
		// iconResId must be a valid drawable id.
		holder.icon.setBackgroundDrawable(context.getResources().getDrawable(
				item.iconResId));

		// Toggle rows hide the arrow and bottom bar; other rows show the bar and usually an arrow.
		if (item.showToggle) {
			holder.toggle.setVisibility(View.VISIBLE);
			holder.arrow.setVisibility(View.GONE);
			holder.bottomBar.setVisibility(View.GONE);
		} else {
			holder.toggle.setVisibility(View.GONE);
                        holder.bottomBar.setVisibility(View.VISIBLE);
                        // The row at position 6 hides its arrow with INVISIBLE, which still
                        // reserves its space, unlike GONE.
                        if(position == 6){
                            holder.arrow.setVisibility(View.INVISIBLE);
                        }else{
                            holder.arrow.setVisibility(View.VISIBLE);
                        }
                }

		// Every row is set to the shared flag, even one whose toggle is hidden. The listener only
		// reacts when the button is shown.
		holder.toggle.setChecked(SettingsActivity.demoMode);

		return convertView;
	}
}
