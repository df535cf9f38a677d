/*
 * Entry point of the MIDlet: the first startApp creates the game canvas and a sound loop, each
 * running on its own thread. Later calls only show the canvas again, and destroyApp releases the
 * canvas before reporting the end.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftLNUR extends MIDlet
{

    static GloftLNUR instance = null;
    static GameCanvas canvas = null;
    static SoundLoop soundLoop = null;
    static Display display = null;

    public GloftLNUR()
    {
        instance = this;
    }

    public final void startApp()
    {
        if (display == null)
            display = Display.getDisplay(this);
        // The null check keeps a second startApp, as after a pause, from starting more threads.
        if (canvas == null)
        {
            canvas = new GameCanvas();
            display.setCurrent(canvas);
            new Thread(canvas).start();
            soundLoop = new SoundLoop();
            new Thread(soundLoop).start();
            return;
        } else
        {
            display.setCurrent(canvas);
            return;
        }
    }

    public final void pauseApp()
    {
    }

    public final void destroyApp(boolean unconditional)
    {
        if (canvas != null)
            GameCanvas.release();
        notifyDestroyed();
    }
}
