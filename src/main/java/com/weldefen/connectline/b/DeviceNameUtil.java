package com.weldefen.connectline.b;

import com.weldefen.connectline.AppConfig;

/**
 * Bluetooth device filtering by device name.
 */
public final class DeviceNameUtil
{
    /**
     * deviceName must be non-null. Example: "Device 3" is kind 1 when AppConfig.minimumVersion is 3
     * or less.
     */
    public static int getDeviceKind(String deviceName)
    {
        // Kind 1 if the name matches the platform name or ends with a high enough number
        if (deviceName.equalsIgnoreCase(AppConfig.platformName) ||
                (parseTrailingNumber(deviceName) >= AppConfig.minimumVersion)) {
            return 1;
        }
        return 0;
    }

    public static double parseTrailingNumber(String name)
    {
        // Splits on runs of whitespace; the last token must parse as a number, otherwise -1 is
        // returned, which keeps the name below any non-negative threshold.
        String[] elements = name.split("\\s+");
        double value = -1;

        try {
            value = Double.parseDouble(elements[elements.length - 1]);
        } catch (NumberFormatException e) {
            //TODO Warning not handling this
        }

        return value;
    }
}
