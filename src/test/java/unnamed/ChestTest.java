package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** The field's chest (/npc/chest.s) and push-stone (/map/mechanisms.s, /npc/stone.s), driven by keys. */
public class ChestTest {

	/** Holds a direction until a dialog opens, closes it with fire; returns its text. */
	static String walkInto(int keyCode) throws Exception {
		// The key is held rather than pressed, so the hero keeps walking until the contact opens a
		// dialog.
		Game.display().keyPressed(keyCode);
		try {
			Game.waitFor("a dialog", new Game.Condition() {
				public boolean holds() {
					return DialogBox.active;
				}
			});
		} finally {
			// Released in finally, so a timed-out wait does not leave the key down for the next
			// step.
			Game.display().keyReleased(keyCode);
		}
		Thread.sleep(500);
		String text = WorldMapTest.dialogText();
		// At most ten fire presses; the loop stops as soon as the dialog closes.
		for (int i = 0; i < 10 && DialogBox.active; i++) {
			Game.press(-5);
		}
		return text;
	}

	@Test
	public void theChestGivesItsItemOnceAndTheStoneOpensTheGate() throws Exception {
		Game.newGame();
		Game.toField();
		// Counted before the chest, so the check is on the increase, whatever the starting kit
		// holds.
		int crosses = Item.countOf(2, 13);
		BattleScene.placePlayerAt(2, 10); // a step east of the gate
		assertTrue(walkInto(-1).indexOf("重生十字章") >= 0); // up into the chest (2,7)
		assertEquals(crosses + 1, Item.countOf(2, 13));
		String again = walkInto(-1);
		assertTrue(again, again.indexOf("空") >= 0); // a second try gives nothing
		assertEquals(crosses + 1, Item.countOf(2, 13));

		Vector actors = (Vector) Game.get(BattleScene.class, "actors");
		// Looked up before the push, so their positions can be read after the script moves them.
		Actor stone = BattleScene.findSpriteById(20, actors), gate = BattleScene.findSpriteById(21, actors);
		assertTrue(walkInto(-2).indexOf("落进") >= 0); // down col 2, pushing the stone from (2,16) to its target (2,19)
		assertEquals(19, stone.getTileY());
		// The gate's line comes after walkInto has closed the push line.
		Game.waitFor("the gate's line", new Game.Condition() {
			public boolean holds() throws Exception {
				return DialogBox.active && WorldMapTest.dialogText().indexOf("石门") >= 0;
			}
		});
		assertEquals(176, gate.pixelX); // the script waited until the gate arrived
	}
}
