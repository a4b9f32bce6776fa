package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WorldMapTest {

	static void hold(int keyCode, long ms) throws Exception {
		Game.display().keyPressed(keyCode);
		Thread.sleep(ms);
		Game.display().keyReleased(keyCode);
		Thread.sleep(300);
	}

	static String dialogText() throws Exception {
		return new String((char[]) Game.get(DialogBox.class, "text"));
	}

	static void waitForMap(final String title) throws Exception {
		Game.waitFor(title, new Game.Condition() {
			public boolean holds() throws Exception {
				return Game.front() instanceof BattleScene && Game.front().phase == 1 && title.equals(BattleScene.mapTitle);
			}
		});
	}

	/** Asks the elder (straight above the start) and answers with option `choice`; returns his reply. */
	static String talk(int choice) throws Exception {
		// Holding up for 1.5 s walks the hero up to the elder and starts his question.
		hold(-1, 1500);
		Game.waitFor("the question", new Game.Condition() {
			public boolean holds() {
				return DialogBox.active && DialogBox.state == 3;
			}
		});
		Thread.sleep(1000); // the list takes keys after a few frames
		for (int i = 0; i < choice; i++) {
			Game.press(-2);
		}
		Game.press(-5);
		Game.waitFor("the reply", new Game.Condition() {
			public boolean holds() throws Exception {
				// The reply is the first box that is not a question and no longer holds the
				// question's text.
				return DialogBox.active && DialogBox.state != 3 && dialogText().indexOf("年轻人") < 0;
			}
		});
		String reply = dialogText();
		// At most 10 presses to close the reply.
		for (int i = 0; i < 10 && DialogBox.active; i++) {
			Game.press(-5);
		}
		return reply;
	}

	@Test
	public void theHeroWalksTalksAndLeavesTheTown() throws Exception {
		Game.newGame();
		Enemy hero = BattleScene.player;
		// 16-pixel tiles with x at the tile centre: 9 * 16 + 8 = 152.
		assertEquals(9 * 16 + 8, hero.pixelX);

		hold(-2, 600); // a wall right below the start: he only turns, his feet stay on the wall's edge
		// Feet at 208, or 207 depending on how the turn lands.
		assertTrue(hero.pixelY == 13 * 16 || hero.pixelY == 13 * 16 - 1);
		int scrollY = BattleScene.camera.getScrollY();

		assertTrue(talk(0).indexOf("东边") >= 0); // up the square to the elder (9,7), the camera with him
		assertTrue(hero.pixelY <= 9 * 16);
		assertTrue(BattleScene.camera.getScrollY() < scrollY);
		assertTrue(talk(1).indexOf("村里") >= 0);

		ImageManager.loadScript("/npc/villager.s").start("main"); // the strolling villager's words: the box closes
		Game.waitFor("the villager's words", new Game.Condition() {
			public boolean holds() {
				return DialogBox.active;
			}
		});
		for (int i = 0; i < 10 && DialogBox.active; i++) {
			Game.press(-5);
		}
		assertTrue(!DialogBox.active);

		BattleScene.placePlayerAt(18, 10); // next to the east gate
		hold(-4, 800);
		waitForMap("野外");
		// Tile 4's centre, 72, away from the gate tile.
		assertEquals(4 * 16 + 8, hero.pixelX); // arrived clear of the gate: a step up or down stays in the field
		hold(-1, 250);
		hold(-2, 250);
		Thread.sleep(1000);
		assertEquals("野外", BattleScene.mapTitle);
		hold(-3, 1500);
		waitForMap("村庄");
		Game.waitFor("the hero in front of the east gate", new Game.Condition() {
			public boolean holds() {
				// Tile 15's centre, 248.
				return BattleScene.player.pixelX == 15 * 16 + 8;
			}
		});
	}
}
