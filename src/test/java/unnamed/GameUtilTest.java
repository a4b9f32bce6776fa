/*
 * Checks GameUtil's helpers: random ranges, integer trig in thousandths, splitting, reads in both
 * byte orders, and text wrapping with a fake 6 px font.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;

public class GameUtilTest {
	/**
	 * Each int is narrowed to a byte, so 0xFF is stored as -1; tests can write unsigned values
	 * directly.
	 */
	private static InputStream bytes(int... values) {
		byte[] data = new byte[values.length];
		for (int i = 0; i < values.length; i++) data[i] = (byte) values[i];
		return new ByteArrayInputStream(data);
	}

	@Test
	public void randomStaysInRangeAndAcceptsReversedBounds() {
		boolean[] seen = new boolean[4];
		for (int i = 0; i < 2000; i++) {
			int r = GameUtil.random(4);
			assertTrue(r >= 0 && r < 4);
			// Bounds are given high first; results must still fall in 1..3.
			int v = GameUtil.randomRange(3, 1);
			assertTrue(v >= 1 && v <= 3);
			// Over 2000 draws, seeing both ends shows the range is inclusive.
			seen[v] = true;
		}
		assertTrue(seen[1] && seen[3]);
	}

	@Test
	public void trigUsesThousandthsOfATurn() {
		assertEquals(0, GameUtil.sine(0));
		// A quarter turn is 250, so sine(250) is 1000 and sine(-250) is -1000.
		assertEquals(1000, GameUtil.sine(250));
		assertEquals(0, GameUtil.sine(500));
		assertEquals(-1000, GameUtil.sine(-250));
		assertEquals(1000, GameUtil.cosine(0));
		assertEquals(-1000, GameUtil.cosine(500));
		assertEquals(0, GameUtil.cosine(750));
		// The square root is truncated: 12*12 = 144 ≤ 150 < 169 = 13*13.
		assertEquals(12, GameUtil.sqrt(150));
	}

	@Test
	public void splitKeepsEmptyTokens() {
		assertArrayEquals(new String[] { "1", "", "3", "" }, GameUtil.split("1,,3,", ','));
		assertNull(GameUtil.split(null, ','));
	}

	@Test
	public void readersHonourByteOrder() throws Exception {
		assertEquals(255, GameUtil.readByte(bytes(0xFF)));
		assertEquals(0x1234, GameUtil.readShort(bytes(0x12, 0x34), 0));
		// Order flag 1 reads low byte first, so 0x12 0x34 gives 0x3412.
		assertEquals(0x3412, GameUtil.readShort(bytes(0x12, 0x34), 1));
		assertEquals(0x42534554, GameUtil.readInt(bytes('B', 'S', 'E', 'T'), 0));
		assertEquals(0x54455342, GameUtil.readInt(bytes('B', 'S', 'E', 'T'), 1));
		// A two-byte length (0,2 big-endian or 2,0 little-endian) precedes the characters.
		assertEquals("hi", GameUtil.readString(bytes(0, 2, 'h', 'i'), 0));
		assertEquals("hi", GameUtil.readString(bytes(2, 0, 'h', 'i'), 1));
	}

	@Test
	public void wrapTextBreaksAtSlashNAndWidth() {
		// every character 6 px wide
		final FontManager fonts = (FontManager) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { FontManager.class }, (p, m, a) -> m.getName().equals("init") ? null : 6);
		// A proxy device answers only getFontManager, so Font.getDefaultFont measures through the
		// fake manager.
		DeviceFactory.setDevice((Device) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { Device.class }, (p, m, a) -> m.getName().equals("getFontManager") ? fonts : null));
		Vector lines = new Vector();
		// "/n" forces a break after "ab". At 6 px per character, four characters (24 px) fit
		// within the 30 px bound, and a fifth would reach it, so "g" wraps alone.
		GameUtil.wrapText("ab/ncdefg", Font.getDefaultFont(), 30, 30, lines);
		assertEquals(3, lines.size());
		assertEquals("ab", lines.elementAt(0));
		assertEquals("cdef", lines.elementAt(1));
		assertEquals("g", lines.elementAt(2));
	}
}
