/*
 * Routes messages from the Bluetooth connection to the chat activity on the handler's thread,
 * choosing the work by msg.what and often by msg.arg1. Connection changes either request the node
 * address after a short delay or send the user back to the connection screen. Received bytes are
 * decoded by FrameCodec and passed on only when decoding succeeds. Other messages set or clear the
 * app-token and demo flags, show delayed battery and call popups, or open the take-control and
 * no-connection screens. The demo flag in DataStore and SettingsActivity.demoMode are changed
 * together so both copies agree.
 */
package com.weldefen.connectline.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.weldefen.connectline.FdxStatus;
import com.weldefen.connectline.controller.FrontController;
import com.weldefen.connectline.b.DataStore;
import com.weldefen.connectline.protocol.FrameCodec;
import com.weldefen.connectline.utilities.AppUtils;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Holds the activity weakly so queued messages don't keep it alive; the casts of get() assume it
 * is still there, except in the delayed battery and call runnables, which skip a collected one.
 */
final class BluetoothMessageHandler extends Handler {
    /**
     * Raw reference, so every use casts get() back to BluetoothChatActivity or Context.
     */
    final WeakReference activityRef;

    /**
     * The no-argument Handler constructor binds to the Looper of the thread that creates it.
     */
    BluetoothMessageHandler(BluetoothChatActivity activity) {
        super();
        activityRef = new WeakReference(activity);
    }

    @Override
    public final void handleMessage(Message msg) {
        // Each handled case returns, and msg.what values not listed are ignored.
        switch (msg.what) {
            case 1:

                // Only arg1 values 3, 4 and 5 do anything; any other value falls through to the
                // return.
                switch (msg.arg1) {
                    case 3:
                        // Demo mode is cleared only when pairing has not succeeded, so an existing
                        // paired demo session keeps its mode.
                        if(!FrameCodec.isBTPairedSuccess){
                            DataStore.getInstance().setDemoMode(false);
                            SettingsActivity.demoMode = false;
                        }

                        // The node address request goes out 200 ms later on the shared main
                        // handler, not at once.
                        BluetoothChatActivity.mainHandler.postDelayed(new Runnable() {
                            public void run() {
                                FrontController.sendNodeAddressRequest(BluetoothChatActivity.connectionManager);
                            }
                        }, 200);
                        break;
                    case 4:
                        // A disconnect is acted on only while the activity is not finishing, and
                        // is ignored in demo mode once pairing has succeeded.
                        if((!BluetoothChatActivity.finishing)&&(!DataStore.getInstance().isDemoMode()|| !FrameCodec.isBTPairedSuccess)) {
                            BluetoothChatActivity.logEvent("StreamerDisconnected", true);
                            // Clearing the token flag makes the next arg1 == 1 message in case 6
                            // take the first-time path.
                            FrameCodec.isWriteApptoken = false;
                            ((BluetoothChatActivity)activityRef.get()).cancelNotifications();
                            AppUtils.startConnectionActivity(((BluetoothChatActivity) activityRef.get()));
                            ((BluetoothChatActivity)activityRef.get()).stopAnimation();
                        }

                        break;
                    // Like case 4 but without the demo check, the logged event or cancelling
                    // notifications.
                    case 5:
                        if(!BluetoothChatActivity.finishing) {
                            FrameCodec.isWriteApptoken = false;
                            AppUtils.startConnectionActivity(((BluetoothChatActivity) activityRef.get()));
                            ((BluetoothChatActivity)activityRef.get()).stopAnimation();
                        }

                        break;
                }
                return;
            case 2:
                byte[] readBuf = (byte[]) msg.obj;
                // Multi-byte fields in the frame are read low byte first.
                ByteBuffer buffer = ByteBuffer.wrap(readBuf).order(ByteOrder.LITTLE_ENDIAN);
                FdxStatus result = FrameCodec.decodeFrame(buffer, msg.arg1);
                // Other statuses drop the frame silently; the decoded content is read from the
                // static fdxDecodeBuffer, not from the result.
                if (result == FdxStatus.FDX_SUCCESS) {
                    FrameCodec.handleResponse(((Context)activityRef.get()), FrameCodec.fdxDecodeBuffer);
                }
                return;
            case 6:

                // arg1 0 clears the token and both demo flags, then sends status messages; arg1
                // values other than 0 and 1 do nothing.
                if(msg.arg1 == 0){
                    FrameCodec.isWriteApptoken = false;
                    DataStore.getInstance().setDemoMode(false);
                    SettingsActivity.demoMode=false;
                    BluetoothChatActivity.sendStatusMessages();

                }else if(msg.arg1 == 1) {

                    // The action bar is hidden only when a battery dialog exists, whether or not
                    // it was showing.
                    if (((BluetoothChatActivity) activityRef.get()).batteryDialog != null) {
                        if (((BluetoothChatActivity) activityRef.get()).batteryDialog.isShowing()) {
                            ((BluetoothChatActivity) activityRef.get()).batteryDialog.dismiss();
                        }
                        ((BluetoothChatActivity) activityRef.get()).hideActionBar();
                    }

                    // In demo mode only the flag is set and nothing is sent to the device.
                    if (DataStore.getInstance().isDemoMode()) {

                        FrameCodec.isWriteApptoken = true;
                    } else {
                        // First time: set the flag, send the attribute and open the take-control
                        // screen through AppUtils. Later times: cancel notifications and reopen
                        // TakeControl directly.
                        if(!FrameCodec.isWriteApptoken){
                        	FrameCodec.isWriteApptoken = true;

                        	// A new short array is all zeros, so only element 0 carries a value.
                        	short[] data = new short[8];
                            data[0] = 39;
                            FrontController.sendSetAttribute(BluetoothChatActivity.connectionManager, (byte) 0, (byte) 1, data);
                            AppUtils.startTakeControlActivity(((Context) activityRef.get()));

                        }else{
                        	FrameCodec.isWriteApptoken = true;
                            ((BluetoothChatActivity) activityRef.get()).cancelNotifications();
                            short[] data = new short[8];
                            data[0] = 39;
                            FrontController.sendSetAttribute(BluetoothChatActivity.connectionManager, (byte) 0, (byte) 1, data);
                            Intent i = new Intent(((BluetoothChatActivity) activityRef.get()), TakeControl.class);
                            // If TakeControl is already on top it is reused and gets this intent
                            // through onNewIntent.
                            i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            i.putExtra("takecontrol", true);
                            ((BluetoothChatActivity) activityRef.get()).startActivity(i);

                        }
                    }
                }
                return;
            case 7:
                ((BluetoothChatActivity) activityRef.get()).takingControl = false;
                // The variant matched: until the carousel is up, status is requested after a delay.
                if (!FrameCodec.isBTPairedSuccess) {
                    ((BluetoothChatActivity) activityRef.get()).requestDelayedStatus();
                }


                return;
            case 8:
                // The battery popup is shown 500 ms later; case 9 shows the incoming-call popup
                // after 200 ms.
                BluetoothChatActivity.mainHandler.postDelayed(new Runnable() {
                    public void run() {
                        BluetoothChatActivity activity = (BluetoothChatActivity) activityRef.get();
                        if (activity != null) {
                            activity.showBatteryNotification();
                        }
                    }
                }, 500);
                return;
            case 9:
                BluetoothChatActivity.mainHandler.postDelayed(new Runnable() {
                    public void run() {
                        BluetoothChatActivity activity = (BluetoothChatActivity) activityRef.get();
                        if (activity != null) {
                            activity.showIncomingCall();
                        }
                    }
                }, 200);
                return;
            // Marks control as being taken and opens NoConnectionActivity with request code 5;
            // CLEAR_TOP finishes any activities above an existing instance.
            case 10:
                ((BluetoothChatActivity) activityRef.get()).takingControl = true;
                Intent i2 = new Intent(((BluetoothChatActivity) activityRef.get()), NoConnectionActivity.class);
                i2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ((BluetoothChatActivity) activityRef.get()).startActivityForResult(i2, 5);
                return;
        }
    }
}
