/*
 * Builds one GameCanvas in the constructor and shows it on the device display whenever startApp
 * runs, while pausing does nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMidlet extends MIDlet {

	private GameCanvas canvas;

	public MainMidlet() {
		Display.getDisplay(this);
		canvas = new GameCanvas(this);
	}

	public void pauseApp() {
	}

	public void startApp() throws MIDletStateChangeException {
		Display display = Display.getDisplay(this);
		display.setCurrent(canvas);
	}

	public void destroyApp(boolean unconditional) {
		// The unconditional flag is ignored, so exit is always reported.
		notifyDestroyed();
	}
}
