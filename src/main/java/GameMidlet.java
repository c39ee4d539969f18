/*
 * Lifecycle hooks build one GameScreen canvas on first start, show it, and drive its loop and
 * show/hide notifications through start, pause and destroy.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet
{
    private static Display display;
    private static GameCanvas canvas;

    public void startApp()
    {

        // A resume after pause keeps the existing canvas and only restarts its loop.
        if ( canvas == null )
        {
            canvas = new GameScreen();
            canvas.app = this;

            display = Display.getDisplay(this);
            display.setCurrent( canvas );
        }
        canvas.startLoop();
        canvas.showNotify();
    }

    public void pauseApp()
    {
        canvas.hideNotify();
    }

    public void destroyApp( boolean unconditional)
    {
        canvas.hideNotify();

        GameCanvas.stopLoop();

        // Clearing it makes a later startApp build a fresh screen.
        canvas = null;
    }
}
