/*
 * Holds the game's single set of shared resources: fonts, images, sounds, the bike rider and the
 * saved sound setting. init creates the one instance and reads the sound flag from the record
 * store, and loadAssets then fills in the images, sounds and bike while reporting progress through
 * loadProgress and loaded. getMapPath and getMapOffset turn a global map index into a map file and
 * a position inside it, using the cumulative segment sizes. playSound stops the loaded sounds
 * before playing one, keeping a failed request in pendingSound for playPendingSound to retry.
 * release frees what loadAssets created.
 */
package unnamed;

import com.nokia.mid.sound.Sound;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import trial.Trial;

public class GameResources
{
    public Trial midlet = null;
    
    // cached sound setting
    public boolean soundOn;
    
    // singleton pattern for the resource loader
    private static GameResources instance = null;
    
    public Font smallFont;
    public Font bigFont;
    
    public Sound airhornSound;
    public Sound accelSound;
    public Sound brakeSound;
    public Sound ughSound;
    public Sound introSound;
    
    public static final int SCREEN_WIDTH = 176;
    public static final int SCREEN_HEIGHT = 208;
    
    public final static String RES_PATH = "/trial/res/";
    
    public BikeRider bike;
    public Image handsImage;
    public Image[] tileImages;
    public Image[] bgImages;
    public Image menuImage;
    public Image lossImage;
    
    /**
     * Index of a sound that threw while starting, retried by playPendingSound; values below zero
     * mean nothing is pending, and loadAssets sets it to -1.
     */
    public int pendingSound;
    
    // progress of asset loading (0-100)
    public byte loadProgress;
    
    public boolean loaded;
    public boolean soundsReady;
    
    public static final byte SPEED_LOW = 1;
    public static final byte SPEED_HIGH = 3;
    
    public static final byte bgTileCounts[] = { 13, 14, 8 };
    // number of maps in each map file
    private static final byte MAP_SEGMENT_SIZES[] = {4, 6, 4, 3, 3, 2};
    /**
     * ProgressSaver.saveProgress clamps any saved level to this value.
     */
    public static final byte MAX_LEVEL = 18;
    
    public static final int SOUND_AIRHORN = 0;
    public static final int SOUND_UGH = 1;
    public static final int SOUND_BRAKE = 2;
    public static final int SOUND_ACCEL = 3;
    public static final int SOUND_INTRO = 4;
    
    /**
     * Private so that init is the only way to build the instance; any exception here is swallowed,
     * which can leave the fonts null.
     */
    private GameResources(Trial midlet)
    {
        try {
        this.midlet = midlet;
        
        loadProgress = 0;
        
        // read the saved sound setting
        ProgressSaver save = new ProgressSaver();
        if(save != null)
        {
            // Record 1 holds "1" when sound is on, and a newly created store writes "1" into all
            // three records, so sound starts enabled.
            soundOn = save.isSoundEnabled();
            save.close();
            save = null;
        }
        else
            soundOn = true;
        
        loaded = false;
        
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        bigFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        } catch (Exception e) {}
        
        pendingSound = 0;
    }
    
    /**
     * loadProgress is 99 while loading and 100 when finished. If an image fails, the method
     * returns early with loaded false, which the title screen shows as the low memory screen.
     * BikeRider calls getInstance, so init must have run first.
     */
    public void loadAssets()
    {
        loadProgress = 99;
        bike = new BikeRider();
        try
        {
            handsImage = Image.createImage(RES_PATH + "hands.png");
            menuImage = Image.createImage(RES_PATH + "menu.jpg");
            lossImage = Image.createImage(RES_PATH + "loss.jpg");
            
            // Only one tile set, tiles0.png, is loaded; the loop bound must match the one used in
            // release.
            tileImages = new Image[1];
            for(int i = 0; i < 1; i++)
            {
                tileImages[i] = Image.createImage(RES_PATH + "tiles" + i + ".png");
            }
            
            bgImages = new Image[3];
            for(int i = 0; i < 3; i++)
            {
                bgImages[i] = Image.createImage(RES_PATH + "bg" + i + ".png");
            }
        }
        catch(Exception e)
        {
            loaded = false;
            loadProgress = 100;
            return;
        }
        
        pendingSound = -1;
        // The second argument is the byte buffer size, which caps how much of each wav file is
        // read; loadSound returns null if reading or creating the sound fails.
        accelSound = TextDrawer.loadSound("accel", 4000);
        brakeSound = TextDrawer.loadSound("brake", 7000);
        ughSound = TextDrawer.loadSound("ugh", 3000);
        airhornSound = TextDrawer.loadSound("airhorn", 12000);
        introSound = TextDrawer.loadSound("intro", 32000);
        
        // If any of the sounds failed to load, turn sound off
        if(accelSound == null || brakeSound == null || ughSound == null || airhornSound == null)
        {
            soundsReady = false;
            soundOn = false; // don't play any sounds
        }
        else
        {
            soundsReady = true;
        }
        
        if(bike == null)
            loaded = false;
        else
        {
            loaded = true;
        }
        
        loadProgress = 100;
    }
    
    /**
     * Only the first call creates the instance; later calls keep the first midlet.
     */
    public static void init(Trial m)
    {
        if(instance == null)
            instance = new GameResources(m);
    }
    
    /**
     * Returns null until init has run.
     */
    public static GameResources getInstance()
    {
        return instance;
    }

    /**
     * Walks the running total of segment sizes (4, 10, 14, 17, 20, 22) until the index falls below
     * it. For mapIndex 5: after file 0 the total is 4, too small; after file 1 it is 10, so
     * map1.dat is returned. Indexes of 22 or more return null.
     */
    public String getMapPath(byte mapIndex)
    {
        byte sum = 0;
        int i = 0;
        for(i = 0; i < MAP_SEGMENT_SIZES.length; i++)
        {
            sum += MAP_SEGMENT_SIZES[i];
            if(mapIndex < sum)
                return RES_PATH + "map" + i + ".dat";
        }
        
        return null;
    }
    
    // Gets the map's index within it's file
    public byte getMapOffset(byte mapIndex)
    {
        byte sum = 0;
        int i = 0;
        for(i = 0; i < MAP_SEGMENT_SIZES.length; i++)
        {
            if(mapIndex < sum + MAP_SEGMENT_SIZES[i])
                return (byte) (mapIndex - sum);
            
            sum += MAP_SEGMENT_SIZES[i];
        }
        
        return 0;
    }
    
    /**
     * Does nothing while sound is off; otherwise every loaded sound is stopped first so that at
     * most one plays at a time.
     */
    public void playSound(int sound)
    {
        if(soundOn == false)
            return;
        
        // Turn them all off
        if(airhornSound != null)
            airhornSound.stop();
        if(ughSound != null)
            ughSound.stop();
        if(accelSound != null)
            accelSound.stop();
        if(brakeSound != null)
            brakeSound.stop();
        if(introSound != null)
            introSound.stop();
        
        try
        {
            switch(sound)
            {
                case SOUND_AIRHORN:
                    if(airhornSound != null)
                        airhornSound.play(1);
                    break;
                    
                case SOUND_UGH:
                    if(ughSound != null)
                        ughSound.play(1);
                    break;
    
                case SOUND_BRAKE:
                    if(brakeSound != null)
                        brakeSound.play(1);
                    break;
    
                case SOUND_ACCEL:
                    if(accelSound != null)
                        accelSound.play(1);
                    break;
                    
                case SOUND_INTRO:
                    if(introSound != null)
                        introSound.play(1);
                    break;
            }
        }
        catch(Exception e)
        {
            // A sound that threw while starting is remembered so playPendingSound can try it again
            // later.
            pendingSound = sound;
        }
    }
    
    public void playPendingSound()
    {
        if(pendingSound >= 0)
        {
            // pendingSound is cleared before replaying, so it stays set only if this retry fails
            // again, leaving it for the next call.
            int sound = pendingSound;
            pendingSound = -1;
            playSound(sound);
        }
    }
    
    /**
     * Assumes loadAssets created bike; an image array is missing when an image before it failed
     * to load.
     */
    public void release()
    {
        smallFont = null;
        bigFont = null;

        bike.dispose();
        bike = null;
        
        // The null check in the loop condition covers the arrays that were never created because
        // an earlier image failed to load.
        for(int i = 0; tileImages != null && i < 1; i++)
        {
            tileImages[i] = null;
        }
        tileImages = null;
        
        for(int i = 0; bgImages != null && i < 3; i++)
        {
            bgImages[i] = null;
        }
        bgImages = null;
        
        lossImage = null;
        menuImage = null;
        
        // Each Sound is released before its reference is dropped, and null checks cover sounds
        // that failed to load.
        if(accelSound != null)
        {
            accelSound.release();
        }
        if(brakeSound != null)
        {
            brakeSound.release();
        }
        if(ughSound != null)
        {
            ughSound.release();
        }
        if(airhornSound != null)
        {
        	airhornSound.release();
        }
        if(introSound != null)
        {
        	introSound.release();
        }
        
        introSound = null;
        brakeSound = null;
        ughSound = null;
        accelSound = null;
        airhornSound = null;
    }
}
