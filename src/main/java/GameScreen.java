/*
 * Runs a 208x208 MIDP brick-breaker front end. run plays the splash, zoom intro, logo reveal,
 * language and sound choice and a story screen, then loops over a menu state machine driven by
 * menuIndex. Level mode and random mode both call playLevel, which loops once per frame over
 * input, Engine.update and drawFrame until the board is won, lost or left through the pause menu.
 * It returns a code that run turns into score, stars, unlocked levels and saved records. Almost
 * all state sits in static fields shared with Engine, so loadGameResources and playLevel must
 * allocate images and effect arrays before drawFrame or the add methods use them. Hits,
 * explosions, dust and floating numbers live in fixed slot arrays: the add methods fill a free
 * slot and the draw methods advance and free it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {

	// these are screen specific variables:
	private static Graphics offGraphics;
	/**
	 * Target of every draw call here; run sets it and copies it into Engine.graphics before
	 * anything is drawn.
	 */
	public static Graphics graphics;
	public static Image background;
	/**
	 * Set when a banner speech starts after the level intro. drawFrame clears it once speechState
	 * is no longer 1, and zeroes timeoutAt at the same time so the ball can be launched.
	 */
	public static boolean bannerActive;
	/**
	 * Set by resetProgress. run consumes it on its next loop pass to put the level cursor back to
	 * 0.
	 */
	private static boolean resetRequested;
	/**
	 * Hit-animation slots. addHitEffect and drawFrame use only the first four: 0 means free, and 1
	 * up to hitFrames.length picks the image to show.
	 */
	public static int[] effectX, effectY, effectFrame;


	/**
	 * Milliseconds past timeoutAt after which playLevel launches the ball without a key press.
	 */
	public static int timeLimit = 3000;
	/**
	 * shiftX and shiftY are per-layer pixel offsets for stacked blocks. bonus is the level's
	 * points, and displayedBonus is the value the HUD counter has counted up to so far. ballCount
	 * is recounted by drawFrame every frame.
	 */
	public static int shiftX, shiftY, ballCount, displayedBonus, bonus, score;
	public static boolean randomMode, shakeNext, loading;
	public static String[] labels;
	public static boolean backRequested;

	public static Image[] gemImages;

	/**
	 * Engine.time value before which a key press cannot launch the ball. The aim hint in drawFrame
	 * also waits for it.
	 */
	public static long timeoutAt;

	/**
	 * Intro zoom factors in ten-thousandths: drawCommandSequence divides by them, so 10000 draws
	 * at 1:1 and 20 magnifies 500 times.
	 */
	public static int zoomX, zoomY;
	/**
	 * Screen point that the zoomed intro rectangles are placed around.
	 */
	public static long originX, originY;

	public static boolean fullRedraw;
	
	/**
	 * Shot counts per mode: index 0 for random mode, and 1 and 2 for the two paddle styles in
	 * level mode. currentSlot picks one, and level mode is over when slots 1 and 2 are both 0.
	 */
	public static short[] slots = new short[3];
	public static int currentSlot;
	public static final short[] powers = {1, 2, 4};

    public static int counterA;
    public static int counterB;

	public static boolean hintsEnabled = true;
	public static int[] bounceOffsets = {0,-10,0,+10};
	public static long startTime;
	public static int pendingCount;
	public static Image panelImage;
	public static int selectedCell;

	/**
	 * Block set currently held in blockImages; -1 forces the first loadBlockImages call to load.
	 */
	public static int lastBlockSet = -1;
	public static boolean initialized = false;
	/**
	 * 1-based menu result of the last chooseLanguage; -1 until a language is chosen.
	 */
	public static int languageIndex = -1;

    public static boolean playing;
    public static boolean menuOpen = false;

    public static byte[] sineTable = {
    	15, 17, 18, 20, 21, 22, 24, 25,
    	26, 27, 28, 29, 29, 30, 30, 30,
    	30, 30, 29, 29, 28, 27, 26, 25,
    	24, 23, 21, 20, 18, 17, 15, 14,
    	12, 11, 9, 8, 6, 5, 4, 3, 2, 1, 1,
    	0, 0, 0, 0, 0, 1, 1, 2, 3, 4, 5, 6, 7, 9, 10, 12, 13, 

    };

	/**
	 * Ticks counted after the intro zoom has finished; showIntro uses it to time the flash and the
	 * end of the intro.
	 */
	public static int introFrames;
	public static boolean introFinished;
	/**
	 * When true, playLevel skips input and Engine.update but still draws the frame.
	 */
	public static boolean frozen;
	/**
	 * Increments once per frame unless dialogOpen is set. Its low bits pace explosions, dust,
	 * charge blinking, ball blinking and the laser line.
	 */
	public static int frameTick;
	/**
	 * bonusTimerActive, tickCounter and queuedBalls together release queued extra balls at fixed
	 * frame intervals in playLevel.
	 */
	public static boolean bonusTimerActive;
	public static int tickCounter;
	public static int queuedBalls;

	public static int collectedItems;
	
	/**
	 * True while a tip countdown, a speech or the pause menu is up. It freezes frameTick,
	 * counters, explosions, dust and floating texts, and stops input.
	 */
	public static boolean dialogOpen = false;
	public static int attempts;

	public static int comboCount;
	
	/**
	 * countdownEnd is a wall-clock time in milliseconds. drawFrame shows the seconds left until it
	 * and ends the pause when it passes.
	 */
	public static boolean countdownActive;
	public static long countdownEnd;

	public static String[] textTable;

	/**
	 * Destructible blocks counted by drawFrame. nextHintAt stays 0 until the single-block timer in
	 * playLevel has started.
	 */
	public static int remainingBlocks;
	public static long nextHintAt;

	/**
	 * Per ball, the last six screen positions drawn as the fireball trail; 0 marks an unused
	 * entry.
	 */
	public static int[][] trailX;
	public static int[][] trailY;
	public static Image[] dustFrames;
	public static Image[] sideImages;
	public static Image[] sideHoverImages;
	public static Image[] hitFrames;
	public static Image[] paddleImages;
	public static Image[] chargeImages;
	public static Image digitFont;
	public static Image boardImage;
	public static Image boardBuffer;
	public static Image lockImage;
	public static Image specialBlockImage;
	public static Image ballImage;
	public static Image ballFlashImage;
	public static Image[][] blockImages;
	public static Image wingImage;
	public static Image hintImage;
	/**
	 * Green parts of the six outer trail circles, from the newest position outward, so the trail
	 * fades from orange to red.
	 */
	public static int[] glowGreen = {0x80,108,78,48,19,0};
	/**
	 * glowBlue and glowGreenInner colour the four inner trail circles drawn over the outer ones.
	 */
	public static int[] glowBlue = {0xFF,0,0,0};
	public static int[] glowGreenInner = {0xFF,0xFF,192,128};
	/**
	 * 0 when Engine reports the board cleared and 1 otherwise. It is recomputed at the end of
	 * every playLevel frame and overridden to 1 when balls and shots run out.
	 */
	public static int playState;
	public static int gemCount;
	/**
	 * Balls the player can still launch in the current level; run copies it from a slot before
	 * play and back afterwards.
	 */
	public static short shotsLeft;
	public static long messageEnd;
	/**
	 * Index into Engine.messages of the message shown in mid-screen, or -1 for none; messageEnd is
	 * the Engine.time at which it expires.
	 */
	public static int messageIndex;
	public static boolean hintShown;
	/**
	 * Bits 0 and 1 lower the left and right wing sprites by 4 pixels for one frame; drawFrame
	 * clears them after drawing.
	 */
	public static int flashFlags;


	/**
	 * Refills all three shot slots to 5 and clears bonus, score and Engine's saved lives and
	 * score. With keepProgress it also rewinds progress to the start of the current world of ten
	 * levels, but never more than two levels back. For example, level 23 gives startAt 20, which
	 * is below 21, so startAt becomes 21; level 21 gives 20, which stays. Results from startAt
	 * onward are cleared and the records are saved.
	 */
	public static final void resetGame( boolean keepProgress ) 
	{
		slots[0] = slots[1] = slots[2] = 5;
		bonus = score = 0;
		Engine.savedLives1 = Engine.savedLives2 = 5;
		Engine.savedScore = 0;
		
		if ( keepProgress )
		{
			// restart at the start of the current world, but at most two levels back
			int startAt = 10*( Engine.currentLevel / 10 );
			if (startAt < Engine.currentLevel - 2 ) startAt = Engine.currentLevel - 2;

			for ( int i = startAt; i <  Engine.levelResults.length ; i++ )
			{
				Engine.levelResults[i] = 0;
				// levelStates values of 2 or more drop by 2; values 0 and 1 are left as they are.
				if ( Engine.levelStates[i] >= 2) Engine.levelStates[i] -= 2;
			}
			
			// startAt is unlocked and made both current and resume level, so the level select
			// opens on it.
			Engine.unlockLevel(startAt, true);
			Engine.currentLevel = Engine.resumeLevel = startAt;
			Engine.saveRecords();
		}
	}

	/**
	 * Unlike resetGame, clears the high score, the current level and every level result, and
	 * lowers every level state. It then saves and flags run to move its level cursor back to 0.
	 */
	public static final void resetProgress() 
	{		
		resetGame( false );
		
		// reset everything
		Engine.highScore = Engine.currentLevel = 0;
		for ( int i = 0; i <  Engine.levelResults.length ; i++ )
		{
			Engine.levelResults[i] = 0;
		}

		for ( int i = 0; i <  Engine.levelStates.length ; i++ )
		{
			if ( Engine.levelStates[i] >= 2) Engine.levelStates[i] -= 2;
		}
		
		Engine.saveRecords();
		resetRequested = true;
	}

	
	/**
	 * style is the paddle slot (currentSlot). Charge images load only for style 1. File names join
	 * style and index, so style 2, index 0 reads "paddle_20". drawFrame uses index 2 with powerup
	 * 6, index 0 with powerup 16 and index 1 otherwise.
	 */
	public static final void loadPaddleImages( int style ) {

		if ( style == 1 ){
			chargeImages = null;
			chargeImages = new Image[3];
			for ( int i = 0; i < chargeImages.length; i++ )
				chargeImages[i] = Engine.loadImage( "charge_" + i + ".pim", "charge_" + i + ".ppl" );
		}
		
		paddleImages = null;
		paddleImages  = new Image[ 3];
		for ( int i = 0; i < paddleImages.length; i++ )
		{
			String fileName = "paddle_" + style + i; 
			paddleImages[i] = Engine.loadImage( fileName + ".pim", fileName + ".ppl" );
		}

	}
	

	/**
	 * Does nothing in special mode, or when set equals lastBlockSet, so repeated calls for one set
	 * cost no loading. Row 0 holds the plain images and row 1 the variants, and drawFrame picks
	 * the row from bits 6-7 of a block value. Entries 1 to 6 come from files, so set 0, entry 3
	 * reads "blk_03", and entry 0 is never filled.
	 */
	public static final void loadBlockImages( int set ) 
	{

		if ( Engine.specialMode  )
		{
			return;
		}
			
		if ( set == lastBlockSet )
		{
			return;
		}

		
		// Clearing the reference first makes the null check below always allocate new arrays for
		// the new set.
		blockImages = null;
		
		if ( lockImage == null )
			lockImage = Engine.loadPackedImage( (short) 9280, (short) -5741 );
		
		if ( specialBlockImage == null )
			specialBlockImage = Engine.loadPackedImage( (short) -19825, (short) 32604 );
		
		if ( blockImages == null )
		{
	    	blockImages = new Image[2][];
	    	blockImages[0] = new Image[9];
	    	blockImages[1] = new Image[9];
		}
		

    	for ( int i = 1; i <= 6; i++ )
    	{
    		String fileName = "blk_" + set + i;
        	blockImages[0][i] = Engine.loadImage( fileName + ".pim", fileName + ".ppl" );
    	}
    	
    	blockImages[0][7] = Engine.loadPackedImage( (short) -14757, (short) 2952 );
    	blockImages[0][8] = Engine.loadPackedImage( (short) 24079, (short) -27684 );
    	
    	
    	for ( int i = 1; i <= 6; i++ )
    	{
    		String fileName = "blk_h" + set + i;
        	blockImages[1][i] = Engine.loadImage( fileName + ".pim", fileName + ".ppl" );
    	}
    	
    	blockImages[1][7] = Engine.loadPackedImage( (short) -17089, (short) 28908 );
    	// Row 1 shares the row 0 image for entry 8 instead of loading its own.
    	blockImages[1][8] =  blockImages[0][8];

        lastBlockSet = set;
	}
	
	/**
	 * Draws the background and text 0 in a text box. With animated false it draws one frame and
	 * returns, leaving the background loaded. With animated true it runs at syncFrame(20) with
	 * eight hit animations at random spots until key bit 0 is pressed, then frees the background.
	 */
	public static final void showIntroText( boolean animated ) 
	{
		if ( background == null )
			background =  Engine.loadPackedImage( (short) -25178, (short) 20597 ); 
		
		String text = Engine.getText( 0 );
		
		if ( hitFrames == null && animated )
		{
			hitFrames = new Image[4];
	       	for ( int i = 0; i < hitFrames.length; i++ )
	       	{		
	       		hitFrames[i]  = Engine.loadImage( "hit2_" + i + ".pim", "hit2_" + i + ".ppl" );
	    	}
		}
		
		
		final int NUM_FIREBALLS = 8;

		
		int[] x = new int[ NUM_FIREBALLS ], y = new int[ NUM_FIREBALLS ], frame = new int[ NUM_FIREBALLS ];
    	for ( int i = 0; i < NUM_FIREBALLS; i++ )
    	{
    		// For a non-negative random value, x falls in 75..124 and y in 120..134.
    		x[i] = 50 + Engine.random()%50 + 25;
    		y[i] = 120 + Engine.random()%15;
    		
    		// Start frames are spread over 0..79 so the bursts do not fire together.
    		frame[i] = Engine.random()%80;
    	}

    	Engine.readKeys();
    	
		do {

			Engine.syncFrame( 20 );

			Engine.readKeys();

			graphics.setClip(0, 0, 208, 208 );
	    	
            int c = graphics.getColor();
            graphics.setColor( 0, 0, 0 );
            graphics.fillRect(0, 0, 208, 208);

            graphics.setColor( c );
            
	        graphics.drawImage( background, 0, 0, 0 );
	        
			if ( animated )
			{
		          for ( int i = 0; i < NUM_FIREBALLS; i++ )
		          {
		        		  frame[i]++ ;
		        		  // Each burst cycles through 81 frame values. Frames 0..15 show the four
		        		  // hit images for four ticks each (frame/4), and the rest draw nothing.
		        		  // On wrapping, the burst moves to a new random spot.
		        		  if ( frame[i] > 20*4 )
		        		  {
			        		  frame[i] = 0;

			        		  x[i] = 50 + Engine.random()%50+ 25;
			        		  y[i] = 120 + Engine.random()%15;
		        		  }

			        		if ( frame[i] < hitFrames.length*4 )
			        		    graphics.drawImage( hitFrames[frame[i]/4], x[i], y[i], 0 );
		          }
			}
			
			Engine.drawTextBox( 0, 69,
					208, 208,
					text, 0, 0, 999, true);
			

			if ( animated ) {
				Engine.softkeysVisible = true;
				Engine.softkeyMode = 1;
				Engine.drawSoftkeys();
			}
			
			Engine.screen.refresh();

				// The non-animated call returns here, after a single refresh and before endFrame.
				if ( ! animated ) return;
			
				Engine.endFrame();

		} while( ( Engine.keys  & 1 ) == 0 );
		
		
		// Clears the keys so the press that ended the screen does not act on the next one. The
		// background is then dropped and collected to free memory.
		Engine.resetKeys( false );
		
		background = null;
		System.gc(); System.gc();

		Engine.sleep( 100L );
	}

	/**
	 * Sets up a 10-channel sound player and loads the theme into channel 9, then loads Engine's
	 * level tables and levelStates. run calls it once, while the story screen is shown.
	 */
	public static final void loadSavedData()
	{
		SoundPlayer.init(10);
		SoundPlayer.load(9, "theme", 1, 15902);

		Engine.primaryTable =  Engine.loadTable( (short) -17461 );
		Engine.secondaryTable = Engine.loadTable( (short) 20712 );
		Engine.levelStates = Engine.loadValues( (short) 3803 );
	}

	/**
	 * Loads the gameplay sounds and images, allocates the trail and effect arrays, prepares board,
	 * objects, menus and texts, and sets initialized. run calls it on the first entry into level
	 * or random mode. Channels 0, 2, 3, 4 and 5 hold the effects and speech that stopSounds stops;
	 * 7 and 8 hold the round and game-over jingles.
	 */
	public static final void loadGameResources()
	{
		Engine.busyLoading = true;
		SoundPlayer.load(2, "powerdown", 7, 384);
		SoundPlayer.load(0, "hit_explode", 7, 473);
		SoundPlayer.load(3, "boy_speak", 7, 897);
		SoundPlayer.load(4, "girl_speak", 7, 789);
		SoundPlayer.load(5, "genie", 7, 978);
		SoundPlayer.load(6, "all3gems", 1, 696);
		
		SoundPlayer.load(7, "rounddone", 1, 497);
		SoundPlayer.load(8, "gameover", 1, 261);
			
		SoundPlayer.load(1, "map_theme", 1, 5810);

		
		sideImages = new Image[2];
		sideHoverImages = new Image[2];
		sideImages[0] = Engine.loadPackedImage( (short) 7959, (short) -11580 );
		sideImages[1] = Engine.loadPackedImage( (short) 12883, (short) -128 );
		sideHoverImages[0] = Engine.loadPackedImage( (short) -29294, (short) 16449 );
		sideHoverImages[1] = Engine.loadPackedImage( (short) -24362, (short) 27909 );

		explosionFrames = new Image[7];
		for ( int i = 0; i < explosionFrames.length; i++ )
			explosionFrames[i] = Engine.loadImage( "explosion2_" + i + ".pim", "explosion2_" + i + ".ppl" );

		if ( panelImage == null )
			panelImage = Engine.loadPackedImage( (short) -1247, (short) 14066 );
		
		specialBlockImage = Engine.loadPackedImage( (short) -19825, (short) 32604 );
		
		gemImages = new Image[4];
		
		gemImages[0] = Engine.loadPackedImage( (short) -6730, (short) 10341 );
		gemImages[1] = Engine.loadPackedImage( (short) -14200, (short) 1371 );
		gemImages[2] = Engine.loadPackedImage( (short) -10223, (short) 5570 );
		gemImages[3] = Engine.loadPackedImage( (short) 3660, (short) -15457 );
		
		digitFont =  Engine.loadPackedImage( (short) -4792, (short) 8347 ); // digits font

		
		dustFrames = new Image[8];
		for ( int i = 0; i < dustFrames.length; i++ )
			dustFrames[i] = Engine.loadImage( "c_dust_" + i + ".pim", "c_dust_" + i + ".ppl" );

		
		hintImage  = Engine.loadPackedImage( (short) 1929, (short) -13734 );
		
		// Loads block set 0 and records it as lastBlockSet.
		loadBlockImages( 0 );
		
		
    	wingImage  = Engine.loadPackedImage( (short) 21533, (short) -26162 );
       	
       	// The hit animation may already be loaded by the animated intro text.
       	if ( hitFrames == null ) {
			hitFrames = new Image[4];
		   	for ( int i = 0; i < hitFrames.length; i++ )
		   	{		
		   		hitFrames[i]  = Engine.loadImage( "hit2_" + i + ".pim", "hit2_" + i + ".ppl" );
		   	}
       	}


    	// Ten trails of six points each; drawFrame indexes them by ball number 0..8.
    	trailX = new int[10][];
    	trailY = new int[10][];
    	for ( int i = 0; i < trailX.length; i++ )
    	{
    		trailX[i] = new int[6];
    		trailY[i] = new int[6];
    	}
    	
    	
    	Engine.prepareBoard(); 
    	Engine.resetState();
    	Engine.prepareObjects(); 
    	Engine.setState( 0 );

	   	Engine.busyLoading = true;
    	effectFrame = new int[20];
    	effectX = new int[20];
    	effectY = new int[20];

	   	Engine.prepareMenus();
	   	textTable = Engine.loadTexts( 37, -1 );
	   	Engine.wobbleTable = Engine.loadValues( (short) -8746 );
	   	
	   	Engine.busyLoading = false;
	   	
	   	initialized = true;
	}

	/**
	 * choose language
	 * @return true, if language has changed
	 */
	public static final boolean chooseLanguage() {
		
    	short[] languageKeys = {
				133,
				-24943,
				-9097,
				3400,
				20266
	    	};
    	
    	String[] languageNames = {
				"ENGLISH",
				"FRANCAIS",
				"DEUTSCH",
				"ESPANOL",
				"ITALIANO"
	    	};

    	int languageCode = 0;
    	
		while ( ( languageCode = Engine.showMenu( languageNames,  false,  0, 0, true, 1 )) <= 0 || languageCode > languageNames.length );
		
		// Choosing the current language again returns false and skips reloading.
		if ( languageCode == languageIndex )
		{
			return false;
		}
		
    	languageIndex = languageCode;
		// Menu codes are 1-based, so code 3 loads the third key.
		Engine.loadLanguage( languageKeys[ languageCode - 1 ] );
		
		return true;
	}

	/**
	 * Shows the paused menu until it returns 1, with menuOpen set and backRequested cleared on
	 * both sides.
	 */
	public static final void showPausedScreen()
	{
		menuOpen = true;

		backRequested = false;

		while ( Engine.showMenu( Engine.pausedMenu, false, 0, 2, true, 1 ) !=1 )
		{
		}
		
		backRequested = false;

		menuOpen = false;
		Engine.releaseMenu(); 

	}
	
	/**
	 * Game thread entry: it runs the startup sequence once and then loops over the menus until the
	 * exit menu returns. In the loop, menuIndex selects the screen: 0 main, 1 level mode, 2 random
	 * mode, 4 options, 41 reset confirm, 5 help, 6 about, 7 scores and 8 exit. Any Exception ends
	 * the method silently.
	 */
	public static final void run( final Graphics g )
	{		

		try {
    	graphics = g;
    	Engine.graphics = graphics;

    	// Starts with five shots before any saved lives are restored.
    	shotsLeft = 5;
    	
    	backRequested = false;
    	playing = true;
    	
    	graphics.setColor( 255, 0, 0 );
    	graphics.setClip(0, 0, 208, 208);
    	
    	graphics.fillRect(0, 0, 208, 208);
    	
		Engine.screen.refresh();

	     Engine.showSplash();

	     showIntro();

	     showLogo();

	     graphics.setClip(0, 0, 208, 208);
		 fade(graphics, true);
    	 
         startTime = System.currentTimeMillis();
         
         java.lang.System.gc(); java.lang.System.gc();
	     Engine.sleep( 100L );
	     
	     Engine.busyLoading = true;
	     Engine.configure( 2 );
	     Engine.playSequence(0, (short) 24694, (short) -21083, (short) 4300, 
	    		 (byte) 5, (short) 24080, 0, 2 );

	     // flash screen
	     Engine.flashScreen();
	     Engine.busyLoading = true;
	     
         // Sound stays off during the language and sound menus. The sound menu repeats while it
         // returns 0; choice 1 turns sound on and any other choice turns it off. The setting is
         // stored in settings[0] and marked changed.
         SoundPlayer.enabled = false;

         chooseLanguage();
         
         Engine.soundOn = false;
         Engine.soundMenu = Engine.loadTexts( 45, -1 );
         
         int selected;
         for(;;)
         {
         	selected = Engine.showMenu( Engine.soundMenu, false,  0, 2, true, 1 );
         	
         	if ( selected != 0 ) break;
         }
         
         Engine.settingsChanged[ 0 ] = true;
         Engine.settings[0] = (short) ( selected == 1 ? 1 : 0 );
         Engine.soundOn = ( Engine.settings[0]  ==  1 );
         SoundPlayer.enabled = Engine.soundOn;

	     Engine.playSequence(1, (short) -5483, (short) 10054, (short) -26065, 
	    		 (byte) 3, (short) -11021, 1 , 2 );
	    	
         // The static story screen stays visible while loadSavedData and the following loading
         // steps run.
         showIntroText( false );
		 loadSavedData();

	     Engine.seedRandom( (int) System.currentTimeMillis() );
	     
	     Engine.setClock( 0L );

	     java.lang.System.gc();java.lang.System.gc();
	     Engine.sleep( 100L );
	     
	     graphics.setClip(0, 0, 208, 208 );
		 
         java.lang.System.gc();java.lang.System.gc();
	     Engine.sleep( 100L );
	     	        
	     // 50 levels in total; cell 49 is the last and triggers showEnding in level mode.
	     Engine.setLevelCount( 50 );

	     Engine.loadProgress();

    	Engine.busyLoading = false;
    	hintsEnabled = false;
    	
    	SoundPlayer.setVolume( Engine.volume );
    	SoundPlayer.play(9, 1);
      	SoundPlayer.update();

        showIntroText( true );
        
	    Engine.busyLoading = true;

	    Engine.loadMenus();

	    // Every level up to the saved current level is unlocked on start.
	    for ( int i = 0; i <= Engine.currentLevel ; i++ ) 
	    	Engine.unlockLevel( i, true );

	    
	    boolean loadNeeded = false;
		int lastSelected = 0;
		
		int menuIndex = 0;
		 
    	// Slot 0 (random mode) always starts full, while the two level-mode slots and the score
    	// come from the saved records.
    	slots[0] = 5;
    	slots[1] = (short) Engine.savedLives1;
    	slots[2] = (short) Engine.savedLives2;
    	score = Engine.savedScore;
	    
	    labels = Engine.loadTexts( 55, -1 );
	    
	    Engine.busyLoading = false;
	    
	    playing = false;
	    backRequested  = false;

	    // The menu blocks below are separate ifs, not else-ifs. A choice made in the main menu,
	    // such as 4, therefore runs its own block in the same pass, and a block that sets
	    // menuIndex to 0 shows the main menu on the next pass.
	    for (;;)
	 	{		
	    	if ( loadNeeded )
	    	{	
			     java.lang.System.gc();
				 loadNeeded = false;
	    	}		

	    	if ( resetRequested ) {
	    		lastSelected = 0;
	    		resetRequested = false;
	    	}        
	    	
	    	// Keeps the theme running on every menu screen except the two play modes.
	    	if (  menuIndex != 1 && menuIndex != 2 && ! SoundPlayer.isPlaying( 9, -1 ) ) 
	    		SoundPlayer.play(9, 1);
	     	
	     	// main menu
	     	if ( menuIndex == 0 )
	     	{
	     		lastSelected = 0;
	     		menuIndex = Engine.showMenu( Engine.mainMenu, false,  0, 0, true, 1 );
	     		
	     		// 9999 is the menus' back code; backing out of the main menu simply shows it
	     		// again.
	     		if ( menuIndex == 9999 ) menuIndex = 0;

	  		 	if ( menuIndex == 1 || menuIndex == 2 )
	     		{
	 		 		Engine.releaseMenu();
	     			
	     			SoundPlayer.stopAll();
	     			
	     			SoundPlayer.update();
	     			
	 		 		java.lang.System.gc();
			     	Engine.releaseMenu();

			     	if ( ! initialized ) {
						loadGameResources();
	     			}

	     			// If both level-mode slots are empty, play starts from a fresh reset.
	     			if ( slots[1] == 0 && slots[2] == 0 )
	     				resetGame( false );

	     			bonus = 0;
	     			// Level mode resumes the saved score. Random mode starts with score 0 and a
	     			// full slot 0.
	     			if ( menuIndex == 1 ) score = Engine.savedScore;
	     			else {
	     				score = 0;
	     				slots[0] = 5;
	     			}
	 		 	}
	     	}
	    	
			// level mode
	    	if ( menuIndex == 1 )  
	     	{
				randomMode = false;
				slots[1] = (short) Engine.savedLives1;
				slots[2] = (short) Engine.savedLives2;

	     		SoundPlayer.stop( 9 );
	     		SoundPlayer.update();
	     		// Returns the chosen cell, or -1 when the player backs out.
	     		selectedCell = Engine.selectLevel(graphics, lastSelected  );
		       
	     		if ( selectedCell == -1 )
	     		{
	     			menuIndex = 0; // back
	     			SoundPlayer.stopAll();
	     			SoundPlayer.update();
	     			continue;
	     		}
	   		    
	     		lastSelected = selectedCell;
	     		// The slot's shots move into shotsLeft and the slot is zeroed for the round; a
	     		// negative result puts shotsLeft back.
	     		shotsLeft = slots[ currentSlot ];
	     		slots[ currentSlot ] = 0;
	     		int result = playLevel( selectedCell );

	     		playing = false;
	     		offGraphics = null;
	    		stopSounds();
	    		
	    		Engine.resetKeys(false);
	 	   		    
	     		// playLevel returns -1 to go back to level select, -2 to go back to the main menu,
	     		// 0 after a story-mode loss or a finished special level, and a positive star count
	     		// otherwise.
	     		if ( result < 0 ) {
	     			if ( result == -2 ) menuIndex = 0;
	     			slots[ currentSlot ] = shotsLeft;
	     			loadNeeded = true;
	     		}
	     		
	     		short stars = (short) result;
	     		if ( result > 0 ) {
	     			
	 	    		score += bonus;
					
	     			int starsToRegain = result;
	     			// store the better result
	     			if ( ( Engine.levelResults[selectedCell]>>8 ) < stars )
	     			{
		     			if ( ( Engine.levelResults[selectedCell]>>8 ) > 0 )
		     				starsToRegain = stars -(Engine.levelResults[selectedCell]>>8);
	
	     				Engine.levelResults[ selectedCell ] = (short) ( ( stars << 8 ) + ( 0xFF&Engine.levelResults[selectedCell] ) );
	
						// unlock following levels
						for ( int i = selectedCell + 1; i < Engine.levelStates.length; i++ )
						{
							if ( starsToRegain > 0 && Engine.isLevelLocked( i ) )
							{
								Engine.unlockLevel( i, true );
								starsToRegain--;
							}
							if ( Engine.isWorldEnd( i ) ) break;
						}
	     			}

	     			// Winning cell 49, the last level, plays the ending and returns to the main
	     			// menu.
	     			if ( selectedCell == 49 )
	     			{
	     				showEnding();
	     				menuIndex = 0;
	     			}
	     			// Moves the level-select cursor to the next level.
	     			lastSelected++;
	     			
	     			loadNeeded = true;
	     		}

	     		if ( slots[ currentSlot ] > 5 )
	     			slots[ currentSlot ]  = 5;

				// game over
				if ( (	slots[1] + slots[2] ) == 0 )
				{
					boolean highScore = false, done = false;

	    			SoundPlayer.play(8, 1);

					Engine.gameOverMenu[2]  = score + " " + labels[ 0 ];
					
					if ( Engine.highScore < score ) {
						highScore = true;
						Engine.gameOverMenu[3]  = labels[ 1 ];

						Engine.highScore = score;
						
					} else
						Engine.gameOverMenu[3]  = labels[2] + " " + Engine.highScore;

					Engine.gameOverMenu[5] = labels[ 4 ];
					
					while ( ! done )
					{
						// While a new high score is shown, the label is blanked on alternate half
						// seconds each time the menu is shown again.
						if ( highScore )
						    if ( ( System.currentTimeMillis()/500L)%2 == 0 )
							Engine.gameOverMenu[3]  = labels[ 1 ];
						    else Engine.gameOverMenu[3]  =  "" ;
						
					    int subCmd = Engine.showMenu( Engine.gameOverMenu, false,  0, 5, true, 1 );
					    
					    Engine.resetKeys(false);
					    
					    if ( subCmd == 1) 
					    {
					    	// Retry goes to the first level of the world containing resumeLevel-1;
					    	// resumeLevel 25 gives 24/10*10=20, and resumeLevel 0 gives 0 because
					    	// Java division truncates toward zero.
					    	lastSelected  = ( Engine.resumeLevel-1) / 10 * 10;
					    	done = true;
					    }
					    
					    if ( subCmd == 2) 
					    {
		     				menuIndex = 0;
					    	done = true;
					    }

					}
					SoundPlayer.stop(8);

					// After game over, progress is rewound to the start of the current world.
					resetGame( true );
				}
				
    			if ( Engine.demoVersion )
    				if ( Engine.checkDemo() == -2 )
    					menuIndex = 0;

	     		// Lives and score are saved after every level-mode round.
	     		Engine.savedLives1 = slots[1];
	     		Engine.savedLives2 = slots[2];
	     		Engine.savedScore = score;
	     		Engine.saveRecords();
	     	}
    	
	     	// random level mode
	     	if ( menuIndex == 2 )  
	     	{
	     		SoundPlayer.stop( 9 );
	     		SoundPlayer.update();
	     		
	     		// Random mode plays one of the first validCount cells, where validCount is the
	     		// number of unlocked levels and at least 1.
	     		randomMode = true;
	     		int validCount = 0;
	     		for  ( int i  = 0; i < Engine.levelStates.length; i++ )
	     			if ( ! Engine.isLevelLocked( i ) ) validCount++;

	     		if ( validCount == 0 ) validCount = 1;
	     		
	     		selectedCell = Engine.random() % (  validCount );
	     	    // Avoids the last cell of each world. For example, a pick of 9 or 19 steps back to
	     	    // 8 or 18.
	     	    if ( ( selectedCell + 1 ) % 10 == 0 )
	     	    	selectedCell--;

	     		// For a non-negative random value, picks paddle style 1 or 2.
	     		currentSlot = 1 + Engine.random()%(2);
	     		shotsLeft = slots[0];
   		  		int result = playLevel( selectedCell );
   		  		playing = false;
	     		offGraphics = null;
	    		stopSounds();

	    		// playLevel starts bonus from score in random mode, so bonus already is the
	    		// running total.
	    		score = bonus;
	    		slots[0] = shotsLeft;
	    		if ( slots[0] > 5 )
	    			slots[0] = 5;

	    		Engine.resetKeys(false);
	    		
	     		if ( result == -1 ) {
	     			loadNeeded = true;
	     			selectedCell = 0;
	     			menuIndex = 0;
	     		}
	     		
				// Random mode ends when slot 0 runs out; retry refills it and clears score and
				// bonus.
				if ( slots[0] == 0 )
				{
					Engine.gameOverMenu[ 2 ] = score + " " + labels[ 0 ];
					
					if ( Engine.highScore < score ) {
						Engine.gameOverMenu[3]  = labels[ 1 ];
						Engine.highScore = score;
					}
					else
						Engine.gameOverMenu[3]  = labels[2] + " " + Engine.highScore;

					Engine.gameOverMenu[5]  = labels[ 3 ];
					
					boolean done = false;
					while ( ! done )
					{
						int subCmd = Engine.showMenu( Engine.gameOverMenu, false,  0, 5, true, 1 );
						Engine.resetKeys(false);
						
						if ( subCmd == 1 )
			    			{
							score = bonus = 0;
							
			    			slots[0] = 5;
			    			done = true;
			    			}
						if ( subCmd == 2) 
						{
	     					menuIndex = 0;
						    done = true;
						}
					}
				}        
	     	}
	     	
    		// Options: the language entry and the reset entry are found by their position from the
    		// end of the options menu, so entries can be added before them.
    		if ( menuIndex == 4 )
    		{
    			int selection = Engine.showMenu( Engine.optionsMenu, false,  0, 2, true, -1 );
    			if ( selection != 0 ) {
    				Engine.saveRecords();
    			}

    			if ( selection == Engine.optionsMenu.length - 2 - 1 )
    			{
    	         	if ( chooseLanguage() )
    	         	{
    	    			reloadTexts();
    	         	}
    			}
    			else 
    			if ( selection == Engine.optionsMenu.length - 1 - 1)
    			{
    				// Opens the reset confirmation with its default entry set to 5.
    				menuIndex = 41;
    				Engine.menuDefault = 5;
    			}
    			else 
    				if ( selection == 9999 )
    			{
    				menuIndex = 0;
    			}
    		}	
	         	
    		if ( menuIndex == 41 )
    		{
    			int subCmd  = Engine.showMenu( Engine.resetMenu, false,  0, 4, true, -1 );

    			// Both answers and back return to options, and answer 2 first wipes all progress.
    			if ( subCmd == 1 ) 
    			{
    				menuIndex = 4;
    			}
    			if ( subCmd == 2 ) {
    			    resetProgress();
    			    menuIndex = 4;
    			}
    			else if ( subCmd == 9999 ) 
    				menuIndex = 4;
    		}	

    		// Help and about texts load on first use and stay loaded; 9999 returns to the main
    		// menu.
    		if ( menuIndex == 5 )
    		{
    			if ( Engine.helpTexts == null )
    				Engine.helpTexts = Engine.loadTexts( 44, -1);
    			
    			int selection = Engine.showMenu( Engine.helpTexts, true,  0, 0, true, -1 );

    			if ( selection == 9999 ) {
    				menuIndex = 0;
    			}
    		}
    		

    		if ( menuIndex == 6 )
    		{
    			if ( Engine.aboutTexts == null )
    				Engine.aboutTexts = Engine.loadTexts( 43, -1);
    			
    			int selection = Engine.showMenu( Engine.aboutTexts, true,  0, 0, true, -1 );

    			if ( selection == 9999 ){
    				menuIndex = 0;
    			}
    		}

    		
    		if ( menuIndex == 7 )
    		{
    			// The score menu shows the current high score in its second line.
    			Engine.scoreMenu[1]  = "" + Engine.highScore;
    			
    			int subCmd  = Engine.showMenu( Engine.scoreMenu, false,  0, 3, true, -1 );

    			if ( subCmd > 0 ) {
    				menuIndex = 0;
				}
    		}
    		
    		if ( menuIndex == 8 ) {
    			Engine.resetKeys( false );
    			int choice = Engine.showMenu( Engine.exitMenu, false, 0, 2, true, -1);

    			// Confirming exit saves, stops all sound, fades to white and sets exitRequested
    			// before leaving run.
    			if ( choice == 1 ) {
    				 Engine.saveRecords();
    	
			         SoundPlayer.stopAll();
			         SoundPlayer.update();
			         
    				fade( graphics, false );
    				Engine.exitRequested = true;

    				return;
    			}

    			if ( choice == 2 ||  choice == 9999 ) {
    				 menuIndex  = 0;
    			}
    		}


    		// Unpauses the engine after every menu pass.
    		Engine.setPaused( false );
	    }  
	    
		} catch( Exception e ) {
			// Any exception ends the game thread without any message.
			return;
		}
	}
	
	/**
	 * Ending sequence after the last level.
	 */
	public static final void showEnding()
	{
		// Ends the game in Engine, then shows message 33 before the scrolling ending screen.
		Engine.finishGame();
		Engine.resetState();
		Engine.scrollOffset = 0;
		
		Engine.showMessage( 33, 2 );
		
		String text = Engine.getText( 0x220000 ); 
      
		graphics.setColor( 43,129,193 );
		graphics.setClip(0, 0, 208, 208);
		
		for ( int i = 0; i < 4; i++ )
		{
			// Wave and boat images load only once, on first use.
			if ( Engine.waveImages[i] == null )
				Engine.waveImages[i] = Engine.loadImage( "wave" + i  + ".pim", "wave" + i  + ".ppl" );
		}
		
		int[] waveX = new int[ 4 ];
		int[] waveY	= new int[ 4 ];
		
		for ( int i = 0; i < waveX.length; i++ )
		{
			waveX[i]= Engine.random() % 208;
			waveY[i] = Engine.random() % 208;
		}

		
		if ( Engine.boatImages == null )
		{
			Engine.boatImages = new Image[4];
			for ( int i = 0; i < Engine.boatImages.length; i++ )
				Engine.boatImages[i] = Engine.loadImage( "boat" + i + ".pim", "boat" + i + ".ppl" );
		}
		
		
		Engine.softkeysVisible = true;
		Engine.softkeyMode = 1;
		
		Engine.readKeys();

		// Runs at syncFrame(20) until key bit 0 is pressed, filling the screen blue each frame.
		while ( ( Engine.keys  & 1) == 0 )
	    {

			Engine.syncFrame( 20 );

			Engine.readKeys();

	       	graphics.fillRect( 0, 0,  208, 208 );
	        long time = System.currentTimeMillis(); 
	
	        for ( int i = 0; i < waveX.length; i++ )
			{
				// Waves drift left one pixel per frame. Once past x -75 they re-enter at the right
				// edge at a new random height.
				waveX[i]--;
				
				if ( waveX[i] < -75 )
				{
					waveX[i] = 208;
					waveY[i] = Engine.random() % 208;
				}
				
		        // The wave frame changes every 200 ms, and the wave index offsets it so the waves
		        // animate out of step.
		        short frame = Engine.waveFrames[(int) (  ( ( time / 200L ) + i )  % Engine.waveFrames.length   ) ];
		        graphics.drawImage( Engine.waveImages[frame], waveX[i], waveY[i], 0 );
			}
	        
	        // The boat frame changes every 250 ms.
	        graphics.drawImage( Engine.boatImages [  Engine.boatFrames[ (int) ( ( ( System.currentTimeMillis() / 250L ) ) % Engine.boatFrames.length) ]  ],
	        		86, 124, 0);

			Engine.drawTextBox(20, 20, 
					208-20*2, 208-20*2,
					text, 0, 0, 10000, true);

			Engine.drawSoftkeys();

			Engine.screen.refresh();
	       	Engine.endFrame();
	    }
		
		Engine.resetKeys( false );
		
	}

	/**
	 * With in false, fills the screen with grey from 0 up to 252 in steps of 4: 64 refreshes with
	 * a 4 ms sleep after each. With in true, it starts from white and lowers red by 5, green by 3
	 * and blue by 2 per step until each reaches the background blue 43, 129, 193.
	 */
	public static final void fade( final Graphics g, boolean in )
	{
		int diff = 255;
		int c = 0;		

		
		if ( ! in )
		{
			c = 0;

			while ( c <= 255 ) {
		    	g.setColor( c, c, c );
		    	g.fillRect( 0, 0, 208, 208 );

		        c += 4;
		        
		        Engine.screen.refresh();
		        Engine.sleep( 4L );
		     }
		}
		else  {

			int r = 255, gr = 255, b = 255;
						
			if ( in )
			{
				// fade from white to the background blue
				while ( diff >= 0 )
				{		
					g.setColor( r, gr, b );
					g.fillRect( 0, 0, 208, 208 );

					// diff becomes 1 whenever a channel still moves. The first pass with no change
					// leaves it at -1, so the final colour is painted once more before the loop
					// ends. Red stops at 40, the first step at or below 43.
					diff = -1;

					if ( r > 0x2b ) { r-=5; diff = 1; }
					if ( gr > 0x81 ) { gr-=3; diff = 1; }
					if ( b > 0xc1 ) { b-=2; diff = 1; }
					
			        Engine.screen.refresh();
	       	        Engine.sleep( 4L );
				}
			}
		}
		
	}
	
	/**
	 * Uses the first free slot of the first four; the effect is dropped when all four are busy.
	 */
	public static final void addHitEffect( int x, int y )
	{		
		for ( int b = 0; b < 4; b++ )
		{
			if ( effectFrame[b] == 0 )
			{
				effectFrame[b] = 1;
				effectX[b] = x;
				effectY[b] = y;
				break;
			}
		}
	}

	/**
	 * Reveals the centred logo from the top over 100 steps on white. The first new key press jumps
	 * to the full image and a second one ends the loop.
	 */
	public static final void showLogo()
	{
		Image image = Engine.loadPackedImage( (short) 18565, (short) -31402 );
		
		int y = ( 208  - image.getHeight()  ) / 2;
		int x = ( 208  - image.getWidth() )  / 2;

    	graphics.setColor( 255, 255, 255 );
    	graphics.fillRect( 0, 0, 208, 208 );
		
     	graphics.setClip( x, y, image.getWidth(), image.getHeight() );
     	 			
		for ( int i = 0; i < 100; i++ )
		{
		    Engine.readKeys();
		    
		    // a key press skips the animation
		    if ( ( ( Engine.keys  & 1 ) > 0  ) && ( Engine.previousKeys & 1) == 0  ) {
				if ( i < image.getHeight() ) {
					i = image.getHeight();
				}
				else {
					i = 9999;
				}
		    }

			// Each step clears the logo column with the white set above before redrawing.
			graphics.setClip( x, y, image.getWidth(), 208 );
	       	graphics.fillRect( x, y,  200, 208 );
	        
			if ( i < image.getHeight() )
				graphics.setClip( x, y, image.getWidth(),  i);
			else
				graphics.setClip( x, y, image.getWidth(),  image.getHeight() );

			graphics.drawImage( image, x, y, 0 );
				
			// Each screen row l at or below i shows image row l-by, and both grow together, so
			// every row below the reveal line repeats image row i as a stretched streak.
			int by = 0;
			
			// stretch the rows not yet revealed
			if ( i < image.getHeight() )
				for ( int l = i; l < 208; l++ )
				{
					graphics.setClip( x, y + l, image.getWidth(),  1 );
					graphics.drawImage( image, x, y+by, 0 );
					by++;
				}
	        
	        Engine.screen.refresh();
	        Engine.sleep( 10L );
		}

	}
	
	/**
	 * Zooms the drawCommands rectangles in around (104,104) on every second frame until the zoom
	 * reaches 12820. It then flashes red and shows the image on white with a text line. The intro
	 * ends after 60 further ticks or on a key press.
	 */
	public static final void showIntro()
	{		
		boolean zoomed = false;
		Image image = Engine.loadPackedImage( (short) 3875, (short) -15632 );
		
		zoomX = 20;
		zoomY = 20;
		originX = 104L;
		originY = 104L;
    	
    	while ( ! introFinished )
    	{
		    Engine.syncFrame(20);

			if ( (frameTick&1) == 1 ) {
				
				// Growth is 30 plus one fifteenth each time, so 20 becomes 51, then 84. The result
				// is clamped to 12820, about 0.78x scale.
				if ( zoomY < 12820 ) {
					zoomX += 30 + zoomX / 15;
					zoomY += 30 + zoomY / 15;
					
					if ( zoomX > 12820 ) zoomX = 12820;
					if ( zoomY > 12820 ) zoomY = 12820;
					
				} else {
					zoomed = true;
					// The post-increment compares the old value, so the intro ends on the tick
					// after introFrames reaches 60.
					if ( introFrames++ == 60 ) introFinished  = true;
				}
				
			}
			
			Engine.readKeys();

		    if ( ( ( Engine.keys  & 1 ) > 0  ) && (Engine.previousKeys & 1) == 0  ) 
		    {
				if ( zoomed ) {
					introFinished = true;
				}				
				else {
					// A key press during the zoom jumps to full zoom and sets introFrames to 10,
					// which skips the red flash.
					zoomY = 12820;
					introFrames = 10;
				}
		    }
			
		    if ( zoomed )
		    {
		    	// Frames 0..4 go from near white to red ((5-f)*50 in green and blue, 250 down to
		    	// 50); frames 5..9 go back from red to a light pink (0 up to 200).
		    	if ( introFrames < 10 ) {
		    		
		    		if ( introFrames < 5 )
				    	graphics.setColor( 255, (5-introFrames)*50, (5-introFrames)*50 );
					else
				    	graphics.setColor( 255, (introFrames-5)*50, (introFrames-5)*50 );
				    
			    	graphics.fillRect( 0, 0, 208, 208 );
		    	}
		    	else {
			    	graphics.setColor( 255, 255, 255 );
			    	
	    			graphics.fillRect( 0, 0, 208, 208 );
			  	
			    	graphics.drawImage( image, (208-image.getWidth())/2, (208-image.getHeight())/2, 0 );

			    	graphics.setColor( 0, 0, 0 );
			    	graphics.drawString( "(C) SAMPLE GAMES 2006",
			    			(208 - graphics.getFont().stringWidth( "(C) SAMPLE GAMES 2006" ))/2,
			    			208-3*graphics.getFont().getHeight()/2, 0 );
		    	}
		    }
		    else {
		        drawCommandSequence( graphics, drawCommands );
		    }

	        Engine.screen.refresh();
	        
		    if ( ! dialogOpen )
		    frameTick++;
	        
	     	Engine.endFrame();
    	}            
    	
	}
		
	/**
	 * Stops effect channels 0, 2 and 5 and speech channels 3 and 4. Music channels 1 and 9 and
	 * jingles 7 and 8 keep playing.
	 */
	public static final void stopSounds() {
		
		SoundPlayer.stop( 0 );
		SoundPlayer.stop( 2 );
		SoundPlayer.stop( 5 );
		SoundPlayer.stop( 3 );
		SoundPlayer.stop( 4 );
	    
	}
	
	/**
	 * Loads the level, resets per-level state and runs one loop pass per frame at syncFrame(40).
	 * Each pass does the single-block assist, then input, launching and Engine.update unless
	 * frozen or a dialog is open, then drawing, the pause menu and the playState update. It
	 * returns the showResults command, 1 in random mode, 0 on a story loss or a finished special
	 * level, pause menu codes 4..6 as 1..3, and -1 or -2 when the player quits.
	 */
	public static final int playLevel( int level )
	{
		SoundPlayer.stopAll();
		SoundPlayer.update();
	    SoundPlayer.stop(1);
		SoundPlayer.stop(9);

		java.lang.System.gc();
		
		Engine.loadLevel( 11, 157, 193, level );
		Engine.startLevel();

		// These arrays are allocated per level and set to null on every exit, so drawFrame and the
		// add methods may only run in between.
		textLife = new int[  10 ];
		
		explosionFrame = new int[ 20 ];
		effectFrame = new int[ 20 ];
		cellAnimFrame	= new int[ 154 ];
		
		loadPaddleImages( currentSlot );
		
		attempts = 0;
		collectedItems = 0;
		
		// Special mode keeps the bonus it had, and random mode carries the running score into
		// bonus.
		if ( ! Engine.specialMode )
		bonus = 0;

		if ( randomMode  ) bonus = score;

		Engine.resetPowerups();
		
		Engine.levelTime = 0;
		nextHintAt = 0; 
		gemCount = 0;
		playState = 1; 
		ballCount = 0;
		displayedBonus = 0;
		
		Engine.shootMode = false;
		Engine.pendingDrops = new int[ 20 ];
		Engine.powerups[0] = false;
			
		Engine.bonusItems = 0;
		Engine.extraItems = 0;
		shiftX = 0;	
		Engine.setBallCount( 1 );
		
		int bonusAdded = 0, speechStarted = 0;
		boolean finished = false;
		comboCount = 0;
		
		graphics.setClip( 0, 0, 208, 208 );
		
		Engine.resetBoard();
		Engine.drawOverlay();

		// The buffer keeps a copy of the empty board, drawn at x -10. drawFrame copies it back at
		// +10 to repaint columns whose blocks changed.
		if ( boardBuffer == null && ! Engine.specialMode )
			boardBuffer = Image.createImage( 154, 134 );
		
		if ( ! Engine.specialMode )
		{
			// offGraphics is the buffer's Graphics. run sets it to null after each level so the
			// next level binds to the new buffer.
			if ( offGraphics == null )
				offGraphics = boardBuffer.getGraphics();
			offGraphics.drawImage( boardImage, -10, 0, 0 );
		}

		hintShown = false;
		
		boolean starting = true;
		boolean pauseMenuOpen = false;
		
		// A 150 s lock on launching that lasts until the intro ends and shortens it, or the banner
		// clears it.
		timeoutAt = Engine.time() + 150000L;

		// playState starts at 0, and starting keeps the end-of-level test from firing before the
		// first ball is counted.
		playState = 0;
		Engine.speed = 1000;
		Engine.hintMessage = false;
		messageIndex = -1;

		displayedBonus = bonus;
		Engine.invalidate(0, 0, 208, 208);
		
		if ( Engine.storyMode )
		{
			// One opening message per story chapter, 0..4.
			int[] texts = {23,26,28,30, 32 };
			Engine.showMessage(texts[Engine.chapter], 1 );
			Engine.invalidate(0, 0, 208, 208);
		}
		
		Engine.setEnabled( Engine.multiball, false);

		// reload the game sounds without the loading hint
		boolean keepLoading = Engine.busyLoading;
		Engine.busyLoading = false;				
		SoundPlayer.load(0, "hit_explode", 7, 473);
		SoundPlayer.load(2, "powerdown", 7, 384);
		SoundPlayer.load(5, "genie", 7, 978);		
		Engine.busyLoading = keepLoading;
    	
		// Special mode shows message 0 for 2 s.
		if ( Engine.specialMode )
		{
	     	messageIndex = 0;
	     	messageEnd = Engine.time() + 2000L;
		}

		backRequested = false;
		playing = true;
		
    	for(;;)
 	    {		
			Engine.syncFrame(40);
			
			if ( Engine.specialMode )
				if ( Engine.isFinished() )
				{
					return 0;
				}
			
			// a single block left: offer hints and remove blocks after a while
			if ( ! starting && remainingBlocks == 1 && ! Engine.quietMode && ! Engine.storyMode )
			{
				// On the first frame with one block left, a tip with a 3 second countdown may
				// pause play, and a 15 second deadline starts. Once the deadline has passed, every
				// frame with one block left hits the first destructible block. Each such frame
				// also takes one gem from gemCount and from bonusItems while gemCount is positive.
				if ( nextHintAt == 0 ) {
					if ( Engine.levelType == 0 && ( ! randomMode  ) && Engine.tipsEnabled )
					{
						Engine.showMessage( 35, 1 );
						Engine.invalidate( 0, 0, 208, 208 );
						Engine.setPaused( true );
						countdownActive = true;
						dialogOpen = true;
						countdownEnd = System.currentTimeMillis() + 3000L;
					}
						
					nextHintAt = Engine.time() + 15000L;
				}
				else
				if ( nextHintAt < Engine.time() )
				{
					// Scans the 154 layer-0 cells and hits the first destructible block, passing
					// -2 as the hitter.
					for ( int i = 0; i < 154; i++ )
					{
						if ( Engine.blocks[0][i] > 0 && ! Engine.isIndestructible( Engine.blocks[0][i]&0x1f ) )
						{
							Engine.hitCell( -2, i );
							break;
						}
					}
					
					// While gemCount is positive, the gem is also taken from Engine.bonusItems.
					if ( gemCount > 0 )
					{
						gemCount--;
						Engine.bonusItems--;
					}
				}
			}
				
			// starting clears once drawFrame has counted a ball in play.
			if ( starting && ballCount >= 1 ) starting  = false;

			shiftY = 7;
			
			Engine.readKeys();
			
	        // The level ends when balls and shots are both gone, or when the board is cleared
	        // after the start. Either case waits until no queued balls or combos remain.
	        if ( ( ballCount == 0 && shotsLeft == 0 || playState == 0 && ! starting ) && queuedBalls == 0 && comboCount == 0 ) 
	        {
	        	// Running out of balls and shots with blocks left marks the level as lost, whatever
	        	// playState said before.
	        	if ( ballCount == 0 && shotsLeft == 0 && ! Engine.isCleared() )
	        		playState = 1;
    			
    			Engine.shootMode = false;
    			
    			// level cleared
    			if ( ballCount == 0 && playState == 0 ) {
	    			
    				// Chapters 0..3 get a closing story message; chapter 4 has none.
    				if ( Engine.storyMode && Engine.chapter < 4 )
	    			{
	        			int[] texts = {25,27,29, 31};
	        			Engine.showMessage( texts[ Engine.chapter], 1 );
	    			}

 	        		SoundPlayer.play( 7, 1 );
    				// This block runs every frame until the end speech finishes, so the bonus is
    				// added to savedScore only once, and only in level mode: random mode keeps its
    				// own running score.
    				if ( bonusAdded == 0 && ! randomMode )
    				{
    					Engine.savedScore += bonus;
	        			bonusAdded = 1;
    				}
	        	}

				// Random mode ends at once, without the closing speech.
				if ( randomMode  ) finished = true;

				if ( playState > 0 && ! finished )
				{
		    		// A loss plays one random line from one of two text ranges, picked by paddle
		    		// slot. dialogOpen freezes effects until speechState returns 0.
		    		if ( speechStarted == 0 && Engine.tipsEnabled )
		    		{
		    			if ( currentSlot == 1 ) 
		    				Engine.showSpeech( Engine.getText( 0x150000 + Engine.random() % 12 ) );
		    			else
		    				Engine.showSpeech( Engine.getText( 0x140000 + Engine.random() % 10 ) );
                        speechStarted = 1;
                        dialogOpen = true;
		    		}
		    		
	        		drawFrame();
	        		
	        		if ( Engine.speechState() == 0 )
	        		{
		        		finished = true;
                        dialogOpen = false;
                    }
	        		Engine.softkeyMode = 3;
	        		Engine.drawSoftkeys();
	        		Engine.invalidate( 0, 208 - Engine.barHeight, 
	        				208, Engine.barHeight);
    				
        			if ( (( Engine.keys  & 1 ) > 0    ) ||
        				( (  Engine.keys & 4) > 0  ) ) 
        			{
                        Engine.say( 4, null );
        			}
				}
				
				// Teardown drops the per-level arrays and buffers before Engine.endLevel. Random
				// mode then returns 1, and a story-mode loss returns 0 without the results screen.
				if ( playState == 0 || finished )
				{	
    	            Engine.releaseMenu();
    	            stopSounds();
	                boardImage = null;
	                textLife = null;
	                cellAnimFrame = null;
	                explosionFrame = null;
	                effectFrame = null;
	                Engine.pendingDrops = null;
	                boardBuffer = null;
	                
	            	Engine.endLevel();

	                if ( randomMode  ) return 1;
                    
					if ( Engine.storyMode && playState > 0 ) return 0;

					Engine.softkeysVisible = true;
					playing = false;
					int nextCommand = Engine.showResults( Engine.levelType, collectedItems, Engine.bonusItems, Engine.extraItems, bonus );
					
	                attempts++;

			        wipeScreen();
			        attempts = 0;

					Engine.softkeysVisible = false;
                    
    			    return nextCommand;
				}
	        }
	        else
	        {
				if ( ! frozen && ! dialogOpen ) {
					// level stays at its number while the level intro plays: a new press of key
					// bit 0 advances it, and the false call returns false when it is done. level
					// then becomes -1 to mark the play phase.
					if ( level > -1 )
					{
					    if ( ( ( Engine.keys  & 1) > 0  ) && (Engine.previousKeys & 1) == 0  )
							Engine.advanceIntro( level, true );

						if ( ! Engine.advanceIntro( level, false ) )
						{
							level = -1;
							
							Engine.setEnabled( Engine.launcher, true );
							
					        // Without a banner, launching opens 500 ms later. With a banner,
					        // timeoutAt stays far ahead until drawFrame clears it when the speech
					        // ends.
					        if ( ! Engine.bannerMode ) {
			                    timeoutAt = Engine.time() + 500L;
							} else {
			            	    Engine.startBanner(); 
								Engine.say( currentSlot, textTable[0] );
								bannerActive = true;
							}
							
							// Story mode starts the power-up timer now; otherwise it starts 20 s
							// later.
							if ( Engine.storyMode )
								Engine.powerupTimer = Engine.time();
							else
								Engine.powerupTimer = Engine.time() + 20000L;
						}
					}
				    else
				    {
					    // A manual launch needs a new press, shots left, no ball in play, the
					    // launch lock past and no active banner. A shot is spent only when
					    // launchBall succeeds.
					    if ( ( ( Engine.keys  & 1) > 0  ) && (Engine.previousKeys & 1) == 0  ) {
					    	if ( Engine.bannerMode )
					    		Engine.say( 4, null );
					    	
					    	if ( shotsLeft > 0 && ballCount == 0 && timeoutAt < Engine.time()
					    			&& ( ! Engine.bannerMode || ! bannerActive ) && Engine.launchBall() )
					    		shotsLeft--;
					    }
					    // launch automatically after the time limit
					    else if ( shotsLeft > 0 && ballCount == 0 && timeoutAt + timeLimit < Engine.time()
					    		&& ( ! Engine.bannerMode || ! bannerActive ) && Engine.launchBall() )
					    	shotsLeft--;

				    	if ( bonusTimerActive )
				    	{
				    		tickCounter--;
				    		if ( tickCounter < 0 )
				    		{
				    			// tickCounter counts from 25 down past 0, so one extra ball
				    			// launches every 26 frames while queuedBalls remain. When
				    			// queuedBalls reaches 0 the timer switches off.
				    			tickCounter = 25;
				    			if ( queuedBalls > 0 )
				    			{
				    				queuedBalls--;
				    				Engine.launchBall();
				    			}
				    			else bonusTimerActive = false;
				    		}		        		
				    	}

						// Passes key bits 8, 0x10, 0x40 and 1 as four separate flags.
						Engine.handleInput( 
							( ( Engine.keys  & 8) > 0  ),
							( ( Engine.keys  & 0x10) > 0  ),
							( ( Engine.keys  & 0x40) > 0  ), 
							( ( Engine.keys  & 1) > 0  ) 
						);
				    }

			        // A new press of key bit 4, or a back request, opens the pause menu. Keys are
			        // cleared so the press does not act again.
			        if ( ( ( Engine.keys  & 4) > 0  ) && (Engine.previousKeys & 4) == 0 || backRequested  )
			        {
			        	backRequested = false;
			        	dialogOpen = true;
			        	pauseMenuOpen = true;
			        	Engine.setPaused( true );
			        	Engine.keys = 0;
		            }
			        
			        Engine.update();
				}

		        // The pause menu draws over the last frame, so drawFrame is skipped while it is
		        // open.
		        if ( ! pauseMenuOpen )
		        	drawFrame();
	        }
	        
	        // pause menu
	        if ( dialogOpen && pauseMenuOpen )
	        {
                int subCmd  = 0;
                if ( randomMode  ) 
 	            	subCmd = Engine.showMenu( Engine.randomPauseMenu, false,  0, 2, false, -1 );
                else
                	subCmd = Engine.showMenu( Engine.pauseMenu, false,  0, 2, false, -1 );
  	            
                // Entry 7 unlocks all 50 levels, gives one star (1<<8) to every level without one,
                // then acts as entry 4.
                if ( subCmd == 7 ) {
                	// unlock all levels
                	for ( int i = 0; i < 50; i++  )
                	{
                		Engine.unlockLevel( i, true );
                		if ( ( Engine.levelResults[i] >> 8  )  < 1 )
                			Engine.levelResults[i] = 256;
                	}
                	subCmd = 4;
                }
                
                // Entries 4..6 leave the level with results 1..3.
                if ( subCmd >= 4 && subCmd <= 6 )
                {
                	dialogOpen = false;

                	return subCmd - 3;
                }

    			if ( subCmd == 1 || subCmd  == 9999 ) 
    			{
    				backRequested = false;
    				pauseMenuOpen = false;
            	
            		// Resuming keeps dialogOpen set until the 3 s countdown shown by drawFrame
            		// runs out. Before the first ball outside special mode the countdown ends at
            		// once.
            		countdownActive = true;
            		countdownEnd = System.currentTimeMillis()+3000L;
        	        if ( starting && ! Engine.specialMode ) {
        	        	countdownEnd = System.currentTimeMillis();
        	        }
	                Engine.invalidate( 0, 0, 208, 208 );
        	        Engine.cachedScreen = null;
                }
    			
            	// Quitting tears the level down like a normal end; entry 3 goes to the main menu
            	// (-2) and entry 2 back to level select (-1).
            	if ( subCmd ==  2  || subCmd  == 3 )
	            {
    				backRequested = false;
    				
    				stopSounds();
    	            boardImage = null;
	                textLife = null;
	                cellAnimFrame = null;
	                explosionFrame = null;
	                effectFrame = null;
	                Engine.pendingDrops = null;
	                boardBuffer = null;
            	    Engine.endLevel();
	                wipeScreen();
                    
                    dialogOpen = false;
                    if ( subCmd == 3 ) return -2; // return to main menu
                    Engine.cachedScreen = null;
                        
	            return -1;
	            }
            }
            
            if ( ( Engine.overlayState == 0 ) && ! dialogOpen  )
			{
 			graphics.setClip( 0, 0, 208, 208 );
  	        Engine.drawBorders();
			}
   
			Engine.screen.refresh();
			
			// playState follows Engine.isCleared on every frame, so the end test sees it on the
			// next pass.
			if ( Engine.isCleared() ) {
				playState = 0;
			}
			else {
				playState = 1;
			}
			
		    Engine.endFrame();
		    
		    if ( ! dialogOpen )
		    frameTick++;
 	    }
	}

	/**
	 * Covers the screen in blue 34x34 tiles, row by row, with a refresh and a 5 ms sleep per tile.
	 * That makes 7 tiles per row (x 0..204), 49 in all, and the last row and column run past the
	 * edge.
	 */
	public static final void wipeScreen()
	{
		Engine.resetKeys( false );

	    int w = 34, h = 34;

    	graphics.setColor( 43, 129, 193 );
		
    	for ( int j = 0; j < 208; j+=h )
		    for ( int i = 0; i < 208; i+=w )
	        {
    			graphics.setClip(i, j, w, h);
    			graphics.fillRect(i, j, w, h);

			    Engine.screen.refresh();
			    Engine.sleep( 5L );
	        }    	
	}
	
	/**
	 * Moves currentNumber a fifth of the way toward requiredNumber, at least 1, but only upward
	 * and only with no dialog open. For example, 0 toward 100 shows 20, 36, 49. The value is
	 * zero-padded, so 42 with 7 digits draws "0000042", and the new value is returned for the
	 * caller to keep. Passing the same value twice draws it without counting.
	 */
	public static final int drawCounter (Graphics g, int requiredNumber, int currentNumber, 
			int digits, int 
			x, int y) 
	{

		// count up towards the required value
		if ( currentNumber < requiredNumber && ! dialogOpen )
		{
			int diff = (requiredNumber - currentNumber)/5;
			
			if (diff == 0 ) diff = 1;
			
			currentNumber+= diff ;
		}

		String text = "" + currentNumber;
		
		while ( text.length() < digits ) text = "0" + text; 
		drawDigits( g,  text, x, y );

		return currentNumber;

	}
	
	public static final void drawDigits( Graphics g, String text, int x, int y ) {
		
			// drawn right to left, x is the rightmost digit
			for ( int i = 0; i < text.length(); i++ )
			{
				// digitFont is a vertical strip of 9-pixel-high digits, and a 7x9 clip shows one
				// of them. For "42" at x, the 2 draws at x with the image shifted up 18, and the 4
				// draws at x-7 with it shifted up 36.
				int digit = text.charAt ( text.length() - i - 1 ) - '0';

				g.setClip( x - i*7, y, 7, 9 );

				Engine.drawImage( digitFont, x -i*7, y - 9*digit  );

			}

	}
	
	
	/**
	 * Draws a full game frame, and also updates game state: it recounts ballCount and
	 * remainingBlocks, bounces balls on checkHit, updates comboCount, ends the resume countdown
	 * and clears a finished banner. Board coordinates are drawn 16 pixels right, so most x values
	 * add 16.
	 */
	public static final void drawFrame()
    {

		graphics.setClip(0, 0, 208, 208);

		if ( fullRedraw )
		{
    	graphics.setClip(0, 0, 208, 208);
    	graphics.setColor( 0, 0, 0 );
    	graphics.fillRect(0, 0, 208, 208);
		}
		
		// black borders beside a narrow board
		if ( 208  > boardImage.getWidth())
		{
			int color = graphics.getColor();
			graphics.setColor( 0, 0, 0 );
			graphics.setClip( 0, 0, 16, 208 );
			graphics.fillRect( 0, 0, 16, 208 );

			graphics.setClip( 192, 0, 16, 208 );
			graphics.fillRect( 192, 0, 16, 208 );

			graphics.setColor( color );
		}

		Engine.blitImage( boardImage, 16, 0 );
		Engine.drawOverlay();
		
		graphics.setClip( 0, 0, 208, 208 );
        // drawDigits takes x as the rightmost digit, so the counters are right-aligned at 63, 121
        // and 156.
        drawCounter( graphics, shotsLeft, shotsLeft, 2, 63, 5 );
        displayedBonus = drawCounter( graphics, bonus, displayedBonus, 7, 121, 5 );
		
		graphics.setClip( 0, 0, 208, 208 );
		
		Engine.drawImage( Engine.iconImages[0] , 140, 5 );
		
		drawCounter( graphics, gemCount, gemCount, 2, 156, 5 );

		graphics.setClip( 0, 0, 208, 208 );

		if ( Engine.storyMode )
		{
			if ( Engine.storyVisible )
			{
				Engine.drawStory();
			}
		}	
		
		Image paddleImg = null;
		
		if ( Engine.powerups[6] )
			paddleImg = paddleImages[2];
		else 
		if ( Engine.powerups[16] )
			paddleImg = paddleImages[0];
		else 
			paddleImg = paddleImages[1];

        // 25 is the board's 9-pixel margin plus the 16-pixel screen offset; half the width centres
        // the sprite.
        int paddleX = 25 + Engine.paddleX() - paddleImg.getWidth()/2;
		int paddleY = 24 + Engine.paddleY();
		
		if ( Engine.shakeTime > 0 )
		{
			// For a non-negative random value, shaking moves the paddle by -1..1 pixel on each
			// axis.
			paddleX += Engine.random() % 3 - 1;
			paddleY += Engine.random() % 3 - 1;
		}

		if ( shakeNext )
		{
			paddleY+=3;
			shakeNext = false;
		}
		
		// With power-up 8, a white line across the board flashes on one frame in sixteen.
		if ( ( Engine.powerups[8] ) && (frameTick&0xf) == 0xf )
		{
			graphics.setColor( 255, 255, 255 );
        	graphics.drawLine(9, paddleY+5,  158+8, paddleY+5  );
        	Engine.invalidate(9, paddleY+5,  158, 1 );
		}
		
        Engine.drawImage( paddleImg, paddleX, paddleY  );

		// Charge 51..399 shows image 0 and 400..849 image 1; at 850 and above image 2 blinks on
		// bit 1 of frameTick.
		if ( Engine.charge > 50 )
		{
			if ( Engine.charge < 400 ) Engine.drawImage( chargeImages[0],  paddleX + paddleImg.getWidth()/2-8, paddleY+3);
			else
			if ( Engine.charge < 850 ) Engine.drawImage( chargeImages[1],  paddleX + paddleImg.getWidth()/2-8, paddleY+3);
			else if ( (frameTick & 2) > 0 ) Engine.drawImage( chargeImages[2],  paddleX + paddleImg.getWidth()/2-8, paddleY+3);
		}
				
			graphics.setClip( 0, 0, 208, 208 );
			
		    if ( Engine.powerups[3] )
		    {
				Engine.drawShots();
		    }
		    else
			if ( ( currentSlot == 2 ) && ! Engine.powerups[0] )
			{
				if ( Engine.shootMode )
				{
					Engine.drawShots();
				}
				else
				{
					Engine.drawAim();
				}
			}       
		    
			graphics.setClip( 0, 0, 208, 208 );

			if ( Engine.powerups[4] )
			{
	            Engine.drawImage(wingImage, paddleX -5, paddleY+18-24+(flashFlags&1)*4);
	            Engine.drawImage(wingImage, paddleX + paddleImg.getWidth()-5,  paddleY+18-24+((flashFlags&2)>>1)*4);
			}
			
			flashFlags = 0;

		graphics.setColor(0, 0, 0xAA);

    	Graphics gb = boardImage.getGraphics();

    	// Only dirty columns recount their blocks, and clean ones keep last frame's count, so the
    	// sum still covers the whole board.
    	remainingBlocks = 0;
		if ( ! Engine.specialMode )
		{
		// redraw changed columns into the board image
		for ( int col = 0; col < 11; col++ )
		{
			if ( Engine.dirtyColumns[ col ] )
			{
				Engine.columnBlocks[ col ] = 0;
				
				// Cells are 14 by 11 pixels in an 11x14 grid of 154 cells; column 3, for example,
				// starts at x 52 in the board image.
				int columnX = 9 + col*14 + 1;
				
				gb.setClip( columnX, 0, 14, boardBuffer.getHeight() );
				// Repaints the column's empty background from the buffer before its blocks are
				// drawn again.
				gb.drawImage( boardBuffer, 10, 0, 0 );
				
				    Engine.invalidate( columnX + 16, 0, 14, boardBuffer.getHeight() );
					for ( int row = 0; row < 14; row++ )
            		{
						int index = row * 11 + col;

						// Layers stack upward by shiftY*layer, 7 pixels each. An empty layer above
						// 0 ends the stack, while an empty layer 0 still lets layer 1 draw. Block
						// bits: low 5 are the type, 0x20 selects the special image, 0xc0 the image
						// row and 0x4000 the lock overlay.
						for ( int layer = 0; layer < 4; layer++ )
						{
							if ( ( Engine.blocks[ layer ][ index ] & 0x1f ) > 0 )
							{
								short block = Engine.blocks[ layer ][ index  ];
								
								int type = block & 0x1f;
								
								if ( ! Engine.isIndestructible( type ) )
								{
										Engine.columnBlocks[col]++;
								}
								
								if ( ( block & 0x20 ) > 0 )
								{
									gb.drawImage( specialBlockImage , columnX , 25 + 11*( row )  - shiftY * layer, 0 );
								}
								else	
								{
									gb.drawImage( 
										blockImages[ (block & 0xc0)>>6 ] [ type ]  , 
												columnX , 25 + 11*( row )  - shiftY * layer, 0 );
								}
								
								if ( ( block & 0x4000 ) > 0 )
								{
									gb.drawImage( lockImage, columnX, 25 + 11*( row )  - shiftY * layer, 0 );
								}

							} else
								if ( layer > 0 )
								{
									layer = 100;
								}
            		}
					}
					
					Engine.dirtyColumns[ col ] = false;
			}

			remainingBlocks += Engine.columnBlocks[ col ];
		}

		graphics.setClip( 0, 0, 208, 208 );
		
		for ( int i = 0; i < 11; i++ ) {
			for ( int j = 0; j < 14; j++ ) {
				
				int index = j * 11 + i;
			
				// Cells with a nonzero cellType have dust running; drawDust advances and ends it.
				if ( cellType[ index ] > 0 )
				{
					drawDust( i, j, index );
				}
			}
		}
		}

		if ( ! Engine.specialMode )
		{
			for ( int i = 0; i < 10; i++ )
			{
				if ( Engine.sparkX[i] > 0 )
					Engine.drawImage( Engine.sparkImage, 9 + Engine.sparkX[i]/Engine.scaleX - 2 + 16, 24 + Engine.sparkY[i]/Engine.scaleY - 2 );
			}
		}
		
		ballCount = 0;
		for ( int i = 0; i < 9; i++ )
		{
			if ( Engine.ballStates[ i ] != 0 )
			{
				ballCount++;
				
				// Engine coordinates are divided by the scale into pixels, and 4 centres the 9x9
				// ball sprite.
				int x = 9+Engine.ballX[ i ]/Engine.scaleX-4;
				int y = 24+Engine.ballY[ i ]/Engine.scaleY-4 ;
				
				// On a hit, an explosion is placed 20 pixels up-left of the hit point and both
				// velocity components flip. A fireball (state 2) drops back to state 1 with half
				// its vertical speed.
				if ( Engine.checkHit( x, y, Engine.ballStates[i] == 2 ) )
				{
					addExplosion( Engine.hitX - 20, Engine.hitY - 20 );
					
					Engine.ballDX[ i ] = -Engine.ballDX[ i ];
					Engine.ballDY[ i ] = -Engine.ballDY[ i ];
					
					// reset fireball
					if ( Engine.ballStates[ i ] == 2 )
					{
						Engine.ballStates[ i ] = 1;
						Engine.ballDY[ i ] /= 2;
					}
				}
				
				// fireball trail
				if ( Engine.ballStates[i] == 2 )
				{
					graphics.setColor( 255, 255, 255 );
					
					// Outer circles have radii 9, 9, 8, 8, 7, 7 and the inner ones 5, 5, 4, 4;
					// afterwards the history shifts one step and the current position goes in
					// front.
					for ( int j  = 0; j < 6; j++ )
					{
						graphics.setColor( 255, glowGreen[j], 0 );
						if ( trailX[i][j] != 0 )
						{
							int radius = ( 9 - j/2 );
							graphics.fillArc(trailX[i][j]+16, trailY[i][j] ,  radius, radius, 0, 360 );
							Engine.invalidate(trailX[i][j]+16, trailY[i][j] ,  radius, radius );
						}	
					}

					for ( int j  = 0; j < 4; j++ )
					{
						graphics.setColor( 255, glowGreenInner[j], glowBlue[j] );
						if ( trailX[i][j] != 0 )
						{
							int radius = ( 5 - j/2 );
							graphics.fillArc(trailX[i][j]+16, trailY[i][j] ,  radius, radius, 0, 360 );
							Engine.invalidate(trailX[i][j]+16, trailY[i][j] ,  radius, radius );
						}	
					}
					
					for (int j = 4; j >= 0; j-- )
					{
						trailX[i][j+1] = trailX[i][j];
						trailY[i][j+1] = trailY[i][j];
					}
					
					trailX[i][0] = x;
					trailY[i][0] = y;
				}
				    
		    	// Power-up 13 blinks the ball, 8 frames shown and 8 hidden. Power-up 18 swaps in
		    	// the flash image on even frames.
		    	if ( ! Engine.powerups[13] || ( frameTick & 8 ) > 0 )
		    	if ( Engine.powerups[18] && ( frameTick&1 ) <= 0 )
		    		Engine.drawImage( ballFlashImage, x+16, y );
		    	else	
					Engine.drawImage( ballImage, x+16, y );

				graphics.setClip( x+16, y, 9, 9 );
				
				// redraw the upper block layers covering the ball
				int sx = ( Engine.ballX[i] - Engine.boardOffset ) / Engine.cellSize, sy = ( Engine.ballY[i] - Engine.boardOffset ) / Engine.cellSize;
				
				if ( ! Engine.specialMode )
					for ( int xx = sx; xx < sx + 2 && xx < 11 ; xx++ )
					for ( int yy = sy; yy < sy + 4 && yy < 14 ; yy++ )
					{
						int index = yy * 11 + xx;
						
						for ( int layer = 1; layer < 4; layer++ )
						{
							if ( Engine.blocks[ layer ][ index ] > 0 )
							{
								short block = Engine.blocks[ layer ][ index ];
								graphics.drawImage(
										( block & 0x20 ) > 0 ? specialBlockImage : blockImages[ ( block & 0xc0 )>>6 ][ block & 0x1f ],
										25+xx*14-shiftX*layer, 24 + yy*11 - shiftY*layer, 0);
							}
							else layer = 10;
						}
					}
					
				graphics.setClip( 0, 0, 208, 208 );

			}
		}
		
    	// While the ball waits on the paddle, a spare ball sprite and a hint image wobbling by
    	// wobbleTable are drawn.
    	if ( ballCount == 0 && shotsLeft > 0 && timeoutAt < Engine.time() &&  Engine.canAim() )
    	{
    		Engine.drawImage( ballImage, 25+Engine.paddleX() - 4, paddleY - 9 );

    		Engine.drawImage( hintImage,  25+Engine.paddleX() - 4  + 7 * (Engine.wobbleTable[ (int)((Engine.time() / 100L) % Engine.wobbleTable.length) ]/2 - 25)/10
    				, paddleY - 4 -5 - 7 * (Engine.wobbleTable[ (int)((Engine.time() / 50L) % Engine.wobbleTable.length) ]/4)/10 );

    		if ( ! hintShown )
    		{
    			hintShown = true;
    		}
    	}		

		// Hit effects advance one image per drawn frame, with no frameTick pacing.
		for ( int i = 0; i < 4; i++ ) {
			
			if ( effectFrame[i] > 0 )
			{
				Engine.drawImage( hitFrames[ effectFrame[i] - 1 ], 16 + effectX[i] - 7, effectY[i] - 6 );
				effectFrame[i]++;
				
				if ( effectFrame[i] > hitFrames.length )
					effectFrame[i] = 0;
			}
		}
		
		drawExplosions();
		
			// comboCount is refreshed here each frame; playLevel waits for it to reach 0 before
			// ending the level.
			comboCount = Engine.countCombos();

			if ( currentSlot == 1  )
			Engine.powerups[0] = true;

			drawFloatingTexts();
			
			Engine.drawPowerups();
	
			// Later checks win: the countdown replaces a message, and a message replaces the hint.
			String text = null;
			
			if ( Engine.hintMessage && ballCount > 0 ) 
				text = textTable[1];
			
			if ( messageIndex > -1 )
				text = Engine.messages[messageIndex];
			
	        if ( countdownActive )
	        {
	        	long currentTime = System.currentTimeMillis();
	        	// Shows whole seconds rounded up: 2500 ms left shows 3 and 999 ms shows 1. On
	        	// expiry it clears the countdown and dialogOpen and unpauses.
	        	if ( countdownEnd > currentTime )
	        		text = "" +( 1L+(countdownEnd-currentTime)/1000L);
	        	else
	        	{
	        		countdownActive = false;
	        		dialogOpen = false;
	        		
	    	        Engine.setPaused( false );
	        	}
	        }
	        
			if ( text	!= null  )
			{
				// An expired message still shows on this frame and is cleared for the next.
				if ( messageEnd < Engine.time() )
					messageIndex = -1;

				// blinking centered text
				if ( ( System.currentTimeMillis() & 0x100L )  > 0L ) {
					int textwidth = Engine.textWidth( text, 0 );
				
					graphics.setClip( 0, 0, 208, 208 );
					Engine.drawText( (208-textwidth)/2, (208-Engine.fontHeight[0])/2, text, 0 );
	
					Engine.invalidate( (208-textwidth)/2, (208-Engine.fontHeight[0])/2, textwidth, Engine.fontHeight[0] );
		        }
			}
			
			if ( bannerActive )
			{
 		        if ( Engine.speechState() == 1 )
		        {
	        		Engine.invalidate( 0, 208 - Engine.barHeight, 
	        				208, Engine.barHeight);
		        } else
		        {
		        	bannerActive = false;
		        	timeoutAt = 0L;
		        }
			}
			
			Engine.softkeysVisible = true;
			Engine.softkeyMode = 4;

			// fill the space below the board
			int height = 208 - boardImage.getHeight();
			if ( height > 0 )
			{
				int color = graphics.getColor();
				graphics.setColor( 0, 0, 0 );
				graphics.setClip(0, 208 - height, 208 , height );
				graphics.fillRect(0, 208 - height, 208 , height );
				
				graphics.setClip( 0, 0, 208, 208 );
				graphics.setColor( color  );
			}
			
			// Softkeys stay hidden during the resume countdown.
			if ( ! countdownActive )
				Engine.drawSoftkeys();
    }
	
	/**
	 * Takes the first free of the 20 slots; the explosion is dropped when all are busy.
	 */
	public static final void addExplosion( int x, int y )
	{		
		for ( int b = 0; b < 20; b++ )
		{
			if ( explosionFrame[b] == 0 )
			{
				explosionFrame[b] = 1;
				explosionX[b] = x;
				explosionY[b] = y;
				break;
			}
		}
	}

	public static final void addCellExplosion( int cellIndex )
	{
		// Cell index to pixels: cell 25 is column 3, row 2, giving x 9+42-10=41 and y 24+22-10=36.
		addExplosion( 9 + cellIndex % 11 * 14 - 10, 
				24 + cellIndex / 11 * 11 - 10 );

	}
    
    public static Image[] explosionFrames;
    /**
     * Per slot, 0 is free and 1 up to explosionFrames.length picks the image. cellAnimFrame and
     * cellType hold one dust animation per board cell.
     */
    public static int[] explosionFrame = new int[ 20 ];
    public static int[] explosionX = new int[ 20 ], explosionY = new int[ 20 ];
    public static int[] cellAnimFrame = new int[ 154 ];
    public static int[] cellType = new int[ 154 ];
    
    
    public static final void drawExplosions()
    {
        for ( int i = 0; i <  explosionFrame.length; i++ )
        if ( explosionFrame[i] > 0 )
        {	
        	Engine.drawImage( explosionFrames[ explosionFrame[i] - 1], explosionX[i] + 16, explosionY[i] );
            
        	// Advancing only on odd ticks shows each explosion image for two frames, and it
        	// freezes while a dialog is open.
        	if ( ( frameTick &1 ) == 1 && ! dialogOpen )
        		explosionFrame[i]++ ;
        
            if ( explosionFrame[i] > explosionFrames.length )
            	explosionFrame[i] = 0;
        }

    }
    
	/**
	 * Reloads all localized menus and texts after a language change. Tutorial texts, title and
	 * messages are reloaded only if they were loaded before.
	 */
	public static final void reloadTexts()
	{    
		Engine.busyLoading = true;
    	Engine.releaseMenu();
		Engine.loadMenus();

		if ( Engine.tutorialTexts != null )
			Engine.tutorialTexts = Engine.loadTexts( 38, -1 );
		if ( Engine.title != null )
		{
			Engine.loadTexts( 42, -1 );
			Engine.title = Engine.extraTexts[0];
		}
		Engine.aboutTexts = Engine.loadTexts( 43, -1 );
		Engine.helpTexts = Engine.loadTexts( 44, -1 );
		
		textTable = Engine.loadTexts( 37, -1 );
		
		labels = Engine.loadTexts( 55, -1 );
		
		Engine.menuLabels = Engine.loadTexts( 40, -1 );
		Engine.loadTexts( 41, -1  );
		
		if ( Engine.messages != null  )
			Engine.messages = Engine.loadTexts( 24, -1 );
		Engine.storyText = Engine.getText( 1 );
		Engine.busyLoading = false;
	}

	/**
	 * type sets both that the cell has dust and how long the dust lasts in drawDust.
	 */
	public static final void startDust( int cellX, int cellY, int type )
	{
		int index = cellY*11+cellX;
		cellAnimFrame[  index ] = 0;
		cellType[  index ] = type;
	}

	public static final void drawDust( int cellX, int cellY, int index )
	{
		int x = 9 + cellX * 14;
		int y = 24 + cellY * 11;

		// Images show only for frames 0..7; later frames draw nothing until the dust ends.
		if ( cellAnimFrame[ index ] < 8 )
		Engine.drawImage( dustFrames[ cellAnimFrame[  index] ], 
				x -5+16, y  + 4 );
		
		if ( ( frameTick &1 ) == 1 && ! dialogOpen )
		cellAnimFrame[ index ]++;
		
		// Dust ends once the frame passes both 8 and type*6. Type 1 ends at frame 9 and type 2 at
		// frame 13.
		if ( cellAnimFrame[  index] > 8 && cellAnimFrame[ index ] > cellType[ index ] * 6 )
		{
			cellAnimFrame[ index ] = 0;
			cellType[ index ] = 0;
		}
		
	}

	/**
	 * Floating numbers: position, text and remaining frames per slot.
	 */
	static	public int[] textX = new int[ 10 ], textY = new int[ 10 ];
		
	static public String[] textMessages = new String[10];

	static	public int[] textLife = new int[ 10 ];

	/**
	 * A text lives 10 frames; it is dropped when all ten slots are busy.
	 */
	public static final void addFloatingText( String text, int x, int y ) {
		
		for ( int i = 0; i < textLife.length; i++ )
		if ( textLife[i] == 0 )
		{
			textLife[i] = 10;
			textX[i] = x;
			textY[i] = y;
			textMessages[i] = text;
				
			break;
		}
		
	}

	
	public static final void drawFloatingTexts()
	{
		for ( int i = 0; i < textLife.length; i++ )
		if ( textLife[i] > 0 )
		{
			// Adding half the width (3 characters times 7, halved, is 10) centres the
			// right-aligned digits on textX. Each undialogued frame the text rises one pixel.
			drawDigits( graphics, textMessages[i],
					textX[i] + textMessages[i].length() * 7 / 2
					+16, textY[i] );

			if ( ! dialogOpen ) {
				textY[i]--;
				textLife[i]--;
			}
		}
	}

	
	/**
	 * Each row is an opcode and its arguments: 0x02 sets a colour r, g, b and 0x07 fills x, y, w,
	 * h in units around the origin.
	 */
	public static short[][] drawCommands = {
		{0x02, /* setColor */ 0x00FF, 0x0000, 0x0000 },
		{0x07, /* fillRect */ -200, -200, 300, 300},

		{0x02, /* setColor */ 0x00FF, 0x00FF, 0x00FF },

		{0x07, /* fillRect */ -57, -9, 3, 18},
		{0x07, /* fillRect */ -50, -9, 3, 18},
		{0x07, /* fillRect */ -50, -9, 13, 3},

		{0x07, /* fillRect */ -40, -9, 3, 18},
		{0x07, /* fillRect */ -33, -2, 5, 3},

		{0x07, /* fillRect */ -24, -9, 3, 18},
		{0x07, /* fillRect */ -24, -9, 15, 3},
		{0x07, /* fillRect */ -24, -2, 10, 3},

		{0x07, /* fillRect */ -5, -9, 3, 18},
		{0x07, /* fillRect */ -5, 6, 15, 3},

		{0x07, /* fillRect */ 8, -9, 3, 18},
		{0x07, /* fillRect */ 15, -9, 3, 10},
		{0x07, /* fillRect */ 15, -9, 17, 3},
		{0x07, /* fillRect */ 29, -1, 3, 10},
		{0x07, /* fillRect */ 15, -1, 17, 3},
		{0x07, /* fillRect */ 15, 6, 17, 3},

		{0x07, /* fillRect */ 36, -9, 3, 18},
		{0x07, /* fillRect */ 43, -9, 15, 18},

		{0x02, /* setColor */ 0x00FF, 0x0000, 0x0000 },
		{0x07, /* fillRect */ 46, -6, 9, 12},
	};

	/**
	 * Draws a list of commands, rectangles scaled by the zoom around the origin.
	 */
	public static final void drawCommandSequence( Graphics g, short[][] commands )
	{
		// Each unit is scaled by 10000/zoom around the origin. At zoom 12820, x -57 gives 104 +
		// (-570000/12820) = 104 - 44 = 60, because Java division truncates toward zero. Other
		// opcodes are skipped.
		for ( int i = 0; i < commands.length;  i++ )
		{
			switch( commands[i][0] )
			{
				case 0x02: // setColor
					g.setColor( commands[i][1], commands[i][2], commands[i][3] );
					break;

				case 0x07: // fillRect
					g.fillRect( (int) originX  + (10000 * (commands[i][1]))/zoomX, (int) originY  + 10000 * (commands[i][2])/zoomY,
							(10000 *	(commands[i][3]))/zoomX, 
							(10000 * (commands[i][4]))/zoomY
							);
					break;

				default:
					break;
			}
		}		
	}	
	
}
