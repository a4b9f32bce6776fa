package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ShopTest {

	@Test
	public void keysBuyForGoldAndAPurchaseBeyondTheGoldIsRefused() throws Exception {
		Game.newGame();
		BattleScene.placePlayerAt(4, 14); // right above the shopkeeper (4,15)
		// Holding down for 600 ms moves the hero against the shopkeeper below and starts his talk.
		Game.display().keyPressed(-2);
		Thread.sleep(600);
		Game.display().keyReleased(-2);
		Game.waitFor("the shopkeeper's question", new Game.Condition() {
			public boolean holds() {
				return DialogBox.active && DialogBox.state == 3;
			}
		});
		while (DialogBox.active && DialogBox.state == 3) {
			Game.press(-5); // (the text first shows in full) weapons and armour: 铁剑 100, 钢剑 200, 布甲 50
		}
		Game.waitFor("the shop", new Game.Condition() {
			public boolean holds() throws Exception {
				return Game.front() == GameCanvas.propMenu && GameScene.sceneState == 12;
			}
		});
		int gold = Item.goldTotal;
		int swords = Item.countOf(0, 3);
		Game.press(-1); // from the bag up into the shop row
		Game.press(-4); // 钢剑
		Game.press(-5);
		Game.press(-5); // buy one
		assertEquals(gold - 200, Item.goldTotal);
		assertEquals(swords + 1, Item.countOf(0, 3));

		Game.press(-5);
		// The refused second purchase must leave gold and the sword count as they were and show
		// the cue message.
		Game.press(-4); // two: 400 > 300
		Game.press(-5);
		assertTrue(GameScene.cueVisible);
		assertEquals("金钱不够", Game.get(GameScene.class, "sharedMessage"));
		assertEquals(gold - 200, Item.goldTotal);
		assertEquals(swords + 1, Item.countOf(0, 3));

		Game.press(-5); // the cue goes
		// The right soft key leaves the shop.
		Game.press(-7); // leave: the shopkeeper's script goes on
		Game.waitFor("the farewell", new Game.Condition() {
			public boolean holds() throws Exception {
				return DialogBox.active && new String((char[]) Game.get(DialogBox.class, "text")).indexOf("欢迎再来") >= 0;
			}
		});
	}
}
