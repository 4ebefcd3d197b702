package com.weldefen.connectline.utilities;

public class n
{
	/**
	 * The native library must load before a or b is called, or calls fail with an
	 * UnsatisfiedLinkError.
	 */
	static 
	{
		System.loadLibrary("connectline");
	}
	
	public final byte[] process(byte[] buffer_aux, byte[] buffer_in,
			byte[] buffer_out)
	{
		return b(buffer_aux, buffer_in, buffer_out);
	}

	private native byte[] b(byte[] buffer_aux, byte[] buffer_in,
			byte[] buffer_out);	
	
	public final byte[] getBytes() 
	{
		return a();
	}
	
	private native byte[] a();	

}
