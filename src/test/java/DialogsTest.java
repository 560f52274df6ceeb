/*
 * Checks, in the fixed a_ to e_ order, what level triggers start: hints, dialogs, cutscenes and
 * HUD messages. Tests a to c follow one another through level 1 from where the previous one
 * stopped; d switches to level 2 and e continues there. The helpers read actors and GameView
 * fields by reflection, cutscene reports whether any animation timer is running, and until polls a
 * GameView field for a value.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * What the trigger actors of levels 1 and 2 start during play: tutorial hints, a dialog whose
 * cutscene follows, HUD messages, and a cutscene that ends its level.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class DialogsTest
{
    /**
     * Runs once, so every test depends on the player position and triggers left by the one before.
     */
    @BeforeClass
    public static void startLevelOne() throws Exception
    {
        LevelsTest.startWithSoundAndCheatMode();
        LevelsTest.startLevel( 1 );
        LevelPlayTest.enterLoadedLevel();
    }

    static Object player() throws Exception
    {
        return LevelPlayTest.player();
    }

    static int field( Object actor, String name ) throws Exception
    {
        return LevelPlayTest.field( actor, name );
    }

    /**
     * A cutscene counts as running while any animTimes entry is 0 or more.
     */
    static boolean cutscene() throws Exception
    {
        // read from the field: a method called often by reflection fails in MicroEmulator's loader
        for( short time : (short[])GameDriver.get( "GameView", "animTimes" ) )
            if( time >= 0 )
                return true;
        return false;
    }

    static Object actorById( int id ) throws Exception
    {
        return GameDriver.call( "GameView", "findActorById", id );
    }

    /**
     * Polls until the named GameView int field equals value.
     */
    static void until( String what, final String field, final int value ) throws Exception
    {
        LevelPlayTest.poll( what, new LevelPlayTest.Check() { boolean ok() throws Exception { return GameDriver.view( field ) == value; } } );
    }

    /**
     * Never passes, for walks that are meant to be stopped by a hint or dialog screen instead.
     */
    static final LevelPlayTest.Check NEVER = new LevelPlayTest.Check() { boolean ok() { return false; } };

    /**
     * Screen 28 shows a hint. The first hint ends early on up, the second stays its full 30 ticks,
     * and neither fires twice.
     */
    @Test
    public void a_hintsShowOverThePlayerForThirtyTicksTheJumpHintEndsOnUp() throws Exception
    {
        LevelPlayTest.walkFrom( 124, NEVER, false );
        assertEquals( 28, GameDriver.screen() );
        assertEquals( 1, GameDriver.view( "tutorialAnim" ) );
        // Gives the hint actor time to be placed before its y is read.
        Thread.sleep( 300 );
        Object hint = GameDriver.get( "GameView", "hintActor" );
        // The hint sits 45 px above the player.
        assertEquals( field( player(), "y" ) - 45, field( hint, "y" ) );
        assertEquals( 1, field( hint, "anim" ) );
        long shown = System.currentTimeMillis();
        GameDriver.hold( GameDriver.UP, 200 );
        GameDriver.waitFor( GameDriver.GAMEPLAY, 1 );
        assertTrue( "ended early", System.currentTimeMillis() - shown < 1500 );
        // over the wall to the next hint, which up does not end
        LevelPlayTest.walkFrom( field( player(), "x" ), NEVER, false );
        assertEquals( 28, GameDriver.screen() );
        assertEquals( 2, GameDriver.view( "tutorialAnim" ) );
        shown = System.currentTimeMillis();
        LevelPlayTest.display.keyPressed( GameDriver.UP );
        GameDriver.waitFor( GameDriver.GAMEPLAY, 5 );
        LevelPlayTest.display.keyReleased( GameDriver.UP );
        // Over 2000 ms for 30 ticks means a tick lasts more than about 67 ms.
        assertTrue( "shown for 30 ticks", System.currentTimeMillis() - shown > 2000 );
        // -1 means that no hint is active.
        assertEquals( -1, GameDriver.view( "tutorialAnim" ) );
        // each fires once: back in the zone of the second hint
        GameDriver.set( player(), "x", 216 );
        Thread.sleep( 500 );
        assertEquals( GameDriver.GAMEPLAY, GameDriver.screen() );
    }

    /**
     * A 4-line dialog: fire advances one line, and the left soft key skips the rest and starts the
     * dialog's cutscene.
     */
    @Test
    public void b_dialogLinesAdvanceWithFireSkipWithTheLeftKeyThenItsCutsceneRuns() throws Exception
    {
        LevelPlayTest.walkFrom( 440, NEVER, false );
        assertEquals( GameDriver.DIALOG, GameDriver.screen() );
        assertEquals( 2, GameDriver.view( "dialogType" ) );
        assertEquals( 4, GameDriver.view( "dialogLineCount" ) );
        assertEquals( 0, GameDriver.view( "dialogLine" ) );
        GameDriver.press( GameDriver.FIRE );
        assertEquals( 1, GameDriver.view( "dialogLine" ) );
        assertEquals( GameDriver.DIALOG, GameDriver.screen() );
        GameDriver.press( GameDriver.LEFT_SOFT );
        GameDriver.waitFor( GameDriver.GAMEPLAY, 2 );
        assertTrue( "its cutscene runs", cutscene() );
    }

    /**
     * Cutscene 1 of level 1 as make_data.py writes it.
     */
    @Test
    public void c_cutsceneMovesCameraAndActorsIgnoringPlayKeysThenPlayResumes() throws Exception
    {
        final Object guard = actorById( 11 );
        int x = field( player(), "x" );
        // Right held for 400 ms must not move the player while the cutscene runs.
        GameDriver.hold( GameDriver.RIGHT, 400 );
        assertEquals( "play keys ignored", x, field( player(), "x" ) );
        // Waits for spawned slot 0 to hold a type 1 actor standing at x 680 in its strike
        // animation 6.
        LevelPlayTest.poll( "spawned guard walks in and strikes", new LevelPlayTest.Check() { boolean ok() throws Exception
        {
            Object spawned = ( (Object[])GameDriver.get( "GameView", "spawnedActors" ) )[0];
            return spawned != null && field( spawned, "type" ) == 1 && field( spawned, "x" ) == 680 && field( spawned, "anim" ) == 6;
        } } );
        until( "camera looks ahead", "cameraX", 560 );
        assertEquals( 620, field( guard, "x" ) );
        assertEquals( 1, field( guard, "anim" ) );
        // letterboxTarget passes 0, 27 and 97 in that order; meanwhile the guard walks from 620 to
        // 630 and strikes.
        until( "bars open", "letterboxTarget", 0 );
        until( "bars narrow", "letterboxTarget", 27 );
        until( "bars close", "letterboxTarget", 97 );
        assertEquals( 630, field( guard, "x" ) );
        assertEquals( 6, field( guard, "anim" ) );
        LevelPlayTest.poll( "cutscene over", new LevelPlayTest.Check() { boolean ok() throws Exception { return !cutscene(); } } );
        // At the end the spawned actors are gone and the bars are back at 0.
        assertEquals( 0, GameDriver.view( "spawnedCount" ) );
        assertEquals( 0, GameDriver.view( "letterboxTarget" ) );
        GameDriver.hold( GameDriver.RIGHT, 400 );
        assertTrue( "play resumes", field( player(), "x" ) > x );
    }

    @Test
    public void d_oneMessageDialogThenHudMessagesStayUntilReplacedOrForTheirTime() throws Exception
    {
        // Level 2 shows a one-message dialog first; its HUD message 4,11 has no timeout, and 4,12
        // clears after 40 ticks.
        LevelsTest.playLevel( 2 );
        // on the way, a one-message dialog of type 7, closed with fire
        LevelPlayTest.walkFrom( 100, NEVER, false );
        assertEquals( 7, GameDriver.view( "dialogType" ) );
        assertEquals( GameDriver.text( 4, 10 ), ( (String[])GameDriver.get( "GameView", "dialogTexts" ) )[0] );
        GameDriver.press( GameDriver.FIRE );
        GameDriver.waitFor( GameDriver.GAMEPLAY, 2 );
        LevelPlayTest.walkFrom( 500, new LevelPlayTest.Check() { boolean ok() throws Exception { return GameDriver.get( "GameView", "hudMessage" ) != null; } }, false );
        String held = GameDriver.text( 4, 11 );
        assertEquals( held, GameDriver.get( "GameView", "hudMessage" ) );
        // Still shown after 4 s, so this message stays until it is replaced.
        Thread.sleep( 4000 );
        assertEquals( held, GameDriver.get( "GameView", "hudMessage" ) );
        final String timed = GameDriver.text( 4, 12 );
        LevelPlayTest.walkRightUntil( new LevelPlayTest.Check() { boolean ok() throws Exception { return timed.equals( GameDriver.get( "GameView", "hudMessage" ) ); } }, false );
        long shown = System.currentTimeMillis();
        LevelPlayTest.poll( "message time out", new LevelPlayTest.Check() { boolean ok() throws Exception { return GameDriver.get( "GameView", "hudMessage" ) == null; } } );
        // Over 2500 ms for 40 ticks, again more than about 60 ms a tick.
        assertTrue( "shown for 40 ticks", System.currentTimeMillis() - shown > 2500 );
    }

    @Test
    public void e_leftKeySkipsTheCutsceneThatEndsTheLevel() throws Exception
    {
        // Walks from x 790 until the level-ending cutscene starts; the left soft key must reach
        // the results screen within one second.
        LevelPlayTest.walkFrom( 790, new LevelPlayTest.Check() { boolean ok() throws Exception { return cutscene(); } }, false );
        long started = System.currentTimeMillis();
        GameDriver.press( GameDriver.LEFT_SOFT );
        GameDriver.waitFor( GameDriver.RESULTS, 3 );
        assertTrue( "skipped", System.currentTimeMillis() - started < 1000 );
    }
}
