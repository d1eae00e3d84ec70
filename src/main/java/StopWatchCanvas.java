import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the dial, the digital time and the lap column into a back buffer. Keys drive a state
 * machine: 0 reset, 1 stopped, 2 running. The thread only repaints; all timing comes from
 * System.currentTimeMillis.
 */
final class StopWatchCanvas extends Canvas implements CommandListener, Runnable 
{
    // references, commands, layout and timing
    private final StopWatch midlet;
    private final Display display;
    private final Command exitCommand;
    private final Command helpCommand;
    private final int width;
    private final int height;
    private final int dialDiameter;
    private final int dialDiameterY;
    private final int centerX;
    private final int centerY;
    private long startTime;
    private long elapsedTime;
    private Font bigFont;
    private Font smallFont;
    private int bigFontHeight;
    private int bigTextWidth;
    private int lapRowHeight;
    private int lapTextWidth;
    private int minuteTickLength;
    private int hourTickLength;
    private int quarterTickLength;
    private int lapCount = 0;
    private int lapOffset = 0;
    private int lapImageCount;

    // mutable state (0 = reset, 1 = stopped, 2 = running), scratch variables
    private int state;
    private Alert aboutAlert;
    private Image[] lapImages;
    private long scratchValue;
    private String timeText;
    private Image backBuffer;

    // animation thread
    private volatile Thread animator = null;

    StopWatchCanvas(StopWatch midlet, Display display) {
        // store references to parent and app display
        this.midlet = midlet;
        this.display = display;
        setCommandListener(this);

        // set up commands
	helpCommand = new Command("Help", Command.HELP, 1);
        addCommand(helpCommand);
        exitCommand = new Command("Exit", Command.EXIT, 1);
        addCommand(exitCommand);

        // measure our canvas
        width = getWidth();
        height = getHeight();

        // allocate fonts
        bigFont = Font.getFont(Font.FACE_MONOSPACE,
                               Font.STYLE_BOLD,
                               Font.SIZE_LARGE);
        smallFont = Font.getFont(Font.FACE_MONOSPACE,
                                 Font.STYLE_PLAIN,
                                 Font.SIZE_SMALL);

        // measure text heights
        bigFontHeight = bigFont.getHeight();
        bigTextWidth = bigFont.stringWidth("00:00.00");
        lapRowHeight = 1 + smallFont.getHeight();
        lapTextWidth = smallFont.stringWidth("00:00.00");

        // setup clock drawing geometry
        int availHeight = height - 6 - bigFontHeight;
        int availWidth = width - 6 - lapTextWidth;
        // The dial is square, sized by the smaller of the space beside the lap column and above
        // the time text. For example, 176x208 with a 20 px big font and 50 px lap text gives 182
        // vs 120, so the diameter is 120, centred at (61, 92).
        if (availWidth > availHeight) {
            dialDiameter = availHeight;
            dialDiameterY = availHeight;
        } else {
            dialDiameter = availWidth;
            dialDiameterY = availWidth;
        }
        centerX = 1 + availWidth / 2;
        centerY = 1 + availHeight / 2;
        minuteTickLength = dialDiameter / 20;
        // The minimum lengths keep ticks visible on tiny dials. For diameter 120 the lengths are
        // 6, 8 and 12.
        if (minuteTickLength < 1) minuteTickLength = 1;
        hourTickLength = dialDiameter / 15;
        if (hourTickLength < 2) hourTickLength = 2;
        quarterTickLength = dialDiameter / 10;
        if (quarterTickLength < 3) quarterTickLength = 3;

        // setup lap-time list
        lapImageCount = availHeight / lapRowHeight;
        lapImages = new Image[lapImageCount];
        for (int lapIndex = 0; lapIndex < lapImageCount; lapIndex++) {
            lapImages[lapIndex] = Image.createImage(lapTextWidth,
                                                    lapRowHeight);
        }

        // initial state: reset
        state = 0;

        // setup about/help alert
        aboutAlert = new Alert("StopWatch v1.5", "(C) 2003-2007 Pat Sample\n5 or UP - Start/stop\n0 or DOWN - Reset\n2 OR LEFT - Split time\n8 or RIGHT - Lap time\nContact me at:\npat.sample@mail.example",null, null);
	aboutAlert.setTimeout(Alert.FOREVER);

        // allocate backbuffer
        backBuffer = Image.createImage(getWidth(), getHeight());
    }

    // start the animation thread
    final void startTicking() {
        // A fresh thread is made on each start. Any older thread sees that it is no longer
        // animator and leaves its loop.
        animator = new Thread(this);
        animator.start();
    }

    // signal the animation thread to stop
    final void stopTicking() {
        // The loop checks animator once per pass, so the thread ends after its current frame
        // rather than at once.
        animator = null;
    }

    // render loop runtime
    public final void run() {
        // get thread handle
        Thread thread = Thread.currentThread();

        // repaint roughly every 25ms
        try {
            // animation runtime loop
            while (thread == animator) {
                // get next timeslot
                long timeSlot = System.currentTimeMillis();

                // queue repaint callback
                repaint(0, 0, getWidth(), getHeight());

                // force immediate repaint
                serviceRepaints();

                // delay for 10ms to allow other threads to run
                synchronized(this) {
                    // wait for new slot
                    this.wait(10);
                }

                // wait out the rest of the 25ms slot, if any
                long delta;
                // Pads each frame to about 25 ms. With 5 ms of painting plus the 10 ms wait, delta
                // is 15, so it waits 10 more. The < 25 test keeps the wait argument at 1 or more,
                // since wait(0) would block until notified. Waiting needs the monitor, hence the
                // synchronized blocks; an interrupt ends the loop.
                if ((delta = System.currentTimeMillis() - timeSlot) < 25) 
                {
                    synchronized(this) {
                        // wait for new slot
                        this.wait(25 - delta);
                    }
                } else {
                    // let other threads run
                    Thread.yield();
                }
            }
        } catch (InterruptedException ex) { }
    }

    // real renderer
    public final void paint(Graphics g) {
        // get backbuffer graphics
        Graphics backGraphics = backBuffer.getGraphics();

        // draw watch face
        backGraphics.setColor(0xFFFFFF);
        // Everything is drawn into backBuffer and copied to the screen with one drawImage, so a
        // half-drawn frame is never visible.
        backGraphics.fillRect(0, 0, width, height - bigFontHeight - 2);
        backGraphics.setColor(0xE9E9C7);
        backGraphics.fillRect(0, height - bigFontHeight - 2, width, height);
        backGraphics.setColor(0xC8D5EB);
        backGraphics.fillRect(width - lapTextWidth - 2, 0, width, 
                              height - bigFontHeight - 2);
        backGraphics.setColor(0x000000);
        backGraphics.drawLine(0, height - bigFontHeight - 2, width, 
                              height - bigFontHeight - 2);
        backGraphics.drawLine(width - lapTextWidth - 3, 0, 
                              width - lapTextWidth - 3,
                              height - bigFontHeight - 2);
        backGraphics.setColor(0xC0C0C0);

        // draw minute ticks
        backGraphics.setStrokeStyle(Graphics.SOLID);
        for (int i = 0; i < 60; i++) {
            // Tick i sits at 1024 * i / 60 on the 1024-units-per-turn scale, rounded down by
            // integer division; i = 1 gives 17.
            backGraphics.drawLine(centerX + Trig.cos(dialDiameter / 2, 1024 * i / 60),
                                  centerY + Trig.sin(dialDiameterY / 2, 1024 * i / 60),
                                  centerX + Trig.cos(dialDiameter / 2 - minuteTickLength, 1024 * i / 60),
                                  centerY + Trig.sin(dialDiameterY / 2 - minuteTickLength, 1024 * i / 60));
        }
        backGraphics.setColor(0x808080);

        // draw hour ticks
        for (int i = 0; i < 12; i++) {
            backGraphics.drawLine(centerX + Trig.cos(dialDiameter / 2, 1024 * i / 12),
                                  centerY + Trig.sin(dialDiameterY / 2, 1024 * i / 12),
                                  centerX + Trig.cos(dialDiameter / 2 - hourTickLength, 1024 * i / 12),
                                  centerY + Trig.sin(dialDiameterY / 2 - hourTickLength, 1024 * i / 12));
        }
        backGraphics.setColor(0x404040);

        // draw quarter ticks
        for (int i = 0; i < 4; i++) {
            backGraphics.drawLine(centerX + Trig.cos(dialDiameter / 2, 1024 * i / 4),
                                  centerY + Trig.sin(dialDiameterY / 2, 1024 * i / 4),
                                  centerX + Trig.cos(dialDiameter / 2 - quarterTickLength, 1024 * i / 4),
                                  centerY + Trig.sin(dialDiameterY / 2 - quarterTickLength, 1024 * i / 4));
        }

        // update only if the watch is currently running
        switch (state) {
            // Only a running watch advances elapsedTime. Stopped and reset keep the last value,
            // which freezes the display.
            case 2:
            // update milliseconds clock
            elapsedTime = System.currentTimeMillis() - startTime;
        }

        // clock hand => use elapsedTime for angle (1024 units per turn)
        scratchValue = (elapsedTime * 1000) / 58594L;
        // elapsedTime * 1000 / 58594 gives about 1024 units per 60000 ms, so the hand turns once a
        // minute; 30000 ms gives 511. Negating and masking with 0x3FF keeps angle in 0..1023; at 0
        // ms it is 512.
        int angle = (int)((-scratchValue - 512) & 0x3FF);

        // draw clock hand
        backGraphics.setColor(0x000000);
        backGraphics.drawLine(centerX, centerY,
                              centerX + Trig.sin(dialDiameter / 2,angle),
                              centerY + Trig.cos(dialDiameterY / 2,angle));

        // format time as mm:ss.hh
        scratchValue = elapsedTime / 10;
        // Formats as mm:ss.hh with minutes taken mod 60, so hours are dropped; 125678 ms gives
        // 02:05.67.
        int hundredths = (int)scratchValue % 100;
        if (hundredths < 10) {
            timeText = ".0" + hundredths;
        } else {
            timeText = "." + hundredths;
        }
        scratchValue /= 100;
        int seconds = (int)scratchValue % 60;
        if (seconds < 10) {
            timeText = ":0" + seconds + timeText;
        } else {
            timeText = ":" + seconds + timeText;
        }
        scratchValue /= 60;
        int minutes = (int)scratchValue % 60;
        if (minutes < 10) {
            timeText = "0" + minutes + timeText;
        } else {
            timeText = "" + minutes + timeText;
        }

        // draw text
        backGraphics.setFont(bigFont);
        // Centred using the width of "00:00.00". The monospace font gives every time string that
        // same width.
        backGraphics.drawString(timeText,
                                (width - bigTextWidth) / 2,
                                height - bigFont.getHeight() - 1,
                                Graphics.LEFT | Graphics.TOP);

        // draw laps
        for (int lap = 0; lap < lapCount; lap++) {
            // Rows are drawn oldest first. Once the ring is full, lapOffset indexes the oldest
            // image; with 5 rows and offset 2 the order is images 2, 3, 4, 0, 1.
            backGraphics.drawImage(lapImages[(lap + lapOffset) % lapImageCount],
                                   width - lapTextWidth - 1,
                                   lap * lapRowHeight,
                                   Graphics.LEFT | Graphics.TOP);
        }

        // draw backbuffer
        g.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Handle 0 or DOWN: reset the watch and lap list when stopped.
     */
    private void reset() 
    {
        // Reset applies only when stopped, so a running watch must be stopped first.
        if (state == 1) 
        {
            elapsedTime = 0;
            lapCount = 0;
            lapOffset = 0;
            state = 0;
        }
    }

    /**
     * Handle 2 or LEFT: start from reset, or record a split time while running.
     */
    private void split() 
    {
        switch (state) 
        {
        // From reset, a split starts the watch just as start/stop does.
        case 0:
            // snapshot current time
            startTime = System.currentTimeMillis();
            state = 2;
            break;
        // A split records the running time without restarting it. When stopped, this key does
        // nothing.
        case 2:
            // if there is room left in current page
            if (lapCount < lapImageCount) 
            {
                // ... add new entry at end of list
                renderLap(lapCount);
                lapCount++;
            } 
            else 
            {
                // render using current offset
                renderLap(lapOffset);
                // When every row is used, the oldest image is overwritten and lapOffset moves on,
                // so the list scrolls.
                lapOffset = (lapOffset + 1) % lapImageCount;
            }
            break;
        }
    }

    /**
     * Handle 5 or UP: start, stop or resume the watch.
     */
    private void startStop() 
    {
        switch (state) 
        {
        case 0:
            // snapshot current time
            startTime = System.currentTimeMillis();
            state = 2;
            break;
        case 2:
            // stop the watch
            state = 1;
            break;
        // startTime is shifted back by the elapsed time so counting continues from the frozen
        // value.
        case 1:
            // resume from the elapsed time
            startTime = System.currentTimeMillis() - elapsedTime;
            state = 2;
            break;
        }
    }

    /**
     * Handle 8 or RIGHT: record a lap time and restart timing for the next lap.
     */
    private void lap() 
    {
        switch (state) 
        {
        case 0:
            // snapshot current time
            startTime = System.currentTimeMillis();
            state = 2;
            break;
        // Unlike split, a lap restarts timing, so each row holds that lap's own duration.
        case 2:
            // if there is room left in current page
            if (lapCount < lapImageCount) 
            {
                // ... add new entry at end of list
                renderLap(lapCount);
                lapCount++;
            } 
            else 
            {
                // render using current offset
                renderLap(lapOffset);
                lapOffset = (lapOffset + 1) % lapImageCount;
            }
            // restart timing for the next lap
            startTime = System.currentTimeMillis();
            elapsedTime = 0;
            break;
        // From stopped, a lap clears the list and starts a new run from zero.
        case 1:
            // clear state
            elapsedTime = 0;
            lapCount = 0;
            lapOffset = 0;
            // snapshot current time
            startTime = System.currentTimeMillis();
            state = 2;
            break;
        }
    }

    /**
     * Process keyPressed(int keyCode) events.
     * Handles currently pressed key.
     */
    public final void keyPressed(int keyCode) 
    {
        // handle numeric keys
        switch (keyCode) 
        {
        // Number keys are tried first and return, so a key that also maps to a game action is
        // handled only once.
        case Canvas.KEY_NUM0:
            reset();
            return;
        case Canvas.KEY_NUM2:
            split();
            return;
        case Canvas.KEY_NUM5:
            startStop();
            return;
        case Canvas.KEY_NUM8:
            lap();
            return;
        }
        // special bindings    
        switch (getGameAction(keyCode)) 
        {
        case Canvas.DOWN:
            reset();
            return;
        case Canvas.LEFT:
            split();
            return;
        case Canvas.UP:
            startStop();
            return;
        case Canvas.RIGHT:
            lap();
            return;
        }
    }
    /**
     * Generate text for current lap-row.
     */
    private void renderLap(int lapIndex) 
    {
        // get access to the graphics of the lap row image
        Graphics lapRowGraphics = lapImages[lapIndex].getGraphics();

        // clear image
        lapRowGraphics.setColor(0xC8D5EB);
        // Row images persist across frames, so the old text is cleared with the lap column colour
        // before drawing.
        lapRowGraphics.fillRect(0,0,lapTextWidth,lapRowHeight);
        lapRowGraphics.setColor(0x000000);

        // format time as mm:ss.hh
        scratchValue = elapsedTime / 10;
        int hundredths = (int)scratchValue % 100;
        if (hundredths < 10) {
            timeText = ".0" + hundredths;
        } else {
            timeText = "." + hundredths;
        }
        scratchValue /= 100;
        int seconds = (int)scratchValue % 60;
        if (seconds < 10) {
            timeText = ":0" + seconds + timeText;
        } else {
            timeText = ":" + seconds + timeText;
        }
        scratchValue /= 60;
        int minutes = (int)scratchValue % 60;
        if (minutes < 10) {
            timeText = "0" + minutes + timeText;
        } else {
            timeText = "" + minutes + timeText;
        }

        // draw text
        lapRowGraphics.setFont(smallFont);
        lapRowGraphics.drawString(timeText,
                                  0,
                                  1,
                                  Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Respond to commands, including exit
     * @param c the <code>Command</code> to act on.
     * @param s the <code>Displayable</code>.
     */
    public final void commandAction(Command c, Displayable s) 
    {
        // if exit was pressed
        if (c == exitCommand) 
        {
            // shut down
            stopTicking();
            // quit stops ticking again through destroyApp, then ends the MIDlet.
            midlet.quit();
        }
        // show the alert
        if (c == helpCommand) {
            // The alert has no timeout, so it stays until dismissed. While it is current, the
            // canvas is not shown.
            display.setCurrent(aboutAlert);
        }
    }
}
