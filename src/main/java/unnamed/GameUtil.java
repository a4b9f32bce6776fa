package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;

// Static helpers: random numbers, integer trig, strings, binary readers, text and number drawing, config flags
public class GameUtil {
	// Config flags, set from /config.ini by GameCanvas.loadConfig
	public static boolean sayEnabled;
	public static boolean deadEnabled;
	public static boolean minusEnabled;
	public static boolean superEnabled;
	// Keep sprite images pre-split into frames (ImageManager.splitImage) instead of cutting regions per draw
	public static boolean spriteFlag;

	// Image id of each number font (drawNumber's font argument)
	public static short[] numberFontImageIds = new short[9];
	// Glyph order in a number-font image strip
	private static final String GLYPHS = "0123456789/%+-";

	// Last text wrapped by drawWrappedText; set to "" to force a new wrap
	public static String storyText = "";
	private static int storyWidth;
	private static Vector storyLines = new Vector();

	private static Random rand = new Random();

	// Uniform in [0, n)
	public static int random(int n) {
		// rand.nextInt() % n lies in (-n, n), so abs gives [0, n); n 0 throws ArithmeticException
		// and a negative n acts like |n|.
		return Math.abs(rand.nextInt() % n);
	}

	// Uniform in [a, b] inclusive; the bounds may come in either order
	public static int randomRange(int a, int b) {
		if (a > b) {
			int t = a;
			a = b;
			b = t;
		}
		// Example: randomRange(5, 2) swaps to 2..5 and returns 2 + random(4). b - a + 1 must fit
		// in an int.
		return a + random(b - a + 1);
	}

	// Angle in units where 1000 = 360 degrees; result scaled by 1000
	public static int sine(int a) {
		// a * PI / 500 turns the units into radians, and +0.5 with floor rounds: sine(250) = 1000,
		// sine(125) = 707.
		return (int) Math.floor(Math.sin(a * Math.PI / 500) * 1000 + 0.5);
	}

	public static int cosine(int a) {
		return (int) Math.floor(Math.cos(a * Math.PI / 500) * 1000 + 0.5);
	}

	public static int sqrt(int n) {
		// Truncates toward zero, so sqrt(15) = 3; a negative n gives NaN, which the cast turns
		// into 0.
		return (int) Math.sqrt(n);
	}

	// Splits at every sep; empty tokens are kept. null gives null.
	public static String[] split(String s, char sep) {
		if (s == null) {
			return null;
		}
		Vector parts = new Vector();
		int start = 0;
		int end;
		// split("a,,b", ',') gives {"a", "", "b"}; a trailing sep adds a final "", and "" gives
		// {""}.
		while ((end = s.indexOf(sep, start)) >= 0) {
			parts.addElement(s.substring(start, end));
			start = end + 1;
		}
		parts.addElement(s.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	public static int[] toIntArray(String[] values) {
		int[] result = new int[values.length];
		for (int i = 0; i < values.length; i++) {
			// Any non-numeric value, including an empty token from split, throws
			// NumberFormatException.
			result[i] = Integer.parseInt(values[i]);
		}
		return result;
	}

	// Widest string in GameCanvas.font
	public static int maxWidth(String[] values) {
		int max = 0;
		for (int i = 0; i < values.length; i++) {
			max = Math.max(max, GameCanvas.font.stringWidth(values[i]));
		}
		return max;
	}

	// Binary readers for the map files; order 0 = big-endian, otherwise little-endian
	public static int readByte(InputStream in) throws IOException {
		int b = in.read();
		if (b < 0) {
			throw new EOFException();
		}
		return b;
	}

	public static int readShort(InputStream in, int order) throws IOException {
		int b0 = readByte(in);
		int b1 = readByte(in);
		// Only order 0 is big-endian: bytes 0x12, 0x34 give 0x1234 with order 0 and 0x3412
		// otherwise; the result is unsigned, 0..65535.
		return order == 0 ? (b0 << 8) | b1 : (b1 << 8) | b0;
	}

	public static int readInt(InputStream in, int order) throws IOException {
		int lo = readShort(in, order);
		int hi = readShort(in, order);
		// Built from two unsigned halves, so all 32 bits come through and a set top bit gives a
		// negative int.
		return order == 0 ? (lo << 16) | hi : (hi << 16) | lo;
	}

	// 16-bit byte count (in the given order), then that many UTF-8 bytes
	public static String readString(InputStream in, int order) throws IOException {
		// The length is unsigned, so at most 65535 bytes; a short stream throws EOFException.
		byte[] bytes = new byte[readShort(in, order)];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) readByte(in);
		}
		return new String(bytes, "UTF-8");
	}

	// Breaks text into lines narrower than firstWidth (first line) and width (the rest);
	// "/n" and "/m" force a break, as GameCanvas.measureText counts them
	public static void wrapText(String text, Font font, int firstWidth, int width, Vector out) {
		StringBuffer line = new StringBuffer();
		int lineWidth = 0;
		int limit = firstWidth;
		int length = text.length();
		for (int i = 0; i < length; i++) {
			char c = text.charAt(i);
			// The two-character marker is consumed and never drawn; a '/' before any other
			// character is ordinary text. A break always ends a line, even an empty one.
			if (c == '/' && i + 1 < length && (text.charAt(i + 1) == 'n' || text.charAt(i + 1) == 'm')) {
				out.addElement(line.toString());
				line.setLength(0);
				lineWidth = 0;
				limit = width;
				i++;
				continue;
			}
			int w = font.charWidth(c);
			// >= keeps each line narrower than limit; the length check lets one character wider
			// than the limit still form a line, so the loop always advances.
			if (lineWidth + w >= limit && line.length() > 0) {
				out.addElement(line.toString());
				line.setLength(0);
				lineWidth = 0;
				limit = width;
			}
			line.append(c);
			lineWidth += w;
		}
		// Empty text, or text ending in a break, adds no trailing empty line.
		if (line.length() > 0) {
			out.addElement(line.toString());
		}
	}

	public static void wrapText(String text, int width, Vector out) {
		wrapText(text, GameCanvas.font, width, width, out);
	}

	// Wrapped text, one line every fontHeight + 1 pixels, queued at priority 2000
	public static void drawText(String text, int x, int y, int width, int anchor, int rgb) {
		Vector lines = new Vector();
		wrapText(text, width, lines);
		for (int i = 0; i < lines.size(); i++) {
			ImageManager.queueText((String) lines.elementAt(i), x, y + i * (GameCanvas.fontHeight + 1), anchor, rgb, 2000);
		}
	}

	// Like drawText, keeping only the lines that fit in height; the wrap is kept until the text changes
	public static void drawWrappedText(String text, int x, int y, int width, int height, int anchor, int rgb) {
		// Re-wrapping only when the text or width changes leaves just the queuing to do each
		// frame.
		if (!text.equals(storyText) || width != storyWidth) {
			storyLines = new Vector();
			wrapText(text, width, storyLines);
			storyText = text;
			storyWidth = width;
		}
		int step = GameCanvas.fontHeight + 1;
		// The whole last line must fit: height 30 with fontHeight 9 (step 10) shows 3 lines.
		for (int i = 0; i < storyLines.size() && (i + 1) * step <= height; i++) {
			ImageManager.queueText((String) storyLines.elementAt(i), x, y + i * step, anchor, rgb, 2000);
		}
	}

	// Bitmap number font numberFontImageIds[font] (glyph strip in GLYPHS order), 7x7 glyphs
	public static void drawNumber(int font, String s, int x, int y, int layer) {
		drawNumber(font, s, x, y, 7, 7, layer);
	}

	public static void drawNumber(int font, String s, int x, int y, int glyphWidth, int glyphHeight, int layer) {
		for (int i = 0; i < s.length(); i++) {
			// Characters outside GLYPHS are skipped but keep their slot, so the following glyphs
			// stay in place.
			int glyph = GLYPHS.indexOf(s.charAt(i));
			if (glyph >= 0) {
				// Glyph g is cut from x = g * glyphWidth, e.g. '%' (index 11) from x 77 with
				// 7-pixel glyphs.
				ImageManager.queueImageRegion(numberFontImageIds[font], x + i * glyphWidth, y, glyph * glyphWidth, 0, glyphWidth, glyphHeight, 20, 0, layer);
			}
		}
	}

	// Box ia of a's current frame overlaps box ib of b's current frame (each at its sprite's position)
	public static boolean spritesCollide(Sprite a, Sprite b, int ia, int ib) {
		short[] r = b.getFrameRectAt(ib);
		// A missing box on b gives false; a's box is placed at a's own position by collidesRect.
		return r != null && a.collidesRect(ia, b.getX() + r[0], b.getY() + r[1], r[2], r[3]);
	}

	// Box filled top to bottom from colors[0] to colors[1], outlined in border
	public static void drawGradientBox(int x, int y, int w, int h, int[] colors, int border) {
		for (int row = 0; row < h; row++) {
			int rgb = 0;
			// Shifts 0, 8 and 16 interpolate each 8-bit channel on its own; bits above 23 are not
			// carried.
			for (int shift = 0; shift <= 16; shift += 8) {
				int from = (colors[0] >> shift) & 255;
				int to = (colors[1] >> shift) & 255;
				// max(1, h - 1) avoids dividing by zero when h is 1 and makes the last row exactly
				// colors[1].
				rgb |= (from + (to - from) * row / Math.max(1, h - 1)) << shift;
			}
			ImageManager.queueTyped((byte) 1, x, y + row, w, 1, true, 20, rgb, 2000);
		}
		ImageManager.queueTyped((byte) 1, x, y, w, h, false, 20, border, 2000);
	}
}
