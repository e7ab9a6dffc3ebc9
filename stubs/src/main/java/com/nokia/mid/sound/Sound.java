package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Stand-in for the phone firmware's sound player: it hands the WAV data on to the host's media API.
public class Sound
{
    public static final int FORMAT_WAV = 5;

    private byte[] data;
    private Player player;

    public Sound(byte[] data, int type)
    {
        init(data, type);
    }

    /**
     * The type is ignored, so all data plays as WAV, unlike Nokia's tone format.
     */
    public void init(byte[] data, int type)
    {
        release();
        this.data = data;
    }

    // Plays the sound loop times; a sound that cannot be played throws.
    public void play(int loop)
    {
        // each play gets a new player, as the host's player closes itself when it stops
        release();
        try
        {
            player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
            // MIDP plays once by default
            if(loop != 1)
                player.setLoopCount(loop);
            player.start();
        }
        catch(Exception e)
        {
            throw new RuntimeException(e.toString());
        }
    }

    public void stop()
    {
        try
        {
            if(player != null)
                player.stop();
        }
        catch(Exception e)
        {
        }
    }

    public void release()
    {
        if(player != null)
            player.close();
        player = null;
    }
}
