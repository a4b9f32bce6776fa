/*
 * Boots to the title menu; answering the music prompt with key -7 leaves the music volume at 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BootTest {

	@Test
	public void bootsThroughTheLogoAndTheMusicPromptToTheTitleMenu() throws Exception {
		Game.bootToMenu();
		assertEquals(0, GameCanvas.musicVolume);
	}
}
