/*
 * Starts on level 0 to check item pickup and health, then goes through the menu to levels 6 and 8
 * to test the weapon menu, ammunition and losing weapons. Tests run in name order on one game, so
 * b_ and c_ begin from wherever the previous test left play.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Items and the health upgrade on level 0, then the weapon menu and the weapons of later levels.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class WeaponsTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        LevelPlayTest.startLevelZero();
    }

    @Test
    public void a_fourItemsAreCountedAndRaiseTheHealth() throws Exception
    {
        // Three items are counted by x 150; the fourth, by 230, resets collectedCount to 0 and
        // raises maxHealth, the bar and health from 60 to 80.
        assertEquals( 60, GameDriver.view( "maxHealth" ) );
        // the first guard, near the fourth item, stands still so that no blow takes from the health
        Object guard = LevelPlayTest.actorOfType( 1 );
        GameDriver.set( guard, "flags", LevelPlayTest.field( guard, "flags" ) | 0x100 );
        LevelPlayTest.walkRightTo( 150 );
        assertEquals( 3, GameDriver.view( "collectedCount" ) );
        LevelPlayTest.walkRightTo( 230 );
        GameDriver.expect( "maxHealth", (byte)80 );
        assertEquals( 0, GameDriver.view( "collectedCount" ) );
        assertEquals( 80, GameDriver.view( "healthBarLength" ) );
        assertEquals( 80, LevelPlayTest.health() );
        // both one-time messages were shown
        assertEquals( 12, GameDriver.view( "progressFlags" ) & 12 );
    }

    static void selectLevel( int level ) throws Exception
    {
        GameDriver.backToMenu();
        // The key sequence is pressed only while Actor.cheatMode is not TRUE; level selection
        // follows either way.
        if( !GameDriver.get( "Actor", "cheatMode" ).equals( Boolean.TRUE ) )
            for( int key : new int[] { '1', '0', '0', '5' } )
                GameDriver.press( key );
        LevelsTest.playLevel( level );
    }

    @Test
    public void b_weaponMenuPicksOwnedWeaponsForTheNextAttack() throws Exception
    {
        selectLevel( 6 );
        // ownedWeapons reads 7 here; '#' opens the weapon menu, and after a 600 ms pause '0' picks
        // weapon 0.
        assertEquals( 7, ( (Number)GameDriver.get( "Actor", "ownedWeapons" ) ).intValue() );
        GameDriver.press( '#' );
        GameDriver.waitFor( GameDriver.WEAPON_MENU, 2 );
        Thread.sleep( 600 );
        GameDriver.press( '0' );
        GameDriver.waitFor( GameDriver.GAMEPLAY, 3 );
        assertEquals( 0, ( (Number)GameDriver.get( "Actor", "currentWeapon" ) ).intValue() );
        GameDriver.press( '#' );
        Thread.sleep( 600 );
        // With the menu reopened, RIGHT then FIRE moves to and picks weapon 1.
        GameDriver.press( GameDriver.RIGHT );
        GameDriver.press( GameDriver.FIRE );
        GameDriver.waitFor( GameDriver.GAMEPLAY, 3 );
        assertEquals( 1, ( (Number)GameDriver.get( "Actor", "currentWeapon" ) ).intValue() );
        int ammo = ( (Number)GameDriver.get( "Actor", "primaryAmmo" ) ).intValue();
        // With weapon 1 each shot takes one primaryAmmo; at 0 ammo FIRE leaves the player's anim
        // at 0, so no shot starts.
        GameDriver.press( GameDriver.FIRE );
        assertEquals( ammo - 1, ( (Number)GameDriver.get( "Actor", "primaryAmmo" ) ).intValue() );
        GameDriver.set( "Actor", "primaryAmmo", 0 );
        Thread.sleep( 400 );
        GameDriver.press( GameDriver.FIRE );
        assertEquals( "no ammo, no shot", 0, LevelPlayTest.field( LevelPlayTest.player(), "anim" ) );
    }

    @Test
    public void c_lastLevelTakesTheWeaponsAway() throws Exception
    {
        selectLevel( 8 );
        assertEquals( 0, ( (Number)GameDriver.get( "Actor", "ownedWeapons" ) ).intValue() );
    }
}
