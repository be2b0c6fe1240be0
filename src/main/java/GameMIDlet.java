import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: shows the game's screen, which loads the resources on its own thread.
 */
public final class GameMIDlet extends MIDlet
{
    private MainCanvas canvas;

    protected void startApp()
    {
        if(canvas == null)
        {
            canvas = new MainCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        }
    }

    protected void pauseApp()
    {
        GameResources.stopMusic();
    }

    protected void destroyApp(boolean unconditional)
    {
        GameResources.stopMusic();
    }
}
