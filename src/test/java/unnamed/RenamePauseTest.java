package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import basic.BeginMidlet;

/** Rename (the town's traveller, /npc/namer.s) and pause/resume, in a new game. */
public class RenamePauseTest {

	/**
	 * Both tests share one game, booted once for the class.
	 */
	@BeforeClass
	public static void start() throws Exception {
		Game.newGame();
	}

	static String dialog() throws Exception {
		// Both are static fields; the text is a char array.
		return Game.get(DialogBox.class, "speaker") + "：" + new String((char[]) Game.get(DialogBox.class, "text"));
	}

	/** Walks into the traveller, types the name into the form, OK; returns the hero's next line. */
	static String rename(String name) throws Exception {
		Game.display().keyPressed(-4); // the traveller stands two tiles right of the start
		Thread.sleep(600);
		Game.display().keyReleased(-4);
		// Up to ten fire presses through the traveller's lines, until the form is current.
		for (int i = 0; i < 10 && !(Game.display().getCurrent() instanceof Form); i++) {
			Game.press(-5);
		}
		Form form = (Form) Game.display().getCurrent();
		((TextField) form.get(0)).setString(name);
		Thread.sleep(1500); // the form takes commands after 10 frames
		// The same command object the menu listens for, so the handler takes it as OK.
		Game.display().commandAction((Command) Game.get(GameScene.class, GameCanvas.propMenu, "confirmCommand"), form);
		Game.waitFor("the hero's line", new Game.Condition() {
			public boolean holds() throws Exception {
				return DialogBox.active && dialog().indexOf("我叫") >= 0;
			}
		});
		String line = dialog();
		// Also waits for mode 1, so the next rename or test starts on the map.
		for (int i = 0; i < 10 && (DialogBox.active || BattleScene.mode != 1); i++) {
			Game.press(-5);
		}
		return line;
	}

	@Test
	public void theNameTypedIntoTheFormShowsInTheDialogs() throws Exception {
		assertEquals("Ann：我叫Ann。", rename("Ann"));
		assertEquals("Bob：我叫Bob。", rename("Bob")); // a second rename: the prop menu used to stay in front (paused)
		assertTrue(Game.front() instanceof BattleScene);
		assertEquals(1, BattleScene.mode);
	}

	@Test
	public void pauseFreezesTheGameUntilAKey() throws Exception {
		MIDletBridge.getMIDletAccess().pauseApp();
		Thread.sleep(800);
		// Read after 800 ms, once the pause has taken effect; 800 ms later it must not have moved.
		final int frozen = GameCanvas.frameCount;
		Thread.sleep(800);
		assertEquals(frozen, GameCanvas.frameCount);
		assertTrue(BeginMidlet.initializing && GameCanvas.notifyQueue.contains("暂停"));
		// Any key resumes; down is used.
		Game.press(-2);
		Game.waitFor("the game to run again", new Game.Condition() {
			public boolean holds() {
				// More than five new frames, so it is running and not just one stray frame.
				return GameCanvas.frameCount > frozen + 5 && !BeginMidlet.initializing;
			}
		});
	}
}
