/*
 * Runs every level of a fresh game in cheat mode, with sound on, reaching each one through the
 * main menu's level list. The tests run in name order on one game: a_ loads each of the nine
 * levels and leaves it through the pause menu, b_ hides and resumes the MIDlet and restarts a
 * level, c_ dies without a checkpoint and d_ finishes the last level. The play helpers come from
 * LevelPlayTest, whose display field is set here before any of them runs.
 */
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
        startInCheatMode( true );
    }

    /**
     * Starts the game with sound on or off and turns cheat mode on in the main menu.
     */
    static void startInCheatMode( boolean sound ) throws Exception
    {
        GameDriver.start( false );
        GameDriver.toMainMenu( sound );
        // LevelPlayTest's helpers hold keys down through this field, so it must be set before this
        // class uses any of them.
        LevelPlayTest.display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // Character codes serve as key codes here; the four keys turn cheat mode on, and
        // MainMenuTest shows that the same keys turn it off again.
        for( int key : new int[] { '1', '0', '0', '5' } )
            GameDriver.press( key );
        assertEquals( Boolean.TRUE, GameDriver.get( "Actor", "cheatMode" ) );
    }

    /**
     * From wherever the last test left the game, through the main menu's level list into play.
     */
    static void playLevel( int level ) throws Exception
    {
        GameDriver.backToMenu();
        startLevel( level );
        LevelPlayTest.enterLoadedLevel();
    }

    static void startLevel( int level ) throws Exception
    {
        // Entry 3 opens the level list, which cheat mode fills with nine levels, 0 to 8; the downs
        // count from the first entry, one level each.
        GameDriver.select( 3 );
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
            // levelDialogs holds four ints per level, and the first of them is -1 when the level
            // has no intro; level 3 reads index 12.
            assertEquals( "intro dialog of level " + level, levelDialogs[level * 4] != -1, GameDriver.screen() == GameDriver.DIALOG );
            // Music 1 for levels 0 to 2, 2 for levels 3 and 4, and 3 for levels 5 to 8.
            assertEquals( level < 3 ? 1 : level < 5 ? 2 : 3, GameDriver.view( "currentMusic" ) );
            if( GameDriver.screen() == GameDriver.DIALOG )
                GameDriver.press( GameDriver.LEFT_SOFT );
            GameDriver.waitFor( GameDriver.GAMEPLAY, 5 );
            assertNotNull( LevelPlayTest.actorOfType( 6 ) );
            // pause, main menu, confirmed
            GameDriver.press( GameDriver.RIGHT_SOFT );
            GameDriver.waitFor( GameDriver.PAUSE, 2 );
            // Counts from the first pause entry, four steps above the one that leaves play.
            for( int i = 0; i < 4; i++ )
                GameDriver.press( GameDriver.DOWN );
            GameDriver.press( GameDriver.FIRE );
            GameDriver.press( GameDriver.RIGHT_SOFT );
            GameDriver.waitFor( GameDriver.MAIN_MENU, 2 );
        }
    }

    @Test
    public void b_hiddenDuringPlayComesBackOnThePauseMenuWhichRestartsTheLevel() throws Exception
    {
        startLevel( 2 );
        LevelPlayTest.enterLoadedLevel();
        // '*' is sent as a key code and must turn on Actor.debugCamera.
        GameDriver.press( '*' );
        assertEquals( Boolean.TRUE, GameDriver.get( "Actor", "debugCamera" ) );
        // Pausing and restarting the MIDlet brings play back on the pause screen; fire resumes it
        // with music 1, as for level 2 in a_.
        MIDletBridge.getMIDletAccess().pauseApp();
        Thread.sleep( 2000 );
        MIDletBridge.getMIDletAccess().startApp();
        GameDriver.waitFor( GameDriver.PAUSE, 3 );
        GameDriver.press( GameDriver.FIRE );
        GameDriver.waitFor( GameDriver.GAMEPLAY, 2 );
        assertEquals( 1, GameDriver.view( "currentMusic" ) );
        GameDriver.hold( GameDriver.RIGHT, 500 );
        // A level starts with the player at x 40 (c_ checks this), so holding right must move it
        // beyond.
        assertTrue( LevelPlayTest.field( LevelPlayTest.player(), "x" ) > 40 );
        GameDriver.press( GameDriver.RIGHT_SOFT );
        GameDriver.waitFor( GameDriver.PAUSE, 2 );
        // Entry 12 restarts the level once right soft confirms; the poll waits for play with the
        // player back at x 40.
        GameDriver.select( 12 );
        GameDriver.press( GameDriver.RIGHT_SOFT );
        LevelPlayTest.poll( "restarted", new LevelPlayTest.Check() { boolean ok() throws Exception { return GameDriver.screen() == GameDriver.GAMEPLAY && LevelPlayTest.player() != null && LevelPlayTest.field( LevelPlayTest.player(), "x" ) == 40; } } );
        GameDriver.backToMenu();
    }

    @Test
    public void c_deathWithoutACheckpointRestartsAtTheStartAndQuitGoesToTheMenu() throws Exception
    {
        startLevel( 0 );
        LevelPlayTest.enterLoadedLevel();
        // Walks up to the first guard, which stands before the checkpoint, and waits on its floor for
        // its blow, with the health down to 1 once the four items on the way have raised it.
        LevelPlayTest.Check over = new LevelPlayTest.Check()
        {
            boolean ok() throws Exception
            {
                Object guard = GameDriver.get( "Actor", "opponent" ), player = LevelPlayTest.player();
                return guard != null && Math.abs( LevelPlayTest.field( guard, "x" ) - LevelPlayTest.field( player, "x" ) ) < 30
                    && LevelPlayTest.field( guard, "y" ) == LevelPlayTest.field( player, "y" );
            }
        };
        LevelPlayTest.walkRightUntil( over, false );
        // Health is set to 1 only after maxHealth has reached 80, so the items on the way have all
        // been taken.
        GameDriver.expect( "maxHealth", (byte)80 );
        GameDriver.set( "Actor", "stats", new int[] { 0, 1, 0, 0 } );
        GameDriver.waitFor( GameDriver.GAME_OVER, 20 );
        // Without a checkpoint byte 15 stays 0, unlike in LevelPlayTest's d_, so right soft
        // restarts from x 40 with fresh stats and maxHealth 60.
        assertEquals( "no checkpoint", 0, ( (byte[])GameDriver.get( "GameView", "saveBuffer" ) )[15] );
        GameDriver.press( GameDriver.RIGHT_SOFT );
        GameDriver.waitFor( GameDriver.GAMEPLAY, 5 );
        assertEquals( 40, LevelPlayTest.field( LevelPlayTest.player(), "x" ) );
        assertEquals( "the level's stats start anew", 0, ( (int[])GameDriver.get( "GameView", "levelStats" ) )[1] );
        assertEquals( 60, GameDriver.view( "maxHealth" ) );
        LevelPlayTest.walkRightUntil( over, false );
        GameDriver.expect( "maxHealth", (byte)80 );
        GameDriver.set( "Actor", "stats", new int[] { 0, 1, 0, 0 } );
        GameDriver.waitFor( GameDriver.GAME_OVER, 20 );
        // Left soft on game over quits, and at the main menu there is no player actor.
        GameDriver.press( GameDriver.LEFT_SOFT );
        GameDriver.waitFor( GameDriver.MAIN_MENU, 3 );
        assertNull( GameDriver.get( "GameView", "playerActor" ) );
    }

    @Test
    public void d_lastLevelEndsWithTheEndingAndTheNotice() throws Exception
    {
        startLevel( 8 );
        LevelPlayTest.enterLoadedLevel();
        // The player is put just before the exit rather than walked through the whole level.
        Object exit = LevelPlayTest.actorOfType( 6 );
        // walkThroughTheExit then covers the last 40 px, fighting whatever it meets.
        GameDriver.set( LevelPlayTest.player(), "x", LevelPlayTest.field( exit, "x" ) - 40 );
        LevelPlayTest.walkThroughTheExit();
        // On the last level, fire on the results leads to the ending instead of another loading
        // screen, then to the notice, then to the main menu.
        GameDriver.press( GameDriver.FIRE );
        GameDriver.waitFor( GameDriver.ENDING, 3 );
        GameDriver.press( GameDriver.RIGHT_SOFT );
        GameDriver.waitFor( GameDriver.NOTICE, 3 );
        GameDriver.press( GameDriver.FIRE );
        GameDriver.waitFor( GameDriver.MAIN_MENU, 3 );
    }
}
