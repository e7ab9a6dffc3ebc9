package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite is an animated image.It has a location on the screen and can be animated.
 *
 * The sprite image contains a number of individual images in one image as frames
 */
public class Sprite 
{
	/**
	 * Image containing the frames
	 */
	private Image image;

	/**
	 * The frame width and hight to use for drawing the frames
	 */
	private byte frameWidth, frameHeight;
	
	/**
	 * The current x and y position of the sprite
	 */
	public int offsetX, offsetY;

	/**
	 * Current frame to draw
	 */
	private byte frame;

	/**
	 * Number of game ticks to wait untill changing frames
	 */
	private byte frameDelay;

	/**
	 * Loop area of frames
	 */
	private byte loopStart, loopEnd;

	/**
	 * Flag to indicate if the sprite was loaded ok
	 */
	private boolean loaded;

	/**
	 * Current tick counter, used to decide if it's time to change frame
	 */
	private byte tickCounter;

	/**
	 * Creates a new sprite containing the given frames. The location is set to 0,0
	 */
	public Sprite( String fileName, byte frameWidth, byte frameHeight, byte newFrameDelay )
	{
		// 
		// Set object values
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
		offsetX = 0;
		offsetY = 0;
		frameDelay = newFrameDelay;
		//
		// Load file
		try
		{
			image = Image.createImage( "/trial/res/" + fileName );
			// loaded is set only after a successful load, so a failed sprite silently draws
			// nothing.
			loaded = true;
		}
		catch ( Exception e )
		{
			System.out.println( "error when loading file " + fileName + ": " + e.toString( ));
		}
		//
		// Set to first frame
		frame = 0;
	}

	/**
	 * Draws the current frame and advances the animation
	 */
	public void drawLooping( Graphics dest, int x, int y, boolean looping )
	{
		//
		// Dont draw if it wasn't loaded at init
		if ( loaded == false )
			return;
		//
		// Set clip and draw frame
		dest.setClip( x, y, frameWidth, frameHeight );
		// Frames are stacked vertically in one image. The clip shows one frame while the image
		// shifts up; with frameHeight 16, frame 3 is drawn at y - 48.
		dest.drawImage( image, x, y - frame * frameHeight, 0 );
		//
		// Update current tick count
		if ( (tickCounter++) >= frameDelay )
		{
			// Reset tick counter and move to next frame
			tickCounter = 0;
			// The counter is compared before it increments, so the frame changes once every
			// frameDelay + 1 calls; with delay 2, on the third call. At loopEnd, a non-looping
			// sprite holds its last frame.
			if ( frame != loopEnd )
				frame++;
			else if ( looping == true )
		  	frame = loopStart;
		}
	}

	/**
	 * Draws the sprite using the specified frame
	 */
	public void drawFrame( Graphics dest, int frame, int startX, int startY )
	{
		//
		// Dont draw if it wasn't loaded at init
		if ( loaded == false )
			return;
		//
		// Set clip and draw frame
		dest.setClip( startX, startY, frameWidth, frameHeight );
		// The animation state is not advanced here; the frame parameter hides the field.
		dest.drawImage( image, startX, startY - frame * frameHeight, 0 );
	}


	/**
	 * Sets the specified range of frames to loop 
	 */
	public void setFrameRange( byte start, byte end )
	{
		loopStart = start;
		loopEnd = end;
		// The tick counter is not reset, so the first frame change may come early.
		frame = start;
	}

	/**
	 * Disposes memory allocated for sprite
	 */
	public void dispose( )
	{
		image = null;
	}

	/**
	 * Sets a new delay
	 */
	public void setFrameDelay( byte newDelay )
	{
		frameDelay = newDelay;
	}
}
