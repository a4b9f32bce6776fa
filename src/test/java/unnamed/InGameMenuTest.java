package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** The in-game menu, driven from the town by keys, with the new game's starting kit (gamess/menu.s newGame). */
public class InGameMenuTest {

	@Test
	public void potionHealsAndWeaponChangesAttack() throws Exception {
		Game.newGame();
		Enemy hero = BattleScene.player;
		// Lowered to 40, so one potion shows: 40 becomes 90.
		hero.hp = 40;
		// Read before any weapon change; the checks below are differences from it.
		int attack = hero.attack;
		Game.press(-6); // left soft: the menu, tabs focused, bag page
		Game.waitFor("the menu", new Game.Condition() {
			public boolean holds() throws Exception {
				return Game.front() == GameCanvas.propMenu && GameScene.sceneState == 1;
			}
		});
		Game.press(-2); // equipment sockets
		Game.press(-2); // skill sockets
		Game.press(-2); // bag, first cell: 任务信息 (sorted first), then 可以增加物品栏数量 and the gold
		Game.press(-4);
		Game.press(-4);
		Game.press(-4); // the red potions
		// Cell 3 of the bag holds the red potions the cursor is on.
		Item potion = Item.bag[3];
		assertEquals(3, potion.count);
		Game.press(-5); // its popup
		Game.press(-5); // "use"
		assertEquals(90, hero.hp);
		assertEquals(2, potion.count);

		Game.press(-2); // second row: the steel sword
		// Read before equipping. Afterwards the two swap places: steel in the slot, iron in cell
		// 9.
		Item iron = Item.equipped[Item.weaponSlot], steel = Item.bag[9];
		assertEquals(3, steel.id);
		Game.press(-5); // its popup
		Game.press(-5); // "equip"
		assertSame(steel, Item.equipped[Item.weaponSlot]);
		assertSame(iron, Item.bag[9]);
		// Example: the iron's attack is removed and the steel's added.
		assertEquals(attack - iron.stats[0] + steel.stats[0], hero.attack);
		ImageManager.loadScript("/script/game.s").start("doff"); // taken off: back in the bag, its attack gone
		Game.waitFor("the weapon slot emptied", new Game.Condition() {
			public boolean holds() {
				return Item.equipped[Item.weaponSlot] == null;
			}
		});
		// With the slot empty, only the iron's attack is missing from the start value.
		assertEquals(attack - iron.stats[0], hero.attack);

		Game.press(-7); // back to the tabs
		Game.press(-4);
		Game.press(-4); // missions tab
		// The list may be empty; the test only needs the menu to keep running.
		Game.press(-2); // into the list (empty or not, the game goes on)
		Game.press(-7); // back to the tabs
		Game.press(-7); // close
		Game.waitFor("the map", new Game.Condition() {
			public boolean holds() throws Exception {
				return Game.front() instanceof BattleScene;
			}
		});
	}
}
