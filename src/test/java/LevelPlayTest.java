/*
 * Plays level 0 of the running MIDlet by key presses and checks the game's own state after each
 * step through GameDriver's reflection. The tests run in name order against one shared game, so
 * each one starts where the one before stopped: the startup reaches play, a_ moves and jumps, b_
 * fights a guard, c_ uses the pause menu, d_ dies after the checkpoint and e_ leaves through the
 * exit. LevelsTest also calls the helpers enterLoadedLevel, poll, actorOfType and walkRightUntil,
 * after it has set the display field.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Level 0 played through by keys: moving, fighting, the pause menu, death and the restart from
 * the checkpoint, then the exit and the results.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class LevelPlayTest
{
    /**
     * Taken from MicroEmulator so a key can stay down across several checks, which GameDriver's
     * press and hold cannot do; LevelsTest assigns it too.
     */
    static DisplayAccess display;
    /**
     * saveIndex of the guard killed in b_, which d_ uses to check that this guard stays gone after
     * the restart.
     */
    static int killedGuard;

    @BeforeClass
    public static void startLevelZero() throws Exception
    {
        // Portal off and sound off; because sound starts off, c_ expects its first sound toggle to
        // turn sound on.
        GameDriver.start( false );
        GameDriver.toMainMenu( false );
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // Two fires take the main menu's first entry and then the first choice on the next menu,
        // which must lead to the story screen or the wait fails; the right soft key then skips the
        // story.
        GameDriver.press( GameDriver.FIRE );
        GameDriver.press( GameDriver.FIRE );
        GameDriver.waitFor( GameDriver.STORY, 5 );
        GameDriver.press( GameDriver.RIGHT_SOFT );
        enterLoadedLevel();
    }

    /**
     * Waits for the loading bar, presses fire and skips the intro dialog where the level has one.
     */
    static void enterLoadedLevel() throws Exception
    {
        GameDriver.waitFor( GameDriver.LOADING, 5 );
        // The level counts as loaded once screenTick passes 61, and only then is fire pressed to
        // start it.
        poll( "level loaded", new Check() { boolean ok() throws Exception { return GameDriver.view( "screenTick" ) > 61; } } );
        GameDriver.press( GameDriver.FIRE );
        poll( "level started", new Check() { boolean ok() throws Exception { return GameDriver.screen() != GameDriver.LOADING; } } );
        // A level with an intro dialog shows DIALOG first and the left soft key skips it; a level
        // without one goes straight to play.
        if( GameDriver.screen() == GameDriver.DIALOG )
            GameDriver.press( GameDriver.LEFT_SOFT );
        GameDriver.waitFor( GameDriver.GAMEPLAY, 5 );
    }

    /**
     * Condition for poll; callers pass anonymous subclasses that read the game's state.
     */
    static abstract class Check
    {
        abstract boolean ok() throws Exception;
    }

    /**
     * Rechecks every 20 ms and fails through assertTrue with the given text after 30 seconds; an
     * exception thrown by the check ends the wait at once.
     */
    static void poll( String what, Check check ) throws Exception
    {
        long end = System.currentTimeMillis() + 30000;
        while( !check.ok() )
        {
            assertTrue( "timed out: " + what, System.currentTimeMillis() < end );
            Thread.sleep( 20 );
        }
    }

    static Object player() throws Exception
    {
        return GameDriver.get( "GameView", "playerActor" );
    }

    static int field( Object actor, String name ) throws Exception
    {
        return ( (Number)GameDriver.get( actor, name ) ).intValue();
    }

    static int health() throws Exception
    {
        // The player's health is element 1 of the static Actor.stats array; d_ and LevelsTest put
        // a new array there with 1 in that place so the next hit ends the player.
        return ( (int[])GameDriver.get( "Actor", "stats" ) )[1];
    }

    /**
     * Returns the first non-null entry of GameView.actors whose type matches, or null when none
     * does; the tests treat type 1 as a guard, 5 as the checkpoint and 6 as the exit.
     */
    static Object actorOfType( int type ) throws Exception
    {
        for( Object actor : (Object[])GameDriver.get( "GameView", "actors" ) )
            if( actor != null && field( actor, "type" ) == type )
                return actor;
        return null;
    }

    static void walkRightTo( final int x ) throws Exception
    {
        walkRightUntil( new Check() { boolean ok() throws Exception { return field( player(), "x" ) >= x; } }, true );
    }

    /**
     * Puts the player at x to shorten the walk, then walks right as walkRightUntil does.
     */
    static void walkFrom( int x, Check done, boolean fight ) throws Exception
    {
        GameDriver.set( player(), "x", x );
        walkRightUntil( done, fight );
    }

    /**
     * Walks into the level's exit, skips the outro dialog where there is one and waits on the
     * results until all their rows are shown.
     */
    static void walkThroughTheExit() throws Exception
    {
        // Walks with fighting on until the player's x reaches the x of the first type 6 actor,
        // then waits for the game to leave play.
        walkRightTo( field( actorOfType( 6 ), "x" ) );
        poll( "level ended", new Check() { boolean ok() throws Exception { return GameDriver.screen() != GameDriver.GAMEPLAY; } } );
        if( GameDriver.screen() == GameDriver.DIALOG )
            GameDriver.press( GameDriver.LEFT_SOFT );
        GameDriver.waitFor( GameDriver.RESULTS, 5 );
        Thread.sleep( 5000 );
    }

    /**
     * Holds right and jumps whenever the player stops, until the check holds or play ends; with
     * fight it attacks an opponent within reach. Items taken on the way open the pickup screen,
     * the first one also a message; both return to play, where right is pressed again.
     */
    static void walkRightUntil( Check done, boolean fight ) throws Exception
    {
        // 40 seconds for the whole walk; last starts at -1, so the first pass can never count as a
        // stop.
        long end = System.currentTimeMillis() + 40000;
        int last = -1;
        boolean walking = false;
        try
        {
            while( true )
            {
                if( System.currentTimeMillis() > end )
                    fail( "walking right: screen " + GameDriver.screen() + ", player at " + field( player(), "x" ) + " in animation " + field( player(), "anim" ) );
                int screen = GameDriver.screen();
                // && binds before ||, so this waits out a pickup screen or a dialog of type 0; any
                // other dialog or screen ends the walk at the check below.
                if( screen == GameDriver.PICKUP || screen == GameDriver.DIALOG && GameDriver.view( "dialogType" ) == 0 )
                {
                    walking = false;
                    if( screen == GameDriver.DIALOG )
                        GameDriver.press( GameDriver.FIRE );
                    Thread.sleep( 50 );
                    continue;
                }
                // done is asked only during play, so a pickup or a message never ends the walk.
                if( screen != GameDriver.GAMEPLAY || done.ok() )
                    return;
                // Right is pressed once and then held; walking records this, so right is pressed
                // again only after a pickup, a message or a strike has released it.
                if( !walking )
                    display.keyPressed( GameDriver.RIGHT );
                walking = true;
                Thread.sleep( 160 );
                // No position is read while there is no player actor.
                if( player() == null )
                    continue;
                // x is read after each 160 ms pass; if it equals last, for example 120 twice, the
                // player has stopped and up is pressed to jump.
                int now = field( player(), "x" );
                Object opponent = GameDriver.get( "Actor", "opponent" );
                // An opponent closer than 40 px in x is fought; right is released first so the
                // turn and the strike are separate presses.
                if( fight && opponent != null && Math.abs( field( opponent, "x" ) - now ) < 40 )
                {
                    // turn to the opponent, strike, then walk on
                    display.keyReleased( GameDriver.RIGHT );
                    walking = false;
                    if( field( opponent, "x" ) < now )
                        GameDriver.press( GameDriver.LEFT );
                    GameDriver.press( GameDriver.FIRE );
                }
                else
                if( now == last )
                    GameDriver.press( GameDriver.UP );
                last = now;
            }
        }
        finally
        {
            // Right is released on every way out, failure included, so the next test never begins
            // with it held.
            display.keyReleased( GameDriver.RIGHT );
        }
    }

    @Test
    public void a_playerWalksRunsAndJumps() throws Exception
    {
        // Start position: the walk must gain more than 8 px in x, and the jump must land back at
        // this y.
        int x = field( player(), "x" );
        int y = field( player(), "y" );
        GameDriver.hold( GameDriver.RIGHT, 600 );
        assertTrue( "walked right", field( player(), "x" ) > x + 8 );
        assertFalse( GameDriver.get( player(), "facingLeft" ).equals( Boolean.TRUE ) );
        // Up stays down while the first poll runs and is released before the wait for animation 0,
        // after which y must equal the start value.
        display.keyPressed( GameDriver.UP );
        poll( "rising", new Check() { boolean ok() throws Exception { return field( player(), "y" ) < field( player(), "y" ) + 0 || field( player(), "anim" ) == 3; } } );
        display.keyReleased( GameDriver.UP );
        poll( "landed", new Check() { boolean ok() throws Exception { return field( player(), "anim" ) == 0; } } );
        assertEquals( y, field( player(), "y" ) );
        // One left press turns the player around, as facingLeft then shows.
        GameDriver.press( GameDriver.LEFT );
        assertTrue( GameDriver.get( player(), "facingLeft" ).equals( Boolean.TRUE ) );
    }

    @Test
    public void b_guardFightsBackAndDiesCountingAKill() throws Exception
    {
        // The first guard in the actor list; the walk does not fight, so the guard comes into
        // reach unharmed.
        final Object guard = actorOfType( 1 );
        walkRightUntil( new Check() { boolean ok() throws Exception { return GameDriver.get( "Actor", "opponent" ) == guard; } }, false );
        int full = health();
        // 60 is the full health of a fresh level 0 (LevelsTest asserts it), so health below 60
        // shows that the guard has struck.
        poll( "guard strikes", new Check() { boolean ok() throws Exception { return health() < 60; } } );
        assertTrue( health() < full );
        assertSame( guard, GameDriver.get( "Actor", "opponent" ) );
        final int guardHealth = field( guard, "health" );
        // Turns toward the guard before striking. In the loop a strike comes about every 430 ms
        // (press's two 90 ms sleeps plus 250), and the player turns again when a strike missed and
        // the guard is more than 20 px away.
        GameDriver.press( field( guard, "x" ) < field( player(), "x" ) ? GameDriver.LEFT : GameDriver.RIGHT );
        while( field( guard, "health" ) > 0 )
        {
            GameDriver.press( GameDriver.FIRE );
            Thread.sleep( 250 );
            if( field( guard, "health" ) == guardHealth && Math.abs( field( guard, "x" ) - field( player(), "x" ) ) > 20 )
                GameDriver.press( field( guard, "x" ) < field( player(), "x" ) ? GameDriver.LEFT : GameDriver.RIGHT );
        }
        // levelStats[0] must read 1 after this one kill.
        assertEquals( 1, ( (int[])GameDriver.get( "GameView", "levelStats" ) )[0] );
        killedGuard = field( guard, "saveIndex" );
        // After death the guard leaves the list, and actorOfType(1) then returns another actor or
        // null.
        poll( "body removed", new Check() { boolean ok() throws Exception { return actorOfType( 1 ) != guard; } } );
    }

    @Test
    public void c_pauseMenuResumesTogglesSoundAndOpensHelp() throws Exception
    {
        GameDriver.press( GameDriver.RIGHT_SOFT );
        GameDriver.waitFor( GameDriver.PAUSE, 2 );
        GameDriver.select( 23 );
        GameDriver.expect( "soundOn", Boolean.TRUE );
        GameDriver.select( 23 );
        GameDriver.expect( "soundOn", Boolean.FALSE );
        GameDriver.select( 6 );
        GameDriver.waitFor( GameDriver.HELP, 2 );
        GameDriver.press( GameDriver.LEFT_SOFT );
        GameDriver.waitFor( GameDriver.PAUSE, 2 );
        GameDriver.press( GameDriver.FIRE );
        GameDriver.waitFor( GameDriver.GAMEPLAY, 2 );
    }

    @Test
    public void d_deathAfterTheCheckpointRestartsThere() throws Exception
    {
        Object checkpoint = actorOfType( 5 );
        // Walks 8 px past the checkpoint's x so that it has been passed; save byte 15 must then be
        // nonzero.
        walkRightTo( field( checkpoint, "x" ) + 8 );
        byte save[] = (byte[])GameDriver.get( "GameView", "saveBuffer" );
        assertTrue( "checkpoint marker", save[15] != 0 );
        // Bytes 16 and 17 hold the saved x, low byte first, so 0x2C and 0x01 give 300; the value
        // is read only while GameView still holds the same array, otherwise 0 is expected.
        int savedX = GameDriver.get( "GameView", "saveBuffer" ) == save ? ( save[16] & 0xff | save[17] << 8 ) : 0;
        GameDriver.set( "Actor", "stats", new int[] { 0, 1, 0, 0 } );
        walkRightUntil( new Check() { boolean ok() throws Exception { return GameDriver.screen() != GameDriver.GAMEPLAY; } }, false );
        GameDriver.waitFor( GameDriver.GAME_OVER, 20 );
        // Right soft on the game over screen restarts at the checkpoint; the checks after it
        // expect the saved x, full health, levelStats[1] at 1 and the checkpoint actor in
        // animation 6.
        GameDriver.press( GameDriver.RIGHT_SOFT );
        GameDriver.waitFor( GameDriver.GAMEPLAY, 5 );
        assertEquals( savedX, field( player(), "x" ) );
        assertEquals( GameDriver.view( "maxHealth" ), health() );
        assertEquals( 1, ( (int[])GameDriver.get( "GameView", "levelStats" ) )[1] );
        assertEquals( 6, field( actorOfType( 5 ), "anim" ) );
        for( Object actor : (Object[])GameDriver.get( "GameView", "actors" ) )
            assertFalse( "the guard killed before the checkpoint stays gone", actor != null && field( actor, "saveIndex" ) == killedGuard );
    }

    @Test
    public void e_exitEndsTheLevelWithResultsAndSavesProgress() throws Exception
    {
        walkThroughTheExit();
        // Fire on the results leads to loading level 1; by then save byte 14 reads 1, and bytes 46
        // and 47, low byte first, hold a best score above 0.
        GameDriver.press( GameDriver.FIRE );
        GameDriver.waitFor( GameDriver.LOADING, 5 );
        byte save[] = (byte[])GameDriver.get( "GameView", "saveBuffer" );
        assertEquals( 1, save[14] );
        assertTrue( "best score of level 0", ( save[46] & 0xff | save[47] << 8 ) > 0 );
        assertEquals( 1, GameDriver.view( "level" ) );
    }
}
