/*
 * Frame handling result codes, each carrying a fixed integer status from 0 to 3.
 */
package com.weldefen.connectline;

public enum FdxStatus
{
	FDX_INCOMPLETE_FRAME (0),
	FDX_ERROR (1),
	FDX_OUT_OF_SPACE (2),
	FDX_SUCCESS (3);

	
    private final int status;

    private FdxStatus(final int status)
    {
        this.status = status;
    }
}
