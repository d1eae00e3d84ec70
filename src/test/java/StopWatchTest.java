/*
 * Runs the StopWatch MIDlet in MicroEmulator's headless host and checks its state, its elapsed
 * time and the pixels it paints. startHost launches the host once and keeps its display and canvas
 * for every test, and backToReset puts the watch back to state 0 before each one. Tests send keys
 * through press, which waits on the event thread so that the effect has happened before anything
 * is checked. screen paints the current displayable into an offscreen image for pixel checks. The
 * canvas's private fields (state, elapsedTime, startTime and its layout sizes) are read by
 * reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.ui.CommandUI;

/**
 * What StopWatch does, one test each, with the MIDlet running in
 * MicroEmulator's headless host.  The host starts the MIDlet once for
 * all tests and theExitCommandEndsTheMidlet ends it, so the tests run
 * in name order and its name sorts last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StopWatchTest 
{
    /**
     * Static because the host starts the MIDlet only once, so every test works on the same MIDlet,
     * display and canvas.
     */
    private static MIDletAccess midlet;
    private static DisplayAccess display;
    private static Canvas canvas;

    @BeforeClass
    public static void startHost() throws Exception 
    {
        Headless.main(new String[] {"StopWatch"});
        midlet = MIDletBridge.getMIDletAccess();
        display = midlet.getDisplayAccess();
        // Waits up to 200 × 50 ms, 10 s in all, for the MIDlet to set its first screen; if none
        // appears, canvas stays null and the tests fail when they use it.
        for (int i = 0; i < 200 && display.getCurrent() == null; i++) Thread.sleep(50);
        canvas = (Canvas) display.getCurrent();
    }

    @Before
    public void backToReset() throws Exception 
    {
        // The tests treat 2 as running, 1 as stopped and 0 as reset; 5 stops a running watch
        // first, because 0 resets only a stopped one.
        if (state() == 2) press(Canvas.KEY_NUM5);
        if (state() == 1) press(Canvas.KEY_NUM0);
        assertEquals(0, state());
    }

    @Test
    public void opensTheWatchFace() throws Exception 
    {
        assertTrue(command("Help") != null && command("Exit") != null);
        int[] screen = screen();
        int cx = intField("centerX"), cy = intField("centerY"), r = intField("dialDiameter") / 2;
        // Angle is in 1024 units per turn, with 0 at the right: for i = 15 it is 256, which gives
        // cos 0 and sin 1, so the point is straight below the centre because y grows downward; i =
        // 45 is straight up.
        for (int i = 0; i < 60; i++) {
            // quarter, hour and minute ticks at the rim; at 12 the hand covers the tick
            int angle = 1024 * i / 60;
            int expected = i == 45 ? 0x000000 : i % 15 == 0 ? 0x404040 : i % 5 == 0 ? 0x808080 : 0xC0C0C0;
            // Math.round is floor(x + 0.5), the same rounding Trig uses, so the computed tick
            // pixels fall on the same spots.
            assertEquals("tick " + i, expected, pixel(screen, cx + (int) Math.round(r * Math.cos(angle * Math.PI / 512)),
                                                          cy + (int) Math.round(r * Math.sin(angle * Math.PI / 512))));
        }
        // A point inside the dial and away from the ticks and the hand must show the white face.
        assertEquals(0xFFFFFF, pixel(screen, cx + r / 2, cy + r / 2));
        assertTrue(barShows(screen, "00:00.00"));
        assertTrue(lapsEmptyFrom(screen, 0));
    }

    @Test
    public void startStopResume() throws Exception 
    {
        press(Canvas.KEY_NUM5);
        Thread.sleep(300);
        press(canvas.getKeyCode(Canvas.UP));
        long stopped = elapsed();
        // The lower bound of 250 rather than 300 leaves room for timer slack; the upper bound
        // catches a clock that ran from the wrong base.
        assertTrue(stopped >= 250 && stopped < 5000);
        Thread.sleep(300);
        assertEquals(stopped, elapsed());
        assertTrue(barShows(screen(), time(stopped)));
        press(Canvas.KEY_NUM5);
        Thread.sleep(300);
        // After resuming, the time goes on from the stopped value and does not restart from zero.
        assertTrue(elapsed() >= stopped + 250);
    }

    @Test
    public void resetOnlyWhenStopped() throws Exception 
    {
        press(Canvas.KEY_NUM5);
        Thread.sleep(100);
        press(Canvas.KEY_NUM2);
        // While running, the split on 2 writes a lap row and 0 is ignored, so the state stays 2
        // and the lap column is not empty.
        press(Canvas.KEY_NUM0);
        assertEquals(2, state());
        assertFalse(lapsEmptyFrom(screen(), 0));
        press(Canvas.KEY_NUM5);
        press(canvas.getKeyCode(Canvas.DOWN));
        assertEquals(0, state());
        int[] screen = screen();
        assertTrue(barShows(screen, "00:00.00"));
        assertTrue(lapsEmptyFrom(screen, 0));
    }

    @Test
    public void splitRunsOnAndNotWhenStopped() throws Exception 
    {
        press(canvas.getKeyCode(Canvas.LEFT));
        assertEquals(2, state());
        Thread.sleep(300);
        // Returns the range of times the split could have written, checked against lap row 0
        // further on.
        long[] split = pressRunning(Canvas.KEY_NUM2);
        Thread.sleep(300);
        press(Canvas.KEY_NUM5);
        long stopped = elapsed();
        assertTrue(stopped >= split[0] + 250);
        // A split while stopped changes nothing: the state stays 1, the time is unchanged and only
        // row 0 holds a time.
        press(Canvas.KEY_NUM2);
        assertEquals(1, state());
        assertEquals(stopped, elapsed());
        int[] screen = screen();
        assertTrue(lapShows(screen, 0, split));
        assertTrue(lapsEmptyFrom(screen, 1));
    }

    @Test
    public void lapRestartsAndFromStoppedStartsAnew() throws Exception 
    {
        press(canvas.getKeyCode(Canvas.RIGHT));
        assertEquals(2, state());
        Thread.sleep(500);
        long[] lap = pressRunning(Canvas.KEY_NUM8);
        Thread.sleep(100);
        // A lap on 8 writes the time and starts counting again from zero, so 100 ms later elapsed
        // is below the written lap.
        assertTrue(elapsed() < lap[0]);
        assertTrue(lapShows(screen(), 0, lap));
        Thread.sleep(400);
        press(Canvas.KEY_NUM5);
        long stopped = elapsed();
        // From stopped, 8 starts a fresh run: the time is smaller than before and the lap column
        // is cleared.
        press(Canvas.KEY_NUM8);
        Thread.sleep(100);
        assertEquals(2, state());
        assertTrue(elapsed() < stopped);
        assertTrue(lapsEmptyFrom(screen(), 0));
    }

    @Test
    public void fullLapColumnKeepsTheLatestInOrder() throws Exception 
    {
        int rows = intField("lapImageCount");
        // The test presses rows + 2 times: rows + 1 splits and then one lap. With rows = 3,
        // entries 0 to 4 are written, and rows 0 to 2 must show entries 2, 3 and 4, the oldest at
        // the top.
        long[][] written = new long[rows + 2][];
        press(Canvas.KEY_NUM2);
        for (int i = 0; i < written.length; i++) {
            Thread.sleep(30);
            // splits fill the column, then one more split and a lap
            written[i] = pressRunning(i <= rows ? Canvas.KEY_NUM2 : Canvas.KEY_NUM8);
        }
        int[] screen = screen();
        for (int row = 0; row < rows; row++) {
            assertTrue("row " + row, lapShows(screen, row, written[row + 2]));
        }
    }

    @Test
    public void handTurnsClockwiseOnceAMinute() throws Exception 
    {
        press(Canvas.KEY_NUM5);
        // Starting and then stopping leaves the watch stopped, so the value set by reflection on
        // elapsedTime is what gets painted.
        press(Canvas.KEY_NUM5);
        // r is half the dial radius, a point along the hand but short of the ticks.
        int cx = intField("centerX"), cy = intField("centerY"), r = intField("dialDiameter") / 4;
        int[][] directions = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};
        Field elapsedTime = canvas.getClass().getDeclaredField("elapsedTime");
        elapsedTime.setAccessible(true);
        for (int quarter = 0; quarter <= 4; quarter++) {
            elapsedTime.setLong(canvas, quarter * 15000L);
            int[] screen = screen();
            for (int d = 0; d < 4; d++) {
                int colour = pixel(screen, cx + r * directions[d][0], cy + r * directions[d][1]);
                // At 0, 15, 30, 45 and 60 s the hand covers up, right, down, left and up again,
                // which is clockwise and one full turn per minute.
                if (d == quarter % 4) assertEquals("at " + quarter * 15 + " s", 0x000000, colour);
                else assertNotEquals("at " + quarter * 15 + " s", 0x000000, colour);
            }
        }
    }

    @Test
    public void helpShowsUntilDismissed() throws Exception 
    {
        display.commandAction(command("Help"), canvas);
        // The empty job waits until the command has been handled on the event thread.
        onEventThread(() -> { });
        Alert alert = (Alert) display.getCurrent();
        assertEquals("StopWatch v1.5", alert.getTitle());
        assertTrue(alert.getString().contains("5 or UP - Start/stop"));
        // After 500 ms the alert is still the current screen, so it did not go away by itself in
        // that span.
        Thread.sleep(500);
        assertSame(alert, display.getCurrent());
        display.commandAction(Alert.DISMISS_COMMAND, alert);
        onEventThread(() -> { });
        assertSame(canvas, display.getCurrent());
    }

    @Test
    public void theExitCommandEndsTheMidlet() throws Exception 
    {
        // The animator thread is taken before the exit so the test can check afterwards that it
        // ended; join gives it up to 2 s.
        Thread animator = (Thread) field("animator");
        display.commandAction(command("Exit"), canvas);
        animator.join(2000);
        assertFalse(animator.isAlive());
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }

    @Test
    public void pauseAndResumeByHost() throws Exception 
    {
        press(Canvas.KEY_NUM5);
        // While paused, elapsed must stay the same across the 300 ms sleep.
        midlet.pauseApp();
        Thread.sleep(100);
        long paused = elapsed();
        Thread.sleep(300);
        assertEquals(paused, elapsed());
        midlet.startApp();
        // the animation repaints again, about every 25 ms, and the time went on
        int paints = 0;
        // Samples elapsed every 5 ms for 300 ms and counts how often it changes; each change is
        // taken as a repaint.
        for (long last = elapsed(), end = System.currentTimeMillis() + 300; System.currentTimeMillis() < end; ) {
            Thread.sleep(5);
            if (elapsed() != last) paints++;
            last = elapsed();
        }
        assertTrue(paints >= 3);
        // The final value must be at least 300 ms past the reading taken during the pause.
        assertTrue(elapsed() >= paused + 300);
    }

    // the key goes through the host's event queue; wait until it is handled
    private static void press(int keyCode) throws Exception 
    {
        // keyPressed only queues the key; the empty job that follows completes once the key has
        // been handled.
        display.keyPressed(keyCode);
        onEventThread(() -> { });
    }

    // press a key while running; returns the range of the time it can have written
    private static long[] pressRunning(int keyCode) throws Exception 
    {
        long from = elapsed();
        // elapsed read before the press is the lower bound; now minus startTime after the press is
        // the upper bound, since the key was handled between the two readings.
        long startTime = (Long) field("startTime");
        press(keyCode);
        return new long[] {from, System.currentTimeMillis() - startTime};
    }

    private static void onEventThread(Runnable job) throws Exception 
    {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs the job after the events already queued; a 5 s wait that times out
        // fails the test.
        display.getDisplay().callSerially(() -> { job.run(); done.countDown(); });
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    // what the watch shows, painted as the host paints it
    private static int[] screen() throws Exception 
    {
        int width = canvas.getWidth(), height = canvas.getHeight();
        Image image = Image.createImage(width, height);
        // Paints on the event thread, as the host would, into an offscreen image of the same size
        // as the canvas.
        onEventThread(() -> display.paint(image.getGraphics()));
        int[] rgb = new int[width * height];
        image.getRGB(rgb, 0, width, 0, 0, width, height);
        return rgb;
    }

    private static int pixel(int[] screen, int x, int y) 
    {
        // The buffer is row-major with one int per pixel; the mask drops the alpha byte.
        return screen[y * canvas.getWidth() + x] & 0xFFFFFF;
    }

    // whether text, drawn in font on background at x, y, is what the screen shows there
    private static boolean shows(int[] screen, String text, Font font, int background, int x, int y) 
    {
        int width = font.stringWidth(text), height = font.getHeight();
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        g.setColor(background);
        g.fillRect(0, 0, width, height);
        g.setColor(0x000000);
        g.setFont(font);
        // The text is drawn in black on the same background colour so that it can match the screen
        // pixel for pixel.
        g.drawString(text, 0, 0, Graphics.LEFT | Graphics.TOP);
        int[] rgb = new int[width * height];
        image.getRGB(rgb, 0, width, 0, 0, width, height);
        for (int i = 0; i < rgb.length; i++) {
            // Any single pixel that differs is enough to return false.
            if ((rgb[i] & 0xFFFFFF) != pixel(screen, x + i % width, y + i / width)) return false;
        }
        return true;
    }

    private static boolean barShows(int[] screen, String text) throws Exception 
    {
        Font font = (Font) field("bigFont");
        // The bar is centred using bigTextWidth and sits one pixel above the bottom edge, on
        // background 0xE9E9C7.
        return shows(screen, text, font, 0xE9E9C7, (canvas.getWidth() - intField("bigTextWidth")) / 2,
                     canvas.getHeight() - font.getHeight() - 1);
    }

    // whether the lap row shows a time within range
    private static boolean lapShows(int[] screen, int row, long[] range) throws Exception 
    {
        Font font = (Font) field("smallFont");
        int x = canvas.getWidth() - intField("lapTextWidth") - 1, y = row * intField("lapRowHeight") + 1;
        // Tries every hundredth of a second in the range: for {1234, 1267} it tries 123 to 126,
        // drawn as 00:01.23 to 00:01.26.
        for (long t = range[0] / 10; t <= range[1] / 10; t++) {
            if (shows(screen, time(t * 10), font, 0xC8D5EB, x, y)) return true;
        }
        return false;
    }

    private static boolean lapsEmptyFrom(int[] screen, int row) throws Exception 
    {
        // Goes from the top of the given row down to just above the bar, across the lap column
        // plus one pixel of margin; every pixel must be the lap background.
        for (int y = row * intField("lapRowHeight"); y < canvas.getHeight() - ((Font) field("bigFont")).getHeight() - 2; y++) {
            for (int x = canvas.getWidth() - intField("lapTextWidth") - 2; x < canvas.getWidth(); x++) {
                if (pixel(screen, x, y) != 0xC8D5EB) return false;
            }
        }
        return true;
    }

    private static String time(long millis) 
    {
        // For 83450 ms this gives 01:23.45; the minutes field wraps after 60.
        return String.format("%02d:%02d.%02d", millis / 60000 % 60, millis / 1000 % 60, millis / 10 % 100);
    }

    private static Command command(String label) 
    {
        // Looks only at the commands of the current displayable and returns null when no label
        // matches.
        for (Object ui : display.getCurrentUI().getCommandsUI()) {
            if (((CommandUI) ui).getCommand().getLabel().equals(label)) return ((CommandUI) ui).getCommand();
        }
        return null;
    }

    private static Object field(String name) throws Exception 
    {
        // getDeclaredField finds only fields declared in the canvas's own class, not in its
        // superclasses.
        Field field = canvas.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(canvas);
    }

    private static int intField(String name) throws Exception 
    {
        return (Integer) field(name);
    }

    private static int state() throws Exception 
    {
        return intField("state");
    }

    private static long elapsed() throws Exception 
    {
        return (Long) field("elapsedTime");
    }
}
