package com.weldefen.connectline.protocol;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.provider.Settings;

import com.weldefen.connectline.activity.BluetoothChatActivity;

import java.io.IOException;

/**
 * This thread runs while attempting to make an outgoing connection
 * with a device. It runs straight through; the connection either
 * succeeds or fails.
 */
final class ConnectThread extends Thread {
    private final BluetoothSocket socket;
    private final BluetoothDevice device;
    private String socketType;
    final DeviceInfo manager;

    public ConnectThread(DeviceInfo manager, BluetoothDevice device, boolean secure) {
        this.manager = manager;
        this.device = device;
        BluetoothSocket tmp = null;
        // This label is used only in thread names and messages.
        socketType = secure ? "Secure" : "Insecure";
        // Get a BluetoothSocket for a connection with the given BluetoothDevice
        try {
            if (secure) {
                tmp = device.createRfcommSocketToServiceRecord(DeviceInfo.SPP_UUID);
            } else {
                tmp = device.createInsecureRfcommSocketToServiceRecord(DeviceInfo.SPP_UUID);
            }
        } catch (IOException e) {
            tmp = null;
        }
        socket = tmp;
    }


    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public final void run() {
        setName("ConnectThread" + socketType);
        // Always cancel discovery because it will slow down a connection
        manager.adapter.cancelDiscovery();
        // The counter lives on the manager and is reset for each run, so each ConnectThread makes
        // at most 3 attempts (0, 1 and 2).
        manager.connectAttempts = 0;
        boolean failedConnection = false;
        while (manager.connectAttempts < 3) {
            failedConnection = true;
            // Without a socket the connection has failed
            if (socket == null) {
                break;
            }
            try {
                // This is a blocking call and will only return on a
                // successful connection or an exception
                if ((Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
                        || !socket.isConnected()) {
                    socket.connect();
                }
                // Stored only after connect() succeeds. MessageLooperThread later uses it as the
                // key for saving labels.
                BluetoothChatActivity.deviceAddress = device.getAddress();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // From Android M, BluetoothAdapter.getAddress() no longer returns the real
                    // local address, so the secure settings value is read instead.
                    String mac = Settings.Secure.getString(manager.context.getContentResolver(),
                            "bluetooth_address");
                    BluetoothChatActivity.localAddress = mac;
                } else {
                    BluetoothChatActivity.localAddress = manager.adapter.getAddress();
                }
                // Reached only when nothing above threw. An IOException leaves failedConnection
                // true and counts as one attempt.
                failedConnection = false;
            } catch (IOException e) {}
            if (!failedConnection) {
                // break out of reconnection loop
                break;
            }
            // Increase reconnection attempt count
            manager.connectAttempts++;
        }
        // After 3 failures the socket is closed and state 5 is published. Listening restarts
        // unless the activity is finishing.
        if (failedConnection) {
            // Close the socket
            try {
                if (socket != null) socket.close();
            } catch (IOException e) {
            }
            // Start the service over to restart listening mode
            manager.setState(5);
            if (!BluetoothChatActivity.finishing) {
                manager.startListening();
            }
        } else {
            // Reset the ConnectThread because we're done
            synchronized (manager) {
                // This must be cleared first. Otherwise connected() would call cancel() on this
                // thread and close the socket it is about to hand over.
                manager.connectThread = null;
            }
            // Start the connected thread
            manager.connected(socket, socketType);
        }
    }

    public final void cancel() {
        try {
            // Closing the socket makes a blocked connect() throw IOException.
            if (socket != null) socket.close();
        } catch (IOException e) {
        }
    }
}
