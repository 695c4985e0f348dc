/*
 * Plays single levels from one boot, in name order, each test starting on the screen the previous
 * one left: a tutorial level, a cleared board, a lost level, the pause menu, random mode, the tip
 * for the last block, and boards cleared by the first or last shot. launch waits until aiming is
 * possible and timeoutAt has passed before firing. clearBoard and launchAtOneBlockAboveThePaddle
 * rewrite the board only through GameDriver.whilePaused, so the game's thread never draws a
 * half-changed board. LevelModeTest reuses launch and clearBoard.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A level of level mode: intro, launch, paddle, blocks, items, clear and results, loss, pause. */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class LevelTest
{
	@BeforeClass
	public static void start()
	{
		GameDriver.toMainMenu( 1, true );
	}

	/**
	 * A ball counts as in play when its state is not 0.
	 */
	static int ballsInPlay()
	{
		int n = 0;
		for ( int state : Engine.ballStates ) if ( state != 0 ) n++;
		return n;
	}

	@Test
	public void a_aLevelStartsLaunchesAndBreaksBlocks()
	{
		// Level index 0 on slot 1.
		GameDriver.playLevel( 0, 1 );
		assertTrue( "level 1 is tutorial chapter 0", Engine.storyMode );
		GameDriver.pressIn( "the tutorial message", () -> true, GameDriver.FIRE );
		GameDriver.waitFor( "the end of the intro", () -> GameScreen.bannerActive );
		GameDriver.press( GameDriver.FIRE );
		// The wait needs both aiming possible and the banner gone. Launching then takes one shot
		// from shotsLeft.
		GameDriver.waitFor( "the launcher", () -> Engine.canAim() && ! GameScreen.bannerActive );
		short shots = GameScreen.shotsLeft;
		GameDriver.press( GameDriver.FIRE );
		GameDriver.waitFor( "a ball in play", () -> ballsInPlay() == 1 );
		assertEquals( shots - 1, GameScreen.shotsLeft );
		int x = Engine.paddleX();
		// The key is held for 300 ms instead of tapped, which gives the paddle time to move.
		Engine.screen.keyPressed( GameDriver.RIGHT );
		GameDriver.sleep( 300 );
		Engine.screen.keyReleased( GameDriver.RIGHT );
		assertTrue( Engine.paddleX() > x );
		// A rising bonus is the sign that a block broke.
		GameDriver.waitFor( "a broken block", () -> GameScreen.bonus > 0 );
	}

	/**
	 * Breaks every block that can break, as the one-block rule does with the last, but one in the
	 * top row, and sends the ball up at it: the ball clears the board once play goes on.
	 */
	static void clearBoard()
	{
		GameDriver.whilePaused( () -> {
			// A layer holds 154 cells, 11 columns by 14 rows. Each cell is hit again until it is
			// empty or the type in its low five bits is one that isIndestructible reports.
			for ( int i = 0; i < 154; i++ )
				while ( Engine.blocks[0][i] != 0 && ! Engine.isIndestructible( Engine.blocks[0][i] & 0x1f ) )
					Engine.hitCell( -2, i );
			// no dark block stands in the ball's way
			for ( short[] layer : Engine.blocks ) java.util.Arrays.fill( layer, (short) 0 );
			// Every column is flagged in dirtyColumns after the direct writes to the board.
			java.util.Arrays.fill( Engine.dirtyColumns, true );
			// Cell 5 of layer 0 is the sixth cell of the top row. Cells are 14 pixels wide from a
			// 1-pixel edge, so x = 1 + 70 + 7 = 78 centres the ball on it, and dy -35 sends the
			// ball straight up from y 40.
			Engine.blocks[0][5] = 1;
			Engine.ballStates[0] = 1;
			Engine.ballX[0] = ( 1 + 5 * 14 + 7 ) * Engine.scaleX;
			Engine.ballY[0] = 40 * Engine.scaleY;
			Engine.ballDX[0] = 0;
			Engine.ballDY[0] = -35;
		} );
	}

	@Test
	public void b_aClearedBoardEndsWithItsSoundMessageAndResults()
	{
		// only the gems of the special blocks fall, no extra shot
		Engine.powerupTimer = Long.MAX_VALUE;
		short shots = GameScreen.shotsLeft;
		clearBoard();
		// Level 1 is a tutorial chapter, so the cleared board ends with this chapter message, and
		// no ball is left in play.
		GameDriver.waitFor( "the chapter's end message", () -> Engine.extraTexts[0].equals( "WELL DONE!" ) );
		assertEquals( 0, ballsInPlay() );
		GameDriver.pressIn( "the message", () -> true, GameDriver.FIRE );
		GameDriver.waitFor( "the results", () -> ! GameScreen.playing );
		assertTrue( "the cleared sound", SoundPlayer.isPlaying( 7, -1 ) );
		GameDriver.pressIn( "the results", () -> true, GameDriver.FIRE );
		// One star (0x100) opens only the next level, and the shots left on launch go back to slot
		// 1.
		GameDriver.waitFor( "the stars", () -> Engine.levelResults[0] >> 8 == 1 );
		assertFalse( Engine.isLevelLocked( 1 ) );
		assertTrue( Engine.isLevelLocked( 2 ) );
		assertEquals( "the shots left go back to the slot", shots, GameScreen.slots[1] );
	}

	static void launch()
	{
		// timeoutAt lying before the game's time means the wait before a launch is over.
		GameDriver.waitFor( "the launcher", () -> Engine.canAim() && GameScreen.timeoutAt < Engine.time() );
		GameDriver.press( GameDriver.FIRE );
		GameDriver.waitFor( "a ball in play", () -> ballsInPlay() > 0 );
	}

	@Test
	public void c_losingTheLastBallEndsWithASpeechAndEmptiesTheSlot()
	{
		// After index 5 is unlocked, four RIGHT presses from the cursor reach it, and LEFT, FIRE
		// choose slot 1. Level 6 is not a story level.
		Engine.unlockLevel( 5, true );
		GameDriver.sleep( 500 );
		GameDriver.press( GameDriver.RIGHT, GameDriver.RIGHT, GameDriver.RIGHT, GameDriver.RIGHT, GameDriver.FIRE, GameDriver.LEFT, GameDriver.FIRE );
		GameDriver.waitFor( "level 6", () -> GameScreen.boardImage != null );
		assertFalse( Engine.storyMode );
		// With one shot and the ball moved below the field, the last ball is lost. The speech and
		// the results follow, slot 1 ends empty, no stars are kept and level 7 stays locked.
		GameScreen.shotsLeft = 1;
		launch();
		Engine.ballY[0] = 200 * Engine.scaleY;
		GameDriver.waitFor( "the speech", () -> Engine.speechState() == 1 );
		GameDriver.press( GameDriver.FIRE );
		GameDriver.pressIn( "the results", () -> ! GameScreen.playing, GameDriver.FIRE );
		GameDriver.waitFor( "the level select", () -> GameScreen.boardImage == null && GameScreen.slots[1] == 0 );
		assertEquals( 0, Engine.levelResults[5] );
		assertTrue( Engine.isLevelLocked( 6 ) );
	}

	@Test
	public void d_thePauseMenuContinuesAfterACountdownAndLeavesForTheMainMenu()
	{
		GameDriver.sleep( 500 );
		// With slot 1 empty, FIRE, FIRE replay level 6, this time on slot 2.
		GameDriver.press( GameDriver.FIRE, GameDriver.FIRE );
		GameDriver.waitFor( "the level with slot 2", () -> GameScreen.boardImage != null && GameScreen.currentSlot == 2 );
		launch();
		GameDriver.press( GameDriver.BACK );
		// The first entry continues play. During the countdown Engine.time stands still, which the
		// one-second check proves.
		GameDriver.pressIn( "the pause menu", () -> GameScreen.dialogOpen, GameDriver.FIRE );
		GameDriver.waitFor( "the countdown", () -> GameScreen.countdownActive );
		long paused = Engine.time();
		GameDriver.sleep( 1000 );
		assertEquals( "the game stands still", paused, Engine.time() );
		GameDriver.waitFor( "play again", () -> ! GameScreen.dialogOpen );
		GameDriver.press( GameDriver.BACK );
		// The third entry leaves the level. Slot 2 then holds 4, the shots left after the one
		// launch.
		GameDriver.pressIn( "the pause menu", () -> GameScreen.dialogOpen, GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE );
		GameDriver.waitFor( "the shots back in the slot", () -> GameScreen.boardImage == null && GameScreen.slots[2] == 4 );
	}

	@Test
	public void e_randomModePlaysLevelAfterLevelWithARunningScore()
	{
		int saved = Engine.savedScore;
		GameDriver.sleep( 500 );
		// The entry below the first in the main menu opens random mode.
		GameDriver.press( GameDriver.DOWN, GameDriver.FIRE );
		GameDriver.waitFor( "a random level", () -> GameScreen.boardImage != null && GameScreen.randomMode );
		launch();
		clearBoard();
		// After the first random board is cleared, the score equals that board's bonus, and level
		// mode's savedScore is left alone. Leaving through the pause menu's second entry keeps the
		// score.
		GameDriver.waitFor( "the next random level", () -> GameScreen.score > 0 && GameScreen.boardImage != null && GameScreen.playing );
		int score = GameScreen.score;
		assertEquals( score, GameScreen.bonus );
		assertEquals( "level mode's score stays", saved, Engine.savedScore );
		GameDriver.press( GameDriver.BACK );
		GameDriver.pressIn( "the pause menu", () -> GameScreen.dialogOpen, GameDriver.DOWN, GameDriver.FIRE );
		GameDriver.waitFor( "the main menu", () -> GameScreen.boardImage == null );
		assertEquals( score, GameScreen.score );
	}

	@Test
	public void f_theLastBlockGivesATipThenBreaksByItselfForAGem()
	{
		// FIRE opens the level select from the main menu, and five RIGHT presses then FIRE, FIRE
		// replay level 6.
		GameDriver.pressIn( "the main menu's theme", () -> SoundPlayer.isPlaying( 9, -1 ), GameDriver.FIRE );
		GameDriver.pressIn( "the level select", () -> SoundPlayer.isPlaying( 1, -1 ),
				GameDriver.RIGHT, GameDriver.RIGHT, GameDriver.RIGHT, GameDriver.RIGHT, GameDriver.RIGHT, GameDriver.FIRE, GameDriver.FIRE );
		GameDriver.waitFor( "level 6", () -> GameScreen.boardImage != null );
		launch();
		int[] last = { -1 };
		GameDriver.whilePaused( () -> {
			// Two gems are set, and bit 0x20, which RulesTest counts as the mark of a special
			// block, is cleared on every layer so that no broken block drops a gem.
			GameScreen.gemCount = Engine.bonusItems = 2;
			// no item falls from the blocks broken here
			Engine.powerupTimer = Long.MAX_VALUE;
			for ( short[] layer : Engine.blocks )
				for ( int i = 0; i < 154; i++ ) layer[i] &= ~0x20;
			for ( int i = 0; i < 154; i++ )
				while ( Engine.blocks[0][i] != 0 && ! Engine.isIndestructible( Engine.blocks[0][i] & 0x1f ) )
				{
					// The first breakable cell with nothing in layer 1 is left standing as the
					// last block, and its index is kept for the check at the end.
					if ( last[0] < 0 && Engine.blocks[1][i] == 0 ) { last[0] = i; break; }
					Engine.hitCell( -2, i );
				}
		} );
		GameDriver.waitFor( "the tip", () -> "TIP".equals( Engine.extraTexts[0] ) );
		GameDriver.press( GameDriver.FIRE );
		GameDriver.waitFor( "the countdown", () -> GameScreen.countdownActive );
		// Setting nextHintAt to 1 makes the hint due at once, so the last block breaks by itself.
		// The test then finds its cell empty, the gems down from 2 to 1, and one star.
		GameScreen.nextHintAt = 1;
		GameDriver.waitFor( "the results", () -> ! GameScreen.playing );
		assertEquals( 0, Engine.blocks[0][ last[0] ] );
		assertEquals( "a gem less", 1, GameScreen.gemCount );
		assertEquals( 1, Engine.bonusItems );
		GameDriver.press( GameDriver.FIRE );
		GameDriver.waitFor( "one star", () -> Engine.levelResults[5] == 0x100 );
	}

	@Test
	public void g_aFirstLaunchThatClearsTheBoardEndsTheLevelAsCleared()
	{
		GameDriver.pressIn( "the level select", () -> SoundPlayer.isPlaying( 1, -1 ), GameDriver.FIRE, GameDriver.FIRE );
		// FIRE, FIRE from the level select replay level 6 on slot 2.
		GameDriver.waitFor( "level 6 with slot 2", () -> GameScreen.boardImage != null && GameScreen.currentSlot == 2 && Engine.canAim() );
		int saved = Engine.savedScore;
		launchAtOneBlockAboveThePaddle();
		// playState 0 and savedScore rising by exactly the level's bonus show the level ended as
		// cleared.
		assertEquals( 0, GameScreen.playState );
		assertEquals( saved + GameScreen.bonus, Engine.savedScore );
	}

	/** Leaves one block, right above the paddle, and launches: the ball or the press's shot breaks it at once. */
	static void launchAtOneBlockAboveThePaddle()
	{
		GameDriver.whilePaused( () -> {
			// Tips are off and no timed item falls, so nothing waits for a key or lands on the
			// paddle during the run.
			Engine.tipsEnabled = false;
			Engine.powerupTimer = Long.MAX_VALUE;
			for ( short[] layer : Engine.blocks ) java.util.Arrays.fill( layer, (short) 0 );
			java.util.Arrays.fill( Engine.dirtyColumns, true );
			// Row 13 is the bottom row, and the column comes from the paddle's x. For paddleX 78,
			// (78 - 1) / 14 = 5, so the block goes in cell 13 * 11 + 5 = 148.
			Engine.blocks[0][ 13 * 11 + ( Engine.paddleX() - 1 ) / 14 ] = 1;
		} );
		GameDriver.waitFor( "the launcher", () -> Engine.canAim() && GameScreen.timeoutAt < Engine.time() );
		GameDriver.press( GameDriver.FIRE );
		GameDriver.waitFor( "the results", () -> ! GameScreen.playing );
	}

	@Test
	public void h_aBoardClearedByTheLastShotsBallEndsTheLevelAsCleared()
	{
		// FIRE leaves the results. Setting shotsLeft to 1 makes the launch the last shot, yet the
		// level must still end as cleared with 0 shots left.
		GameDriver.press( GameDriver.FIRE );
		GameDriver.pressIn( "the level select", () -> GameScreen.boardImage == null && SoundPlayer.isPlaying( 1, -1 ), GameDriver.FIRE, GameDriver.FIRE );
		GameDriver.waitFor( "a level with slot 2", () -> GameScreen.boardImage != null && GameScreen.currentSlot == 2 && Engine.canAim() );
		int saved = Engine.savedScore;
		GameScreen.shotsLeft = 1;
		launchAtOneBlockAboveThePaddle();
		assertEquals( 0, GameScreen.shotsLeft );
		assertEquals( 0, GameScreen.playState );
		assertEquals( saved + GameScreen.bonus, Engine.savedScore );
	}
}
