package com.nokia.mid.sound;

// Stand-in for the phone firmware's sound state callback.
public interface SoundListener
{
    public void soundStateChanged(Sound sound, int event);
}
