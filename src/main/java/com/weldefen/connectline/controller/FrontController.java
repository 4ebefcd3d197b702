/*
 * Sends commands to a connected device: each static method builds a frame with FrameCodec and
 * hands it to the given DeviceInfo's write method. Most methods send nothing when the device is
 * null or DataStore reports demo mode; sendNodeAddressRequest, sendAuthChallenge and
 * sendAuthResponse check only for a null device. Data frames carry a 20-byte payload whose leading
 * bytes hold the command value and whose remaining bytes stay zero. Some payloads are read at call
 * time from shared static state: FrameCodec's dispenserSettings, nodeAddress and streamingLevels
 * arrays, and BackDirSettingActivity.backDirTimer.
 */
package com.weldefen.connectline.controller;

import com.weldefen.connectline.activity.BackDirSettingActivity;
import com.weldefen.connectline.b.DataStore;
import com.weldefen.connectline.protocol.DeviceInfo;
import com.weldefen.connectline.protocol.FrameCodec;

public final class FrontController {

    private static FrontController instance = null;
    
    private static String tag = "FrontController";
	
	/**
	 * Creates the instance on the first call and returns that same instance on later calls; the
	 * send methods are static and do not use it.
	 */
	public static FrontController getInstance() {
        if (null == instance) {
            instance = new FrontController();
        }
		return instance;
	}
	
	/**
	 * Only source ids 1 to 6 produce a frame, and they match the codes of InputSource MICROPHONE
	 * through PHONE; id 0 and any other value send nothing, so sendInputReset is the way to send
	 * 0.
	 */
	public static void sendInputSelect(int sourceId, DeviceInfo currentDevice) {
        if (null != currentDevice && !DataStore.getInstance().isDemoMode()) {
            // Only data[0] is changed below, so for sourceId 3 the payload is 3 followed by
            // nineteen zeros.
            byte [] data = new byte [] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
			switch(sourceId) {
			case 1:
				data[0] = 0x01;
				currentDevice.write(FrameCodec.buildDataFrame((short) 32, (short) 1, data));
				break;
			case 2:
				data[0] = 0x02;
				currentDevice.write(FrameCodec.buildDataFrame((short) 32, (short) 1, data));
				break;
			case 3:
				data[0] = 0x03;
				currentDevice.write(FrameCodec.buildDataFrame((short) 32, (short) 1, data));
				break;
			case 4:
				data[0] = 0x04;
				currentDevice.write(FrameCodec.buildDataFrame((short) 32, (short) 1, data));
				break;
			case 5:
				data[0] = 0x05;
				currentDevice.write(FrameCodec.buildDataFrame((short) 32, (short) 1, data));
				break;
			case 6:
				data[0] = 0x06;
				currentDevice.write(FrameCodec.buildDataFrame((short) 32, (short) 1, data));
				break;
			}
        }
	}
	
    /**
     * Sends the same frame type as sendInputSelect, with first byte 0, which is the one value
     * sendInputSelect never sends.
     */
    public static void sendInputReset(DeviceInfo currentDevice) {
        if (null != currentDevice && !DataStore.getInstance().isDemoMode()) {
            byte [] data = new byte [] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
			data [0] = 0x00;
			currentDevice.write(FrameCodec.buildDataFrame((short) 32, (short) 1, data));
        }
    }
    
	/**
	 * Unlike most senders here, this is sent even in demo mode; only a null device suppresses it.
	 */
	public static void sendNodeAddressRequest(DeviceInfo currentDevice) {
        if (null != currentDevice) {
			currentDevice.write(FrameCodec.buildNodeAddressRequest());
        }
	}

    public static void sendVariantRequest(DeviceInfo currentDevice) {
        if (null != currentDevice && !DataStore.getInstance().isDemoMode()) {
            currentDevice.write(FrameCodec.buildVariantRequest());
        }
    }

    /**
     * Like sendNodeAddressRequest, this skips the demo-mode check.
     */
    public static void sendAuthChallenge(DeviceInfo currentDevice) {
        if (null != currentDevice) {
            currentDevice.write(FrameCodec.buildAuthChallenge());
        }
    }
    
    public static void sendAuthResponse(DeviceInfo currentDevice) {
        if (null != currentDevice) {
            currentDevice.write(FrameCodec.buildAuthResponse());
        }
    }
    
    /**
     * Builds a config frame from the group, code and short values, not a 20-byte data frame.
     */
    public static void sendSetAttribute(DeviceInfo currentDevice, byte group, byte code, short [] data) {
        if (null != currentDevice && !DataStore.getInstance().isDemoMode()) {
            currentDevice.write(FrameCodec.buildConfigFrame(group, code, data));
        }
    }
    
	/**
	 * Direction 1 (volume up) sends 0 and direction 2 (volume down) sends 1; other values send
	 * nothing.
	 */
	public static void sendVolumeChange(int direction, DeviceInfo currentDevice){
        if (null != currentDevice && !DataStore.getInstance().isDemoMode()) {
            byte [] data = new byte [] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
			// Frame type 29 with 9 is shared by volume, preset and mute, and the first byte tells
			// them apart: 0 or 1 for volume, 4 for preset, 5 for mute.
			switch(direction) {
			case 1:
				data[0] = 0x00;
	            currentDevice.write(FrameCodec.buildDataFrame((short) 29, (short) 9, data));
				break;
			case 2:
				data[0] = 0x01;
	            currentDevice.write(FrameCodec.buildDataFrame((short) 29, (short) 9, data));
				break;
			}
        }
	}
	
    /**
     * Preset values 1 to 4 go into data[1]; any other value leaves data[1] at 0, yet the frame is
     * still sent, so preset 7 sends {4, 0, 0, ...} while preset 2 sends {4, 2, 0, ...}.
     */
    public static void sendProgramPreset(int preset, DeviceInfo currentDevice) {
        if (null != currentDevice && !DataStore.getInstance().isDemoMode()) {
            byte [] data = new byte [] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
			data[0] = 0x04;
			switch (preset) {
    		case 1:
				data[1] = 0x01;
    			break;
    		case 2:
				data[1] = 0x02;
    			break;
    		case 3:
				data[1] = 0x03;
    			break;
    		case 4:
				data[1] = 0x04;
    			break;
			}
	        currentDevice.write(FrameCodec.buildDataFrame((short) 29, (short) 9, data));
        }
	}
	
    /**
     * Sends first byte 5 with no argument, so each call sends an identical frame.
     */
    public static void sendMuteToggle(DeviceInfo currentDevice) {
        if (null != currentDevice && !DataStore.getInstance().isDemoMode()) {
            byte [] data = new byte [] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	    	data[0] = 0x05;
	        currentDevice.write(FrameCodec.buildDataFrame((short) 29, (short) 9, data));
        }
	}	
	
    /**
     * Program ids 0 to 6 go into data[0] of frame type 37 with 1; ids outside that range send
     * nothing.
     */
    public static void sendProgramSelect(int programId, DeviceInfo currentDevice) {
        if (null != currentDevice && !DataStore.getInstance().isDemoMode()) {
            byte [] data = new byte [] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
			switch(programId) {
			case 0:
				data[0] = 0x00;
				currentDevice.write(FrameCodec.buildDataFrame((short) 37, (short) 1, data));
				break;
			case 1:
				data[0] = 0x01;
				currentDevice.write(FrameCodec.buildDataFrame((short) 37, (short) 1, data));
				break;
			case 2:
				data[0] = 0x02;
				currentDevice.write(FrameCodec.buildDataFrame((short) 37, (short) 1, data));
				break;
			case 3:
				data[0] = 0x03;
				currentDevice.write(FrameCodec.buildDataFrame((short) 37, (short) 1, data));
				break;
			case 4:
				data[0] = 0x04;
				currentDevice.write(FrameCodec.buildDataFrame((short) 37, (short) 1, data));
				break;
			case 5:
				data[0] = 0x05;
				currentDevice.write(FrameCodec.buildDataFrame((short) 37, (short) 1, data));
				break;
			case 6:
				data[0] = 0x06;
				currentDevice.write(FrameCodec.buildDataFrame((short) 37, (short) 1, data));
				break;
			}
        }
	}
	
    /**
     * Copies the first four bytes of FrameCodec.dispenserSettings as they are at call time, so
     * that array needs at least four elements or indexing fails.
     */
    public static void sendSettings(DeviceInfo currentDevice) {
        if (null != currentDevice && !DataStore.getInstance().isDemoMode()) {
			currentDevice.write(FrameCodec.buildDataFrame((short) 35, (short) 4, new byte [] {
					FrameCodec.dispenserSettings [0], FrameCodec.dispenserSettings [1], FrameCodec.dispenserSettings [2], FrameCodec.dispenserSettings [3],
					0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
			}));
        }
	}
	
    /**
     * Copies six bytes of FrameCodec.nodeAddress as they are at call time; the array needs at
     * least six elements.
     */
    public static void sendAppToken(DeviceInfo currentDevice) {
        if (null != currentDevice && !DataStore.getInstance().isDemoMode()) {
			currentDevice.write(FrameCodec.buildDataFrame((short) 39, (short) 6, new byte [] {
					FrameCodec.nodeAddress [0], FrameCodec.nodeAddress [1],
					FrameCodec.nodeAddress [2], FrameCodec.nodeAddress [3],
					FrameCodec.nodeAddress [4], FrameCodec.nodeAddress [5],
					0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
			}));
        }
	}
	
    /**
     * Requests attribute 39, the same attribute number that sendAppToken writes.
     */
    public static void sendAppTokenRequest(DeviceInfo currentDevice) {
        if (null != currentDevice && !DataStore.getInstance().isDemoMode()) {
			currentDevice.write(FrameCodec.buildReadAttribute((short) 39));
        }
	}

    /**
     * The first byte, 6, is followed by the six bytes of FrameCodec.streamingLevels, giving 7 used
     * bytes in a 20-byte payload.
     */
    public static void sendStreamingLevels(DeviceInfo currentDevice) {
        // FrameCodec.streamingLevels needs at least six elements, read when this is called.
        if (null != currentDevice && !DataStore.getInstance().isDemoMode()) {
			currentDevice.write(FrameCodec.buildDataFrame((short) 38, (short) 7,
                    new byte[] { 6, 
					FrameCodec.streamingLevels[0], FrameCodec.streamingLevels[1],
					FrameCodec.streamingLevels[2], FrameCodec.streamingLevels[3],
					FrameCodec.streamingLevels[4], FrameCodec.streamingLevels[5],
					0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
            }));
        }
	}
    
    /**
     * The first byte 21 is followed by backDirTimer cast to a byte, which keeps only its low 8
     * bits, so a timer of 300 is sent as 44.
     */
    public static void sendBackDirection(DeviceInfo currentDevice) {
        if (null != currentDevice && !DataStore.getInstance().isDemoMode()) {
        	currentDevice.write(FrameCodec.buildDataFrame((short) 42, (short) 2,
                    new byte[] { 21, (byte)BackDirSettingActivity.backDirTimer, 0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0
            }));
        }
    }
    
    /**
     * Same frame type as sendBackDirection, but with first byte 22 and no timer byte.
     */
    public static void sendBackDirectionReset(DeviceInfo currentDevice) {
        if (null != currentDevice && !DataStore.getInstance().isDemoMode()) {
        	currentDevice.write(FrameCodec.buildDataFrame((short) 42, (short) 2,
                    new byte[] { 22, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0 
            }));
        }
    }
}
