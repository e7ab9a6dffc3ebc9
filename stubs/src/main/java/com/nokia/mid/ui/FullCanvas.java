package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

// Stand-in for the phone firmware's full-screen canvas: a MIDP 2.0 canvas in full screen mode.
public abstract class FullCanvas extends Canvas
{
    // the right soft key
    public static final int KEY_SOFTKEY2 = -7;

    /**
     * Commands can still be added here, while Nokia's FullCanvas throws on addCommand.
     */
    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
