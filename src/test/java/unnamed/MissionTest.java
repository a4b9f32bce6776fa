package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Mission 6 (/npc/hunter.s, /npc/finish.s): the hunter asks for two slimes, then the amulet the wolf drops. */
public class MissionTest {

	/**
	 * Null before the mission is given and after it is rewarded.
	 */
	static Mission mission() {
		return BattleScene.findTask(6);
	}

	/** The missions page of the in-game menu as the player opens it: left soft, two tabs right, down; then closed. */
	static String missionsPage() throws Exception {
		Game.press(-6);
		Game.press(-4);
		Game.press(-4);
		Game.press(-2);
		// Read while the page is open; closing it comes next.
		String text = (String) Game.get(GameScene.class, GameCanvas.propMenu, "noteText");
		// Up to six right-soft presses, until the map is in front again.
		for (int i = 0; i < 6 && !(Game.front() instanceof BattleScene); i++) {
			Game.press(-7);
		}
		return text;
	}

	/** Up into the hunter from two tiles below him (15,6), accepting if he asks; returns his last line. */
	static String talkToHunter(final boolean asks) throws Exception {
		BattleScene.placePlayerAt(15, 8);
		WorldMapTest.hold(-1, 800);
		Game.waitFor("the hunter's words", new Game.Condition() {
			public boolean holds() {
				// State 3 is the question list. The wait matches whether a question is expected,
				// so a plain line does not pass for one.
				return DialogBox.active && (DialogBox.state == 3) == asks;
			}
		});
		if (asks) {
			for (int i = 0; i < 10 && !DialogBox.allTextShown; i++) { // fire shows the rest of the question
				Game.press(-5);
			}
			Thread.sleep(1000); // the list takes keys after a few frames
			Game.press(-5);
			Game.waitFor("his answer", new Game.Condition() {
				public boolean holds() {
					return DialogBox.active && DialogBox.state != 3;
				}
			});
		}
		String said = WorldMapTest.dialogText();
		for (int i = 0; i < 10 && DialogBox.active; i++) {
			Game.press(-5);
		}
		return said;
	}

	/** Two tiles left of the monster with this tag, fire until it is gone. */
	static void kill(int tag, int tileX, int tileY) throws Exception {
		// The monster is looked up before the hero moves; the loop ends when it leaves monsters.
		Enemy enemy = CombatTest.enemy(tag);
		BattleScene.placePlayerAt(tileX, tileY);
		for (int i = 0; i < 100 && BattleScene.monsters.contains(enemy); i++) {
			// HP refilled before each press, so the hero outlasts any fight within 100 presses.
			BattleScene.player.hp = BattleScene.player.maxHp;
			Game.press(-5);
		}
		assertTrue(!BattleScene.monsters.contains(enemy));
	}

	@Test
	public void theHunterGivesTheMissionKillsAndTheAmuletFinishItAndHeRewardsIt() throws Exception {
		Game.newGame();
		final RoutedActor hunter = (RoutedActor) BattleScene.findSpriteById(6, BattleScene.npcList);
		Game.waitFor("the \"!\" over the hunter", new Game.Condition() {
			public boolean holds() {
				return hunter.markSprite != null;
			}
		});
		assertTrue(talkToHunter(true).indexOf("两只史莱姆") >= 0);
		assertEquals(1, mission().state);
		assertTrue(missionsPage().indexOf("消灭史莱姆0/2") >= 0);

		// The town's east gate; holding right walks through it.
		BattleScene.placePlayerAt(18, 10);
		WorldMapTest.hold(-4, 800);
		WorldMapTest.waitForMap("野外");
		kill(1, 7, 12);
		// One of the two slimes counted.
		assertEquals(1, mission().ruleProgress[0]);
		assertTrue(missionsPage().indexOf("消灭史莱姆1/2") >= 0);
		kill(2, 10, 4);
		Game.waitFor("the amulet goal", new Game.Condition() {
			public boolean holds() {
				// itemCount becomes 1 only once both kills move the mission to the amulet goal.
				return mission().itemCount == 1;
			}
		});
		assertTrue(missionsPage().indexOf("护身符0/1") >= 0);

		kill(3, 13, 15);
		Item amulet = null;
		for (int i = 0; i < BattleScene.items.size(); i++) {
			Item drop = (Item) BattleScene.items.elementAt(i);
			// The drop is searched for first. If none is found, the bag is searched below.
			if (drop.category == 3) {
				amulet = drop;
			}
		}
		for (int i = 0; amulet == null && i < Item.bag.length; i++) { // or the hero took it up as the wolf fell
			if (Item.bag[i] != null && Item.bag[i].category == 3) amulet = Item.bag[i];
		}
		Enemy hero = BattleScene.player;
		// Same walking rule as the combat test, at most 40 steps.
		for (int i = 0; i < 40 && BattleScene.items.contains(amulet); i++) { // walk onto it
			int dx = amulet.pixelX - hero.pixelX, dy = amulet.pixelY - hero.pixelY;
			Game.press(Math.abs(dx) > Math.abs(dy) ? (dx < 0 ? -3 : -4) : (dy < 0 ? -1 : -2));
		}
		Game.waitFor("the mission done", new Game.Condition() {
			public boolean holds() {
				return mission().state == 2 && mission().npcId == 6;
			}
		});
		assertEquals(1, Item.countOf(3, 1));
		assertNotNull(amulet.sprite); // the picked-up item is the bag's: its icon stays for the item page

		// The field's west gate back to the town.
		BattleScene.placePlayerAt(1, 10);
		WorldMapTest.hold(-3, 800);
		WorldMapTest.waitForMap("村庄");
		int gold = Item.goldTotal;
		assertTrue(talkToHunter(false).indexOf("谢礼") >= 0);
		// The reward is 300 gold, and the amulet is taken from the bag.
		assertEquals(gold + 300, Item.goldTotal);
		assertNull(mission());
		assertEquals(0, Item.countOf(3, 1));

		// Starts the next mission, 7, whose progress is checked below.
		ImageManager.loadScript("/script/game.s").start("mission");
		BattleScene.placePlayerAt(18, 10);
		WorldMapTest.hold(-4, 800);
		WorldMapTest.waitForMap("野外");
		final Enemy one = CombatTest.enemy(1), two = CombatTest.enemy(2);
		// Set on both before a frame passes.
		one.deathState = 2; // both slimes die in one frame: each kill counts once
		two.deathState = 2;
		Game.waitFor("both slimes gone", new Game.Condition() {
			public boolean holds() {
				return !BattleScene.monsters.contains(one) && !BattleScene.monsters.contains(two);
			}
		});
		Mission trial = BattleScene.findTask(7);
		assertEquals(2, trial.ruleProgress[0]);
		trial.ruleProgress[1] = 10; // two digits of progress before the '*' goal's count
		assertTrue(missionsPage().indexOf("任意魔物10/12") >= 0);
	}
}
