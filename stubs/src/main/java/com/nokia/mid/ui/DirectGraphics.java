package com.nokia.mid.ui;

// Stand-in for the phone's extended graphics: the game calls none of its members.
public interface DirectGraphics
{
}
