package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

// Stand-in for the phone's renderer access: hands out a DirectGraphics with nothing behind it.
public class DirectUtils
{
    private static final DirectGraphics directGraphics = new DirectGraphics() { };

    /**
     * The argument is ignored; Nokia's version returns a DirectGraphics that draws on it.
     */
    public static DirectGraphics getDirectGraphics(Graphics g)
    {
        return directGraphics;
    }
}
