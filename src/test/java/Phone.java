import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts MainMidlet in MicroEmulator's headless phone inside the test JVM (the system class
 * loader, so the game's static fields are the test's), presses keys through the canvas and lets
 * frames run.
 */
public final class Phone {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private static boolean started;

    /** Starts the MIDlet once per JVM and waits until its canvas runs. */
    public static synchronized void start() {
        if (!started) {
            started = true;
            Headless.main(new String[] {"--usesystemclassloader", "--quiet", "--rms", "memory", "--resizableDevice", "208", "208",
                    "MainMidlet", "--propertiesjad", "src/main/jad/Rally.jad"});
        }
        waitFor("the canvas", () -> MainMidlet.gameCanvas != null && MainMidlet.gameCanvas.gameThread != null, 20000);
    }

    /** Ends the running MIDlet and starts a new one on the same record store, as a phone would. */
    public static void restart() {
        RaceCanvas old = MainMidlet.gameCanvas;
        old.requestExit();
        waitFor("the old MIDlet to end", () -> old.gameThread == null, 10000);
        RaceCanvas.exitRequested = false;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitFor("a new canvas", () -> MainMidlet.gameCanvas != old && MainMidlet.gameCanvas.gameThread != null, 20000);
    }

    public static void press(int keyCode) {
        MainMidlet.gameCanvas.keyPressed(keyCode);
        frames(2);
        MainMidlet.gameCanvas.keyReleased(keyCode);
    }

    /**
     * Presses and releases a key between two paints, as the phone's keypad does, and returns once
     * a paint has read it (every paint ends by clearing the key flags).
     */
    public static void tap(int keyCode) {
        Display display = Display.getDisplay(RaceCanvas.midlet);
        AtomicBoolean pressed = new AtomicBoolean();
        display.callSerially(() -> {
            MainMidlet.gameCanvas.keyPressed(keyCode);
            pressed.set(true);
        });
        waitFor("the key pressed", () -> pressed.get() && FixedMath.keyFlags == 0, 5000);
        display.callSerially(() -> MainMidlet.gameCanvas.keyReleased(keyCode));
    }

    /** Waits until the game loop has run n more frames. */
    public static void frames(int n) {
        for (int i = 0; i < n; i++) {
            int[] seen = {0};
            waitFor("a frame", () -> {
                if (RaceCanvas.frameReady) {
                    seen[0]++;
                }
                return seen[0] > 0 && !RaceCanvas.frameReady;
            }, 5000);
        }
    }

    /** Runs r on the phone's event thread, between two paints, waits for it and throws what it throws. */
    public static void serially(Runnable r) {
        Throwable[] failure = {null};
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        Display.getDisplay(RaceCanvas.midlet).callSerially(() -> {
            try {
                r.run();
            } catch (Throwable t) {
                failure[0] = t;
            }
            done.countDown();
        });
        try {
            if (!done.await(10, java.util.concurrent.TimeUnit.SECONDS)) {
                throw new AssertionError("timed out waiting for the event thread");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        if (failure[0] instanceof Error) {
            throw (Error) failure[0];
        } else if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
    }

    public static Displayable current() {
        return Display.getDisplay(RaceCanvas.midlet).getCurrent();
    }

    public interface Condition {
        boolean holds();
    }

    public static void waitFor(String what, Condition c, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
