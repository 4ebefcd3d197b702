package com.weldefen.connectline.protocol;

import android.bluetooth.BluetoothSocket;

import com.weldefen.connectline.activity.BluetoothChatActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * This thread runs during a connection with a remote device.
 * It handles all incoming and outgoing transmissions.
 */
final class ConnectedThread extends Thread {
    private final BluetoothSocket socket;
    private boolean shutdownInitiated = false;
    final DeviceInfo manager;

    public ConnectedThread(DeviceInfo manager, BluetoothSocket socket, String socketType) {
        this.manager = manager;
        this.socket = socket;
        InputStream tmpIn = null;
        OutputStream tmpOut = null;
        // Get the BluetoothSocket input and output streams
        try {
            tmpIn = socket.getInputStream();
            tmpOut = socket.getOutputStream();
        } catch (IOException e) {}
        // Stored on the manager, not on the thread. run(), write() and cancel() all use whichever
        // streams the latest thread set.
        manager.inputStream = tmpIn;
        manager.outputStream = tmpOut;
    }

    public final void cancel() {
        shutdownInitiated = true;
        if (manager.inputStream != null) {
            try {
                // Closing the stream makes the blocking read() in run() throw, so the loop can
                // reach its exit.
                manager.inputStream.close();
            } catch (IOException e) {}
        }
    }

    public final void run() {
        int bytesRead;
        // Each read delivers at most 200 bytes. The buffer is cloned before sending because the
        // next read reuses it.
        byte[] receivedBytes = new byte[200];
        // Keep listening to the InputStream while connected
        while (true) {
            if (shutdownInitiated) {
                break;
            }
            try {
                // Read from the InputStream
                bytesRead = manager.inputStream.read(receivedBytes);
                // A return of -1 (end of stream) or 0 is ignored, and reading continues.
                if (bytesRead > 0) {
                    // Send the obtained bytes to the UI Activity
                    manager.handler.obtainMessage(2, bytesRead, -1, receivedBytes.clone())
                            .sendToTarget();
                }
            } catch (IOException e) {
                // On a read failure the state becomes 4 and listening restarts unless the activity
                // is finishing or stop() ended this thread. A thread that connected() or connect()
                // replaced does neither, so the new connection stays. This thread then ends.
                synchronized (manager) {
                    if (shutdownInitiated || manager.connectedThread == this) {
                        manager.setState(4);
                        if (!BluetoothChatActivity.finishing && !shutdownInitiated) {
                            manager.startListening();
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Write to the connected OutStream.
     *
     * @param buffer The bytes to write
     */
    public final void write(byte[] buffer) {
        try {
            byte[] remainingBytes;
            // Frame length is buffer[2] + 5, for example 10 + 5 = 15. The buffer needs at least 3
            // bytes, and buffer[2] is a signed byte.
            ByteBuffer writeBuffer = FrameCodec.encodeFrame(buffer, buffer[2] + 5);
            if (writeBuffer != null) {
                // Only the bytes up to limit() are sent, not the whole backing array.
                remainingBytes = new byte[writeBuffer.limit()];
                System.arraycopy(writeBuffer.array(), 0, remainingBytes, 0, writeBuffer.limit());
                manager.outputStream.write(remainingBytes, 0, remainingBytes.length);
                manager.outputStream.flush();
            }
        } catch (IOException e) {}
    }

    public final void closeSocket() {
        try {
            socket.close();
        } catch (IOException e) {}
    }
}
