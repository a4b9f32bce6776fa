package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The world map opened by the script command main.toBigMap (id 1560, script handler "bm").
// Script API: bm.setPlaces("name,x,y,name,x,y,...") sets the places (screen pixels) before main.toBigMap.
// The direction keys move the cursor from place to place; fire picks the place, the right soft key goes back.
// On closing it reports 1560 and resumes the waiting script with the place index pushed (-1 = back).
public class BigMapScreen extends Scene implements ScriptListener {
	// the script waiting in main.toBigMap
	static Script pendingScript;
	private Image mapImage;
	private String[] placeNames;
	private short[] placeX;
	private short[] placeY;
	private int cursor;

	public BigMapScreen(int width, int height) {
		super(width, height);
	}

	public void prepare() {
		mapImage = ImageManager.getImageByName("/bigmap.png");
		cursor = 0;
	}

	public void update() {
		if (GameCanvas.consumeKey(8200) || GameCanvas.consumeKey(32800)) {
			cursor = (cursor + placeNames.length - 1) % placeNames.length;
		} else if (GameCanvas.consumeKey(16896) || GameCanvas.consumeKey(65664)) {
			cursor = (cursor + 1) % placeNames.length;
		} else if (GameCanvas.consumeKey(131136)) {
			choose(cursor);
		} else if (GameCanvas.consumeKey(524288)) {
			choose(-1);
		}
	}

	private void choose(int place) {
		sceneManager.onEvent(screenId, 0, place, null);
		pendingScript.pushInt(place);
		pendingScript.setActive(true);
		pendingScript = null;
	}

	public void paint(Graphics g) {
		g.setClip(0, 0, viewWidth, viewHeight);
		g.drawImage(mapImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		for (int i = 0; i < placeNames.length; i++) {
			g.setColor(i == cursor ? 0xFFFF00 : 0xFFFFFF);
			g.fillRect(placeX[i] - 2, placeY[i] - 2, 5, 5);
			g.drawString(placeNames[i], placeX[i], placeY[i] - 4, Graphics.BOTTOM | Graphics.HCENTER);
		}
		g.setColor(0xFF0000);
		g.drawRect(placeX[cursor] - 6, placeY[cursor] - 6, 12, 12);
	}

	public void handleCommand(Script script, String command) {
		if (command.equals("setPlaces")) {
			String[] parts = GameUtil.split(script.readString(), ',');
			int count = parts.length / 3;
			placeNames = new String[count];
			placeX = new short[count];
			placeY = new short[count];
			for (int i = 0; i < count; i++) {
				placeNames[i] = parts[i * 3];
				placeX[i] = (short) Integer.parseInt(parts[i * 3 + 1]);
				placeY[i] = (short) Integer.parseInt(parts[i * 3 + 2]);
			}
		}
	}
}
