/*
 * Runs the bike gameplay screen: a background thread repeatedly calls updateGame for input,
 * physics and fault rules, then repaints, aiming at one frame every 83 ms. loadLevel reads a tile
 * map and a background map from packed resource files, pulls the respawn checkpoints out of row 0,
 * and ends in resetLevel, which places the rider and starts the reveal fade. All ground contact
 * goes through getGroundY, which turns the first solid tile in a column and the x offset inside it
 * into a surface height, and getSurfaceSlope, which classifies that ground for the slope faults
 * and the throttle drift. keyPressed and keyReleased only record lastAction, keyHeld and timing,
 * or flip screen states; updateGame and paint act on those fields on the game thread, so the state
 * byte is shared between the event callbacks and the loop.
 */
package unnamed;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main gameplay canvas for Trial Challenge.
 *
 *  Responsible for:
 *  - Rendering tile map, background, rider, and HUD
 *  - Updating rider physics each frame
 */
public class BikeCanvas extends FullCanvas implements Runnable, SoundListener {

    /*  =================
        State machine */

    /** Game paused; previous state saved in previousState. */
    private static final byte statePaused    = 5;
    /** Active gameplay state. */
    private static final byte statePlaying   = 1;
    private static final byte stateCrashed   = 2;
    /** Set after landing on the front wheel. */
    private static final byte stateLanded    = 3;
    /** Level fully traversed; waits for the soft key to continue. */
    private static final byte stateLevelDone = 4;
    /** Screen reveal animation played at the start of each attempt. */
    private static final byte stateFadeOut   = 6;
    /** Screen darkening animation played before the next level is loaded. */
    private static final byte stateFadeIn    = 7;
    /** Tutorial text overlay drawn on top of the frozen scene. */
    private static final byte stateTutorial  = 8;
    /** All levels complete. */
    private static final byte stateEnd       = 9;
    private static final byte stateQuit      = 10;

    /*  =================
        Map & tile constants */

    /** Pixel width and height of one tile. */
    private static final byte tileSize    = 32;
    private static final byte cellSize   = 32;
    /** Maximum number of respawn checkpoints tracked per level map. */
    private static final byte maxCheckpoints  = 20;

    public static final byte F     = 4;

    /** Current game state. */
    private byte state;
    /** State to return to when the pause ends. */
    private byte previousState;

    /** Rider position in fixed point. */
    private long riderX;
    /**
     * Together with riderX this is the rider's reference point; wheel contact points are found by
     * adding the rider's wheel offsets to its integer part.
     */
    private long riderY;

    private long zeroOffset;
    private long zeroOffsetY;

    /** Horizontal speed in fixed point. */
    private long speedX;
    private long momentum;
    /** Vertical speed in fixed point. */
    private long jumpVelocity;
    /**
     * Cleared to 0 on respawn and at every ramp launch; updateGame skips its settle-on-ground
     * branch only when this equals -1.
     */
    private long landingFlag;

    /** Last rider y at which the bike was safely on the ground. */
    private long safeRiderY;

    private boolean crashing;

    /** Time in ms after a crash before the next attempt starts. */
    public static final long pauseDelayMs  = 2500;

    /**
     * Aliases of the tile size and its fractions; with 32-pixel tiles they are 32, 32, 8, 16, 24
     * and 4.
     */
    public final static byte blockSize    = tileSize;
    public final static byte gridSize     = cellSize;
    public final static byte quarterTile = tileSize / 4;
    public final static byte halfTile = tileSize / 2;
    public final static byte threeQuarterTile= tileSize * 3 / 4;
    public final static byte eightTile = tileSize/8;

    public static final long startOffset   = FixedPoint.make(1, 0, 0);
    /** Fixed-point gravity; twice this is added to the vertical speed each airborne frame. */
    public static final long gravity       = FixedPoint.make(1, 0, 1600);

    public static final long stepSize      = FixedPoint.make(1, 0, 20);
    public static final int bikeHalfWidth  = 16;

    /*  =================
        Level data loaded from map files */

    /** Level width in tiles. */
    private int mapWidth;
    /** Level height in tiles. */
    private int mapHeight;

    /** Level width in pixels. */
    private int pixelWidth;
    /** Level height in pixels. */
    private int pixelHeight;

    /** Tile columns that fit on the screen. */
    private byte viewCols;
    /** Tile rows that fit on the screen. */
    private byte viewRows;

    /** Level tile IDs; tileMap[row][col]. Row 0 is the top of the map. */
    private byte[][] tileMap;

    /** Background tile IDs; backgroundMap[row][col]. */
    private byte[][] backgroundMap;

    /**
     * Background map size in tiles; the width is the wrap period used when the background scrolls
     * horizontally. Both are stored as bytes, so decoded values above 127 become negative.
     */
    private byte bgWidth;
    private byte bgHeight;

    /** Spritesheet for the currently active foreground tile set. */
    private Image tileImage;

    /** Hand image showing the number of faults; one 32-pixel row per count. */
    private Image  handsImage;

    /** Current background tile spritesheet (bgImages[bgType]). */
    private Image bgImage;

    /** Optional image drawn instead of the sky gradient. */
    private Image cachedBackground;

    /** System time when the level started; the "Level N" label shows for 5 seconds. */
    private long levelStartTime;

    /** Current and previous key actions; alternating left and right quickly builds a boost combo. */
    private int lastAction, prevAction;

    /** True while a key is held down. */
    private boolean keyHeld;

    private boolean inputPending;

    /**
     * Shared singleton that supplies images, fonts, sounds, map paths and the midlet used to leave
     * this screen.
     */
    public GameResources resources;

    /**
     * Loop flag for run(); clearing it ends the loop, after which run() saves progress and chooses
     * the next screen.
     */
    private boolean running;
    /**
     * True only while run() is executing its loop.
     */
    private boolean active;
    private Thread gameThread;

    /**
     * Background set id read from the chosen bg.dat record; it picks bgImage, the warm sky
     * gradient when equal to 2, and the strip frame counts for the ground band.
     */
    private byte bgType;

    /**
     * Sum of measured frame durations, in ms, since run() started.
     */
    private int totalFrameTime;

    /**
     * Counts loop iterations; paint uses frameCount / 4 to alternate the rider sprite's last y
     * argument every four frames.
     */
    private int frameCount;

    /**
     * Rider shared through resources; rider.reset() at each attempt restores its pose and crash
     * data.
     */
    private BikeRider rider;

    /**
     * Time of the last key press or accepted lean step; keyPressed and updateGame both write it,
     * so it gates lean repeats and the left/right combo timing.
     */
    private long lastKeyTime;

    /**
     * Value of lastKeyTime before the latest press; the combo rule compares the two against 500
     * ms.
     */
    private long previousKeyTime;
    /**
     * adjustLean acts only when more than 175 ms have passed since this; lean keys set it to now,
     * and setting it to 0 forces the next adjustLean call to run.
     */
    private long lastPumpTime; 

    /**
     * Ground y under the front wheel, cached by updateGame and refreshed by chooseAngle and
     * adjustLean.
     */
    private int surfaceFront;

    /**
     * Ground y under the rear wheel; chooseAngle and adjustLean compare it with the rear wheel's
     * y.
     */
    private int surfaceRear;

    /**
     * World y of the front and rear wheel contact points, cached for the settling step in
     * updateGame.
     */
    private int bikeFrontY;
    private int bikeRearY;

    /**
     * Smallest integer x reached while airborne; set to 9999 on each reset so the first airborne
     * frame replaces it.
     */
    private int minX;

    /**
     * Accumulates slope classes while grounded; each time it reaches +3 or -3 one accelerate or
     * brake step is applied and 3 is taken off.
     */
    private int balanceCounter;

    /**
     * Counts grounded frames on a 45° slope; any frame off such a slope or with the right lean key
     * held sets it back to 0.
     */
    private int slopeStreak;

    /**
     * Progress of the alternating left/right key sequence in keyPressed; reaching 4 gives a speed
     * boost.
     */
    private int comboCount;

    /** Text shown to the player (fault messages). */
    private String message;

    /** 0-based current level index; levels below 4 are the tutorial. */
    private byte level;

    /**
     * Frame counter for the fade animations; reset to 0 at each attempt and when a level is
     * finished.
     */
    private byte fadeFrame;

    /** Faults on the current level (0–4). */
    private byte retryCount;

    /**
     * Tile columns of respawn points taken from row 0; they are filled left to right, so they are
     * in ascending order.
     */
    private int[] checkpoints;

    /** Number of checkpoints defined in the current level map. */
    private byte checkpointCount;

    /**
     * Index into tutorialTexts[level] of the page being shown.
     */
    private byte tutorialPage;

    /**
     * Rider x the last time the front wheel was on the ground; resetLevel uses it to pick the
     * respawn checkpoint.
     */
    private long lastSafeX;

    /**
     * First background column drawn; the background scrolls at half the camera speed and keeps its
     * last value near the right map edge.
     */
    private int cameraTile;

    /**
     * Pixel offset within cameraTile for the half-speed background scroll.
     */
    private byte cameraOffset;

    /**
     * Set on each key press and reset; the next accelerate or brake then plays its sound once and
     * clears it.
     */
    private boolean tipPending;

    /** Tutorial screen text pages — indexed [level][page]. */
    private String[][] tutorialTexts = {
    		{
    				"Welcome to the tutorial of Trial Challenge.",
    				"To quit the game, press the left soft key",
    				"Press up or '2' to accelerate and down or '8' to brake.",
    				"Lean backward and forward on your bike by pressing left (or 4) and right (or 6).",
    				"If you lean back too much you will fall.",
    				"You have 5 attempts to complete a level. These are indicated by the hand at the top-left of the screen.",
    				"The fingers of the hand indicate the number of faults you made (0,1,2,3,5). 5 fingers means disqualified."
    		},
    		{ "During a jump you can control your bike with left and right. If you land on the front wheel, you will crash. So try to land on your back wheel." },
    		{ "When you are in front of an obstacle, lean backward (press left) to raise your front wheel and then accelerate to climb the obstacle." },
    		{
    				"To avoid falling down on 45\u00b0 upward slopes, you must lean forward to keep your balance (press right).",
    				"To avoid falling down in 45\u00b0 downward slopes, you must lean backward (press left)."
    		} 
    };

    /** Message shown when the tutorial is complete. */
    private String finalMessage = "You are now ready for the World Championship!#n Good Luck!";

    /**
     * Fixed strings drawn by paint and set as fault messages by updateGame.
     */
    private static final String gameOverText =              "Game Over";
    private static final String levelLabel =              "Level";
    private static final String tutorialCompleteText =    "TUTORIAL COMPLETE !";
    private static final String levelCompleteText =       "LEVEL COMPLETE !";
    private static final String pauseText =              "Pause";
    private static final String pressKeyText =           "Press a key";
    private static final String okText =              "Ok";
    private static final String nextText =            "Next";
    private static final String leanBackFaultText =             "Leaned back too far";
    private static final String upwardSlopeText =            "45\u00b0 Upward Slope";
    private static final String downwardSlopeText =          "45\u00b0 Downward Slope";
    private static final String frontWheelLandText =         "Landed on front wheel";
    private static final String loadingText =             "Loading...";

    /**
     * Constructs the game canvas and starts the game loop thread.
     *
     * @param startLevel 0-based index of the level to begin on
     */
    public BikeCanvas(byte startLevel){

        // resources must be fetched first, because the rider and hand image come from it and
        // loadLevel uses its paths and images.
        resources      = GameResources.getInstance();
        lastAction          = 0;
        keyHeld         = false;
        state           = statePlaying;
        rider           = resources.bike;

        tileImage       = null;
        handsImage      = resources.handsImage;
        cachedBackground = null;

        // Whole tiles that fit on screen; a 128-pixel-wide screen, for example, gives 4 columns.
        viewCols = (byte) (GameResources.SCREEN_WIDTH / tileSize);
        viewRows = (byte) (GameResources.SCREEN_HEIGHT / tileSize);

        level = startLevel; 
        // loadLevel ends in resetLevel, which uses rider and the tile map, so rider has to be
        // assigned before this call; resetLevel also replaces the playing state set above with the
        // reveal fade.
        loadLevel(this.level);

        // Sets device light 0 to level 100 for the duration of play.
        DeviceControl.setLights(0, 100);
        // The thread starts last, so the loop never sees a canvas without its level data.
        startThread();
    }

    /**
     * Selects the foreground tile sheet by the tile set index read from the level record.
     */
    private void setTileImage(int levelIndex) {
    	tileImage=resources.tileImages[levelIndex];
    }

    /**
     * Loads a level from its map file and the background data.
     *
     * The level file starts with a table of three-byte offsets; the entry for
     * this level gives the position of the map block, which holds width,
     * height, the foreground tile set and the raw tile array.
     *
     * The background is read from bg.dat in the same way; the background
     * index is derived from the level number.
     *
     * After loading, all respawn checkpoints (cells with tile value 1 in row 0)
     * are extracted, and {@link #resetLevel()} is called at the end.
     *
     * @param levelIndex 0-based level number; selects which level record to read
     */
    private void loadLevel(byte levelIndex) {

        InputStream levelStream;
        byte[]      readBuffer;
        byte[]      rawTiles;
        int         tileCursor;
        int foregroundSetIndex = 0;
        // Index of this level's entry in its map file's header table.
        byte mapInFile = resources.getMapOffset(levelIndex);

        try {
            readBuffer= new byte[1];
            Class bufferClass = readBuffer.getClass();
            // getResourceAsStream works from any Class object; the byte array's class is used only
            // to reach the resource path returned by getMapPath.
            levelStream= bufferClass.getResourceAsStream(resources.getMapPath(levelIndex));

            // Reads and discards the file's first byte, repeating the single-byte read until it
            // reports at least one byte.
            for ( tileCursor = 0; tileCursor < 1; tileCursor= levelStream.read(readBuffer, 0, 1))
            { }

            // The header holds three bytes per level; skipping mapInFile * 3 reaches this level's
            // entry.
            levelStream.skip(mapInFile * 3);
            for ( tileCursor = 0; tileCursor < 1; tileCursor= levelStream.read(readBuffer, 0, 1))
            { }

            // The map offset is a 24-bit big-endian value: high byte times 65536, plus middle byte
            // times 256, plus low byte. Bytes 0, 1, 2, for example, give 258.
            int mapOffset=decodeByte(readBuffer) * 256 * 256;
            for ( tileCursor = 0; tileCursor < 1; tileCursor= levelStream.read(readBuffer, 0, 1))
            { }
            mapOffset=mapOffset + decodeByte(readBuffer) * 256;
            // The low byte is read once, without the retry loop used for the two bytes before it.
            levelStream.read(readBuffer, 0, 1);

            // The skip adds mapInFile again; the stream is already past mapInFile * 3 + 3 header
            // bytes, so the data offset is measured from a point that depends on that count.
            levelStream.skip(mapOffset + decodeByte(readBuffer) + mapInFile);
            levelStream.read(readBuffer, 0, 1);
            // Width, height and foreground tile set are each one byte, read in that order right
            // after the skip.
            mapWidth= decodeByte(readBuffer);
            levelStream.read(readBuffer, 0, 1);
            mapHeight= decodeByte(readBuffer);
            levelStream.read(readBuffer, 0, 1);
            foregroundSetIndex = decodeByte(readBuffer);

            rawTiles = new byte[mapWidth * mapHeight];
            // read may return fewer bytes than asked for, so the cursor adds each returned count
            // until width * height bytes are in.
            for (tileCursor = 0; tileCursor < mapWidth * mapHeight; tileCursor += levelStream.read(rawTiles, tileCursor, mapWidth * mapHeight - tileCursor))
            { }
            levelStream.close();
            levelStream = null;
            // The stream is dropped and collected before the row arrays are allocated, keeping
            // peak memory lower.
            System.gc();

            // Raw tiles are row-major: tile (row, col) is at row * mapWidth + col.
            tileMap= new byte[mapHeight][mapWidth];
            tileCursor=0;
            for (int rowIdx = 0; rowIdx < mapHeight; rowIdx++) {
                for (int colIdx = 0; colIdx < mapWidth; colIdx++) {
                    tileMap[rowIdx][colIdx]= rawTiles[rowIdx * mapWidth + colIdx];
                }
            }

            checkpoints= new int[maxCheckpoints];
            checkpointCount = 0;
            // A tile value of 1 in row 0 marks a respawn column; it is cleared to 0 so it is
            // neither drawn nor found as ground by getGroundY, which scans down from row 0. Past
            // 20 checkpoints the marker tile stays in the map.
            for (int colIdx = 0; colIdx < mapWidth; colIdx++) {
                if (tileMap[0][colIdx] == 1 && checkpointCount < maxCheckpoints)
                {
                    checkpoints[checkpointCount]= colIdx;
                    checkpointCount++;
                    tileMap[0][colIdx]= 0;
                }
            }

            readBuffer= null;
            rawTiles= null;
            System.gc();

        } catch (Exception ex) {
            // On any read failure the message is printed and loading carries on with whatever the
            // fields now hold.
            System.out.println("Load Map Error " + ex.toString());
        }

        try {
            readBuffer= new byte[1];
            Class bufferClass = readBuffer.getClass();
            levelStream= bufferClass.getResourceAsStream(GameResources.RES_PATH + "bg.dat");

            for ( tileCursor = 0; tileCursor < 1; tileCursor= levelStream.read(readBuffer, 0, 1))
            { }

            // The first byte of bg.dat is the number of background records in the file.
            int totalBgTypes = decodeByte(readBuffer);
            byte bgTypeIndex;

            // Tutorial levels 0 to 3 and the main levels from 4 each start again at background 0;
            // with 3 backgrounds, level 5 gives (5 - 4) % 3 = 1.
            if (levelIndex <4) {
                bgTypeIndex = (byte) (levelIndex % totalBgTypes);
            } else {
                bgTypeIndex = (byte) ((levelIndex - 4) % totalBgTypes);
            }

            // Skips the three-byte header entries of the backgrounds before this one.
            for ( tileCursor = 0; tileCursor < bgTypeIndex * 3; tileCursor= (int)(tileCursor + levelStream.skip(bgTypeIndex * 3)))
            {
            } 

            for ( tileCursor = 0; tileCursor < 1; tileCursor= levelStream.read(readBuffer, 0, 1))
            { }
            // The background offset uses the same 24-bit big-endian layout as the level file.
            int bgOffset=decodeByte(readBuffer) * 256 * 256;
            for ( tileCursor= 0; tileCursor < 1; tileCursor= levelStream.read(readBuffer, 0, 1))
            { }
            bgOffset=bgOffset +decodeByte(readBuffer) * 256;
            for ( tileCursor = 0; tileCursor < 1; tileCursor= levelStream.read(readBuffer, 0, 1))
            { }
            bgOffset= bgOffset + decodeByte(readBuffer);

            // Moves from the header to the background record, adding the background index in the
            // same way the level file adds its map index.
            for ( tileCursor = 0; tileCursor < bgOffset + bgTypeIndex; tileCursor= (int)(tileCursor + levelStream.skip(bgOffset + bgTypeIndex)))
            {
            } 

            for ( tileCursor = 0; tileCursor < 1; tileCursor= levelStream.read(readBuffer, 0, 1))
            { }
            // Width, height and set id are one byte each; the set id, not the computed index,
            // picks bgImage.
            bgWidth=(byte)decodeByte(readBuffer);
            for ( tileCursor = 0; tileCursor < 1; tileCursor= levelStream.read(readBuffer, 0, 1))
            {
            }
            bgHeight=(byte)decodeByte(readBuffer);
            for ( tileCursor = 0; tileCursor < 1; tileCursor= levelStream.read(readBuffer, 0, 1))
            {
            }
            bgType=(byte)decodeByte(readBuffer);
            bgImage=resources.bgImages[bgType];

            // Background tiles use the same fill-until-complete read and row-major layout as the
            // foreground map.
            rawTiles= new byte[bgWidth * bgHeight];
            for (tileCursor= 0; tileCursor < bgWidth * bgHeight; tileCursor= tileCursor + levelStream.read(rawTiles, tileCursor, bgWidth * bgHeight - tileCursor))
            {
            }
            levelStream.close();
            levelStream = null;

            backgroundMap = new byte[bgHeight][bgWidth];
            
            for (int rowIdx = 0; rowIdx < bgHeight; rowIdx++) {
                for (int colIdx = 0; colIdx < bgWidth; colIdx++) {
                    backgroundMap[rowIdx][colIdx]= rawTiles[rowIdx * bgWidth + colIdx];
                }
            }

            rawTiles = null;
            readBuffer = null;

        } catch (Exception ex) {
            System.out.println("Load Map Error " + ex.toString());
        }

        // Map size in pixels, used for camera limits and for the level-complete test in updateGame
        // (rider x beyond pixelWidth + 8).
        pixelWidth  = mapWidth * tileSize;
        pixelHeight = mapHeight * tileSize;
        setTileImage(foregroundSetIndex);

        // A newly loaded level starts with no faults and a safe x of 10 pixels, so resetLevel can
        // only choose a checkpoint in column 0 or the default start.
        retryCount = 0;
        lastSafeX    = FixedPoint.make(1, 10, 0);
        resetLevel();
}

    /**
     * Resets the rider to the most recent checkpoint on the current level.
     * Scans all checkpoints and places the rider at the last one whose
     * tile column is <= the column of {@link #lastSafeX}.
     * Transitions to {@link #stateFadeOut} to replay the level reveal.
     */
    public void resetLevel() {
        // Starts each attempt from the rider's reset pose before placing it.
        rider.reset();

        // Example: lastSafeX at 330 px is column 10; with checkpoints {5, 12} only 5 qualifies, so
        // the rider restarts at 5 * 32 + 10 = 170 px.
        int currentTileIdx= FixedPoint.toInt(lastSafeX) / tileSize;
        long checkpointX           = FixedPoint.make(1, 10, 0);

        for (int i = 0; i < checkpointCount; i++) {
            if (currentTileIdx >= checkpoints[i]) {
                checkpointX= FixedPoint.make(1, checkpoints[i] * tileSize + 10, 0);
            }
        }

        riderX= checkpointX;
        zeroOffset= FixedPoint.make(1, 0, 0);
        zeroOffsetY= FixedPoint.make(1, 0, 0);

        crashing = false;
        jumpVelocity= 0;
        momentum=0;
        speedX= 0;

        // Ground is sampled at riderX itself, and the front wheel's y offset is taken off so that
        // wheel sits at that height.
        riderY = FixedPoint.make(1, getGroundY(FixedPoint.toInt(riderX)) - rider.getFrontWheelOffsetY(), 0);
        safeRiderY = riderY;  

        minX       = 9999;
        landingFlag   = 0;

        // previousState also becomes the fade, so a pause during the reveal returns to it.
        state= stateFadeOut;
        previousState= stateFadeOut;

        balanceCounter = 0;
        slopeStreak   = 0;
        comboCount = 0;
        fadeFrame = 0;

        message = null;
        // Lets the next accelerate or brake press play its sound.
        tipPending = true;
    }

    /**
     * Returns the character code of the first character decoded from the buffer.
     */
    public int decodeByte(byte[] buf) {
        // Builds a one-byte String with the platform default encoding and returns its first char;
        // for plain ASCII bytes this equals the byte value.
        char ch = new String(buf).charAt(0);
        return ch;
    }

    /**
     * Renders a complete frame.
     * Draws in order: sky, background tiles, foreground tile map, rider sprite,
     * messages, and the overlay of the current state (fault hand, pause,
     * level complete, tutorial text or the line fade of level transitions).
     */
    public void paint(Graphics g) {

        DirectUtils.getDirectGraphics(g);
        // Any sound queued in resources is started from the paint call.
        resources.playPendingSound();

        byte scrollRemainderX = 0;
        byte scrollRemainderY= 0;

        int viewX=FixedPoint.toInt(riderX);
        int viewY=FixedPoint.toInt(riderY);
        byte colRange = viewCols;
        byte rowRange = viewRows;

        // The camera centre is shifted 32 px right and down from the rider's reference point; the
        // shift is undone before the rider is drawn.
        viewX+=32;
        viewY+=32;     

        int tileX0=0;
        // Three horizontal cases: within 64 px of the left edge the view stays at column 0; within
        // 112 px of the right end it locks to the last columns with a fixed 16 px remainder;
        // otherwise it centres on viewX.
        if (viewX<64) {
            tileX0=0;
        } else if (viewX > pixelWidth-112 ) {
            tileX0=mapWidth-viewCols-1;
            scrollRemainderX=16;
        } else {
            // Example: viewX 200 with 4 columns gives tileX0 = 6 - 2 = 4 and remainder 8; a
            // non-zero remainder needs one extra column to fill the right edge.
            tileX0 = viewX / tileSize - viewCols/2;
            scrollRemainderX= (byte)(viewX % tileSize);
            if (scrollRemainderX!=0)
            {
                colRange++;
            }
        }

        // The background scrolls at half speed: viewX 200 gives camHalf 100, cameraTile 3 - 4 / 4
        // = 2 and offset 4. Near the right edge both keep their previous values.
        int camHalf=viewX/2;
        if (viewX<64) {
            cameraTile= 0;
            cameraOffset=0;
        } else  if (viewX <= pixelWidth - 112) {            
            cameraTile = camHalf/ tileSize - viewCols/4;
            cameraOffset =(byte)(camHalf % tileSize);
        }

        // Vertical scrolling follows the same clamp-or-centre rule, using half the screen height
        // as the margin.
        int tileY0 = 0;
        if (viewY < GameResources.SCREEN_HEIGHT / 2) {
            tileY0 = 0;
        } else if (viewY > pixelHeight - GameResources.SCREEN_HEIGHT / 2) {
            tileY0 = mapHeight - viewRows;
        } else {
            tileY0= viewY / tileSize - viewRows / 2;
            scrollRemainderY= (byte)(viewY % tileSize);
            if (scrollRemainderY!= 0) {
                rowRange++;
            }
        }

        // One more column and row of margin on top of the remainder columns.
        colRange++;
        rowRange++;

        // Without a cached image the sky is drawn as 10-pixel bands whose colour depends on tileY0
        // + i, so the gradient shifts as the camera moves up or down.
        if (cachedBackground==null) {
            for (int i=0; i<= GameResources.SCREEN_WIDTH/10+1; i++) {
                if (bgType==2) {
                    int r1,g1,b1;
                    // Example for set 2: tileY0 0, band 3 gives shade 6 and colour (202, 112, 13);
                    // each channel is capped at 255. Other sets give (30, 30, 255) for that band.
                    int shade=(tileY0+i)*2;
                    r1=196 + shade;
                    g1=109 + shade/2;
                    b1=10 + shade/2;
                    if (r1 > 255) r1 = 255;
                    if (g1 > 255) g1 = 255;
                    if (b1 > 255) b1 = 255;
                    g.setColor(r1, g1, b1);
                }
                else {
                    int b2=  (tileY0+i) *10;
                    if (b2 > 255) b2 = 255;
                    g.setColor(b2, b2, 255);
                }
                // Bands move up by half the vertical remainder, a slower shift than the tiles.
                g.fillRect(0, i * 10 - scrollRemainderY/2, GameResources.SCREEN_WIDTH, 10);
            }
        }else {
            g.drawImage(cachedBackground, 0, 0, 0);
        }

        for (int rowIdx = 0; rowIdx < 5; rowIdx++) {
            for (int colIdx = 0; colIdx <= colRange; colIdx++) {
                // The top five background rows come from backgroundMap, wrapped horizontally with
                // % bgWidth; id 0 is left empty.
                int currentTileID = backgroundMap[rowIdx][(cameraTile+ colIdx) % bgWidth];
                if (currentTileID != 0) {
                    currentTileID--;
                    g.setClip(-cameraOffset + colIdx * tileSize, -scrollRemainderY/12 + rowIdx * tileSize, tileSize, tileSize);
                    // Sheets are vertical strips of 32-pixel frames: the clip shows one cell and
                    // the image is shifted up by (id - 1) * 32 so frame id - 1 lands in it.
                    g.drawImage(bgImage, -cameraOffset + colIdx * tileSize, -scrollRemainderY/12 + rowIdx * tileSize - currentTileID * tileSize, 0);
                }
            }
        }

        for (int colIdx = 0; colIdx <= colRange; colIdx++) {
            // The row at y 160 always shows frame bgTileCounts[bgType] - 1 of the strip.
            g.setClip(-cameraOffset + colIdx * tileSize, -scrollRemainderY/12 + 160, tileSize, tileSize);
            g.drawImage(bgImage, -cameraOffset + colIdx * tileSize, -scrollRemainderY/12 + 160 - (GameResources.bgTileCounts[bgType]-1) * tileSize, 0);
        }

        for (int colIdx = 0; colIdx <= colRange; colIdx++) {
            // Rows from 6 down fill the remaining height with frame bgTileCounts[bgType].
            for (int rowIdx = 6; rowIdx < rowRange; rowIdx++) {
                g.setClip(-cameraOffset + colIdx * tileSize, -scrollRemainderY/12 + rowIdx * tileSize, tileSize, tileSize);
                g.drawImage(bgImage, -cameraOffset + colIdx * tileSize, -scrollRemainderY/12 + rowIdx * tileSize - GameResources.bgTileCounts[bgType] * tileSize, 0);
            }
        }

        try {
            // Subtracting 16 draws foreground tiles 16 px lower; drawY below uses the changed
            // remainder too, so the rider moves with them.
            scrollRemainderY-=tileSize/2 ;
            for (int colIdx = 0; colIdx < colRange; colIdx++) {
                if (tileX0 + colIdx < mapWidth) {
                    for (int rowIdx = 0; rowIdx < rowRange; rowIdx++) {

                        if (tileY0 + rowIdx < mapHeight) {
                            // Tile bytes are signed; negative values have 256 added, giving ids
                            // 128 to 255, and id 0 is empty.
                            byte tileValue = tileMap[tileY0 + rowIdx][tileX0 + colIdx];
                            char id;
                            if (tileValue > 0)
                            {
                                id=(char)tileValue;
                            }
                            else
                            {
                                id=(char)(tileValue+256);
                            }
                            if (id != 0) {
                                g.setClip(-scrollRemainderX + colIdx * tileSize, -scrollRemainderY + rowIdx * tileSize, tileSize, tileSize);
                                // Same strip lookup as the background: frame id - 1 of the current
                                // tile sheet.
                                g.drawImage(tileImage, -scrollRemainderX + colIdx * tileSize, -scrollRemainderY + rowIdx * tileSize - (id - 1) * tileSize, 0);
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }

        g.setClip(0, 0, GameResources.SCREEN_WIDTH, GameResources.SCREEN_HEIGHT);
        viewX-=32;
        viewY-=32;
        // Screen position of the rider is its world position minus the world position of the first
        // visible tile and the scroll remainder.
        int drawX=viewX - (tileX0 * tileSize + scrollRemainderX);
        int drawY=viewY - (tileY0 * tileSize +scrollRemainderY);
        if (!rider.isCrashed()) {
            // While riding, alternate spans of four frames pass drawY - 1 as the last argument; a
            // crashed rider always gets drawY.
            if ((frameCount / 4 & 1) == 0) {
                rider.paint(g, drawX, drawY, drawY);
            } else {
                rider.paint(g, drawX, drawY, drawY - 1);
            }
        } else {
            rider.paint(g, drawX, drawY, drawY);
        }

        g.setClip(0, 0, GameResources.SCREEN_WIDTH, GameResources.SCREEN_HEIGHT);
        if (message!=null) {
            g.setColor(255, 255, 255);
            g.setFont(resources.bigFont);
            TextDrawer.drawText(g, resources.bigFont, message, GameResources.SCREEN_WIDTH / 2, 30, Graphics.HCENTER | Graphics.TOP, false);

            // The extra line appears only on the final fault of a main level, when retryCount has
            // reached 4.
            if (retryCount == 4 && level >= 4) {
                g.setFont(resources.smallFont);
                TextDrawer.drawText(g, resources.smallFont, gameOverText, GameResources.SCREEN_WIDTH / 2, 55, Graphics.HCENTER | Graphics.TOP, false);
            }
        }

        switch (state) {

            case statePlaying: {
                g.setClip(0, 0, 32, 32);
                // The hand sheet has one 32-pixel row per fault count; shifting it up by
                // retryCount * 32 shows that row in the 32x32 clip.
                g.drawImage(handsImage, 0, 0 - retryCount * 32, 0);
                g.setClip(0, 0, GameResources.SCREEN_WIDTH, GameResources.SCREEN_HEIGHT);
                // For 5 seconds after the reveal the main levels show their number counted from 1;
                // level 4 is "Level 1".
                if (level>=4 && System.currentTimeMillis() - levelStartTime < 5000) {
                    TextDrawer.drawText(g, resources.bigFont, levelLabel + " " + (level - 4 + 1), GameResources.SCREEN_WIDTH - 2, 2, Graphics.RIGHT | Graphics.TOP, false);
                }
                break;
            }

            case stateFadeOut: {
                g.setColor(0, 0, 0);
                // Each 10-pixel band is covered by black lines from fadeFrame to 9, so one fewer
                // line per band is drawn each frame until the scene is fully visible.
                for (int i = 0; i < GameResources.SCREEN_HEIGHT / 10+ 1; i++) {
                    for (byte f = fadeFrame; f < 10; f++) {
                        g.drawLine(0, i * 10 + f, GameResources.SCREEN_WIDTH, i * 10 + f);
                    }
                }
                fadeFrame++;
                // After 10 frames the tutorial state follows; for main levels that state passes
                // straight to playing on the next paint.
                if (fadeFrame== 10) {
                    tutorialPage = 0;
                    state=stateTutorial;
                }
                else if (fadeFrame== 1 && level >= 4) {
                    resources.playSound(GameResources.SOUND_AIRHORN);
                    levelStartTime= System.currentTimeMillis();
                }
                break;
            }

            case stateFadeIn: {
                if (fadeFrame< 14) {
                    g.setColor(0, 0, 0);
                }
                for (int i=0; i < GameResources.SCREEN_HEIGHT / 10+ 1; i++) {
                    for (byte f = 0; f < fadeFrame; f++) {
                        g.drawLine(0, i * 10 + f, GameResources.SCREEN_WIDTH, i * 10 + f);
                    }
                }
                fadeFrame++;
                // At frame 14 the loading text is drawn in white over the dark screen.
                if (fadeFrame == 14) {
                    g.setFont(resources.bigFont);
                    g.setColor(255, 255, 255);
                    g.drawString(loadingText, GameResources.SCREEN_WIDTH-5 ,GameResources.SCREEN_HEIGHT - resources.bigFont.getHeight() - 5, Graphics.RIGHT | Graphics.TOP);
                }
                if (fadeFrame== 15) {
                    // Level indices run 4 above the main level count because 4 tutorial levels
                    // come first, so MAX_LEVEL + 4 means every main level is done.
                    if (level == GameResources.MAX_LEVEL+4) {
                        state=stateEnd;
                        running=false;
                    }
                    else {
                        // loadLevel runs inside paint here; its resetLevel switches the state back
                        // to the reveal fade.
                        loadLevel(level);
                    }
                }

                break;
            }

            case stateLevelDone: {

                g.setColor(255, 255, 255);
                g.setFont(resources.bigFont);
                // Level 3 is the last tutorial level and gets the closing tutorial text instead of
                // the plain completion line.
                if (level==3) {
                    TextDrawer.drawText(g, resources.bigFont, tutorialCompleteText, GameResources.SCREEN_WIDTH / 2, 30, Graphics.HCENTER | Graphics.TOP, false);
                    drawWrappedText(g, finalMessage, 10, 50, GameResources.SCREEN_WIDTH -10, GameResources.SCREEN_HEIGHT/3*2);
                }
                else {
                    TextDrawer.drawText(g, resources.smallFont, levelCompleteText, GameResources.SCREEN_WIDTH / 2, 30, Graphics.HCENTER | Graphics.TOP, false);
                }

                // The Next label is highlighted while the right soft key is held.
                if (keyHeld && lastAction ==KEY_SOFTKEY2) {
                    TextDrawer.drawText(g, resources.bigFont, nextText, GameResources.SCREEN_WIDTH - 10, GameResources.SCREEN_HEIGHT - 5, Graphics.RIGHT | Graphics.BOTTOM, true);
                }
                else {
                    TextDrawer.drawText(g, resources.bigFont, nextText, GameResources.SCREEN_WIDTH - 10, GameResources.SCREEN_HEIGHT - 5, Graphics.RIGHT | Graphics.BOTTOM, false);
                }
                break;
            }

            case statePaused: {
                g.setColor(255, 255, 255);
                g.setFont(resources.bigFont);
                TextDrawer.drawText(g, resources.smallFont, pauseText, GameResources.SCREEN_WIDTH / 2, 30, Graphics.HCENTER | Graphics.TOP,false);
                TextDrawer.drawText(g, resources.bigFont, pressKeyText, GameResources.SCREEN_WIDTH / 2, 50, Graphics.HCENTER | Graphics.TOP, false);
                break;
            }

            case stateTutorial: {
                // Main levels have no tutorial pages, so this state only hands over to playing.
                if (level >= 4) {
                    state = statePlaying;
                    break;
                }
                boolean isSelected = false;
                String currentText = tutorialTexts[level][tutorialPage];
                drawWrappedText(g, currentText, 5, 5, GameResources.SCREEN_WIDTH - 5, GameResources.SCREEN_HEIGHT / 3 * 2);

                if (keyHeld && lastAction== KEY_SOFTKEY2) {
                    isSelected = true;
                }

                // The last page of a level shows Ok instead of Next.
                if (tutorialPage + 1 == tutorialTexts[level].length) {
                    TextDrawer.drawText(g, resources.bigFont, okText, GameResources.SCREEN_WIDTH - 10, GameResources.SCREEN_HEIGHT - 5, Graphics.RIGHT | Graphics.BOTTOM, isSelected);
                } else {
                    TextDrawer.drawText(g, resources.bigFont, nextText, GameResources.SCREEN_WIDTH - 10, GameResources.SCREEN_HEIGHT - 5, Graphics.RIGHT | Graphics.BOTTOM, isSelected);
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Returns the y pixel coordinate of the ground surface at the given x.
     * Maps x to a tile column, then scans the column for the first non-empty tile,
     * returning the y of that tile's surface profile at the x offset inside the tile.
     * Returns a point far below the map when the column is entirely empty.
     *
     * @param x pixel x coordinate to sample
     */
    private int getGroundY(int x) {
        // Column and offset within it; for example x = 70 gives column 2, offset 6.
        int tileCol= x / tileSize;
        int xOffset= x % tileSize;
        // Any column past the map's right edge is clamped to the last column.
        for ( ; tileCol >= mapWidth; tileCol--) { }
        int row;   
        // Scans down from row 0 for the first non-empty tile; that tile holds the surface.
        for (row=0;row<mapHeight && tileMap[row][tileCol] == 0; row++)
            { }
        if (row==mapHeight)
        {
            // An empty column reports ground 20 tiles below the map, so the rider falls there
            // until updateGame's reset below mapHeight + 7 tiles.
            return (mapHeight+20)*tileSize;
        }
        int tile=tileMap[row][tileCol];
        // Converts the signed tile byte to an id from 0 to 255.
        if (tile<0)
        {
            tile+=256;
        }

        int surfaceY;
        // surfaceY is the offset from the tile's top edge, so a smaller value means higher ground.
        switch (tile) {
            case 3:
            case 4:
            case 7:
            case 8:
            case 9:
            case 29:
            case 30:
            case 63:
            case 72:
            case 110:
            case 120:
                // These tiles are flat at half the tile height.
                surfaceY = halfTile;
                break;

            case 5: {
                // Shaped tiles use a 32-entry height table indexed by the offset 0 to 31.
                int[] pos ={16,16,15,14,14,13,13,12,11,11,10,10,11,12,12,13,13,13,13,13,14,16,16,16,15,13,12,12,13,14,14,15};
                surfaceY=pos[xOffset];
                break;
            }

            case 6: {
                int[] pos ={16,15,14,13,12,11,10,10,9,9,11,14,15,16,17,14,11,9,7,6,4,3,3,4,5,7,8,10,12,14,15,16};
                surfaceY=pos[xOffset];
                break;
            }

            case 10: {
                int[] pos ={16,15,15,14,13,13,12,11,10,9,9,8,8,7,7,7,8,8,8,8,9,10,11,12,12,12,12,13,14,15,15,16};
                surfaceY=pos[xOffset];
                break;
            }

            case 11: {
                int[] pos ={16,17,17,18,20,21,22,23,25,26,26,26,27,27,27,27,26,26,26,26,26,26,26,25,24,23,22,21,20,18,17,16};
                surfaceY=pos[xOffset];
                break;
            }

            case 12: {
                int[] pos ={16,15,15,14,13,13,12,11,11,11,12,13,13,15,16,16,17,17,16,15,15,14,14,13,13,13,13,13,14,15,15,16};
                surfaceY=pos[xOffset];
                break;
            }

            case 13:
            case 33:
            case 69:
            case 90:
                // Half-gradient rise: offset 10 gives 32 - 5 = 27, climbing from 32 to 17 across
                // the tile; cases 14 and 17 below are the upper rise and a fall from 0 to 15.
                surfaceY= tileSize-xOffset/2;
                break;

            case 14:
            case 34:
            case 70:
            case 91:
                surfaceY= tileSize/2-xOffset/2;
                break;

            case 15:
            case 35: {
                int[] pos ={16,15,15,15,14,13,13,12,12,11,14,16,19,18,17,15,13,12,10,9,7,6,5,4,3,3,3,4,3,2,2,1};
                surfaceY=pos[xOffset];
                break;
            }

            case 16:
            case 36:
            case 68:
            case 92: {
                int[] pos ={16,17,18,18,19,19,19,20,20,20,21,21,22,23,24,25,26,27,27,27,28,28,29,29,30,30,30,31,31,31,31,32};
                surfaceY=pos[xOffset];
                break;
            }

            case 17:
            case 37:
            case 71:
            case 93:
                surfaceY=xOffset/2;
                break;

            case 18:
            case 38:
                // Flat at 16 for the left half, then rising one pixel per pixel to 1 at the right
                // edge.
                if (xOffset<16)
                    surfaceY= 16;
                else
                    surfaceY= tileSize-xOffset;
                break;

            case 19:
            case 39:
            case 48:
            case 56:
            case 66:
            case 87:
            case 94:
                // Full 45° rise from 32 at the left edge to 1 at the right, the ground that
                // getSurfaceSlope reports as -3.
                surfaceY= tileSize-xOffset;
                break;

            case 20:
            case 40: {
                int[] pos ={32,31,30,27,26,24,23,21,20,19,18,17,17,17,18,18,18,19,16,15,13,11,10,8,8,7,6,5,4,3,2,1};
                surfaceY=pos[xOffset];
                break;
            }

            case 21:
            case 41:
                // Rising from 32 to 17 over the left half, then flat at 16.
                if (xOffset<16)
                    surfaceY=tileSize-xOffset;
                else
                    surfaceY=16;
                break;

            case 22:
            case 42:
            case 62:
                // Rises to a peak in the middle: 32 down to 17, then 16 back up to 31.
                if (xOffset<16)
                    surfaceY=tileSize-xOffset;
                else
                    surfaceY=xOffset;
                break;

            case 23:
            case 43:
                if (xOffset<16)
                    surfaceY=xOffset+1;
                else
                    surfaceY=16;
                break;

            case 24:
            case 44:
            case 49:
            case 57:
            case 67:
            case 88:
            case 95:
                // Full 45° fall from 0 to 31, reported as slope 3.
                surfaceY=xOffset;
                break;

            case 25:
            case 45: {
                int[] pos ={1,2,2,3,4,4,5,6,6,7,7,8,9,10,10,11,12,12,12,13,13,13,14,18,22,26,27,27,28,29,31,32};
                surfaceY= pos[xOffset];
                break;
            }

            case 26:
            case 46:
                if (xOffset>16){
                    surfaceY= xOffset;
                }else {
                    surfaceY= 16;
                }
                break;

            case 31: {
                int[] pos ={16,16,16,16,17,17,18,19,19,18,17,16,15,14,13,13,13,13,13,13,13,12,11,11,10,10,11,12,12,14,14,15};
                surfaceY=pos[xOffset];
                break;
            }

            case 32: {
                int[] pos ={16,15,14,13,12,11,10,10,9,8,7,7,6,6,6,7,7,6,5,5,4,3,3,4,5,7,8,10,12,14,15,16};
                surfaceY=pos[xOffset];
                break;
            }

            case 50:
            case 60:
                if (xOffset<16)
                {
                    surfaceY=16+xOffset;
                }
                else
                {
                    surfaceY=tileSize;
                }
                break;

            case 51:
            case 58:
                if (xOffset>16)
                {
                    surfaceY=tileSize-(xOffset-16);
                }
                else
                {
                    surfaceY=tileSize;
                }
                break;

            case 54:
                // Rising staircase of 8-pixel steps: offsets 0 to 7 give 24, 8 to 15 give 16, up
                // to 0 for 24 to 31; case 55 is the falling version.
                surfaceY=tileSize-(xOffset/8+1)*8;
                break;

            case 55:
                surfaceY=xOffset/8*8;
                break;

            case 59:
                if (xOffset<16)
                {
                    surfaceY=16-xOffset;
                }
                else
                {
                    surfaceY=0;
                }
                break;

            case 61:
                if (xOffset<16)
                {
                    surfaceY=0;
                }
                else
                {
                    surfaceY=xOffset-16;
                }
                break;

            case 75:
                // Cases 75 to 78 split a gentle rise into four tile heights, each falling 8 px
                // across its tile (75 goes 32 to 25, 78 goes 8 to 1); 79 to 82 are the falling
                // counterparts.
                surfaceY=32-xOffset/4;
                break;
            case 76:
                surfaceY=24-xOffset/4;
                break;
            case 77:
                surfaceY=16-xOffset/4;
                break;
            case 78:
                surfaceY=8-xOffset/4;
                break;
            case 79:
                surfaceY=24+xOffset/4;
                break;
            case 80:
                surfaceY=16+xOffset/4;
                break;
            case 81:
                surfaceY=8+xOffset/4;
                break;
            case 82:
                surfaceY=xOffset/4;
                break;
            case 83:
                // Half-gradient slopes over the full or upper half of the tile, rising for 83 and
                // 84, falling for 85 and 86.
                surfaceY=32-xOffset/2;
                break;
            case 84:
                surfaceY=16-xOffset/2;
                break;
            case 85:
                surfaceY=16+xOffset/2;
                break;
            case 86:
                surfaceY=xOffset/2;
                break;

            case 96: {
                int[] pos ={28,28,28,28,25,25,25,25,20,20,20,20,15,15,15,15,19,19,19,19,16,16,16,16,22,22,22,22,28,28,28,28};
                surfaceY=pos[xOffset];
                break;
            }

            case 97: {
                int[] pos ={0,0,0,0,8,8,8,8,11,11,11,11,15,15,15,15,14,14,14,14,9,9,9,9,5,5,5,5,0,0,0,0};
                surfaceY=pos[xOffset];
                break;
            }

            case 99:
                // Flat tiles at fixed heights.
                surfaceY=26;
                break;
            case 100:
                surfaceY=22;
                break;
            case 101:
                surfaceY=12;
                break;
            case 102:
                surfaceY=6;
                break;

            case 103: {
                int[] pos ={26,26,25,25,25,25,25,25,25,24,24,24,24,24,24,23,23,23,23,23,23,22,22,22,22,22,22,22,21,21,22,22};
                surfaceY=pos[xOffset];
                break;
            }

            case 105:
                surfaceY=5;
                break;
            case 106:
                surfaceY=14;
                break;
            case 107:
                if (xOffset>16)
                    surfaceY=14;
                else
                    surfaceY=5;
                break;

            case 108: {
                int[] pos ={32,32,19,18,18,17,16,16,15,14,13,13,12,11,10,10,9,8,8,7,6,6,6,6,6,6,6,6,6,6,6,6};
                surfaceY=pos[xOffset];
                break;
            }

            case 109:
            case 119:
                if (xOffset<8)
                    surfaceY=tileSize;
                else
                    surfaceY=16;
                break;

            case 111: {
                int[] pos ={21,19,18,17,17,16,16,16,7,5,4,3,3,2,2,2,2,2,2,3,3,4,5,7,16,16,16,17,17,18,19,21};
                surfaceY=pos[xOffset];
                break;
            }

            case 113: {
                int[] pos ={21,19,18,17,17,16,16,16,16,16,16,17,17,18,19,21,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5};
                surfaceY=pos[xOffset];
                break;
            }

            case 114: {
                int[] pos ={5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,3,2,1,1,0,0,0,0,0,0,1,1,2,3,5};
                surfaceY=pos[xOffset];
                break;
            }

            case 126:
                if (xOffset<6)
                    surfaceY=tileSize;
                else
                    surfaceY=12;
                break;

            case 127:
                surfaceY=0;
                break;

            default: 
                // Any id without a case is solid from its top edge.
                surfaceY =0;
                break;  
        }  
        // Adds the tile's row to give the world y of the surface.
        surfaceY=surfaceY+row*tileSize;        
        return surfaceY;  
    }

    /**
     * Lifts the rider by the whole-pixel depth the front wheel is below its ground; a wheel above
     * the ground is left where it is.
     */
    private void clampToGround(){
        int groundY = getGroundY( FixedPoint.toInt(riderX) + rider.getFrontWheelOffsetX());
        int wheelY  = FixedPoint.toInt(riderY) + rider.getFrontWheelOffsetY();
        if (wheelY > groundY) {
            riderY -= FixedPoint.make(1, wheelY - groundY, 0);
        }
    }

    /**
     * Lifts the rider by the whole-pixel depth the front wheel is below its ground, the same test
     * and correction as clampToGround.
     */
    private void snapToGround(){
        int groundY = getGroundY(FixedPoint.toInt(riderX) + rider.getFrontWheelOffsetX());
        int wheelY  = FixedPoint.toInt(riderY) + rider.getFrontWheelOffsetY();
        if (wheelY > groundY) {
            riderY -= FixedPoint.make(1, wheelY - groundY, 0);
        }
    }

    /**
     * Advances one frame: crash recovery, key actions, slope faults and throttle drift, wall and
     * ramp scans along the path, the move, gravity, wheel settling and the front-wheel landing
     * fault, in that order.
     */
    private void updateGame() {

        int rx, ry;
        // Bounce values are cleared each frame; only the settling step at the end sets them again.
        rider.bikeBounce = 0;
        rider.frontWheelBounce = 0;

        // Only playing, crashed and landed (1 to 3) run physics; fades, tutorial, pause and the
        // end states freeze the scene.
        if (state >= stateLevelDone) {
            return;
        }

        // Passing 8 px beyond the right map edge finishes the level.
        if (FixedPoint.toInt(riderX) > pixelWidth + 8) {
            state = stateLevelDone;
            fadeFrame = 0;
            return;
        }

        // A crashed rider gets no input: speed decays and the body settles until the restart delay
        // ends.
        if (rider.isCrashed()) {

            rider.throttle = 0;

            // Speed moves 50000 toward zero per frame and snaps to 0 below that: 120000 becomes
            // 70000, then 20000, which snaps to 0 in the same frame.
            if (speedX > 0) {
                speedX -= 50000;
            } else {
                speedX += 50000;
            }
            if (Math.abs(speedX) < 50000) {
                speedX = 0;
            }

            // The bike's centre bottom is pushed up onto the ground if below it, or lowered by 2
            // px (1 px when within 2) per frame.
            rx = FixedPoint.toInt(riderX) + BikeRider.BIKE_W / 2;
            ry = FixedPoint.toInt(riderY) + BikeRider.BIKE_H;
            int groundDiff = getGroundY(rx) - ry;
            if (groundDiff != 0) {
                if (groundDiff < 0) {
                    riderY = FixedPoint.make(1, getGroundY(rx) - BikeRider.BIKE_H, 0);
                } else if (groundDiff > 2) {
                    riderY += FixedPoint.make(1, 2, 0);
                } else {
                    riderY += FixedPoint.make(1, 1, 0);
                }
            }

            // After 2500 ms each fault below the fourth respawns with one more fault counted. On
            // the fourth, tutorial levels clear the count, so a later frame respawns; main levels
            // end the loop once 5000 ms have passed, and run() then reports a loss.
            if (System.currentTimeMillis() - rider.crashTime > pauseDelayMs) {
                if (retryCount < 4) {
                    retryCount++;
                    resetLevel();
                } else {
                    if (level < 4) {
                        retryCount = 0;  // tutorial levels: never locked out
                    } else if (System.currentTimeMillis() - rider.crashTime > 5000) {
                        running = false;
                    }
                }
            }
            return;
        }

        // Pose goes back to 0 each frame, keeping the lean; the lean keys below set pose 1 or 2
        // again.
        rider.setPose(rider.leanLevel, (byte) 0);

        // Keys act only while playing, so a landed rider ignores them.
        if (keyHeld && state == statePlaying) {
            switch (lastAction) {

                case UP:
                    // Throttle works only with the front wheel on the ground; the sound plays once
                    // per key press through tipPending.
                    if (isFrontWheelDown()) {
                        rider.accelerate(true);
                        if (tipPending) {
                            resources.playSound(GameResources.SOUND_ACCEL);
                            tipPending = false;
                        }
                    }
                    break;

                case LEFT: {
                    // Marking the pump time holds off adjustLean for 175 ms, so the automatic lean
                    // does not undo the player's.
                    lastPumpTime = System.currentTimeMillis();
                        rider.pose = 1;
                        int timePump;
                        if (isFrontWheelDown()) {
                            // Pump repeat delay is 300 ms less the throttle on the ground and a
                            // fixed 150 ms in the air; with throttle 100 a lean step comes every
                            // 200 ms.
                            timePump = 300 - rider.throttle;
                        } else {
                            timePump = 150;
                        }
                        // Once the repeat delay has passed, lean drops by one; pressing back at
                        // lean 0 is the lean-back fault and a crash.
                        if (System.currentTimeMillis() - lastKeyTime > timePump) {
                            if (rider.leanLevel > 0) {
                                rider.leanLevel--;
                                lastKeyTime = System.currentTimeMillis();
                            } else {
                                message = leanBackFaultText;
                                rider.crash((byte) 0, riderX, riderY);
                                resources.playSound(GameResources.SOUND_UGH);
                            }
                        }
                        rider.setPose(rider.leanLevel, rider.pose);
                    break; 
                }

                case RIGHT: {
                    lastPumpTime = System.currentTimeMillis();
                        rider.pose = 2;
                        // Leaning forward needs the repeat delay (300 - throttle * 90 ms), lean
                        // below 10, and the front wheel more than 8 pixels above the ground.
                        if (System.currentTimeMillis() - lastKeyTime > 300 - rider.throttle * 90
                                && rider.leanLevel < 10
                                && FixedPoint.toInt(riderY) + rider.getFrontWheelOffsetY() <
                                getGroundY(FixedPoint.toInt(riderX) + rider.getFrontWheelOffsetX()) - 8) {

                            // Example: throttle 2 gives a 120 ms repeat delay; from throttle 4 up
                            // the delay is negative, so every frame can raise the lean while the
                            // other two conditions hold.
                            rider.leanLevel++;
                            lastKeyTime = System.currentTimeMillis();
                            lastPumpTime = System.currentTimeMillis();
                        }
                        rider.setPose(rider.leanLevel, rider.pose);
                    break;
                }

                case DOWN:
                    if (isFrontWheelDown()) {
                        rider.brake(true);
                        if (tipPending) {
                            resources.playSound(GameResources.SOUND_BRAKE);
                            tipPending = false;
                        }
                    }
                    break;

                // Clears keyHeld, so the centre key acts only for the frame it was pressed.
                case FIRE:
                    keyHeld = false;
                    break;
                default:
                    break;
            }
        }

        byte groundedRear;

        if (isBackWheelOnGround()) {
            groundedRear = 1;
        } else {
            groundedRear = 0;
        }

        // Everything in this block needs the front wheel on or below its ground.
        if (isFrontWheelDown()) {

           int slopeFront = getSurfaceSlope( FixedPoint.toInt(riderX) + rider.getFrontWheelOffsetX());
           int slopeRear = getSurfaceSlope( FixedPoint.toInt(riderX) + rider.getRearWheelOffsetX());

            // A positive slope class under the front wheel triggers the automatic lean correction.
            if (slopeFront > 0) {
                adjustLean(true);
            }

            // Slope faults are judged only with the rear wheel within 8 px of its ground.
            boolean nearSurface = Math.abs(FixedPoint.toInt(riderY) + rider.getRearWheelOffsetY() 
                    - getGroundY(FixedPoint.toInt(riderX) + rider.getRearWheelOffsetX())) <= 8;

            if (nearSurface) {
                if (slopeFront == -3) {
                    slopeStreak++;
                    rider.accelerate(true);
                    // Throttle rises by one per frame on this slope while below MAX_THROTTLE - 1.
                    if (rider.throttle + 1 < BikeRider.MAX_THROTTLE) rider.throttle++;
                    // Holding right (lean forward) on a 45° upward slope resets the streak,
                    // anything else is a fault and a crash.
                    if (keyHeld && lastAction == RIGHT) {
                        slopeStreak = 0;
                    } else {
                        message = upwardSlopeText;
                        resources.playSound(GameResources.SOUND_UGH);
                        rider.crash((byte) 0, riderX, riderY);
                    }
                } else if (slopeFront == 3 && slopeRear == 3) {
                    slopeStreak++;
                    // Only holding left (lean back) avoids the downward slope fault, and only when
                    // both wheels report slope class 3.
                    if (keyHeld && lastAction == LEFT) {
                        slopeStreak = 0;
                    } else {
                        message = downwardSlopeText;
                        resources.playSound(GameResources.SOUND_UGH);
                        rider.crash((byte) 1, riderX, riderY);
                    }
                } else {
                    slopeStreak = 0;
                }
            } else {
                slopeStreak = 0;
            }

            // Flat ground lets throttle drift back to zero, six steps per frame once it is -20 or
            // lower; on slopes the slope classes accumulate and every 3 units give one throttle
            // step.
            int slopeSum = slopeFront + slopeRear;
            if (slopeSum == 0) {
                if (rider.throttle != 0) {
                    if (rider.throttle < 0) {
                        if (rider.throttle <= -20) {
                            rider.accelerate(false);
                            rider.accelerate(false); rider.accelerate(false);
                            rider.accelerate(false); rider.accelerate(false);
                            rider.accelerate(false);
                        } else {
                            rider.accelerate(false);
                        }
                    } else {
                        rider.brake(false);
                    }
                }
            } else {
                // Example: both wheels on class -2 ground add -4; the counter reaches -4, one
                // brake step follows, and it goes back to -1.
                balanceCounter += slopeSum;
                if (balanceCounter >= 3) {
                    rider.accelerate(false);
                    balanceCounter -= 3;
                } else if (balanceCounter <= -3) {
                    rider.brake(false);
                    // Above throttle 50 a downhill slope brakes five times per step to stop
                    // runaway speed.
                    if (rider.throttle > 50) {
                        rider.brake(false); rider.brake(false);
                        rider.brake(false); rider.brake(false);
                    }
                    balanceCounter += 3;
                }
            }

            // A held accelerate key from a standstill with leanLevel at most 3 gives a strong push
            // of throttle * 100000; otherwise speed follows throttle at a twentieth of that.
            if (keyHeld && lastAction == UP && speedX == 0 && rider.leanLevel <= 3) {
                // From a standstill, throttle 3 gives 300000 rather than 15000.
                speedX = rider.throttle * 100000;
            } else {
                speedX = rider.throttle * 5000;
            }

            // Each grounded frame records the safe position that respawn and the landing test
            // read.
            safeRiderY = riderY;
            lastSafeX  = riderX;

        } else {
            groundedRear = 0;
        }

        // Cleared by a wall found in either scan below; a wall cancels the move.
        boolean pathClear = true;

        // Stop at walls in front of the rear wheel.
        int rearEdgeX= FixedPoint.toInt(riderX) + rider.getRearWheelRightX();
        // The scan covers the pixels the rear wheel's edge would cross this frame; with zero or
        // negative speed the loop does not run.
        int movedRearEdgeX= FixedPoint.toInt(riderX + speedX) + rider.getRearWheelRightX();
        for (int x= rearEdgeX+1; x<= movedRearEdgeX; x++) {
            int terrainY= getGroundY(x);
            // A wall is terrain more than 10 px above the rear wheel that also steps up more than
            // 8 px from the previous pixel. The rider is then placed with the rear wheel edge at x
            // - 1, so rear edge 100, speed 4 and a wall at 102 stop the edge at 101.
            if (terrainY < FixedPoint.toInt(riderY) + rider.getRearWheelOffsetY() - 10
                    && terrainY < getGroundY(x-1) - 8)
            {
                riderX = FixedPoint.make(1, x-1 -rider.getRearWheelRightX(), 0);
                pathClear = false;
            }
        }

        // Row of the tile just below the front wheel before the move, used to find ramp lips.
        int tileRowBelow = (FixedPoint.toInt(riderY) + rider.getFrontWheelOffsetY()) / tileSize;

        if (pathClear ) {

            int frontEdgeX= FixedPoint.toInt(riderX) + rider.getFrontWheelRightX();
            int movedFrontEdgeX= FixedPoint.toInt(riderX + speedX) + rider.getFrontWheelRightX();
            for (int x= frontEdgeX+1; x<= movedFrontEdgeX; x++) {
                int terrainY= getGroundY(x);

                // A pixel no more than 8 px above the front wheel, or not a step up of 6 px or
                // more, is passable and may launch the bike; otherwise it is checked as a wall.
                if (terrainY > FixedPoint.toInt(riderY) + rider.getFrontWheelOffsetY() - 8
                        || terrainY > getGroundY(x-1) - 6) {

                    // The lip tile column comes from the front wheel before the move, not from the
                    // scanned x.
                    int tileCol= (FixedPoint.toInt(riderX) + rider.getFrontWheelOffsetX()) / tileSize;

                    while (tileCol >= mapWidth) {
                        tileCol--;
                    }
                    
                    // A wheel below the map bottom or above row 0 has no tile under it, so no lip.
                    int t=0;
                    if (tileRowBelow >= 0 && tileRowBelow < mapHeight) {
                        t=tileMap[tileRowBelow][tileCol];
                    }
                    if (t < 0) {
                        t+=256;
                    }
                    
                    // Ramp lips launch the bike upwards.
                    switch (t) {
                        case 13:
                        case 14:
                        case 15:
                        case 18:
                        case 33:
                        case 34:
                        case 35:
                        case 38:
                        case 69:
                        case 70:
                        case 83:
                        case 84:
                        case 90:
                        case 91:
                            // A launch needs the scan to cross pixel 29 of the tile exactly, so it
                            // fires at most once per tile per frame.
                            if (x % tileSize == 29) {
                                // Launch speed is taken from the horizontal speed: for speedX
                                // 150000 the vertical speed becomes -(150000 / 10 * 2) = -30000,
                                // upward because y grows downward.
                                jumpVelocity = -speedX / 10 * 2;
                                landingFlag = 0;
                            }
                            break;

                        case 19:
                        case 20:
                        case 39:
                        case 40:
                        case 48:
                        case 56:
                        case 66:
                        case 87:
                        case 94:
                            if (x % tileSize == 29) {
                                // Steeper ramps take three tenths: speedX 150000 gives -45000.
                                jumpVelocity = -speedX / 10 * 3;
                                landingFlag = 0;
                            }
                            break;

                        case 21:
                        case 22:
                        case 41:
                        case 62:
                            if (x % tileSize == 13) {
                                jumpVelocity = -speedX / 10 * 2;
                                landingFlag = 0;
                            }
                            break;

                        case 32:
                        case 42:
                            if (x % tileSize == 19) {
                                jumpVelocity = -speedX / 10 * 2;
                                landingFlag = 0;
                            }
                            break;

                        case 59:
                            if (x % tileSize == 14) {
                                jumpVelocity = -speedX / 10 * 3;
                                landingFlag = 0;
                            }
                            break;

                        case 75:
                        case 76:
                        case 77:
                        case 78:
                            if (x % tileSize == 29) {
                                // Gentle ramps take a fifteenth: speedX 150000 gives -10000.
                                jumpVelocity = -speedX / 15;
                                landingFlag = 0;
                            }
                            break;

                        default:
                            break;
                    }
                } else if (terrainY < FixedPoint.toInt(riderY) + rider.getRearWheelOffsetY() - 9
                        && terrainY < getGroundY(x-1) - 8) {
                    // A high step that is not a lip counts as a wall for the front wheel.
                    pathClear = false;
                }
            }
        }

        // Column under the front wheel before the move.
        int tileCol= (FixedPoint.toInt(riderX) + rider.getFrontWheelOffsetX()) / tileSize;

        // With no wall hit the bike advances by its speed; a wall hit instead kills both the speed
        // and the throttle.
        if (pathClear) {
            riderX += speedX;
        } else {
            speedX = 0;
            rider.throttle=0;
        }

        int savedTileCol = (FixedPoint.toInt(riderX) + rider.getFrontWheelOffsetX()) / tileSize;
        int tileAboveMid= (FixedPoint.toInt(riderY) + rider.getFrontWheelOffsetY()) / 32;

        if (tileCol != savedTileCol && tileAboveMid > 0) {
            if (tileMap[tileAboveMid - 1][savedTileCol] == 0) {
                tileAboveMid++;
            }
        }

        // Vertical speed is applied after the horizontal move, then the front wheel is pushed out
        // of the ground.
        riderY += jumpVelocity;
        clampToGround();

        // climbedSlope is set when the ground under the front wheel is lower on screen (larger y)
        // than under the rear, finalTilt when it is higher, and bumpDrop when the front wheel sits
        // exactly on its ground.
        boolean climbedSlope = false;
        boolean finalTilt = false;
        int bumpDrop = 0;
        int rearWheelX = FixedPoint.toInt(riderX) + rider.getRearWheelOffsetX();
        int frontWheelY = FixedPoint.toInt(riderY) + rider.getFrontWheelOffsetY();

        int lean = rider.leanLevel;
        int bestAngleScore = 999;
        surfaceFront= getGroundY( FixedPoint.toInt(riderX) + rider.getFrontWheelOffsetX());
        surfaceRear = getGroundY( FixedPoint.toInt(riderX) + rider.getRearWheelOffsetX());
        bikeFrontY = FixedPoint.toInt(riderY) + rider.getFrontWheelOffsetY();
        bikeRearY = FixedPoint.toInt(riderY) + rider.getRearWheelOffsetY();

        if (surfaceFront == bikeFrontY) bumpDrop = 1;

        if (surfaceFront > surfaceRear) climbedSlope = true;
        else if (surfaceFront < surfaceRear) finalTilt = true;

        long startY = riderY;

        if (isFrontWheelDown() || isBackWheelOnGround()) {

            // With both wheels at or above their ground, the lean is adjusted only if the front
            // wheel rests exactly on it.
            if (bikeFrontY <= surfaceFront && bikeRearY <= surfaceRear && landingFlag != -1) {

                if (bumpDrop != 0) {
                    adjustLean(finalTilt);
                    safeRiderY = riderY;
                }

            } else if (surfaceFront == surfaceRear ) {
                // Level ground under both wheels: the lean is set to 5 and the bike is pushed up
                // onto the ground.
                rider.setPose((byte) 5, rider.pose);
                snapToGround();
                safeRiderY = riderY;

            } else {

                // With the front ground lower and the rear wheel more than 4 px below its ground,
                // leans 0 to 5 are tried from the same start y; the one leaving the smallest rear
                // gap of at least -2 wins.
                if (climbedSlope && bikeRearY > surfaceRear + 4) {
                    for (int i = 0; i <= 10; i++) {
                        if (!(surfaceFront > surfaceRear && i > 5) &&
                            !(surfaceFront < surfaceRear && i < 5)) {
                            riderY = startY;
                            rider.setPose((byte) i, rider.pose);
                            clampToGround();
                            if (finalTilt) {
                                surfaceFront = getGroundY(FixedPoint.toInt(riderX) + rider.getFrontWheelOffsetX());
                                surfaceRear = getGroundY(FixedPoint.toInt(riderX) + rider.getRearWheelOffsetX());
                            }
                            int gap = surfaceRear - (FixedPoint.toInt(riderY) + rider.getRearWheelOffsetY());
                            // Example: gaps 6, 3, -1 and -4 for leans 0 to 3 choose lean 2, since
                            // -4 is below the -2 limit.
                            if (gap >= -2 && gap < bestAngleScore) {
                                bestAngleScore = gap;
                                lean = i;
                            }
                        }
                    }

                    surfaceFront = getGroundY(FixedPoint.toInt(riderX) + rider.getFrontWheelOffsetX());
                    riderY = startY;
                    // The trials move riderY, so it is restored before the chosen lean is applied
                    // and the bike pushed onto the ground.
                    rider.setPose((byte) lean, rider.pose);
                    snapToGround();

                } else {
                    adjustLean(finalTilt);
                }
            }
        }

        // The rider is airborne unless the front wheel sits exactly on its ground.
        ry = FixedPoint.toInt(riderY) + rider.getFrontWheelOffsetY();
        int airborneCheck = getGroundY( FixedPoint.toInt(riderX) + rider.getFrontWheelOffsetX());

        if (ry != airborneCheck) {
            if (FixedPoint.toInt(riderX) < minX) {
                minX = FixedPoint.toInt(riderX);
            }
            // Gravity is added twice per airborne frame; landing does not clear jumpVelocity here,
            // so clampToGround keeps absorbing it.
            jumpVelocity += 2 * gravity ;
            // Falling more than 7 tiles below the map respawns without counting a fault, because
            // resetLevel keeps retryCount.
            if (FixedPoint.toInt(riderY) > (mapHeight + 7) * 32) {
                resetLevel();
                return;
            }
        } else {
            crashing = false;
        }

        boolean rearInAir = !isRearWheelBelow()
                && getGroundY( FixedPoint.toInt(riderX) + rider.getRearWheelOffsetX()) - FixedPoint.toInt(riderY) + rider.getRearWheelOffsetY() >= 3;

        // If rearInAir holds or the rider is at most 16 px below the last grounded height, this
        // frame ends in the settling code; otherwise the drop is scored as a front-wheel landing
        // below.
        if (rearInAir || FixedPoint.toInt(riderY) - FixedPoint.toInt(safeRiderY) <= 16) {
            // A rear wheel more than 8 px inside the ground is pushed out and the lean re-chosen.
            if (getGroundY( FixedPoint.toInt(riderX) + rider.getRearWheelOffsetX()) - FixedPoint.toInt(riderY) - rider.getRearWheelOffsetY() < -8) {
                clampToGround();
                chooseAngle();
            }
            // Resetting the pump time lets adjustLean act at once on a positive slope.
            if (isFrontWheelDown() && getSurfaceSlope( FixedPoint.toInt(riderX) + rider.getFrontWheelOffsetX()) > 0) {
                lastPumpTime = 0;
                adjustLean(true);
            }

            int rearDiff;
            surfaceRear = getGroundY( FixedPoint.toInt(riderX) + rider.getRearWheelOffsetX());
            bikeRearY = FixedPoint.toInt(riderY) + rider.getRearWheelOffsetY();
            rearDiff = surfaceRear - bikeRearY;
            // Rear gap of 1..6 pixels: the bike bounces by the gap capped at 5, the front wheel by
            // at most 3.
            if (rearDiff > 0) {
                if (rearDiff <= 6) {
                    if (rearDiff > 5) rearDiff = 5;
                    if (rearDiff <= 3) {
                        rider.bikeBounce = rider.frontWheelBounce = rearDiff;
                    } else {
                        rider.frontWheelBounce = 3;
                        rider.bikeBounce = rearDiff;
                    }
                }
            } else if (rearDiff >= -6) {
                if (rearDiff < -6) rearDiff = -6;
                // Example: a gap of -5 gives a bike bounce of -5 and a front wheel bounce of -2;
                // from -3 to 0 only the bike bounces.
                if (rearDiff >= -3) {
                    rider.bikeBounce = rearDiff;
                } else {
                    rider.frontWheelBounce = rearDiff + 3;
                    rider.bikeBounce = rearDiff;
                }
            } else {
                // A rear wheel deeper than 6 px gets a full lean search instead of a bounce.
                chooseAngle();
            }
            return;
        }

        // The front-wheel landing fault: crash, and the landed state blocks input until respawn.
        message = frontWheelLandText;
        resources.playSound(GameResources.SOUND_UGH);
        rider.crash((byte) 1, riderX, riderY);
        state = stateLanded;
        // Throttle is set to 5 after this crash; crash recovery sets it to 0 on the next frame.
        rider.throttle = 5;
    }

    /**
     * Tries leans 0 to 10 from the same start y and keeps the one leaving the smallest rear-wheel
     * gap of at least -2, then restores y, applies that lean and pushes the front wheel out of the
     * ground. Lean 0 is used when no trial qualifies.
     */
    private void chooseAngle() {
        int lean = 0;
        int bestAngleScore = 999;
        long startY = riderY;
            for (int i = 0; i <= 10; i++) {
                // Front ground lower limits the search to leans 0 to 5, front ground higher to 5
                // to 10; level ground tries all 11.
                if ((surfaceFront > surfaceRear && i > 5) ||
                    (surfaceFront < surfaceRear && i < 5)) continue;
                riderY = startY;
                rider.setPose((byte) i, rider.pose);
                clampToGround();
                int rearScore = FixedPoint.toInt(riderY) + rider.getRearWheelOffsetY();
                surfaceRear= getGroundY( FixedPoint.toInt(riderX) + rider.getRearWheelOffsetX());
                int gap = surfaceRear - rearScore;
                // The rear ground is re-read for each trial, because the pose changes where the
                // rear wheel is.
                if (gap >= -2 && gap < bestAngleScore) {
                    bestAngleScore = gap;
                    lean= i;
                }
            }

            surfaceFront= getGroundY( FixedPoint.toInt(riderX) + rider.getFrontWheelOffsetX());

            // Restoring the start y means only the chosen lean's push from snapToGround remains.
            riderY = startY;
            rider.setPose((byte)lean, rider.pose);
            snapToGround();
    }

        /**
         * Raises the lean by one when the rear wheel hangs above the ground and nothing near
         * behind it is as high; runs at most once per 175 ms. descending makes it refresh both
         * cached surface heights after the trial pose.
         */
        private void adjustLean(boolean descending){
        int leanCheck = rider.leanLevel;
        int topScore = FixedPoint.toInt(riderY) + rider.getRearWheelOffsetY();
        // The 175 ms gate counts from the last lean key or the last time this ran, whether or not
        // it changed the lean.
        if (System.currentTimeMillis() - lastPumpTime > 175) {

            boolean freeMove = true;

            // Probes the ground 1 to 10 px behind the rear wheel; any point at or above the rear
            // wheel's y blocks the change.
            for (int i = 10 ; i > 0; i--) {
                if (getGroundY( FixedPoint.toInt(riderX) + rider.getRearWheelOffsetX() - i) - topScore <= 0) {
                    freeMove = false;
                }
            }

            // The lean is tried one step higher only below 10 and only while the rear wheel is
            // above its ground.
            if (rider.leanLevel < 10 && surfaceRear - topScore > 0 && freeMove) {

                rider.setPose((byte) (rider.leanLevel + 1), rider.pose);
                clampToGround();

                if (descending) {
                    surfaceFront = getGroundY( FixedPoint.toInt(riderX) + rider.getFrontWheelOffsetX());
                    surfaceRear = getGroundY( FixedPoint.toInt(riderX) + rider.getRearWheelOffsetX());
                }

                int gap = surfaceRear - (FixedPoint.toInt(riderY) + rider.getRearWheelOffsetY());
                // The trial is kept only if the rear gap is at least -2; otherwise the pose goes
                // back to the lean held at entry.
                if (gap >= -2) leanCheck++;
                rider.setPose((byte)leanCheck, rider.pose);
                clampToGround();
            }

            surfaceFront= getGroundY( FixedPoint.toInt(riderX) + rider.getFrontWheelOffsetX());

            // Restarts the 175 ms gate.
            lastPumpTime = System.currentTimeMillis();
        }
    }

    /**
     * True when the front wheel is at or below its ground.
     */
    public boolean isFrontWheelDown(){
        return FixedPoint.toInt(riderY) + rider.getFrontWheelOffsetY() >= getGroundY( FixedPoint.toInt(riderX) + rider.getFrontWheelOffsetX());
    }

    /**
     * True only when the rear wheel is exactly at ground height; one pixel above or below is
     * false.
     */
    public boolean isBackWheelOnGround(){
        return FixedPoint.toInt(riderY) + rider.getRearWheelOffsetY() == getGroundY( FixedPoint.toInt(riderX) + rider.getRearWheelOffsetX());
    }

    /**
     * True when the rear wheel is at or below its ground.
     */
    public boolean isRearWheelBelow(){
        return FixedPoint.toInt(riderY) + rider.getRearWheelOffsetY() >= getGroundY( FixedPoint.toInt(riderX) + rider.getRearWheelOffsetX());
    }

    /**
     * Returns the slope class of the ground at the given x: negative for
     * rising ground, positive for falling ground, 0 for flat or empty columns.
     */
    public int getSurfaceSlope(int x) {

        // Uses the same column clamp and top-down scan as getGroundY, so the classified tile is
        // the one that gives the surface there.
        int tileCol= x / tileSize;

        int xOffset= x % tileSize;

        int  row;

        while (tileCol>=mapWidth) {
            tileCol--;
        }

        // An empty column reports flat.
        for (row=0;row<mapHeight && tileMap[row][tileCol] == 0;row++) { }
        if (row==mapHeight)
        {
            return 0;
        }

        int tile=tileMap[row][tileCol];
        if (tile<0)
        {
            tile+=256;
        }

        // Classes: 3 for a 45° fall, 2 for half-gradient ground, 1 for gentle; negative values
        // rise. updateGame faults -3 and 3, sums front and rear for throttle drift, and corrects
        // the lean on positive classes.
        switch (tile) {

            case 10:
                if ( xOffset<12) return -2;
                if ( xOffset>16) return 2;
                break;
                
            case 11:
                // Tile 11 falls through: offsets 9 to 12 end at 0 and 13 to 22 give -2 from the
                // later cases.
                if ( xOffset<9) return 2;
                if ( xOffset>22) return -2;
                // falls through
            case 15:
            case 35:  
                if ( xOffset >12 && xOffset<23) return -2;
                // falls through
            case 18:
            case 38:
            case 58:      
                if ( xOffset>16) return -2;
                break;

            case 13:
            case 14:
            case 33:
            case 34:
            case 69:
            case 70:
            case 83:
            case 84:
            case 90:
            case 91:
                return -2;

            case 16:
            case 17:
            case 36:
            case 37:
            case 71:
            case 85:
            case 86:
            case 92:
            case 93:
                return 2;

            case 19:
            case 39:
            case 48:
            case 56:
            case 66:
            case 87:
            case 94:
                // Full 45° rises, matching the getGroundY cases that drop one pixel per pixel.
                return -3;

            case 20:
            case 40:
                // The flat patch at offsets 11 to 18 reports 0.
                if (xOffset >= 11 && xOffset <= 18) break;
                return -3;

            case 21:
            case 41:
                if (xOffset<16) return 3;
                break;

            case 22:
            case 42:
            case 62:
                if ( xOffset<16) return -2;
                return 2;

            case 23:
            case 43:
            case 60:
                if (xOffset<16) return 3;
                break;

            case 24:
            case 25:
            case 44:
            case 45:
            case 49:
            case 57:
            case 67:
            case 88:
            case 95:
                return 3;

            case 26:
            case 46:
            case 61:
            case 68:   
                if ( xOffset>16) return 3;
                break;

            case 32:
                if ( xOffset<12) return -2;
                if ( xOffset>22) return 2;
                break;

            case 50:
                if ( xOffset<16) return 2;
                break;

            case 51: 
                if ( xOffset>16) return -2;
                break;

            case 59: 
                if ( xOffset<16) return -2;
                break;

            case 75:
            case 76:
            case 77:
            case 78:
                // Gentle rises report -1 and gentle falls (80 to 82) 1; tile 79 has no case and
                // counts as flat.
                return -1;

            case 80:
            case 81:
            case 82:
                return 1;

            default:
                break;
        }
        return 0;
    }

    /**
     * Draws text wrapped to the given width; "#n" forces a line break.
     */
    private void drawWrappedText(Graphics g, String text, int x, int y, int maxX, int maxY) {
        // Lines are spaced by the big font height plus 5 px.
        int lineCount = 0;
        int lastIndex = 0;
        int breakIndex = 0;
        int lastblank = -1;
        int lineHeight = resources.bigFont.getHeight() + 5;
        boolean validData = false;
        boolean newLine = false;

        g.setFont(resources.bigFont);
        g.setColor(255, 255, 255);
        try {
            for (int index = 0; index < text.length(); index++) {
                char ch = text.charAt(index);
                // '#' followed by 'n' breaks the line at the '#'; any other character after '#' is
                // skipped and nothing is drawn for the pair.
                if (ch == '#') {
                    index++;
                    switch (text.charAt(index)) {
                        case 'n':
                            breakIndex = index - 1;
                            newLine = true;
                            validData = true;
                            break;
                        default:
                            break;
                    }
                } else {
                    if (ch == ' ') {
                        breakIndex = index;
                    }
                    // A line is emitted once the text since lastIndex is wider than maxX - 20, cut
                    // at the last space seen.
                    if (resources.bigFont.substringWidth(text, lastIndex, index - lastIndex) > maxX - 20) {
                        validData = true;
                    }
                }
                if (validData) {
                    // Example: "ab#ncd" draws "ab" at the '#', moves lastIndex past both marker
                    // characters and leaves "cd" for the final draw below.
                    TextDrawer.drawText(g, resources.bigFont, text.substring(lastIndex, breakIndex), x, y + lineCount * lineHeight, 0, false);
                    lineCount++;
                    // Starting after the break skips the space, or the '#' plus the extra step for
                    // the 'n'.
                    lastIndex = breakIndex + 1;
                    if (newLine) {
                        lastIndex++;
                    }
                    // The default break point moves to the next character, so a line with no space
                    // is cut there.
                    breakIndex = index + 1;
                    newLine = false;
                    validData = false;
                }
            }
        } catch (Exception exception1) {
        }
        // Any text left after the last break, including after an exception ends the scan, is drawn
        // as the final line.
        if (lastIndex != text.length()) 
        {
            TextDrawer.drawText(g, resources.bigFont, text.substring(lastIndex, text.length()), x, y + lineCount * lineHeight, 0, false);
        }
    }

    /**
     * Drops references to the level data and images once the loop has ended.
     */
    private void releaseResources(){
        tileMap=null;
        tileImage=null;
        cachedBackground=null;
        message=null;
        checkpoints=null;
    }

    /**
     * Handles a key-press event.
     * Unpauses the game if currently in {@link #statePaused}. Sets up
     * {@link #lastAction} and {@link #keyHeld} based on the key code,
     * and records timing information in {@link #lastKeyTime} and
     * {@link #previousKeyTime}. Presses are ignored while a key is held.
     */
    public void keyPressed(int key) {

        // Any key ends a pause and restores the saved state.
        if (state ==statePaused) {
            state = previousState;
        }
        // Any press re-arms the one-time accelerate or brake sound.
        tipPending=true;

        int action=getGameAction(key);

        // Only one key is tracked: presses while another is held are ignored, although they still
        // unpause and re-arm the sound.
        if (keyHeld) return;
        
        prevAction = lastAction;
        inputPending = false;
        lastAction = 0;

        previousKeyTime = lastKeyTime;
        lastKeyTime = System.currentTimeMillis();

        // Key code -6 ends the game loop in every state.
        if (key==-6) {
            running = false;
            return;
        }
        // The right soft key is marked held in every state, which lets paint highlight Next or Ok
        // on the completion and tutorial screens.
        if (key==KEY_SOFTKEY2) {
            lastAction = KEY_SOFTKEY2;
            keyHeld =true;
        }

        if (state == statePlaying) {
            // Digit keys are matched first and set the action without the combo rule; only keys
            // that reach the game-action mapping can build a combo.
            switch (key) {
                case KEY_SOFTKEY2: 
                        lastAction=KEY_SOFTKEY2;
                        keyHeld =true;
                    break;

                case -6: 
                    resetLevel();
                    lastAction = -6;
                    break;

                case KEY_NUM2:
                    lastAction = UP;
                    keyHeld =true;
                    break;

                case KEY_NUM4:
                    lastAction = LEFT;
                    keyHeld =true;
                    break;

                case KEY_NUM5: 
                    lastAction = FIRE;
                    keyHeld =true;
                    break;

                case KEY_NUM6: 
                    lastAction = RIGHT;
                    keyHeld =true;
                    break;

                case KEY_NUM8: 
                    lastAction = DOWN;
                    keyHeld =true;
                    break;

                default:
                    switch (action) {
                        case UP: 
                            lastAction = UP;
                            keyHeld =true;
                            break;

                        case LEFT: 
                            lastAction = LEFT;
                            keyHeld =true;

                            // The combo needs alternate presses under 500 ms apart: right after
                            // left raises 0, 2 or 4 by one, left after right raises 1 or 3, and 5
                            // returns to 4. The sequence left, right, left, right, left reaches 4;
                            // each further right-left pair reaches 4 again.
                            if (prevAction == RIGHT && lastKeyTime - previousKeyTime < 500) {
                                if (comboCount == 1 || comboCount == 3 || comboCount == 5) {
                                    if (comboCount > 4)
                                        comboCount = 4;
                                    else
                                        comboCount++;
                                }
                                // At 4 the speed jumps to 150000 and the rider leans back one
                                // step; updateGame recomputes speed from throttle on the next
                                // grounded frame.
                                if (comboCount == 4) {
                                    speedX = 150000;
                                    if (rider.leanLevel > 0) {
                                        rider.setPose((byte) (rider.leanLevel - 1), rider.pose);
                                    }
                                }
                                break;
                            } else {
                                comboCount = 0;
                                break;
                            }

                        case RIGHT: 
                            lastAction = RIGHT;
                            keyHeld =true;

                            if ( prevAction == LEFT && lastKeyTime - previousKeyTime < 500) {
                                if (comboCount == 0 || comboCount == 2 || comboCount == 4) {
                                    comboCount++;
                                }
                            } else {
                                comboCount = 0;
                            }
                            break;

                        case DOWN: 
                            lastAction = DOWN;
                            keyHeld =true;
                            break;

                        case FIRE: 
                            lastAction = FIRE;
                            keyHeld =true;
                            break;

                        case GAME_A:
                            lastAction =UP;
                            keyHeld =true;
                            break;

                        default:
                            break;
                    }
                    break;
            }

         }

    }

    /**
     * Handles a key-release event. Releases the held key and, on the right
     * soft key, advances the level-complete or tutorial screens.
     */
    public void keyReleased(int key) {

        // Releasing any key clears the held state, even if it is not the key that set it.
        keyHeld =false;

        // Screens advance on release of the right soft key, after paint has shown the highlight
        // while it was held.
        if (key==KEY_SOFTKEY2)
        {
            switch (state)
            {
                case stateLevelDone:
                // Finishing tutorial level 3 ends the loop, and run() returns to the menu since
                // level is below 4; other levels advance and start the darkening fade that loads
                // the next one.
                if (level==3)
                {
                    running = false;
                }else{
                    level++;
                    state = stateFadeIn;     
                }
                    break;

                case stateTutorial:
                // The last page starts play; earlier pages step forward.
                if (tutorialPage + 1 == tutorialTexts[level].length) 
                {
                    state = statePlaying;
                } 
                else {
                    tutorialPage++;
                }
                    break;

                default:
                    break;
            }

        }
    }

    /**
     * Called by the system when the canvas becomes visible. Does nothing.
     */
    public void showNotify() {

    }

    /**
     * Called by the system when the canvas is hidden or the app is paused.
     * Sets {@link #previousState} so the player is returned to the correct
     * sub-state after un-pausing, then switches to {@link #statePaused}.
     */
    public void hideNotify() {

        // A second hide while paused keeps the saved state instead of saving the paused state.
        if (state != statePaused) {
            previousState = state;
        }
        state = statePaused;
    }

    /**
     * Creates and starts the game-loop {@link Thread}.
     */
    public void startThread() {

        // The thread runs this canvas's run(); the constructor calls this once, after loading.
        gameThread= new Thread(this);
        gameThread.start();
    }

    /**
     * Main game loop — called by {@link #startThread()}.
     * Runs at an 83 ms target frame period. Each iteration calls
     * {@link #updateGame()} then repaints, and sleeps the remainder of the
     * frame budget. On exit it releases the level data, saves progress and
     * hands control back through the resources.
     */
    public void run() {
            // Both flags are set on the game thread; keyPressed, updateGame, paint and keyReleased
            // clear running to stop.
            running= true;
            active=true;
            
            int TARGET_FRAME_MS= 83;
            frameCount= 0;
            totalFrameTime = 0;
            long frameStart = System.currentTimeMillis();
        
            // Each pass does one update and a synchronous repaint; serviceRepaints waits for
            // paint, so state changes made in paint are seen by the next update.
            while (running) {
                frameStart= System.currentTimeMillis();
                // An exception in update or paint is swallowed so a single frame cannot stop the
                // loop.
                try {
                    updateGame();
                    repaint();
                    serviceRepaints();
                } catch (Exception ignore) {
                }
                int frameTime = (int) (System.currentTimeMillis() - frameStart);
                totalFrameTime += frameTime;
                frameCount++;
                // Sleeps the rest of the 83 ms budget: 30 ms of work gives a 53 ms sleep; slower
                // frames and a stopped loop do not sleep.
                if (frameTime < TARGET_FRAME_MS && running) {
                    try {
                        Thread.sleep(TARGET_FRAME_MS - frameTime);
                    } catch (Exception ignore) {
                        System.out.println("ex");
                    }
                }
            }
            active=false;
            gameThread=null;
            // Level data is released before control leaves this screen.
            releaseResources();
            // Progress is saved with the level index reached, tutorial levels included.
            new ProgressSaver().saveProgress(level);
        
            // The next screen depends on how the loop ended: tutorial levels return to the menu,
            // finishing every main level wins, and any other exit from a main level, including key
            // code -6, counts as a loss.
            if (level<4)
            {
                resources.midlet.startLevel(GameCanvas.STATE_MENU_INIT);
            } else if (state == stateEnd) 
            {
                resources.midlet.startLevel(GameCanvas.STATE_WIN);
            } 
            else 
            {
                resources.midlet.startLevel(GameCanvas.STATE_LOSE);
            }
        
    }

    /**
     * Sound callback with no action; the state changes are not used.
     */
    public void soundStateChanged(Sound s, int st) {
       
    }
 
}
