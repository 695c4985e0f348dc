/*
 * Runs the main menu's screens with sound off from one boot, in name order, each test returning to
 * the main menu for the next. open steps down to an entry, fires and waits 400 ms. The checks read
 * Engine's menu string arrays and flags. Two tests act as a restart by setting fields back and
 * calling loadProgress.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu and its screens, with sound off: options, language, reset, help, about, high score, paused screen, exit. */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class MenuTest
{
	static final int FIRE = GameDriver.FIRE, BACK = GameDriver.BACK, UP = GameDriver.UP, DOWN = GameDriver.DOWN;

	@BeforeClass
	public static void start()
	{
		GameDriver.toMainMenu( 1, false );
	}

	/** Opens the main menu's entry below the first, down steps down. */
	static void open( int down )
	{
		for ( int i = 0; i < down; i++ ) GameDriver.press( DOWN );
		GameDriver.press( FIRE );
		GameDriver.sleep( 400 );
	}

	@Test
	public void a_soundNoKeepsQuiet()
	{
		assertFalse( Engine.soundOn );
		assertFalse( SoundPlayer.enabled );
		assertFalse( SoundPlayer.isPlaying( 9, -1 ) );
	}

	@Test
	public void b_theMainMenuOffersItsEntriesBackKeepsItAndTheHighScoreShows()
	{
		String choices = "";
		// The 1-based numbers of all non-empty entries are collected, so "1245678" means the third
		// entry is empty.
		for ( int i = 0; i < Engine.mainMenu.length; i++ )
			if ( Engine.mainMenu[i].length() > 0 ) choices += i + 1;
		assertEquals( "the entries that run handles", "1245678", choices );
		Engine.highScore = 1234;
		// BACK in the main menu stays there. The sixth entry then shows the high score as
		// scoreMenu[1].
		GameDriver.press( BACK );
		open( 5 );
		GameDriver.waitFor( "the high score", () -> "1234".equals( Engine.scoreMenu[1] ) );
		GameDriver.press( FIRE );
	}

	@Test
	public void c_optionsSwitchSettingsThatStayAfterARestart()
	{
		open( 2 );
		// The first options entry turns sound on, and two steps down the entry for tips turns them
		// off and changes its label.
		GameDriver.press( FIRE );
		GameDriver.waitFor( "sound on", () -> Engine.soundOn && SoundPlayer.enabled );
		GameDriver.sleep( 300 );
		GameDriver.press( DOWN, DOWN, FIRE );
		GameDriver.waitFor( "tips off", () -> ! Engine.tipsEnabled );
		assertEquals( "TIPS: OFF", Engine.optionsMenu[4] );
		GameDriver.sleep( 300 );
		GameDriver.press( BACK );
		// a new start: the defaults, then the records
		Engine.settings[2] = 1;
		Engine.settingsChanged[2] = false;
		Engine.loadProgress();
		assertFalse( Engine.tipsEnabled );
	}

	@Test
	public void d_aNewLanguageShowsOnTheMenusAtOnce()
	{
		open( 2 );
		// The fourth options entry opens the languages. Two steps down from the first gives
		// languageIndex 3, and the menus switch to German at once.
		GameDriver.press( DOWN, DOWN, DOWN, FIRE );
		GameDriver.sleep( 400 );
		GameDriver.press( DOWN, DOWN, FIRE );
		GameDriver.waitFor( "German menus", () -> "OPTIONEN".equals( Engine.optionsMenu[0] ) );
		assertEquals( 3, GameScreen.languageIndex );
		assertEquals( "HILFE", Engine.mainMenu[4] );
		GameDriver.sleep( 300 );
		GameDriver.press( BACK );
	}

	@Test
	public void e_resetClearsTheProgressOnlyAfterItsYes()
	{
		// This progress and high score exist only for the reset to clear. The fifth options entry
		// asks, and the first answer, given after UP, leaves the high score at 999.
		Engine.unlockLevel( 7, true );
		Engine.levelResults[3] = 0x300;
		Engine.highScore = 999;
		open( 2 );
		GameDriver.press( DOWN, DOWN, DOWN, DOWN, FIRE );
		GameDriver.sleep( 400 );
		GameDriver.press( UP, FIRE );
		GameDriver.sleep( 400 );
		assertEquals( 999, Engine.highScore );
		GameDriver.press( DOWN, DOWN, DOWN, DOWN, FIRE );
		GameDriver.sleep( 400 );
		// FIRE gives the second answer, which clears the high score, the unlocks and the stars.
		GameDriver.press( FIRE );
		GameDriver.waitFor( "the reset", () -> Engine.highScore == 0 );
		assertTrue( Engine.isLevelLocked( 7 ) );
		assertEquals( 0, Engine.levelResults[3] );
		GameDriver.sleep( 300 );
		GameDriver.press( BACK );
	}

	@Test
	public void f_helpAndAboutPagesShowAndGoBack()
	{
		open( 3 );
		// softkeyMode reads 5 on the help and about pages and 1 in the main menu.
		GameDriver.waitFor( "the help page", () -> Engine.softkeyMode == 5 );
		GameDriver.press( DOWN, BACK );
		GameDriver.waitFor( "the main menu", () -> Engine.softkeyMode == 1 );
		open( 4 );
		GameDriver.waitFor( "the about page", () -> Engine.softkeyMode == 5 );
		GameDriver.press( BACK );
		GameDriver.waitFor( "the main menu", () -> Engine.softkeyMode == 1 );
	}

	@Test
	public void g_thePausedScreenShowsWhenThePhonePausesTheMidlet()
	{
		// pauseApp is called as the phone would call it. The paused screen sets menuOpen, and FIRE
		// returns to the main menu.
		GameDriver.midlet().pauseApp();
		GameDriver.pressIn( "the paused screen", () -> GameScreen.menuOpen, FIRE );
		GameDriver.waitFor( "the main menu", () -> ! GameScreen.menuOpen && ! GameScreen.backRequested );
	}

	@Test
	public void h_exitAsksThenEndsTheMidlet()
	{
		GameDriver.sleep( 300 );
		// The seventh entry asks about exiting. One step down with FIRE declines; FIRE on the
		// default answer ends the MIDlet, which loses its context.
		open( 6 );
		GameDriver.press( DOWN, FIRE );
		GameDriver.sleep( 400 );
		assertFalse( Engine.exitRequested );
		PMMIDlet midlet = GameDriver.midlet();
		open( 6 );
		GameDriver.press( FIRE );
		GameDriver.waitFor( "the MIDlet's end", () -> org.microemu.MIDletBridge.getMIDletContext( midlet ) == null );
		assertTrue( Engine.exitRequested );
	}
}
