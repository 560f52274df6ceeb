import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Progress outlives the MIDlet: the game is run twice in one JVM with MicroEmulator's file
 * record store in a fresh home folder.
 */
public class ContinueTest
{
    @Test
    public void continueAfterARestartResumesAtTheSavedLevelWithTheCarriedHealth() throws Exception
    {
        System.setProperty( "user.home", java.nio.file.Files.createTempDirectory( "home" ).toString() );
        GameDriver.rms = "file";
        LevelPlayTest.startLevelZero();
        // Stands in for a health upgrade earlier in the level.
        GameDriver.set( "GameView", "maxHealth", (byte)80 );
        Object exit = LevelPlayTest.actorOfType( 6 );
        GameDriver.set( LevelPlayTest.player(), "x", LevelPlayTest.field( exit, "x" ) - 30 );
        LevelPlayTest.walkThroughTheExit();
        GameDriver.press( GameDriver.LEFT_SOFT );
        GameDriver.waitFor( GameDriver.MAIN_MENU, 5 );
        GameDriver.expect( "subMenu", 3 );
        // continue, then leave the game from the pause menu
        GameDriver.select( 2 );
        LevelPlayTest.enterLoadedLevel();
        GameDriver.press( GameDriver.RIGHT_SOFT );
        GameDriver.waitFor( GameDriver.PAUSE, 2 );
        GameDriver.select( 8 );
        GameDriver.press( GameDriver.RIGHT_SOFT );
        GameDriver.waitFor( GameDriver.END, 5 );

        GameDriver.start( false );
        GameDriver.toMainMenu( false );
        assertEquals( 3, GameDriver.view( "subMenu" ) );
        GameDriver.select( 2 );
        LevelPlayTest.enterLoadedLevel();
        assertEquals( 1, GameDriver.view( "level" ) );
        assertEquals( 80, GameDriver.view( "maxHealth" ) );
        assertEquals( 80, LevelPlayTest.health() );
    }
}
