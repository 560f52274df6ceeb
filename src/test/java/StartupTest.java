/*
 * Starts the MIDlet with the portal off, waits for the splash screen, then reaches the main menu
 * and checks its title.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartupTest
{
    @Test
    public void startsThroughLogoIntroAndSoundPromptToTheMenu() throws Exception
    {
        GameDriver.start( false );
        GameDriver.waitFor( GameDriver.SPLASH, 20 );
        GameDriver.toMainMenu( false );
        assertEquals( "Main menu", GameDriver.text( 0, 0 ) );
    }
}
