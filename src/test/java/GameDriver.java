import static org.junit.Assert.fail;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * Boots the MIDlet in a headless MicroEmulator, records in memory, and plays it with keys as a
 * player would. Each test class runs in a JVM of its own (see the pom), so each boots once.
 */
final class GameDriver
{
	static final int FIRE = Canvas.KEY_NUM5, BACK = -7, UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8,
		LEFT = Canvas.KEY_NUM4, RIGHT = Canvas.KEY_NUM6;

	interface Condition
	{
		boolean holds();
	}

	static void boot()
	{
		Thread emulator = new Thread( () -> Headless.main( new String[] { "--rms", "memory", "--appclassloader", "system", "PMMIDlet" } ) );
		emulator.setDaemon( true );
		emulator.start();
		// Engine's fonts need the device, so Engine is touched only once it is there
		waitFor( "the device", () -> DeviceFactory.getDevice() != null );
		waitFor( "the canvas", () -> Engine.screen != null );
	}

	static PMMIDlet midlet()
	{
		return (PMMIDlet) MIDletBridge.getCurrentMIDlet();
	}

	static void waitFor( String what, Condition condition )
	{
		for ( long end = System.currentTimeMillis() + 30000; ! condition.holds(); sleep( 20 ) )
			if ( System.currentTimeMillis() > end ) fail( "waited in vain for " + what );
	}

	static void sleep( long ms )
	{
		try {
			Thread.sleep( ms );
		} catch ( InterruptedException e ) {
			throw new RuntimeException( e );
		}
	}

	static void press( int... keys )
	{
		for ( int key : keys )
		{
			Engine.screen.keyPressed( key );
			sleep( 100 );
			Engine.screen.keyReleased( key );
			sleep( 100 );
		}
	}

	/** Presses a key once the menu that the condition tells of has shown for a moment. */
	static void pressIn( String menu, Condition shown, int... keys )
	{
		waitFor( menu, shown );
		sleep( 300 );
		press( keys );
	}

	/**
	 * Opens the pause menu, makes the change while the level waits in it, and goes on playing.
	 * The game's thread draws the board between checks and reads, so the board changes only here.
	 */
	static void whilePaused( Runnable change )
	{
		press( BACK );
		pressIn( "the pause menu", () -> GameScreen.dialogOpen );
		change.run();
		press( FIRE );
	}

	/** Boots and answers the start questions: language 1 to 5, sound yes or no; ends in the main menu. */
	static void toMainMenu( int language, boolean sound )
	{
		boot();
		waitFor( "the language menu", () -> Engine.softkeysVisible );
		sleep( 300 );
		for ( int i = 1; i < language; i++ ) press( DOWN );
		press( FIRE );
		pressIn( "the sound question", () -> Engine.soundMenu != null, sound ? FIRE : DOWN );
		if ( ! sound ) press( FIRE );
		pressIn( "the story", () -> GameScreen.hitFrames != null, FIRE );
		waitFor( "the main menu", () -> GameScreen.labels != null );
		sleep( 300 );
	}

	/** From the main menu: level mode, the level (from 0) with the character slot (1 or 2), into the level. */
	static void playLevel( int level, int slot )
	{
		press( FIRE );
		pressIn( "the level select", () -> GameScreen.initialized && Engine.title != null );
		for ( int i = 0; i < level; i++ ) press( RIGHT );
		press( FIRE, slot == 1 ? LEFT : RIGHT, FIRE );
		waitFor( "the level", () -> GameScreen.boardImage != null );
	}
}
