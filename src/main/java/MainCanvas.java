/*
 * Loads the game's resources on its own thread in a fixed order (strings, images, scores, save
 * slots, sounds), raising the shared static loadingProgress between steps and repainting so paint
 * shows a bar filled in proportion to it. Title music starts only once the sounds are loaded.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's screen. It loads the resources on its own thread and draws a loading bar meanwhile.
 */
final class MainCanvas extends Canvas implements Runnable
{
    // 0..100
    public static int loadingProgress = 0;

    public static String[] textQueue;
    public static int textQueueIndex = 0;

    /**
     * A time in milliseconds as m:ss.mmm.
     */
    public static final String formatTime(int time)
    {
        // For 61005 ms, seconds is 1, millis is 5 and minutes is 1, giving 1:01.005; the padding
        // keeps seconds at two digits and millis at three.
        int seconds = time / 1000 % 60;
        int millis = time % 1000;
        return (new StringBuffer()).append(time / 60000).append(seconds < 10 ? ":0" : ":").append(seconds)
               .append(millis < 10 ? ".00" : (millis < 100 ? ".0" : ".")).append(millis).toString();
    }

    public void run()
    {
        try
        {
            loadingProgress = 10;
            repaint();
            GameResources.loadStrings();
            loadingProgress = 50;
            repaint();
            GameResources.loadImages(this);
            repaint();
            GameResources.loadScores();
            loadingProgress = 80;
            repaint();
            GameResources.loadProgress();
            loadingProgress = 90;
            repaint();
            GameResources.loadSounds(this);
            // title screen music
            GameResources.playSound(null, (byte) 9);
            loadingProgress = 100;
            repaint();
        }
        catch(Exception e)
        {
            // A failed step ends loading, so loadingProgress stays at the last value reached,
            // below 100.
            e.printStackTrace();
        }
    }

    protected void paint(Graphics g)
    {
        int y = getHeight() / 2 - 5;
        g.setColor(0x000000);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xffffff);
        g.drawRect(10, y, getWidth() - 21, 10);
        // Multiplying before dividing keeps integer precision, and drawRect covers width+1 pixels,
        // so the outline and a full fill both span getWidth()-20.
        g.fillRect(10, y, (getWidth() - 20) * loadingProgress / 100, 10);
    }
}
