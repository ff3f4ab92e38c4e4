import com.hellomoto.fullscreen.FullCn;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class RUPMIDlet extends MIDlet {
	private b screen;
	public static boolean initialized = false;

	public RUPMIDlet() {
		screen = new b(this);
		Display.getDisplay(this).setCurrent(screen);
		((FullCn) screen).setFullScreenMode(true);
		screen.a();
		// Set only after the constructor's screen setup completes.
		initialized = true;
	}

	public void startApp() {
        // 恢复游戏
		if (b.w == 6) {
			if (b.x != 4) {
				b.c();
			}
		} else {
			b.a_2.start();
		}
	}

	// 暂停游戏
    public void pauseApp() {
		b.b();
	}

	public void destroyApp(boolean flag) {
	}
	
	public void endApp() {
		System.gc();
		// notifyDestroyed does not call destroyApp, so it must be called first here.
		destroyApp(false);
		notifyDestroyed();
	}
}
