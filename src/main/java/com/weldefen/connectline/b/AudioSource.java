package com.weldefen.connectline.b;

/**
 * This is an object model that represents a single source as it's described in configuration
 * {@link com.weldefen.connectline.InputSource} is used to further indentify input source
 */
public final class AudioSource
{
    /**
     * Plain data holder; fields are read and written directly by DataStore and other classes.
     */
    public int editIcon;
    public int iconNormal;
    public int iconActive;
    public int streamState;
    public int iconSelected;
    public int sourceId;
    /**
     * Stored as an int flag: 1 means enabled, 0 disabled, matching the database column.
     */
    public int enabled;
    public String label;
    /**
     * Package-private, so only classes in this package read the streamer address.
     */
    String streamerAddress;
    public String btAddress;

    public AudioSource(int sourceId, int enabled, String label, String streamerAddress, String btAddress)
    {
        this.sourceId = sourceId;
        this.enabled = enabled;
        this.label = label;
        this.streamerAddress = streamerAddress;
        this.btAddress = btAddress;
    }
}
