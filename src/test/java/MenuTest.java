/*
 * Starts each test at the menu and checks where its options lead. Without a paused game the
 * options wrap between 1 and 5, and the tests reach them by moving down from 1: once for help
 * (state 9), twice for about (state 8), three times for the music toggle and four times for exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {

    private HeadlessGame game;

    /**
     * Runs before each test, so every test starts from a fresh MIDlet showing the menu.
     */
    @Before
    public void startToMenu() throws Exception {
        game = HeadlessGame.startToMenu();
    }

    @Test
    public void withoutAPausedGameTheOptionsWrapFromOneToFiveAndBack() throws Exception {
        game.press(HeadlessGame.LEFT); // 1 -> 5
        game.press(HeadlessGame.RIGHT); // 5 -> 1
        game.press(HeadlessGame.SELECT);
        game.waitFor("ability selection", () -> game.state() == 10);
    }

    @Test
    public void helpReturnsToTheMenuOnlyOnASoftKey() throws Exception {
        game.press(HeadlessGame.DOWN);
        game.press(HeadlessGame.SELECT);
        game.waitFor("help", () -> game.state() == 9);
        // SELECT and UP inside help must leave it in state 9; only BACK returns to the menu.
        game.press(HeadlessGame.SELECT);
        game.press(HeadlessGame.UP);
        Thread.sleep(500);
        assertEquals(9, game.state());
        game.press(HeadlessGame.BACK);
        game.waitFor("the menu", () -> game.state() == 1);
    }

    @Test
    public void aboutReturnsToTheMenuOnAnyKey() throws Exception {
        game.press(HeadlessGame.DOWN);
        game.press(HeadlessGame.DOWN);
        // CONFIRM opens about just as SELECT would, and LEFT, which is not a soft key, takes it
        // back.
        game.press(HeadlessGame.CONFIRM);
        game.waitFor("about", () -> game.state() == 8);
        game.press(HeadlessGame.LEFT);
        game.waitFor("the menu", () -> game.state() == 1);
    }

    @Test
    public void musicOptionStopsAndRestartsTheMusicAndShowingTheCanvasKeepsItMuted() throws Exception {
        Player music = (Player) game.get("music");
        for (int i = 0; i < 3; i++) {
            game.press(HeadlessGame.DOWN);
        }
        game.press(HeadlessGame.SELECT);
        game.waitFor("the music to stop", () -> music.getState() != Player.STARTED);
        assertTrue((Boolean) game.get("musicMuted"));
        Display display = Display.getDisplay(game.midlet);
        // Hiding and then showing the canvas while muted must leave the music stopped and the menu
        // in place.
        display.setCurrent(new Form("other"));
        display.setCurrent(game.canvas);
        Thread.sleep(500);
        assertFalse(music.getState() == Player.STARTED);
        assertEquals(1, game.state());
        // A second SELECT on the same option unmutes it and restarts the music.
        game.press(HeadlessGame.SELECT);
        game.waitFor("the music to start", () -> music.getState() == Player.STARTED);
    }

    @Test
    public void exitStopsTheMusicAndTheLoopAndDestroysTheMidlet() throws Exception {
        Player music = (Player) game.get("music");
        for (int i = 0; i < 4; i++) {
            game.press(HeadlessGame.DOWN);
        }
        // Exit clears running, stops the music and takes the MIDlet down, so the host stops
        // reporting this MIDlet as current.
        game.press(HeadlessGame.CONFIRM);
        game.waitFor("the host to take the MIDlet down", () -> MIDletBridge.getCurrentMIDlet() != game.midlet);
        assertFalse((Boolean) game.get("running"));
        assertTrue(music.getState() != Player.STARTED);
    }
}
