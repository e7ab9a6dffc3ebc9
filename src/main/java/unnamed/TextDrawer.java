package unnamed;

import com.nokia.mid.sound.Sound;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Utility functions for loading sounds and drawing text.
public class TextDrawer
{
    /**
     * Reads at most len bytes of /trial/res/<s>.wav, so a longer file is cut at len. Any
     * exception, including a missing resource that leaves the stream null, is caught and gives a
     * null return.
     */
    public static Sound loadSound(String s, int len)
    {
        Sound sound = null;
        InputStream is = null;
        try
        {
            byte bytes[] = new byte[len];
            int count = 0;
            int read;
            is = bytes.getClass().getResourceAsStream("/trial/res/" + s + ".wav");

            // read the entire file first
            do
            {
                read = is.read(bytes, count, bytes.length - count);
                count += read;
            }
            while (read != -1 && count < bytes.length);
            
            sound = new Sound(bytes, Sound.FORMAT_WAV);
            sound.init(bytes, Sound.FORMAT_WAV);
            
            is.close();
            is = null;
            bytes = null;
            
            // try to clean up what we can
            System.gc();
        }
        catch(Exception e)
        {
            System.out.println("get wav error " + e.toString());
        }
        finally
        {
            // a stream left open by a failed read or sound is closed here
            try
            {
                if(is != null)
                    is.close();
            }
            catch(Exception e)
            {
            }
        }

        return sound;
    }
    
    // Draws text with a black shadow so it pops out
    public static void drawText(Graphics g, Font f, String text, int x, int y, int anchor, boolean half)
    {
        g.setFont(f);
        
        // The shadow is drawn first, one pixel down and right, so the main text covers all of it
        // except the offset edge.
        g.setColor(0, 0, 0);
        g.drawString(text, x + 1, y + 1, anchor);
        
        // When half is true the text is red instead of white.
        if(half)
            g.setColor(255, 0, 0);
        else
            g.setColor(255, 255, 255);
        g.drawString(text, x, y, anchor);
    }
}
