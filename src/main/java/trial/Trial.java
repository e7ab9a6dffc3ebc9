package trial;

import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.GameResources;

// The MIDlet class that starts the game. It loads the global resources and then shows the race screen.
// If loading fails after it has started, a splash form is shown and the level is started from a timer.
public class Trial extends MIDlet
{
    // Constants
    public static final String TITLE = "Trial Challenge";
    
    // The current startup state, used for debugging
    public int state = 0;

    // This is the race screen for the current level
    public GameCanvas raceScreen;
    
    // a form that is used for the splash screen
    public Form splashForm;

    //--------------------------------------------------------------------------
    // Used for the splash screen
    private Command okCommand;
    private Timer splashTimer;
    private TimerTask splashTask;
    
    /**
     * Loads the shared resources and starts level 0. The state field records how far startup got,
     * so the catch block can tell whether any loading had begun. It is 0 before init, 1 after
     * init, 2 to 4 inside startLevel and 100 once everything worked.
     */
    public Trial()
    {
        raceScreen = null;
        
        okCommand = new Command("Ok", Command.BACK, 1);
        
        try
        {
            // this does the majority of resource loading
            GameResources.init(this);
    
            state = 1;
            
            startLevel((byte) 0);
            
            state = 100;
        }
        catch(Exception e)
        {
            // just return if loading failed before anything was started
            if(state == 0)
                return;
            
            // show the splash screen and start the level from a timer
            splashForm = new Form(TITLE);
            try
            {
                // The logo is preferred; aim.jpg is used only when logo.png is not in /trial/res/.
                if(resourceExists("logo.png"))
                    splashForm.append(Image.createImage("/trial/res/logo.png"));
                else
                    splashForm.append(Image.createImage("/trial/res/aim.jpg"));
            }
            catch(Exception ee)
            {
                // don't die here because it is cosmetic
            }
            showScreen(splashForm);
            
            // The task runs on the Timer thread, not the UI thread, and starts level 1 rather than
            // level 0.
            splashTask = new TimerTask() {
                public void run()
                {
                    startLevel((byte) 1);
                }
            };
            
            splashTimer = new Timer();
            // This is a one-shot schedule: the level starts once, 3000 ms after the splash form is
            // shown.
            splashTimer.schedule(splashTask, 3000);
        }
    }

    /**
     * Returns true when /trial/res/ + f can be opened as a resource. The stream is closed straight
     * away, and a failed close is ignored.
     */
    public boolean resourceExists(String f)
    {
        InputStream is;
        is = (new byte[1]).getClass().getResourceAsStream("/trial/res/" + f);
        if(is == null)
            return false;
        try
        {
            is.close();
            is = null;
        }
        catch(Exception e)
        {
        }
        
        return true;
    }
    
    public void destroyApp(boolean unconditional)
    {
        if(splashTimer != null)
            splashTimer.cancel();
        Display.getDisplay(this).setCurrent(null);
    }

    public void pauseApp()
    {
    }

    public void startApp()
    {
    }
    
    /**
     * The previous canvas is released before the new one is built, so two levels never hold
     * resources at once.
     */
    public void startLevel(byte level)
    {
        state = 2;
        stopLevel();
        
        state = 3;
        raceScreen = new GameCanvas(this, level);
        
        state = 4;
        showScreen(raceScreen);
    }
    
    public void stopLevel()
    {
        if(raceScreen != null)
            raceScreen.releaseResources();
        raceScreen = null;        
    }

    // releases everything and exits the MIDlet
    public void quit()
    {
        // The order matters: the level canvas goes first, then the shared resources, and
        // notifyDestroyed comes last, once nothing is left in use.
        stopLevel();
        
        GameResources.getInstance().release();
        destroyApp(false);
        notifyDestroyed();
    }
    
    public void showScreen(Displayable d)
    {
        Display.getDisplay(this).setCurrent(d);
    }
}
