package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import basic.BeginMidlet;

/** The title menu driven by keys from boot; the methods run in name order on one booted MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest {

	/**
	 * Shared by the tests, which run in name order on one booted MIDlet. Each test starts where
	 * the previous one left off.
	 */
	static MenuScreen menu;

	@BeforeClass
	public static void boot() throws Exception {
		Game.bootToMenu();
	}

	static int state() throws Exception {
		// state is a byte field read by reflection.
		return ((Byte) Game.get(MenuScreen.class, menu, "state")).intValue();
	}

	static void waitState(final int s) throws Exception {
		Game.waitFor("menu state " + s, new Game.Condition() {
			public boolean holds() throws Exception {
				return state() == s && Game.get(MenuScreen.class, menu, "sliding").equals(Boolean.FALSE); // no keys while it slides
			}
		});
	}

	/** Title ("press any key", state 1) -> any key -> the main list (2). With keyState 0 (cleared input, e.g. toMenu
	 * from a map) the title reads "a key is down" and goes on by itself. */
	static void title() throws Exception {
		Game.waitFor("the title", new Game.Condition() {
			public boolean holds() throws Exception {
				return Game.front() instanceof MenuScreen;
			}
		});
		menu = (MenuScreen) Game.front();
		waitState(1); // (loadResources sets 2, the init label then 1)
		Game.waitFor("the main list", new Game.Condition() {
			public boolean holds() throws Exception {
				// Presses only once animTimer passes 6, and again on every poll until the main
				// list appears.
				if (state() == 1 && menu.animTimer > 6) {
					Game.press(-5);
				}
				return state() == 2;
			}
		});
	}

	/** Down to list entry `entry`, fire, wait for the panel `state`. */
	static void pick(int entry, int state) throws Exception {
		// Entry must exist in the list, or this loop never ends.
		while (((Byte) Game.get(MenuScreen.class, menu, "selectedIndex")).intValue() != entry) {
			Game.press(-2);
		}
		Game.press(-5);
		waitState(state);
	}

	static void hold(int keyCode, long ms) throws Exception {
		Game.display().keyPressed(keyCode);
		Thread.sleep(ms);
		Game.display().keyReleased(keyCode);
		Thread.sleep(300);
	}

	@Test
	public void a_eachEntryOpensItsPanelAndTheRightSoftKeyGoesBack() throws Exception {
		menu = (MenuScreen) Game.front();
		waitState(1);
		// After 1.5 s with no key, the title must still be in state 1.
		Thread.sleep(1500);
		assertEquals(1, state()); // the title waits for a key
		title();
		pick(1, 4);
		assertTrue(((String) Game.get(MenuScreen.class, menu, "text")).length() > 0);
		Game.press(-7);
		waitState(2);

		pick(2, 8);
		// Right raises the volume. Holding left for 1.5 s takes it down to 0, not below.
		hold(-4, 500);
		assertTrue(GameCanvas.musicVolume > 0);
		hold(-3, 1500);
		assertEquals(0, GameCanvas.musicVolume);
		Game.press(-7);
		waitState(2);

		pick(3, 6);
		assertTrue(((String) Game.get(MenuScreen.class, menu, "moreUrl")).startsWith("http://127.0.0.1"));
		Game.press(-7);
		waitState(2);

		pick(4, 5);
		Game.press(-6); // "no"
		waitState(2);
	}

	@Test
	public void b_anEmptySlotStartsANewGame() throws Exception {
		pick(0, 3);
		// An empty summary marks an unused slot.
		assertEquals("", BattleScene.slotSummaries[0]);
		Game.press(-5);
		Game.waitFor("the first map", new Game.Condition() {
			public boolean holds() throws Exception {
				return Game.front() instanceof BattleScene && Game.front().phase == 1;
			}
		});
		Game.playOpening();
	}

	@Test
	public void c_aUsedSlotOffersLoadAndLoadsIt() throws Exception {
		// This label must leave slot 1 used and bring back the title.
		ImageManager.loadScript("/title/back.s").start("save");
		title();
		pick(0, 3);
		// One step down to slot 1.
		Game.press(-2);
		assertTrue(BattleScene.slotSummaries[1].length() > 0);
		Game.press(-5);
		assertTrue(GameScene.menuOpen); // load / new game / back
		Game.press(-5); // load
		Game.waitFor("the saved map", new Game.Condition() {
			public boolean holds() throws Exception {
				return Game.front() instanceof BattleScene && !GameCanvas.containsWidget(menu);
			}
		});
	}

	@Test
	public void d_exitAsksThenQuitsTheMidlet() throws Exception {
		ImageManager.loadScript("/title/back.s").start("title");
		title();
		pick(4, 5);
		Game.press(-7); // "yes"
		waitState(7);
		Game.press(-7); // quit
		Game.waitFor("the game thread to end", new Game.Condition() {
			public boolean holds() throws Exception {
				// gameThread is private and is read by reflection.
				return !((Thread) Game.get(GameCanvas.class, "gameThread")).isAlive();
			}
		});
		assertTrue(BeginMidlet.quitRequested);
		// The MIDlet's destroyed field shows destroyApp ran.
		assertTrue(((Boolean) Game.get(javax.microedition.midlet.MIDlet.class, BeginMidlet.getInstance(), "destroyed")).booleanValue());
	}
}
