package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.cldc.sms.Connection;

/** SMS purchases (/gamess/sms.s): unpaid the send fails and nothing is bought; paid (a test's own call) it takes effect. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // unpaid in town first, then paid (ends in the field)
public class SmsPurchaseTest {

	@BeforeClass
	public static void town() throws Exception {
		Game.newGame();
	}

	/**
	 * Also waits until no cue or notification is showing, so that the next key reaches the
	 * purchase page rather than a popup.
	 */
	static void waitForNote(final int note) throws Exception {
		Game.waitFor("purchase page " + note, new Game.Condition() {
			public boolean holds() {
				return GameScene.sceneState == 5 && GameScene.noteState == note && !GameScene.cueVisible && !GameCanvas.notifyActive;
			}
		});
	}

	/**
	 * Counts bag cells holding category 0, id 1. Null cells are empty.
	 */
	static int weapons() {
		int n = 0;
		for (int i = 0; i < Item.bag.length; i++) {
			if (Item.bag[i] != null && Item.bag[i].category == 0 && Item.bag[i].id == 1) n++;
		}
		return n;
	}

	/** Left soft key on the item page, fire, left to the "buy weapon" slot, fire: the weapon offer (note 3). */
	static void openWeaponOffer() throws Exception {
		Game.press(-6);
		Game.press(-5);
		Game.press(-3);
		assertEquals("购买神兵利器", Game.get(GameScene.class, GameCanvas.propMenu, "descText")); // its caption under the page
		Game.press(-5);
		waitForNote(3);
	}

	/**
	 * The left soft key sends. The failure shows up in the notification queue.
	 */
	static void sendFails() throws Exception {
		Game.press(-6); // 点播
		Game.waitFor("the failure", new Game.Condition() {
			public boolean holds() {
				return GameCanvas.notifyQueue.contains("发送失败，未购买");
			}
		});
	}

	/** The fifth tab lists the offers (提升等级 first: the level, note 8); the bag's second entry offers a bag row (note 2). */
	@Test
	public void theShopTabAndTheBagRowEntryOpenTheirOffersUnpaid() throws Exception {
		// An unpaid bag-row purchase must leave the bag length unchanged.
		int rows = Item.bag.length;
		Game.press(-6);
		Game.press(-3); // from the item tab left to the shop tab
		Game.press(-5);
		Game.press(-5);
		waitForNote(8);
		sendFails();
		// After a failed send, the same offer page comes back.
		waitForNote(8);
		assertEquals(1, BattleScene.player.level);
		Game.press(-7); // the list
		Game.press(-7); // the tabs
		Game.press(-4); // the item tab
		Game.press(-2);
		Game.press(-2);
		Game.press(-2); // the bag's first cell: 任务信息
		Game.press(-4); // 可以增加物品栏数量
		Game.press(-5);
		waitForNote(2);
		sendFails();
		waitForNote(2);
		assertEquals(rows, Item.bag.length);
		for (int i = 0; i < 3; i++) {
			Game.press(-7); // the item page, the tabs, the map
		}
		Game.waitFor("the map", new Game.Condition() {
			public boolean holds() throws Exception {
				return Game.front() instanceof BattleScene;
			}
		});
	}

	@Test
	public void unpaidTheSendFailsNothingIsBoughtAndTheGameGoesOn() throws Exception {
		int before = weapons();
		openWeaponOffer();
		// The price is on the first info line.
		assertTrue(GameCanvas.propMenu.noteInfos[0].indexOf("2元") >= 0);
		Game.press(-6); // 点播
		Game.waitFor("the failure", new Game.Condition() {
			public boolean holds() {
				return GameCanvas.notifyQueue.contains("发送失败，未购买");
			}
		});
		assertEquals("发送中...", Game.get(GameScene.class, "sharedMessage"));
		// The address the last message went to, checked as a literal.
		assertEquals("sms://00000", Connection.lastSent.getAddress());
		assertEquals(before, weapons());
		waitForNote(3); // the offer again
		Game.press(-7); // back to the item page
		assertEquals(1, GameScene.sceneState);
		Game.press(-1);
		Game.press(-7); // close the menu
		Game.waitFor("the map", new Game.Condition() {
			public boolean holds() throws Exception {
				return Game.front() instanceof BattleScene;
			}
		});
	}

	@Test
	public void whenPaidTheWeaponIsInTheBagAndARevivalRaisesTheDeadHero() throws Exception {
		// Set only for this test and reset in finally, so that a failure cannot leave later
		// classes in the same JVM paying.
		Connection.paid = true;
		try {
			int before = weapons();
			openWeaponOffer();
			Game.press(-6);
			Game.waitFor("the item page", new Game.Condition() {
				public boolean holds() {
					return GameScene.sceneState == 1 && !GameCanvas.notifyActive;
				}
			});
			assertEquals(before + 1, weapons());
			Game.press(-1);
			Game.press(-7);

			// to the field, where the monsters kill the hero: the revival offer (note 1)
			BattleScene.placePlayerAt(18, 10);
			Game.display().keyPressed(-4);
			Thread.sleep(800);
			Game.display().keyReleased(-4);
			Game.waitFor("the field", new Game.Condition() {
				public boolean holds() throws Exception {
					return Game.front() instanceof BattleScene && Game.front().phase == 1 && "野外".equals(BattleScene.mapTitle);
				}
			});
			BattleScene.placePlayerAt(9, 11); // right above the first monster
			// Up to three more waits, with timeouts swallowed, because the monsters can take
			// longer than one wait to kill the hero. The final wait fails if he is still alive.
			for (int i = 0; i < 3 && !(GameScene.sceneState == 5 && GameScene.noteState == 1); i++) {
				try {
					waitForNote(1);
				} catch (AssertionError slow) {
				}
			}
			waitForNote(1);
			assertEquals(0, BattleScene.player.hp);
			Game.press(-6);
			Game.waitFor("the hero back on his feet", new Game.Condition() {
				public boolean holds() throws Exception {
					return Game.front() instanceof BattleScene && BattleScene.player.hp == BattleScene.player.maxHp;
				}
			});
			assertTrue(GameScene.revivalOn);
			// Three seconds later, the game must not have fallen back to the title.
			Thread.sleep(3000);
			assertFalse(Game.front() instanceof MenuScreen);
		} finally {
			Connection.paid = false;
		}
	}
}
