package com.weldefen.connectline.b;

/**
 * One of the user's programs: its number on the streamer, its icon and its label, as stored in
 * the myprogramdata table.
 */
public final class ProgramEntry
{
    public int programId;
    public int iconNormal;
    public String label;

    public ProgramEntry(int programId, int iconNormal, String label)
    {
        this.programId = programId;
        this.iconNormal = iconNormal;
        this.label = label;
    }
}
