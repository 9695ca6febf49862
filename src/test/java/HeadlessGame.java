import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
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
    /** The colour of the placeholder title.png, which the menu's loop draws on every pass. */
    static final int TITLE = 0x402060;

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
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Thread host = new Thread(() -> Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "MainMidlet"}));
        host.setDaemon(true);
        host.start();
        long end = System.currentTimeMillis() + WAIT;
        while (System.currentTimeMillis() < end) {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet instanceof MainMidlet && midlet != before) {
                Displayable current = Display.getDisplay(midlet).getCurrent();
                if (current instanceof GameCanvas) {
                    previous = (GameCanvas) current;
                    HeadlessGame game = new HeadlessGame(previous, midlet);
                    game.waitForMenu();
                    return game;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the host showed no new GameCanvas");
    }

    /** Starts a new game from the menu with the first or second hero and waits for play. */
    static HeadlessGame startPlaying(boolean secondHero) throws Exception {
        HeadlessGame game = startToMenu();
        game.press(SELECT);
        game.waitForAbilitySelection();
        if (secondHero) {
            game.press(RIGHT);
        }
        game.press(SELECT);
        game.waitFor("play", () -> game.state() == 3 && game.hero() != null && game.hero().active);
        return game;
    }

    /**
     * Waits for the menu's loop, which runs after the menu has cleared the keys of the screen
     * before, so that a press is not lost.
     */
    void waitForMenu() throws InterruptedException {
        waitFor("the menu", () -> state() == 1 && pixel(5, 60) == TITLE);
    }

    /** Waits for the selection loop, which runs after the keys were cleared: its preview fires. */
    void waitForAbilitySelection() throws InterruptedException {
        waitFor("ability selection", () -> state() == 10 && (anyActive("playerBullets", 5) || anyActive("playerBullets", 2)));
    }

    boolean anyActive(String pool, int kind) {
        for (Sprite sprite : sprites(pool)) {
            if (sprite.active && sprite.type == kind) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stops play after the frame in progress: with paused set, the one-frame state 5 step proves
     * that run() has begun a new pass, and the passes after it update nothing.
     */
    void freeze() throws InterruptedException {
        set("paused", true);
        set("state", (byte) 5);
        waitFor("a paused pass", () -> state() == 3);
    }

    void unfreeze() {
        set("paused", false);
    }

    /** Lets play run for at least the given number of frames, then freezes it again. */
    void frames(int count) throws InterruptedException {
        int end = tick() + count;
        unfreeze();
        waitFor(count + " frames", () -> tick() >= end);
        freeze();
    }

    /** With play frozen: no enemy, no enemy shot, and no more rows of the map to spawn from. */
    void clearField() {
        ((TileMap) get("map")).nextSpawnRow = -1;
        for (Sprite sprite : sprites("enemies")) {
            sprite.active = false;
        }
        for (Sprite sprite : sprites("enemyBullets")) {
            sprite.active = false;
        }
    }

    /** With play frozen, puts an enemy of the given kind, 24 pixels square, in the first slot. */
    Sprite placeEnemy(int kind, int x, int y, int timer, int health) {
        Sprite enemy = sprites("enemies")[0];
        enemy.reset(kind, x, y, 24, 24, timer);
        enemy.extra = (short) health;
        return enemy;
    }

    /**
     * A type 3 enemy past its descent, swaying at (130, 60) pixels: out of the shots of a hero
     * that has not moved from where it comes in.
     */
    Sprite placeEnemyOnTheRight(int health) {
        return placeEnemy(3, 13000, 6000, 15, health);
    }

    Hero hero() {
        return (Hero) get("hero");
    }

    Sprite[] sprites(String pool) {
        return (Sprite[]) get(pool);
    }

    int tick() {
        return (Integer) get("tick");
    }

    /** The colour of one pixel of the frame the game composed. */
    int pixel(int x, int y) {
        int[] rgb = new int[1];
        ((Image) get("backBuffer")).getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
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
