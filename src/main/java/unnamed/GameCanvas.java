/*
 * Runs the game's main screen: one thread loads queued music, updates scenes, repaints and sleeps
 * each frame, while paint stacks the scene list and then the overlays (notices, tips, subtitles,
 * fade, starburst, dialog, column effect). Scenes live in a static vector whose index 0 is the
 * front: it is drawn last and is the only one given update(). Script commands reach handleCommand,
 * which tries command groups in turn. Commands that must wait for the player pause their Script,
 * store it in a field and reactivate it later from onEvent, popNotify or paint. Overlays bracket
 * their lifetime with suspendMapFlag and restoreMapFlag, which share one saved copy of
 * BattleScene.enemiesRun.
 */
package unnamed;

import basic.BeginMidlet;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class GameCanvas extends Canvas implements EventHandler, Runnable, ScriptListener {

	/**
	 * Event ids compared in onEvent to tell which scene reported back; the splash id also reaches
	 * the splash screen through setId.
	 */
	private final int idLogo = 1001;

	private final int idLogoEnd = 1002;

	private final int idMap = 1201;

	private final int idDialog = 1301;

	private final int idEffect = 1501;

	private final int idBigMap = 1560;

	private final int idNote = 1701;

	/**
	 * Target frame period in milliseconds used by run(); drawStarburst switches it between 80 and
	 * 200, and showMap puts it back to 80.
	 */
	public static short frameDelay = 80;

	private static long frameElapsed;

	private static long sleepTime;

	public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	public static final byte fontHeight = (byte) font.getHeight();

	/**
	 * Width of one wide glyph, used by addNotify to estimate how wide a notice is from its
	 * character count alone.
	 */
	public static final byte charWidth = (byte) font.stringWidth("宽");

	/**
	 * Kept static so startThread creates at most one loop thread.
	 */
	private static Thread gameThread;

	/**
	 * Set once to 240 by 320 in the constructor; every layout computation in this class reads
	 * these.
	 */
	public static short screenWidth;

	public static short screenHeight;

	private static GameCanvas instance;

	/**
	 * Scene stack: bringToFront inserts at index 0, paint draws from the last index down so index
	 * 0 ends on top, and updateGame calls update() only on index 0.
	 */
	private static Vector elements;

	private static SplashScreen logoScreen;

	private static MenuScreen menuScreen;

	/**
	 * The dialog is kept out of the scene stack; paint and updateGame draw and tick it on their
	 * own while DialogBox.active is set.
	 */
	private static DialogBox msgBox;

	/**
	 * Created lazily by showEffect and dropped by paint once the effect reports done and opening.
	 */
	private static DotColumns effect;

	private static BigMapScreen bigMap;

	public static BattleScene map;

	public static GameScene propMenu;

	/**
	 * Registry of named handlers: "main", "temp", "map", "bm", "note", and "menu" once showMenu
	 * first runs.
	 */
	private static ScriptManager screens;

	/**
	 * Script paused by say and select commands; woken by the dialog event in onEvent.
	 */
	public static Script pendingScript;

	/**
	 * Script paused by toEffect; woken when the column effect finishes in paint or when the effect
	 * event arrives.
	 */
	private static Script effectScript;

	private static Script logoScript;

	/**
	 * Script paused by toBuyMenu; woken only when the prop menu closes with result 12.
	 */
	public static Script buyScript;

	private static ScriptBridge tempLayer;

	/**
	 * Filled from the dialog event value whenever its result is not 1; read back by getSelect.
	 */
	public static short selectedIndex;

	public static int frameCount;

	public static boolean ready = true;

	public static int delayCounter = 0;

	/**
	 * Receives the wrapped lines of each showMessage call.
	 */
	public static Vector messageLog = new Vector();

	/**
	 * Source ARGB pixels of the fade image; null until loadFadeImage runs and again after
	 * clearFadeCache.
	 */
	static int[] screenPixels;

	/**
	 * Same pixels with alpha forced to zero; drawFade raises the alpha step by step toward
	 * screenPixels.
	 */
	static int[] fadePixels;

	public static boolean starburstActive = false;

	/**
	 * Signed ray length: starts at 300 and falls each frame, and the burst ends once its magnitude
	 * passes 400.
	 */
	static int starburstRadius = 300;

	static short starX;

	static short starY;

	private static boolean subtitleActive;

	/**
	 * When false, the key in bit 1 may cut subtitles short and a skip hint is drawn; setOver sets
	 * it true, hiding both.
	 */
	private static boolean subtitleSkippable;

	private static Script talkScript;

	private static Sprite talkBox;

	/**
	 * Wrapped lines of the current subtitle page, rebuilt by setupSubtitles.
	 */
	private static Vector subtitleLines;

	private static String[] subtitleTexts;

	private short subtitleScrollY;

	private short subtitleStartY;

	/**
	 * Set only by the subtitles command, so that single page ends as soon as it has scrolled past
	 * instead of turning to a next page.
	 */
	private static boolean autoCloseSubtitles;

	/**
	 * Top edge for the text fade and clip; set to -1000 between pages so the page-end test in
	 * drawSubtitles stays false until the next page is set up.
	 */
	private short subtitleY;

	private byte subtitleIndex;

	/**
	 * Box action at which a finished page ends the whole subtitle run instead of turning.
	 */
	private byte subtitleLastIndex;

	private static Player midiPlayer;

	public static String musicPath = "";

	/**
	 * Set by playMusic and setMusicVolume; run() builds the player on the game thread and clears
	 * it, also on failure, so a bad file is not retried every frame.
	 */
	private static boolean musicPending = false;

	/**
	 * Zero means silent: run() will not create a player while it is 0, and a closing stopMusic
	 * sets it back to 0.
	 */
	public static byte musicVolume;

	private static VolumeControl volumeControl;

	private static byte musicLoops;

	/**
	 * Maps slot index to device key code; loaded from config.ini and searched by keyPressed and
	 * keyReleased.
	 */
	public static int[] keyMap;

	/**
	 * Bit i is set while the key in keyMap slot i is down (modulo 20); bit 0 is set by keyReleased
	 * and cleared by keyPressed.
	 */
	public static int keyState;

	public static boolean savedMapFlag;

	public static boolean mapMoveActive;

	public static short mapMoveTarget;

	/**
	 * Bag, equipment, skill slots and gold parked by saveProp and put back by revertProp; they
	 * hold the original arrays, not copies.
	 */
	Item[] savedProps;

	Item[] savedEquips;

	Item[] savedExtra;

	byte[] savedEquipIds;

	int savedMoney;

	int savedMinMoney;

	/**
	 * Script waiting on the current notice; popNotify wakes it and toCue hands the slot over to
	 * the next script.
	 */
	public static Script cueScript;

	public static NinePatch spriteBox;

	/**
	 * Holds pairs: the notice text at even indexes and its pixel height, as a string, at the
	 * following odd index.
	 */
	public static Vector notifyQueue = new Vector();

	/**
	 * Index of the pair now shown, so its text is at queueIndex * 2.
	 */
	public static byte queueIndex;

	public static boolean notifyActive;

	private static short notifyWidth = 176;

	static short notifyY = 0;

	static short notifyX = 0;

	int textColor = 16777215;

	static long notifyTime;

	/**
	 * Milliseconds after which a notice advances by itself; 0 disables that.
	 */
	static int notifyDelay;

	/**
	 * Milliseconds before a key may dismiss a notice; while paused, updateGame counts it down once
	 * per frame instead.
	 */
	static int holdCounter;

	public static boolean tipActive;

	public static boolean savedFlagSet = false;

	static String tipText;

	public static byte tipKind;

	static short tipHeight;

	/**
	 * Order matters: loadConfig fills keyMap before any input, the scenes are registered before
	 * the start script runs, and instance is set before that script so static helpers such as
	 * showMenu can pass it to new scenes.
	 */
	public GameCanvas() {
		setFullScreenMode(true);
		screenWidth = 240;
		screenHeight = 320;
		loadConfig();
		screens = ScriptManager.getInstance();
		screens.register(this, "main");
		tempLayer = new ScriptBridge();
		screens.register(tempLayer, "temp");
		map = new BattleScene(screenWidth, screenWidth);
		screens.register(map, "map");
		map.setId(idMap);
		map.setCanvas(this);
		bigMap = new BigMapScreen(screenWidth, screenHeight);
		bigMap.setId(idBigMap);
		bigMap.setCanvas(this);
		screens.register(bigMap, "bm");
		propMenu = new GameScene(screenWidth, screenHeight, this);
		propMenu.layout(176, 200);
		propMenu.setId(idNote);
		propMenu.setCanvas(this);
		screens.register(propMenu, "note");
		msgBox = new DialogBox(screenWidth, screenHeight);
		msgBox.setId(idDialog);
		msgBox.setCanvas(this);
		elements = new Vector();
		instance = this;
		initSprites();
		Script script = ImageManager.loadScript("/gamess/begin.s");
		script.start("main");
		BattleScene.loadFromStore();
	}

	/**
	 * Key "0" gives the number of key slots, with 20 used both as the default and when the value
	 * is 0; each slot i is then read from the key named by its index. Example: a value of 12
	 * creates keyMap[0..11] from keys "0" through "11". The four flags are on only when their
	 * value is exactly 1; "super" defaults to off, the rest to on.
	 */
	public void loadConfig() {
		ConfigReader config = ImageManager.getConfig("/config.ini");
		int count = config.getInt("0", 20);
		int size = count == 0 ? 20 : count;
		keyMap = new int[size];
		for (int i = size - 1; i > -1; i--) {
			keyMap[i] = config.getInt(new StringBuffer().append("").append(i).toString(), 0);
		}
		GameUtil.sayEnabled = config.getInt("isSay", 1) == 1;
		GameUtil.deadEnabled = config.getInt("isDead", 1) == 1;
		GameUtil.minusEnabled = config.getInt("isMinus", 1) == 1;
		GameUtil.superEnabled = config.getInt("super", 0) == 1;
	}

	/**
	 * Loads the shared nine-patch frame and fills digit image ids: slots 0 to 2 get 138 to 140,
	 * slots 3 to 6 get 36 to 39, and slot 8 gets 58, leaving slot 7 as it was.
	 */
	private void initSprites() {
		spriteBox = new NinePatch();
		spriteBox.load(149, new short[] { 150, 151 }, null, new int[] { 9977904 });
		for (int i = 0; i < 3; i++) {
			GameUtil.numberFontImageIds[i] = (short) (138 + i);
		}
		for (int i = 3; i < 7; i++) {
			GameUtil.numberFontImageIds[i] = (short) (36 + (i - 3));
		}
		GameUtil.numberFontImageIds[8] = 58;
	}

	public static void updateScreens() {
		screens.updateAll();
	}

	public static GameCanvas getInstance() {
		return instance;
	}

	public void startThread() {
		if (gameThread == null) {
			gameThread = new Thread(this);
			gameThread.start();
		}
	}

	public static void showMessage(String text) {
		GameUtil.wrapText(text, font, screenWidth, screenWidth, messageLog);
	}

	/**
	 * Layering follows call order: black clear, scenes back to front, notice, tip, subtitles and
	 * other queued images via drawQueue, then the fade over a fresh black fill, starburst, dialog,
	 * and the column effect on top.
	 */
	protected void paint(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		graphics.setFont(font);
		// Guards the scene list while it is walked; updateGame and the script commands change it
		// from the game thread.
		synchronized (elements) {
			for (int i = elements.size() - 1; i >= 0; i--) {
				Scene widget = (Scene) elements.elementAt(i);
				if (widget.visible) {
					widget.render(graphics);
				}
			}
		}
		drawNotify(graphics);
		drawTip(graphics);
		drawSubtitles(graphics);
		ImageManager.drawQueue(graphics);
		if (MenuScreen.fadeActive) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			// drawFade returns false once no pixel's alpha changed, which is when the menu is
			// flagged as initialized.
			if (!drawFade(graphics, MenuScreen.fadeImageId, MenuScreen.fadeX, MenuScreen.fadeY, 5, 0)) {
				MenuScreen.initialized = true;
			}
		}
		drawStarburst(graphics, starX, starY);
		if (DialogBox.active) {
			msgBox.render(graphics);
		}
		// The column effect runs only while the battle map is in phase 1 and before
		// DotColumns.started is set, which openBigMap does.
		if (effect != null && !DotColumns.started && map.phase == 1) {
			effect.step();
			effect.draw(graphics);
			if (DotColumns.done) {
				// Done once per effect: the waiting script resumes, the field is cleared so it is
				// not woken twice, and enemy movement is restored.
				if (effectScript != null) {
					effectScript.setActive(true);
					effectScript = null;
					restoreMapFlag();
				}
				if (effect.opening) {
					effect = null;
				}
			}
		}
	}

	public static void clearFadeCache() {
		screenPixels = null;
		fadePixels = null;
	}

	/**
	 * Copies the image's ARGB once into screenPixels and a second array with alpha cleared; later
	 * calls do nothing until clearFadeCache.
	 */
	public static void loadFadeImage(int imageId) {
		if (screenPixels == null) {
			Image image = ImageManager.getImageById(imageId);
			int width = image.getWidth();
			int height = image.getHeight();
			screenPixels = new int[width * height];
			image.getRGB(screenPixels, 0, width, 0, 0, width, height);
			fadePixels = new int[screenPixels.length];
			System.arraycopy(screenPixels, 0, fadePixels, 0, screenPixels.length);
			for (int i = 0; i < screenPixels.length; i++) {
				fadePixels[i] &= 0xFFFFFF;
			}
		}
	}

	// Raises each pixel's alpha toward the source image; returns true while still fading in.
	public static boolean drawFade(Graphics graphics, int imageId, int x, int y, int alphaStep, int offset) {
		// Each call adds alphaStep to every pixel still below its source alpha. Example with step
		// 5 and source alpha 255: 0, 5, 10 and so on, reaching 255 after 51 calls; the call after
		// that changes nothing and returns false. The scan length is imageWidth minus offset.
		if (screenPixels == null) {
			loadFadeImage(imageId);
		}
		boolean changed = false;
		int imageWidth = ImageManager.getImageWidth(imageId);
		int imageHeight = ImageManager.getImageHeight(imageId);
		for (int k = 0; k < screenPixels.length; k++) {
			int alpha = (fadePixels[k] & ~0xFFFFFF) >>> 24;
			if (alpha < (screenPixels[k] & ~0xFFFFFF) >>> 24) {
				fadePixels[k] = alpha + alphaStep << 24 | fadePixels[k] & 0xFFFFFF;
				changed = true;
			}
		}
		if (fadePixels != null) {
			graphics.drawRGB(fadePixels, 0, imageWidth - offset, x, y, imageWidth, imageHeight, true);
		}
		return changed;
	}

	/**
	 * Runs once per paint: scrolls the current page up 2 pixels, checks whether it has left the
	 * window, then queues the backdrop, box sprite and lines for drawing through ImageManager.
	 */
	private void drawSubtitles(Graphics graphics) {
		if (subtitleActive) {
			int skip = 0;
			// consumeKey clears the bit, so one press skips once and is not seen by scenes later
			// in the frame.
			if (!subtitleSkippable && consumeKey(2)) {
				skip = 1;
			}
			subtitleScrollY -= 2;
			int size = subtitleLines.size();
			// The page counts as finished when its last line's bottom is above subtitleY plus one
			// line.
			if (subtitleScrollY + fontHeight * size < subtitleY + fontHeight) {
				if (autoCloseSubtitles) {
					skip = 1;
				} else if (talkBox.getAction() == subtitleLastIndex) {
					skip = 1;
				} else {
					// Otherwise the page turns: the index moves on and the box animation steps to
					// its next action, and the next text is set up once that action finishes.
					subtitleY = -1000;
					subtitleIndex++;
					if (subtitleIndex != 1) {
						talkBox.setAction(talkBox.getAction() + 1);
					} else {
						setupSubtitles(subtitleIndex, subtitleTexts[subtitleIndex]);
					}
				}
			}
			// Ending wakes the script that started the subtitles and clears all subtitle state so
			// drawSubtitles does nothing next frame.
			if (skip != 0) {
				if (talkScript != null) {
					talkScript.setActive(true);
					talkScript = null;
				}
				subtitleActive = false;
				autoCloseSubtitles = false;
				talkBox = null;
				subtitleLines.removeAllElements();
				return;
			}
			ImageManager.queueTyped((byte) 1, 0, 0, screenWidth, screenHeight, true, 20, 0, 2000);
			if (subtitleIndex > 0 && talkBox != null) {
				int boxOffset = 15;
				ImageManager.queueTyped((byte) 1, screenWidth / 2, screenHeight / 2 - 95, 160, 95, true, 17, 14007390, 2001);
				talkBox.update();
				talkBox.draw(screenWidth / 2, screenHeight / 2 + boxOffset, 2001);
				// Odd actions are box transitions; when one finishes the box moves to the next
				// even action and the page at subtitleIndex is wrapped and started.
				if (talkBox.getAction() % 2 == 1 && talkBox.isFinished()) {
					talkBox.setAction(talkBox.getAction() + 1);
					setupSubtitles(subtitleIndex, subtitleTexts[subtitleIndex]);
				}
			}
			int lineCount = subtitleLines.size();
			// Lines less than three line heights below the window top are dimmed.
			int fadeLimit = subtitleY + (fontHeight + 1) * 3;
			for (int i = lineCount - 1; i >= 0; i--) {
				String line = (String) subtitleLines.elementAt(i);
				int lineY = subtitleScrollY + (fontHeight + 1) * i;
				int color;
				// Lines near the top edge fade out toward black
				if (lineY <= fadeLimit) {
					color = 16777215 - 1118481 * Math.min((fadeLimit - lineY) / 3, 15);
				} else {
					color = 16777215;
				}
				ImageManager.queueTextClipped(line, screenWidth / 2, lineY, 0, subtitleY, screenWidth, subtitleStartY, 17, color, 2001);
			}
			if (!subtitleSkippable) {
				ImageManager.queueText("0键跳过", screenWidth - 2, screenHeight - 2, 40, 16777215, 2001);
			}
		}
	}

	/**
	 * Draws the pair at queueIndex; the frame's height is the stored text height plus 10 pixels of
	 * padding.
	 */
	private void drawNotify(Graphics graphics) {
		if (notifyActive) {
			if (notifyQueue.size() <= 0) {
				return;
			}
			if (spriteBox != null) {
				int textHeight = Integer.parseInt((String) notifyQueue.elementAt(queueIndex * 2 + 1));
				spriteBox.drawWithDefault(graphics, notifyX, notifyY, notifyWidth, textHeight + 10);
			} else {
				graphics.setColor(0);
				graphics.fillRect(notifyX, notifyY, notifyWidth, fontHeight + 10);
			}
			GameUtil.drawText((String) notifyQueue.elementAt(queueIndex * 2), screenWidth / 2, notifyY + 5, 170, 17, textColor);
		}
	}

	/**
	 * Restarts the burst at radius 300 centred on the given point; paint draws it until it
	 * expires.
	 */
	public static void startStarburst(int x, int y) {
		starburstActive = true;
		starburstRadius = 300;
		starX = (short) x;
		starY = (short) y;
	}

	private void drawStarburst(Graphics graphics, int x, int y) {
		// Radius falls by 30 each frame except inside 150..170, where it falls by 5 with a 200 ms
		// frame, giving one slow frame. From 300: 270, 240, 210, 180, 150, then 145 slowly, then
		// 115, 85 and on through negative values; at -425 the magnitude test fails and the burst
		// stops.
		if (starburstActive && Math.abs(starburstRadius) <= 400) {
			if (starburstRadius >= 150 && starburstRadius <= 170) {
				frameDelay = 200;
				starburstRadius -= 5;
			} else {
				frameDelay = 80;
				starburstRadius -= 30;
			}
			for (int ray = 0; ray < 12; ray++) {
				// Ten of the twelve 30-degree directions are drawn; ray 0 and ray 6 are skipped.
				if (ray != 0 && ray != 6) {
					int angle = ray * 30;
					// The helper input is the angle in thousandths of a full turn, and the product
					// is divided by 1000 to give a pixel offset for the current radius.
					int dx = GameUtil.sine(1000 * angle / 360) * starburstRadius / 1000;
					int dy = GameUtil.cosine(1000 * angle / 360) * starburstRadius / 1000;
					// Rays with either offset under 5 pixels are not drawn.
					if (Math.abs(dx) >= 5 && Math.abs(dy) >= 5) {
						graphics.setColor(16764108);
						// Each ray runs from half its length out to the tip, drawn as five lines
						// with slightly shifted end points in two colours.
						graphics.drawLine(x + dx / 2, y + dy / 2, dx + x, dy + y);
						graphics.drawLine(x + dx / 2, y + dy / 2, dx + x + 2, dy + y + 3);
						graphics.drawLine(x + dx / 2, y + dy / 2, dx + x + 1, dy + y + 3);
						graphics.setColor(16777215);
						graphics.drawLine(x + dx / 2, y + dy / 2, dx + x + 1, dy + y + 1);
						graphics.drawLine(x + dx / 2, y + dy / 2, dx + x + 2, dy + y + 2);
					}
				}
			}
			return;
		}
		starburstActive = false;
	}

	/**
	 * Page 0 uses the full-screen window from y 20; other pages use a window near the centre. Both
	 * start the text at screenHeight - 20, which is 300, and wrap to screenWidth - 25, which is
	 * 215 pixels.
	 */
	private void setupSubtitles(int index, String text) {
		if (index == 0) {
			subtitleY = 20;
			subtitleScrollY = (short) (screenHeight - 20);
			subtitleStartY = (short) (screenHeight - 40);
		} else {
			subtitleY = (short) (screenHeight / 2 + 30);
			subtitleScrollY = (short) (screenHeight - 20);
			subtitleStartY = (short) (screenHeight / 2 - 50);
		}
		subtitleLines = new Vector();
		GameUtil.wrapText(text, screenWidth - 25, subtitleLines);
	}

	/**
	 * Only tears down the current player and records the request; run() builds the new player on
	 * the game thread. A null or empty path leaves the current music alone.
	 */
	public static void playMusic(String path, int loops) {
		if (path == null || path.equals("")) {
			return;
		}
		// Stop if started, free if prefetched, then close, so the old player releases its
		// resources before a new one is made.
		if (midiPlayer != null) {
			try {
				if (midiPlayer.getState() == Player.STARTED) {
					midiPlayer.stop();
				}
				if (midiPlayer.getState() == Player.PREFETCHED) {
					midiPlayer.deallocate();
				}
				midiPlayer.close();
				midiPlayer = null;
			} catch (MediaException ex) {
				ex.printStackTrace();
			}
		}
		musicPath = path;
		musicLoops = (byte) loops;
		musicPending = true;
	}

	/**
	 * Restarts a player stopped by stopMusic(false); any error is ignored.
	 */
	public static void resumeMusic() {
		try {
			if (midiPlayer != null) {
				midiPlayer.start();
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Level 0 closes the player. Otherwise, with no volume control yet, the pending flag makes
	 * run() create a player at this level.
	 */
	public static void setMusicVolume(int level) {
		if (level == 0) {
			stopMusic(true);
		} else {
			musicVolume = (byte) level;
			if (volumeControl != null) {
				volumeControl.setLevel(level);
			} else {
				musicPending = true;
			}
		}
	}

	/**
	 * With close set, the player is released and the volume reset to 0, so run() will not restart
	 * music until a volume is set again; without it the player is only stopped and resumeMusic can
	 * restart it.
	 */
	public static void stopMusic(boolean close) {
		try {
			if (midiPlayer != null) {
				if (close) {
					if (midiPlayer.getState() == Player.STARTED) {
						midiPlayer.stop();
					}
					if (midiPlayer.getState() == Player.PREFETCHED) {
						midiPlayer.deallocate();
					}
					midiPlayer.close();
					midiPlayer = null;
					volumeControl = null;
					musicVolume = 0;
				} else {
					midiPlayer.stop();
				}
			}
		} catch (Exception ex) {
		}
		musicPending = false;
	}

	/**
	 * Frame loop: create queued music, update, request a repaint, then sleep out the rest of
	 * frameDelay. It returns, ending the thread, only after a quit request.
	 */
	public void run() {
		while (true) {
			long startTime = System.currentTimeMillis();
			try {
				if (musicPending && musicVolume != 0) {
					midiPlayer = Manager.createPlayer(getClass().getResourceAsStream(musicPath), "audio/midi");
					if (midiPlayer.getState() == Player.UNREALIZED) {
						midiPlayer.realize();
					}
					if (midiPlayer.getState() == Player.REALIZED) {
						midiPlayer.prefetch();
					}
					midiPlayer.setLoopCount(musicLoops);
					midiPlayer.start();
					volumeControl = (VolumeControl) midiPlayer.getControl("VolumeControl");
					// Volume must be applied after start because the control is fetched from the
					// started player.
					volumeControl.setLevel(musicVolume);
					musicPending = false;
				}
			} catch (MediaException ex) {
				musicPending = false;
			} catch (Exception ex) {
				musicPending = false;
			}
			updateGame();
			repaint();
			frameElapsed = System.currentTimeMillis() - startTime;
			if (frameElapsed < frameDelay) {
				try {
					// Sleeps 2 ms short of the target period. Example: with an 80 ms period and 30
					// ms of work it sleeps 48 ms; work of 80 ms or more skips the sleep.
					sleepTime = frameDelay - frameElapsed - 2L;
					if (sleepTime < 0L) {
						sleepTime = 0L;
					}
					Thread.sleep(sleepTime);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
			} else if (frameElapsed > frameDelay) {
			}
			// A pending URL is launched first; if a quit was also requested the game is destroyed
			// right after, otherwise the loop continues.
			if (BeginMidlet.urlPending) {
				if (BeginMidlet.quitRequested) {
					yieldThread();
				}
				BeginMidlet.getInstance().launchPlatformUrl();
				if (BeginMidlet.quitRequested) {
					stopMusic(true);
					BeginMidlet.getInstance().destroy();
					return;
				}
			} else if (BeginMidlet.quitRequested) {
				stopMusic(true);
				yieldThread();
				BeginMidlet.getInstance().destroy();
				return;
			}
		}
	}

	public static boolean isKeyHeld(int key) {
		return (keyState & key) != 0;
	}

	/**
	 * Reads and clears the given bits, so each press is handled once until keyPressed sets the bit
	 * again.
	 */
	public static boolean consumeKey(int key) {
		boolean held = (keyState & key) != 0;
		keyState &= ~key;
		return held;
	}

	/**
	 * True while bit 0 is clear, which keyPressed causes and keyReleased undoes.
	 */
	public static boolean isMenuKeyFree() {
		return (keyState & 1) == 0;
	}

	/**
	 * True for any state other than empty or only bit 0.
	 */
	public static boolean hasAnyKeyHeld() {
		if (keyState != 1 && keyState != 0) {
			return true;
		}
		return false;
	}

	// Bit 0 is set while no key is down; the other bits follow the slots configured in keyMap.
	public void keyPressed(int keyCode) {
		// The scan runs from the highest slot down to slot 1 and stops at the first slot whose
		// code matches; the modulo keeps the bit inside the low 20 bits.
		keyState &= 0xFFFFFFFE;
		for (int i = keyMap.length - 1; i > 0; i--) {
			if (keyMap[i] == keyCode) {
				keyState |= 1 << i % 20;
				break;
			}
		}
	}

	public void keyReleased(int keyCode) {
		// Sets bit 0 on every release, even while other keys stay down.
		keyState |= 1;
		for (int i = keyMap.length - 1; i > 0; i--) {
			if (keyMap[i] == keyCode) {
				keyState &= ~(1 << i % 20);
				break;
			}
		}
	}

	/**
	 * While paused, only the countdown and resume check run: once holdCounter drops below zero and
	 * a key is held, the game unpauses, restarts music, drops the pause notice and clears all key
	 * bits so the waking press is not acted on.
	 */
	public void updateGame() {
		if (BeginMidlet.initializing) {
			if (--holdCounter < 0 && hasAnyKeyHeld()) {
				BeginMidlet.initializing = false;
				resumeMusic();
				popNotify();
				keyState = 0;
			}
			return;
		}
		// Scenes tick only once the column effect is done; every active scene ticks, but only the
		// front one gets update(), and not while the dialog is open, so input goes to one place.
		updateScreens();
		if (DotColumns.done) {
			for (int i = elements.size() - 1; i >= 0; i--) {
				Scene widget = (Scene) elements.elementAt(i);
				if (widget.active) {
					widget.tickScene();
				}
				if (i == 0 && widget.needsUpdate && !DialogBox.active) {
					widget.update();
				}
			}
		}
		frameCount++;
		if (notifyActive) {
			checkIdleTimeout();
		}
		if (DialogBox.active) {
			msgBox.tickScene();
			msgBox.update();
		}
	}

	/**
	 * Two ways to advance a notice: by time after notifyDelay ms when that is non-zero, or by one
	 * of the masked keys once holdCounter ms have passed. Example: toCue uses 2000 and 500, so it
	 * advances after 2 s or on a key after 0.5 s.
	 */
	public static void checkIdleTimeout() {
		if (notifyDelay != 0 && System.currentTimeMillis() - notifyTime >= notifyDelay) {
			notifyTime = System.currentTimeMillis();
			popNotify();
		}
		if (System.currentTimeMillis() - notifyTime >= holdCounter) {
			if (consumeKey(131136)) {
				notifyTime = System.currentTimeMillis();
				popNotify();
			}
		}
	}

	public static void removeWidget(Scene scene) {
		elements.removeElement(scene);
	}

	/**
	 * Removing first keeps the scene in the list once.
	 */
	public static void bringToFront(Scene scene) {
		if (elements.contains(scene)) {
			elements.removeElement(scene);
		}
		elements.insertElementAt(scene, 0);
	}

	public static boolean containsWidget(Scene scene) {
		return elements.contains(scene);
	}

	public void yieldThread() {
		Thread.yield();
	}

	/**
	 * Reuses the effect object between calls; movement is suspended here and restored by paint
	 * when the effect ends.
	 */
	public void showEffect(int effectId) {
		if (effect == null) {
			effect = new DotColumns();
		}
		effect.setup(effectId, 8000);
		suspendMapFlag();
	}

	/**
	 * The battle map leaves the stack and DotColumns.started is set, which stops paint from
	 * running the column effect while the big map is shown.
	 */
	public void openBigMap() {
		if (bigMap == null) {
			bigMap = new BigMapScreen(screenWidth, screenHeight);
			bigMap.setId(idBigMap);
			bigMap.setCanvas(this);
			screens.register(bigMap, "bm");
		}
		removeWidget(map);
		bigMap.prepare();
		DotColumns.started = true;
		bringToFront(bigMap);
	}

	public static void openPropMenu() {
		propMenu.init();
		suspendMapFlag();
		bringToFront(propMenu);
	}

	/**
	 * The three shop arguments go straight to openShop after a fresh init.
	 */
	public static void openPropMenuWith(int first, int second, int third) {
		propMenu.init();
		propMenu.openShop(first, second, third);
		suspendMapFlag();
		bringToFront(propMenu);
	}

	public static void clearElements() {
		elements = new Vector();
	}

	/**
	 * Options are comma-separated. Rows are as wide as the widest option plus 16 and at least 20
	 * high, and the list is centred. Example: three options with 20-pixel rows start at y (320 -
	 * 60) / 2 = 130. State 2 marks a list; waitTicks holds it for 8 ticks.
	 */
	public void showSelectList(String text) {
		msgBox.initOptionFrame();
		String[] options = GameUtil.split(text, ',');
		msgBox.setRowSize(GameUtil.maxWidth(options) + 16, Math.max(20, fontHeight + 2));
		msgBox.setListPosition((screenWidth - msgBox.listWidth) / 2, (screenHeight - msgBox.rowHeight * options.length) / 2);
		msgBox.setOptions(options);
		DialogBox.waitTicks = 8;
		DialogBox.state = 2;
	}

	/**
	 * A target of -1 means no look; zero or more is an actor index and a negative value is a
	 * monster index given by negation. onEvent undoes the look when the dialog closes with result
	 * 1.
	 */
	public void showSay(String text, int target, int speed, boolean atTop) {
		if (target != -1) {
			mapMoveActive = true;
			mapMoveTarget = (short) target;
			if (mapMoveTarget >= 0) {
				map.setActorLook(mapMoveTarget, speed, -1);
			} else {
				map.setMonsterLook(-mapMoveTarget, speed, -1);
			}
		} else {
			mapMoveActive = false;
		}
		msgBox.initFrame();
		if (DialogBox.cursorIcon == null) {
			DialogBox.cursorIcon = ImageManager.getSprite("/ui/next.sprite", "/ui/next.png");
		}
		// Three text lines plus 16 pixels of frame, placed 5 pixels above the bottom, or at y 5
		// when atTop is set.
		int y = screenHeight - DialogBox.lineHeight * 3 - 5 - 16;
		if (atTop) {
			y = 5;
		}
		msgBox.setBounds(4, y, screenWidth - 8, DialogBox.lineHeight * 3 + 16, 3);
		msgBox.setText(text);
		DialogBox.waitTicks = 8;
		DialogBox.state = 1;
		BattleScene.stopPlayer();
		suspendMapFlag();
	}

	public void showLogo() {
		if (logoScreen == null) {
			logoScreen = new SplashScreen(screenWidth, screenWidth);
			logoScreen.setId(idLogo);
			logoScreen.setCanvas(this);
		}
		bringToFront(logoScreen);
	}

	/**
	 * Sets the map's exit flag and brings it to the front at the normal frame period.
	 */
	public static void showMap() {
		BattleScene.exitRequested = true;
		bringToFront(map);
		frameDelay = 80;
	}

	/**
	 * Created once and registered as "menu"; clearElements then drops every other scene so the
	 * menu is the only one shown. A loop count of -1 repeats the menu music indefinitely.
	 */
	public static void showMenu() {
		if (menuScreen == null) {
			menuScreen = new MenuScreen(screenWidth, screenWidth);
			menuScreen.setId(1101);
			menuScreen.setCanvas(instance);
			screens.register(menuScreen, "menu");
		}
		playMusic("/music/menu.mid", -1);
		menuScreen.loadResources();
		clearElements();
		bringToFront(menuScreen);
	}

	/**
	 * Events from scenes come back here by id; most wake the script paused for that scene and, for
	 * overlays, restore enemy movement.
	 */
	public void onEvent(int eventId, int result, int value, String text) {
		if (eventId == idLogo) {
			// The first logo event wakes the script but keeps the reference; the end event wakes
			// it again, then releases the splash screen and the image cache.
			if (logoScript != null) {
				logoScript.setActive(true);
			}
		} else if (eventId == idLogoEnd) {
			if (logoScript != null) {
				logoScript.setActive(true);
				logoScript = null;
			}
			removeWidget(logoScreen);
			logoScreen.releaseResources();
			logoScreen = null;
			ImageManager.clearImageCache();
		} else if (eventId == 1101) {
			propMenu.createSprites();
			if (result == 0) {
				removeWidget(menuScreen);
			}
		} else if (eventId == idDialog) {
			if (pendingScript != null) {
				pendingScript.setActive(true);
			}
			// Result 1 means the dialog was closed, so a pending look is undone; any other result
			// carries the chosen row in value.
			if (result == 1) {
				if (mapMoveActive) {
					if (mapMoveTarget >= 0) {
						map.setActorLook(mapMoveTarget, -1, 0);
					} else {
						map.setMonsterLook(-mapMoveTarget, -1, 0);
					}
					mapMoveActive = false;
				}
			} else {
				selectedIndex = (short) value;
			}
			restoreMapFlag();
		} else if (eventId == idEffect) {
			if (effectScript != null) {
				effectScript.setActive(true);
			}
		} else if (eventId == idBigMap) {
			removeWidget(bigMap);
		} else if (eventId == 1701) {
			removeWidget(propMenu);
			propMenu.clearState();
			if (result == 1) {
				showMenu();
			} else if (result == 12 && buyScript != null) {
				buyScript.setActive(true);
				buyScript = null;
			}
			restoreMapFlag();
		}
	}

	/**
	 * Resets hero, store data, items, missions and labels for a new game, fills slots 0 and 1,
	 * then sets the four BattleScene flags.
	 */
	public void initGame() {
		map.initHero();
		BattleScene.loadFromStore();
		Item.reset();
		BattleScene.missions.removeAllElements();
		BattleScene.onlyMissionIds.removeAllElements();
		BattleScene.resetLabels();
		BattleScene.assignSlot(0, 2, 0);
		BattleScene.assignSlot(1, 2, 1);
		BattleScene.boxesReady = true;
		BattleScene.debugMode = true;
		BattleScene.editMode = true;
		BattleScene.defeatPending = true;
	}

	/**
	 * Groups are tried in a fixed order and the first that returns true ends the search. Commands
	 * no group claims fall to the three fixed replies below, or are ignored.
	 */
	public void handleCommand(Script script, String command) {
		if (runTalkScript(script, command)) {
			return;
		}
		if (runLogoScript(script, command)) {
			return;
		}
		if (runItemScript(script, command)) {
			return;
		}
		if (runMenuScript(script, command)) {
			return;
		}
		if (runPropScript(script, command)) {
			return;
		}
		if (command.equals("isbbx")) {
			script.pushBoolean(true);
		} else if (command.equals("isMID")) {
			script.pushBoolean(false);
		} else if (command.equals("ishn")) {
			script.pushBoolean(false);
		}
	}

	/**
	 * Returns false only for commands it does not know; known ones return true even when disabled.
	 */
	private boolean runTalkScript(Script script, String command) {
		if (command.equals("say")) {
			if (!GameUtil.sayEnabled) {
				return true;
			}
			// The script stays paused until the dialog event. Operands are read as speed, target,
			// then text.
			pendingScript = script;
			pendingScript.setActive(false);
			int speed = script.readInt();
			int target = script.readInt();
			showSay(script.readString(), target, speed, false);
		} else if (command.equals("sayUp")) {
			if (!GameUtil.sayEnabled) {
				return true;
			}
			pendingScript = script;
			pendingScript.setActive(false);
			int speed = script.readInt();
			int target = script.readInt();
			showSay(script.readString(), target, speed, true);
		} else if (command.equals("return")) {
			if (map != null) {
				map.resetState();
			}
		} else if (command.equals("showMap")) {
			showMap();
		} else if (command.equals("toSelect")) {
			pendingScript = script;
			pendingScript.setActive(false);
			showSelectList(script.readString());
			suspendMapFlag();
		} else if (command.equals("toSelectSay")) {
			pendingScript = script;
			pendingScript.setActive(false);
			String options = script.readString();
			String sayText = script.readString();
			showSelectList(options);
			showSay(sayText, -1, 0, false);
			// State 3 shows the option list and the say box together; it is set after showSay
			// because showSay writes state 1.
			DialogBox.state = 3;
		} else if (command.equals("getSelect")) {
			script.pushInt(selectedIndex);
		} else if (command.equals("toEffect")) {
			effectScript = script;
			effectScript.setActive(false);
			showEffect(script.readInt());
		} else if (command.equals("clearScript")) {
			ScriptManager.releaseOthers(script);
		} else if (command.equals("initGame")) {
			initGame();
		} else if (command.equals("toBigMap")) {
			script.setActive(false);
			BigMapScreen.pendingScript = script;
			openBigMap();
		} else if (command.equals("loadMusic")) {
			playMusic(script.readString(), -1);
		} else if (command.equals("gameExit")) {
			BeginMidlet.requestQuit();
		} else if (command.equals("toHint")) {
			// Operands are keep-open flag, hold ms, delay ms and text. Without keep-open the
			// script pauses as cueScript until the notice is popped.
			boolean keepOpen = script.readBoolean();
			int hold = script.readInt();
			int delay = script.readInt();
			pushNotify(script.readString(), delay, hold);
			if (!keepOpen) {
				script.setActive(false);
				cueScript = script;
			}
		} else if (command.equals("toCue")) {
			// Wakes the script waiting on the previous cue and pauses this one in its place.
			pushNotify(script.readString(), 2000, 500);
			script.setActive(false);
			if (cueScript != null) {
				cueScript.setActive(true);
			}
			cueScript = script;
		} else if (command.equals("setStart")) {
			// Reads the page texts from the highest index down, then the image name, then the
			// sprite path. Page 1 is shown first and the run ends when the box reaches action 4.
			int count = script.readInt();
			subtitleTexts = new String[count];
			for (int i = count - 1; i >= 0; i--) {
				subtitleTexts[i] = script.readString();
			}
			String pngName = script.readString();
			talkBox = ImageManager.getSprite(script.readString(), pngName);
			subtitleLastIndex = 4;
			subtitleIndex = 1;
			setupSubtitles(subtitleIndex, subtitleTexts[subtitleIndex]);
			subtitleActive = true;
			subtitleSkippable = false;
			talkScript = script;
			talkScript.setActive(false);
		} else if (command.equals("subtitles")) {
			// A single page shown in the full-screen window; it ends as soon as it has scrolled
			// past, and the next operand decides whether the key skip is offered.
			subtitleTexts = new String[1];
			subtitleTexts[0] = script.readString();
			subtitleIndex = 0;
			setupSubtitles(0, subtitleTexts[0]);
			subtitleActive = true;
			subtitleSkippable = script.readBoolean();
			autoCloseSubtitles = true;
			talkScript = script;
			talkScript.setActive(false);
		} else if (command.equals("setOver")) {
			int count = script.readInt();
			subtitleTexts = new String[count];
			for (int i = count - 1; i >= 0; i--) {
				subtitleTexts[i] = script.readString();
			}
			String pngName = script.readString();
			talkBox = ImageManager.getSprite(script.readString(), pngName);
			// The box starts at action 6 and the run ends at its last action; key skipping is
			// turned off.
			talkBox.setAction(6);
			subtitleLastIndex = (byte) (talkBox.getActionCount() - 1);
			subtitleSkippable = true;
			subtitleIndex = 1;
			setupSubtitles(subtitleIndex, subtitleTexts[subtitleIndex]);
			subtitleActive = true;
			talkScript = script;
			talkScript.setActive(false);
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Each setter stores the value as a byte, so values above 127 wrap, and saves the store at
	 * once; getNum always reports 99999.
	 */
	private boolean runPropScript(Script script, String command) {
		if (command.equals("setMoneyMultiple")) {
			Item.moneyMultiple = (byte) script.readInt();
			BattleScene battle = map;
			BattleScene.saveToStore();
		} else if (command.equals("setExpMultiple")) {
			Item.expMultiple = (byte) script.readInt();
			BattleScene.saveToStore();
		} else if (command.equals("getMoneyMultiple")) {
			script.pushInt(Item.moneyMultiple);
		} else if (command.equals("getExpMultiple")) {
			script.pushInt(Item.expMultiple);
		} else if (command.equals("setDropMultiple")) {
			Item.dropMultiple = (byte) script.readInt();
			BattleScene.saveToStore();
		} else if (command.equals("getDropMultiple")) {
			script.pushInt(Item.dropMultiple);
		} else if (command.equals("getMoneyMax")) {
			script.pushInt(Item.maxGold);
		} else if (command.equals("getEquipMax")) {
			script.pushBoolean(Item.equipMax);
		} else if (command.equals("setEquipMax")) {
			Item.equipMax = script.readBoolean();
			BattleScene.saveToStore();
		} else if (command.equals("getRevert")) {
			script.pushBoolean(Item.autoPotion);
		} else if (command.equals("setRevert")) {
			Item.autoPotion = script.readBoolean();
			BattleScene.saveToStore();
		} else {
			if (!command.equals("getNum")) {
				return false;
			}
			script.pushInt(99999);
		}
		return true;
	}

	private boolean runMenuScript(Script script, String command) {
		if (command.equals("toMenu")) {
			// Dropping the menu makes showMenu build a fresh one that uses the new script path.
			menuScreen = null;
			MenuScreen.scriptPath = script.readString();
			showMenu();
		} else if (command.equals("toPropMenu")) {
			openPropMenu();
			propMenu.enterStatus();
			propMenu.resetSelection();
			GameScene.dialogOpen = true;
		} else if (!command.equals("toGameMenu")) {
			// Operands are read as keep-open, first, second, third and passed to the shop in
			// reverse order. Without keep-open the script pauses until the menu closes with result
			// 12.
			if (command.equals("toBuyMenu")) {
				boolean keepOpen = script.readBoolean();
				int first = script.readInt();
				int second = script.readInt();
				openPropMenuWith(script.readInt(), second, first);
				if (keepOpen) {
					buyScript = null;
				} else {
					buyScript = script;
					script.setActive(false);
				}
			} else if (command.equals("toNoteMenu")) {
				showNotes(false);
			} else if (command.equals("removeMenu")) {
				removeWidget(propMenu);
				propMenu.clearState();
			} else if (command.equals("setMenuKey")) {
				// Fakes a press of the key in the given slot: keyState becomes 1, keyPressed
				// clears bit 0 and sets the slot's bit, and the prop menu handles it at once with
				// its repeat count reset.
				int key = script.readInt();
				keyState = 1;
				GameScene.inputReady = true;
				getInstance().keyPressed(keyMap[key]);
				propMenu.repeatCount = 0;
				propMenu.handleInput();
			} else if (command.equals("initRename")) {
				propMenu.init();
				propMenu.showNameInput(script);
				bringToFront(propMenu);
			} else {
				if (!command.equals("menuIsBack")) {
					return false;
				}
				GameScene.inputReady = script.readBoolean();
			}
		}
		return true;
	}

	private boolean runItemScript(Script script, String command) {
		if (command.equals("addProp")) {
			// Operands are count, id, then category. One item is built and copies are added one at
			// a time; each copy that does not fit is dropped into the scene, and the number that
			// fit is pushed.
			int count = script.readInt();
			int id = script.readInt();
			Item item = Item.create(script.readInt(), id, 0);
			int added = 0;
			for (int i = 0; i < count; i++) {
				if (Item.addCopyToBag(item)) {
					BattleScene.notifyItemChanged(item, true);
					added++;
				} else {
					GameScene.dropItem(item);
				}
			}
			script.pushInt(added);
		} else if (command.equals("removeProp")) {
			int count = script.readInt();
			int id = script.readInt();
			int category = script.readInt();
			for (int i = 0; i < count; i++) {
				Item.removeByType(category, id);
			}
		} else if (command.equals("wearEquip")) {
			int level = script.readInt();
			int grade = script.readInt();
			// Category 0 uses the weapon slot and anything else the other slot, since XOR with 1
			// swaps 0 and 1. The level applies only to weapons and only when equipMax is off.
			// Whatever was equipped goes back into the bag first.
			int id = script.readInt();
			int category = script.readInt();
			Item item = Item.create(category, id, grade);
			int slot;
			if (category == 0) {
				slot = Item.weaponSlot;
				if (!Item.equipMax) {
					Item.upgradeTo(item, level);
				}
			} else {
				slot = Item.weaponSlot ^ 1;
			}
			Item.addToBag(Item.equipped[slot]);
			Item.canEquip(BattleScene.player, slot, item);
		} else if (command.equals("doffEquip")) {
			int category = script.readInt();
			int slot;
			if (category == 0) {
				slot = Item.weaponSlot;
			} else {
				slot = Item.weaponSlot ^ 1;
			}
			Item.addToBag(Item.equipped[slot]);
			Item.canEquip(BattleScene.player, slot, null);
		} else if (command.equals("addEquipPro")) {
			int exp = script.readInt();
			if (Item.equipped[Item.weaponSlot] != null) {
				Item.equipped[Item.weaponSlot].addExp(exp);
			}
		} else if (command.equals("addEquipLevel")) {
			if (Item.equipped[Item.weaponSlot] != null) {
				Item.equipped[Item.weaponSlot].levelUp();
			}
		} else if (command.equals("clearRes")) {
		} else if (command.equals("addEquip")) {
			int level = script.readInt();
			int grade = script.readInt();
			int id = script.readInt();
			Item item = Item.create(script.readInt(), id, grade);
			Item.upgradeTo(item, level);
			if (!Item.addToBag(item)) {
				GameScene.dropItem(item);
			}
		} else if (command.equals("addMoney")) {
			Item.addGold(script.readInt());
		} else if (command.equals("minusMoney")) {
			Item.addGold(-script.readInt());
		} else if (command.equals("getMoney")) {
			script.pushInt(Item.goldTotal);
		} else if (command.equals("bagIsFull")) {
			script.pushBoolean(Item.isBagFull());
		} else if (command.equals("getPropSurplus")) {
			script.pushInt(Item.countEmpty());
		} else if (command.equals("getPropNum")) {
			int id = script.readInt();
			script.pushInt(Item.countOf(script.readInt(), id));
		} else if (command.equals("randomNum")) {
			int max = script.readInt();
			script.pushInt(GameUtil.randomRange(script.readInt(), max));
		} else if (command.equals("isHaveEquip")) {
			int id = script.readInt();
			int category = script.readInt();
			// Pushes true for the first equipped item matching both category and id, and returns
			// at once so false is not pushed as well.
			for (int i = 0; i < Item.equipped.length; i++) {
				if (Item.equipped[i] != null && Item.equipped[i].category == category && Item.equipped[i].id == id) {
					script.pushBoolean(true);
					return true;
				}
			}
			script.pushBoolean(false);
		} else if (command.equals("setMoneyLimit")) {
			// Every bag entry of category 4 is removed and gold is zeroed, then the old total is
			// added back through addGold so it is rebuilt under the new stack limit.
			Item.stackLimit = script.readInt();
			for (int i = 0; i < Item.capacity; i++) {
				if (Item.bag[i] != null && Item.bag[i].category == 4) {
					Item.bag[i] = null;
				}
			}
			int gold = Item.goldTotal;
			Item.goldTotal = 0;
			Item.partialGold = 0;
			Item.addGold(gold);
			BattleScene battle = map;
			BattleScene.saveToStore();
		} else if (command.equals("getMoneyLimit")) {
			script.pushInt(Item.stackLimit);
		} else if (command.equals("gridNum")) {
			// Bag size in rows of six; an 18-slot bag gives 3.
			script.pushInt(Item.capacity / 6);
		} else if (command.equals("getGameNum")) {
			script.pushInt(Item.capacityStep / 6);
		} else if (command.equals("getMinMoney")) {
			script.pushInt(Item.partialGold);
		} else if (command.equals("saveProp")) {
			// Parks the current inventory and gives an empty one: 18 bag slots, 2 equipment slots,
			// 2 skill slots and no gold. revertProp must follow to bring the parked arrays back.
			Item.bypass = true;
			savedProps = Item.bag;
			savedEquips = Item.equipped;
			savedEquipIds = BattleScene.player.skillSlots;
			savedMoney = Item.goldTotal;
			savedMinMoney = Item.partialGold;
			Item.bag = new Item[18];
			Item.equipped = new Item[2];
			BattleScene.player.skillSlots = new byte[2];
			Item.goldTotal = 0;
			Item.partialGold = 0;
		} else if (command.equals("revertProp")) {
			Item.bypass = false;
			Item.bag = savedProps;
			Item.equipped = savedEquips;
			BattleScene.player.skillSlots = savedEquipIds;
			Item.goldTotal = savedMoney;
			Item.partialGold = savedMinMoney;
			savedProps = null;
			savedEquips = null;
			savedExtra = null;
			savedEquipIds = null;
		} else if (command.equals("clearProp")) {
			Item.bag = new Item[Item.capacity];
			Item.equipped = new Item[2];
			Item.goldTotal = 0;
			Item.partialGold = 0;
		} else if (command.equals("enlargeProp")) {
			Item.expandBag(script.readInt());
			BattleScene battle = map;
			BattleScene.saveToStore();
		} else {
			if (!command.equals("addGameNum")) {
				return false;
			}
			int first = script.readInt();
			// Each unit adds six slots to capacityStep before the bag is expanded by the same
			// count and the store is saved.
			Item.capacityStep += first * 6;
			Item.expandBag(first);
			BattleScene battle = map;
			BattleScene.saveToStore();
		}
		return true;
	}

	/**
	 * Each logo command points the splash screen at an id from the script and, apart from the
	 * colour command, pauses the script as logoScript until the splash reports back.
	 */
	private boolean runLogoScript(Script script, String command) {
		if (command.equals("addSpriteLogo")) {
			int logoId = script.readInt();
			logoScreen.setId(logoId);
			String imagePath = script.readString();
			String spritePath = script.readString();
			logoScreen.startAnimation(ImageManager.getSprite(spritePath, imagePath), screenWidth / 2, GameCanvas.screenHeight / 2 + 25);
			script.setActive(false);
			logoScript = script;
			// Returns false although handled, so handleCommand goes on to the later groups, none
			// of which claim this command.
			return false;
		}
		if (command.equals("addImageLogo")) {
			int logoId = script.readInt();
			logoScreen.setId(logoId);
			int duration = script.readInt();
			String imageName = script.readString();
			logoScreen.setLogo(ImageManager.getImageByName(imageName), screenWidth / 2, screenHeight / 2, duration);
			script.setActive(false);
			logoScript = script;
		} else if (command.equals("addMusicLogo")) {
			int logoId = script.readInt();
			logoScreen.setId(logoId);
			logoScreen.showPrompt();
			script.setActive(false);
			logoScript = script;
		} else if (command.equals("setLogoBgColor")) {
			// Colour operands are read as blue, green, red and passed as red, green, blue.
			int blue = script.readInt();
			int green = script.readInt();
			int red = script.readInt();
			logoScreen.setBackground(red, green, blue);
		} else if (command.equals("addG")) {
			logoScreen.setId(idLogo);
			logoScreen.loadLogos();
			script.setActive(false);
			logoScript = script;
		} else {
			if (!command.equals("toLogo")) {
				return false;
			}
			logoScript = script;
			showLogo();
		}
		return true;
	}

	/**
	 * Does nothing while the prop menu is already in the stack.
	 */
	public static void showNotes(boolean open) {
		if (!elements.contains(propMenu)) {
			propMenu.init();
			propMenu.enterNotes(open);
			bringToFront(propMenu);
			suspendMapFlag();
		}
	}

	public static void pushNotify(String text, int delay, int hold) {
		// Skip a message identical to the last one queued
		if (notifyQueue.size() > 1 && ((String) notifyQueue.elementAt(notifyQueue.size() - 2)).equals(text)) {
			return;
		}
		notifyActive = true;
		addNotify(text);
		notifyTime = System.currentTimeMillis();
		// Timing is shared by the whole queue, so the newest push sets the delay and hold for
		// whichever notice is showing.
		GameCanvas.notifyDelay = delay;
		GameCanvas.holdCounter = hold;
	}

	/**
	 * Advances to the next pair; after the last one the queue empties and notices stop. Example:
	 * two messages make four entries, so index 0 goes to 1 and shows the second, and the next pop
	 * reaches 2 and clears. The waiting cue script is woken on every pop.
	 */
	public static void popNotify() {
		queueIndex++;
		if (queueIndex >= notifyQueue.size() / 2) {
			notifyActive = false;
			queueIndex = 0;
			notifyQueue.removeAllElements();
		}
		if (cueScript != null) {
			cueScript.setActive(true);
			cueScript = null;
		}
	}

	// Queues the text followed by its wrapped height as a string
	public static void addNotify(String text) {
		// Notices are centred: x is (240 - 176) / 2 = 32, and y is 160 - 24 = 136.
		notifyY = (short) (screenHeight / 2 - 24);
		notifyX = (short) ((screenWidth - notifyWidth) / 2);
		if (spriteBox == null) {
			spriteBox = new NinePatch();
			spriteBox.load(149, new short[] { 150, 151 }, null, new int[] { 9977904 });
		}
		notifyQueue.addElement(text);
		int total = charWidth * text.length();
		// Height is the estimated line count times line height plus 1. Example: with a 12-pixel
		// glyph, 20 characters give 240, which is 2 lines of 170 pixels.
		notifyQueue.addElement(new StringBuffer().append("").append((total / 170 + (total % 170 == 0 ? 0 : 1)) * (fontHeight + 1)).toString());
	}

	// Counts wrapped lines; "/n" and "/m" force a line break.
	public static int measureText(String text, int width) {
		// Widths are summed one character at a time; when a line reaches the width a new line
		// starts with that character, and the last character closes the final line. An empty
		// string gives 0.
		int length = text.length();
		int lineWidth = 0;
		int lines = 0;
		for (int i = 0; i < length; i++) {
			if (i < length - 2) {
				if (text.substring(i, i + 2).equals("/n")) {
					i += 2;
					if (i < length - 3) {
						lineWidth = font.stringWidth(text.substring(i + 2, i + 3));
					}
					lines++;
				}
				if (text.substring(i, i + 2).equals("/m")) {
					i += 2;
					if (i < length - 3) {
						lineWidth = font.stringWidth(text.substring(i + 2, i + 3));
					}
					lines++;
				}
			}
			if (i < length - 1) {
				lineWidth += font.stringWidth(text.substring(i, i + 1));
			}
			if (lineWidth >= width) {
				if (i < length - 1) {
					lineWidth = font.stringWidth(text.substring(i, i + 1));
				}
				lines++;
			}
			if (i == length - 1) {
				lines++;
				break;
			}
		}
		return lines;
	}

	// Turns off BattleScene.enemiesRun while an overlay is shown, keeping the old value
	public static void suspendMapFlag() {
		// Only the first call saves the value, so nested overlays keep the state from before the
		// outermost one; the matching restore puts it back once.
		if (!savedFlagSet) {
			savedMapFlag = BattleScene.enemiesRun;
			BattleScene.enemiesRun = false;
			savedFlagSet = true;
		}
	}

	public static void restoreMapFlag() {
		if (savedFlagSet) {
			BattleScene.enemiesRun = savedMapFlag;
			savedFlagSet = false;
		}
	}

	public static void showTip(String text, int kind) {
		tipKind = (byte) kind;
		notifyY = (short) (screenHeight / 2 - 24);
		notifyX = (short) ((screenWidth - notifyWidth) / 2);
		if (spriteBox == null) {
			spriteBox = new NinePatch();
			spriteBox.load(149, new short[] { 150, 151 }, null, new int[] { 9977904 });
		}
		tipText = text;
		// Height uses measureText rather than the character estimate of addNotify, so forced
		// breaks count.
		tipHeight = (short) (measureText(tipText, 170) * (fontHeight + 1));
		tipActive = true;
		suspendMapFlag();
	}

	public static void hideTip(boolean restore) {
		tipActive = false;
		tipKind = 0;
		tipText = null;
		if (restore) {
			restoreMapFlag();
		}
	}

	public static void drawTip(Graphics graphics) {
		if (!tipActive) {
			return;
		}
		// Adds padding and one more line plus 4 pixels for the two button labels placed at the
		// box's bottom corners.
		int height = tipHeight + 10 + fontHeight + 4;
		if (spriteBox != null) {
			spriteBox.drawWithDefault(graphics, notifyX, notifyY, notifyWidth, height);
		}
		GameUtil.drawText(tipText, screenWidth / 2, notifyY + 5, 170, 17, 16777215);
		ImageManager.queueText("确定", notifyX + 5, notifyY + height - 3, 36, 16777215, 2000);
		ImageManager.queueText("取消", notifyX + notifyWidth - 5, notifyY + height - 3, 40, 16777215, 2000);
	}

	/**
	 * Ignored while GameScene.smsConnectionTask is set, while sceneState is 20, or when already
	 * paused. Otherwise it sets the pause flag read by updateGame, clears notices and keys, shows
	 * a notice whose hold of 5 becomes a frame countdown, and stops music without closing it.
	 */
	public void pause() {
		if (GameScene.smsConnectionTask != null) {
			return;
		}
		if (GameScene.sceneState == 20) {
			return;
		}
		if (BeginMidlet.initializing) {
			return;
		}
		BeginMidlet.initializing = true;
		cueScript = null;
		queueIndex = 0;
		notifyQueue.removeAllElements();
		keyState = 0;
		pushNotify("暂停", 0, 5);
		stopMusic(false);
	}

	public void resume() {
	}

	public void showNotify() {
		// resume is empty; play continues only when updateGame sees a key after the pause
		// countdown.
		resume();
	}

	public void hideNotify() {
		pause();
	}
}
