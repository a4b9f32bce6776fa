package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;

import javax.microedition.lcdui.*;

import org.junit.BeforeClass;
import org.junit.Test;

import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.ui.*;

import basic.BeginMidlet;

public class SceneLifecycleTest {
	static GameCanvas canvas;

	@BeforeClass
	public static void boot() throws Exception {
		ImageManagerTest.useJ2seDisplay();
		// The real device is wrapped so that getUIFactory answers with this factory and every
		// other call goes to the device.
		final Device device = DeviceFactory.getDevice(); // add a UI factory so a Canvas can be made
		// Only canvas and command UIs are built. An Alert, Form, List or TextBox would get a null
		// UI.
		final UIFactory factory = new UIFactory() {
			public EventDispatcher createEventDispatcher(Display d) { return null; }
			public AlertUI createAlertUI(javax.microedition.lcdui.Alert a) { return null; }
			public CanvasUI createCanvasUI(Canvas c) { return (CanvasUI) stub(CanvasUI.class); }
			public CommandUI createCommandUI(Command c) { return (CommandUI) stub(CommandUI.class); }
			public FormUI createFormUI(Form f) { return null; }
			public ListUI createListUI(List l) { return null; }
			public TextBoxUI createTextBoxUI(TextBox t) { return null; }
		};
		DeviceFactory.setDevice((Device) Proxy.newProxyInstance(SceneLifecycleTest.class.getClassLoader(),
				new Class[] { Device.class }, (p, m, a) -> m.getName().equals("getUIFactory") ? factory : m.invoke(device, a)));
		canvas = new GameCanvas();
		ScriptManager.clearAll(); // no boot script changing the stack
		BeginMidlet.initializing = false; // as the MIDlet constructor leaves it
	}

	// an interface whose methods do nothing (the UI parts a Canvas asks the device for)
	static Object stub(Class type) {
		// Boolean methods give false and int methods give 0. Interface results give a further
		// stub, and any other return type gives null.
		return Proxy.newProxyInstance(SceneLifecycleTest.class.getClassLoader(), new Class[] { type },
				(p, m, a) -> m.getReturnType() == boolean.class ? (Object) Boolean.FALSE
						: m.getReturnType() == int.class ? (Object) Integer.valueOf(0)
						: m.getReturnType().isInterface() ? stub(m.getReturnType()) : null);
	}

	@Test
	public void aScreenEntersThenRuns() {
		// A screen enters in phase 0, and its first render moves it to phase 1.
		GameCanvas.openPropMenu();
		assertEquals(0, GameCanvas.propMenu.phase);
		GameCanvas.propMenu.render(Image.createImage(240, 320).getGraphics());
		assertEquals(1, GameCanvas.propMenu.phase);
		// Removed so that later tests in this class start without the prop menu on the stack.
		GameCanvas.removeWidget(GameCanvas.propMenu);
	}

	@Test
	public void onlyTheFrontScreenGetsUpdate() {
		BigMapScreen back = new BigMapScreen(240, 320);
		BigMapScreen front = new BigMapScreen(240, 320);
		Script script = ImageManager.loadScript("/scene/bigmap.s");
		script.pushString("A,1,1,B,2,2");
		back.handleCommand(script, "setPlaces");
		script.pushString("A,1,1,B,2,2");
		front.handleCommand(script, "setPlaces");
		GameCanvas.bringToFront(back);
		GameCanvas.bringToFront(front);
		// Two keys in one bit mask. The front screen clears only the bit it uses, so the other bit
		// staying set shows the back screen was never updated.
		GameCanvas.keyState = 16896 | 65664; // down and right
		canvas.updateGame();
		assertFalse(GameCanvas.isKeyHeld(16896)); // the front screen took one key
		assertTrue(GameCanvas.isKeyHeld(65664)); // the one behind got no update
		// GameCanvas state is static, so it is emptied for the next test.
		GameCanvas.clearElements();
		GameCanvas.keyState = 0;
	}

	@Test
	public void theBigMapReportsToGameCanvasAndResumesItsScript() {
		ImageManager.loadScript("/scene/bigmap.s").start("main");
		canvas.updateGame(); // the script opens the big map and waits
		GameCanvas.keyState = 16896; // down: Forest
		canvas.updateGame();
		GameCanvas.keyState = 131136; // fire: onEvent(1560) takes the big map off the stack
		canvas.updateGame();
		GameCanvas.keyState = 16896;
		canvas.updateGame(); // no screen left to take the key; the script resumes with the choice
		assertTrue(GameCanvas.isKeyHeld(16896));
		// Label 3 holds the chosen place, 1 for Forest.
		assertEquals(1, BattleScene.getLabel(3));
		GameCanvas.keyState = 0;
	}
}
