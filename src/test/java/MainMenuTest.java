/*
 * Works through the main menu of one MIDlet run, with the portal off and sound on, and checks its
 * state by reflection. The tests run in name order, and after each one backToMenu returns to the
 * main menu, so every test starts there with the cursor and save data the last one left.
 * enterMenuWithSavedLevel fakes progress through save byte 14, which leaves the menu as subMenu 3
 * instead of the subMenu 0 of a game without progress.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The main menu's jobs with the portal off, in one run of the MIDlet. Each method ends at the main
 * menu; exit comes last since it ends the MIDlet.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class MainMenuTest
{
    @BeforeClass
    public static void startWithoutPortal() throws Exception
    {
        GameDriver.start( false );
        GameDriver.toMainMenu( true );
    }

    @After
    public void backToMenu() throws Exception
    {
        // JUnit runs this even after a failure, so one failed test does not leave the next one on
        // another screen.
        GameDriver.backToMenu();
    }

    /**
     * Real progress needs a finished level, which the play tests cover: here the highest level
     * reached (save byte 14) is set by reflection and the menu entered again through help.
     */
    private static void enterMenuWithSavedLevel( int level ) throws Exception
    {
        ( (byte[])GameDriver.get( "GameView", "saveBuffer" ) )[14] = (byte)level;
        // On leaving help the main menu must come back as subMenu 3, the menu with progress.
        GameDriver.select( 6 );
        GameDriver.waitFor( GameDriver.HELP, 3 );
        GameDriver.press( GameDriver.LEFT_SOFT );
        GameDriver.waitFor( GameDriver.MAIN_MENU, 3 );
        GameDriver.expect( "subMenu", 3 );
    }

    @Test
    public void a_menuWithoutSaveSkipsMoreGames() throws Exception
    {
        assertEquals( 0, GameDriver.view( "subMenu" ) );
        assertEquals( 0, GameDriver.view( "menuIndex" ) );
        // Two downs go from index 1 to 3, because index 2 is skipped when there is no save; up
        // goes back over it to 1.
        GameDriver.press( GameDriver.DOWN );
        GameDriver.expect( "menuIndex", 1 );
        GameDriver.press( GameDriver.DOWN );
        GameDriver.expect( "menuIndex", 3 );
        GameDriver.press( GameDriver.UP );
        GameDriver.expect( "menuIndex", 1 );
    }

    @Test
    public void b_newGameChoosesSkillThenStoryScrollsAndLoads() throws Exception
    {
        // Entry 1 with no progress opens the skill menu, subMenu 4; down then fire picks skill 1
        // and shows the story.
        GameDriver.select( 1 );
        GameDriver.expect( "subMenu", 4 );
        GameDriver.press( GameDriver.DOWN );
        GameDriver.press( GameDriver.FIRE );
        GameDriver.waitFor( GameDriver.STORY, 3 );
        assertEquals( 1, GameDriver.view( "skill" ) );
        int tick = GameDriver.view( "screenTick" ), scroll = GameDriver.view( "textScroll" );
        Thread.sleep( 1000 );
        int ticks = GameDriver.view( "screenTick" ) - tick, moved = scroll - GameDriver.view( "textScroll" );
        // One pixel a frame, with one extra allowed: in 25 frames the text may move 1 to 26 px.
        assertTrue( "scrolls 1 px a frame: " + moved + " px in " + ticks, moved > 0 && moved <= ticks + 1 );
        tick = GameDriver.view( "screenTick" );
        scroll = GameDriver.view( "textScroll" );
        GameDriver.hold( GameDriver.FIRE, 1000 );
        ticks = GameDriver.view( "screenTick" ) - tick;
        moved = scroll - GameDriver.view( "textScroll" );
        // Held fire must scroll at least three pixels a frame, for example 90 px in 30 frames;
        // right soft then skips to the loading of level 0.
        assertTrue( "fire held: " + moved + " px in " + ticks + " frames", moved >= 3 * ticks );
        GameDriver.press( GameDriver.RIGHT_SOFT );
        GameDriver.waitFor( GameDriver.LOADING, 3 );
        assertEquals( 0, GameDriver.view( "level" ) );
    }

    @Test
    public void c_continueAndSelectLevelLoadSavedLevels() throws Exception
    {
        enterMenuWithSavedLevel( 2 );
        // Entry 2 loads the saved level, here 2.
        GameDriver.select( 2 );
        GameDriver.waitFor( GameDriver.LOADING, 3 );
        assertEquals( 2, GameDriver.view( "level" ) );
        GameDriver.backToMenu();
        GameDriver.select( 3 );
        GameDriver.expect( "subMenu", 2 );
        // three entries, levels 1 to 3: up from the first wraps to the third
        GameDriver.press( GameDriver.UP );
        GameDriver.expect( "menuIndex", 2 );
        GameDriver.press( GameDriver.UP );
        GameDriver.expect( "menuIndex", 1 );
        // Index 1 loads level 1, so each entry's index is its level.
        GameDriver.press( GameDriver.FIRE );
        GameDriver.waitFor( GameDriver.LOADING, 3 );
        assertEquals( 1, GameDriver.view( "level" ) );
    }

    @Test
    public void d_newGameOverProgressAsksFirst() throws Exception
    {
        // With progress, new game asks first: left soft keeps the progress and returns to subMenu
        // 3, and right soft sets byte 14 to 0 and opens the skill menu, subMenu 4.
        enterMenuWithSavedLevel( 1 );
        GameDriver.select( 1 );
        GameDriver.waitFor( GameDriver.CONFIRM_RESET, 3 );
        GameDriver.press( GameDriver.LEFT_SOFT );
        GameDriver.waitFor( GameDriver.MAIN_MENU, 3 );
        assertEquals( 3, GameDriver.view( "subMenu" ) );
        GameDriver.select( 1 );
        GameDriver.waitFor( GameDriver.CONFIRM_RESET, 3 );
        GameDriver.press( GameDriver.RIGHT_SOFT );
        GameDriver.waitFor( GameDriver.MAIN_MENU, 3 );
        GameDriver.expect( "subMenu", 4 );
        assertEquals( 0, ( (byte[])GameDriver.get( "GameView", "saveBuffer" ) )[14] );
    }

    @Test
    public void e_soundTogglesAndMusicKeepsTheGameRunning() throws Exception
    {
        // Entry 23 toggles sound; turning it off leaves currentMusic at -1, and turning it on
        // requests track 0 again.
        GameDriver.select( 23 );
        GameDriver.expect( "soundOn", false );
        GameDriver.expect( "currentMusic", -1 );
        GameDriver.select( 23 );
        GameDriver.expect( "soundOn", true );
        // the menu music was requested again through MMAPI, and the menu still answers
        GameDriver.expect( "currentMusic", 0 );
        int index = GameDriver.view( "menuIndex" );
        GameDriver.press( GameDriver.DOWN );
        // One down must move the cursor by one, which shows the menu still takes keys after the
        // music request.
        GameDriver.expect( "menuIndex", index + 1 );
    }

    @Test
    public void f_highScoresScrollAndChangeSkill() throws Exception
    {
        GameDriver.select( 5 );
        GameDriver.waitFor( GameDriver.HIGH_SCORES, 3 );
        GameDriver.expect( "menuIndex", 0 );
        // Four downs stop at index 3, the last entry. Left and right change difficulty modulo 3:
        // from 2, right gives 0 and two lefts give 1, which is (2 + 2) % 3.
        for( int i = 0; i < 4; i++ )
            GameDriver.press( GameDriver.DOWN );
        GameDriver.expect( "menuIndex", 3 );
        GameDriver.press( GameDriver.UP );
        GameDriver.expect( "menuIndex", 2 );
        int skill = GameDriver.view( "difficulty" );
        GameDriver.press( GameDriver.RIGHT );
        GameDriver.expect( "difficulty", ( skill + 1 ) % 3 );
        GameDriver.press( GameDriver.LEFT );
        GameDriver.press( GameDriver.LEFT );
        GameDriver.expect( "difficulty", ( skill + 2 ) % 3 );
        GameDriver.press( GameDriver.LEFT_SOFT );
        GameDriver.waitFor( GameDriver.MAIN_MENU, 3 );
    }

    @Test
    public void g_helpWrapsAroundSixPages() throws Exception
    {
        GameDriver.select( 6 );
        GameDriver.waitFor( GameDriver.HELP, 3 );
        // Each fire turns one help page, and the sixth returns to page 0.
        for( int page = 1; page <= 6; page++ )
        {
            GameDriver.press( GameDriver.FIRE );
            GameDriver.expect( "menuIndex", page % 6 );
        }
        GameDriver.press( GameDriver.LEFT_SOFT );
        GameDriver.waitFor( GameDriver.MAIN_MENU, 3 );
    }

    @Test
    public void h_aboutScrollsAndShowsTheVersion() throws Exception
    {
        // Text 27 of bank 0 holds the X.X.X placeholder until About is opened; after that it reads
        // " 1.0.0", the MIDlet-Version that GameDriver.start writes to the jad.
        String text = GameDriver.text( 0, 27 );
        assertTrue( text, text.contains( "X.X.X" ) );
        GameDriver.select( 7 );
        GameDriver.waitFor( GameDriver.ABOUT, 3 );
        int scroll = GameDriver.view( "textScroll" );
        // About scrolls by itself, so textScroll must drop by 5.
        GameDriver.expect( "textScroll", scroll - 5 );
        assertEquals( text.replace( "X.X.X", " 1.0.0" ), GameDriver.text( 0, 27 ) );
        GameDriver.press( GameDriver.LEFT_SOFT );
        GameDriver.waitFor( GameDriver.MAIN_MENU, 3 );
    }

    @Test
    public void i_keySequenceTogglesCheatModeWithAllLevels() throws Exception
    {
        // comboKeys holds the key masks 2, 1, 1 and 32: the keys 1, 0, 0 and 5.
        int[] combo = { '1', '0', '0', '5' };
        for( int key : combo )
            GameDriver.press( key );
        GameDriver.expect( "Actor", "cheatMode", true, 3 );
        // In cheat mode the level list has nine entries, and up from the first wraps to index 8.
        GameDriver.select( 3 );
        GameDriver.expect( "subMenu", 2 );
        assertEquals( 9, GameDriver.view( "maxLevel" ) );
        GameDriver.press( GameDriver.UP );
        GameDriver.expect( "menuIndex", 8 );
        GameDriver.press( GameDriver.LEFT_SOFT );
        GameDriver.waitFor( GameDriver.MAIN_MENU, 3 );
        // Sending the same four keys again turns cheat mode off.
        for( int key : combo )
            GameDriver.press( key );
        GameDriver.expect( "Actor", "cheatMode", false, 3 );
    }

    @Test
    public void z_exitAsksThenEndsTheMidlet() throws Exception
    {
        // The MIDlet's static instance must be the MIDlet that MicroEmulator runs; after the exit
        // it is checked to have been replaced.
        Object game = GameDriver.get( "GLoftASCR", "instance" );
        assertSame( game, MIDletBridge.getCurrentMIDlet() );
        GameDriver.select( 8 );
        // Entry 8 opens a dialog on the main menu: left soft cancels it, fire on the same entry
        // reopens it, and right soft confirms and turns the screen to END.
        GameDriver.expect( "dialogOpen", true );
        GameDriver.press( GameDriver.LEFT_SOFT );
        GameDriver.expect( "dialogOpen", false );
        assertEquals( GameDriver.MAIN_MENU, GameDriver.screen() );
        GameDriver.press( GameDriver.FIRE );
        GameDriver.expect( "dialogOpen", true );
        GameDriver.press( GameDriver.RIGHT_SOFT );
        GameDriver.waitFor( GameDriver.END, 3 );
        // Waits up to 3 seconds for MicroEmulator to drop the ended MIDlet.
        for( int i = 0; i < 150 && MIDletBridge.getCurrentMIDlet() == game; i++ )
            Thread.sleep( 20 );
        assertNotSame( game, MIDletBridge.getCurrentMIDlet() );
    }
}
