import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/*
 * StopWatch:   A stop watch with a classic watch face and lap timer functionality for J2ME.
 */

/**
 * Main class for the stop watch MIDlet.
 */
public class StopWatch extends MIDlet 
{
    /**
     * The canvas that draws the watch and handles keys.
     */
    private StopWatchCanvas canvas = null;

    /**
     * Create the MIDlet object and its canvas, which is given this
     * MIDlet's <code>Display</code> object.
     */
    public StopWatch() 
    {
        canvas = new StopWatchCanvas(this, Display.getDisplay(this));
    }

    /**
     * Show the canvas and start its animation thread.  If something else
     * is already shown it stays shown, and the animation only restarts
     * when the canvas is the current screen.
     */
    public final void startApp() 
    {
        Displayable current = null;

        // detect if we're currently connected to display
        if ((current = Display.getDisplay(this).getCurrent()) == null) {
            // First launch: nothing is current yet, so the animation thread is started and the
            // canvas is shown.
            canvas.startTicking();
            Display.getDisplay(this).setCurrent(canvas);
        } else {
            // On resume after pause, whatever was shown stays shown, such as the help alert. A new
            // thread starts only if that screen is the canvas, since pauseApp stopped the old one.
            Display.getDisplay(this).setCurrent(current);
            if (current == canvas) canvas.startTicking();
        }
    }

    /**
     * Pause the MIDlet by stopping the canvas animation thread.
     */
    public final void pauseApp() 
    {
        if (canvas != null) canvas.stopTicking();
    }

    /**
     * Stop the canvas animation thread.
     * @param unconditional Ignored.
     */
    public final void destroyApp(boolean unconditional) 
    {
        if (canvas != null) canvas.stopTicking();
    }

    /**
     * Clean up the MIDlet.  Shut down the MIDlet and notify the
     * application management software that resources can be reclaimed.
     */
    final void quit() {
        // MIDP does not call destroyApp after notifyDestroyed, so the thread is stopped here
        // first.
        destroyApp(false);
        notifyDestroyed();
    }
}
