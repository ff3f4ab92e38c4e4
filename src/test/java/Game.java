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
		java.io.File home = new java.io.File(System.getProperty("java.io.tmpdir"), "rugby-test");
		if (midlet == null) {
			// a first start begins with no saved data
			new ProcessBuilder("rm", "-rf", home.getPath()).start().waitFor();
		}
		System.setProperty("user.home", home.getPath());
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

	// under the canvas's lock, as the game thread and paint run
	static Object invoke(Class<?> start, Object obj, String name, Object... args) throws Exception {
		synchronized (canvas != null ? canvas : Game.class) {
			return find(start, obj, name, args);
		}
	}

	static Object find(Class<?> start, Object obj, String name, Object... args) throws Exception {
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

	static void key(int key, boolean action, boolean down) throws Exception {
		call(canvas, down ? "keyPressed" : "keyReleased", action ? canvas.getKeyCode(key) : key);
	}

	/** Ticks until Formation.mode is m, at most limit ticks; false when it never was. */
	static boolean until(int m, int limit) throws Exception {
		for (int k = 0; k < limit && mode() != m; k++) {
			tick(1);
		}
		return mode() == m;
	}

	/** Starts a match with a fixed random sequence and ticks through the walk-on. */
	static void kickOff(long seed) throws Exception {
		start(false);
		set("Formation", "random", new java.util.Random(seed));
		run("RugbyCanvas", "startMatch");
		if (!until(1, 2000)) {
			throw new AssertionError("no kick-off");
		}
	}

	/**
	 * Open play (mode 12) with the home team in possession when home is set, else the away team;
	 * the carrier stands at width w and length l, all units of the other team far away.
	 */
	static Object openPlay(boolean home, int w, int l) throws Exception {
		kickOff(1);
		if (!home) {
			call(away(), "reset", 0);
			call(home(), "reset", 1);
		}
		call(home(), "toggleSide");
		call(away(), "toggleSide");
		Object att = home ? home() : away(), def = home ? away() : home();
		for (int k = 0; k < 22; k++) {
			set(unit(def, k), "posX", home ? 200 : 11800);
		}
		Object c = selected(att);
		set(c, "hasBall", true);
		place(c, w, l);
		set("Formation", "cursorX", w);
		set("Formation", "cursorY", l);
		set("Formation", "typeIndex", get(c, "frame"));
		mode(12);
		return c;
	}

	static void place(Object unit, int w, int l) throws Exception {
		set(unit, "posY", w);
		set(unit, "posX", l);
	}
}
