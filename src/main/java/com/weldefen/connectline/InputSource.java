package com.weldefen.connectline;

/**
 * Input sources with the numeric codes used for the variant and sendInputSelect.
 */
public enum InputSource
{
    TV(0),
    MICROPHONE(1),
    MUSIC_PLAYER(2), 
    FM(3), 
    TCOIL(4),
    JACK(5), 
    /**
     * Code 6 is the value that makes AppConfig.phoneVariant true.
     */
    PHONE(6);

    private final int code;

    private InputSource(final int code)
    {
        this.code = code;
    }

    public final int getCode()
    {
        return code;
    }


}
