/*
 * Fights in the field by keys. A slime hits the hero, fire kills it for experience, and its gold
 * is picked up by walking onto it. Then, at 1 HP, the hero is killed by the other slime, and the
 * game over ends on the title menu.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CombatTest {

	/**
	 * Linear search of the live monsters by tag. It returns null once that monster has left the
	 * list, so callers look it up before it dies.
	 */
	static Enemy enemy(int tag) {
		for (int i = 0; i < BattleScene.monsters.size(); i++) {
			Enemy e = (Enemy) BattleScene.monsters.elementAt(i);
			if (e.tag == tag) {
				return e;
			}
		}
		return null;
	}

	@Test
	public void theHeroKillsASlimeTakesHitsAndDies() throws Exception {
		Game.newGame();
		final Enemy hero = BattleScene.player;
		BattleScene.placePlayerAt(18, 10); // the town's east gate leads to the field (/map/field.s adds the enemies)
		// The key stays down through the wait so the hero keeps walking through the gate until the
		// field loads.
		Game.display().keyPressed(-4);
		Game.waitFor("the field", new Game.Condition() {
			public boolean holds() throws Exception {
				return Game.front() instanceof BattleScene && Game.front().phase == 1 && "野外".equals(BattleScene.mapTitle);
			}
		});
		Game.display().keyReleased(-4);
		ImageManager.loadScript("/script/game.s").start("hp"); // the boss (enemy 3) is not on the field: its hp reads 0
		// Label 30 reaching 1 shows that the "hp" entry went on past the read of the absent boss.
		Game.waitFor("the script past the missing enemy", new Game.Condition() {
			public boolean holds() {
				return BattleScene.getLabel(30) == 1;
			}
		});

		final Enemy slime = enemy(1);
		hero.setPosition(slime.pixelX - 24, slime.pixelY); // next to the slime: it turns and hits
		// The hp is captured before the wait, so any hit after the move counts.
		final int hp = hero.hp;
		Game.waitFor("a slime's hit", new Game.Condition() {
			public boolean holds() {
				return hero.hp < hp;
			}
		});

		int exp = hero.experience, level = hero.level, gold = Item.goldTotal;
		// Each fire loop stops after 40 presses, so a miss fails on the assert that follows
		// instead of hanging.
		for (int i = 0; i < 40 && slime.hp == slime.maxHp; i++) {
			Game.press(-5);
		}
		assertTrue(slime.hp < slime.maxHp);
		for (int i = 0; i < 40 && BattleScene.monsters.contains(slime); i++) {
			Game.press(-5);
		}
		assertFalse(BattleScene.monsters.contains(slime));
		assertTrue(hero.level > level || hero.experience > exp);
		// Each press steps along the larger gap to the first drop. For example, dx = -30 and dy =
		// 10 gives -3, a step left. The loop ends once gold rises or no drop is left.
		for (int i = 0; i < 40 && Item.goldTotal == gold && !BattleScene.items.isEmpty(); i++) { // walk onto the drops
			Item drop = (Item) BattleScene.items.elementAt(0);
			int dx = drop.pixelX - hero.pixelX, dy = drop.pixelY - hero.pixelY;
			Game.press(Math.abs(dx) > Math.abs(dy) ? (dx < 0 ? -3 : -4) : (dy < 0 ? -1 : -2));
		}
		assertTrue(Item.goldTotal > gold);

		Enemy other = enemy(2);
		hero.setPosition(other.pixelX - 24, other.pixelY); // next to the other slime, with 1 HP left
		// At 1 HP the first slime hit is enough to kill the hero.
		hero.hp = 1;
		Game.waitFor("the hero's death", new Game.Condition() {
			public boolean holds() {
				return hero.hp == 0 && hero.deathState == 1;
			}
		});
		Game.press(-7); // decline the revival purchase page
		Game.waitFor("the title menu after the game over", new Game.Condition() {
			public boolean holds() throws Exception {
				return Game.front() instanceof MenuScreen;
			}
		});
	}
}
