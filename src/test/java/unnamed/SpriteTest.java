/*
 * Loads sprite sheets from resources and checks the parsed frame data, the tick-driven action loop
 * and collision between one sprite's attack box and another's body box.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteTest {
	@BeforeClass
	public static void device() throws Exception {
		ImageManagerTest.useJ2seDisplay();
	}

	@Test
	public void readsTheSheetAndLoopsTheAction() throws Exception {
		Sprite s = new Sprite();
		s.load("/start.sprite", "/start.png");
		assertEquals(32, s.frameSize);
		assertEquals(ImageManager.indexOfResource("start"), s.resourceIndex);
		assertEquals(2, s.getActionCount());
		assertEquals(3, s.getLength());
		assertArrayEquals(new short[] { 107, -16, 32, 32 }, s.getCollisionBox());
		assertNull(s.getFrameRectAt(1));
		// isFinished turns true after the eighth update, while the last frame still shows; the
		// next update wraps back to frame 0.
		for (int i = 0; i < 8; i++) { // 3 frames of 3 ticks
			assertFalse(s.isFinished());
			s.update();
		}
		assertTrue(s.isFinished());
		s.setAction(0); // the same action does not restart
		assertEquals(2, s.getFrameIndex());
		s.update();
		assertEquals(0, s.getFrameIndex());
		s.setAction(1);
		assertEquals(1, s.getAction());
		assertEquals(0, s.getFrameIndex());
	}

	@Test
	public void attackBoxesHitTheOtherBodyBox() throws Exception {
		Sprite a = new Sprite();
		a.load("/unnamed/hit.sprite", "/start.png");
		// b takes its boxes from a, so only the positions differ.
		Sprite b = new Sprite(a);
		a.setPosition(0, 0);
		b.setPosition(20, 0); // attack box x 8..18 meets body box x 12..28
		assertTrue(a.collidesWith(b));
		assertFalse(b.collidesWith(a)); // b's attack box x 28..38 misses a's body x -8..8
		// At x 40, b's body box spans 32..48, clear of a's attack box at 8..18.
		b.setPosition(40, 0);
		assertFalse(a.collidesWith(b));
	}
}
