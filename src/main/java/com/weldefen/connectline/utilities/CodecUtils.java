package com.weldefen.connectline.utilities;

/**
 * Checksum of the frames exchanged with the streamer.
 */
public class CodecUtils
{
	/**
	 * The low 8 bits of the sum of the first length bytes of data.
	 */
	public final byte checksum(byte[] data, int length)
	{
		int sum = 0;
		for (int i = 0; i < length; i++) {
			sum += data[i];
		}
		return (byte) sum;
	}
}
