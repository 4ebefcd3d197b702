package com.weldefen.connectline.protocol;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.weldefen.connectline.activity.BluetoothChatActivity;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.UUID;

/**
 * This class does all the work for setting up and managing Bluetooth
 * connections with other devices. It has a thread that listens for
 * incoming connections, a thread for connecting with a device, and a
 * thread for performing data transmissions when connected.
 */
public final class DeviceInfo {
    // Member fields
    final BluetoothAdapter adapter;
    final Handler handler;
    private AcceptThread acceptThread;
    ConnectThread connectThread;
    ConnectedThread connectedThread;
    private BluetoothProfile.ServiceListener profileListener;
    private BluetoothDevice connectingDevice;
    /**
     * Values set by the code: 0 in stop(), 1 while listening, 2 in connect(), 3 in connected(), 4
     * when a read fails, 5 when all connect attempts fail.
     */
    int state; // Current connection state
    /**
     * Reset to 0 and counted up by ConnectThread.run(), which stops after 3 failed attempts.
     */
    int connectAttempts; // How many connection attempts have been made
    public MessageLooperThread handlerThread;
    Context context;

    // Serial Port Profile UUID
    static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private final boolean secure  = true;
    private final int connectTimeout = 2000;
    /**
     * Written by each new ConnectedThread's constructor, so they always belong to the most recent
     * connection.
     */
    InputStream inputStream;
    OutputStream outputStream;

    /**
     * Constructor. Prepares a new BluetoothChat session.
     *
     * @param context The UI Activity Context
     * @param handler A Handler to send messages back to the UI Activity
     */
    public DeviceInfo(final Context context, Handler handler) {
        adapter = BluetoothAdapter.getDefaultAdapter();
        state = 0;
        this.handler = handler;
        this.context = context;
    }

    /**
     * Set the current state of the chat connection
     *
     * @param state An integer defining the current connection state
     */
    final synchronized void setState(int state) {
        // The Handler gets what=1 with the new state in arg1. arg2 is always -1.
        this.state = state;
        // Give the new state to the Handler so the UI Activity can update
        handler.obtainMessage(1, state, -1).sendToTarget();
    }

    /**
     * Return the current connection state.
     */
    public final synchronized int getState() {
        return state;
    }

    /**
     * Start the chat service. Specifically start AcceptThread to begin a
     * session in listening (server) mode.
     */
    public final synchronized void startListening() {
        // Cancel any thread attempting to make a connection
        if (connectThread != null) {connectThread.cancel(); connectThread = null;}
        // Close any socket currently running a connection
        if (connectedThread != null) {connectedThread.closeSocket(); connectedThread = null;}
        // Start the thread to listen on a BluetoothServerSocket
        if (acceptThread == null) {
            // Only created when none exists, so calling this while already listening keeps the
            // same server socket.
            acceptThread = new AcceptThread(this);
            acceptThread.start();
        }
        // Callers treat state 1 as listening. A ConnectThread that has failed calls back into
        // here.
        setState(1);
    }

    /**
     * Not synchronized. It is meant to run once, and it creates the looper thread only while none
     * exists.
     */
    public final void startHandlerThread() {
        if (handlerThread == null) {
            handlerThread = new MessageLooperThread(this);
            handlerThread.start();
        }
    }

    /**
     * Start the ConnectThread to initiate a connection to a remote device.
     *
     * @param device The BluetoothDevice to connect
     * @param secure Socket Security type - Secure (true) , Insecure (false)
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public final synchronized void connect(BluetoothDevice device, boolean secure) {
        // Cancel any thread attempting to make a connection
        if (state == 2 && connectThread != null) {
            // An existing ConnectThread is cancelled here only while the state is 2.
            connectThread.cancel(); connectThread = null;}
        // Close any socket currently running a connection
        if (connectedThread != null) {connectedThread.closeSocket(); connectedThread = null;}
        // Start the thread to connect with the given device
        connectThread = new ConnectThread(this, device, secure);
        // This method holds the monitor, so the new thread's setState() or connected() cannot run
        // until it returns. State 2 is therefore published before any result of the attempt.
        connectThread.start();
        setState(2);
        // Read later by connectHeadset() from the asynchronous profile callback.
        connectingDevice = device;
        // If ICS or newer and the headset profile is not connected, connect it through the profile proxy
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            int connectionState = adapter.getProfileConnectionState(BluetoothProfile.HEADSET);
            // Asks for a headset proxy only when the headset profile is neither connected nor
            // connecting.
            if (connectionState != BluetoothHeadset.STATE_CONNECTED &&
                    connectionState != BluetoothHeadset.STATE_CONNECTING) {
                profileListener = new BluetoothProfile.ServiceListener() {
                    public final void onServiceConnected(int profile, BluetoothProfile proxy) {
                        if (profile == BluetoothProfile.HEADSET) {
                            connectHeadset((BluetoothHeadset) proxy);
                            // Closed whether or not connect() could be invoked
                            adapter.closeProfileProxy(BluetoothProfile.HEADSET, proxy);
                        }
                    }

                    public final void onServiceDisconnected(int profile) {
                    }
                };
                // Asynchronous. connectHeadset() runs later from onServiceConnected(), and only
                // for the HEADSET profile.
                adapter.getProfileProxy(context, profileListener, BluetoothProfile.HEADSET);
            }
        }
    }

    /**
     * Use reflection to invoke the connect() method on the HEADSET proxy,
     * connecting the device as a regular headset.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public final void connectHeadset(BluetoothHeadset proxy) {
        Method m;
        try {
            // connect(BluetoothDevice) is looked up by reflection. If it is absent, the method
            // returns and does nothing else.
            m = BluetoothHeadset.class.getDeclaredMethod("connect",
                    new Class[]{BluetoothDevice.class});
        } catch (NoSuchMethodException e) {
            return;
        }
        try {
            m.invoke(proxy, connectingDevice);
            BluetoothChatActivity.logEvent("PairingGatewayConnectedAsHeadset", false);
        } catch (Exception e) {
        }
    }

    /**
     * Start the ConnectedThread to begin managing a Bluetooth connection
     *
     * @param socket The BluetoothSocket on which the connection was made
     * @param socketType The type of socket connection (Secure/Insecure)
     */
    public final synchronized void connected(BluetoothSocket socket, String socketType) {
        // Cancel the thread that completed the connection
        if (connectThread != null) {connectThread.cancel(); connectThread = null;}
        // Close any socket currently running a connection
        if (connectedThread != null) {connectedThread.closeSocket(); connectedThread = null;}
        // Cancel the accept thread because we only want to connect to one device
        if (acceptThread != null) {acceptThread.cancel(); acceptThread = null;}
        // Start the thread to manage the connection and perform transmissions
        connectedThread = new ConnectedThread(this, socket, socketType);
        connectedThread.start();
        setState(3);
    }

    /**
     * Stop all threads
     */
    public final synchronized void stop() {
        if (connectThread != null) {connectThread.cancel(); connectThread = null;}
        // cancel() sets the shutdown flag and closes the input stream so the blocked read returns.
        // closeSocket() then releases the socket.
        if (connectedThread != null) {connectedThread.cancel(); connectedThread.closeSocket();
            connectedThread = null;}
        if (acceptThread != null) {acceptThread.cancel(); acceptThread = null;}
        setState(0);
    }

    /**
     * Write to the ConnectedThread in an unsynchronized manner
     *
     * @param out The bytes to write
     * @see com.weldefen.connectline.protocol.ConnectedThread#write(byte[])
     */
    public final void write(byte[] out) {
        // Create temporary object
        ConnectedThread r;
        // Synchronize a copy of the ConnectedThread
        synchronized (this) {
            // While state is 3, connectedThread is non-null. Every method that clears it also
            // changes the state inside the same monitor. The reference is copied so that the
            // blocking write runs without the lock.
            if (state != 3) return;
            r = connectedThread;
        }
        // Perform the write unsynchronized
        r.write(out);
    }

    public final void clearPendingMessages() {
        if (handlerThread != null && handlerThread.handler != null) {
            // A null token removes every queued message and callback on the looper thread.
            handlerThread.handler.removeCallbacksAndMessages(null);
        }
    }

    public final void notifyVariantAccepted() {
        // The UI handler receives what=7. Other notices use 6 (arg1 = status), 8, 9 and 10.
        handler.obtainMessage(7).sendToTarget();
    }

    public static void updateActivityUi() {
        // Static, and depends on BluetoothChatActivity.instance being set.
        BluetoothChatActivity.instance.onStreamerConnected();
    }

    public final void notifyHandshakeFailed() {
        handler.obtainMessage(10).sendToTarget();
    }

    public final void notifyAppToken(int i) {
        Message stateMsg = handler.obtainMessage(6);
        stateMsg.arg1 = i;
        stateMsg.sendToTarget();
    }

    public final void notifyBatteryStatus() {
        Message stateMsg = handler.obtainMessage(8);
        handler.sendMessage(stateMsg);
    }

    public final void notifyPhoneState() {
        Message stateMsg = handler.obtainMessage(9);
        handler.sendMessage(stateMsg);
    }

    public final void wakeWaiters() {
        // Wakes a MessageLooperThread that is waiting on the same context monitor, ending its 2000
        // ms wait early.
        synchronized (context) {
            context.notifyAll();
        }
    }
}
