/*
 * Runs the MIDlet once with the portal on and checks the menu's more-games item: selecting it sets
 * a bit in the game's save record, and firing on the portal screen issues a platform request that
 * arrives as an info message. Tests run in name order, each returning to the menu afterwards.
 */
import static org.junit.Assert.*;

import java.util.List;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

/**
 * The "more games" entry with the portal on, in one run of the MIDlet.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class PortalTest
{
    /**
     * MicroEmulator's headless platformRequest reports the address as an info message.
     */
    private static final List<String> messages = new Vector<String>();

    @BeforeClass
    public static void startWithPortal() throws Exception
    {
        // The listener is added before the MIDlet starts so no message is missed; Vector's
        // synchronized methods let emulator threads add while the test reads.
        Message.addListener( ( level, title, text, e ) -> messages.add( text ) );
        GameDriver.start( true );
        GameDriver.toMainMenu( false );
    }

    @After
    public void backToMenu() throws Exception
    {
        GameDriver.backToMenu();
    }

    /**
     * The game's save record, read from the emulator's record stores, or null while it holds none.
     */
    private static byte[] saved() throws Exception
    {
        // the game opens (and so creates) its one store at start-up
        RecordStore rs = RecordStore.openRecordStore( RecordStore.listRecordStores()[0], false );
        // Record IDs in a record store start at 1, so getRecord(1) is the first record; an empty
        // store yields null.
        byte[] record = rs.getNumRecords() > 0 ? rs.getRecord( 1 ) : null;
        rs.closeRecordStore();
        return record;
    }

    @Test
    public void a_cursorStopsOnMoreGames() throws Exception
    {
        assertEquals( 0, GameDriver.view( "subMenu" ) );
        GameDriver.press( GameDriver.DOWN );
        GameDriver.press( GameDriver.DOWN );
        GameDriver.expect( "menuIndex", 2 );
        assertEquals( 45, GameDriver.item() );
    }

    @Test
    public void b_portalVisitIsSavedInTheRecordStore() throws Exception
    {
        byte[] before = saved();
        // Bit 16 of byte 10 must be clear, or no record exist, before item 45 is selected, and set
        // in the 512-byte record once the portal screen opens.
        assertTrue( before == null || ( before[10] & 16 ) == 0 );
        GameDriver.select( 45 );
        GameDriver.waitFor( GameDriver.PORTAL, 3 );
        byte[] after = saved();
        assertNotNull( "no save record", after );
        assertEquals( 512, after.length );
        assertEquals( 16, after[10] & 16 );
    }

    @Test
    public void c_moreGamesHandsTheAddressToThePhone() throws Exception
    {
        GameDriver.select( 45 );
        GameDriver.waitFor( GameDriver.PORTAL, 3 );
        GameDriver.press( GameDriver.FIRE );
        String request = "MIDlet requests that the device handle the following URL: http://localhost:8080/games";
        // Polls every 20 ms, up to 150 times or about 3 s, for the exact request text.
        for( int i = 0; i < 150 && !messages.contains( request ); i++ )
            Thread.sleep( 20 );
        assertTrue( "no platformRequest: " + messages, messages.contains( request ) );
        GameDriver.expect( "WapPortal", "pendingUrl", null, 3 );
        assertEquals( GameDriver.PORTAL, GameDriver.screen() );
        GameDriver.press( GameDriver.LEFT_SOFT );
        GameDriver.waitFor( GameDriver.MAIN_MENU, 3 );
    }
}
