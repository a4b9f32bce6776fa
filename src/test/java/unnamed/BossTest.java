package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The field's boss (/map/boss.s): row 19 in the south-east brings it on; it fights, dies in a starburst, and its chest
 * drops money and loot. */
public class BossTest {

	@Test
	public void theBossFightsDiesInAStarburstAndItsChestDropsMoneyAndLoot() throws Exception {
		Game.newGame();
		Game.toField();
		final Enemy hero = BattleScene.player;
		BattleScene.placePlayerAt(12, 17);
		// Starting at row 17 and walking down reaches row 19, which brings the boss on.
		String line = ChestTest.walkInto(-2);
		assertTrue(line, line.indexOf("领地") >= 0); // down onto row 19: its entrance and line
		Enemy boss = null;
		for (int i = 0; i < BattleScene.monsters.size(); i++) {
			Enemy e = (Enemy) BattleScene.monsters.elementAt(i);
			// The monster of kind 3 is taken as the boss; if none matches, boss stays null and the
			// test fails below.
			if (e.kind == 3) boss = e;
		}
		Game.waitFor("its shots", new Game.Condition() { // the view back on the hero, the bars gone: it fights
			public boolean holds() throws Exception {
				// monsterShots is read through Game.get by field name.
				return BattleScene.bossAiLevel == 1 && !((java.util.Vector) Game.get(BattleScene.class, "monsterShots")).isEmpty();
			}
		});

		final Enemy wolfKing = boss;
		wolfKing.variant = 2; // the AI that teleports after six attacks (map.setBossState)
		wolfKing.tier = 6;
		Game.waitFor("the teleport", new Game.Condition() {
			public boolean holds() {
				return wolfKing.spawnPhase == 1;
			}
		});
		Game.waitFor("the boss back from its teleport", new Game.Condition() {
			public boolean holds() {
				return wolfKing.spawnPhase == 0 && wolfKing.mode != 3;
			}
		});
		assertEquals(1, BattleScene.mode); // the scene goes on
		wolfKing.variant = 1;

		int gold = Item.goldTotal, potions = Item.countOf(2, 1);
		for (int i = 0; i < 100 && boss.hp > 0; i++) {
			// Refilling hp before each press keeps the hero alive, and 100 presses bound the fight
			// so it cannot run forever.
			hero.hp = hero.maxHp;
			// Placing the hero 24 pixels left of the boss, facing 3, before each press keeps every
			// attack on it.
			hero.setPosition(boss.pixelX - 24, boss.pixelY);
			hero.facing = 3;
			Game.press(-5);
		}
		Game.waitFor("the starburst", new Game.Condition() {
			public boolean holds() {
				return GameCanvas.starburstActive;
			}
		});
		Game.waitFor("the chest's line", new Game.Condition() {
			public boolean holds() throws Exception {
				return DialogBox.active && WorldMapTest.dialogText().indexOf("宝箱") >= 0;
			}
		});
		// By the time the chest's line shows, the boss must be gone from the monster list.
		assertFalse(BattleScene.monsters.contains(boss));
		Game.press(-5);
		Thread.sleep(1500);
		assertTrue(BattleScene.items.size() >= 5); // four parts of money and the potion, maybe more
		for (int i = 0; i < 60 && !BattleScene.items.isEmpty(); i++) { // walk onto the drops
			Item drop = (Item) BattleScene.items.elementAt(0);
			int dx = drop.pixelX - hero.pixelX, dy = drop.pixelY - hero.pixelY;
			// Steps along the larger gap toward the first drop; 60 presses bound the walk.
			Game.press(Math.abs(dx) > Math.abs(dy) ? (dx < 0 ? -3 : -4) : (dy < 0 ? -1 : -2));
		}
		// The money drops must add up to exactly 200, and exactly one item 2,1 must have been
		// picked up.
		assertEquals(gold + 200, Item.goldTotal);
		assertEquals(potions + 1, Item.countOf(2, 1));
	}
}
