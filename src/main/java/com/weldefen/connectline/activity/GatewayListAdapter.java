/*
 * Builds one row per DeviceItem for a list of Bluetooth gateways, showing the item's icon, its
 * device name and a status line chosen by deviceKind. The constructor picks, by theme, the border
 * drawable shown while a row is pressed. Each row's touch listener swaps the background and icon
 * while pressed, and on release passes the item to the GatewaySelectionListener if one is set.
 */
package com.weldefen.connectline.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldefen.connectline.R;
import com.weldefen.connectline.b.DataStore;
import com.weldefen.connectline.b.DeviceItem;

import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public final class GatewayListAdapter extends ArrayAdapter {
    /**
     * Opacity applied to rows whose deviceKind is 0. View.setAlpha needs API level 11, which
     * matches the TargetApi annotation.
     */
    private final float dimAlpha = 0.5f;
    private ArrayList items;
    GatewaySelectionListener listener;
    Context context;
    /**
     * Stays null when the theme is outside 0 to 3.
     */
    Drawable borderDrawable;
    
    public GatewayListAdapter(Context context, ArrayList items) {
        super(context, R.layout.list_item_gateway, items);
        
        this.context = context;
        // getCount, getItem and getView read this list directly rather than the superclass's copy.
        this.items = items;
        
        switch (DataStore.appTheme) {
        case 0: 
            borderDrawable = this.context.getResources().getDrawable(R.drawable.gateway_selection_border_bl);
            break;
            
        case 1:
            borderDrawable = this.context.getResources().getDrawable(R.drawable.gateway_selection_border_wt);
            break;
            
        case 2:
            borderDrawable = this.context.getResources().getDrawable(R.drawable.gateway_selection_border_bl_hc);
            break;
            
        case 3:
            borderDrawable = this.context.getResources().getDrawable(R.drawable.gateway_selection_border_wt_hc);
            break;
        }        
    }
    
    public void setSelectionListener(GatewaySelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    /**
     * The row position doubles as its id.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Inflates a fresh row on every call and never reuses convertView. context is cast to Activity
     * here, so the adapter must be built with an Activity.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final DeviceItem item = (DeviceItem) items.get(position);
        
        final View itemView = ((Activity)context).getLayoutInflater().inflate(R.layout.list_item_gateway, parent, false);
        final ImageView iconView = (ImageView) itemView.findViewById(R.id.img_gateway_item);
        TextView nameView = (TextView) itemView.findViewById(R.id.txt_gateway_item);
        TextView supportedView = (TextView) itemView.findViewById(R.id.txt_gateway_supported_item);
        
        if (item != null) {
            iconView.setImageDrawable(item.iconNormal);
            nameView.setText(item.device.getName());

            // deviceKind 1 is shown as selectable, in the theme's highlight colour. The status
            // reads connecting when the device is bonding or bonded and connect when it is not
            // bonded. Kinds other than 0 and 1 keep the layout's status text.
            if (item.deviceKind == 1) {
                if (DataStore.appTheme == 0
                        || DataStore.appTheme == 2) {
                    supportedView.setTextColor(context.getResources().getColor(
                            R.color.highlightprimarycolor));
                } else {
                    supportedView.setTextColor(context.getResources().getColor(
                            R.color.highlightsecondarycolor));
                }

                if (item.device.getBondState() != BluetoothDevice.BOND_NONE) {
                    supportedView.setText(context.getString(R.string.BluetoothPairing_connecting));
                } else {
                    supportedView.setText(context.getString(R.string.BluetoothPairing_connect));
                }            
            } else if (item.deviceKind == 0) {
                // deviceKind 0 dims the icon, name and status to half opacity.
                iconView.setAlpha(dimAlpha);
                nameView.setAlpha(dimAlpha);
                supportedView.setAlpha(dimAlpha);
                supportedView.setText(context.getString(R.string.BluetoothPairing_notSupported));
            }
        }
        
        // Returns true for down, up and cancel, and false for any other action. Consuming
        // ACTION_DOWN is what lets the row receive the later UP or CANCEL of the same gesture.
        // Down shows the border and the focused icon. Up and cancel restore a transparent
        // background and the normal icon, and only up notifies the listener.
        itemView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Release
                    itemView.setBackgroundColor(Color.TRANSPARENT);
                    iconView.setImageDrawable(item.iconNormal);

                    // listener is read at touch time, so a listener set after the rows are built
                    // still receives the taps.
                    if (listener != null)
                        listener.onGatewaySelected(item);

                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // Move out of container
                    itemView.setBackgroundColor(Color.TRANSPARENT);
                    iconView.setImageDrawable(item.iconNormal);

                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Press
                    itemView.setBackgroundDrawable(borderDrawable);
                    
                    iconView.setImageDrawable(item.iconFocused);
                    
                } else { return false; }

                return true;
            }
        });
        
        return itemView;
    }
}
