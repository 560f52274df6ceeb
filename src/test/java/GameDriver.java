import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Starts the MIDlet in MicroEmulator, as a player would, and drives it with key presses. The game
 * classes loaded by MicroEmulator are other copies than the test's, so their fields are reached by
 * reflection through the running canvas.
 */
final class GameDriver
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int MAIN_MENU = 2, HIGH_SCORES = 4, HELP = 5, ABOUT = 6, PORTAL = 7, GAMEPLAY = 8, LOADING = 9,
        END = 11, GAME_OVER = 12, PAUSE = 14, RESULTS = 15, WEAPON_MENU = 16, PICKUP = 17, TITLE = 18, STORY = 20, DIALOG = 21,
        SOUND_PROMPT = 23, ENDING = 24, SPLASH = 26, NOTICE = 27, CONFIRM_RESET = 30;

    /**
     * MicroEmulator's record store: "memory", or "file" under user.home to outlive the MIDlet.
     */
    static String rms = "memory";
    private static DisplayAccess display;
    private static Class<?> view;

    /**
     * Starts the game once per JVM with the jar's properties; portal false leaves the portal
     * address out.
     */
    static void start( boolean portal ) throws Exception
    {
        File jad = File.createTempFile( "game", ".jad" );
        jad.deleteOnExit();
        FileWriter w = new FileWriter( jad );
        w.write( "MIDlet-1: Action Game, , GLoftASCR\nMIDlet-Name: Action Game\nMIDlet-Vendor: Game Developers\n"
            + "MIDlet-Version: 1.0.0\nMicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n"
            + ( portal ? "Portal-URL: http://localhost:8080/games\n" : "" ) );
        w.close();
        org.microemu.app.Headless.main( new String[] { "--rms", rms, "--appclasspath", "target/classes",
            "--propertiesjad", jad.getPath(), "GLoftASCR" } );
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        for( int i = 0; i < 200 && display.getCurrent() == null; i++ )
            Thread.sleep( 20 );
        view = display.getCurrent().getClass();
    }

    /**
     * A class of the running game, by name.
     */
    static Class<?> type( String name ) throws Exception
    {
        return Class.forName( name, true, view.getClassLoader() );
    }

    static Object get( String className, String field ) throws Exception
    {
        Field f = type( className ).getDeclaredField( field );
        f.setAccessible( true );
        return f.get( null );
    }

    static Object get( Object target, String field ) throws Exception
    {
        Field f = target.getClass().getDeclaredField( field );
        f.setAccessible( true );
        return f.get( target );
    }

    static void set( String className, String field, Object value ) throws Exception
    {
        Field f = type( className ).getDeclaredField( field );
        f.setAccessible( true );
        f.set( null, value );
    }

    static void set( Object target, String field, Object value ) throws Exception
    {
        Field f = target.getClass().getDeclaredField( field );
        f.setAccessible( true );
        f.set( target, value );
    }

    static Object call( String className, String method, Object... args ) throws Exception
    {
        for( Method m : type( className ).getDeclaredMethods() )
            if( m.getName().equals( method ) && m.getParameterTypes().length == args.length )
            {
                m.setAccessible( true );
                return m.invoke( null, args );
            }
        throw new NoSuchMethodException( method );
    }

    static int view( String field ) throws Exception
    {
        return ( (Number)get( "GameView", field ) ).intValue();
    }

    static int screen() throws Exception
    {
        return view( "screen" );
    }

    static String text( int bank, int id ) throws Exception
    {
        return (String)call( "GameView", "getText", bank, id );
    }

    /**
     * Presses and releases a key; a press is held for one frame so the game sees it once.
     */
    static void press( int key ) throws Exception
    {
        display.keyPressed( key );
        Thread.sleep( 90 );
        display.keyReleased( key );
        Thread.sleep( 90 );
    }

    static void hold( int key, int millis ) throws Exception
    {
        display.keyPressed( key );
        Thread.sleep( millis );
        display.keyReleased( key );
        Thread.sleep( 90 );
    }

    /**
     * Waits up to the given seconds for the screen; fails with the screen it was on.
     */
    static void waitFor( int screen, int seconds ) throws Exception
    {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while( screen() != screen )
        {
            if( System.currentTimeMillis() > end )
                throw new AssertionError( "expected screen " + screen + " but it is " + screen() );
            Thread.sleep( 20 );
        }
    }

    /**
     * Waits up to the given seconds for a static field of a game class to hold the value.
     */
    static void expect( String className, String field, Object value, int seconds ) throws Exception
    {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while( !java.util.Objects.equals( value, get( className, field ) ) )
        {
            if( System.currentTimeMillis() > end )
                throw new AssertionError( className + "." + field + " expected " + value + " but is " + get( className, field ) );
            Thread.sleep( 20 );
        }
    }

    static void expect( String field, Object value ) throws Exception
    {
        expect( "GameView", field, value, 3 );
    }

    /**
     * The action code of the entry under the cursor: menu 1 on the pause screen, else subMenu.
     */
    static int item() throws Exception
    {
        int[][] items = (int[][])get( "GameView", "menuItems" );
        return items[screen() == PAUSE ? 1 : view( "subMenu" )][view( "menuIndex" )];
    }

    /**
     * Moves the cursor down to the menu entry with this action code and presses fire on it.
     */
    static void select( int code ) throws Exception
    {
        for( int i = 0; i < 10 && item() != code; i++ )
            press( DOWN );
        if( item() != code )
            throw new AssertionError( "no menu entry " + code + " in menu " + view( "subMenu" ) );
        press( FIRE );
    }

    /**
     * Back to the main menu (menu 0 or 3, no dialog) from wherever a menu test can be: a level
     * is loaded, started, paused and quit; other screens and dialogs are left with the left soft
     * key.
     */
    static void backToMenu() throws Exception
    {
        long end = System.currentTimeMillis() + 60000L;
        while( screen() != END )
        {
            int s = screen(), sub = view( "subMenu" );
            boolean dialog = (Boolean)get( "GameView", "dialogOpen" );
            if( s == MAIN_MENU && ( sub == 0 || sub == 3 ) && !dialog )
                return;
            if( System.currentTimeMillis() > end )
                throw new AssertionError( "not back at the main menu: screen " + s );
            if( s == LOADING )
                press( FIRE );
            else if( s == DIALOG )
                press( FIRE );
            else if( s == GAMEPLAY )
                press( (Boolean)call( "GameView", "hasPendingAnimation" ) ? LEFT_SOFT : RIGHT_SOFT );
            else if( s == PAUSE )
                press( item() == 0 ? ( dialog ? RIGHT_SOFT : FIRE ) : ( dialog ? LEFT_SOFT : UP ) );
            else
                press( LEFT_SOFT );
        }
    }

    /**
     * From start-up to the main menu: the logo, three intro pages, the sound prompt (sound on or
     * off) and the title.
     */
    static void toMainMenu( boolean sound ) throws Exception
    {
        waitFor( SOUND_PROMPT, 30 );
        press( sound ? FIRE : LEFT_SOFT );
        waitFor( TITLE, 5 );
        press( FIRE );
        waitFor( MAIN_MENU, 5 );
    }
}
