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
        END = 11, GAME_OVER = 12, PAUSE = 14, RESULTS = 15, TITLE = 18, STORY = 20, DIALOG = 21,
        SOUND_PROMPT = 23, ENDING = 24, SPLASH = 26, NOTICE = 27, CONFIRM_RESET = 30;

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
        org.microemu.app.Headless.main( new String[] { "--rms", "memory", "--appclasspath", "target/classes",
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
