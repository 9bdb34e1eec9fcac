import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs FarmCity208 once per test JVM in MicroEmulator's headless host, presses its keys and waits for its states. */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_RIGHT = -7;

    static FarmCity208 midlet;
    static ScarabCanvas canvas;

    interface Condition {
        boolean holds();
    }

    /**
     * Starts the emulator only once per JVM; every later call returns the same canvas.
     */
    static synchronized ScarabCanvas start() {
        if (canvas == null) {
            // The system class loader lets the test cast the running MIDlet and canvas to its own
            // classes.
            Headless.main(new String[] {"--usesystemclassloader", "FarmCity208"});
            midlet = (FarmCity208) MIDletBridge.getCurrentMIDlet();
            waitFor("the canvas", () -> Display.getDisplay(midlet).getCurrent() != null);
            canvas = (ScarabCanvas) Display.getDisplay(midlet).getCurrent();
        }
        return canvas;
    }

    /** Presses and releases a key as the phone does, then waits until the game has taken it */
    static void press(int key) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        final boolean[] delivered = {false};
        // both on the host's event thread, so that the game reads the key once it is up again;
        // its events queue behind, and the mark behind them
        display.getDisplay().callSerially(() -> {
            display.keyPressed(key);
            display.keyReleased(key);
            display.getDisplay().callSerially(() -> delivered[0] = true);
        });
        waitFor("key " + key + " delivered", () -> delivered[0]);
        // The game loop clears its pending key to 0 once it has read it.
        waitFor("key " + key + " taken", () -> canvas.getPendingKey() == 0);
    }

    /** Fire is read only once a screen's message has arrived: press it until the game moves on */
    static void fireUntil(String what, Condition condition) {
        // Presses come one second apart, with one minute allowed in all.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out pressing fire for " + what + " (state " + canvas.getState() + ")");
            }
            press(FIRE);
            long next = System.currentTimeMillis() + 1000;
            while (!condition.holds() && System.currentTimeMillis() < next) {
                sleep();
            }
        }
    }

    /** Moves the menu cursor down to an item and selects it */
    static void choose(int item) {
        // Only DOWN is used, relying on the menu wrap and on disabled items being skipped; more
        // than ten presses means the item cannot be reached.
        for (int i = 0; canvas.menuCursor != item; i++) {
            if (i > 10) {
                throw new AssertionError("menu item " + item + " cannot be reached");
            }
            press(DOWN);
        }
        press(FIRE);
    }

    static void waitFor(String what, Condition condition) {
        // Polls every 10 ms for up to one minute before failing with the current state.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what
                        + (canvas == null ? "" : " (state " + canvas.getState() + ")"));
            }
            sleep();
        }
    }

    static void waitForState(int state) {
        waitFor("state " + state, () -> canvas.getState() == state);
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            // An interrupt during a wait fails the test instead of being ignored.
            throw new AssertionError(e);
        }
    }
}
