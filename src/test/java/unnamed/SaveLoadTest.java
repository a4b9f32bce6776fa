/*
 * Checks that a field game saved to slot 0 comes back unchanged through the title's slot panel.
 * The test makes the field differ from a fresh start: it kills a slime, and the change label sets
 * label 7 to 42. It then records state(), saves, resets with the fresh label, loads from the title
 * and compares the strings. The last step reuses the saved string with only the position swapped,
 * and the event label must reproduce it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** A game saved on the field (map.saveRMS, as the system page's save) comes back from the title's slot panel. */
public class SaveLoadTest {

	/**
	 * Any value that a save or load loses shows up as a string difference; enemy tags follow the
	 * monsters vector's order, so a reordered list also fails.
	 */
	static String state() {
		Enemy hero = BattleScene.player;
		StringBuffer s = new StringBuffer(BattleScene.mapTitle).append(' ').append(hero.pixelX).append(',').append(hero.pixelY)
				.append(" level ").append(hero.level).append(" hp ").append(hero.hp).append(" gold ").append(Item.goldTotal).append(" potions ").append(Item.countOf(2, 1))
				.append(" label ").append(BattleScene.getLabel(7)).append(" missions ").append(BattleScene.missions.size())
				.append(" npcs ").append(BattleScene.npcList.size()).append(" enemies");
		for (int i = 0; i < BattleScene.monsters.size(); i++) {
			s.append(' ').append(((Enemy) BattleScene.monsters.elementAt(i)).tag);
		}
		return s.toString();
	}

	/**
	 * Runs one label of /save/play.s and blocks until done holds, the only sign here that the
	 * label has finished.
	 */
	static void script(String label, Game.Condition done) throws Exception {
		ImageManager.loadScript("/save/play.s").start(label);
		Game.waitFor(label, done);
	}

	@Test
	public void theSavedFieldComesBackInAFreshGame() throws Exception {
		Game.newGame();
		BattleScene.placePlayerAt(18, 10); // next to the east gate
		TitleMenuTest.hold(-4, 800);
		WorldMapTest.waitForMap("野外");
		final Enemy hero = BattleScene.player, slime = CombatTest.enemy(1);
		final int hp = hero.hp;
		BattleScene.placePlayerAt(7, 12); // two tiles left of the slime: it comes and hits, and is killed
		Game.waitFor("a slime's hit", new Game.Condition() {
			public boolean holds() {
				return hero.hp < hp;
			}
		});
		// Fire attacks up to 80 times; the assert below tells a slow kill from one that never
		// happened.
		for (int i = 0; i < 80 && BattleScene.monsters.contains(slime); i++) {
			Game.press(-5);
		}
		assertFalse(BattleScene.monsters.contains(slime));
		script("change", new Game.Condition() {
			public boolean holds() {
				return BattleScene.getLabel(7) == 42;
			}
		});
		String saved = state();

		script("save", new Game.Condition() {
			public boolean holds() throws Exception {
				return Game.front() instanceof MenuScreen;
			}
		});
		assertEquals("等级 " + hero.level + "/n野外", BattleScene.slotSummaries[0]);
		script("fresh", new Game.Condition() {
			public boolean holds() {
				return BattleScene.getLabel(7) == 0;
			}
		});
		// Without this check, a fresh label that left everything as saved would make the load
		// comparison prove nothing.
		assertFalse(state().equals(saved));

		TitleMenuTest.title();
		TitleMenuTest.pick(0, 3);
		Game.press(-5);
		Game.press(-5); // load
		Game.waitFor("the field", new Game.Condition() {
			public boolean holds() throws Exception {
				return Game.front() instanceof BattleScene && Game.front().phase == 1 && !GameCanvas.containsWidget(TitleMenuTest.menu);
			}
		});
		assertEquals(saved, state());

		// The regex matches the first x,y pair, the one after the map title, so only the hero's
		// position changes, for example to 56,176.
		saved = state().replaceFirst("\\d+,\\d+", "56,176"); // the "event" record: kept while the town is visited
		script("event", new Game.Condition() {
			public boolean holds() throws Exception {
				return Game.front().phase == 1 && "野外".equals(BattleScene.mapTitle) && BattleScene.player.pixelX == 56;
			}
		});
		assertEquals(saved, state());
	}
}
