/*
 * Builds and parses the binary frames exchanged with a connected gateway over Bluetooth, and turns
 * parsed responses into updates of the app's shared state. Outgoing frames share a header (0xBE
 * 0xEF, a little-endian length, sequence, node id) and end in a checksum. encodeFrame byte-stuffs
 * them between 0x7D and 0x7E, and decodeFrame undoes that into the shared fdxDecodeBuffer.
 * handleResponse dispatches on the function byte at offset 10 and the command byte at 11, which
 * drives the handshake (node address, authentication, variant check, app token) and stores
 * attribute values in DataStore, SharedPreferences and the static fields here. Every frame builder
 * advances the shared sequence counter, and the challenge and session key pass between builders
 * and parser through static fields, so calls must follow the handshake order.
 */
package com.weldefen.connectline.protocol;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;

import com.weldefen.connectline.AppConfig;
import com.weldefen.connectline.ConnectLineApplication;
import com.weldefen.connectline.FdxStatus;
import com.weldefen.connectline.InputSource;
import com.weldefen.connectline.activity.AboutActivity;
import com.weldefen.connectline.activity.BluetoothChatActivity;
import com.weldefen.connectline.controller.FrontController;
import com.weldefen.connectline.b.AppSettings;
import com.weldefen.connectline.b.AudioSource;
import com.weldefen.connectline.b.DataStore;
import com.weldefen.connectline.utilities.CodecUtils;
import com.weldefen.connectline.utilities.NativeBridge;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * All members are static, so every caller shares one sequence counter, one node id, one decode
 * buffer and one set of handshake values.
 */
public final class FrameCodec {
    /**
     * Rolling frame counter written at offset 5 of each outgoing frame. Each builder increments it
     * after the checksum is written, and the byte cast wraps 127 to -128.
     */
    public static byte sequence = 0;
    /**
     * Written at offset 7 by headerByte; the handshake builders write 0x02 there instead.
     */
    public static byte tidbyte = 1;

    /**
     * Node id taken from byte 12 of the func 35 / cmd 0 reply and stamped at offset 6 of later
     * frames; buildNodeAddressRequest writes 0x00 in that slot instead.
     */
    public static byte nodeID;
    /**
     * Holds AppConfig.variant until a device-state update runs with a non-empty source list; after
     * that it holds the number of sources reported with state 2.
     */
    public static int n_devices = AppConfig.variant;
    /**
     * Six bytes copied from offsets 13..18 of a node-address reply whose status byte is 1.
     */
    public static byte[] nodeAddress = new byte[6];

    public static boolean isBTPairedSuccess = false;

    /**
     * Cleared after an acknowledged app-token write and when an 0x27 indication carries the local
     * address; a set-attribute acknowledgement reports notifyAppToken(0) only while this is false.
     */
    public static boolean isWriteApptoken = false;

    /**
     * Filled by buildAuthChallenge from nativeBridge.getBytes() and passed back into
     * nativeBridge.process when the authentication reply arrives, so the challenge frame must be
     * built before that reply is parsed.
     */
    private static byte[] authChallenge = new byte[16];
    /**
     * Read from offsets 13..28 of the authentication reply.
     */
    private static byte[] remoteNonce = new byte[16];
    /**
     * Read from offsets 29..44 of the same reply.
     */
    private static byte[] localResponse = new byte[16];
    /**
     * Result of nativeBridge.process; buildAuthResponse writes it into a frame with room for
     * exactly 16 bytes, so it must be set first.
     */
    private static byte[] sessionKey = new byte[16];

    /**
     * Output of decodeFrame, holding the unstuffed frame from index 0. Each decode clears it, so
     * one frame must be handled before the next is decoded; its 300 bytes bound the decoded size.
     */
    public static ByteBuffer fdxDecodeBuffer = ByteBuffer.allocate(300);

    /**
     * Set when the gateway confirms a node address and cleared when an 0x27 read reply reports the
     * token state; while set, a set-attribute acknowledgement triggers an app-token request.
     */
    private static boolean assignedNodeAddress = false;

    /**
     * True from sending the app token (after an all-zero 0x27 read) until that write is
     * acknowledged with status 1. Meanwhile 0x27 indications are neither acknowledged nor acted
     * on.
     */
    public static boolean isWritingAppToken = false;
    /**
     * These three hold the TV, microphone and music-player addresses from the last 0x29 attribute,
     * as lowercase colon-separated hex.
     */
    public static String tvMAC;
    public static String a2dpMAC;
    public static String emicMAC;

    /**
     * Supplies the authentication challenge bytes and derives the session key from challenge,
     * nonce and response.
     */
    private static NativeBridge nativeBridge = new NativeBridge();

    /**
     * Kept across calls and compared with the stored phone source address; reset to the all-zero
     * form whenever neither 0x28 status is 1 or 2.
     */
    private static String phoneMAC = "00:00:00:00:00:00";

    /**
     * Two phone status bytes from the last 0x28 attribute; the 0x28 branches rank them.
     */
    private static byte phoneStatus1;
    private static byte phoneStatus2;

    /**
     * Writes the ten-byte header used by buildConfigFrame, buildReadAttribute and buildDataFrame:
     * magic, length, 0x00, sequence, nodeID, tidbyte, 0x01, 0x00. It does not touch the sequence,
     * so callers increment it after adding the checksum. The length counts the bytes from offset 4
     * up to, but not including, the checksum.
     */
    private static void headerByte(ByteBuffer paramByteBuffer, short paramShort) {

        paramByteBuffer.put((byte) 0xBE);
        paramByteBuffer.put((byte) 0xEF);
        // putShort follows the buffer's byte order; every caller sets little-endian, so a length
        // of 10 is written as 0A 00.
        paramByteBuffer.putShort(paramShort);
        paramByteBuffer.put((byte) 0x00);
        paramByteBuffer.put(FrameCodec.sequence);
        paramByteBuffer.put(FrameCodec.nodeID);
        paramByteBuffer.put(FrameCodec.tidbyte);
        paramByteBuffer.put((byte) 0x01);
        paramByteBuffer.put((byte) 0x00);
    }

    // Checksum over the bytes from the length field up to the end of the payload
    private static byte checksum(ByteBuffer paramByteBuffer) {
        // The scratch array has 50 slots, so only frames whose length field is at most 47 fit; the
        // builders here use 32 at most. Reads are absolute, so the buffer position, which sits
        // where the checksum goes, is left alone.
        byte[] arrayOfByte = new byte[50];
        int i = 2;
        int j = 0;
        // The length is read in the buffer's own order, so little-endian must already be set.
        // Example: length 10 gives k = 13, and the inclusive loop copies offsets 2..13, twelve
        // bytes, into the array passed to CodecUtils.
        int k = paramByteBuffer.getShort(2) + 3;
        while (i <= k) {
            arrayOfByte[j] = paramByteBuffer.get(i);
            i++;
            j++;

        }

        CodecUtils codecutilsobject = new CodecUtils();
        return codecutilsobject.checksum(arrayOfByte, j);
    }

    /**
     * Four-byte bit field shared with the gateway and AppSettings: bit n lives in byte n/8 at
     * position n%8. Attribute 0x23 read replies and indications overwrite it, and
     * applyDispenserSettings copies it into the stored settings.
     */
    public static byte[] dispenserSettings = {(byte) 0xF6, (byte) 0x50, (byte) 0x03, (byte) 0x00};//Default

    /**
     * Bit 14 is bit 6 of byte 1: with byte 1 equal to 0x40, (0x40 >> 6) & 1 gives 1. The mask with
     * 1 keeps the answer right when a negative byte is sign-extended by the shift.
     */
    private static boolean isBitSet(byte[] dispenserSettings2, int bitPosition) {
        int arrayIndex = bitPosition / 8;
        int bitIndex = bitPosition % 8;

        int value = (dispenserSettings2[arrayIndex] >> bitIndex) & 1;

        return value == 1;

    }

    /**
     * Changes one bit in place and returns the same array. Bit 19 is mask 0x08 in byte 2, ORed in
     * for true and cleared with ~0x08 for false; positions must stay below 32 for the four-byte
     * array.
     */
    public static byte[] setBit(byte[] dispenserSettings2, int bitPosition, boolean numtoset) {

        int arrayIndex = bitPosition / 8;
        int bitIndex = bitPosition % 8;

        dispenserSettings2[arrayIndex] = (byte) (numtoset ? dispenserSettings2[arrayIndex] | (1 << bitIndex) : dispenserSettings2[arrayIndex] & ~(1 << bitIndex));

        return dispenserSettings2;

    }

    /**
     * Six levels from attribute 0x26: offsets 18..23 of a read reply or 17..22 of an indication.
     */
    public static byte[] streamingLevels = new byte[6];

    /**
     * Formats six bytes starting at index as lowercase hex pairs joined by colons, so 0A 1B 2C 3D
     * 4E 5F becomes 0a:1b:2c:3d:4e:5f. A Byte argument makes %02x print negatives as two unsigned
     * digits (0xAB gives ab), and absolute gets leave the buffer position unchanged.
     */
    private static String readMacAddress(ByteBuffer paramByteBuffer, int index) {
        StringBuilder sb = new StringBuilder();
        int j = index + 6;
        // Loop through the byte array and format each byte
        for (int i = index; i < j; i++) {
            // Append the byte formatted as a hex string
            sb.append(String.format("%02x%s", paramByteBuffer.get(i), (i < j - 1) ? ":" : ""));
        }

        return sb.toString();
    }

    /**
     * Dispatches one decoded frame on its function byte (offset 10) and command byte (11): func 34
     * is attribute access, 35 node address and variant check, 36 authentication. Every path
     * returns true. Read replies carry the attribute id at 12, a status at 14 and data from 17;
     * indications carry data from 16.
     */
    public static boolean handleResponse(Context context, ByteBuffer paramByteBuffer) {
        DeviceInfo connectionManager;

        byte func = paramByteBuffer.get(10);
        byte cmd = paramByteBuffer.get(11);
        switch (func) {
            case 34:
                switch (cmd) {
                    case 0: {
                        // write attribute response
                        byte status = paramByteBuffer.get(14);
                        DeviceInfo manager = BluetoothChatActivity.getConnectionManager();
                        // Write replies are told apart by the attribute id at offset 12, with the
                        // status read from byte 14.
                        switch (paramByteBuffer.get(12)) {
                            // Status 1 turns the bits already in dispenserSettings into the stored
                            // settings. Any other status rebuilds the bits from the stored
                            // settings, undoing the local change. Only the listed bits are
                            // rewritten, so bits 6, 7, 18 and 20 upward keep their current values.
                            case 0x23: {
                                if (status == 1) {
                                    applyDispenserSettings();
                                    return true;
                                }
                                AppSettings settingsregister = DataStore.getInstance().getSettings();
                                setBit(dispenserSettings, 0, settingsregister.bit0);
                                setBit(dispenserSettings, 1, settingsregister.phoneOption1);
                                setBit(dispenserSettings, 2, settingsregister.phoneOption2);
                                setBit(dispenserSettings, 3, settingsregister.phoneOption3);
                                setBit(dispenserSettings, 8, settingsregister.phoneOption4);
                                setBit(dispenserSettings, 11, settingsregister.phoneOption5);
                                setBit(dispenserSettings, 14, settingsregister.alternateCellRingTone);
                                setBit(dispenserSettings, 15, settingsregister.alternateLandlineRingTone);
                                setBit(dispenserSettings, 19, settingsregister.phoneOption6);
                                setBit(dispenserSettings, 4, settingsregister.streamerOption1);
                                setBit(dispenserSettings, 5, settingsregister.streamerOption2);
                                setBit(dispenserSettings, 9, settingsregister.otherOption1);
                                setBit(dispenserSettings, 10, settingsregister.otherOption2);
                                setBit(dispenserSettings, 12, settingsregister.otherOption3);
                                setBit(dispenserSettings, 13, settingsregister.otherOption4);
                                setBit(dispenserSettings, 16, settingsregister.otherOption5);
                                setBit(dispenserSettings, 17, settingsregister.otherOption6);
                                return true;
                            }
                            // Once a pending token write is acknowledged, this sends set-attribute
                            // 1 with eight zero values and clears both token flags.
                            // DeviceInfo.updateActivityUi runs only on API level 17.
                            case 0x27:
                                if (status == 1 && isWritingAppToken) {
                                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                        DeviceInfo.updateActivityUi();
                                    }
                                    short[] values = new short[8];
                                    FrontController.getInstance().sendSetAttribute(manager, (byte) 1, (byte) 0, values);
                                    isWriteApptoken = false;
                                    isWritingAppToken = false;
                                }
                                return true;
                            default:
                                return true;
                        }
                    }
                    case 1: {
                        // read attribute response
                        byte status = paramByteBuffer.get(14);
                        DeviceInfo manager = BluetoothChatActivity.getConnectionManager();
                        // The whole read branch is skipped when there is no connection manager or
                        // demo mode is on, and a status other than 1 changes nothing and wakes no
                        // waiters.
                        if (manager != null && !DataStore.getInstance().isDemoMode()) {
                            ConnectLineApplication app = (ConnectLineApplication) context.getApplicationContext();
                            // audioSources is indexed by InputSource codes, so the branches below
                            // need an entry at every code they use.
                            ArrayList<AudioSource> audioSources = DataStore.getInstance().getAudioSources();
                            if (status == 1) {
                                switch (paramByteBuffer.get(12)) {
                                    // Zero bytes in 17..36 are skipped and the rest packed to the
                                    // front, so the 20-character string ends in U+0000 padding:
                                    // bytes 41 42 00 43 and then zeros give "ABC" followed by 17
                                    // NUL characters.
                                    case 3: {
                                        byte[] gatewayName = new byte[20];
                                        int idx = 0;
                                        for (int index = 17; index < 37; index++) {
                                            if (paramByteBuffer.get(index) != 0) {
                                                gatewayName[idx] = paramByteBuffer.get(index);
                                                idx++;
                                            }
                                        }
                                        // commit() writes synchronously, so the value is saved
                                        // before the branch goes on to wake waiters.
                                        SharedPreferences.Editor editor = BluetoothChatActivity.instance.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).edit();
                                        editor.putString("gatewayName", bytesToString(gatewayName));
                                        editor.commit();
                                        break;
                                    }
                                    case 10: {
                                        // Packed the same way as the gateway name and handed to
                                        // DataStore as the hash input.
                                        byte[] serialNumber = new byte[20];
                                        int idx = 0;
                                        for (int index = 17; index < 37; index++) {
                                            if (paramByteBuffer.get(index) != 0) {
                                                serialNumber[idx] = paramByteBuffer.get(index);
                                                idx++;
                                            }
                                        }
                                        DataStore.getInstance().setHashInput(bytesToString(serialNumber));
                                        break;
                                    }
                                    case 12: {
                                        // Bytes 17..21 become a five-character string, one
                                        // character per byte.
                                        byte[] firmwareVersion = {paramByteBuffer.get(17), paramByteBuffer.get(18), paramByteBuffer.get(19),
                                                paramByteBuffer.get(20), paramByteBuffer.get(21)};
                                        SharedPreferences.Editor editor = BluetoothChatActivity.instance.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).edit();
                                        editor.putString("firmwareVersion", bytesToString(firmwareVersion));
                                        editor.commit();
                                        break;
                                    }
                                    // Returns without waking waiters, unlike the branches that
                                    // break out of this switch.
                                    case 13: {
                                        return true;
                                    }
                                    case 17: {
                                        // Byte 17 selects the source (0 clears all states, 1..7
                                        // name an InputSource) and byte 18 carries its state.
                                        byte activeSource = paramByteBuffer.get(17);
                                        byte byte18 = paramByteBuffer.get(18);

                                        // active audio source and its connection state (2 connected, 1 paired)
                                        switch (activeSource) {
                                            // Each source case resets the source states before
                                            // writing the named one, records 2, 1 or (for any
                                            // other value) 0, and notifies the activity with a
                                            // code tied to source and state. streamState is set
                                            // only for 2 and 1. Example: bytes 03 01 store 1 for
                                            // MUSIC_PLAYER and notify 126.
                                            case 0:
                                                DataStore.getInstance().resetSourceStates();
                                                app.notifyActivity(101);
                                                break;
                                            case 1:
                                                if (byte18 == 2) {
                                                    DataStore.getInstance().resetSourceStates();
                                                    DataStore.getInstance().putSourceState(InputSource.TV.getCode(), 2);
                                                    audioSources.get(InputSource.TV.getCode()).streamState = 2;
                                                    app.notifyActivity(102);
                                                } else if (byte18 == 1) {
                                                    DataStore.getInstance().resetSourceStates();
                                                    DataStore.getInstance().putSourceState(InputSource.TV.getCode(), 1);
                                                    audioSources.get(InputSource.TV.getCode()).streamState = 1;
                                                    app.notifyActivity(107);
                                                } else {
                                                    DataStore.getInstance().resetSourceStates();
                                                    DataStore.getInstance().putSourceState(InputSource.TV.getCode(), 0);
                                                    app.notifyActivity(103);
                                                }
                                                break;
                                            case 2:
                                                if (byte18 == 2) {
                                                    DataStore.getInstance().resetSourceStates();
                                                    DataStore.getInstance().putSourceState(InputSource.MICROPHONE.getCode(), 2);
                                                    audioSources.get(InputSource.MICROPHONE.getCode()).streamState = 2;
                                                    app.notifyActivity(104);
                                                } else if (byte18 == 1) {
                                                    DataStore.getInstance().resetSourceStates();
                                                    DataStore.getInstance().putSourceState(InputSource.MICROPHONE.getCode(), 1);
                                                    audioSources.get(InputSource.MICROPHONE.getCode()).streamState = 1;
                                                    app.notifyActivity(109);
                                                } else {
                                                    DataStore.getInstance().resetSourceStates();
                                                    DataStore.getInstance().putSourceState(InputSource.MICROPHONE.getCode(), 0);
                                                    app.notifyActivity(105);
                                                }
                                                break;
                                            case 3:
                                                if (byte18 == 2) {
                                                    DataStore.getInstance().resetSourceStates();
                                                    DataStore.getInstance().putSourceState(InputSource.MUSIC_PLAYER.getCode(), 2);
                                                    audioSources.get(InputSource.MUSIC_PLAYER.getCode()).streamState = 2;
                                                    app.notifyActivity(123);
                                                } else if (byte18 == 1) {
                                                    DataStore.getInstance().resetSourceStates();
                                                    DataStore.getInstance().putSourceState(InputSource.MUSIC_PLAYER.getCode(), 1);
                                                    audioSources.get(InputSource.MUSIC_PLAYER.getCode()).streamState = 1;
                                                    app.notifyActivity(126);
                                                } else {
                                                    DataStore.getInstance().resetSourceStates();
                                                    DataStore.getInstance().putSourceState(InputSource.MUSIC_PLAYER.getCode(), 0);
                                                    app.notifyActivity(124);
                                                }
                                                break;
                                            case 4:
                                                if (byte18 == 2) {
                                                    DataStore.getInstance().resetSourceStates();
                                                    DataStore.getInstance().putSourceState(InputSource.FM.getCode(), 2);
                                                    audioSources.get(InputSource.FM.getCode()).streamState = 2;
                                                    app.notifyActivity(119);
                                                } else if (byte18 == 1) {
                                                    DataStore.getInstance().resetSourceStates();
                                                    DataStore.getInstance().putSourceState(InputSource.FM.getCode(), 1);
                                                    audioSources.get(InputSource.FM.getCode()).streamState = 1;
                                                    app.notifyActivity(122);
                                                } else {
                                                    DataStore.getInstance().resetSourceStates();
                                                    DataStore.getInstance().putSourceState(InputSource.FM.getCode(), 0);
                                                    app.notifyActivity(120);
                                                }
                                                break;
                                            case 5:
                                                if (byte18 == 2) {
                                                    DataStore.getInstance().resetSourceStates();
                                                    DataStore.getInstance().putSourceState(InputSource.TCOIL.getCode(), 2);
                                                    audioSources.get(InputSource.TCOIL.getCode()).streamState = 2;
                                                    app.notifyActivity(115);
                                                } else if (byte18 == 1) {
                                                    DataStore.getInstance().resetSourceStates();
                                                    DataStore.getInstance().putSourceState(InputSource.TCOIL.getCode(), 1);
                                                    audioSources.get(InputSource.TCOIL.getCode()).streamState = 1;
                                                    app.notifyActivity(118);
                                                } else {
                                                    DataStore.getInstance().resetSourceStates();
                                                    DataStore.getInstance().putSourceState(InputSource.TCOIL.getCode(), 0);
                                                    app.notifyActivity(116);
                                                }
                                                break;
                                            case 6:
                                                if (byte18 == 2) {
                                                    DataStore.getInstance().resetSourceStates();
                                                    DataStore.getInstance().putSourceState(InputSource.JACK.getCode(), 2);
                                                    audioSources.get(InputSource.JACK.getCode()).streamState = 2;
                                                    app.notifyActivity(111);
                                                } else if (byte18 == 1) {
                                                    DataStore.getInstance().resetSourceStates();
                                                    DataStore.getInstance().putSourceState(InputSource.JACK.getCode(), 1);
                                                    audioSources.get(InputSource.JACK.getCode()).streamState = 1;
                                                    app.notifyActivity(114);
                                                } else {
                                                    DataStore.getInstance().resetSourceStates();
                                                    DataStore.getInstance().putSourceState(InputSource.JACK.getCode(), 0);
                                                    app.notifyActivity(112);
                                                }
                                                break;
                                            // The phone has no three-way split: state 2 records 2
                                            // and any other value records 1, and its streamState
                                            // is left alone.
                                            case 7:
                                                if (byte18 == 2) {
                                                    DataStore.getInstance().resetSourceStates();
                                                    DataStore.getInstance().putSourceState(InputSource.PHONE.getCode(), 2);
                                                    app.notifyActivity(127);
                                                } else {
                                                    DataStore.getInstance().resetSourceStates();
                                                    DataStore.getInstance().putSourceState(InputSource.PHONE.getCode(), 1);
                                                    app.notifyActivity(128);
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        // Waiters are woken after every active-source reply, even
                                        // for an unknown source value.
                                        manager.wakeWaiters();
                                        return true;
                                    }
                                    // Six device states at 17..22 and the battery bytes at 17..18
                                    // are read by the helpers with their read-reply offsets.
                                    case 21:
                                        updateDeviceStates(paramByteBuffer, false);
                                        break;
                                    case 25:
                                        updateBatteryStatus(context, paramByteBuffer, false);
                                        break;
                                    // Four settings bytes come from 17..20. While bit 0 is clear
                                    // the raw bytes are also saved as defaults; putInt stores each
                                    // signed byte, so 0x80 is saved as -128.
                                    case 0x23: {
                                        SharedPreferences sharedpref = BluetoothChatActivity.instance.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                                        dispenserSettings[0] = paramByteBuffer.get(17);
                                        dispenserSettings[1] = paramByteBuffer.get(18);
                                        dispenserSettings[2] = paramByteBuffer.get(19);
                                        dispenserSettings[3] = paramByteBuffer.get(20);

                                        if (!isBitSet(dispenserSettings, 0)) {
                                            SharedPreferences.Editor editor = sharedpref.edit();
                                            editor.putInt("defaultDispenserSettings_byte0", dispenserSettings[0]);
                                            editor.putInt("defaultDispenserSettings_byte1", dispenserSettings[1]);
                                            editor.putInt("defaultDispenserSettings_byte2", dispenserSettings[2]);
                                            editor.putInt("defaultDispenserSettings_byte3", dispenserSettings[3]);
                                            editor.commit();
                                        }
                                        // AppSettings is refreshed from the new bits before the
                                        // activity is notified with 137.
                                        applyDispenserSettings();
                                        app.notifyActivity(137);
                                        break;
                                    }
                                    case 0x24: {
                                        // Phone state comes from byte 17; a zero state is stored
                                        // without notifying the connection manager.
                                        byte phoneState = paramByteBuffer.get(17);
                                        DataStore.phoneState = phoneState;

                                        if (phoneState != 0) {
                                            connectionManager = BluetoothChatActivity.getConnectionManager();

                                            connectionManager.notifyPhoneState();
                                        }
                                        break;
                                    }
                                    case 0x26: {
                                        // The levels start at offset 18 in this reply but at 17 in
                                        // an indication.
                                        streamingLevels[0] = paramByteBuffer.get(18);
                                        streamingLevels[1] = paramByteBuffer.get(19);
                                        streamingLevels[2] = paramByteBuffer.get(20);
                                        streamingLevels[3] = paramByteBuffer.get(21);
                                        streamingLevels[4] = paramByteBuffer.get(22);
                                        streamingLevels[5] = paramByteBuffer.get(23);
                                        break;
                                    }
                                    // The address in 17..22 is compared, ignoring case, with the
                                    // local adapter address. All zeros and not local starts the
                                    // app-token write; non-zero and local reports
                                    // notifyAppToken(0); any other mix reports notifyAppToken(1).
                                    // The last two clear assignedNodeAddress, while the token
                                    // write returns before doing so.
                                    case 0x27: {
                                        connectionManager = BluetoothChatActivity.getConnectionManager();

                                        byte[] btaddress = new byte[6];
                                        // array() indexes the backing array directly, so offset 17
                                        // matches get(17) only when the buffer's array offset is
                                        // 0, as it is for ByteBuffer.allocate.
                                        System.arraycopy(paramByteBuffer.array(), 17, btaddress, 0, 6);
                                        StringBuilder sb = new StringBuilder();

                                        for (int i = 0; i < btaddress.length; i++) {
                                            sb.append(String.format("%02x%s", btaddress[i], (i < btaddress.length - 1) ? ":" : ""));
                                        }
                                        Boolean isdefault = false;
                                        if ((paramByteBuffer.get(17)) == 0x00 && (paramByteBuffer.get(18)) == 0x00
                                                && (paramByteBuffer.get(19)) == 0x00 && (paramByteBuffer.get(20)) == 0x00
                                                && (paramByteBuffer.get(21)) == 0x00 && (paramByteBuffer.get(22)) == 0x00) {
                                            isdefault = true;
                                        }
                                        boolean isLocalAddress = sb.toString().equalsIgnoreCase(BluetoothChatActivity.localAddress);
                                        if (isdefault && !isLocalAddress) {
                                            isWritingAppToken = true;
                                            FrontController.getInstance().sendAppToken(connectionManager);
                                            return true;
                                        }
                                        if (!isdefault && isLocalAddress) {
                                            connectionManager.notifyAppToken(0);
                                            assignedNodeAddress = false;
                                            return true;
                                        }
                                        connectionManager.notifyAppToken(1);
                                        assignedNodeAddress = false;
                                        return true;
                                    }
                                    // Phone statuses sit at 17 and 24 with addresses at 18..23 and
                                    // 25..30. Value 1 on either side ranks above 2, and slot 1
                                    // wins a tie, so statuses 2 and 1 take the address at 25.
                                    // Values 3, 4 or anything else disable the phone source and
                                    // zero the address. An empty source list skips everything,
                                    // waking no waiters.
                                    case 0x28:
                                        if (audioSources.size() > 0) {
                                            AudioSource source = audioSources.get(InputSource.PHONE.getCode());
                                            phoneStatus1 = paramByteBuffer.get(17);
                                            phoneStatus2 = paramByteBuffer.get(24);
                                            if (phoneStatus1 == 1 || phoneStatus2 == 1) {
                                                source.enabled = 1;
                                                if (phoneStatus1 == 1) {
                                                    phoneMAC = readMacAddress(paramByteBuffer, 18);
                                                } else if (phoneStatus2 == 1) {
                                                    phoneMAC = readMacAddress(paramByteBuffer, 25);
                                                }
                                            } else if (phoneStatus1 == 2 || phoneStatus2 == 2) {
                                                source.enabled = 1;
                                                if (phoneStatus1 == 2) {
                                                    phoneMAC = readMacAddress(paramByteBuffer, 18);
                                                } else if (phoneStatus2 == 2) {
                                                    phoneMAC = readMacAddress(paramByteBuffer, 25);
                                                }
                                            } else if (phoneStatus1 == 3 || phoneStatus2 == 3) {
                                                source.enabled = 0;
                                                phoneMAC = "00:00:00:00:00:00";
                                            } else if (phoneStatus1 == 4 || phoneStatus2 == 4) {
                                                source.enabled = 0;
                                                phoneMAC = "00:00:00:00:00:00";
                                            } else {
                                                source.enabled = 0;
                                                phoneMAC = "00:00:00:00:00:00";
                                            }
                                            // The source is saved first; the address is reassigned
                                            // only when it differs from the stored one, ignoring
                                            // case, which includes changing to the all-zero form.
                                            DataStore.getInstance().updateAudioSource(source, BluetoothChatActivity.deviceAddress);

                                            if (!phoneMAC.equalsIgnoreCase(source.btAddress)) {
                                                DataStore.getInstance().assignAudioSourceAddress(phoneMAC, BluetoothChatActivity.deviceAddress, InputSource.PHONE.getCode());
                                            }
                                            manager.wakeWaiters();
                                        }
                                        return true;
                                    // Addresses for TV (17..22), microphone (23..28) and music
                                    // player (29..34). An all-zero address leaves the stored one
                                    // as it is, and the others are assigned only when they differ.
                                    case 0x29:
                                        if (audioSources.size() > 0) {
                                            tvMAC = readMacAddress(paramByteBuffer, 17);

                                            if (!tvMAC.equalsIgnoreCase("00:00:00:00:00:00")) {
                                                AudioSource tv = audioSources.get(InputSource.TV.getCode());
                                                if (!tvMAC.equalsIgnoreCase(tv.btAddress)) {
                                                    DataStore.getInstance().assignAudioSourceAddress(tvMAC, BluetoothChatActivity.deviceAddress, InputSource.TV.getCode());
                                                }
                                            }

                                            emicMAC = readMacAddress(paramByteBuffer, 23);

                                            if (!emicMAC.equalsIgnoreCase("00:00:00:00:00:00")) {
                                                AudioSource mic = audioSources.get(InputSource.MICROPHONE.getCode());
                                                if (!emicMAC.equalsIgnoreCase(mic.btAddress)) {
                                                    DataStore.getInstance().assignAudioSourceAddress(emicMAC, BluetoothChatActivity.deviceAddress, InputSource.MICROPHONE.getCode());
                                                }
                                            }

                                            a2dpMAC = readMacAddress(paramByteBuffer, 29);

                                            if (!a2dpMAC.equalsIgnoreCase("00:00:00:00:00:00")) {
                                                AudioSource a2dp = audioSources.get(InputSource.MUSIC_PLAYER.getCode());
                                                if (!a2dpMAC.equalsIgnoreCase(a2dp.btAddress)) {
                                                    DataStore.getInstance().assignAudioSourceAddress(a2dpMAC, BluetoothChatActivity.deviceAddress, InputSource.MUSIC_PLAYER.getCode());
                                                }
                                            }
                                            manager.wakeWaiters();
                                        }
                                        return true;
                                    default:
                                        return true;
                                }
                                // Reached only by the attribute cases that break, so each of them
                                // wakes waiters before returning.
                                manager.wakeWaiters();
                                return true;
                            }
                        }
                        return true;
                    }
                    case 2: {
                        return true;
                    }
                    case 3: {
                        return true;
                    }
                    // An acknowledgement frame is sent first and handleIndication then updates
                    // state from the same buffer.
                    case 4: {//GET_INDICATE_ATTRIBUTE
                        byte readAttribute = paramByteBuffer.get(12);

                        // acknowledge the indication unless an app token write is pending
                        if (readAttribute != 0x27 || !isWritingAppToken) {
                            connectionManager = BluetoothChatActivity.getConnectionManager();
                            if (connectionManager != null) {
                                // The byte widens with sign extension, so ids 0..127 go out
                                // unchanged as the little-endian short at offsets 12..13.
                                short attributeID = readAttribute;
                                byte addInfo = paramByteBuffer.get(5);

                                // Fifteen bytes: ten header bytes, func 34, cmd 4, the two-byte
                                // attribute id and the checksum, with length 10 covering offsets
                                // 4..13.
                                byte[] command = new byte[15];
                                ByteBuffer pos = ByteBuffer.wrap(command).order(ByteOrder.LITTLE_ENDIAN);
                                pos.put((byte) 0xBE);
                                pos.put((byte) 0xEF);
                                pos.putShort((short) 10);
                                pos.put((byte) 0x03);
                                pos.put(sequence);
                                pos.put(nodeID);
                                pos.put(tidbyte);
                                pos.put((byte) 0x01);
                                pos.put((byte) 0x00);

                                // This absolute put overwrites offset 5, which already holds the
                                // local sequence, with byte 5 of the received frame and leaves the
                                // position where it was. The sequence is still advanced below.
                                pos.put(5, addInfo);
                                pos.put((byte) 34);
                                pos.put((byte) 0x04);
                                pos.putShort(attributeID);
                                pos.put(checksum(pos));

                                // Advanced only when an acknowledgement was actually written.
                                sequence = (byte) (sequence + 0x01);
                                connectionManager.write(command);
                            }
                        }
                        // Runs even when the acknowledgement was skipped or no connection manager
                        // exists.
                        handleIndication(context, readAttribute, paramByteBuffer);
                        return true;
                    }
                    // Byte 12 of 1 continues the token flow, 0 fails the handshake, and any other
                    // value is ignored.
                    case 5: {//SET_ATTRIBUTE
                        byte byte12 = paramByteBuffer.get(12);

                        connectionManager = BluetoothChatActivity.getConnectionManager();
                        if (byte12 == 1) {
                            if (!DataStore.getInstance().isDemoMode()) {
                                // With a node address assigned, the app token is requested next;
                                // otherwise, while isWriteApptoken is false, the token is reported
                                // as 0. Demo mode does neither.
                                if (assignedNodeAddress) {
                                    FrontController.getInstance().sendAppTokenRequest(connectionManager);
                                    return true;
                                }
                                if (!assignedNodeAddress && !isWriteApptoken) {
                                    connectionManager.notifyAppToken(0);
                                    return true;
                                }
                            }
                            return true;
                        }
                        if (byte12 == 0) {
                            connectionManager.notifyHandshakeFailed();
                            return true;
                        }
                        return true;
                    }
                    case 6: {
                        return true;
                    }
                    default:
                        return true;
                }
            case 35:

                switch (cmd) {
                    case 0x00: {

                        connectionManager = BluetoothChatActivity.getConnectionManager();

                        // The node id is taken before the status at 19 is checked, so it changes
                        // even when the reply reports failure.
                        nodeID = paramByteBuffer.get(12);
                        byte setNodeAddressStatus = paramByteBuffer.get(19);
                        // Status 1 keeps the address from 13..18, sends the authentication
                        // challenge and sets assignedNodeAddress. Status 0 fails the handshake,
                        // and other values are ignored.
                        if (setNodeAddressStatus == 1) {
                            int y = 0;
                            for (int index = 13; index <= 18; index++) {
                                nodeAddress[y] = paramByteBuffer.get(index);
                                y++;
                            }
                            FrontController.getInstance().sendAuthChallenge(connectionManager);

                            assignedNodeAddress = true;

                            return true;
                        }
                        if (setNodeAddressStatus == 0) {
                            connectionManager.notifyHandshakeFailed();
                        }
                        return true;
                    }

                    // Three zero-terminated text fields at fixed slots: domain 22..53, version
                    // 54..69, manufacturer 70..94. Each loop stops at the first zero or the slot
                    // end, so a field that fills its slot needs no terminator; domain bytes 'X',
                    // 'Y', 0 give len1 = 2.
                    case 0x01: {
                        byte[] protocolDomainName = new byte[32];
                        byte[] protocolVersion = new byte[16];
                        byte[] manufactorerName = new byte[25];
                        int idx = 0;
                        int w = 22;
                        int len1 = 0;
                        while ((w <= 53) && (paramByteBuffer.get(w) != 0)) {
                            protocolDomainName[idx] = paramByteBuffer.get(w);
                            w++;
                            idx++;
                            len1++;
                        }
                        idx = 0;
                        int len2 = 0;
                        w = 54;
                        while ((w <= 69) && (paramByteBuffer.get(w) != 0)) {
                            protocolVersion[idx] = paramByteBuffer.get(w);
                            w++;
                            idx++;
                            len2++;
                        }
                        idx = 0;
                        int len3 = 0;
                        w = 70;
                        while (w <= 94 && (paramByteBuffer.get(w) != 0)) {
                            manufactorerName[idx] = paramByteBuffer.get(w);
                            len3++;
                            idx++;
                            w++;
                        }
                        // Trimming to the counted lengths keeps the scratch zeros out of the
                        // strings compared below.
                        byte[] actualProtocolDomainName = new byte[len1];
                        byte[] actualProtocolVersion = new byte[len2];
                        byte[] actualManufactorerName = new byte[len3];

                        System.arraycopy(protocolDomainName, 0, actualProtocolDomainName, 0, len1);
                        System.arraycopy(protocolVersion, 0, actualProtocolVersion, 0, len2);
                        System.arraycopy(manufactorerName, 0, actualManufactorerName, 0, len3);

                        connectionManager = BluetoothChatActivity.getConnectionManager();
                        String expectedProtocolDomain = AppConfig.protocolDomain;
                        String expectedManufacturer = AppConfig.manufacturer;
                        String expectedVersion = AppConfig.protocolVersion;
                        String actualProtocol = bytesToString(actualProtocolDomainName);
                        String actualVersion = bytesToString(actualProtocolVersion);
                        String actualmanufactorerName = bytesToString(actualManufactorerName);

                        // The comparisons are exact and case-sensitive. All three must match
                        // AppConfig for notifyVariantAccepted; any mismatch logs
                        // VariantCheckFailed and fails the handshake.
                        boolean isDomain = actualProtocol.equals(expectedProtocolDomain);
                        boolean isVersion = actualVersion.equals(expectedVersion);
                        boolean isManf = actualmanufactorerName.equals(expectedManufacturer);

                        if (isDomain && isVersion && isManf) {
                            connectionManager.notifyVariantAccepted();
                            return true;
                        }

                        BluetoothChatActivity.logEvent("VariantCheckFailed", false);
                        connectionManager.notifyHandshakeFailed();
                        return true;
                    }
                    default:
                        return true;
                }
            // Byte 12 of 0 carries the reply to the challenge, from which the session key is
            // derived; otherwise byte 13 of 1 starts the variant check.
            case 36://AUTHENTICATION

                connectionManager = BluetoothChatActivity.getConnectionManager();
                if (paramByteBuffer.get(12) == 0x00) {
                    // The bulk get reads from and advances the position, so the position is set
                    // before each read; the absolute gets elsewhere ignore it.
                    paramByteBuffer.position(13);
                    paramByteBuffer.get(remoteNonce, 0, 16);
                    paramByteBuffer.position(29);
                    paramByteBuffer.get(localResponse, 0, 16);
                    // Needs authChallenge from buildAuthChallenge; a null result fails the
                    // handshake instead of sending a response.
                    sessionKey = nativeBridge.process(authChallenge, remoteNonce, localResponse);
                    if (sessionKey != null) {
                        FrontController.getInstance().sendAuthResponse(connectionManager);
                        return true;
                    }
                    connectionManager.notifyHandshakeFailed();
                    return true;
                }
                // Checked only when byte 12 is not 0.
                if (paramByteBuffer.get(13) == 0x01) {
                    FrontController.getInstance().sendVariantRequest(connectionManager);

                    FrontController.getInstance().sendVariantRequest(connectionManager);
                    BluetoothChatActivity.logEvent("GatewayAuthenticated", false);
                    return true;
                }
                // Any other authentication frame leaves the switch and fails the handshake below.
                break;
            default:
                return true;
        }

        // Only the func 36 branch reaches this point; every other case returns inside its own
        // switch.
        connectionManager.notifyHandshakeFailed();
        return true;
    }

    /**
     * Maps each byte to one char by a signed cast, so 0x00..0x7F give the matching ASCII character
     * while 0x80..0xFF become U+FF80..U+FFFF. Zero bytes stay as U+0000, so the result is always
     * bytes.length long.
     */
    private static String bytesToString(byte[] bytes) {
        StringBuffer stringbuffer = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            stringbuffer.append(Character.toString((char) (bytes[i])));
        }
        return new String(stringbuffer);
    }

    /**
     * Reads six state bytes, from 17 for a read reply or 16 for an indication, into sources 0..5
     * in order. A byte of 2 enables the source and counts it in n_devices; anything else disables
     * it. Example: 02 00 02 01 00 00 enables sources 0 and 2 and leaves n_devices at 2. A
     * non-empty list must hold at least six entries, and an empty one changes nothing.
     */
    private static void updateDeviceStates(ByteBuffer paramByteBuffer, boolean ishearingaiddisconnected) {
        int put1 = 0;
        int j;
        int z;
        int bits;
        AudioSource source;
        ArrayList<AudioSource> audioSources = DataStore.getInstance().getAudioSources();
        if (audioSources.size() > 0) {
            n_devices = 0;

            if (ishearingaiddisconnected) {
                j = 16;
                z = 0;
                // bits is set back to 21 on each pass, so the loop runs j from 16 to 21.
                for (bits = 21; j <= bits; bits = (21)) {
                    put1 = paramByteBuffer.get(j);
                    source = audioSources.get(z);
                    if (put1 == 2) {
                        source.enabled = 1;
                        n_devices++;
                    } else {
                        source.enabled = 0;
                    }
                    // set stores the same edited object back, so the list holds the new flags
                    // before updateAllAudioSources is called with the device address.
                    audioSources.set(z, source);
                    j++;
                    z++;
                }
            } else {
                j = 17;
                z = 0;
                for (bits = 22; j <= bits; bits = (22)) {
                    put1 = paramByteBuffer.get(j);
                    source = audioSources.get(z);
                    if (put1 == 2) {
                        source.enabled = 1;
                        n_devices++;
                    } else {
                        source.enabled = 0;
                    }
                    audioSources.set(z, source);
                    j++;
                    z++;
                }
            }
            DataStore.getInstance().updateAllAudioSources(BluetoothChatActivity.deviceAddress);
        }
    }

    /**
     * Reads level and status from adjacent bytes (17 and 18 for a read reply, 16 and 17 for an
     * indication), saves both to preferences and refreshes the About screen when it is in front.
     * Status 0 cancels notifications; 1..3 show a battery notification for indications but call
     * notifyBatteryStatus for read replies; 4 and 5 show the charging and fully charged
     * notifications; other values do nothing.
     */
    private static void updateBatteryStatus(Context context, ByteBuffer paramByteBuffer, boolean ishearingaiddisconnected) {
        int j;
        if (ishearingaiddisconnected) {
            j = 16;
        } else {
            j = 17;
        }

        byte batteryLevel = paramByteBuffer.get(j);
        byte batteryStatus = paramByteBuffer.get(j+1);

        SharedPreferences sharedpref = BluetoothChatActivity.instance.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpref.edit();
        // Both bytes are stored signed, so a byte of 0xC8 is saved as -56.
        editor.putInt("batterylevel", batteryLevel);
        editor.putInt("batterystatus", batteryStatus);
        editor.commit();
        ConnectLineApplication app = (ConnectLineApplication) context.getApplicationContext();
        if (app != null) {
            if (app.getCurrentActivity() != null) {
                // Screen matching goes by class simple name, and it runs before the status switch,
                // so the screen is refreshed even for an unknown status.
                String simpleName = app.getCurrentActivity().getClass().getSimpleName();
                if (simpleName != null && simpleName.equalsIgnoreCase(AboutActivity.class.getSimpleName())) {
                    app.getCurrentActivity().setSelectedSource(132);
                }
            }
            switch (batteryStatus) {
                case 0:
                    BluetoothChatActivity.instance.cancelNotifications();
                    break;
                case 1:
                case 2:
                case 3:
                    if(ishearingaiddisconnected) {
                        BluetoothChatActivity.instance.showBatteryNotification();
                    }else {
                        DeviceInfo connectionManager = BluetoothChatActivity.getConnectionManager();
                        connectionManager.notifyBatteryStatus();
                    }
                    break;
                case 4:

                    BluetoothChatActivity.instance.showChargingNotification();
                    break;
                case 5:
                    BluetoothChatActivity.instance.showFullyChargedNotification();
                    break;
                default:
                    break;
            }
        }
    }

    // Copies the dispenser setting bits into the stored settings
    public static void applyDispenserSettings() {
        // Bits 0..19 each map to one AppSettings field and bits 20..31 are not read. The settings
        // object is handed back with setSettings after every field is updated.
        AppSettings settingsregister = DataStore.getInstance().getSettings();
        settingsregister.bit0 = isBitSet(dispenserSettings, 0);
        settingsregister.phoneOption1 = isBitSet(dispenserSettings, 1);
        settingsregister.phoneOption2 = isBitSet(dispenserSettings, 2);
        settingsregister.phoneOption3 = isBitSet(dispenserSettings, 3);
        settingsregister.streamerOption1 = isBitSet(dispenserSettings, 4);
        settingsregister.streamerOption2 = isBitSet(dispenserSettings, 5);
        settingsregister.showMuteIdle = isBitSet(dispenserSettings, 6);
        settingsregister.showMuteStreaming = isBitSet(dispenserSettings, 7);
        settingsregister.phoneOption4 = isBitSet(dispenserSettings, 8);
        settingsregister.otherOption1 = isBitSet(dispenserSettings, 9);
        settingsregister.otherOption2 = isBitSet(dispenserSettings, 10);
        settingsregister.phoneOption5 = isBitSet(dispenserSettings, 11);
        settingsregister.otherOption3 = isBitSet(dispenserSettings, 12);
        settingsregister.otherOption4 = isBitSet(dispenserSettings, 13);
        settingsregister.alternateCellRingTone = isBitSet(dispenserSettings, 14);
        settingsregister.alternateLandlineRingTone = isBitSet(dispenserSettings, 15);
        settingsregister.otherOption5 = isBitSet(dispenserSettings, 16);
        settingsregister.otherOption6 = isBitSet(dispenserSettings, 17);
        settingsregister.bit18 = isBitSet(dispenserSettings, 18);
        settingsregister.phoneOption6 = isBitSet(dispenserSettings, 19);

        DataStore.getInstance().setSettings(settingsregister);
    }

    /**
     * Applies an indication to app state using the read-reply layouts one byte earlier (data from
     * 16). It notifies the activity instead of waking waiters and runs whatever the demo mode.
     */
    private static void handleIndication(Context context, byte indication, ByteBuffer paramByteBuffer) {
        ConnectLineApplication app = (ConnectLineApplication) context.getApplicationContext();
        ArrayList<AudioSource> audioSources = DataStore.getInstance().getAudioSources();
        switch (indication) {
            case 17: {
                // Byte 16 names the source and 17 its state. State 2 acts only when the source's
                // streamState is not already 2, so repeated indications notify once; state 1
                // always rewrites; other states are ignored. Source 0 also clears stream states.
                byte activeSource = paramByteBuffer.get(16);
                byte byte17 = paramByteBuffer.get(17);
                switch (activeSource) {
                    case 0:
                        DataStore.getInstance().resetSourceStates();
                        DataStore.getInstance().resetStreamStates();
                        app.notifyActivity(100);
                        break;
                    case 1:
                        if (byte17 == 2) {
                            AudioSource source = audioSources.get(InputSource.TV.getCode());
                            if (source.streamState != 2) {
                                DataStore.getInstance().resetSourceStates();
                                DataStore.getInstance().putSourceState(InputSource.TV.getCode(), 2);
                                source.streamState = 2;
                                app.notifyActivity(106);
                            }
                        } else if (byte17 == 1) {
                            DataStore.getInstance().resetSourceStates();
                            DataStore.getInstance().putSourceState(InputSource.TV.getCode(), 1);
                            audioSources.get(InputSource.TV.getCode()).streamState = 1;
                            app.notifyActivity(107);
                        }
                        break;
                    case 2:
                        if (byte17 == 2) {
                            AudioSource source = audioSources.get(InputSource.MICROPHONE.getCode());
                            if (source.streamState != 2) {
                                DataStore.getInstance().resetSourceStates();
                                DataStore.getInstance().putSourceState(InputSource.MICROPHONE.getCode(), 2);
                                source.streamState = 2;
                                app.notifyActivity(108);
                            }
                        } else if (byte17 == 1) {
                            DataStore.getInstance().resetSourceStates();
                            DataStore.getInstance().putSourceState(InputSource.MICROPHONE.getCode(), 1);
                            audioSources.get(InputSource.MICROPHONE.getCode()).streamState = 1;
                            app.notifyActivity(109);
                        }
                        break;
                    case 3:
                        if (byte17 == 2) {
                            AudioSource source = audioSources.get(InputSource.MUSIC_PLAYER.getCode());
                            if (source.streamState != 2) {
                                DataStore.getInstance().resetSourceStates();
                                DataStore.getInstance().putSourceState(InputSource.MUSIC_PLAYER.getCode(), 2);
                                source.streamState = 2;
                                app.notifyActivity(125);
                            }
                        } else if (byte17 == 1) {
                            DataStore.getInstance().resetSourceStates();
                            DataStore.getInstance().putSourceState(InputSource.MUSIC_PLAYER.getCode(), 1);
                            audioSources.get(InputSource.MUSIC_PLAYER.getCode()).streamState = 1;
                            app.notifyActivity(126);
                        }
                        break;
                    case 4:
                        if (byte17 == 2) {
                            AudioSource source = audioSources.get(InputSource.FM.getCode());
                            if (source.streamState != 2) {
                                DataStore.getInstance().resetSourceStates();
                                DataStore.getInstance().putSourceState(InputSource.FM.getCode(), 2);
                                source.streamState = 2;
                                app.notifyActivity(121);
                            }
                        } else if (byte17 == 1) {
                            DataStore.getInstance().resetSourceStates();
                            DataStore.getInstance().putSourceState(InputSource.FM.getCode(), 1);
                            audioSources.get(InputSource.FM.getCode()).streamState = 1;
                            app.notifyActivity(122);
                        }
                        break;
                    case 5:
                        if (byte17 == 2) {
                            AudioSource source = audioSources.get(InputSource.TCOIL.getCode());
                            if (source.streamState != 2) {
                                DataStore.getInstance().resetSourceStates();
                                DataStore.getInstance().putSourceState(InputSource.TCOIL.getCode(), 2);
                                source.streamState = 2;
                                app.notifyActivity(117);
                            }
                        } else if (byte17 == 1) {
                            DataStore.getInstance().resetSourceStates();
                            DataStore.getInstance().putSourceState(InputSource.TCOIL.getCode(), 1);
                            audioSources.get(InputSource.TCOIL.getCode()).streamState = 1;
                            app.notifyActivity(118);
                        }
                        break;

                    case 6:
                        if (byte17 == 2) {
                            AudioSource source = audioSources.get(InputSource.JACK.getCode());
                            if (source.streamState != 2) {
                                DataStore.getInstance().resetSourceStates();
                                DataStore.getInstance().putSourceState(InputSource.JACK.getCode(), 2);
                                source.streamState = 2;
                                app.notifyActivity(113);
                            }
                        } else if (byte17 == 1) {
                            DataStore.getInstance().resetSourceStates();
                            DataStore.getInstance().putSourceState(InputSource.JACK.getCode(), 1);
                            audioSources.get(InputSource.JACK.getCode()).streamState = 1;
                            app.notifyActivity(114);
                        }
                        break;

                    // The phone records 2 or 1 without touching streamState and has no repeat
                    // check.
                    case 7:
                        if (byte17 == 2) {
                            DataStore.getInstance().resetSourceStates();
                            DataStore.getInstance().putSourceState(InputSource.PHONE.getCode(), 2);
                            app.notifyActivity(129);
                        } else if (byte17 == 1) {
                            DataStore.getInstance().resetSourceStates();
                            DataStore.getInstance().putSourceState(InputSource.PHONE.getCode(), 1);
                            app.notifyActivity(130);
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            // Device states from 16..21, after which the activity is notified with 136.
            case 21:
                updateDeviceStates(paramByteBuffer, true);
                app.notifyActivity(136);
                break;

            case 25:
                updateBatteryStatus(context, paramByteBuffer, true);
                break;
            // Settings bits from 16..19; unlike the read reply, no defaults are saved and the
            // activity is not notified.
            case 0x23:
                dispenserSettings[0] = paramByteBuffer.get(16);
                dispenserSettings[1] = paramByteBuffer.get(17);
                dispenserSettings[2] = paramByteBuffer.get(18);
                dispenserSettings[3] = paramByteBuffer.get(19);
                applyDispenserSettings();
                break;
            case 0x24: {
                // States 6, 0 and 2 clear the phone source state, and the connection manager is
                // notified for every state, zero included.
                byte phoneState = paramByteBuffer.get(16);
                DataStore.phoneState = phoneState;
                if (phoneState == 6 || DataStore.phoneState == 0 || DataStore.phoneState == 2) {
                    DataStore.getInstance().putSourceState(InputSource.PHONE.getCode(), 0);
                }
                BluetoothChatActivity.getConnectionManager().notifyPhoneState();
                break;
            }
            case 0x26: {
                streamingLevels[0] = paramByteBuffer.get(17);
                streamingLevels[1] = paramByteBuffer.get(18);
                streamingLevels[2] = paramByteBuffer.get(19);
                streamingLevels[3] = paramByteBuffer.get(20);
                streamingLevels[4] = paramByteBuffer.get(21);
                streamingLevels[5] = paramByteBuffer.get(22);
                break;
            }
            // Address from 16..21; nothing happens while a token write is pending. The local
            // address clears isWriteApptoken. Any other address cancels everything queued on the
            // connection manager's handler and reports notifyAppToken(1) 500 ms later.
            case 0x27: {
                final DeviceInfo appInfo1 = BluetoothChatActivity.getConnectionManager();

                byte[] btaddress = new byte[6];
                System.arraycopy(paramByteBuffer.array(), 16, btaddress, 0, 6);
                StringBuilder strBuilder = new StringBuilder();

                for (int i1 = 0; i1 < btaddress.length; i1++) {
                    strBuilder.append(String.format("%02x%s", btaddress[i1], (i1 < btaddress.length - 1) ? ":" : ""));
                }

                if (!isWritingAppToken) {
                    boolean isLocalAddress = strBuilder.toString().equalsIgnoreCase(BluetoothChatActivity.localAddress);

                    if (isLocalAddress) {
                        isWriteApptoken = false;
                        break;
                    }
                    Handler timeoutHandle = appInfo1.handlerThread.handler;
                    if (timeoutHandle != null) {
                        timeoutHandle.removeCallbacksAndMessages(null);
                    }
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            appInfo1.notifyAppToken(1);
                        }
                    };

                    // new Handler() binds to the calling thread's Looper, so this path must run on
                    // a thread that has one.
                    new Handler().postDelayed(runnable, 500L);
                }
                break;
            }
            // Same ranking as the read reply, with statuses at 16 and 23 and addresses at 17 and
            // 24, followed by notification 136.
            case 0x28:
                if (audioSources.size() > 0) {

                    AudioSource source = audioSources.get(InputSource.PHONE.getCode());

                    phoneStatus1 = paramByteBuffer.get(16);
                    phoneStatus2 = paramByteBuffer.get(23);
                    if (phoneStatus1 == 1 || phoneStatus2 == 1) {
                        source.enabled = 1;
                        if (phoneStatus1 == 1) {
                            phoneMAC = readMacAddress(paramByteBuffer, 17);
                        } else if (phoneStatus2 == 1) {
                            phoneMAC = readMacAddress(paramByteBuffer, 24);
                        }
                    } else if (phoneStatus1 == 2 || phoneStatus2 == 2) {
                        source.enabled = 1;
                        if (phoneStatus1 == 2) {
                            phoneMAC = readMacAddress(paramByteBuffer, 17);
                        } else if (phoneStatus2 == 2) {
                            phoneMAC = readMacAddress(paramByteBuffer, 24);
                        }
                    } else if (phoneStatus1 == 3 || phoneStatus2 == 3) {
                        source.enabled = 0;
                        phoneMAC = "00:00:00:00:00:00";
                    } else if (phoneStatus1 == 4 || phoneStatus2 == 4) {
                        source.enabled = 0;
                        phoneMAC = "00:00:00:00:00:00";
                    } else {
                        source.enabled = 0;
                        phoneMAC = "00:00:00:00:00:00";
                    }
                    DataStore.getInstance().updateAudioSource(source, BluetoothChatActivity.deviceAddress);

                    if (!phoneMAC.equalsIgnoreCase(source.btAddress)) {
                        DataStore.getInstance().assignAudioSourceAddress(phoneMAC, BluetoothChatActivity.deviceAddress, InputSource.PHONE.getCode());
                    }
                    app.notifyActivity(136);
                }
                break;
            // Addresses at 16, 22 and 28 for TV, microphone and music player; all-zero ones are
            // skipped as in the read reply.
            case 0x29:
                if (audioSources.size() > 0) {
                    tvMAC = readMacAddress(paramByteBuffer, 16);

                    if (!tvMAC.equalsIgnoreCase("00:00:00:00:00:00")) {
                        AudioSource tv = audioSources.get(InputSource.TV.getCode());
                        if (!tvMAC.equalsIgnoreCase(tv.btAddress)) {
                            DataStore.getInstance().assignAudioSourceAddress(tvMAC, BluetoothChatActivity.deviceAddress, InputSource.TV.getCode());
                        }
                    }

                    emicMAC = readMacAddress(paramByteBuffer, 22);

                    if (!emicMAC.equalsIgnoreCase("00:00:00:00:00:00")) {
                        AudioSource mic = audioSources.get(InputSource.MICROPHONE.getCode());
                        if (!emicMAC.equalsIgnoreCase(mic.btAddress)) {
                            DataStore.getInstance().assignAudioSourceAddress(emicMAC, BluetoothChatActivity.deviceAddress, InputSource.MICROPHONE.getCode());
                        }
                    }

                    a2dpMAC = readMacAddress(paramByteBuffer, 28);

                    if (!a2dpMAC.equalsIgnoreCase("00:00:00:00:00:00")) {
                        AudioSource a2dp = audioSources.get(InputSource.MUSIC_PLAYER.getCode());
                        if (!a2dpMAC.equalsIgnoreCase(a2dp.btAddress)) {
                            DataStore.getInstance().assignAudioSourceAddress(a2dpMAC, BluetoothChatActivity.deviceAddress, InputSource.MUSIC_PLAYER.getCode());
                        }
                    }
                    app.notifyActivity(136);
                }
                break;
            default:
                break;
        }

    }

    /**
     * First handshake frame, func 35 cmd 0, with 0x00 in the node id slot and 0x02 at offset 7.
     * Thirteen bytes: length 8 covers offsets 4..11 and the checksum sits at 12.
     */
    public static byte[] buildNodeAddressRequest() {
        byte[] basearray = new byte[13];

        ByteBuffer pos = ByteBuffer.wrap(basearray).order(ByteOrder.LITTLE_ENDIAN);
        pos.put((byte) 0xBE);
        pos.put((byte) 0xEF);
        pos.putShort((short) 8);
        pos.put((byte) 0x00);
        pos.put(FrameCodec.sequence);
        pos.put((byte) 0x00);
        pos.put((byte) 0x02);
        pos.put((byte) 0x01);
        pos.put((byte) 0x00);
        pos.put((byte) 35);
        pos.put((byte) 0x00);
        pos.put(checksum(pos));

        // Advanced after the checksum, so the checksum covers the sequence value the frame
        // carries.
        sequence = (byte) (sequence + 0x01);

        return basearray;
    }

    /**
     * Same 13-byte layout as the node-address request, but with cmd 1 and the assigned nodeID; its
     * reply is checked against AppConfig in handleResponse.
     */
    public static byte[] buildVariantRequest() {
        byte[] barray = new byte[13];
        ByteBuffer pos = ByteBuffer.wrap(barray).order(ByteOrder.LITTLE_ENDIAN);
        pos.put((byte) 0xBE);
        pos.put((byte) 0xEF);
        pos.putShort((short) 8);
        pos.put((byte) 0x00);
        pos.put(FrameCodec.sequence);
        pos.put(FrameCodec.nodeID);
        pos.put((byte) 0x02);
        pos.put((byte) 0x01);
        pos.put((byte) 0x00);
        pos.put((byte) 35);
        pos.put((byte) 0x01);
        pos.put(checksum(pos));
        sequence = (byte) (sequence + 0x01);
        return barray;
    }

    /**
     * Set-attribute frame (func 34, cmd 5): setting id, one data byte, then eight little-endian
     * shorts. values needs at least eight entries or the indexing throws, and any extras are
     * ignored. 31 bytes: length 26 covers offsets 4..29 and the checksum is at 30.
     */
    public static byte[] buildConfigFrame(byte setting, byte data, short[] values) {
        byte[] settingsArr = new byte[31];

        ByteBuffer pos = ByteBuffer.wrap(settingsArr).order(ByteOrder.LITTLE_ENDIAN);

        headerByte(pos, (short) 26);
        pos.put((byte) 34);
        pos.put((byte) 0x05);

        pos.put(setting);
        pos.put(data);
        pos.putShort(values[0]);
        pos.putShort(values[1]);
        pos.putShort(values[2]);
        pos.putShort(values[3]);
        pos.putShort(values[4]);
        pos.putShort(values[5]);
        pos.putShort(values[6]);
        pos.putShort(values[7]);

        pos.put(checksum(pos));
        FrameCodec.sequence = (byte) (FrameCodec.sequence + 0x01);

        return settingsArr;
    }

    /**
     * Read-attribute frame (func 34, cmd 1), 15 bytes with length 10. Only the low byte of
     * attribute survives the cast, sign-extended, so 0x23 goes out as 23 00 and 0x85 as 85 FF.
     */
    public static byte[] buildReadAttribute(short attribute) {
        byte[] frame = new byte[15];

        ByteBuffer pos = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);

        headerByte(pos, (short) 10);
        pos.put((byte) 34);
        pos.put((byte) 0x01);

        pos.putShort((short) (byte) attribute);

        pos.put(checksum(pos));
        FrameCodec.sequence = (byte) (FrameCodec.sequence + 0x01);

        return frame;
    }

    /**
     * Func 34 cmd 0 frame carrying command id, device id and token. Sixteen header and id bytes
     * plus the checksum leave exactly 20 bytes for appToken in the 37-byte frame; a longer token
     * throws BufferOverflowException.
     */
    public static byte[] buildDataFrame(short accessCmdId, short devId, byte[] appToken) {
        byte[] fw_cmd = new byte[37];

        ByteBuffer pos = ByteBuffer.wrap(fw_cmd).order(ByteOrder.LITTLE_ENDIAN);

        headerByte(pos, (short) 32);
        pos.put((byte) 34);
        pos.put((byte) 0x00);

        pos.putShort(accessCmdId);
        pos.putShort(devId);
        pos.put(appToken);
        pos.put(checksum(pos));
        FrameCodec.sequence = (byte) (FrameCodec.sequence + 0x01);

        return fw_cmd;

    }

    /**
     * Draws a fresh challenge and keeps it in authChallenge for the reply, then frames it as func
     * 36 with bytes 11 and 12 both 0, the challenge at 13..28 and the checksum at 29 (length 25).
     * The frame fits exactly 16 challenge bytes.
     */
    public static byte[] buildAuthChallenge() {
        authChallenge = nativeBridge.getBytes();
        byte[] aarray1 = new byte[30];

        ByteBuffer pos = ByteBuffer.wrap(aarray1).order(ByteOrder.LITTLE_ENDIAN);
        pos.put((byte) 0xBE);
        pos.put((byte) 0xEF);
        pos.putShort((short) 25);
        pos.put((byte) 0x00);
        pos.put(FrameCodec.sequence);
        pos.put(FrameCodec.nodeID);

        pos.put((byte) 0x02);
        pos.put((byte) 0x01);
        pos.put((byte) 0x00);
        pos.put((byte) 36);
        pos.put((byte) 0x00);
        pos.put((byte) 0x00);
        pos.put(authChallenge);

        pos.put(checksum(pos));

        sequence = (byte) (sequence + 0x01);
        return aarray1;
    }

    /**
     * Same layout as the challenge frame but with byte 12 set to 1 and the session key as payload;
     * call only after the authentication reply has produced sessionKey.
     */
    public static byte[] buildAuthResponse() {
        byte[] aarray2 = new byte[30];

        ByteBuffer pos = ByteBuffer.wrap(aarray2).order(ByteOrder.LITTLE_ENDIAN);
        pos.put((byte) 0xBE);
        pos.put((byte) 0xEF);
        pos.putShort((short) 25);
        pos.put((byte) 0x00);
        pos.put(FrameCodec.sequence);
        pos.put(FrameCodec.nodeID);

        pos.put((byte) 0x02);
        pos.put((byte) 0x01);
        pos.put((byte) 0x00);
        pos.put((byte) 36);
        pos.put((byte) 0x00);
        pos.put((byte) 0x01);
        pos.put(sessionKey);

        pos.put(checksum(pos));

        sequence = (byte) (sequence + 0x01);
        return aarray2;
    }


    // 0x7D starts a frame, 0x7E ends it, 0x7F escapes
    private static boolean isFramingByte(byte b) {
        // Bytes that match are preceded by 0x7F when encoding and must follow a 0x7F when
        // decoding.
        return b == 0x7D || b == 0x7F
                || b == 0x7E;
    }

    private static boolean isFrameStart(byte b) {
        return b == 0x7D;
    }

    /**
     * Byte-stuffs the first frameLength bytes between 0x7D and 0x7E and puts 0x7F before any byte
     * equal to a framing value, so 01 7E 02 becomes 7D 01 7F 7E 02 7E. Even with every byte
     * escaped (2n + 2) the 150-byte buffer fits frames up to 74 bytes. A null frame gives null;
     * otherwise the result is flipped and ready to read.
     */
    public static ByteBuffer encodeFrame(byte[] expectedFrame,
                                         int frameLength) {
        ByteBuffer fdxSndBuf = ByteBuffer.allocate(150).order(ByteOrder.LITTLE_ENDIAN);
        int index = 0;

        if (expectedFrame == null) {
            fdxSndBuf = null;
        } else {
            // Add Framebyte 1
            fdxSndBuf.put((byte) 0x7D);

            // Add low level content
            while (frameLength != 0) {

                if (isFramingByte(expectedFrame[index])) {
                    fdxSndBuf.put((byte) 0x7F);
                }
                fdxSndBuf.put(expectedFrame[index]);

                index++;

                frameLength--;
            }

            // Add framing byte 2
            fdxSndBuf.put((byte) 0x7E);

            // Finish buffer by flipping it - makes it ready for reading from
            // the buffer
            fdxSndBuf.flip();
        }
        return fdxSndBuf;
    }


    /**
     * Finds the earliest 0x7D among indexes 0..end-1 and copies the bytes after it into
     * fdxDecodeBuffer, dropping 0x7F escapes, until it meets 0x7E. The next index read is end -
     * frameStart + 1, so end is the last index read. Example: 7D 01 7F 7E 02 7E with end 5 yields
     * 01 7E 02 and success. An escape not followed by a framing byte, or a second unescaped 0x7D,
     * gives FDX_ERROR.
     */
    public static FdxStatus decodeFrame(ByteBuffer frame, int end) {
        // Clearing sets the position to 0, so decoded bytes start at index 0 and match the
        // absolute offsets handleResponse uses. The buffer is not flipped, so its position equals
        // the decoded length.
        fdxDecodeBuffer.clear();
        FdxStatus returnCode;
        int frameStart;

        // Check the packet is valid
        if (frame == null) {
            returnCode = FdxStatus.FDX_ERROR;
        } else {
            // ... starts with Framingbyte 1; with none in the end bytes read, frameStart ends at 0
            for (frameStart = end; frameStart > 0 && !isFrameStart(frame.get(end
                    - frameStart)); frameStart--) {
            }

            if (frameStart == 0) {
                returnCode = FdxStatus.FDX_ERROR;
            } else {
                // Decode message
                while (frameStart != 0) {

                    byte c = frame.get(end - (frameStart - 1));
                    if (c == 0x7F) {
                        // escape byte...so get contained character, which must be a framing byte
                        frameStart--;
                        if (frameStart == 0 || !isFramingByte(frame.get(end - (frameStart - 1)))) {
                            return FdxStatus.FDX_ERROR;
                        }
                    } else {
                        if (c == 0x7E) {
                            // Found end of frame.
                            return FdxStatus.FDX_SUCCESS;
                        } else if (isFrameStart(c)) {
                            return FdxStatus.FDX_ERROR;
                        }
                    }
                    frameStart--;
                    // After an escape, frameStart has been decremented twice, so this reads the
                    // escaped byte rather than the 0x7F.
                    fdxDecodeBuffer.put(frame.get(end - frameStart));

                }
                // Running out of input before a 0x7E also ends here with FDX_SUCCESS and the bytes
                // collected so far.
                returnCode = FdxStatus.FDX_SUCCESS;
            }
        }
        return returnCode;
    }

}
