import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs MainMidlet in MicroEmulator's headless host inside the test JVM and plays it through the
 * canvas's keyPressed and keyReleased, as the host calls them on a key.
 */
final class HeadlessGame {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, CONFIRM = -6, BACK = -7, BOMB = 35;
    static final long WAIT = 60000;

    private static GameCanvas previous;

    final GameCanvas canvas;
    final MIDlet midlet;

    private HeadlessGame(GameCanvas canvas, MIDlet midlet) {
        this.canvas = canvas;
        this.midlet = midlet;
    }

    /** Starts a new MainMidlet (ending the previous game's loop) and waits for its menu. */
    static HeadlessGame startToMenu() throws Exception {
        if (previous != null) {
            set(previous, "running", false);
        }
        Thread host = new Thread(() -> Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "MainMidlet"}));
        host.setDaemon(true);
        host.start();
        long end = System.currentTimeMillis() + WAIT;
        while (System.currentTimeMillis() < end) {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            Displayable current = midlet == null ? null : Display.getDisplay(midlet).getCurrent();
            if (current instanceof GameCanvas && current != previous) {
                previous = (GameCanvas) current;
                HeadlessGame game = new HeadlessGame(previous, midlet);
                game.waitFor("the menu", () -> game.state() == 1);
                return game;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the host showed no GameCanvas");
    }

    /** Holds the key about as long as a player's press, since the game polls the flags. */
    void press(int keyCode) throws InterruptedException {
        canvas.keyPressed(keyCode);
        Thread.sleep(300);
        canvas.keyReleased(keyCode);
        Thread.sleep(100);
    }

    int state() {
        return ((Number) get("state")).intValue();
    }

    Object get(String field) {
        try {
            return field(field).get(canvas);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    void set(String field, Object value) {
        set(canvas, field, value);
    }

    void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    private static void set(GameCanvas canvas, String field, Object value) {
        try {
            field(field).set(canvas, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(String name) {
        try {
            Field field = GameCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }
}
