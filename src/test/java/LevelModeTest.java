/*
 * Plays level mode from a single boot, with the methods run in name order so that each one starts
 * where the last one stopped: in the main menu, the level select or a level. The tests write
 * engine fields directly, such as unlocked levels, slots, shots and the ball's height, to reach a
 * case quickly. They then check the stars, locks and current and resume levels that the game
 * writes back. The waits take the sound with id 1 as the sign that the level select is showing and
 * id 9 as the sign for the main menu, as their messages say.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level mode around the levels: level select, unlocking by stars, game over, the demo check, the ending, progress. */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class LevelModeTest
{
	static final int FIRE = GameDriver.FIRE, BACK = GameDriver.BACK, DOWN = GameDriver.DOWN, LEFT = GameDriver.LEFT, RIGHT = GameDriver.RIGHT;

	@BeforeClass
	public static void start()
	{
		GameDriver.toMainMenu( 1, true );
	}

	/** From level select: the pause menu's entry that ends the level with these stars. */
	static void finishWith( int stars )
	{
		// BACK is sent only once the level plays, not just once its board image exists.
		GameDriver.waitFor( "the level", () -> GameScreen.boardImage != null && GameScreen.playing );
		GameDriver.press( BACK );
		GameDriver.waitFor( "the pause menu", () -> GameScreen.dialogOpen );
		GameDriver.sleep( 300 );
		// The entries that finish the level sit two below the top, one for each star count, so
		// three stars take five DOWN presses.
		for ( int i = 0; i < stars + 2; i++ ) GameDriver.press( DOWN );
		GameDriver.press( FIRE );
	}

	@Test
	public void a_levelSelectKeepsLockedLevelsClosedAndGoesBack()
	{
		GameDriver.press( FIRE );
		// RIGHT moves to level 2, which is still locked, so FIRE must not open it. BACK then
		// returns to the main menu, and a selectedCell of -1 shows that no cell stayed picked.
		GameDriver.pressIn( "the level select", () -> GameScreen.initialized && SoundPlayer.isPlaying( 1, -1 ), RIGHT, FIRE, BACK );
		GameDriver.waitFor( "the main menu's theme", () -> SoundPlayer.isPlaying( 9, -1 ) );
		assertEquals( -1, GameScreen.selectedCell );
	}

	@Test
	public void b_starsUnlockTheNextLevelsUpToTheWorldsEnd()
	{
		// Unlocking index 7 lets seven RIGHT presses reach level 8. After FIRE, the LEFT and FIRE
		// presses pick slot 1, as in playLevel.
		Engine.unlockLevel( 7, true );
		GameDriver.sleep( 300 );
		GameDriver.press( FIRE );
		GameDriver.pressIn( "the level select", () -> SoundPlayer.isPlaying( 1, -1 ), RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, FIRE, LEFT, FIRE );
		finishWith( 3 );
		// A result keeps its stars in the high byte, so 0x300 >> 8 gives 3. Three stars open the
		// next two levels but not index 10, the first level of the next world.
		GameDriver.waitFor( "the stars", () -> Engine.levelResults[7] >> 8 == 3 );
		assertFalse( Engine.isLevelLocked( 8 ) );
		assertFalse( Engine.isLevelLocked( 9 ) );
		assertTrue( "the next world stays locked", Engine.isLevelLocked( 10 ) );
	}

	@Test
	public void c_gameOverRetriesFromTheWorldAsResetGameRewinds()
	{
		// With slot 1 emptied, the level is played on slot 2. There it gets one shot, and the ball
		// is dropped below the field to lose it.
		GameScreen.slots[1] = 0;
		GameDriver.pressIn( "the level select", () -> SoundPlayer.isPlaying( 1, -1 ), LEFT, FIRE, FIRE );
		GameDriver.waitFor( "level 8 with slot 2", () -> GameScreen.boardImage != null && GameScreen.currentSlot == 2 );
		GameScreen.shotsLeft = 1;
		LevelTest.launch();
		Engine.ballY[0] = 200 * Engine.scaleY;
		GameDriver.pressIn( "the speech", () -> Engine.speechState() == 1, FIRE );
		GameDriver.pressIn( "the results", () -> ! GameScreen.playing, FIRE );
		GameDriver.waitFor( "game over", () -> SoundPlayer.isPlaying( 8, -1 ) );
		// Game over shows "0 POINTS" as its third line while currentLevel reads 9.
		assertEquals( "0 POINTS", Engine.gameOverMenu[2] );
		assertEquals( 9, Engine.currentLevel );
		GameDriver.sleep( 300 );
		// FIRE on game over retries. The wait sees both slots back at five shots, and the checks
		// find the game moved back from 9 to 7 with that level's stars cleared and the level after
		// it locked again.
		GameDriver.press( FIRE );
		GameDriver.waitFor( "the retry", () -> GameScreen.slots[1] == 5 && GameScreen.slots[2] == 5 );
		assertEquals( "two levels back", 7, Engine.currentLevel );
		assertEquals( 7, Engine.resumeLevel );
		assertEquals( 0, Engine.levelResults[7] );
		assertFalse( Engine.isLevelLocked( 7 ) );
		assertTrue( Engine.isLevelLocked( 8 ) );
	}

	/** Launches, breaks every block, answers the tip for the last one and takes the results. */
	static void clearLevel()
	{
		GameDriver.waitFor( "the level", () -> GameScreen.boardImage != null );
		LevelTest.launch();
		LevelTest.clearBoard();
		// Only levels of type 0 show the tip that clearBoard's last block brings, so on other
		// levels the wait for it is skipped.
		if ( Engine.levelType == 0 )
			GameDriver.pressIn( "the tip for the last block", () -> "TIP".equals( Engine.extraTexts[0] ), FIRE );
		GameDriver.pressIn( "the results", () -> ! GameScreen.playing, FIRE );
	}

	@Test
	public void d_theDemoNoticeEndsEachLevelBeyondTheFirstWorld()
	{
		// the retry starts at the world's first level
		GameDriver.pressIn( "the level select", () -> SoundPlayer.isPlaying( 1, -1 ), RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, FIRE, FIRE );
		// Level 8 lies in the first world, so clearing it returns to the level select.
		clearLevel();
		GameDriver.waitFor( "the level select", () -> SoundPlayer.isPlaying( 1, -1 ) );
		// Level 13 lies beyond the first world. After it is cleared, the sound of the level select
		// must stay off for 1.5 seconds while the demo notice shows instead, and FIRE leaves the
		// notice for the main menu.
		Engine.unlockLevel( 12, true );
		GameDriver.sleep( 300 );
		GameDriver.press( FIRE, FIRE );
		clearLevel();
		GameDriver.sleep( 1500 );
		assertFalse( "no level select, the demo notice", SoundPlayer.isPlaying( 1, -1 ) );
		GameDriver.press( FIRE );
		GameDriver.waitFor( "the main menu's theme", () -> SoundPlayer.isPlaying( 9, -1 ) );
	}

	@Test
	public void e_theEndingPlaysAfterTheLastLevel()
	{
		// Index 49 is the last level, and the presses walk the level select's cursor to it before
		// FIRE, FIRE start it.
		Engine.unlockLevel( 49, true );
		GameDriver.sleep( 300 );
		GameDriver.press( FIRE );
		GameDriver.pressIn( "the level select", () -> SoundPlayer.isPlaying( 1, -1 ), DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, RIGHT, RIGHT, RIGHT, RIGHT, FIRE, FIRE );
		clearLevel();
		GameDriver.pressIn( "the ending's message", () -> "CONGRATULATIONS!".equals( Engine.extraTexts[0] ), FIRE );
		GameDriver.waitFor( "the sea and the boat", () -> Engine.boatImages != null && Engine.waveImages[3] != null );
		assertTrue( SoundPlayer.isPlaying( 9, -1 ) );
		// Clearing it gives one star, which is 0x100 in the high byte of its result.
		assertEquals( 0x100, Engine.levelResults[49] & 0xff00 );
		GameDriver.sleep( 500 );
		GameDriver.press( FIRE );
	}

	@Test
	public void f_progressIsKeptInTheRecords()
	{
		// The condition always holds, so this only waits 300 ms and presses FIRE past the notice.
		GameDriver.pressIn( "the demo notice", () -> true, FIRE );
		GameDriver.sleep( 1000 );
		// The state the game saved is copied, the fields are zeroed, and the records in memory are
		// loaded again. Equal values then show that loadProgress restores what the game stored.
		int level = Engine.currentLevel, resume = Engine.resumeLevel;
		short[] states = Engine.levelStates.clone(), results = Engine.levelResults.clone();
		Engine.currentLevel = Engine.resumeLevel = 0;
		java.util.Arrays.fill( Engine.levelStates, (short) 0 );
		java.util.Arrays.fill( Engine.levelResults, (short) 0 );
		Engine.loadProgress();
		assertEquals( 49, level );
		assertEquals( level, Engine.currentLevel );
		assertEquals( resume, Engine.resumeLevel );
		assertArrayEquals( states, Engine.levelStates );
		assertArrayEquals( results, Engine.levelResults );
	}
}
