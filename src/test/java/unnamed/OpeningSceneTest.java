package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** The opening scene of a new game (/npc/opening.s, run once by /map/town.s). */
public class OpeningSceneTest {

	/** The field holding the waiting script (the one its effect resumes it from), or null while it runs. */
	static String parkedIn(Script s) throws Exception {
		// Checked in order: the canvas's three fields, then the battle scene's two, then the map's
		// menu.
		String[] canvasFields = { "talkScript", "effectScript", "cueScript" };
		for (int i = 0; i < canvasFields.length; i++) {
			if (Game.get(GameCanvas.class, canvasFields[i]) == s) return canvasFields[i];
		}
		if (BattleScene.cartoonRequester == s) return "cartoonRequester";
		if (BattleScene.activeScript == s) return "activeScript";
		return GameCanvas.map.activeMenu == s ? "activeMenu" : null;
	}

	@Test
	public void eachWaitResumesTheSceneInOrderThenTheHeroHasTheKeys() throws Exception {
		final Vector waits = new Vector();
		// Polls every 5 ms and records each change of field, dropping repeats, so waits lists the
		// scene's waits in order.
		Thread watch = new Thread() {
			public void run() {
				for (Script s = null;;) {
					try {
						Thread.sleep(5);
						int i = ScriptManager.findScriptIndex("/npc/opening.s");
						// Once found, the script is kept, so later lookups cannot swap it.
						s = s != null ? s : i < 0 ? null : ScriptManager.scripts[i];
						String field = s == null ? null : parkedIn(s);
						if (field != null && (waits.isEmpty() || !field.equals(waits.lastElement()))) waits.addElement(field);
					} catch (InterruptedException e) {
						return;
					} catch (Exception e) { // not booted yet
					}
				}
			}
		};
		watch.start();
		Game.newGame(); // plays the scene as a player: 0 skips a text, fire closes a box, down answers the key lesson
		// The interrupt ends the watcher at its next sleep.
		watch.interrupt();
		// subtitles, toEffect, bars in, gate + elder pans, setStart, monster pan, toCue, hero pan, setOver, bars out, toHint, setTeachKey
		assertEquals("[talkScript, effectScript, cartoonRequester, activeScript, talkScript, activeScript, cueScript, "
				+ "activeScript, talkScript, cartoonRequester, cueScript, activeMenu]", waits.toString());
		assertEquals(1, BattleScene.getLabel(99));
		int y = BattleScene.player.pixelY;
		// One press up moves the hero, so the keys are the player's.
		Game.press(-1);
		assertTrue(BattleScene.player.pixelY < y);
	}
}
