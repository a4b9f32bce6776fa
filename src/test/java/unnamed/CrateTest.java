package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** The field's crate (map object of class 3 in field.obj, tile 5,8; /npc/crate.s): shut to the sword, open to weapon 2. */
public class CrateTest {

	@Test
	public void theCrateStaysShutToTheSwordAndOpensToTheHammer() throws Exception {
		Game.newGame();
		Game.toField();
		BossBox crate = (BossBox) BattleScene.findSpriteById(0, (Vector) Game.get(BattleScene.class, "actors"));
		BattleScene.centerCameraOn(5, 10); // two tiles below the crate
		Game.display().keyPressed(-1); // up against it with the iron sword (weapon 1)
		Thread.sleep(1500);
		Game.display().keyReleased(-1);
		Game.press(-5);
		assertEquals(2, crate.state);
		assertFalse(DialogBox.active);

		int potions = Item.countOf(2, 1);
		Item.canEquip(BattleScene.player, Item.weaponSlot, Item.create(0, 2, 0)); // the iron hammer, as bought in the shop
		assertTrue(ChestTest.walkInto(-1).indexOf("砸开") >= 0);
		assertEquals(3, crate.state);
		assertEquals(potions + 2, Item.countOf(2, 1));
	}
}
