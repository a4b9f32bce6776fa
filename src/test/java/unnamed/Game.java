package unnamed;

import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Test helper: boots basic.BeginMidlet headless in MicroEmulator, in the test's JVM, and drives it by keys. */
public class Game {

	/**
	 * Polled by waitFor. It may throw, since most checks read fields by reflection.
	 */
	public interface Condition {
		boolean holds() throws Exception;
	}

	/** Starts the MIDlet as the emulator does (one boot per JVM; surefire forks a JVM per test class). */
	public static void boot() throws Exception {
		// The system class loader makes the MIDlet's classes the ones the test reads statics from;
		// the screen is 240 by 320.
		Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320", "basic.BeginMidlet" });
	}

	/** Boots, answers the music prompt and waits for the title menu. */
	public static void bootToMenu() throws Exception {
		boot();
		waitFor("the music prompt", new Condition() {
			public boolean holds() throws Exception {
				// state is a Byte field, so it is compared by boxed value.
				return front() instanceof SplashScreen && get(SplashScreen.class, "state").equals(new Byte((byte) 3));
			}
		});
		// Right soft answers the music prompt.
		press(-7);
		waitFor("the title menu", new Condition() {
			public boolean holds() throws Exception {
				return front() instanceof MenuScreen;
			}
		});
	}

	/** Boots, starts a new game in the first save slot (fire through title, menu entry 0, slot), waits for the town and
	 * plays through the opening scene: the hero stands at the town square (tile 9,12) with the keys. */
	public static void newGame() throws Exception {
		bootToMenu();
		// Up to 20 fire presses through title, menu entry and slot; the loop stops once the map
		// scene is in front.
		for (int i = 0; i < 20 && !(front() instanceof BattleScene); i++) {
			press(-5);
		}
		waitFor("the town", new Condition() {
			public boolean holds() throws Exception {
				return front() instanceof BattleScene && front().phase == 1 && "村庄".equals(BattleScene.mapTitle);
			}
		});
		playOpening();
	}

	/** Plays through the opening scene of a new game (in the town) until the hero has the keys. */
	public static void playOpening() throws Exception {
		// the opening scene (/npc/opening.s, run by town.s): 0 through its texts, fire through its boxes, down for its key lesson,
		// until every map script has returned and the hero has the keys
		long end = System.currentTimeMillis() + 90000;
		// Every condition must hold at once: no caller on the script stack, player control, mode
		// 1, no dialog, no key lesson, no designation. 90 s is allowed, since the scene is long.
		while (!(((java.util.Vector) get(ScriptBridge.class, "callerStack")).isEmpty() && BattleScene.playerControl
				&& BattleScene.mode == 1 && !DialogBox.active && BattleScene.teachKeys == null && !BattleScene.designationActive && front() instanceof BattleScene)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out in the opening scene");
			}
			// Down answers the key lesson. 0 skips a subtitle. Otherwise fire closes a box.
			press(BattleScene.teachKeys != null ? -2 : Boolean.TRUE.equals(get(GameCanvas.class, "subtitleActive")) ? 48 : -5); // 0 skips a text
		}
	}

	/** From the town, through the east gate's script, until the hero has the keys in the field. */
	public static void toField() throws Exception {
		ImageManager.loadScript("/map/tofield.s").start("main"); // the town's east gate
		waitFor("the field", new Condition() {
			public boolean holds() throws Exception {
				return front() instanceof BattleScene && front().phase == 1 && "野外".equals(BattleScene.mapTitle)
						&& BattleScene.mode == 1;
			}
		});
	}

	/**
	 * Only valid after boot; before it there is no MIDlet access.
	 */
	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** A key pressed and released, as a player would, with a few frames between. */
	public static void press(int keyCode) throws InterruptedException {
		display().keyPressed(keyCode);
		// 250 ms each way, so several frames see the key held and then released.
		Thread.sleep(250);
		display().keyReleased(keyCode);
		Thread.sleep(250);
	}

	/** The scene in front (GameCanvas updates it alone). */
	public static Scene front() throws Exception {
		java.util.Vector elements = (java.util.Vector) get(GameCanvas.class, "elements");
		// Null before the canvas holds any scene.
		return elements == null || elements.isEmpty() ? null : (Scene) elements.elementAt(0);
	}

	/** A static field, private or not. */
	public static Object get(Class owner, String name) throws Exception {
		return get(owner, null, name);
	}

	/** A field of an object, private or not. */
	public static Object get(Class owner, Object target, String name) throws Exception {
		Field f = owner.getDeclaredField(name);
		// Needed for private fields. A missing name throws NoSuchFieldException.
		f.setAccessible(true);
		return f.get(target);
	}

	public static void waitFor(String what, Condition condition) throws Exception {
		// Polls every 50 ms for at most 20 s, then fails naming what it waited for.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(50);
		}
	}
}
