/*
 * Drives the running game by reflection to check the boss stages of levels 3 and 4. One class
 * setup starts the game, and each test then picks its level with LevelsTest.playLevel, moves or
 * edits actors, presses keys and polls fields until the expected state appears. The NAME_ASCENDING
 * order makes the a_ to d_ prefixes the run order. The helpers read the static gauge, the gauge
 * actor's animation and the static value the struggle tests use as their bar, and fight keeps
 * striking until a boss shows its beaten animation.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The boss stages, levels 3 and 4, through cheat mode's level list: the gauge, the bosses' fight
 * and the struggle.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class BossTest
{
    /**
     * Runs once for the whole class, so all four tests share one game session and each selects its
     * own level from it.
     */
    @BeforeClass
    public static void startWithCheatMode() throws Exception
    {
        LevelsTest.startInCheatMode( false );
    }

    /**
     * Static Actor field read through reflection; it comes back boxed, hence the Number cast.
     */
    static int gauge() throws Exception
    {
        return ( (Number)GameDriver.get( "Actor", "gauge" ) ).intValue();
    }

    /**
     * The tests treat animation 18 as the first gauge and 20 as the upgraded one.
     */
    static int gaugeAnim() throws Exception
    {
        return LevelPlayTest.field( GameDriver.get( "GameView", "gaugeActor" ), "anim" );
    }

    /**
     * Read as the struggle bar: the tests expect 0 when the player breaks free and 40 when the
     * boss wins.
     */
    static int bossHealth() throws Exception
    {
        return ( (Number)GameDriver.get( "Actor", "bossHealth" ) ).intValue();
    }

    /**
     * Strikes at the boss, facing it, until it is beaten; held by it, presses fire to break free.
     * Fails if the player dies.
     */
    static void fight( Object boss, int beaten ) throws Exception
    {
        // Lowest health seen so far, so that every press can check that the boss's health never
        // rises.
        int low = LevelPlayTest.field( boss, "health" );
        // Set once a reading falls strictly between 0 and 90; 0 is excluded, so a drop from above
        // 90 straight to 0 does not count.
        boolean wasLow = false;
        while( LevelPlayTest.field( boss, "anim" ) != beaten )
        {
            // A death leaves the gameplay screen, so this is where a dead player fails the test.
            assertEquals( "still playing", GameDriver.GAMEPLAY, GameDriver.screen() );
            int anim = LevelPlayTest.field( LevelPlayTest.player(), "anim" );
            // 137 and 156 are the held animations of levels 3 and 4; while held, steering is
            // skipped and only fire is pressed.
            if( anim != 137 && anim != 156 )
            {
                int dx = LevelPlayTest.field( boss, "x" ) - LevelPlayTest.field( LevelPlayTest.player(), "x" );
                boolean left = GameDriver.get( LevelPlayTest.player(), "facingLeft" ).equals( Boolean.TRUE );
                // Steers when the player faces away from the boss or stands more than 24 px off.
                // For example, dx = -30 with facingLeft true still presses LEFT, because 30 > 24.
                if( dx < 0 != left || Math.abs( dx ) > 24 )
                    GameDriver.press( dx < 0 ? GameDriver.LEFT : GameDriver.RIGHT );
            }
            // Fire is pressed on every pass, to strike or to struggle.
            GameDriver.press( GameDriver.FIRE );
            int health = LevelPlayTest.field( boss, "health" );
            assertTrue( "boss health only falls", health <= low );
            low = health;
            wasLow |= health < 90 && health > 0;
        }
        assertTrue( "the boss bar shrank through the low, flashing part", wasLow );
    }

    @Test
    public void d_aGuardsBlowDuringTheHoldIsNotTakenAndTheStruggleIsStillDecided() throws Exception
    {
        for( int level = 3; level <= 4; level++ )
        {
            LevelsTest.playLevel( level );
            // Types 16 and 21 are the bosses of levels 3 and 4; type 19 is the guard brought in
            // below.
            final Object boss = LevelPlayTest.actorOfType( level == 3 ? 16 : 21 );
            final Object guard = LevelPlayTest.actorOfType( 19 );
            final int heldAnim = level == 3 ? 137 : 156;
            // type 16 wakes as the player comes near, type 21 at the end of its dialog
            LevelPlayTest.walkFrom( LevelPlayTest.field( boss, "x" ) - 136, new LevelPlayTest.Check() { boolean ok() throws Exception {
                return LevelPlayTest.field( boss, "anim" ) != 0; } }, false );
            // Only a boss with a dialog stops here on the dialog screen, and the left soft key
            // closes it.
            if( GameDriver.screen() == GameDriver.DIALOG )
                GameDriver.press( GameDriver.LEFT_SOFT );
            LevelPlayTest.Check held = new LevelPlayTest.Check() { boolean ok() throws Exception {
                return LevelPlayTest.field( LevelPlayTest.player(), "anim" ) == heldAnim; } };
            LevelPlayTest.poll( "held", held );
            // an officer comes up behind the held player and strikes
            int health = LevelPlayTest.health();
            // Puts the guard 16 px behind the held player with alertLevel 2, after which it is
            // expected to start its strike animation 6.
            GameDriver.set( guard, "x", LevelPlayTest.field( LevelPlayTest.player(), "x" ) - 16 );
            GameDriver.set( guard, "alertLevel", 2 );
            // Waits for the strike to start and then end, so the health check comes after the blow
            // would have landed.
            LevelPlayTest.poll( "striking", new LevelPlayTest.Check() { boolean ok() throws Exception { return LevelPlayTest.field( guard, "anim" ) == 6; } } );
            LevelPlayTest.poll( "struck", new LevelPlayTest.Check() { boolean ok() throws Exception { return LevelPlayTest.field( guard, "anim" ) != 6; } } );
            assertTrue( "still held", held.ok() );
            assertEquals( "the blow is not taken", health, LevelPlayTest.health() );
            // Moves the guard 200 px away so it plays no part in the struggle or the fight.
            GameDriver.set( guard, "x", LevelPlayTest.field( LevelPlayTest.player(), "x" ) - 200 );
            while( held.ok() )
                GameDriver.press( GameDriver.FIRE );
            // 0 here means the player, not the boss, won the struggle.
            assertEquals( "the player breaks free", 0, bossHealth() );
            // 27 and 17 are the beaten animations of the level 3 and level 4 bosses.
            fight( boss, level == 3 ? 27 : 17 );
            GameDriver.waitFor( GameDriver.DIALOG, 10 );
            GameDriver.press( GameDriver.LEFT_SOFT );
            GameDriver.waitFor( GameDriver.RESULTS, 5 );
        }
    }

    /**
     * On level 4 the boss waits through its dialog, wakes with 900 health, is fought down to 0 and
     * counts as a kill.
     */
    @Test
    public void c_bossWakesAfterItsDialogLosesHealthToHitsAndEndsTheLevel() throws Exception
    {
        LevelsTest.playLevel( 4 );
        assertTrue( (Boolean)GameDriver.call( "GameView", "isBossStage" ) );
        assertNotNull( GameDriver.get( "GameView", "gaugeActor" ) );
        // 280 is the first gauge's full value, the same one test a starts from.
        assertEquals( 280, GameDriver.view( "gaugeMax" ) );
        final Object boss = LevelPlayTest.actorOfType( 21 );
        GameDriver.set( LevelPlayTest.player(), "x", LevelPlayTest.field( boss, "x" ) - 136 );
        // The check never passes, so the test's own condition never ends this walk; the dialog
        // waited for below is what stops play.
        LevelPlayTest.walkRightUntil( new LevelPlayTest.Check() { boolean ok() throws Exception { return false; } }, false );
        // its dialog, opened by the trigger before it
        GameDriver.waitFor( GameDriver.DIALOG, 5 );
        // Type 2 is the boss's opening dialog and 3, asserted later, its closing one.
        assertEquals( 2, GameDriver.view( "dialogType" ) );
        // The boss is already the opponent while its animation stays 0.
        assertSame( boss, GameDriver.get( "Actor", "opponent" ) );
        assertEquals( "waiting", 0, LevelPlayTest.field( boss, "anim" ) );
        GameDriver.press( GameDriver.LEFT_SOFT );
        GameDriver.waitFor( GameDriver.GAMEPLAY, 5 );
        assertEquals( "woken", 1, LevelPlayTest.field( boss, "anim" ) );
        assertEquals( 900, LevelPlayTest.field( boss, "health" ) );
        fight( boss, 17 );
        assertEquals( 0, LevelPlayTest.field( boss, "health" ) );
        GameDriver.waitFor( GameDriver.DIALOG, 10 );
        assertEquals( 3, GameDriver.view( "dialogType" ) );
        GameDriver.press( GameDriver.LEFT_SOFT );
        GameDriver.waitFor( GameDriver.RESULTS, 5 );
        // Read as the kill count; >= 1 allows for guards beaten on the way.
        assertTrue( "the boss counts as a kill", ( (int[])GameDriver.get( "GameView", "levelStats" ) )[0] >= 1 );
    }

    /**
     * On level 3, fire presses push the bar from 40 toward 0 and the player wins at 0. Left alone,
     * the boss wins at 40 and throws the player for 15 damage.
     */
    @Test
    public void b_struggleBarMovesWithThePressesEitherSideWinsAndTheBossFallsInTwoPhases() throws Exception
    {
        LevelsTest.playLevel( 3 );
        final Object boss = LevelPlayTest.actorOfType( 16 );
        // Starts 200 px before the boss and walks until it becomes the opponent, then stands
        // still.
        LevelPlayTest.walkFrom( LevelPlayTest.field( boss, "x" ) - 200, new LevelPlayTest.Check() { boolean ok() throws Exception {
            return GameDriver.get( "Actor", "opponent" ) == boss; } }, true );
        LevelPlayTest.Check held = new LevelPlayTest.Check() { boolean ok() throws Exception {
            return LevelPlayTest.field( LevelPlayTest.player(), "anim" ) == 137; } };
        // standing still, the player is struck and then held
        LevelPlayTest.poll( "held", held );
        // 19 is the boss's holding animation and phase 0 its first phase.
        assertEquals( 19, LevelPlayTest.field( boss, "anim" ) );
        assertEquals( 0, LevelPlayTest.field( boss, "phase" ) );
        // The bar's starting value; low keeps the smallest value seen during the presses.
        int low = 40;
        while( held.ok() )
        {
            GameDriver.press( GameDriver.FIRE );
            low = Math.min( low, bossHealth() );
        }
        // Below 20 shows the bar really moved before the hold ended.
        assertTrue( "pushed down by the presses", low < 20 );
        assertEquals( "the player wins", 0, bossHealth() );
        assertEquals( 750, LevelPlayTest.field( boss, "health" ) );
        // held again, without pressing: the boss wins and throws the player
        LevelPlayTest.poll( "held again", held );
        int health = LevelPlayTest.health();
        LevelPlayTest.poll( "thrown", new LevelPlayTest.Check() { boolean ok() throws Exception {
            return LevelPlayTest.field( LevelPlayTest.player(), "anim" ) != 137; } } );
        assertEquals( "the boss wins", 40, bossHealth() );
        assertEquals( health - 15, LevelPlayTest.health() );
        assertEquals( 750, LevelPlayTest.field( boss, "health" ) );
        // knocked down at half health it gets up in phase 1, and beaten it ends the level
        fight( boss, 27 );
        // After it is beaten the boss reports phase 1, the phase it got up in.
        assertEquals( 1, LevelPlayTest.field( boss, "phase" ) );
        GameDriver.waitFor( GameDriver.DIALOG, 10 );
        GameDriver.press( GameDriver.LEFT_SOFT );
        GameDriver.waitFor( GameDriver.RESULTS, 5 );
    }

    /**
     * Level 3's time gauge drains from 280. An item upgrades it to a maximum of 350, a gauge run
     * dry shows time up, and the restart point depends on the checkpoint.
     */
    @Test
    public void a_gaugeDrainsIsUpgradedOnceRefilledByItemsAndTimeUpFailsTheLevel() throws Exception
    {
        LevelsTest.playLevel( 3 );
        LevelPlayTest.poll( "draining", new LevelPlayTest.Check() { boolean ok() throws Exception { return gauge() < 280; } } );
        assertEquals( 18, gaugeAnim() );
        LevelPlayTest.Check upgraded = new LevelPlayTest.Check() { boolean ok() throws Exception { return gaugeAnim() != 18; } };
        // The tests rely on actorOfType returning a different type 3 item once this one is taken.
        Object item = LevelPlayTest.actorOfType( 3 );
        int itemX = LevelPlayTest.field( item, "x" );
        // Walks from 40 px before the item until the gauge animation leaves 18.
        LevelPlayTest.walkFrom( itemX - 40, upgraded, true );
        LevelPlayTest.poll( "upgraded", new LevelPlayTest.Check() { boolean ok() throws Exception { return gaugeAnim() == 20; } } );
        assertEquals( 350, GameDriver.view( "gaugeMax" ) );
        // Above 340 rather than exactly 350, since the gauge keeps draining between the pickup and
        // the read.
        assertTrue( gauge() > 340 );
        // time up before the checkpoint: the level starts again with the first gauge
        GameDriver.set( "Actor", "gauge", 2 );
        GameDriver.waitFor( 13, 5 );
        assertEquals( "time is up", 2, GameDriver.view( "menuIndex" ) );
        GameDriver.press( GameDriver.RIGHT_SOFT );
        GameDriver.waitFor( GameDriver.GAMEPLAY, 5 );
        // The gauge actor appears a little after gameplay resumes, hence the poll.
        LevelPlayTest.poll( "gauge shown", new LevelPlayTest.Check() { boolean ok() throws Exception { return GameDriver.get( "GameView", "gaugeActor" ) != null; } } );
        assertEquals( 18, gaugeAnim() );
        assertEquals( 280, GameDriver.view( "gaugeMax" ) );
        assertTrue( gauge() <= 280 );
        // upgraded by the first item, filled by the second past the checkpoint
        LevelPlayTest.walkFrom( itemX - 40, upgraded, true );
        final Object second = LevelPlayTest.actorOfType( 3 );
        GameDriver.set( LevelPlayTest.player(), "x", LevelPlayTest.field( second, "x" ) - 80 );
        LevelPlayTest.poll( "upgraded", new LevelPlayTest.Check() { boolean ok() throws Exception { return gaugeAnim() == 20; } } );
        // Lowered to 100 so that the second item's refill to exactly 350 can be seen.
        GameDriver.set( "Actor", "gauge", 100 );
        // Ends once the first type 3 actor found is no longer second, meaning second was picked
        // up.
        LevelPlayTest.walkRightUntil( new LevelPlayTest.Check() { boolean ok() throws Exception {
            return LevelPlayTest.actorOfType( 3 ) != second; } }, true );
        assertEquals( 350, gauge() );
        // A second item refills the gauge without upgrading its animation again.
        assertEquals( "upgraded once", 20, gaugeAnim() );
        // time up past the checkpoint: it starts again there, the gauge upgraded and full
        GameDriver.set( "Actor", "gauge", 2 );
        GameDriver.waitFor( 13, 5 );
        GameDriver.press( GameDriver.RIGHT_SOFT );
        GameDriver.waitFor( GameDriver.GAMEPLAY, 5 );
        assertEquals( 20, gaugeAnim() );
        assertTrue( gauge() > 340 );
    }
}
