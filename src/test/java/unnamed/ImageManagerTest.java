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
		useJ2seDisplay();
	}

	@Test
	public void indexOfResourceTakesThePathFormsTheCodeUses() {
		assertEquals(20, ImageManager.indexOfResource("effect"));
		short next = ImageManager.indexOfResource("/ui/next.png");
		assertEquals("ui/next", ResourceIds.resourcePaths[next]);
		assertEquals(next, ImageManager.indexOfResource("next"));
		assertEquals("skill", ResourceIds.resourcePaths[ImageManager.indexOfResource("/skill")]);
		assertEquals("logo_1", ResourceIds.resourcePaths[ImageManager.indexOfResource("/logo_1.png")]);
		assertEquals(-1, ImageManager.indexOfResource("nothing"));
	}

	@Test
	public void everyNumberedSlotHasItsPng() {
		for (int i = 0; i < 176; i++) {
			assertNotNull(ResourceIds.resourcePaths[i], getClass().getResourceAsStream("/" + ResourceIds.resourcePaths[i] + ".png"));
		}
	}

	@Test
	public void slotNinePatchAndSpritesAreDrawnThroughTheQueue() throws Exception {
		Image screen = Image.createImage(240, 320);
		ImageManager.queueImage(89, 0, 0, 20);
		NinePatch box = new NinePatch();
		box.load(152, new short[] { 153, 154 }, null, new int[] { 0x00ff00 });
		box.drawWithDefault(null, 10, 10, 60, 40);
		Sprite menu = ImageManager.getSprite("/mainmenu.sprite", "/mainmenu.png");
		menu.setAction(1);
		menu.draw(150, 200, 2001);
		Sprite arrows = ImageManager.getSpriteFlagged("/ui/yljt.sprite", "/ui/yljt.png", true);
		arrows.setAction(1);
		arrows.draw(30, 300, 2001);
		ImageManager.drawQueue(screen.getGraphics());
		assertEquals(rgb(ImageManager.getImageById(89), 0, 0), rgb(screen, 100, 100));
		assertEquals(rgb(ImageManager.getImageById(152), 0, 0), rgb(screen, 10, 10));
		assertEquals(0xff00ff00, rgb(screen, 40, 30));
		assertEquals(0xff3cb43c, rgb(screen, 150, 200)); // cell 1 of both sheets is (60,180,60)
		assertEquals(0xff3cb43c, rgb(screen, 30, 300));
	}

	private static int rgb(Image image, int x, int y) {
		int[] p = new int[1];
		image.getRGB(p, 0, 1, x, y, 1, 1);
		return p[0];
	}

	// MicroEmulator's J2SE display without an emulator (GameCanvas and images need a device): resources from the
	// class path, colours as they are
	static void useJ2seDisplay() throws Exception {
		final DeviceDisplay display = new J2SEDeviceDisplay(null) {
			public boolean isColor() {
				return true;
			}

			public Image createImage(String name) throws IOException {
				return createImage(ImageManagerTest.class.getResourceAsStream(name));
			}
		};
		Field background = J2SEDeviceDisplay.class.getDeclaredField("backgroundColor");
		Field foreground = J2SEDeviceDisplay.class.getDeclaredField("foregroundColor");
		background.setAccessible(true);
		foreground.setAccessible(true);
		background.set(display, java.awt.Color.WHITE);
		foreground.set(display, java.awt.Color.BLACK);
		final J2SEFontManager fonts = new J2SEFontManager();
		DeviceFactory.setDevice((Device) Proxy.newProxyInstance(ImageManagerTest.class.getClassLoader(),
				new Class[] { Device.class }, (p, m, a) -> m.getName().equals("getDeviceDisplay") ? display
						: m.getName().equals("getFontManager") ? fonts : null));
		GameCanvas.screenWidth = 240; // as the GameCanvas constructor sets them
		GameCanvas.screenHeight = 320;
	}
}
