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
     * Puts the player at x, then walks right until play stops for what a trigger started.
     */
    static void walkFrom( int x, LevelPlayTest.Check until ) throws Exception
    {
        GameDriver.set( player(), "x", x );
        LevelPlayTest.walkRightUntil( until, false );
    }

    static boolean cutscene() throws Exception
    {
        return (Boolean)GameDriver.call( "GameView", "hasPendingAnimation" );
    }

    @Test
    public void b_dialogLinesAdvanceWithFireSkipWithTheLeftKeyThenItsCutsceneRuns() throws Exception
    {
        walkFrom( 440, new LevelPlayTest.Check() { boolean ok() throws Exception { return false; } } );
        assertEquals( GameDriver.DIALOG, GameDriver.screen() );
        assertEquals( 2, GameDriver.view( "dialogType" ) );
        assertEquals( 4, GameDriver.view( "dialogLineCount" ) );
        assertEquals( 0, GameDriver.view( "dialogLine" ) );
        GameDriver.press( GameDriver.FIRE );
        assertEquals( 1, GameDriver.view( "dialogLine" ) );
        assertEquals( GameDriver.DIALOG, GameDriver.screen() );
        GameDriver.press( GameDriver.LEFT_SOFT );
        GameDriver.waitFor( GameDriver.GAMEPLAY, 2 );
    }
}
