import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Every level through the level list of cheat mode, with sound on; the last level on to the
 * ending; the game hidden during play.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class LevelsTest
{
    @BeforeClass
    public static void startWithSoundAndCheatMode() throws Exception
    {
        GameDriver.start( false );
        GameDriver.toMainMenu( true );
        LevelPlayTest.display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        for( int key : new int[] { '1', '0', '0', '5' } )
            GameDriver.press( key );
        assertEquals( Boolean.TRUE, GameDriver.get( "Actor", "cheatMode" ) );
    }

    static void startLevel( int level ) throws Exception
    {
        GameDriver.press( GameDriver.DOWN );
        GameDriver.press( GameDriver.FIRE );
        assertEquals( 9, GameDriver.view( "maxLevel" ) );
        for( int i = 0; i < level; i++ )
            GameDriver.press( GameDriver.DOWN );
        GameDriver.press( GameDriver.FIRE );
        GameDriver.waitFor( GameDriver.LOADING, 5 );
        assertEquals( level, GameDriver.view( "level" ) );
    }

    @Test
    public void a_everyLevelLoadsShowsItsIntroAndPlaysItsMusic() throws Exception
    {
        int levelDialogs[] = (int[])GameDriver.get( "GameView", "levelDialogs" );
        for( int level = 0; level < 9; level++ )
        {
            startLevel( level );
            LevelPlayTest.poll( "loaded", new LevelPlayTest.Check() { boolean ok() throws Exception { return GameDriver.view( "screenTick" ) > 61; } } );
            GameDriver.press( GameDriver.FIRE );
            // Starting the music takes a while here, where MMAPI finds no audio device.
            LevelPlayTest.poll( "level started", new LevelPlayTest.Check() { boolean ok() throws Exception { return GameDriver.screen() != GameDriver.LOADING; } } );
            assertEquals( "intro dialog of level " + level, levelDialogs[level * 4] != -1, GameDriver.screen() == GameDriver.DIALOG );
            assertEquals( level < 3 ? 1 : level < 5 ? 2 : 3, GameDriver.view( "currentMusic" ) );
            if( GameDriver.screen() == GameDriver.DIALOG )
                GameDriver.press( GameDriver.LEFT_SOFT );
            GameDriver.waitFor( GameDriver.GAMEPLAY, 5 );
            assertNotNull( LevelPlayTest.actorOfType( 6 ) );
            // pause, main menu, confirmed
            GameDriver.press( GameDriver.RIGHT_SOFT );
            GameDriver.waitFor( GameDriver.PAUSE, 2 );
            for( int i = 0; i < 4; i++ )
                GameDriver.press( GameDriver.DOWN );
            GameDriver.press( GameDriver.FIRE );
            GameDriver.press( GameDriver.RIGHT_SOFT );
            GameDriver.waitFor( GameDriver.MAIN_MENU, 2 );
        }
    }

    @Test
    public void b_hiddenDuringPlayComesBackOnThePauseMenu() throws Exception
    {
        startLevel( 2 );
        LevelPlayTest.enterLoadedLevel();
        GameDriver.press( '*' );
        assertEquals( Boolean.TRUE, GameDriver.get( "Actor", "debugCamera" ) );
        MIDletBridge.getMIDletAccess().pauseApp();
        Thread.sleep( 2000 );
        MIDletBridge.getMIDletAccess().startApp();
        GameDriver.waitFor( GameDriver.PAUSE, 3 );
        GameDriver.press( GameDriver.FIRE );
        GameDriver.waitFor( GameDriver.GAMEPLAY, 2 );
        assertEquals( 1, GameDriver.view( "currentMusic" ) );
    }

    @Test
    public void d_lastLevelEndsWithTheEndingAndTheNotice() throws Exception
    {
        startLevel( 8 );
        LevelPlayTest.enterLoadedLevel();
        // The player is put just before the exit rather than walked through the whole level.
        Object exit = LevelPlayTest.actorOfType( 6 );
        GameDriver.set( LevelPlayTest.player(), "x", LevelPlayTest.field( exit, "x" ) - 40 );
        LevelPlayTest.walkRightTo( LevelPlayTest.field( exit, "x" ) );
        GameDriver.waitFor( GameDriver.RESULTS, 5 );
        Thread.sleep( 4000 );
        GameDriver.press( GameDriver.FIRE );
        GameDriver.waitFor( GameDriver.ENDING, 3 );
        GameDriver.press( GameDriver.RIGHT_SOFT );
        GameDriver.waitFor( GameDriver.NOTICE, 3 );
        GameDriver.press( GameDriver.FIRE );
        GameDriver.waitFor( GameDriver.MAIN_MENU, 3 );
    }
}
