import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It shows the one GameView and runs its frame loop on a thread of its own.
 */
public final class GLoftASCR extends MIDlet
{
    static GLoftASCR instance;
    private GameView view;

    protected final void startApp()
    {
        // A second startApp comes after pauseApp and only resumes the canvas.
        if( view != null )
        {
            view.resumeCanvas();
            return;
        }
        instance = this;
        view = new GameView();
        Display.getDisplay( this ).setCurrent( view );
        new Thread( view ).start();
    }

    protected final void pauseApp()
    {
        view.pauseCanvas();
    }

    protected final void destroyApp( boolean unconditional )
    {
        notifyDestroyed();
    }
}
