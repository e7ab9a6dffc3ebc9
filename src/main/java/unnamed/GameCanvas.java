package unnamed;

import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import trial.Trial;

/**
 * Runs the logo, title, menu and about screens on its own thread. paint() advances the state
 * machine, and run() repaints every frameDelay ms until running is cleared. The final state then
 * decides whether a game scene is shown or the midlet quits.
 */
public class GameCanvas extends FullCanvas implements Runnable
{
	/**
	 * Stores loaded image asset
	 */
	private Image background;
	/**
	 * Reference to midlet
	 */
	private Trial trial;
	/**
	 * Main loop thread
	 */
	private Thread thread;
	/**
	 * Current menu item the player has selected
	 */
	private byte menuIndex;
	/**
	 * Current state of the game
	 */
	private byte state;
	/**
	 * State to enter once the slide transition is done
	 */
	private byte nextState;
	/**
	 * Time the logo screen started showing
	 */
	private long startTime;
	/**
	 * Y offset of the sliding menu
	 */
	private int slideOffset;
	/**
	 * Max level the player has unlocked
	 */
	private byte maxLevel;
	/**
	 * Level currently selected in the menu
	 */
	private byte level;
	/**
	 * Level index the game is started with
	 */
	private byte levelIndex;
	/**
	 * Which of the about screens we are on
	 */
	private byte aboutPage;
	/**
	 * Indicates whether a fullscreen image should actually be shown
	 */
	private boolean showImage;
	/**
	 * Canvas containing the game logic
	 */
	private BikeCanvas scene;
	/**
	 * Milliseconds between frames
	 */
	private int frameDelay;
	/**
	 * Flags to tell the main loop thread to quit or not
	 */
	private boolean running;
	/**
	 * Flags if we have to redraw
	 */
	private boolean dirty;
	/**
	 * Logo screen
	 */
	public static final byte STATE_LOGO = 0;
	/**
	 * Intro in progress
	 */
	public static final byte STATE_TITLE = 1;
	/**
	 * Loading state, slides in the menu
	 */
	public static final byte STATE_LOADING = 2;
	/**
	 * Sliding in the menu 
	 */
	public static final byte STATE_SLIDE_IN = 3;
	/**
	 * Sliding out of the menu
	 */
	public static final byte STATE_SLIDE_OUT = 4;
	/**
	 * Game is in the main menu
	 */
	public static final byte STATE_MENU = 5;
	/**
	 * Showing the about screen
	 */
	public static final byte STATE_ABOUT = 6;
	/**
	 * Loading game
	 */
	public static final byte STATE_START_GAME = 7;
	/**
	 * Exiting the game
	 */
	public static final byte STATE_EXIT = 8;
	/**
	 * Player has won
	 */
	public static final byte STATE_WIN = 9;
	/**
	 * Player has lost
	 */
	public static final byte STATE_LOSE = 10;
	/**
	 * Low memory detected
	 */
	public static final byte STATE_LOW_MEM = 11;
	/**
	 * Helper state for loading MENU resources
	 */
	public static final byte STATE_MENU_INIT = 12;
	/**
	 * Unused states
	 */
	private static final byte STATE_CHOOSE_CHAR = 2;
	/**
	 * These share the values of STATE_LOADING and STATE_SLIDE_IN, so they cannot sit beside them
	 * as labels in one switch.
	 */
	private static final byte STATE_CHALLENGE_SCREEN = 3;

	/**
	 * Credits for the about page
	 */
	private static final String credits[] = 
	{
		"Coding:#n" + "   Sample Soft#n" + "   www.samplesoft.example#n" +
		"Graphics:#n" + "   Jane Doe#n" +
		"#n(c)2004, Example Media"
	};

	/** 
	 * Small text constants
	 */
	private static final String ON_TEXT = "On";
	private static final String OFF_TEXT = "Off";
	private static final String LOADING_TEXT = "Loading...";
	private static final String BACK_TEXT = "Back";
	
	/**
	 * Menu item labels
	 */
	private static final String menuItems[] =
	{
		"New Game", "Tutorial", 
		"Level ", "Sound", 
		"About", "Exit"
	};
	
	/**
	 * Creates a new canvas
	 */
	public GameCanvas( Trial newTrial, byte newState )
	{
		//
		// Set object references
		trial = newTrial; // Reference to our midlet
		menuIndex = 0;
		
		// Set pre game vars		
		state = newState;
		slideOffset = 0;
		// Assume that we want 10 fps
		frameDelay = 100;	
		// A null background makes STATE_LOGO load its own image on the first paint.
		background = null;
	
		//
		// Get settings for the menu
		loadSettings( );
		
		//
		// Get startup time
		startTime = System.currentTimeMillis( );
		// Start dirty so the first frame is drawn.
		dirty = true;
		showImage = true;

		//
		// Startup time is current time (for game loading scenes)
		startTime = System.currentTimeMillis( );	

		// Start loop
		thread = new Thread( this );
		// Started last; Thread.start makes every field set above visible to run().
		thread.start( );	
	}
	

	/**
	 * Draws the canvas
	 */
	public void paint( Graphics backbuffer )
	{		
		GameResources res = GameResources.getInstance( );

		// This runs before the dirty check so the menu image is picked up even on a frame that
		// draws nothing.
		if ( state == STATE_MENU_INIT )
		{
			//
			// Go into the right state
			state = STATE_MENU;
			background = res.menuImage;
		}

		// States that clear dirty (menu, about) stay frozen until a key press or slide sets it
		// again. All other states redraw every frame.
		if ( dirty == false )
		{
			return;
		}
		if ( res != null )
		  res.playPendingSound( );
		//
		// Set clip and background color
		backbuffer.setClip( 0, 0, GameResources.SCREEN_WIDTH, GameResources.SCREEN_HEIGHT );
		//
		// Draw the fullscreen image, clearing the background first in logo mode
		if ( background != null && showImage )
		{
			if ( state == STATE_LOGO )
			{			
				backbuffer.setColor( 0, 0, 0 );
				backbuffer.fillRect( 0, 0, GameResources.SCREEN_WIDTH, GameResources.SCREEN_HEIGHT );
			}
			backbuffer.drawImage( background, GameResources.SCREEN_WIDTH/2, GameResources.SCREEN_HEIGHT/2, Graphics.VCENTER | Graphics.HCENTER );
		}
		DirectUtils.getDirectGraphics( backbuffer );
		//
		// Check what to draw
		switch( state )
		{
			case STATE_LOW_MEM:
				//
				// Clear background
				backbuffer.setColor( 0, 0, 0 );
				backbuffer.fillRect( 0, 0, GameResources.SCREEN_WIDTH, GameResources.SCREEN_HEIGHT );
				//
				// Print text
				backbuffer.setFont( res.smallFont );
				backbuffer.setColor( 255, 255, 255 );
				backbuffer.drawString( "Not Enough mem!", 5, 5, 0 );
				backbuffer.drawString( "Please try to close other", 5, res.smallFont.getHeight( )+5, 0 );
				backbuffer.drawString( "applications and try again", 5, 2*res.smallFont.getHeight( )+5, 0 );		

				break;
			case STATE_LOGO:
{
						//
						// Load image if it isn't already
						if ( background == null )
						{
							try
							{					
								background = Image.createImage( "/trial/res/logo.png" );
							}
							catch ( Exception e )
							{
							}
	
							if ( background == null )
							{
								try
								{
									background = Image.createImage( "/trial/res/aim.jpg" );
								}
								catch ( Exception e )
								{
								}
							}
							// Start timing the logo, or skip it if no image could be loaded
							startTime = System.currentTimeMillis( );
							if( background == null )
								startTime = 0;
						}
						//
						// Draw logo for 1 seconds
						if ( System.currentTimeMillis( ) - startTime > 1000L )
						{
							// Clearing the image lets STATE_TITLE load its own one on the next
							// frame.
							background = null;
							showImage = true;
							state = STATE_TITLE;
						}
				} break;
			case STATE_TITLE:
					{
						// If the load fails, background stays null and the load is retried on
						// every frame.
						if (background == null)
						{
							// Load title
							try
							{					
								background = Image.createImage( "/trial/res/intro.jpg" );
							}
							catch ( Exception e )
							{
								System.out.println( "Cannot load title " + e.toString( ));
							}

							System.out.println( "load " + background );

						}
						else 
						{
							// Else we are already loaded.. check if we should start loading assets
							if ( res.loadProgress == 1 )
							{
								// Hide image
								showImage = false;

								// Progress runs 0 (draw the loading text, step to 1), then 1
								// (start loading assets), then 100 (menu or low-memory screen).
								// Any other value just waits.
								System.out.println( "doinit" );
								res.loadAssets( );
							}
							else if ( res.loadProgress == 100 )
							{
								// Show image again and enter menu
								showImage = true;
								// Reaching 100 without loaded set means the assets did not fit;
								// the low-memory screen quits on any key.
								if ( res.loaded == false )
								{
									state = STATE_LOW_MEM;
								}
								else
								{
									startSlideIn( STATE_MENU );
									background = res.menuImage;
									res.playSound( GameResources.SOUND_INTRO );
								}
							}
							else if ( res.loadProgress < 1 )
							{
								// Draw loading text
								backbuffer.setFont( res.smallFont );
								backbuffer.setColor( 255,255,255 );
								backbuffer.drawString( LOADING_TEXT, GameResources.SCREEN_WIDTH - 5,
									GameResources.SCREEN_HEIGHT - res.smallFont.getHeight() - 5, Graphics.RIGHT | Graphics.TOP );
								//
								// Advance progress
								res.loadProgress += 1;
							}
						}
					} 
					break;
			case STATE_LOADING:
					res.playSound( GameResources.SOUND_BRAKE );
					startSlideIn( STATE_MENU );
					break;
			case STATE_SLIDE_IN:
			case STATE_SLIDE_OUT:
			// During a slide, each item is clipped to a band slideOffset pixels tall from its top,
			// so items reveal or hide top-down.
			case STATE_MENU:
					//
					// Mark as not dirty untill game code makes us dirty (only once the slide is done)
					if ( state == STATE_MENU )
						dirty = false;
					//
					// Draw menu options
					for ( int i = 0; i < menuItems.length; ++i )
					{
						boolean outlined = false;
						Font font;
						if ( i == menuIndex )
						{
							font = res.bigFont;
							outlined = true;
						}
						else
							font = res.smallFont;

						if ( state == STATE_SLIDE_IN || state == STATE_SLIDE_OUT )
						{
							// Rows start at y 75 and step by (i*h*3)/2 with h the small font
							// height; with h = 13, row 1 sits at 94 and row 2 at 114.
							backbuffer.setClip( 0, 75 + i*res.smallFont.getHeight() * 3/ 2,
								GameResources.SCREEN_WIDTH, slideOffset );
						}

						// Indexes 2 and 3 here, in keyPressed and in activateMenuItem all follow
						// the order of menuItems, so reordering it means updating all three.
						if ( i == 2 ) // Level menu item
							TextDrawer.drawText( backbuffer, font, menuItems[i] + " " + level,
								GameResources.SCREEN_WIDTH/2, 75 + i*res.smallFont.getHeight() * 3/ 2,
								Graphics.HCENTER | Graphics.TOP, outlined );
						else if ( i == 3 ) // Sound menu item
						{
							if ( res.soundOn == true )
								TextDrawer.drawText( backbuffer, font, menuItems[i] + " " + ON_TEXT,
									GameResources.SCREEN_WIDTH/2, 75 + i*res.smallFont.getHeight() * 3/ 2,
									Graphics.HCENTER | Graphics.TOP, outlined );
							else
								TextDrawer.drawText( backbuffer, font, menuItems[i] + " " + OFF_TEXT,
									GameResources.SCREEN_WIDTH/2, 75 + i*res.smallFont.getHeight() * 3/ 2,
									Graphics.HCENTER | Graphics.TOP, outlined );

						}
						else // Regular menu item
							TextDrawer.drawText( backbuffer, font, menuItems[i],
								GameResources.SCREEN_WIDTH/2, 75 + i*res.smallFont.getHeight() * 3/ 2,
								Graphics.HCENTER | Graphics.TOP, outlined );


					}

					//
					// update slide
					updateSlide( );
					break;
			case STATE_ABOUT:

					// Inside the credits text, "#n" marks a line break for drawWrappedText.
					drawWrappedText( backbuffer, credits[ aboutPage ], 
						5, 75,
						171,
						203 );

					TextDrawer.drawText( backbuffer, res.smallFont, BACK_TEXT,
						GameResources.SCREEN_WIDTH - 5, GameResources.SCREEN_HEIGHT - res.smallFont.getHeight( ) - 5,
						Graphics.RIGHT | Graphics.TOP, false );

					// The about page is drawn once and then held until a key press.
					dirty = false;
					break;
			case STATE_START_GAME:
					backbuffer.setFont( res.smallFont );
					backbuffer.setColor( 255,255,255 );
					backbuffer.drawString( LOADING_TEXT, GameResources.SCREEN_WIDTH - 5,
						GameResources.SCREEN_HEIGHT - res.smallFont.getHeight( ) - 5, Graphics.RIGHT | Graphics.TOP );
					// Stopping here lets this frame's loading text reach the screen before run()
					// builds the game scene.
					running = false;
					break;
			case STATE_WIN:
					// The fullscreen image is drawn before this switch, so an image loaded here
					// first appears on the next frame.
					if ( background == null )
					{
						try
						{					
							background = Image.createImage( "/trial/res/win.jpg" );
						}
						catch ( Exception e )
						{
							System.out.println( "error: " + e.toString( ));
						}
					}
					break;
			case STATE_LOSE:
					// The null check makes the sound play only on the first frame of this state.
					if ( background == null )
					{
						res.playSound( GameResources.SOUND_AIRHORN );
						background = res.lossImage;
					}
					break;
			case STATE_EXIT:
					//
					// Stop thread
					running = false;
					break;
		}
	}

	/**
	 * Starts sliding the menu in
	 */
	private void startSlideIn( byte startState )
	{
		dirty = true;
		showImage = true;
		state = STATE_SLIDE_IN;
		// The slide hands over to this state when it finishes.
		nextState = startState;
		slideOffset = 0;
	}
	/**
	 * Starts sliding the menu out
	 */
	private void startSlideOut( byte startState )
	{
		dirty = true;
		showImage = true;
		state = STATE_SLIDE_OUT;
		nextState = startState;
		// Slide-out starts fully shown, at one small-font height, and shrinks from there.
		slideOffset = GameResources.getInstance().smallFont.getHeight( );
	}
	/**
	 * Updates the slide transition based on current state
	 */
	private void updateSlide( )
	{
		//
		// Draw slide in
		if ( state == STATE_SLIDE_IN )
		{
			// With a font height of 13, the slide in takes five frames (3, 6, 9, 12, 15), about
			// half a second at 100 ms per frame.
			slideOffset += 3;
			//
			// If we are done, go to the next state
			if ( slideOffset >= GameResources.getInstance().smallFont.getHeight( ) )
			{
				state = nextState;
				dirty = true;
				showImage = true;
			}
		}
		//
		// Draw slide out
		else if ( state == STATE_SLIDE_OUT )
		{
			// Slide-out runs until the offset drops below zero; from 13 that is 10, 7, 4, 1, -2,
			// also five frames.
			slideOffset -= 3;
			//
			// If we are done, go to the next state
			if ( slideOffset < 0 )
			{
				state = nextState;
				dirty = true;
				showImage = true;
			}
		}
	}
	/**
	 * Loads the saved level progress
	 */		
	public void loadSettings( )
	{
		// Any exception is swallowed, leaving level and maxLevel at their previous values (0 on a
		// fresh canvas).
		try
		{
			//
			// Open saved progress
			ProgressSaver saver = new ProgressSaver( );
			if ( saver != null )
			{
				maxLevel = saver.getMaxLevel( );
				level = saver.getCurrentLevel( );
	 			saver.close( );
				saver = null;
			}
			else
			{
				level = 1;
				maxLevel = 1;
			}
		}
		catch ( Exception e )
		{
		}
	}
	/**
	 * Handles a keypress
	 */
	public void keyPressed( int keyCode )
	{
		//
		// Transform raw keycodes
		int key = this.getGameAction( keyCode );

		GameResources res = GameResources.getInstance( );
		switch ( state )
		{
			// A key skips to the menu only once asset loading has begun, which is when showImage
			// is cleared at progress 1.
			case STATE_TITLE:
					if ( showImage == false )
					{
						startSlideIn( STATE_MENU );
						background = res.menuImage;
					}
					break;
			case STATE_MENU:
					//
					// Mark as dirty
					dirty = true;
					//
					// Respond specific to menu button
					switch ( keyCode )
					{
						// Digit keys are matched by raw code first, so 2, 8, 4, 6 and 5 work as
						// up, down, left, right and fire whatever getGameAction returns. Other
						// keys fall through to the game actions.
						case Canvas.KEY_NUM2:
							// Moving up from the first item wraps to the last.
							if ( menuIndex == 0)
								menuIndex = (byte)(menuItems.length-1);
							else
								menuIndex--;
							break;

						//
						// Take action for current menu item
						case Canvas.KEY_NUM5:
							activateMenuItem( );
							break;
						case Canvas.KEY_NUM8:
							if ( menuIndex == (menuItems.length-1) )
								menuIndex = 0;
							else
								menuIndex++;
							break;
						case Canvas.KEY_NUM4:
							if ( menuIndex == 2 ) // Level
							{
								// Stops at 1; the right key stops at maxLevel.
								if ( level != 1 )
									level--;
							}
							else if ( menuIndex == 3 ) // Sound
								toggleSound( );
							break;
						case Canvas.KEY_NUM6:
							if ( menuIndex == 2 ) // Level
							{
								if ( level != maxLevel )
									level++;
							}
							else if ( menuIndex == 3 ) // Sound
								toggleSound( );
							break;
						default:
						  switch ( key )
							{
								case UP:
									if ( menuIndex == 0)
										menuIndex = (byte)(menuItems.length-1);
									else
										menuIndex--;
									break;

								//
								// Take action for current menu item
								case FIRE:
									activateMenuItem( );
									break;
								case DOWN:
									if ( menuIndex == (menuItems.length-1) )
										menuIndex = 0;
									else
										menuIndex++;
									break;
								case LEFT:
									if ( menuIndex == 2 ) // Level
									{
										if ( level != 1 )
											level--;
									}
									else if ( menuIndex == 3 ) // Sound
										toggleSound( );
									break;
								case RIGHT:
									if ( menuIndex == 2 ) // Level
									{
										if ( level != maxLevel )
											level++;
									}
									else if ( menuIndex == 3 ) // Sound
										toggleSound( );
									break;
								default:	
									break;
							}
					}


					break;
			// Any key ends the loop, and run() then quits the midlet.
			case STATE_LOW_MEM:
				//
				// Any key quits
				running = false;
				break;
			case STATE_ABOUT:
				// Only the right soft key, labelled by BACK_TEXT, leaves the about page.
				if ( keyCode == FullCanvas.KEY_SOFTKEY2 )
				{
					startSlideIn( STATE_MENU );
				}
				break;
			case STATE_LOSE:
			case STATE_WIN:
				background = null;
				startSlideIn( STATE_MENU );
				background = res.menuImage;
				break;
		}
	}
	
	/**
	 * Every toggle is written at once through a fresh ProgressSaver that is closed straight after.
	 */
	private void toggleSound( )
	{
		GameResources res = GameResources.getInstance( );
		if ( res.soundOn == true )
		  res.soundOn = false;
		else
			res.soundOn = true;

		// Apply the sound settings
		ProgressSaver saver = new ProgressSaver( );
		saver.setSoundEnabled( res.soundOn );
		saver.close( );
		saver = null;
	}
	/**
	 * Performs the action of the selected menu item
	 */
	private void activateMenuItem( )
	{
		switch ( menuIndex )
		{
			case 0: // New Game
					// Game levels start at index 4 and index 0 is the tutorial: menu level 1 maps
					// to 4, level 3 to 6.
					levelIndex = (byte)(level + 4 - 1);
					startSlideOut( GameCanvas.STATE_START_GAME );
					break;
			case 1: // Tutorial
					levelIndex = 0;
					startSlideOut( GameCanvas.STATE_START_GAME );
					break;
			case 2: // Level
					// Selecting the level item does nothing; the level is changed with left and
					// right.
					break;
			case 3: // Sound
					toggleSound( );
					break;
			case 4: // About
					aboutPage = 0;
					startSlideOut( GameCanvas.STATE_ABOUT );
					break;
			case 5: // Exit game
					// The exit happens after the slide-out: STATE_EXIT clears running, and run()
					// calls quit.
					startSlideOut( GameCanvas.STATE_EXIT );
					break;
		}
	}
	
	/**
	 * Wraps and draws a string
	 */
	private void drawWrappedText( Graphics g, String str, int x, int y, int width, int height )
	{
		GameResources res = GameResources.getInstance( );

		//
		// Init vars
		int entry = 0;
		int start = 0;
		int wordEnd = 0;
		int lineEnd = -1;
		int fh = res.smallFont.getHeight( );
		boolean addLine = false;  // Flag is set when a line must be drawn
		boolean lineTooLong = false; // Flag is set if line width > width
		boolean skipChars = false;

		//
		// Set draw area
		g.setClip( x, y, width, height );
		try
		{
			for ( int i = 0; i < str.length( ); ++i )
			{
				char c = str.charAt( i );
				//
				// If it's a control character, check what it means
				if ( c == '#' )
				{
					// Only "#n" has a meaning. A '#' as the last character makes charAt throw, and
					// the outer catch ends the scan there.
					c = str.charAt( ++i );
					switch ( c )
					{
						case 'n': // New line
							// wordEnd points at the '#', so the drawn line stops just before it.
							wordEnd = i-1;
							skipChars = true;
							addLine = true;
							break;
					}
				}
				else
				{
					//
					// If we've hit a space, record end of last word
					if ( c == ' ' )
					{
						wordEnd = i;
					}
					//
					// Exceeded right space?
					if ( res.smallFont.substringWidth( str, start, i - start ) > width - 20 )
					{	
						// An over-long line breaks at the last space recorded; start then skips
						// past that space.
						addLine = true;
					}
				}
				if ( addLine == true )
				{
					TextDrawer.drawText( g, res.smallFont, str.substring( start, wordEnd ),
						x, y + entry * fh, 0, false );
					entry++;
					//
					// Next line
					start = wordEnd + 1;
					// For "ab#ncd", '#' is at 2, so "ab" is drawn and start moves past the 'n' to
					// 4, giving "cd" next.
					if ( skipChars == true )
						start++;
					wordEnd = i+1;
					addLine = skipChars = false;
				}	

			}
		}
		catch( Exception e )
		{
		}
		// Rest of the string
		if ( start != str.length( ) )
		{
			// Text after the last break is drawn here, including the whole string when it never
			// wrapped.
			TextDrawer.drawText( g, res.smallFont, str.substring( start, str.length( ) ),
					x, y + entry * fh, 0, false );	
		}

	}

	/**
	 * Phone was interrupted
	 */
	public void hideNotify( )
	{
		super.hideNotify( );
		repaint( );
	}

	/** 
	 * Releases resources used
	 */
	public void releaseResources( )
	{
		if ( scene != null )
			scene = null;
		background = null;

	}

	/**
	 * Main loop
	 */
	public void run( )
	{
		running = true; 
		while( running == true )
		{
			//
			// Update timer
			long lastTime = System.currentTimeMillis( );
			//
			// Make sure we run under 10 fps
			try
			{
				this.repaint( );
				// serviceRepaints blocks until paint returns, so the elapsed time includes
				// drawing. A 30 ms paint is followed by a 70 ms sleep at the default delay.
				this.serviceRepaints( );
			}
			catch ( Exception e )
			{
			}
			int elapsed = (int)( System.currentTimeMillis( ) - lastTime );
			if ( elapsed < frameDelay )
			{
				try
				{
					Thread.sleep( frameDelay - elapsed );
				}
				catch ( Exception e )
				{
					System.out.println( "ex" );
				}
			}

		}	
		// running is cleared only in START_GAME, EXIT and LOW_MEM, so the switch below covers
		// every way out of the loop.
		thread = null;
		releaseResources( );
		switch ( state )
		{
			//
			// Start game loading
			case STATE_START_GAME:
					//
					// Cleanup old scene
					if ( scene != null )
					{
						scene = null;
					}
					//
					// Start scene using level specified by user
					scene = new BikeCanvas( levelIndex );
					// Once the game canvas is shown, this canvas is no longer repainted, because
					// its thread has ended.
					trial.showScreen( scene );
					break;
					//
					// Exit game
			case STATE_LOW_MEM:
			case STATE_EXIT:
					trial.quit( );
					break;
		}
	}
}
