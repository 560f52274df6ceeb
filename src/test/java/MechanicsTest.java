/*
 * Drives the level mechanics by writing game fields directly, pressing or holding keys and polling
 * actor fields until the expected state shows. The tests run in name order on one shared game, so
 * each starts where the last left off, and e_ plays on the level 7 that d_ loads. actorNear finds
 * actors by type and x, putPlayer places the player and lets frames run, and tile reads the level
 * map.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The level mechanics of the type-5 levels: on level 5 a vehicle, a body to carry and a switch
 * zone; on level 7 a walled focus zone and a zone where being seen fails.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class MechanicsTest
{
    @BeforeClass
    public static void startLevelFive() throws Exception
    {
        // The mode is fixed before the level is chosen, and the level is loaded before play is
        // entered.
        LevelsTest.startInCheatMode( false );
        LevelsTest.startLevel( 5 );
        LevelPlayTest.enterLoadedLevel();
    }

    /**
     * The actor of the type that started within 64 px of x.
     */
    static Object actorNear( int type, int x ) throws Exception
    {
        // Returns the first non-null actor of the type whose current x lies less than 64 px from
        // the given x; for 400 that is 337 to 463.
        for( Object actor : (Object[])GameDriver.get( "GameView", "actors" ) )
            if( actor != null && field( actor, "type" ) == type && Math.abs( field( actor, "x" ) - x ) < 64 )
                return actor;
        throw new AssertionError( "no actor of type " + type + " near " + x );
    }

    static int field( Object actor, String name ) throws Exception
    {
        return LevelPlayTest.field( actor, name );
    }

    static void putPlayer( int x ) throws Exception
    {
        GameDriver.set( LevelPlayTest.player(), "x", x );
        // The pause lets the game run frames at the new position before the next step.
        Thread.sleep( 300 );
    }

    static int tile( int col, int row ) throws Exception
    {
        return ( (Number)GameDriver.call( "GameView", "getTile", col, row ) ).intValue();
    }

    @Test
    public void a_vehicleIsMountedWithTheBarRiddenAndLeft() throws Exception
    {
        final Object vehicle = actorNear( 17, 400 );
        putPlayer( 400 );
        LevelPlayTest.display.keyPressed( GameDriver.DOWN );
        // While DOWN is held the vehicle shows anim 1 and its progress climbs; past 10 the player
        // is still not attached.
        LevelPlayTest.poll( "bar filling", new LevelPlayTest.Check() { boolean ok() throws Exception { return field( vehicle, "anim" ) == 1 && field( vehicle, "progress" ) > 10; } } );
        assertNull( GameDriver.get( LevelPlayTest.player(), "attached" ) );
        // Holding on until attached is the vehicle mounts it; the release then resets progress to
        // 0.
        LevelPlayTest.poll( "mounted", new LevelPlayTest.Check() { boolean ok() throws Exception { return GameDriver.get( LevelPlayTest.player(), "attached" ) == vehicle; } } );
        LevelPlayTest.display.keyReleased( GameDriver.DOWN );
        assertEquals( 0, field( vehicle, "progress" ) );
        GameDriver.hold( GameDriver.RIGHT, 1000 );
        // From 400, more than 40 px in a second of RIGHT shows the vehicle driving, with the
        // player's x equal to it.
        assertTrue( "driven right", field( vehicle, "x" ) > 440 );
        assertEquals( field( vehicle, "x" ), field( LevelPlayTest.player(), "x" ) );
        // DOWN while mounted dismounts, so RIGHT then moves the player alone: the vehicle keeps
        // its x and the player passes it by over 8 px.
        GameDriver.press( GameDriver.DOWN );
        assertNull( GameDriver.get( LevelPlayTest.player(), "attached" ) );
        int x = field( vehicle, "x" );
        GameDriver.hold( GameDriver.RIGHT, 600 );
        assertEquals( "left behind", x, field( vehicle, "x" ) );
        assertTrue( field( LevelPlayTest.player(), "x" ) > x + 8 );
    }

    @Test
    public void b_bodyIsCarriedAndLetGoOffScreen() throws Exception
    {
        final Object body = actorNear( 4, 600 );
        putPlayer( 640 );
        LevelPlayTest.display.keyPressed( GameDriver.LEFT );
        // Walking left from 640 until x is under 612 brings the player to the body, so DOWN puts
        // it in Actor.carried.
        LevelPlayTest.poll( "at the body", new LevelPlayTest.Check() { boolean ok() throws Exception { return field( LevelPlayTest.player(), "x" ) < 612; } } );
        LevelPlayTest.display.keyReleased( GameDriver.LEFT );
        GameDriver.press( GameDriver.DOWN );
        assertSame( body, GameDriver.get( "Actor", "carried" ) );
        GameDriver.hold( GameDriver.LEFT, 1000 );
        assertTrue( "walked", field( LevelPlayTest.player(), "x" ) < 580 );
        // Carried, the body sits 16 px left of the player, at 554 for a player at 570, and its
        // attached names the player.
        assertEquals( field( LevelPlayTest.player(), "x" ) - 16, field( body, "x" ) );
        assertSame( LevelPlayTest.player(), GameDriver.get( body, "attached" ) );
        GameDriver.press( GameDriver.FIRE );
        LevelPlayTest.poll( "let go", new LevelPlayTest.Check() { boolean ok() throws Exception { return GameDriver.get( "Actor", "carried" ) == null; } } );
        assertNull( GameDriver.get( body, "attached" ) );
        // Once FIRE lets go the body lies wholly left of the view: with cameraX 500 its x is at
        // most 493.
        assertTrue( "off screen", field( body, "x" ) + 7 <= GameDriver.view( "cameraX" ) );
    }

    @Test
    public void c_switchZoneWakesItsActorsAndLeavingPutsThemBack() throws Exception
    {
        final Object platform = actorNear( 17, 800 );
        final Object guard = actorNear( 4, 860 );
        putPlayer( 680 );
        assertEquals( 0, field( platform, "flags" ) & 0x10 );
        LevelPlayTest.walkRightTo( 712 );
        // ANDing both flag words with 0x10 is nonzero only once the platform and the guard both
        // carry the bit.
        LevelPlayTest.poll( "woken", new LevelPlayTest.Check() { boolean ok() throws Exception { return ( field( platform, "flags" ) & field( guard, "flags" ) & 0x10 ) != 0; } } );
        final int x = field( platform, "x" );
        LevelPlayTest.poll( "driving", new LevelPlayTest.Check() { boolean ok() throws Exception { return field( platform, "x" ) != x; } } );
        // dropped onto the moving vehicle, the player stands on it and goes along
        final Object player = LevelPlayTest.player();
        GameDriver.set( player, "x", field( platform, "x" ) );
        GameDriver.set( player, "y", 120 );
        // Set at the platform's x and y 120, the player lands on it, and Actor.platform then names
        // it.
        LevelPlayTest.poll( "on the platform", new LevelPlayTest.Check() { boolean ok() throws Exception { return GameDriver.get( "Actor", "platform" ) == platform; } } );
        int offset = field( player, "x" ) - field( platform, "x" ), start = field( player, "x" );
        Thread.sleep( 600 );
        assertTrue( "taken along", field( player, "x" ) != start );
        // Over 600 ms the offset from the platform stays within 2 px, so the player moved with it
        // without any key held.
        assertEquals( offset, field( player, "x" ) - field( platform, "x" ), 2 );
        assertEquals( Boolean.TRUE, GameDriver.get( "Actor", "highCamera" ) );
        LevelPlayTest.display.keyPressed( GameDriver.LEFT );
        LevelPlayTest.poll( "out of the zone", new LevelPlayTest.Check() { boolean ok() throws Exception { return field( player, "x" ) < 690; } } );
        LevelPlayTest.display.keyReleased( GameDriver.LEFT );
        // ORing before masking is zero only once both actors have lost 0x10, here after walking
        // left below 690.
        LevelPlayTest.poll( "put back", new LevelPlayTest.Check() { boolean ok() throws Exception { return ( ( field( platform, "flags" ) | field( guard, "flags" ) ) & 0x10 ) == 0; } } );
        int still = field( platform, "x" );
        Thread.sleep( 500 );
        assertEquals( still, field( platform, "x" ) );
    }

    @Test
    public void d_walledFocusZoneHoldsTheCameraUntilItsGuardFalls() throws Exception
    {
        LevelsTest.playLevel( 7 );
        // Tile (12,10) is 0 before the zone closes and holds 20 while focusZone is set, as does
        // (27,5); both return to 0 once it clears.
        assertEquals( 0, tile( 12, 10 ) );
        putPlayer( 230 );
        LevelPlayTest.poll( "walled in", new LevelPlayTest.Check() { boolean ok() throws Exception { return GameDriver.get( "GameView", "focusZone" ) != null; } } );
        assertEquals( 20, tile( 12, 10 ) );
        assertEquals( 20, tile( 27, 5 ) );
        LevelPlayTest.poll( "camera in the zone", new LevelPlayTest.Check() { boolean ok() throws Exception { return GameDriver.view( "cameraX" ) >= 191; } } );
        LevelPlayTest.walkRightUntil( new LevelPlayTest.Check() { boolean ok() throws Exception { return GameDriver.get( "GameView", "focusZone" ) == null; } }, true );
        assertEquals( 0, tile( 12, 10 ) );
        assertEquals( 0, tile( 27, 5 ) );
    }

    @Test
    public void e_seenInTheZoneOpensRetryWhichRestartsAndQuits() throws Exception
    {
        putPlayer( 590 );
        // Two rounds: each walks right until x reaches 700 and lands on screen 13 with item 1
        // selected; the first restarts, the second quits.
        for( int round = 0; round < 2; round++ )
        {
            LevelPlayTest.walkRightUntil( new LevelPlayTest.Check() { boolean ok() throws Exception { return field( LevelPlayTest.player(), "x" ) >= 700; } }, false );
            GameDriver.waitFor( 13, 30 );
            assertEquals( 1, GameDriver.view( "menuIndex" ) );
            if( round == 0 )
            {
                // saveBuffer is read before RIGHT_SOFT restarts; bytes 16 and 17 form a
                // little-endian x, so 0x4E and 0x02 give 590, where the restarted player must
                // stand.
                byte save[] = (byte[])GameDriver.get( "GameView", "saveBuffer" );
                GameDriver.press( GameDriver.RIGHT_SOFT );
                GameDriver.waitFor( GameDriver.GAMEPLAY, 5 );
                assertEquals( save[16] & 0xff | save[17] << 8, field( LevelPlayTest.player(), "x" ) );
            }
        }
        GameDriver.press( GameDriver.LEFT_SOFT );
        GameDriver.waitFor( GameDriver.MAIN_MENU, 5 );
    }
}
