/*
 * Starts the field's wave script and drives it until the dialog line containing 打退 shows. Fire
 * closes open boxes, and /waves/clear.s removes each wave's monsters. The 30-second deadline fails
 * the test instead of letting it hang.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The field's wave battle (/map/waves.s). */
public class WaveBattleTest {

	@Test
	public void theWavesComeOneByOneAndTheBattleEndsAtItsOverLabel() throws Exception {
		Game.newGame();
		Game.toField();
		ImageManager.loadScript("/map/waves.s").start("main"); // as its tile at the end of the road does
		for (long end = System.currentTimeMillis() + 30000; !(DialogBox.active && text().indexOf("打退") >= 0);) {
			assertTrue("no `over` line", System.currentTimeMillis() < end);
			if (DialogBox.active) {
				Game.press(-5);
			} else if (!BattleScene.monsters.isEmpty()) {
				ImageManager.loadScript("/waves/clear.s").start("main");
				Thread.sleep(300);
			}
			Thread.sleep(50);
		}
		assertEquals(new Byte((byte) 2), Game.get(BattleScene.class, "battleState")); // both waves came
		// The flag must be off once the over line shows, so the battle has ended rather than
		// paused between waves.
		assertFalse(BattleScene.inWaveBattle);
	}

	static String text() throws Exception {
		return new String((char[]) Game.get(DialogBox.class, "text"));
	}
}
