/*
 * Starts the MIDlet in the headless host and checks that the splashes lead to the menu, with the
 * canvas current and the music player started.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

import org.junit.Test;

public class GameStartTest {

    @Test
    public void startsThroughTheSplashesToTheMenuWithTheMusicPlaying() throws Exception {
        HeadlessGame game = HeadlessGame.startToMenu();
        assertSame(game.canvas, Display.getDisplay(game.midlet).getCurrent());
        assertEquals(Player.STARTED, ((Player) game.get("music")).getState());
    }
}
