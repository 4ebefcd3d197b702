package com.weldefen.connectline.protocol;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;

/**
 * This thread runs while listening for incoming connections. It behaves
 * like a server-side client. It runs until a connection is accepted
 * (or until cancelled).
 */
final class AcceptThread extends Thread {
    // The local server socket
    private final BluetoothServerSocket serverSocket;
    private String socketType;
    final DeviceInfo manager;

    public AcceptThread(DeviceInfo manager) {
        this.manager = manager;
        BluetoothServerSocket tmp = null;
        socketType = "Secure";

        // Create a new listening server socket
        try {
            // Secure RFCOMM listener under the SPP UUID. If this throws, serverSocket stays null.
            tmp = manager.adapter.listenUsingRfcommWithServiceRecord("ConnectLine", DeviceInfo.SPP_UUID);
        } catch (IOException e) {
        }
        serverSocket = tmp;
    }

    public final void run() {
        setName("AcceptThread" + socketType);
        BluetoothSocket socket = null;
        // Listen to the server socket if we're not connected; without one the thread ends at once
        while (manager.state != 3 && serverSocket != null) {
            try {
                // This is a blocking call and will only return on a
                // successful connection or an exception
                if (serverSocket != null) {
                    // Blocks until a client connects. When cancel() closes the server socket,
                    // accept() throws and the loop breaks.
                    socket = serverSocket.accept();
                }
            } catch (IOException e) {
                break;
            }
            // If a connection was accepted
            if (socket != null) {
                // The state check and the hand-off happen under the manager's monitor, so no other
                // transition can interleave.
                synchronized (manager) {
                    switch (manager.state) {
                        case 1:
                        case 2:
                            // Situation normal. Start the connected thread.
                            // connected() also cancels this AcceptThread and any pending
                            // ConnectThread, and it sets state 3, which ends this loop.
                            manager.connected(socket, socketType);
                            break;
                        case 0:
                        case 3:
                            // Either not ready or already connected. Terminate new socket.
                            try {
                                // A second client is refused while idle or already connected.
                                socket.close();
                            } catch (IOException e) {
                            }
                            break;
                    }
                }
            }
        }

    }

    /**
     * Closing the server socket is the only way to unblock accept().
     */
    public final void cancel() {
        try {
            if (serverSocket != null) serverSocket.close();
        } catch (IOException e) {
        }
    }
}
