/*
 * Boots once, starts level 1 on slot 2 and stops it in the pause menu. The game's thread then
 * waits while the tests call engine methods directly. Before each test, reset restores the level
 * table, the state, the power-ups, the pending drops and the launcher, and it holds off the timed
 * item. board writes a text layout into primaryTable and loads it as level index 0, and ball
 * places one ball in pixels scaled by scaleX and scaleY. Each test builds its own board, so no
 * order is fixed.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules a level rests on, checked on the engine while a level stands paused in its pause
 * menu: layouts, the ball against walls, paddle and blocks, block layers, locks, items, bombs,
 * shots and sparks.
 */
public class RulesTest
{
	/**
	 * The level table as loaded at boot, kept so that reset can undo board's replacements.
	 */
	static byte[] levels;

	@BeforeClass
	public static void start()
	{
		GameDriver.toMainMenu( 1, false );
		GameDriver.playLevel( 0, 2 );
		GameDriver.pressIn( "the tutorial message", () -> true, GameDriver.FIRE );
		GameDriver.waitFor( "the level", () -> GameScreen.playing );
		GameDriver.press( GameDriver.BACK );
		GameDriver.waitFor( "the pause menu", () -> GameScreen.dialogOpen );
		GameDriver.sleep( 300 );
		levels = Engine.primaryTable;
	}

	@Before
	public void reset()
	{
		Engine.primaryTable = levels;
		Engine.resetState();
		Engine.resetPowerups();
		// A fresh array of 20 pending drops.
		Engine.pendingDrops = new int[ 20 ];
		Engine.setEnabled( Engine.launcher, true );
		Engine.powerupTimer = Long.MAX_VALUE;
	}

	/** Loads a layout of one level ("-" starts the next layer) in place of level 1's. */
	static void board( String... rows )
	{
		// The layout follows an "=" line, and loadLevel then reads index 0 from the new bytes.
		String text = "=\n";
		for ( String row : rows ) text += row + "\n";
		Engine.primaryTable = text.getBytes();
		Engine.loadLevel( 11, 157, 193, 0 );
		Engine.startLevel();
	}

	static int ball( int x, int y, int dx, int dy )
	{
		Engine.setBallCount( 1 );
		Engine.ballStates[0] = 1;
		Engine.ballX[0] = x * Engine.scaleX;
		Engine.ballY[0] = y * Engine.scaleY;
		Engine.ballDX[0] = dx;
		Engine.ballDY[0] = dy;
		return 0;
	}

	@Test
	public void everyLevelLoadsWithThreeGemBlocksAndCanBeCleared()
	{
		// Each of the 50 levels must hold at least three blocks marked 0x20 and must not load as
		// cleared. The last level loaded, index 49, must leave levelType at 1.
		for ( int level = 0; level < 50; level++ )
		{
			Engine.loadLevel( 11, 157, 193, level );
			int specials = 0, locked = 0;
			for ( short[] layer : Engine.blocks )
				for ( short block : layer )
				{
					if ( ( block & 0x20 ) != 0 ) specials++;
					if ( ( block & 0x4000 ) != 0 ) locked++;
				}
			assertTrue( "level " + ( level + 1 ), specials >= 3 && ! Engine.isCleared() );
		}
		assertEquals( "the tenth level of a world ends it", 1, Engine.levelType );
	}

	@Test
	public void theBallBouncesOffWallsAndPaddleAndIsLostBelow()
	{
		board( "1" );
		// A ball at x 153 moving right by 20 must meet the right wall in one update. A ball 6
		// pixels above the paddle moving down must bounce and set shakeNext. A ball at y 190
		// moving down is gone after two updates.
		ball( 153, 100, 20, 0 );
		Engine.update();
		assertTrue( "off the right wall", Engine.ballDX[0] < 0 );
		ball( Engine.paddleX(), Engine.paddleY() - 6, 0, 35 );
		GameScreen.shakeNext = false;
		Engine.update();
		assertTrue( "off the paddle", Engine.ballDY[0] < 0 );
		assertTrue( GameScreen.shakeNext );
		ball( 30, 190, 0, 35 );
		Engine.update();
		Engine.update();
		assertEquals( "lost below the field", 0, Engine.ballStates[0] );
	}

	@Test
	public void aHitBreaksTheTopLayerFirstHardBlocksCrackAndDarkOnesStay()
	{
		// "178" fills layer 0, and "2" after "-" lies over cell 0 in layer 1. Hits remove the top
		// layer first; type 7 first gains 0x40 and breaks on the second hit, while type 8 stays
		// and still counts as cleared.
		board( "178", "-", "2" );
		assertTrue( Engine.hitCell( -1, 0 ) );
		assertEquals( 0, Engine.blocks[1][0] );
		assertEquals( "the lower block stays", 1, Engine.blocks[0][0] );
		assertTrue( Engine.hitCell( -1, 0 ) );
		assertEquals( 0, Engine.blocks[0][0] );
		assertFalse( "a hard block cracks", Engine.hitCell( -1, 1 ) );
		assertEquals( 7 | 0x40, Engine.blocks[0][1] );
		assertTrue( "and then breaks", Engine.hitCell( -1, 1 ) );
		assertFalse( Engine.hitCell( -1, 2 ) );
		assertEquals( 8, Engine.blocks[0][2] );
		assertTrue( "only dark blocks left", Engine.isCleared() );
	}

	@Test
	public void aBallBouncesOffABlockButAFireballGoesThrough()
	{
		// Cells are 14 by 11 pixels from a 1-pixel edge. y = 1 + 33 + 6 = 40 puts the ball in row
		// 3, under the "777" in row 2, and x 78 puts it in column 5, cell 2 * 11 + 5 = 27. Ball
		// state 2 is used for the fireball in column 4.
		board( "...........", "...........", "....777....", "...........", "...........", "...........", "..........." );
		int y = 1 + 3 * 11 + 6;
		ball( 1 + 5 * 14 + 7, y, 0, -35 );
		for ( int i = 0; i < 3; i++ ) Engine.update();
		assertTrue( "bounced", Engine.ballDY[0] > 0 );
		assertEquals( 7 | 0x40, Engine.blocks[0][2 * 11 + 5] );
		ball( 1 + 4 * 14 + 7, y, 0, -35 );
		Engine.ballStates[0] = 2;
		for ( int i = 0; i < 3; i++ ) Engine.update();
		assertTrue( "went through", Engine.ballDY[0] < 0 );
		assertEquals( 0, Engine.blocks[0][2 * 11 + 4] );
	}

	@Test
	public void aBallThatBreaksTheLastBlockLeavesPlayInThatUpdate()
	{
		board( "1" );
		// y = 1 + 11 + 6 = 18 puts the ball in row 1, right under the single block at x 8.
		ball( 1 + 7, 1 + 11 + 6, 0, -35 );
		for ( int i = 0; i < 3 && ! Engine.isCleared(); i++ ) Engine.update();
		assertTrue( Engine.isCleared() );
		assertEquals( "the level need not wait for it to end", 0, Engine.ballStates[0] );
	}

	@Test
	public void lockedBlocksHoldWhileSpecialBlocksRemain()
	{
		// The hit on the lock fails while the special block stands. Once the special block breaks,
		// the next hit only removes bit 0x4000, and a third hit breaks the block.
		board( "aA" );
		assertFalse( Engine.hitCell( -1, 1 ) );
		assertEquals( 1 | 0x4000, Engine.blocks[0][1] );
		assertTrue( Engine.hitCell( -1, 0 ) );
		assertFalse( "the lock opens", Engine.hitCell( -1, 1 ) );
		assertEquals( 1, Engine.blocks[0][1] );
		assertTrue( Engine.hitCell( -1, 1 ) );
	}

	@Test
	public void thePaddleCatchesGemsThenPowerUpsThatLastFifteenSeconds()
	{
		// Four special blocks sit in columns 5 to 8. The first three drops are gems; after seed 2,
		// the fourth drop turns on powerups[6]. Moving 16 pixels takes the paddle one column right
		// each time, and 90 updates let each item land.
		board( ".....aaaa.." );
		GameScreen.gemCount = Engine.bonusItems = GameScreen.collectedItems = 0;
		for ( int i = 0; i < 4; i++ )
		{
			if ( i == 3 )
			{
				assertEquals( 3, GameScreen.gemCount );
				assertEquals( 3, Engine.bonusItems );
				assertEquals( 3, GameScreen.collectedItems );
				// this seed makes the item past the three gems a wide paddle
				Engine.seedRandom( 2 );
			}
			// the item falls from the block in column 5 + i; the paddle, 4 pixels a move, goes under it
			Engine.hitCell( -1, 5 + i );
			for ( int move = 0; move < 4 && i > 0; move++ ) Engine.handleInput( false, true, false, false );
			for ( int f = 0; f < 90; f++ ) Engine.update();
		}
		assertEquals( 4, GameScreen.collectedItems );
		assertTrue( Engine.powerups[6] );
		// Moving the clock 16 seconds on must switch every power-up off.
		Engine.setClock( Engine.time() + 16000 );
		Engine.update();
		for ( int k = 1; k < 20; k++ ) assertFalse( Engine.powerups[k] );
	}

	@Test
	public void aBallIntoABombBlowsUpTheBlocksAroundAndTheNextBomb()
	{
		// "@" marks bombs in cells 12 and 13. Hitting the first empties its neighbours 0, 1, 2,
		// 11, 22, 23 and 24, while cell 14, which touches only the second bomb, stays until that
		// bomb goes off within eight updates.
		board( "1111.......", "1@@1.......", "1111......." );
		assertTrue( Engine.checkHit( 9 + 1 + 14 + 7 - 4, 24 + 1 + 11 + 5 - 4, false ) );
		for ( int i : new int[] { 0, 1, 2, 11, 22, 23, 24 } ) assertEquals( 0, Engine.blocks[0][i] );
		assertEquals( 1, Engine.blocks[0][14] );
		assertEquals( "the next bomb is about to go off", 1, Engine.countCombos() );
		for ( int f = 0; f < 8; f++ ) Engine.update();
		assertEquals( 0, Engine.countCombos() );
		assertEquals( 0, Engine.blocks[0][14] );
		assertFalse( Engine.checkHit( 9 + 1 + 2 * 14 + 7 - 4, 24 + 1 + 11 + 5 - 4, false ) );
	}

	@Test
	public void theGunShootsAndTheWingsFireSparksAtTheBlocksAbove()
	{
		// A ball is in play and powerups[3] is on, so the fire input sets shootMode. After 40
		// updates the shot has broken the top-row cell in the paddle's column.
		board( "11111111111" );
		ball( 20, 100, 0, -35 );
		Engine.powerups[3] = true;
		Engine.handleInput( false, false, false, true );
		assertTrue( Engine.shootMode );
		int x = Engine.paddleX();
		for ( int f = 0; f < 40; f++ ) Engine.update();
		assertEquals( "the shot broke the block above the paddle", 0, Engine.blocks[0][( x - 1 ) / 14] );
		Engine.powerups[4] = true;
		GameScreen.flashFlags = 0;
		while ( Engine.levelTime % 25 != 24 ) Engine.update();
		Engine.update();
		assertEquals( "both wings recoil", 3, GameScreen.flashFlags );
		int sparks = 0;
		for ( int s : Engine.sparkX ) if ( s > 0 ) sparks++;
		assertEquals( 2, sparks );
	}
}
