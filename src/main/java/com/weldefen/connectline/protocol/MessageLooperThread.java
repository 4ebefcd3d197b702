/*
 * Runs a looper thread whose handler turns message codes into requests for the connected device,
 * one message at a time. For each listed request code it writes a read-attribute frame through
 * DeviceInfo.write() and then blocks on the context monitor for up to 2 s until wakeWaiters()
 * calls notifyAll, so each request holds back every later message until it is woken or times out.
 * Code 1 refreshes the activity, and code 0 copies pending source labels into stored audio
 * sources. The handler exists only once run() has prepared the looper.
 */
package com.weldefen.connectline.protocol;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.weldefen.connectline.activity.BluetoothChatActivity;
import com.weldefen.connectline.b.AudioSource;
import com.weldefen.connectline.b.DataStore;

import java.util.ArrayList;

/**
 * Handler thread for messaging to the streamer device
 */

public final class MessageLooperThread extends Thread {
    /**
     * Assigned inside run(), so it stays null until the started thread gets there; callers must
     * check it, as clearPendingMessages() does.
     */
    public Handler handler;
    final DeviceInfo manager;

    /**
     * Only stores the manager, because the looper and handler have to be created on the new thread
     * itself.
     */
    public MessageLooperThread(DeviceInfo manager) {
        this.manager = manager;
    }

    public final void run() {
        // Must come before the Handler is built, since the no-argument Handler constructor binds
        // to the calling thread's looper and fails without one.
        Looper.prepare();
        handler = new Handler() {
            /*
             * handleMessage() defines the operations to perform when
             * the Handler receives a new Message to process.
             */
            public final void handleMessage(Message inputMessage) {
                // Each request case passes its own message code as the attribute id, so what 12
                // sends buildReadAttribute((short) 12); codes not listed here are dropped
                // silently.
                switch (inputMessage.what) {
                    case 3:
                        // send the request frame, then wait up to 2 s for wakeWaiters()
                        manager.write(FrameCodec.buildReadAttribute((short) 3));
                        synchronized (manager.context) {
                            try {
                                // wait() releases the context monitor so wakeWaiters() can take
                                // it, and it returns on notifyAll, on the 2000 ms timeout or
                                // spuriously. When the state is not 3, DeviceInfo.write() sends
                                // nothing and the full 2 s still pass.
                                manager.context.wait(2000);
                            } catch (InterruptedException e) {}
                        }
                        break;
                    case 10:
                        // Same send-then-wait pattern as case 3, differing only in the attribute
                        // id.
                        manager.write(FrameCodec.buildReadAttribute((short) 10));
                        synchronized (manager.context) {
                            try {
                                manager.context.wait(2000);
                            } catch (InterruptedException e) {}
                        }
                        break;
                    case 12:
                        manager.write(FrameCodec.buildReadAttribute((short) 12));
                        synchronized (manager.context) {
                            try {
                                manager.context.wait(2000);
                            } catch (InterruptedException e) {}
                        }
                        break;
                    case 17:
                        manager.write(FrameCodec.buildReadAttribute((short) 17));
                        synchronized (manager.context) {
                            try {
                                manager.context.wait(2000);
                            } catch (InterruptedException e) {}
                        }
                        break;
                    case 21:
                        manager.write(FrameCodec.buildReadAttribute((short) 21));
                        synchronized (manager.context) {
                            try {
                                manager.context.wait(2000);
                            } catch (InterruptedException e) {}
                        }
                        break;
                    case 25:
                        manager.write(FrameCodec.buildReadAttribute((short) 25));
                        synchronized (manager.context) {
                            try {
                                manager.context.wait(2000);
                            } catch (InterruptedException e) {}
                        }
                        break;
                    case 35:
                        manager.write(FrameCodec.buildReadAttribute((short) 35));
                        synchronized (manager.context) {
                            try {
                                manager.context.wait(2000);
                            } catch (InterruptedException e) {}
                        }
                        break;
                    case 36:
                        manager.write(FrameCodec.buildReadAttribute((short) 36));
                        synchronized (manager.context) {
                            try {
                                manager.context.wait(2000);
                            } catch (InterruptedException e) {}
                        }
                        break;
                    case 38:
                        manager.write(FrameCodec.buildReadAttribute((short) 38));
                        synchronized (manager.context) {
                            try {
                                manager.context.wait(2000);
                            } catch (InterruptedException e) {}
                        }
                        break;
                    case 40:
                        manager.write(FrameCodec.buildReadAttribute((short) 40));
                        synchronized (manager.context) {
                            try {
                                // The interrupt is swallowed, so the thread keeps looping and this
                                // message simply ends early.
                                manager.context.wait(2000);
                            } catch (InterruptedException ignored) {}
                        }
                        break;
                    case 41:
                        manager.write(FrameCodec.buildReadAttribute((short) 41));
                        synchronized (manager.context) {
                            try {
                                manager.context.wait(2000);
                            } catch (InterruptedException ignored) {}
                        }
                        break;
                    case 1:
                        // The activity callback runs here on this looper thread rather than on the
                        // UI thread.
                        DeviceInfo.updateActivityUi();
                        break;
                    case 0:
                        // copy the pending labels into the stored audio sources and save them
                        if (BluetoothChatActivity.sendZeroMessage && BluetoothChatActivity.pendingSources != null) {
                            int i;
                            // sources must hold at least pendingSources.size() entries. Labels are
                            // matched by index.
                            ArrayList<AudioSource> sources = DataStore.getInstance().getAudioSources();
                            for (i = 0; i < BluetoothChatActivity.pendingSources.size(); i++) {
                                sources.get(i).label = BluetoothChatActivity.pendingSources.get(i).label;
                            }
                            // Saves only after every label has been copied, keyed by the address
                            // that ConnectThread records after a successful outgoing connection.
                            DataStore.getInstance().saveAudioSourceLabels(BluetoothChatActivity.deviceAddress);
                            // Clearing the list and the flag makes a repeated message 0 do nothing
                            // until new labels are pending.
                            BluetoothChatActivity.pendingSources.clear();
                            BluetoothChatActivity.sendZeroMessage = false;
                        }
                        break;
                }
            }
        };
        // Blocks for the rest of the thread's life, dispatching queued messages in order; nothing
        // in this code makes the looper quit.
        Looper.loop();
    }
}
