/*
 * Holds one discovered Bluetooth device with its two icons, rank and signal strength; the
 * constructor classifies it through DeviceNameUtil.getDeviceKind, which needs a non-null device
 * name.
 */
package com.weldefen.connectline.b;

import android.bluetooth.BluetoothDevice;
import android.graphics.drawable.Drawable;

/**
 * AppData object model for discovered devices listing.
 */
public final class DeviceItem
{
    public BluetoothDevice device;
    public Drawable iconNormal;
    public Drawable iconFocused;
    public int deviceKind, rssi = 0, rank = 0;

    public DeviceItem(BluetoothDevice device, Drawable iconNormal, Drawable iconFocused, int rank)
    {
        this.device = device;
        this.iconNormal = iconNormal;
        this.iconFocused = iconFocused;
        this.deviceKind = DeviceNameUtil.getDeviceKind(device.getName());
        this.rank = rank;
    }
}
