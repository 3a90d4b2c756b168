import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;

/**
 * Starts MainMidlet in MicroEmulator's headless phone inside the test JVM (the system class
 * loader, so the game's static fields are the test's), presses keys through the canvas and lets
 * frames run.
 */
public final class Phone {

    /**
     * The key codes the canvas receives for the navigation and soft keys.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private static boolean started;

    /** The game loop of the MIDlet that start or restart last saw. */
    private static Thread loop;

    /** The addresses that the MIDlet handed to the phone (platformRequest), oldest first. */
    public static final List<String> requests = new CopyOnWriteArrayList<>();

    static {
        // The headless phone opens nothing: it only reports the address as a message.
        String prefix = "following URL: ";
        Message.addListener((level, title, text, e) -> {
            if (text != null && text.contains(prefix)) {
                requests.add(text.substring(text.indexOf(prefix) + prefix.length()));
            }
        });
    }

    /** Starts the MIDlet once per JVM and waits until its canvas runs. */
    public static synchronized void start() {
        if (!started) {
            started = true;
            // This runs once per JVM. The system class loader shares the game's statics with the
            // test, the records live only in memory, and the screen is 208 by 208.
            Headless.main(new String[] {"--usesystemclassloader", "--quiet", "--rms", "memory", "--resizableDevice", "208", "208",
                    "MainMidlet", "--propertiesjad", "src/main/jad/Rally.jad"});
        }
        waitFor("the canvas", () -> MainMidlet.gameCanvas != null && MainMidlet.gameCanvas.gameThread != null, 20000);
        // Kept so that restart can wait for this thread to end.
        loop = MainMidlet.gameCanvas.gameThread;
    }

    /**
     * Ends the running MIDlet and starts a new one on the same record store, as a phone would. The
     * game loop lets go of gameThread before it ends the MIDlet; on its thread the emulator then
     * calls destroyApp (which sets exitRequested) and starts its launcher, which becomes the MIDlet
     * that every paint draws, and paints its list. The new MIDlet starts after all that, or its
     * canvas is never painted, or painted on the launcher's thread too.
     */
    public static void restart() {
        RaceCanvas old = MainMidlet.gameCanvas;
        old.requestExit();
        waitFor("the old MIDlet to end", () -> !loop.isAlive(), 10000);
        Display launcher = Display.getDisplay(((Common) MIDletBridge.getMicroEmulator()).getLauncher());
        waitFor("the launcher", () -> launcher.getCurrent() != null, 5000);
        // the list's paint is queued after it became current: two turns of its queue pass it
        serially(launcher, () -> { });
        serially(launcher, () -> { });
        // exitRequested is static and destroyApp leaves it true. It is cleared here so the new
        // MIDlet's loop does not end at once.
        RaceCanvas.exitRequested = false;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitFor("a new canvas", () -> MainMidlet.gameCanvas != old && MainMidlet.gameCanvas.gameThread != null, 20000);
        loop = MainMidlet.gameCanvas.gameThread;
    }

    /**
     * Presses and releases a key between two paints, as the phone's keypad does, and returns once
     * a paint has read it (every paint ends by clearing the key flags).
     */
    public static void tap(int keyCode) {
        Display display = Display.getDisplay(RaceCanvas.midlet);
        AtomicBoolean pressed = new AtomicBoolean();
        // The press runs on the event thread, between paints.
        display.callSerially(() -> {
            MainMidlet.gameCanvas.keyPressed(keyCode);
            pressed.set(true);
        });
        // keyFlags at 0 means a paint has read and cleared the press; the release is sent only
        // after that.
        waitFor("the key pressed", () -> pressed.get() && FixedMath.keyFlags == 0, 5000);
        display.callSerially(() -> MainMidlet.gameCanvas.keyReleased(keyCode));
    }

    /**
     * Waits until the game loop has run n more frames. Each paint gets a new Graphics, which the
     * canvas keeps, and the loop updates only after a paint has set frameReady. (frameReady is
     * false only for the few milliseconds between an update and its paint, too short to poll.)
     */
    public static void frames(int n) {
        for (int i = 0; i < n; i++) {
            // A frame counts once the canvas holds a new Graphics and frameReady is set.
            Graphics before = MainMidlet.gameCanvas.graphics;
            waitFor("a frame", () -> MainMidlet.gameCanvas.graphics != before && RaceCanvas.frameReady, 5000);
        }
    }

    /**
     * Waits until c holds between two paints. A paint that changes screen sets the new screen's
     * fields one by one, and a key pressed before it ends would land on the new screen's first
     * paint, which drops it.
     */
    public static void waitBetweenPaints(String what, Condition c, long millis) {
        long end = System.currentTimeMillis() + millis;
        // An array, so the lambda can set it.
        boolean[] holds = {false};
        while (!holds[0]) {
            // All the tries share one deadline.
            waitFor(what, c, end - System.currentTimeMillis());
            // The check is repeated on the event thread, where no paint is half done; if c no
            // longer holds, it waits again.
            serially(() -> holds[0] = c.holds());
        }
    }

    /** Waits for the game's message over the screen, closes it with the left soft key and returns its text. */
    public static String dismiss() {
        GameScreen screen = RaceCanvas.screen;
        // The message is fully shown: no transition, no fade, and slid to its target.
        waitFor("the message", () -> screen.transitionState < 0 && !screen.fadingOut && screen.fadeOffset >= screen.transitionTarget, 5000);
        String text = screen.message;
        tap(LEFT_SOFT);
        waitFor("the message to close", () -> screen.transitionState >= 0, 5000);
        return text;
    }

    /** Runs r on the phone's event thread, between two paints, waits for it and throws what it throws. */
    public static void serially(Runnable r) {
        serially(Display.getDisplay(RaceCanvas.midlet), r);
    }

    private static void serially(Display display, Runnable r) {
        Throwable[] failure = {null};
        // The latch and the array carry the result out of the event thread.
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        display.callSerially(() -> {
            try {
                r.run();
            } catch (Throwable t) {
                failure[0] = t;
            }
            done.countDown();
        });
        try {
            // A blocked event thread fails the test after 10 s instead of hanging it.
            if (!done.await(10, java.util.concurrent.TimeUnit.SECONDS)) {
                throw new AssertionError("timed out waiting for the event thread");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // Errors, assertion failures among them, are rethrown unchanged; anything else is wrapped.
        if (failure[0] instanceof Error) {
            throw (Error) failure[0];
        } else if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
    }

    /**
     * Presses and releases a key on the phone's keypad: through its event queue to whatever screen
     * is current, then waits until the screen has handled it and painted.
     */
    public static void key(int keyCode) {
        // This goes through the emulator's display, not the canvas, so the key reaches whatever
        // Displayable is current.
        DisplayAccess display = MIDletBridge.getMIDletAccess(RaceCanvas.midlet).getDisplayAccess();
        display.keyPressed(keyCode);
        display.keyReleased(keyCode);
        settle();
    }

    /** Waits until the phone's event queue has run what is in it and the current canvas has painted. */
    public static void settle() {
        // This first turn runs the key events already queued.
        serially(() -> { });
        if (current() instanceof Canvas) {
            // the queue runs in order: the paint asked for first, then what follows it
            ((Canvas) current()).repaint();
            serially(() -> { });
        }
    }

    /** Gives the phone's screen a new size, as the emulator's window does with a resizable device. */
    public static void resize(int width, int height) {
        ((DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, width, height));
        MIDletBridge.getMIDletAccess(RaceCanvas.midlet).getDisplayAccess().sizeChanged();
        settle();
    }

    public static Displayable current() {
        return Display.getDisplay(RaceCanvas.midlet).getCurrent();
    }

    public interface Condition {
        boolean holds();
    }

    public static void waitFor(String what, Condition c, long millis) {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked before the deadline, so a budget already used up still gets one
        // check.
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                // The condition is polled every 5 ms.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
