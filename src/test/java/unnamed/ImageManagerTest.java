/*
 * Exercises ImageManager, NinePatch, Sprite, DialogBox and TileMap on MicroEmulator's J2SE display
 * without starting the emulator. useJ2seDisplay installs a proxy device once per class, with white
 * background and black foreground. Each drawing test queues its draws, flushes them with drawQueue
 * into a 240x320 off-screen image, and reads single pixels back through rgb. Pixel checks must
 * come after drawQueue, since the draw calls only queue.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;

public class ImageManagerTest {
	@BeforeClass
	public static void device() throws Exception {
		// Runs before any test, since images and fonts are made through the installed device.
		useJ2seDisplay();
	}

	@Test
	public void indexOfResourceTakesThePathFormsTheCodeUses() {
		assertEquals(20, ImageManager.indexOfResource("effect"));
		short next = ImageManager.indexOfResource("/ui/next.png");
		// A leading slash and the .png suffix are dropped, so the long and short forms share one
		// index.
		assertEquals("ui/next", ResourceIds.resourcePaths[next]);
		assertEquals(next, ImageManager.indexOfResource("next"));
		assertEquals("skill", ResourceIds.resourcePaths[ImageManager.indexOfResource("/skill")]);
		assertEquals("logo_1", ResourceIds.resourcePaths[ImageManager.indexOfResource("/logo_1.png")]);
		// An unknown name yields -1 rather than an index.
		assertEquals(-1, ImageManager.indexOfResource("nothing"));
	}

	@Test
	public void everyNumberedSlotHasItsPng() {
		// Each numbered slot's path plus ".png" must load from the class path; a failure names the
		// path.
		for (int i = 0; i < 176; i++) {
			assertNotNull(ResourceIds.resourcePaths[i], getClass().getResourceAsStream("/" + ResourceIds.resourcePaths[i] + ".png"));
		}
	}

	@Test
	public void slotNinePatchAndSpritesAreDrawnThroughTheQueue() throws Exception {
		Image screen = Image.createImage(240, 320);
		ImageManager.queueImage(89, 0, 0, 20);
		NinePatch box = new NinePatch();
		// The fill colour is given without alpha, 0x00ff00; the pixel read back at (40,30) is
		// opaque, 0xff00ff00.
		box.load(152, new short[] { 153, 154 }, null, new int[] { 0x00ff00 });
		box.drawWithDefault(null, 10, 10, 60, 40);
		Sprite menu = ImageManager.getSprite("/mainmenu.sprite", "/mainmenu.png");
		menu.setAction(1);
		menu.draw(150, 200, 2001);
		Sprite arrows = ImageManager.getSpriteFlagged("/ui/yljt.sprite", "/ui/yljt.png", true);
		arrows.setAction(1);
		arrows.draw(30, 300, 2001);
		// Nothing queued above reaches the screen until this call.
		ImageManager.drawQueue(screen.getGraphics());
		assertEquals(rgb(ImageManager.getImageById(89), 0, 0), rgb(screen, 100, 100));
		assertEquals(rgb(ImageManager.getImageById(152), 0, 0), rgb(screen, 10, 10));
		assertEquals(0xff00ff00, rgb(screen, 40, 30));
		assertEquals(0xff3cb43c, rgb(screen, 150, 200)); // cell 1 of both sheets is (60,180,60)
		assertEquals(0xff3cb43c, rgb(screen, 30, 300));
	}

	@Test
	public void solidBlocksKeepTheirOwnColourAndTheBeveledPatchDraws() throws Exception {
		Image screen = Image.createImage(240, 320);
		// Each block is checked at its own centre, so one colour must not leak into the other.
		ImageManager.queueTyped((byte) 8, 0, 0, 40, 40, true, 0, 0xff0000ff, 2000); // two blocks in one frame
		ImageManager.queueTyped((byte) 8, 100, 100, 10, 10, true, 0, 0xffff0000, 2000);
		NinePatch bevel = new NinePatch();
		bevel.load(152, new short[] { 153, 154 }, null, null);
		// Kind 2 selects the bevelled drawing, checked at its left edge: (150,20) must be opaque
		// black.
		bevel.kind = 2;
		bevel.drawWithDefault(null, 150, 10, 40, 30);
		ImageManager.drawQueue(screen.getGraphics());
		assertEquals(0xff0000ff, rgb(screen, 20, 20));
		assertEquals(0xffff0000, rgb(screen, 105, 105));
		assertEquals(0xff000000, rgb(screen, 150, 20));
	}

	@Test
	public void dialogTextMayEndWithAColourMark() throws Exception {
		DialogBox box = new DialogBox(240, 320);
		box.setBounds(4, 200, 232, 60, 3);
		// The text ends on a colour mark. The expected colorIndex {-1, 2} gives one entry per text
		// segment, with the final mark taking no segment of its own.
		box.setText("长老：快/2走/1");
		// colorIndex is private, so it is read through Game.get by reflection.
		assertArrayEquals(new byte[] { -1, 2 }, (byte[]) Game.get(DialogBox.class, box, "colorIndex"));
	}

	@Test
	public void theMapBufferKeepsToItsClipAndEachTilesetTurnsOnlyItsTiles() throws Exception {
		TileMap map = new TileMap();
		assertTrue(map.load("/map/town.map") && map.loadSection(0) && map.loadSection(1) && map.loadSection(2));
		TileMapView view = new TileMapView(map);
		view.setClip(0, 0, 32, 32);
		// Until tiles are drawn, the buffer is black. Inside the 32x32 clip, (20,20) reads black;
		// (100,100) lies outside it and keeps the white background set in useJ2seDisplay.
		view.allocBuffer(240, 320); // black until tiles are drawn into it
		Image screen = Image.createImage(240, 320);
		view.paint(screen.getGraphics());
		assertEquals(0xff000000, rgb(screen, 20, 20));
		assertEquals(0xffffffff, rgb(screen, 100, 100));
		// a one-tile sheet and t0; the only tile is t0's frame 5 with transform 1
		SpriteSheet small = new SpriteSheet(124, 16, 16, 1, 1, new SpriteFrame[] { new SpriteFrame(0, 0, 0, 0, 0, null) });
		map.tilesets = new SpriteSheet[] { small, map.getTileset(0) };
		// The packed tile is 2<<12 | 1<<9 | 6 = 8192 + 512 + 6 = 8710.
		map.layers = new TileLayer[] { new TileLayer(16, 16, 1, 1, new short[] { (short) (2 << 12 | 1 << 9 | 6) }) };
		// alphaEnabled is on only for offsetGids. The finally restores false even if the call
		// throws, so other tests see the default.
		TileMap.alphaEnabled = true;
		try {
			map.offsetGids(0);
		} finally {
			TileMap.alphaEnabled = false;
		}
		// After the offset, frame 5 with transform 1 of tileset 1's image must have a built image.
		assertNotNull(ImageManager.getFrameImage(map.getTileset(1).imageId, 5, 1, false));
	}

	/**
	 * Reads one ARGB pixel, alpha in the top byte, into a one-element buffer.
	 */
	private static int rgb(Image image, int x, int y) {
		int[] p = new int[1];
		image.getRGB(p, 0, 1, x, y, 1, 1);
		return p[0];
	}

	// MicroEmulator's J2SE display without an emulator (GameCanvas and images need a device): resources from the
	// class path, colours as they are
	static void useJ2seDisplay() throws Exception {
		// The anonymous display reports colour and loads named images from this class's resources,
		// so paths resolve on the test class path.
		final DeviceDisplay display = new J2SEDeviceDisplay(null) {
			public boolean isColor() {
				return true;
			}

			public Image createImage(String name) throws IOException {
				return createImage(ImageManagerTest.class.getResourceAsStream(name));
			}
		};
		// The colour fields are private. They are set by reflection so that undrawn screen areas
		// read white.
		Field background = J2SEDeviceDisplay.class.getDeclaredField("backgroundColor");
		Field foreground = J2SEDeviceDisplay.class.getDeclaredField("foregroundColor");
		background.setAccessible(true);
		foreground.setAccessible(true);
		background.set(display, java.awt.Color.WHITE);
		foreground.set(display, java.awt.Color.BLACK);
		final J2SEFontManager fonts = new J2SEFontManager();
		// The proxy device answers only getDeviceDisplay and getFontManager; every other method
		// returns null.
		DeviceFactory.setDevice((Device) Proxy.newProxyInstance(ImageManagerTest.class.getClassLoader(),
				new Class[] { Device.class }, (p, m, a) -> m.getName().equals("getDeviceDisplay") ? display
						: m.getName().equals("getFontManager") ? fonts : null));
		GameCanvas.screenWidth = 240; // as the GameCanvas constructor sets them
		GameCanvas.screenHeight = 320;
	}
}
