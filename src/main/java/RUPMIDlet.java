/*
 * Wires the MIDlet lifecycle to RugbyCanvas: the constructor builds and shows the full-screen
 * canvas, startApp starts or resumes its game thread, and pauseApp pauses it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class RUPMIDlet extends MIDlet {
	private RugbyCanvas screen;
	public static boolean initialized = false;

	public RUPMIDlet() {
		screen = new RugbyCanvas(this);
		Display.getDisplay(this).setCurrent(screen);
		screen.setFullScreenMode(true);
		screen.init();
		initialized = true;
	}

	public void startApp() {
        // 恢复游戏
		if (RugbyCanvas.state == 6) {
			// With subState 4 the game stays paused instead of resuming.
			if (RugbyCanvas.subState != 4) {
				RugbyCanvas.resume();
			}
		} else {
			RugbyCanvas.gameThread.start();
		}
	}

	// 暂停游戏
    public void pauseApp() {
		RugbyCanvas.pause();
	}

	public void destroyApp(boolean flag) {
	}
	
	public void endApp() {
		System.gc();
		destroyApp(false);
		// Tells the platform the MIDlet has ended; destroyApp is called directly first because
		// notifyDestroyed does not invoke it.
		notifyDestroyed();
	}
}
