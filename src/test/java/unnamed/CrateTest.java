package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** The field's crate (map.addBldg in /map/mechanisms.s, id 22, tile 5,8; /npc/crate.s): shut to the sword, open to weapon 2. */
public class CrateTest {

	/**
	 * Looked up again on each call, so the check after the map is rebuilt reads the crate now in
	 * actors.
	 */
	static BossBox crate() throws Exception {
		return (BossBox) BattleScene.findSpriteById(22, (Vector) Game.get(BattleScene.class, "actors"));
	}

	@Test
	public void theCrateStaysShutToTheSwordAndOpensToTheHammerForGood() throws Exception {
		Game.newGame();
		Game.toField();
		BossBox crate = crate();
		BattleScene.placePlayerAt(5, 10); // two tiles below the crate
		Game.display().keyPressed(-1); // up against it with the iron sword (weapon 1)
		// Held 1.5 s to cover the two tiles and push against the crate.
		Thread.sleep(1500);
		Game.display().keyReleased(-1);
		Game.press(-5);
		// The sword leaves the crate in state 2, and the fire press opens no dialog.
		assertEquals(2, crate.state);
		assertFalse(DialogBox.active);

		// Counted before the crate opens; it must give exactly two.
		int potions = Item.countOf(2, 1);
		BattleScene.placePlayerAt(7, 8); // two tiles right of the crate
		Thread.sleep(300); // drawn there: the weapon layer's place is where it was last drawn
		// Only the weapon changes here; the hero is already placed and drawn.
		Item.canEquip(BattleScene.player, Item.weaponSlot, Item.create(0, 2, 0)); // the iron hammer, as bought in the shop
		assertTrue(ChestTest.walkInto(-3).indexOf("砸开") >= 0); // left into it: the hero's weapon layer meets its side
		assertEquals(3, crate.state);
		assertEquals(potions + 2, Item.countOf(2, 1));

		ImageManager.loadScript("/map/totown.s").start("main"); // the field's west gate and back: built open
		WorldMapTest.waitForMap("村庄");
		Game.toField();
		// The rebuilt crate keeps state 3 and is drawn with action 1.
		assertEquals(3, crate().state);
		assertEquals(1, crate().sprite.getAction());
	}
}
