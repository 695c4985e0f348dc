import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The engine: the canvas that PMMIDlet shows, its game thread that runs GameScreen.run, and all
 * that GameScreen leaves to it: keys, frame pacing and time, drawing and text, resources, menus,
 * records, the level select and results screens and the level itself (board, balls, paddle,
 * blocks, items, power-ups, shots, bombs and speech).
 */
public final class Engine extends Canvas implements Runnable {

	public static Engine screen;
	public static Graphics graphics;
	private static Display display;
	private static PMMIDlet midlet;
	private static Image buffer;

	// ---------------------------------------------------------------- keys, time, state

	// key bits: 1 fire, 2 up, 4 back, 8 left, 0x10 right, 0x20 down, 0x40 fast
	public static int keys, previousKeys;
	private static volatile int heldKeys, pressedKeys;

	private static long frameStart, clockBase, pausedAt;
	private static boolean paused;
	private static Random rng = new Random();
	private static int state;

	public static boolean exitRequested, busyLoading;
	public static final boolean demoVersion = true;
	private static final int DEMO_LEVELS = 10;

	// ---------------------------------------------------------------- drawing and text

	private static int dirtyX0, dirtyY0, dirtyX1, dirtyY1;
	private static int lastX0, lastY0, lastX1, lastY1;
	private static final Font[] fonts = {
		Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL ),
		Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE ) };
	public static int[] fontHeight = { fonts[0].getHeight(), fonts[1].getHeight() };
	public static int barHeight = 2 * fontHeight[0] + 10;
	public static boolean softkeysVisible;
	public static int softkeyMode, scrollOffset, overlayState;
	// soft key labels (menuLabels) by softkeyMode: 1 ok, 2 ok and back, 3 skip, 4 pause, 5 back
	private static final int[] LEFT_KEY = { -1, 0, 0, -1, -1, -1 }, RIGHT_KEY = { -1, -1, 1, 2, 3, 1 };
	private static final int BLUE = 0x2b81c1, HIGHLIGHT = 0xc05000;

	private static String[][] texts = new String[ 64 ][];
	public static String[] menuLabels, extraTexts, messages, tutorialTexts, helpTexts, aboutTexts;
	public static String title, storyText;
	private static String[] words;
	private static final int ON = 0, OFF = 1, WORLD = 2, CLEARED = 3, WORLD_CLEARED = 4, LOST = 5,
		ITEMS = 6, SHOTS = 10, CHOOSE = 11;

	// ---------------------------------------------------------------- menus, settings, progress

	public static String[] mainMenu, optionsMenu, resetMenu, scoreMenu, exitMenu, gameOverMenu,
		pauseMenu, randomPauseMenu, pausedMenu, soundMenu;
	private static String[] demoMenu;
	public static int menuDefault;
	public static Image cachedScreen;
	private static Image menuBuffer;

	// settings: 0 sound (0/1), 1 volume (1..5), 2 tips (0/1)
	public static short[] settings = { 0, 5, 1 };
	public static boolean[] settingsChanged = new boolean[ 3 ];
	public static boolean soundOn, tipsEnabled = true;
	public static int volume = 5;

	public static short[] levelStates, levelResults = new short[ 0 ];
	public static int currentLevel, resumeLevel, highScore, savedLives1 = 5, savedLives2 = 5, savedScore;
	public static byte[] primaryTable, secondaryTable;
	public static short[] wobbleTable;

	// ---------------------------------------------------------------- the level

	public static final int scaleX = 11, scaleY = 14, cellSize = 154, boardOffset = 11;
	private static int columns = 11, fieldWidth = 157, fieldHeight = 193, paddleTop = 160;
	public static short[][] blocks = new short[ 4 ][ 154 ];
	public static int[] columnBlocks = new int[ 11 ];
	public static boolean[] dirtyColumns = new boolean[ 11 ];

	public static int[] ballX = new int[ 9 ], ballY = new int[ 9 ], ballDX = new int[ 9 ], ballDY = new int[ 9 ];
	public static int[] ballStates = new int[ 9 ];
	private static int ballLimit = 1, paddlePos;
	public static int[] sparkX = new int[ 10 ], sparkY = new int[ 10 ];
	public static int[] pendingDrops;
	public static boolean[] powerups = new boolean[ 20 ];
	private static long[] powerupEnds = new long[ 20 ];
	public static long powerupTimer;
	public static int charge, shakeTime, speed = 1000, levelTime, hitX, hitY, bonusItems, extraItems;
	public static boolean shootMode, hintMessage, specialMode, storyMode, quietMode, bannerMode, storyVisible;
	public static int chapter, levelType;
	private static int levelNumber, introLeft, shotDelay, gemsDropped, bannerSlide;
	private static long hintEnd;
	private static boolean launched, fireHeld;

	public static final int multiball = 0, launcher = 1;
	private static boolean[] enabled = new boolean[ 2 ];

	// falling items: kind 0 gem, 1 extra ball, 2 extra shot, else the power-up of that index
	private static final int[] ITEM_KINDS = { 1, 2, 3, 4, 6, 8, 13, 16, 18 };
	private static final int BOMB = 19;
	private static int[] itemX = new int[ 12 ], itemY = new int[ 12 ], itemKind = new int[ 12 ];
	private static int[] bombX = new int[ 8 ], bombY = new int[ 8 ], bombTimer = new int[ 8 ];

	private static String speechText;
	private static long speechStart;

	public static Image[] iconImages = new Image[ 20 ];
	public static Image sparkImage;
	private static Image ballImage, ballFlashImage;
	public static Image[] waveImages = new Image[ 4 ], boatImages;
	public static short[] waveFrames = { 0, 1, 2, 3, 2, 1 }, boatFrames = { 0, 1, 2, 3, 2, 1 };

	public Engine()
	{
		screen = this;
		setFullScreenMode( true );
		buffer = Image.createImage( 208, 208 );
	}

	/** Keeps the display, whose backlight flashScreen flashes. */
	public static final void init( Display d )
	{
		display = d;
	}

	/** Loads the engine's own images and starts the game thread. */
	public final void start( PMMIDlet m ) throws IOException
	{
		midlet = m;
		ballImage = readImage( "ball" );
		ballFlashImage = readImage( "ball_f" );
		sparkImage = readImage( "spark" );
		iconImages[ 0 ] = readImage( "icon_0" );
		for ( int i = 0; i < ITEM_KINDS.length; i++ )
			iconImages[ ITEM_KINDS[i] ] = readImage( "icon_" + ITEM_KINDS[i] );
		iconImages[ BOMB ] = readImage( "icon_" + BOMB );
		new Thread( this ).start();
	}

	public final void run()
	{
		GameScreen.run( buffer.getGraphics() );
		// ends the MIDlet through its EXIT command, which exitIfDone honours once exitRequested is set
		if ( exitRequested )
			midlet.commandAction( new Command( "", Command.EXIT, 1 ), this );
	}

	protected final void paint( Graphics g )
	{
		g.drawImage( buffer, 0, 0, Graphics.TOP | Graphics.LEFT );
	}

	public final void refresh()
	{
		repaint();
		serviceRepaints();
	}

	protected final void hideNotify()
	{
		// a call or another screen in a level opens the pause menu
		if ( state == 1 )
			GameScreen.backRequested = true;
	}

	protected final void keyPressed( int code )
	{
		heldKeys |= keyBits( code );
		pressedKeys |= keyBits( code );
	}

	protected final void keyReleased( int code )
	{
		heldKeys &= ~keyBits( code );
	}

	private int keyBits( int code )
	{
		switch ( code )
		{
			case -6: case KEY_NUM5: return 1;
			case -7: return 4;
			case KEY_NUM2: return 2;
			case KEY_NUM4: return 8;
			case KEY_NUM6: return 0x10;
			case KEY_NUM8: return 0x20;
			case KEY_NUM0: return 0x40;
		}
		switch ( getGameAction( code ) )
		{
			case FIRE: return 1;
			case UP: return 2;
			case LEFT: return 8;
			case RIGHT: return 0x10;
			case DOWN: return 0x20;
		}
		return 0;
	}

	/** Takes the keys held now and those pressed since the last call. */
	public static final void readKeys()
	{
		previousKeys = keys;
		keys = heldKeys | pressedKeys;
		pressedKeys = 0;
	}

	/** Forgets the keys; with false, keys still held must be pressed again. */
	public static final void resetKeys( boolean keepHeld )
	{
		pressedKeys = 0;
		if ( ! keepHeld ) heldKeys = 0;
		keys = previousKeys = heldKeys;
	}

	private static int freshKeys()
	{
		return keys & ~previousKeys;
	}

	public static final void sleep( long ms )
	{
		try {
			Thread.sleep( ms );
		} catch ( InterruptedException e ) {
		}
	}

	/** Waits until ms have passed since the last frame began, then begins the next one. */
	public static final void syncFrame( int ms )
	{
		long wait = frameStart + ms - System.currentTimeMillis();
		if ( wait > 0 ) sleep( wait );
		frameStart = System.currentTimeMillis();
	}

	/** Ends a frame: its dirty area is restored in the next one, and sound requests are played. */
	public static final void endFrame()
	{
		lastX0 = dirtyX0; lastY0 = dirtyY0; lastX1 = dirtyX1; lastY1 = dirtyY1;
		dirtyX0 = dirtyY0 = 208;
		dirtyX1 = dirtyY1 = 0;
		SoundPlayer.update();
		Thread.yield();
	}

	/** The game clock in ms; it stands still while paused. */
	public static final long time()
	{
		return ( paused ? pausedAt : System.currentTimeMillis() ) - clockBase;
	}

	public static final void setClock( long t )
	{
		clockBase = ( paused ? pausedAt : System.currentTimeMillis() ) - t;
	}

	public static final void setPaused( boolean on )
	{
		if ( on && ! paused ) pausedAt = System.currentTimeMillis();
		if ( ! on && paused ) clockBase += System.currentTimeMillis() - pausedAt;
		paused = on;
	}

	/** 0 outside a level, 1 in a level. */
	public static final void setState( int s )
	{
		state = s;
	}

	public static final void seedRandom( int seed )
	{
		rng = new Random( seed );
	}

	/** A random value from 0 up. */
	public static final int random()
	{
		return rng.nextInt() >>> 1;
	}

	// ---------------------------------------------------------------- drawing

	/** Marks an area of the screen to restore from the board in the next frame. */
	public static final void invalidate( int x, int y, int w, int h )
	{
		dirtyX0 = Math.max( 0, Math.min( dirtyX0, x ) );
		dirtyY0 = Math.max( 0, Math.min( dirtyY0, y ) );
		dirtyX1 = Math.min( 208, Math.max( dirtyX1, x + w ) );
		dirtyY1 = Math.min( 208, Math.max( dirtyY1, y + h ) );
	}

	public static final void drawImage( Image image, int x, int y )
	{
		graphics.drawImage( image, x, y, Graphics.TOP | Graphics.LEFT );
		invalidate( x, y, image.getWidth(), image.getHeight() );
	}

	/** Draws the image only where this frame or the last one drew. */
	public static final void blitImage( Image image, int x, int y )
	{
		int x0 = Math.min( dirtyX0, lastX0 ), y0 = Math.min( dirtyY0, lastY0 );
		int x1 = Math.max( dirtyX1, lastX1 ), y1 = Math.max( dirtyY1, lastY1 );
		if ( x1 > x0 && y1 > y0 )
		{
			graphics.setClip( x0, y0, x1 - x0, y1 - y0 );
			graphics.drawImage( image, x, y, Graphics.TOP | Graphics.LEFT );
		}
		graphics.setClip( 0, 0, 208, 208 );
	}

	public static final int textWidth( String text, int font )
	{
		return fonts[ font ].stringWidth( text );
	}

	/** White text with a dark shadow, its top left at x, y. */
	public static final void drawText( int x, int y, String text, int font )
	{
		int color = graphics.getColor();
		graphics.setFont( fonts[ font ] );
		graphics.setColor( 0 );
		graphics.drawString( text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT );
		graphics.setColor( 0xffffff );
		graphics.drawString( text, x, y, Graphics.TOP | Graphics.LEFT );
		graphics.setColor( color );
		invalidate( x, y, textWidth( text, font ) + 1, fontHeight[ font ] + 1 );
	}

	private static void drawCentered( String text, int y, int font )
	{
		drawText( ( 208 - textWidth( text, font ) ) / 2, y, text, font );
	}

	/** Breaks text into lines of at most width pixels; '|' breaks a line. */
	private static Vector wrap( String text, int font, int width )
	{
		Vector lines = new Vector();
		int start = 0, lastSpace = -1;
		for ( int i = 0; i <= text.length(); i++ )
		{
			char c = i < text.length() ? text.charAt( i ) : '|';
			if ( c == '|' || fonts[ font ].stringWidth( text.substring( start, i ) ) > width && lastSpace > start )
			{
				int end = c == '|' ? i : lastSpace;
				lines.addElement( text.substring( start, end ) );
				start = end + 1;
				i = c == '|' ? i : start;
				lastSpace = -1;
			}
			else if ( c == ' ' )
				lastSpace = i;
		}
		return lines;
	}

	/**
	 * Draws text wrapped into the box, from its line firstLine on, at most maxChars characters of
	 * it. Text taller than the box scrolls up, one step for each call (scrollOffset).
	 */
	public static final void drawTextBox( int x, int y, int w, int h, String text, int font,
			int firstLine, int maxChars, boolean center )
	{
		Vector lines = wrap( text, font, w );
		int lh = fontHeight[ font ] + 2, total = ( lines.size() - firstLine ) * lh;
		graphics.setClip( x, y, w, h );
		if ( total > h )
			y += h - ( scrollOffset++ / 2 ) % ( total + h );
		for ( int i = firstLine; i < lines.size() && maxChars > 0; i++, y += lh )
		{
			String line = (String) lines.elementAt( i );
			if ( line.length() > maxChars ) line = line.substring( 0, maxChars );
			maxChars -= line.length();
			drawText( center ? x + ( w - textWidth( line, font ) ) / 2 : x, y, line, font );
		}
		graphics.setClip( 0, 0, 208, 208 );
	}

	/** The soft key labels for softkeyMode, or in a level the speech bar while someone speaks. */
	public static final void drawSoftkeys()
	{
		if ( ! softkeysVisible ) return;
		int color = graphics.getColor();
		graphics.setClip( 0, 0, 208, 208 );
		if ( speechText != null && GameScreen.playing )
		{
			int y = 208 - barHeight + bannerSlide;
			bannerSlide = Math.max( 0, bannerSlide - 4 );
			graphics.setColor( 0x000040 );
			graphics.fillRect( 0, y, 208, barHeight );
			graphics.setColor( 0xffffff );
			graphics.drawRect( 0, y, 207, barHeight - 1 );
			drawTextBox( 4, y + 3, 200, barHeight - 4, speechText, 0, 0,
					(int) ( time() - speechStart ) / 40 + 1, false );
			invalidate( 0, y, 208, barHeight );
		}
		else
			drawKeys();
		graphics.setColor( color );
	}

	private static void drawKeys()
	{
		if ( menuLabels == null ) return;
		int y = 208 - fontHeight[0] - 1;
		graphics.setColor( 0 );
		graphics.fillRect( 0, y - 1, 208, fontHeight[0] + 2 );
		if ( LEFT_KEY[ softkeyMode ] >= 0 )
			drawText( 2, y, menuLabels[ LEFT_KEY[ softkeyMode ] ], 0 );
		if ( RIGHT_KEY[ softkeyMode ] >= 0 )
			drawText( 205 - textWidth( menuLabels[ RIGHT_KEY[ softkeyMode ] ], 0 ), y, menuLabels[ RIGHT_KEY[ softkeyMode ] ], 0 );
	}

	private static void fill( int color )
	{
		graphics.setClip( 0, 0, 208, 208 );
		graphics.setColor( color );
		graphics.fillRect( 0, 0, 208, 208 );
	}

	/** A box with a white frame, its inside dark. */
	private static void drawBox( int x, int y, int w, int h )
	{
		int color = graphics.getColor();
		graphics.setColor( 0x10306a );
		graphics.fillRect( x, y, w, h );
		graphics.setColor( 0xffffff );
		graphics.drawRect( x, y, w - 1, h - 1 );
		graphics.setColor( color );
		invalidate( x, y, w, h );
	}

	/** A six-pointed star of radius r around x, y: yellow when earned, dark when not. */
	private static void drawStar( int x, int y, int r, boolean earned )
	{
		graphics.setColor( earned ? 0xffd800 : 0x203050 );
		int d = r * 7 / 8;
		graphics.fillTriangle( x, y - r, x - d, y + r / 2, x + d, y + r / 2 );
		graphics.fillTriangle( x, y + r, x - d, y - r / 2, x + d, y - r / 2 );
	}

	// ---------------------------------------------------------------- resources

	/** Opens a resource; while busyLoading, the loading text shows at the bottom of the screen. */
	private static InputStream open( String name )
	{
		if ( busyLoading && storyText != null )
		{
			int color = graphics.getColor(), cx = graphics.getClipX(), cy = graphics.getClipY(),
				cw = graphics.getClipWidth(), ch = graphics.getClipHeight();
			graphics.setClip( 0, 0, 208, 208 );
			graphics.setColor( 0 );
			graphics.fillRect( 0, 206 - fontHeight[0], 208, fontHeight[0] + 2 );
			drawCentered( storyText, 207 - fontHeight[0], 0 );
			graphics.setColor( color );
			graphics.setClip( cx, cy, cw, ch );
			screen.refresh();
		}
		return Engine.class.getResourceAsStream( "/" + name );
	}

	private static byte[] readAll( String name ) throws IOException
	{
		InputStream in = open( name );
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] chunk = new byte[ 1024 ];
		for ( int n; ( n = in.read( chunk ) ) > 0; )
			out.write( chunk, 0, n );
		in.close();
		return out.toByteArray();
	}

	private static byte[] read( String name )
	{
		try {
			return readAll( name );
		} catch ( IOException e ) {
			throw new RuntimeException( name + ": " + e );
		}
	}

	/** A paletted image: the .pim holds width, height and a palette index for each pixel, the .ppl the palette's RGB. */
	private static Image readImage( String pim, String ppl ) throws IOException
	{
		DataInputStream in = new DataInputStream( open( pim ) );
		int w = in.readUnsignedShort(), h = in.readUnsignedShort();
		byte[] pixels = new byte[ w * h ];
		in.readFully( pixels );
		in.close();
		byte[] palette = readAll( ppl );
		int[] rgb = new int[ w * h ];
		for ( int i = 0; i < rgb.length; i++ )
		{
			int p = ( pixels[i] & 0xff ) * 3;
			rgb[i] = 0xff000000 | ( palette[p] & 0xff ) << 16 | ( palette[p + 1] & 0xff ) << 8 | palette[p + 2] & 0xff;
		}
		return Image.createRGBImage( rgb, w, h, false );
	}

	private static Image readImage( String name ) throws IOException
	{
		return readImage( name + ".pim", name + ".ppl" );
	}

	public static final Image loadImage( String pim, String ppl )
	{
		try {
			return readImage( pim, ppl );
		} catch ( IOException e ) {
			throw new RuntimeException( pim + ": " + e );
		}
	}

	/** The PNG image kept under the two keys. */
	public static final Image loadPackedImage( short a, short b )
	{
		String name = "p" + a + "_" + b + ".png";
		try {
			return Image.createImage( open( name ) );
		} catch ( IOException e ) {
			throw new RuntimeException( name + ": " + e );
		}
	}

	/** The data file kept under the key, as it stands. */
	public static final byte[] loadTable( short key )
	{
		return read( "t" + key + ".txt" );
	}

	/** The numbers of the text file kept under the key. */
	public static final short[] loadValues( short key )
	{
		return numbers( new String( read( "v" + key + ".txt" ) ) );
	}

	/** The numbers in a text, between spaces and line ends. */
	private static short[] numbers( String text )
	{
		Vector values = new Vector();
		text = text.replace( '\n', ' ' ).replace( '\r', ' ' ) + " ";
		for ( int start = 0, end; ( end = text.indexOf( ' ', start ) ) >= 0; start = end + 1 )
			if ( end > start ) values.addElement( text.substring( start, end ) );
		short[] result = new short[ values.size() ];
		for ( int i = 0; i < result.length; i++ )
			result[i] = Short.parseShort( (String) values.elementAt( i ) );
		return result;
	}

	private static Vector lines( byte[] data )
	{
		Vector lines = new Vector();
		String text = new String( data );
		for ( int start = 0, end; start < text.length(); start = end + 1 )
		{
			end = text.indexOf( '\n', start );
			if ( end < 0 ) end = text.length();
			String line = text.substring( start, end );
			lines.addElement( line.endsWith( "\r" ) ? line.substring( 0, line.length() - 1 ) : line );
		}
		return lines;
	}

	/** Loads the texts of a language: "#group" lines start each group, the lines after it are its texts. */
	public static final void loadLanguage( short key )
	{
		Vector lines = lines( read( "l" + key + ".txt" ) );
		texts = new String[ 64 ][];
		Vector group = null;
		int id = 0;
		for ( int i = 0; i <= lines.size(); i++ )
		{
			String line = i < lines.size() ? (String) lines.elementAt( i ) : "#0";
			if ( line.startsWith( "#" ) )
			{
				if ( group != null )
				{
					texts[ id ] = new String[ group.size() ];
					group.copyInto( texts[ id ] );
				}
				id = Integer.parseInt( line.substring( 1 ).trim() );
				group = new Vector();
			}
			else
				group.addElement( line );
		}
		storyText = getText( 1 );
		menuLabels = loadTexts( 40, -1 );
	}

	/** The text group << 16 | index. */
	public static final String getText( int id )
	{
		return texts[ id >>> 16 ][ id & 0xffff ];
	}

	/** A copy of a text group, or of its first count lines; it is also left in extraTexts. */
	public static final String[] loadTexts( int group, int count )
	{
		String[] all = texts[ group ];
		extraTexts = new String[ count < 0 || count > all.length ? all.length : count ];
		System.arraycopy( all, 0, extraTexts, 0, extraTexts.length );
		return extraTexts;
	}

	// ---------------------------------------------------------------- the start

	/** Keeps the start screen for a second; a key ends it sooner. */
	public static final void showSplash()
	{
		resetKeys( false );
		for ( long end = System.currentTimeMillis() + 1000L; System.currentTimeMillis() < end && keys == 0; )
		{
			sleep( 20L );
			readKeys();
		}
		resetKeys( false );
	}

	/** Sets up the sound slots of the start sequences. */
	public static final void configure( int slots )
	{
		SoundPlayer.init( slots );
	}

	/**
	 * Plays the sound kept under the four keys in a sound slot: kilobytes is the size of its
	 * buffer, type its sound type, loops how often it plays.
	 */
	public static final void playSequence( int slot, short a, short b, short c, byte kilobytes, short d,
			int type, int loops )
	{
		SoundPlayer.load( slot, "q" + a + "_" + b + "_" + c + "_" + d, type, kilobytes * 1024 );
		SoundPlayer.play( slot, loops );
		SoundPlayer.update();
	}

	/** Flashes the screen white three times, and the backlight. */
	public static final void flashScreen()
	{
		display.flashBacklight( 300 );
		for ( int i = 0; i < 6; i++ )
		{
			fill( i % 2 == 0 ? 0xffffff : BLUE );
			screen.refresh();
			sleep( 60L );
		}
	}

	// ---------------------------------------------------------------- menus

	/** Builds the menus from the texts of the language. */
	public static final void loadMenus()
	{
		mainMenu = loadTexts( 46, -1 );
		optionsMenu = loadTexts( 47, -1 );
		resetMenu = loadTexts( 48, -1 );
		scoreMenu = loadTexts( 49, -1 );
		exitMenu = loadTexts( 50, -1 );
		gameOverMenu = loadTexts( 51, -1 );
		pauseMenu = loadTexts( 52, -1 );
		randomPauseMenu = loadTexts( 53, -1 );
		pausedMenu = loadTexts( 54, -1 );
		words = loadTexts( 56, -1 );
		demoMenu = loadTexts( 57, -1 );
		soundMenu = loadTexts( 45, -1 );
		showSettings();
	}

	/** Writes each setting's state after its name in the options menu. */
	private static void showSettings()
	{
		for ( int i = 0; i < settings.length; i++ )
			optionsMenu[ 2 + i ] = texts[ 47 ][ 2 + i ] + ": "
				+ ( i == 1 ? "" + settings[i] : words[ settings[i] == 1 ? ON : OFF ] );
	}

	/** Makes the buffer that keeps the game screen behind the menus of a level; loads the level messages. */
	public static final void prepareMenus()
	{
		if ( menuBuffer == null )
			menuBuffer = Image.createImage( 208, 208 );
		messages = loadTexts( 24, -1 );
	}

	/** Lets go of the screen kept behind a menu. */
	public static final void releaseMenu()
	{
		cachedScreen = null;
	}

	/** Shows the paused screen if the phone paused the MIDlet outside a level. */
	private static boolean showPaused()
	{
		if ( ! GameScreen.backRequested || GameScreen.playing || GameScreen.menuOpen || pausedMenu == null )
			return false;
		GameScreen.showPausedScreen();
		resetKeys( false );
		return true;
	}

	/**
	 * Ends a frame of the engine's own screens (soft keys, refresh, pace) and reads the keys.
	 * Gives the keys pressed anew, or -1 when the paused screen came between.
	 */
	private static int nextFrame()
	{
		drawKeys();
		screen.refresh();
		endFrame();
		syncFrame( 40 );
		readKeys();
		return showPaused() ? -1 : freshKeys();
	}

	/**
	 * Shows a menu until a choice. Items before first are its title and text lines, the others
	 * its choices; empty items are blank lines. The result is the choice counted from 1 at first,
	 * 9999 for back (when mode is negative), or 0 when the paused screen came between. A text
	 * page scrolls with up and down and gives 9999. Without full, the menu is drawn over the
	 * screen as it stood.
	 */
	public static final int showMenu( String[] items, boolean textPage, int x, int first, boolean full, int mode )
	{
		Vector lines = new Vector();
		if ( textPage )
			for ( int i = 0; i < items.length; i++ )
			{
				Vector wrapped = wrap( items[i], i == 0 ? 1 : 0, 196 );
				for ( int j = 0; j < wrapped.size(); j++ )
					lines.addElement( wrapped.elementAt( j ) );
			}
		int cursor = menuDefault >= first && menuDefault < items.length ? menuDefault : first;
		menuDefault = 0;
		while ( cursor < items.length && items[ cursor ].length() == 0 ) cursor++;
		if ( ! full && cachedScreen == null )
		{
			menuBuffer.getGraphics().drawImage( buffer, 0, 0, Graphics.TOP | Graphics.LEFT );
			cachedScreen = menuBuffer;
		}
		int top = 0, lh = fontHeight[0] + 4;
		softkeysVisible = true;
		readKeys();
		for ( int pressed = 0;; pressed = nextFrame() )
		{
			if ( pressed < 0 ) return 0;
			if ( ( pressed & 4 ) != 0 && ( mode < 0 || textPage ) ) return 9999;
			if ( textPage )
			{
				if ( ( pressed & 1 ) != 0 ) return 9999;
				int rows = ( 190 - 2 * lh ) / lh;
				if ( ( keys & 2 ) != 0 && top > 0 ) top--;
				if ( ( keys & 0x20 ) != 0 && top < lines.size() - rows ) top++;
				fill( BLUE );
				drawCentered( (String) lines.elementAt( 0 ), 4, 1 );
				for ( int i = 1; i <= rows && top + i < lines.size(); i++ )
					drawCentered( (String) lines.elementAt( top + i ), 8 + lh + i * lh, 0 );
				softkeyMode = 5;
			}
			else
			{
				if ( ( pressed & 1 ) != 0 && cursor < items.length )
				{
					int choice = cursor - first + 1;
					if ( items == optionsMenu && choice <= settings.length ) changeSetting( choice - 1 );
					return choice;
				}
				for ( int step = ( pressed & 2 ) != 0 ? -1 : ( pressed & 0x20 ) != 0 ? 1 : 0, i = cursor + step;
						step != 0 && i >= first && i < items.length; i += step )
					if ( items[i].length() > 0 ) { cursor = i; break; }
				int height = items.length * lh + 8, y = ( 192 - height ) / 2;
				if ( y < 0 ) y = Math.max( 192 - height, Math.min( 0, 96 - ( cursor + 1 ) * lh ) );
				if ( full )
					fill( BLUE );
				else
				{
					graphics.setClip( 0, 0, 208, 208 );
					graphics.drawImage( cachedScreen, 0, 0, Graphics.TOP | Graphics.LEFT );
					drawBox( 12, Math.max( 0, y ), 184, Math.min( 192, height ) );
				}
				for ( int i = 0; i < items.length; i++ )
				{
					int ly = y + 4 + i * lh, font = i == 0 && first > 0 ? 1 : 0;
					if ( i == cursor )
					{
						graphics.setColor( HIGHLIGHT );
						graphics.fillRect( 20 + x, ly - 1, 168, lh );
					}
					drawText( x + ( 208 - textWidth( items[i], font ) ) / 2, ly, items[i], font );
				}
				softkeyMode = mode < 0 ? 2 : 1;
			}
		}
	}

	/** Switches a setting chosen in the options menu. */
	private static void changeSetting( int i )
	{
		if ( i == 0 && soundOn )
		{
			SoundPlayer.stopAll();
			SoundPlayer.update();
		}
		settings[i] = (short) ( i == 1 ? settings[i] % 5 + 1 : 1 - settings[i] );
		settingsChanged[i] = true;
		applySettings();
		AudioSettings.refresh();
		showSettings();
	}

	private static void applySettings()
	{
		soundOn = settings[0] == 1;
		volume = settings[1];
		tipsEnabled = settings[2] == 1;
		AudioSettings.dirty = true;
	}

	/** A message box with the lines of a text group, over the screen (mode 1) or alone (mode 2), until a key. */
	public static final void showMessage( int group, int mode )
	{
		String[] lines = loadTexts( group, -1 );
		softkeysVisible = true;
		softkeyMode = 1;
		readKeys();
		for ( int pressed = 0; pressed < 0 || ( pressed & 5 ) == 0; pressed = nextFrame() )
		{
			if ( mode == 2 ) fill( BLUE );
			graphics.setClip( 0, 0, 208, 208 );
			drawBox( 8, 30, 192, 140 );
			drawCentered( lines[0], 36, 1 );
			String text = "";
			for ( int i = 1; i < lines.length; i++ ) text += lines[i] + "|";
			drawTextBox( 14, 42 + fontHeight[1], 180, 120 - fontHeight[1], text, 0, 0, 9999, true );
		}
		resetKeys( false );
		invalidate( 0, 0, 208, 208 );
	}

	// ---------------------------------------------------------------- progress

	/** Makes room for the progress of count levels. */
	public static final void setLevelCount( int count )
	{
		levelResults = new short[ count ];
		short[] states = new short[ count ];
		System.arraycopy( levelStates, 0, states, 0, Math.min( count, levelStates.length ) );
		levelStates = states;
	}

	/** A level is open when 2 is added to its state; the first level is always open. */
	public static final boolean isLevelLocked( int level )
	{
		return level > 0 && levelStates[ level ] < 2;
	}

	/** Opens (or closes) a level; the highest open level is currentLevel. */
	public static final void unlockLevel( int level, boolean unlock )
	{
		if ( unlock && levelStates[ level ] < 2 ) levelStates[ level ] += 2;
		if ( ! unlock && levelStates[ level ] >= 2 ) levelStates[ level ] -= 2;
		if ( unlock && level > currentLevel ) currentLevel = level;
	}

	/** The last level of a world has 1 in its state. */
	public static final boolean isWorldEnd( int level )
	{
		return ( levelStates[ level ] & 1 ) == 1;
	}

	public static final void loadProgress()
	{
		try {
			RecordStore store = RecordStore.openRecordStore( "progress", true );
			if ( store.getNumRecords() > 0 )
			{
				DataInputStream in = new DataInputStream( new java.io.ByteArrayInputStream( store.getRecord( 1 ) ) );
				currentLevel = in.readInt();
				resumeLevel = in.readInt();
				highScore = in.readInt();
				savedLives1 = in.readInt();
				savedLives2 = in.readInt();
				savedScore = in.readInt();
				for ( int i = 0; i < levelStates.length; i++ )
				{
					levelStates[i] = in.readShort();
					levelResults[i] = in.readShort();
				}
				// a setting changed in this run (the sound question) keeps its new value
				for ( int i = 0; i < settings.length; i++ )
				{
					short value = in.readShort();
					if ( ! settingsChanged[i] ) settings[i] = value;
				}
			}
			store.closeRecordStore();
		} catch ( Exception e ) {
			// no readable progress: the game starts from the beginning
		}
		applySettings();
	}

	public static final void saveRecords()
	{
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream( bytes );
			out.writeInt( currentLevel );
			out.writeInt( resumeLevel );
			out.writeInt( highScore );
			out.writeInt( savedLives1 );
			out.writeInt( savedLives2 );
			out.writeInt( savedScore );
			for ( int i = 0; i < levelStates.length; i++ )
			{
				out.writeShort( levelStates[i] );
				out.writeShort( levelResults[i] );
			}
			for ( int i = 0; i < settings.length; i++ )
				out.writeShort( settings[i] );
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore( "progress", true );
			if ( store.getNumRecords() == 0 )
				store.addRecord( data, 0, data.length );
			else
				store.setRecord( 1, data, 0, data.length );
			store.closeRecordStore();
		} catch ( Exception e ) {
			// the records stay as they were
		}
	}

	/** The demo plays the first world: beyond it, each level ends with the demo notice and the main menu. */
	public static final int checkDemo()
	{
		if ( currentLevel < DEMO_LEVELS ) return 0;
		while ( showMenu( demoMenu, false, 0, 4, true, 1 ) != 1 )
		{
		}
		resetKeys( false );
		return -2;
	}

	/** The game is won: the theme plays for the ending and the records are kept. */
	public static final void finishGame()
	{
		SoundPlayer.stopAll();
		SoundPlayer.update();
		SoundPlayer.play( 9, -1 );
		saveRecords();
	}

	// ---------------------------------------------------------------- level select and results

	/**
	 * The level select screen: a world's ten levels, open or locked, with their stars, then the
	 * choice of slot 1 or 2 with its shots. Returns the level, or -1 for back.
	 */
	public static final int selectLevel( Graphics g, int lastSelected )
	{
		graphics = g;
		setState( 0 );
		if ( title == null )
		{
			loadTexts( 42, -1 );
			title = extraTexts[0];
		}
		SoundPlayer.play( 1, -1 );
		int level = Math.max( 0, Math.min( lastSelected, levelStates.length - 1 ) ), slot = 0;
		softkeysVisible = true;
		softkeyMode = 2;
		readKeys();
		for ( int pressed = 0;; pressed = Math.max( 0, nextFrame() ) )
		{
			fill( BLUE );
			if ( slot == 0 )
			{
				if ( ( pressed & 4 ) != 0 ) return -1;
				if ( ( pressed & 1 ) != 0 && ! isLevelLocked( level ) ) slot = GameScreen.slots[1] > 0 ? 1 : 2;
				int step = ( pressed & 8 ) != 0 ? -1 : ( pressed & 0x10 ) != 0 ? 1 : ( pressed & 2 ) != 0 ? -5 : ( pressed & 0x20 ) != 0 ? 5 : 0;
				if ( level + step >= 0 && level + step < levelStates.length ) level += step;
				int world = level / 10;
				drawCentered( title, 2, 0 );
				drawCentered( words[ WORLD ] + " " + ( world + 1 ), 4 + fontHeight[0], 1 );
				for ( int i = 0; i < 10; i++ )
				{
					int n = world * 10 + i, bx = 12 + i % 5 * 38, by = 44 + i / 5 * 64;
					graphics.setColor( n == level ? HIGHLIGHT : isLevelLocked( n ) ? 0x606060 : 0x10306a );
					graphics.fillRect( bx, by, 34, 40 );
					if ( isLevelLocked( n ) )
						drawImage( GameScreen.lockImage, bx + 10, by + 14 );
					else
						drawText( bx + ( 34 - textWidth( "" + ( n + 1 ), 0 ) ) / 2, by + 4, "" + ( n + 1 ), 0 );
					for ( int s = 0; s < 3; s++ )
						drawStar( bx + 7 + s * 10, by + 50, 5, s < levelResults[n] >> 8 );
				}
			}
			else
			{
				if ( ( pressed & 4 ) != 0 ) slot = 0;
				if ( ( pressed & 8 ) != 0 && GameScreen.slots[1] > 0 ) slot = 1;
				if ( ( pressed & 0x10 ) != 0 && GameScreen.slots[2] > 0 ) slot = 2;
				if ( ( pressed & 1 ) != 0 && GameScreen.slots[ slot ] > 0 )
				{
					GameScreen.currentSlot = slot;
					resumeLevel = level + 1;
					resetKeys( false );
					return level;
				}
				drawCentered( words[ CHOOSE ], 6, 1 );
				for ( int s = 1; s <= 2; s++ )
				{
					Image side = ( s == slot ? GameScreen.sideHoverImages : GameScreen.sideImages )[ s - 1 ];
					int sx = s == 1 ? 52 - side.getWidth() / 2 : 156 - side.getWidth() / 2;
					drawImage( side, sx, 40 );
					String shots = words[ SHOTS ] + " " + GameScreen.slots[ s ];
					drawText( sx + ( side.getWidth() - textWidth( shots, 0 ) ) / 2, 46 + side.getHeight(), shots, 0 );
				}
			}
		}
	}

	/**
	 * The results of a level that ended: items caught, gems, extra items and score, and for a
	 * cleared level its stars (one, two for two gems, three for all three). The shots left go
	 * back to the slot. Returns the stars, 0 for a lost level.
	 */
	public static final int showResults( int type, int caught, int gems, int extra, int score )
	{
		boolean cleared = GameScreen.playState == 0;
		int stars = cleared ? Math.max( 1, Math.min( 3, gems ) ) : 0;
		GameScreen.slots[ GameScreen.currentSlot ] = GameScreen.shotsLeft;
		softkeyMode = 1;
		readKeys();
		for ( int pressed = 0; pressed < 0 || ( pressed & 1 ) == 0; pressed = nextFrame() )
		{
			fill( BLUE );
			drawCentered( words[ ! cleared ? LOST : type == 1 ? WORLD_CLEARED : CLEARED ], 10, 1 );
			int[] values = { caught, gems, extra, score };
			for ( int i = 0; i < 4; i++ )
			{
				drawText( 30, 50 + i * 20, words[ ITEMS + i ], 0 );
				drawText( 178 - textWidth( "" + values[i], 0 ), 50 + i * 20, "" + values[i], 0 );
			}
			for ( int i = 0; i < 3; i++ )
			{
				if ( i < gems ) drawImage( GameScreen.gemImages[i], 100 + i * 11, 71 );
				if ( cleared ) drawStar( 74 + i * 30, 150, 12, i < stars );
			}
		}
		resetKeys( false );
		return stars;
	}

	// ---------------------------------------------------------------- the level: loading and life

	/** Allocates the board: its blocks, columns and the engine's ball images. */
	public static final void prepareBoard()
	{
		blocks = new short[ 4 ][ 154 ];
		columnBlocks = new int[ 11 ];
		dirtyColumns = new boolean[ 11 ];
		GameScreen.ballImage = ballImage;
		GameScreen.ballFlashImage = ballFlashImage;
	}

	/** No falling item, bomb or spark. */
	public static final void prepareObjects()
	{
		for ( int i = 0; i < itemKind.length; i++ ) itemKind[i] = -1;
		for ( int i = 0; i < bombTimer.length; i++ ) bombTimer[i] = -1;
		for ( int i = 0; i < sparkX.length; i++ ) sparkX[i] = 0;
	}

	/** Clears what a level leaves: balls, power-ups and speech. */
	public static final void resetState()
	{
		setBallCount( 1 );
		resetPowerups();
		speechText = null;
		overlayState = 0;
		setState( 0 );
	}

	/**
	 * Loads a level: its layout (14 rows of columns cells a layer, "-" starts the next layer,
	 * "=" the next level; '.' empty, '1' to '8' a block type, 'a' to 'h' the same special, 'A'
	 * to 'H' the same locked, '@' a bomb) and its properties (block set, tutorial chapter or -1,
	 * quiet, start speech).
	 */
	public static final void loadLevel( int cols, int width, int height, int level )
	{
		columns = cols;
		fieldWidth = width;
		fieldHeight = height;
		paddleTop = height - 33;
		levelNumber = level;
		prepareObjects();
		for ( int l = 0; l < 4; l++ )
			for ( int i = 0; i < 154; i++ ) blocks[l][i] = 0;
		Vector layout = lines( primaryTable );
		int index = -1, layer = 0, row = 0, bombs = 0;
		for ( int i = 0; i < layout.size(); i++ )
		{
			String line = (String) layout.elementAt( i );
			if ( line.startsWith( "=" ) ) { index++; layer = 0; row = 0; }
			else if ( line.startsWith( "-" ) ) { layer++; row = 0; }
			else if ( index == level )
			{
				for ( int c = 0; c < line.length() && c < cols; c++ )
				{
					char ch = line.charAt( c );
					int cell = row * 11 + c;
					if ( ch >= '1' && ch <= '8' ) blocks[ layer ][ cell ] = (short) ( ch - '0' );
					if ( ch >= 'a' && ch <= 'h' ) blocks[ layer ][ cell ] = (short) ( ch - 'a' + 1 | 0x20 );
					if ( ch >= 'A' && ch <= 'H' ) blocks[ layer ][ cell ] = (short) ( ch - 'A' + 1 | 0x4000 );
					if ( ch == '@' && bombs < bombX.length )
					{
						bombX[ bombs ] = 1 + c * 14 + 7;
						bombY[ bombs ] = 1 + row * 11 + 5;
						bombTimer[ bombs++ ] = 0;
					}
				}
				row++;
			}
		}
		short[] p = levelProperties( level );
		chapter = p[1];
		quietMode = p[2] == 1;
		storyMode = chapter >= 0 && tipsEnabled && ! GameScreen.randomMode;
		bannerMode = p[3] == 1 && tipsEnabled;
		levelType = levelStates[ level ] & 1;
		if ( storyMode && tutorialTexts == null )
			tutorialTexts = loadTexts( 38, -1 );
		GameScreen.loadBlockImages( p[0] );
	}

	/** The numbers on the level's line of the properties table. */
	private static short[] levelProperties( int level )
	{
		return numbers( (String) lines( secondaryTable ).elementAt( level ) );
	}

	/** Begins the loaded level: the paddle in the middle, every column to draw, the intro running. */
	public static final void startLevel()
	{
		setState( 1 );
		paddlePos = fieldWidth / 2;
		for ( int i = 0; i < 11; i++ ) dirtyColumns[i] = true;
		introLeft = 50;
		charge = shakeTime = levelTime = gemsDropped = shotDelay = 0;
		launched = fireHeld = false;
		storyVisible = storyMode;
		speechText = null;
		overlayState = 0;
	}

	/** Draws the empty board of the level's world: its ground and the walls at both sides. */
	public static final void resetBoard()
	{
		int[] grounds = { 0x183060, 0x204818, 0x502818, 0x303030, 0x381850 };
		GameScreen.boardImage = Image.createImage( 176, 194 );
		Graphics g = GameScreen.boardImage.getGraphics();
		g.setColor( grounds[ levelNumber / 10 % grounds.length ] );
		g.fillRect( 0, 0, 176, 194 );
		g.setColor( 0x8890a0 );
		g.fillRect( 0, 0, 9, 194 );
		g.fillRect( 9 + fieldWidth, 0, 176 - 9 - fieldWidth, 194 );
		invalidate( 0, 0, 208, 208 );
	}

	/** No ball in play; at most count balls at once unless multiball is on. */
	public static final void setBallCount( int count )
	{
		ballLimit = count;
		for ( int i = 0; i < ballStates.length; i++ ) ballStates[i] = 0;
	}

	public static final void resetPowerups()
	{
		for ( int i = 0; i < powerups.length; i++ )
		{
			powerups[i] = false;
			powerupEnds[i] = 0;
		}
		charge = 0;
	}

	/** Ends the level: no ball, item, bomb or speech stays. */
	public static final void endLevel()
	{
		resetState();
		prepareObjects();
		enabled[ launcher ] = enabled[ multiball ] = false;
	}

	/** Cleared when no block that can break is left. */
	public static final boolean isCleared()
	{
		for ( int l = 0; l < 4; l++ )
			for ( int i = 0; i < 154; i++ )
				if ( blocks[l][i] != 0 && ! isIndestructible( blocks[l][i] & 0x1f ) ) return false;
		return true;
	}

	/** Type 8 blocks never break. */
	public static final boolean isIndestructible( int type )
	{
		return type == 8;
	}

	/** Only in special mode: over when the board is cleared or fire is pressed. */
	public static final boolean isFinished()
	{
		return isCleared() || ( keys & 1 ) != 0;
	}

	/** One frame of the level intro, which shows the level's number for 2 s; skip ends it. Gives whether it still runs. */
	public static final boolean advanceIntro( int level, boolean skip )
	{
		if ( skip ) introLeft = 0;
		if ( introLeft > 0 ) introLeft--;
		return introLeft > 0;
	}

	/** The panel at the top, and the level's number while its intro runs. */
	public static final void drawOverlay()
	{
		graphics.setClip( 0, 0, 208, 208 );
		drawImage( GameScreen.panelImage, 0, 0 );
		if ( introLeft > 0 )
			drawCentered( messages[1] + " " + ( levelNumber + 1 ), 70, 1 );
	}

	/** Draws the side walls over the balls and effects that pass them. */
	public static final void drawBorders()
	{
		for ( int side = 0; side < 2; side++ )
		{
			int x = side == 0 ? 0 : 9 + fieldWidth;
			graphics.setClip( 16 + x, 20, side == 0 ? 9 : 176 - x, 174 );
			graphics.drawImage( GameScreen.boardImage, 16, 0, Graphics.TOP | Graphics.LEFT );
		}
		graphics.setClip( 0, 0, 208, 208 );
	}

	public static final int paddleX()
	{
		return paddlePos;
	}

	public static final int paddleY()
	{
		return paddleTop;
	}

	private static int paddleHalf()
	{
		Image paddle = GameScreen.paddleImages[ powerups[6] ? 2 : powerups[16] ? 0 : 1 ];
		return paddle.getWidth() / 2;
	}

	/** The launcher lets balls start; multiball lets more than the ball count be in play. */
	public static final void setEnabled( int feature, boolean on )
	{
		enabled[ feature ] = on;
	}

	private static int ballsInPlay()
	{
		int n = 0;
		for ( int i = 0; i < ballStates.length; i++ )
			if ( ballStates[i] != 0 ) n++;
		return n;
	}

	/** A ball can be launched from the paddle. */
	public static final boolean canAim()
	{
		return enabled[ launcher ] && ballsInPlay() == 0;
	}

	/** Starts a ball from the paddle, up and to a random side. */
	public static final boolean launchBall()
	{
		if ( ! enabled[ launcher ] || ballsInPlay() >= ( enabled[ multiball ] ? ballStates.length : ballLimit ) )
			return false;
		int b = 0;
		while ( ballStates[b] != 0 ) b++;
		// 3: launched in this frame. It waits at the paddle until the next update, and the press
		// that launched it shoots nothing, so the level sees it in play before the board can clear.
		ballStates[b] = 3;
		ballX[b] = paddlePos * scaleX;
		ballY[b] = ( paddleTop - 5 ) * scaleY;
		ballDX[b] = ( random() % 2 == 0 ? 1 : -1 ) * ( 11 + random() % 12 );
		ballDY[b] = -35;
		if ( ! launched && tipsEnabled )
		{
			hintMessage = true;
			hintEnd = time() + 3000L;
		}
		launched = fireHeld = true;
		storyVisible = false;
		return true;
	}

	/**
	 * The player's keys in a level: left and right move the paddle, fast twice as far. Fire
	 * shoots with the gun or slot 2, and charges slot 1: a charge over 850 makes a fireball of
	 * the next ball the paddle sends, over 400 a faster ball.
	 */
	public static final void handleInput( boolean left, boolean right, boolean fast, boolean fire )
	{
		int step = fast ? 8 : 4, half = paddleHalf();
		if ( left ) paddlePos = Math.max( half, paddlePos - step );
		if ( right ) paddlePos = Math.min( fieldWidth - half, paddlePos + step );
		boolean inPlay = ballsInPlay() > 0;
		if ( powerups[3] || GameScreen.currentSlot == 2 && ! powerups[0] )
		{
			if ( fire && ! fireHeld && inPlay && shotDelay == 0 )
				for ( int i = 0; i < pendingDrops.length; i += 2 )
					if ( pendingDrops[i] == 0 )
					{
						pendingDrops[i] = paddlePos;
						pendingDrops[i + 1] = paddleTop - 2;
						shotDelay = 8;
						shootMode = true;
						break;
					}
		}
		else if ( fire && inPlay )
			charge = Math.min( 1000, charge + 30 );
		fireHeld = fire;
	}

	/** The cell at a point of the field, if a block stands there, else -1. */
	private static int cellAt( int fx, int fy )
	{
		int c = ( fx - 1 ) / 14, r = ( fy - 1 ) / 11;
		if ( fx < 1 || fy < 1 || c >= columns || r >= 14 || blocks[0][ r * 11 + c ] == 0 )
			return -1;
		return r * 11 + c;
	}

	/** One frame of the level: balls, shots, sparks, items, bombs and timers. */
	public static final void update()
	{
		levelTime++;
		if ( levelTime % 50 == 0 && speed < 1500 ) speed += 10;
		if ( shakeTime > 0 ) shakeTime--;
		if ( shotDelay > 0 ) shotDelay--;
		if ( hintMessage && hintEnd < time() ) hintMessage = false;
		for ( int i = 1; i < powerups.length; i++ )
			if ( powerupEnds[i] != 0 && powerupEnds[i] < time() )
			{
				powerups[i] = false;
				powerupEnds[i] = 0;
			}
		for ( int b = 0; b < ballStates.length; b++ )
			if ( ballStates[b] == 3 ) ballStates[b] = 1;
			else for ( int step = 0; step < 2 && ballStates[b] != 0; step++ ) moveBall( b );
		updateShots();
		updateItems();
		for ( int k = 0; k < bombTimer.length; k++ )
			if ( bombTimer[k] > 0 && --bombTimer[k] == 0 )
			{
				explode( k, 1 );
				GameScreen.addExplosion( hitX - 20, hitY - 20 );
			}
		// a cleared board takes the balls out of play in the same update, and launches none
		if ( isCleared() )
		{
			enabled[ launcher ] = false;
			for ( int b = 0; b < ballStates.length; b++ ) ballStates[b] = 0;
		}
	}

	/** Half a frame's move of a ball, first across, then up or down, bouncing off what it meets. */
	private static void moveBall( int b )
	{
		int fx = ( ballX[b] + ballDX[b] * speed / 2000 ) / scaleX, fy = ballY[b] / scaleY;
		int lead = fx + ( ballDX[b] > 0 ? 4 : -4 );
		int cell = Math.max( cellAt( lead, fy - 2 ), cellAt( lead, fy + 2 ) );
		if ( lead < 0 || lead >= fieldWidth || cell >= 0 && ! breakThrough( b, cell, fx, fy ) )
			ballDX[b] = -ballDX[b];
		else
			ballX[b] += ballDX[b] * speed / 2000;
		fx = ballX[b] / scaleX;
		fy = ( ballY[b] + ballDY[b] * speed / 2000 ) / scaleY;
		lead = fy + ( ballDY[b] > 0 ? 4 : -4 );
		cell = Math.max( cellAt( fx - 2, lead ), cellAt( fx + 2, lead ) );
		int half = paddleHalf();
		if ( lead < 0 || cell >= 0 && ! breakThrough( b, cell, fx, fy ) )
			ballDY[b] = -ballDY[b];
		else if ( ballDY[b] > 0 && lead >= paddleTop && lead < paddleTop + 6 && Math.abs( fx - paddlePos ) <= half + 3 )
			paddleHit( b, fx, half );
		else if ( ballDY[b] > 0 && powerups[8] && lead >= paddleTop + 5 && lead < paddleTop + 11 )
			ballDY[b] = -ballDY[b];
		else
			ballY[b] += ballDY[b] * speed / 2000;
		if ( ballY[b] / scaleY > fieldHeight )
		{
			ballStates[b] = 0;
			if ( ballsInPlay() == 0 ) charge = 0;
		}
	}

	/** A ball meets a block: it breaks it, and goes on through it as a fireball or power ball. */
	private static boolean breakThrough( int b, int cell, int fx, int fy )
	{
		GameScreen.addHitEffect( 9 + fx, 24 + fy );
		return hitCell( b, cell ) && ( ballStates[b] == 2 || powerups[18] );
	}

	private static void paddleHit( int b, int fx, int half )
	{
		GameScreen.shakeNext = true;
		ballDX[b] = ( fx - paddlePos ) * 33 / half;
		if ( ballDX[b] == 0 ) ballDX[b] = random() % 2 == 0 ? 3 : -3;
		ballDY[b] = ballStates[b] == 2 ? ballDY[b] / 2 : ballDY[b];
		ballStates[b] = 1;
		if ( charge > 850 )
		{
			ballStates[b] = 2;
			ballDY[b] *= 2;
		}
		else if ( charge > 400 )
			ballDY[b] = ballDY[b] * 3 / 2;
		else if ( ballDY[b] > 35 )
			ballDY[b] = 35;
		ballDY[b] = -ballDY[b];
		charge = 0;
	}

	/** Moves the shots (pendingDrops, x and y in pairs) and the sparks of the wings. */
	private static void updateShots()
	{
		shootMode = false;
		for ( int i = 0; i < pendingDrops.length; i += 2 )
			if ( pendingDrops[i] != 0 )
			{
				pendingDrops[i + 1] -= 5;
				int cell = cellAt( pendingDrops[i], pendingDrops[i + 1] );
				if ( cell >= 0 ) hitCell( -1, cell );
				if ( cell >= 0 || pendingDrops[i + 1] < 0 ) pendingDrops[i] = 0;
				else shootMode = true;
			}
		if ( powerups[4] && levelTime % 25 == 0 )
		{
			int half = paddleHalf();
			for ( int i = 0, side = -1; i < sparkX.length && side <= 1; i++ )
				if ( sparkX[i] == 0 )
				{
					sparkX[i] = ( paddlePos + side * half ) * scaleX;
					sparkY[i] = ( paddleTop - 4 ) * scaleY;
					side += 2;
				}
			GameScreen.flashFlags = 3;
		}
		for ( int i = 0; i < sparkX.length; i++ )
			if ( sparkX[i] > 0 )
			{
				sparkY[i] -= 6 * scaleY;
				int cell = cellAt( sparkX[i] / scaleX, sparkY[i] / scaleY );
				if ( cell >= 0 ) hitCell( -1, cell );
				if ( cell >= 0 || sparkY[i] < 0 ) sparkX[i] = 0;
			}
	}

	/** Items fall two pixels a frame; the paddle catches them. */
	private static void updateItems()
	{
		int half = paddleHalf();
		for ( int i = 0; i < itemKind.length; i++ )
			if ( itemKind[i] >= 0 )
			{
				itemY[i] += 2;
				if ( itemY[i] + 4 >= paddleTop && itemY[i] - 4 <= paddleTop + 8 && Math.abs( itemX[i] - paddlePos ) <= half + 4 )
				{
					catchItem( itemKind[i], itemX[i], itemY[i] );
					itemKind[i] = -1;
				}
				else if ( itemY[i] > fieldHeight )
					itemKind[i] = -1;
			}
	}

	private static void catchItem( int kind, int fx, int fy )
	{
		GameScreen.collectedItems++;
		GameScreen.bonus += 50;
		GameScreen.addFloatingText( "50", 9 + fx, 24 + fy - 10 );
		SoundPlayer.play( kind == 13 || kind == 16 ? 2 : 5, 1 );
		if ( kind == 0 )
		{
			GameScreen.gemCount++;
			if ( ++bonusItems == 3 ) SoundPlayer.play( 6, 1 );
		}
		else if ( kind == 1 )
		{
			extraItems++;
			enabled[ multiball ] = true;
			GameScreen.queuedBalls++;
			GameScreen.bonusTimerActive = true;
		}
		else if ( kind == 2 )
		{
			extraItems++;
			GameScreen.shotsLeft++;
		}
		else
		{
			powerups[ kind ] = true;
			powerupEnds[ kind ] = time() + 15000L;
			// a wide paddle and a small one undo each other
			if ( kind == 6 || kind == 16 )
			{
				powerups[ 22 - kind ] = false;
				powerupEnds[ 22 - kind ] = 0;
			}
		}
	}

	private static void dropItem( int kind, int fx, int fy )
	{
		for ( int i = 0; i < itemKind.length; i++ )
			if ( itemKind[i] < 0 )
			{
				itemKind[i] = kind;
				itemX[i] = fx;
				itemY[i] = fy;
				return;
			}
	}

	private static int specialsLeft()
	{
		int n = 0;
		for ( int l = 0; l < 4; l++ )
			for ( int i = 0; i < 154; i++ )
				if ( ( blocks[l][i] & 0x20 ) != 0 ) n++;
		return n;
	}

	/**
	 * Hits the top block of a cell: source is the ball, -1 a shot, -3 a bomb, -2 the one-block
	 * rule, which always breaks it. Type 8 never breaks; a locked block (0x4000) holds while
	 * special blocks are left, then loses its lock to a hit; type 7 cracks (0x40) before it
	 * breaks, unless a fireball hits it. A special block (0x20) drops a gem, three in a level,
	 * then power-ups; after 'powerupTimer' any block may drop one. Gives whether it broke.
	 */
	public static final boolean hitCell( int source, int cell )
	{
		int layer = 3;
		while ( layer > 0 && blocks[ layer ][ cell ] == 0 ) layer--;
		short block = blocks[ layer ][ cell ];
		int type = block & 0x1f, c = cell % 11, r = cell / 11;
		boolean force = source == -2 || source >= 0 && ballStates[ source ] == 2;
		dirtyColumns[ c ] = true;
		if ( source != -2 && isIndestructible( type ) ) return false;
		if ( ! force && ( block & 0x4000 ) != 0 )
		{
			if ( specialsLeft() == 0 ) blocks[ layer ][ cell ] &= ~0x4000;
			return false;
		}
		if ( ! force && type == 7 && ( block & 0x40 ) == 0 )
		{
			blocks[ layer ][ cell ] |= 0x40;
			return false;
		}
		blocks[ layer ][ cell ] = 0;
		int points = 10 * ( layer + 1 );
		GameScreen.bonus += points;
		GameScreen.addFloatingText( "" + points, 9 + c * 14, 24 + r * 11 );
		GameScreen.startDust( c, r, 2 );
		SoundPlayer.play( 0, 1 );
		int fx = 1 + c * 14 + 7, fy = 1 + r * 11 + 5;
		if ( ( block & 0x20 ) != 0 )
		{
			GameScreen.addCellExplosion( cell );
			dropItem( gemsDropped < 3 ? 0 : ITEM_KINDS[ random() % ITEM_KINDS.length ], fx, fy );
			if ( gemsDropped < 3 ) gemsDropped++;
		}
		else if ( time() > powerupTimer && random() % 10 == 0 )
			dropItem( ITEM_KINDS[ random() % ITEM_KINDS.length ], fx, fy );
		return true;
	}

	/**
	 * A ball (its 9x9 box at x, y) meets a bomb: the bomb blows up the blocks around it, a
	 * fireball's twice as far, and sets off the bombs near it a little later.
	 */
	public static final boolean checkHit( int x, int y, boolean fire )
	{
		for ( int k = 0; k < bombTimer.length; k++ )
			if ( bombTimer[k] == 0 && Math.abs( 9 + bombX[k] - 4 - x ) < 9 && Math.abs( 24 + bombY[k] - 4 - y ) < 9 )
			{
				explode( k, fire ? 2 : 1 );
				return true;
			}
		return false;
	}

	private static void explode( int k, int radius )
	{
		bombTimer[k] = -1;
		hitX = 9 + bombX[k];
		hitY = 24 + bombY[k];
		int c = ( bombX[k] - 1 ) / 14, r = ( bombY[k] - 1 ) / 11;
		for ( int rr = Math.max( 0, r - radius ); rr <= r + radius && rr < 14; rr++ )
			for ( int cc = Math.max( 0, c - radius ); cc <= c + radius && cc < columns; cc++ )
				if ( blocks[0][ rr * 11 + cc ] != 0 ) hitCell( -3, rr * 11 + cc );
		for ( int j = 0; j < bombTimer.length; j++ )
			if ( bombTimer[j] == 0 && Math.abs( bombX[j] - bombX[k] ) <= 14 * radius + 7 && Math.abs( bombY[j] - bombY[k] ) <= 11 * radius + 5 )
				bombTimer[j] = 8;
		shakeTime = 15;
		GameScreen.bonus += 100;
		SoundPlayer.play( 0, 1 );
	}

	/** What the level still waits for: falling items and bombs about to go off. */
	public static final int countCombos()
	{
		int n = 0;
		for ( int i = 0; i < itemKind.length; i++ )
			if ( itemKind[i] >= 0 ) n++;
		for ( int k = 0; k < bombTimer.length; k++ )
			if ( bombTimer[k] > 0 ) n++;
		return n;
	}

	/** The shots in flight. */
	public static final void drawShots()
	{
		int color = graphics.getColor();
		graphics.setColor( 0xffff40 );
		for ( int i = 0; i < pendingDrops.length; i += 2 )
			if ( pendingDrops[i] != 0 )
			{
				graphics.fillRect( 24 + pendingDrops[i], 24 + pendingDrops[i + 1], 3, 6 );
				invalidate( 24 + pendingDrops[i], 24 + pendingDrops[i + 1], 3, 6 );
			}
		graphics.setColor( color );
	}

	/** Slot 2's aim: a dotted line from the paddle up to the first block above it. */
	public static final void drawAim()
	{
		int color = graphics.getColor();
		graphics.setColor( 0xffffff );
		for ( int y = paddleTop - 6; y > 0 && cellAt( paddlePos, y ) < 0; y -= 6 )
			graphics.fillRect( 25 + paddlePos, 24 + y, 1, 2 );
		graphics.setColor( color );
		invalidate( 25 + paddlePos, 24, 1, paddleTop );
	}

	/** Falling items and bombs. */
	public static final void drawPowerups()
	{
		graphics.setClip( 0, 0, 208, 208 );
		for ( int i = 0; i < itemKind.length; i++ )
			if ( itemKind[i] >= 0 )
				drawImage( itemKind[i] == 0 ? GameScreen.gemImages[ i % 4 ] : iconImages[ itemKind[i] ], 21 + itemX[i], 20 + itemY[i] );
		for ( int k = 0; k < bombTimer.length; k++ )
			if ( bombTimer[k] >= 0 && ( bombTimer[k] == 0 || bombTimer[k] % 2 == 1 ) )
				drawImage( iconImages[ BOMB ], 21 + bombX[k], 20 + bombY[k] );
	}

	/** The tutorial chapter's line, until the first ball is launched. */
	public static final void drawStory()
	{
		drawBox( 24, 130, 160, 44 );
		drawTextBox( 28, 134, 152, 38, tutorialTexts[ chapter ], 0, 0, 9999, true );
	}

	// ---------------------------------------------------------------- speech

	/** Who (1 or 2) says text in the speech bar; 4 (or no text) ends the speech. */
	public static final void say( int who, String text )
	{
		if ( text != null && ( who == 1 || who == 2 ) )
		{
			speechText = text;
			speechStart = time();
			overlayState = 1;
			SoundPlayer.play( who == 1 ? 3 : 4, 1 );
		}
		else
		{
			speechText = null;
			overlayState = 0;
			invalidate( 0, 208 - barHeight, 208, barHeight );
		}
	}

	/** The character of the slot in play speaks. */
	public static final void showSpeech( String text )
	{
		say( GameScreen.currentSlot, text );
	}

	/** 1 while a speech shows: its typing, then 2.5 s; 0 after. */
	public static final int speechState()
	{
		if ( speechText != null && time() - speechStart > speechText.length() * 40L + 2500L )
			say( 4, null );
		return speechText != null ? 1 : 0;
	}

	/** The speech bar slides in from below for the start speech. */
	public static final void startBanner()
	{
		bannerSlide = barHeight;
	}
}
