/*
 * Callback that receives the gateway a user taps in GatewayListAdapter.
 */
package com.weldefen.connectline.activity;

import com.weldefen.connectline.b.DeviceItem;

public interface GatewaySelectionListener {
    public void onGatewaySelected(DeviceItem gateway);
}
