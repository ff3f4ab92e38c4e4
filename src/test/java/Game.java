import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs RUPMIDlet in MicroEmulator's Headless runner, in this JVM, and reaches the game's classes
 * through the MIDlet's class loader. The game thread is stopped so that tests tick by hand.
 */
public class Game {
	static Object midlet;
	static ClassLoader loader;
	static Canvas canvas;

	/** Starts the MIDlet (again when restart is set), with its record stores in home. */
	static synchronized void start(boolean restart) throws Exception {
		if (midlet != null && !restart) {
			return;
		}
		if (midlet != null) {
			call(midlet, "pauseApp");
		}
		System.setProperty("user.home", System.getProperty("java.io.tmpdir") + "/rugby-test");
		Headless.main(new String[] {"--rms", "file", "RUPMIDlet"});
		midlet = MIDletBridge.getCurrentMIDlet();
		loader = midlet.getClass().getClassLoader();
		canvas = (Canvas) get("RugbyCanvas", "instance");
		run("RugbyCanvas", "pause");
		Thread.sleep(200);
	}

	static Class<?> cls(String name) throws Exception {
		return Class.forName(name, true, loader);
	}

	static Field field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** A static field of the named class, or the field of obj when it is given. */
	static Object get(String cls, String name) throws Exception {
		return field(cls(cls), name).get(null);
	}

	static Object get(Object obj, String name) throws Exception {
		return field(obj.getClass(), name).get(obj);
	}

	static int i(Object obj, String name) throws Exception {
		return ((Integer) get(obj, name)).intValue();
	}

	static int i(String cls, String name) throws Exception {
		return ((Integer) get(cls, name)).intValue();
	}

	static boolean b(Object obj, String name) throws Exception {
		return ((Boolean) get(obj, name)).booleanValue();
	}

	static void set(String cls, String name, Object value) throws Exception {
		field(cls(cls), name).set(null, value);
	}

	static void set(Object obj, String name, Object value) throws Exception {
		field(obj.getClass(), name).set(obj, value);
	}

	/** Calls a static method of the named class. */
	static Object run(String cls, String name, Object... args) throws Exception {
		return invoke(cls(cls), null, name, args);
	}

	static Object call(Object obj, String name, Object... args) throws Exception {
		return invoke(obj.getClass(), obj, name, args);
	}

	static Object invoke(Class<?> start, Object obj, String name, Object... args) throws Exception {
		for (Class<?> c = start; c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					return m.invoke(obj, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	static Object home() throws Exception {
		return get("RugbyCanvas", "homeTeam");
	}

	static Object away() throws Exception {
		return get("RugbyCanvas", "awayTeam");
	}

	static Object unit(Object team, int index) throws Exception {
		return ((Object[]) get(team, "units"))[index];
	}

	static Object selected(Object team) throws Exception {
		return unit(team, i(team, "selected"));
	}

	static void tick(int n) throws Exception {
		for (int k = 0; k < n; k++) {
			synchronized (canvas) {
				call(canvas, "tick");
			}
		}
	}

	/** Presses a key (a key code, or a game action when action is set) for one tick. */
	static void press(int key, boolean action) throws Exception {
		int code = action ? canvas.getKeyCode(key) : key;
		call(canvas, "keyPressed", code);
		tick(1);
		call(canvas, "keyReleased", code);
		tick(1);
	}

	static int mode() throws Exception {
		return i("Formation", "mode");
	}

	static void mode(int m) throws Exception {
		set("Formation", "mode", m);
	}
}
