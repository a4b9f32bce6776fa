package unnamed;

import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Test helper: boots basic.BeginMidlet headless in MicroEmulator, in the test's JVM, and drives it by keys. */
public class Game {

	public interface Condition {
		boolean holds() throws Exception;
	}

	/** Starts the MIDlet as the emulator does (one boot per JVM; surefire forks a JVM per test class). */
	public static void boot() throws Exception {
		Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320", "basic.BeginMidlet" });
	}

	/** Boots, answers the music prompt and waits for the title menu. */
	public static void bootToMenu() throws Exception {
		boot();
		waitFor("the music prompt", new Condition() {
			public boolean holds() throws Exception {
				return front() instanceof SplashScreen && get(SplashScreen.class, "state").equals(new Byte((byte) 3));
			}
		});
		press(-7);
		waitFor("the title menu", new Condition() {
			public boolean holds() throws Exception {
				return front() instanceof MenuScreen;
			}
		});
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** A key pressed and released, as a player would, with a few frames between. */
	public static void press(int keyCode) throws InterruptedException {
		display().keyPressed(keyCode);
		Thread.sleep(250);
		display().keyReleased(keyCode);
		Thread.sleep(250);
	}

	/** The scene in front (GameCanvas updates it alone). */
	public static Scene front() throws Exception {
		java.util.Vector elements = (java.util.Vector) get(GameCanvas.class, "elements");
		return elements == null || elements.isEmpty() ? null : (Scene) elements.elementAt(0);
	}

	/** A static field, private or not. */
	public static Object get(Class owner, String name) throws Exception {
		return get(owner, null, name);
	}

	/** A field of an object, private or not. */
	public static Object get(Class owner, Object target, String name) throws Exception {
		Field f = owner.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(target);
	}

	public static void waitFor(String what, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(50);
		}
	}
}
