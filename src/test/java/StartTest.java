/*
 * Boots the MIDlet and follows the start screens one per test, in name order, on the same
 * emulator: the intro and logo, the language menu with no language yet (-1), the sound question,
 * the story and the main menu. Choosing the second language gives French texts on the sound
 * question and the main menu.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start, as the MIDlet runs it: intro and logo, language, sound question, story, main menu. */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class StartTest
{
	@Test
	public void a_introZoomsTheLogoThenAsksTheLanguage()
	{
		GameDriver.boot();
		GameDriver.waitFor( "the language menu", () -> Engine.softkeysVisible );
		assertTrue( GameScreen.introFinished );
		assertEquals( 12820, GameScreen.zoomY );
		assertEquals( -1, GameScreen.languageIndex );
	}

	@Test
	public void b_theChosenLanguageGivesTheTextsThatFollow()
	{
		GameDriver.sleep( 300 );
		// One step down from the first language gives languageIndex 2.
		GameDriver.press( GameDriver.DOWN, GameDriver.FIRE );
		GameDriver.waitFor( "the sound question", () -> Engine.soundMenu != null );
		assertEquals( 2, GameScreen.languageIndex );
		assertEquals( "SON?", Engine.soundMenu[0] );
	}

	@Test
	public void c_soundYesPlaysTheThemeThroughSoundPlayer()
	{
		GameDriver.sleep( 300 );
		GameDriver.press( GameDriver.FIRE );
		GameDriver.waitFor( "the story", () -> GameScreen.hitFrames != null );
		assertTrue( Engine.soundOn );
		assertTrue( SoundPlayer.enabled );
		// Sound with id 9 must be playing for this wait, with 0 as its second argument here
		// instead of the -1 used elsewhere.
		GameDriver.waitFor( "the theme in the Sound stand-in", () -> SoundPlayer.isPlaying( 9, 0 ) );
	}

	@Test
	public void d_theStoryGoesOnToTheMainMenuWithTheTheme()
	{
		// initialized stays false until the story is left.
		assertFalse( GameScreen.initialized );
		GameDriver.sleep( 300 );
		GameDriver.press( GameDriver.FIRE );
		GameDriver.waitFor( "the main menu", () -> GameScreen.labels != null );
		assertEquals( "JOUER", Engine.mainMenu[0].substring( 0, 5 ) );
		assertTrue( SoundPlayer.isPlaying( 9, -1 ) );
	}
}
