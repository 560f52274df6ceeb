import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The "more games" screen. It is enabled only when the MIDlet's properties carry Portal-URL,
 * the address the player is sent to when confirming.
 */
final class WapPortal
{
    static boolean enabled;
    static String pendingUrl;
    private static String url;
    private static String title;

    static final void init( MIDlet midlet )
    {
        url = midlet.getAppProperty( "Portal-URL" );
        enabled = url != null && url.trim().length() > 0;
    }

    static final void open( String text, int icon )
    {
        title = text;
    }

    static final void paint( Graphics g )
    {
        g.setClip( 0, 0, 176, 195 );
        g.setColor( 0 );
        g.fillRect( 0, 0, 176, 195 );
        GameView.font.palette = 1;
        GameView.font.drawString( g, title, 88, 40, 17 );
        GameView.font.palette = 0;
        GameView.font.drawText( g, url + "^^" + GameView.getText( 0, 9 ), 88, 97, 3 );
        GameView.font.drawString( g, GameView.getText( 0, 17 ), 1, 194, 36 );
    }

    /**
     * Action 25 (confirm) hands the address on through pendingUrl and 26 (back) closes the
     * portal, which is reported by returning true. Other actions do nothing.
     */
    static final boolean handleKey( int action )
    {
        if( action == 25 )
            pendingUrl = url.trim();
        return action == 26;
    }
}
