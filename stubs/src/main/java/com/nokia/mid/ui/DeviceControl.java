package com.nokia.mid.ui;

// Stand-in for the phone's backlight control: the emulator has no backlight, so it does nothing.
public class DeviceControl
{
    public static void setLights(int num, int level)
    {
    }
}
