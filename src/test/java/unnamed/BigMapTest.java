/*
 * Drives a new game by keys from the town to the field through the coachman's big map. Each stage
 * waits on the state it leads to: first the dialog, then a BigMapScreen in front, then the field's
 * BattleScene in phase 1.
 */
package unnamed;

import org.junit.Test;

public class BigMapTest {

	@Test
	public void theCoachmanOpensTheBigMapAndThePlacePickedByKeysLoads() throws Exception {
		Game.newGame();
		Game.display().keyPressed(-3); // walk left into the coachman
		// The key is held for 1.5 s so the hero walks until he meets the coachman.
		Thread.sleep(1500);
		Game.display().keyReleased(-3);
		Game.waitFor("the coachman's words", new Game.Condition() {
			public boolean holds() {
				return DialogBox.active;
			}
		});
		Game.press(-5);
		Game.waitFor("the big map", new Game.Condition() {
			public boolean holds() throws Exception {
				return Game.front() instanceof BigMapScreen;
			}
		});
		// Fire on the map then loads the place under the cursor.
		Game.press(-2); // the cursor from the town to the field
		Game.press(-5);
		Game.waitFor("the field", new Game.Condition() {
			public boolean holds() throws Exception {
				return Game.front() instanceof BattleScene && Game.front().phase == 1 && "野外".equals(BattleScene.mapTitle);
			}
		});
	}
}
