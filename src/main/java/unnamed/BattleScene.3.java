package unnamed;

import java.io.IOException;
import java.util.Vector;

// Scene that runs the map scripts: handles the commands for the map view, camera, enemies,
// items, hint sites and saved events.
public class BattleScene extends BaseScreen implements Drawable, Tickable {

	public void saveEventData() {
		loaded = true;
		dirty2 = true;

		DataStream.deleteRecord ("event");
		DataStream ds = new DataStream ();
		ds.openRecord ("event");
		try {
			short[] rects = null;
			int size = 0;

			ds.writeBoolean (canExit);
			ds.writeString (saveName);
			ds.writeString (mapTitle);

			ds.writeShort (cameraX);
			ds.writeShort (cameraY);
			ds.writeShort (cameraTargetY);
			ds.writeShort (cameraTargetX);

			ds.writeShort (player.pixelX);
			ds.writeShort (player.pixelY);
			ds.writeInt (player.lastAction);
			ds.writeBoolean (player.walking);
			ds.writeShort (player.hp);

			writeTiles (ds);
			writeAll (ds);

			ds.writeBoolean (allowSave);
			ds.writeBoolean (musicOn);
			ds.writeBoolean (autoPlay);

			ds.writeBoolean (GameScene.canArchive);

			ds.writeString (ScriptBridge.currentScript);
			if (GameCanvas.savedFlagSet)
				ds.writeBoolean (GameCanvas.savedMapFlag);
			else
				ds.writeBoolean (autoSave);

			ds.writeBoolean (continuanceActive);
			if (continuanceActive) {
				size = continuanceRects.size ();
				ds.writeInt (size);
				for (int i = 0; i < size; i++) {
					rects = (short[]) continuanceRects.elementAt (i);
					ds.writeShort (rects[0]);
					ds.writeShort (rects[1]);
					ds.writeShort (rects[2]);
					ds.writeShort (rects[3]);
				}
			}
			ds.writeByte (difficulty);
			ds.writeString (GameCanvas.musicPath);
			ds.writeBoolean (busy);
			ds.writeShort (money);

			ds.writeShort (bldgTargetX);
			ds.writeShort (bldgTargetX);
			ds.writeString (backMapState);
			ds.writeInt (fightCode);
			ds.writeShort (lastY);
			ds.writeShort (enemyNum);
			ds.writeShort (enemyIndex);
		} catch (IOException e) {
			e.printStackTrace ();
		}
		ds.close ();
		ds = null;
	}

	public void loadEventData () {
		eventRecord = new DataStream ();
		eventRecord.openRecord ("event");

		GameScene.canArchive = true;
		costumeId = 2;
		resetScene ();
		setSpawnMode (0);
		GameCanvas.clearElements ();
		GameCanvas.bringToFront (this);
	}

	// Creates the map object of the given kind at (x, y); s holds its comma-separated parameters.
	public boolean test (int class_id, int id, int x, int y, String s, int key_or_sais) {
		boolean boo = true;
		String[] ary = GameUtil.split (s, ',');
		switch (class_id) {
			case 1:
				break;
			case 2:
				if (canFight && !paused) {
					int col = x / 16;
					int row = y / 16;

					Enemy enemy = new Enemy (this);
					int index = GameUtil.lastIndex (ary.length);
					System.out.println ("loadEnemyid   " + ary[index]);
					enemy.loadEnemy (Integer.parseInt (ary[index]));
					enemy.spawnX = (short) (col * 16 + 8);
					enemy.spawnY = (short) ((row + 1) * 16);
					enemy.setPosition (enemy.spawnX, enemy.spawnY);
					enemy.setSize (4, 4);
					if (enemy.kind != 4) {
						enemy.animStart = 1;
						enemy.animEnd = 6;
						enemy.grabTarget (ImageManager.getSprite ("/cxdh.sprite",
								"/cxdh.png"));
					} else {
						enemy.setTrigger (0, 0, 0);
					}
					enemy.mirrored = true;
					addMonster (enemy);
				} else {
					return true;
				}
				break;
			case 3:
				BossBox box = new BossBox (this, 0);
				box.mode = 2;
				box.setPosition (x, y);
				box.sprite = ImageManager.getSprite (BossBox.spritePaths[id],
						BossBox.imagePaths[id]);
				short[] dim = box.sprite.getBounds ();
				box.width = dim[2];
				box.height = dim[3];
				box.setAction (0);
				box.frames = new byte[ary.length];
				for (int i = 0; i < ary.length; i++) {
					box.frames[i] = (byte) Integer.parseInt (ary[i]);
				}
				addEffect (box);
				break;
			case 4:
				addArrow (0, x, y);
				break;
			case 6:
				Actor sprite = new Actor (this);
				sprite.setPosition (x, y);
				sprite.control = ImageManager.getSprite (ary[0], ary[1]);
				sprite.control.setFrame (id);
				short[] dim2 = sprite.control.getBounds ();
				sprite.hitboxLeft = dim2[2];
				sprite.hitboxTop = dim2[3];
				addSprite (sprite);
				break;
			default:
				break;
		}
		return boo;
	}

	public void handleCommand (Script script, String command) {
		if (handleMissionCommand (script, command)) return;
		if (runMapCommand (script, command)) return;
		if (handleScriptCommand (script, command)) return;
		if (handlePlayerCommand (script, command)) return;
		if (handleSceneCommand (script, command)) return;
		if (handleEnemyCommand (script, command)) return;
		if (runViewCommand (script, command)) return;
		if (command.equals ("setRepetitionSite")) {
			int y2 = script.readInt ();
			int x2 = script.readInt ();
			int y1 = script.readInt ();
			int x1 = script.readInt ();

			int width = x2 + 1 - x1;
			int height = y2 + 1 - y1;
			int perimeter = (width / 2) * (height / 2);
			repetitionTiles = new short[2 * perimeter];

			for (int i = 0; i < repetitionTiles.length; i += 2) {
				repetitionTiles[i] = (short) (x1 + (i / 2) % (width / 2) * 2);
				repetitionTiles[i + 1] = (short) (y1 + (i / 2) / (width / 2) * 2);
			}
		} else if (command.equals ("setRepetitionId")) {
			int i;

			int num = script.readInt ();

			if (repetitionIds == null)
				repetitionIds = new Vector ();

			int[] ids = new int[num * 2];

			for (i = ids.length - 1; i > 0;) {
				ids[i] = script.readInt ();
				ids[i - 1] = script.readInt ();

				i -= 2;
			}
			repetitionIds.addElement (ids);
		} else if (command.equals ("setRepetition")) {
			repetitionIds = null;
			battleState = 0;
			isCombat = true;
			repetitionArgs = script;
			bonusLevel = (byte) script.readInt();

		} else if (command.equals("getRepetitionWin")) {
			script.setResult(isFirstLoad);
		}
	}

	private boolean runMapCommand(Script script, String command) {
		if (command.equals("addScriptTile")) {
			int row = script.readInt();
			int col = script.readInt();
			String name = script.readString();
			addTrigger(name, col, row, "main");
		} else if (command.equals("addMoreScript")) {
			int y2 = script.readInt();
			int x2 = script.readInt();
			int y1 = script.readInt();
			int x1 = script.readInt();
			String name = script.readString();
			int width = x2 + 1 - x1;
			int height = y2 + 1 - y1;
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					if (y == 0 || y == height - 1 || x == 0 || x == width - 1) {
						addTrigger(name, x + x1, y + y1, "main");
					}
				}
			}
		} else if (command.equals("delectScriptTile")) {
			String name = script.readString();
			removeTriggersByName(name);
		} else if (command.equals("addTouchScript")) {
			int y2 = script.readInt();
			int x2 = script.readInt();
			int y1 = script.readInt();
			int x1 = script.readInt();
			String name = script.readString();
			int width = x2 + 1 - x1;
			int height = y2 + 1 - y1;
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					if (y == 0 || y == height - 1 || x == 0 || x == width - 1) {
						addTrigger(touchScriptPath, x + x1, y + y1, name);
					}
				}
			}
		} else if (command.equals("delectTouchScript")) {
			String name = script.readString();
			removeTriggerByScript(name);
		} else {
			if (!command.equals("setTouchName")) {
				return false;
			}
			touchScriptPath = script.readString();
		}
		return true;
	}

	private boolean runViewCommand(Script script, String command) {
		if (command.equals("addArrow")) {
			int mode = script.readInt();
			int row = script.readInt();
			int col = script.readInt();
			addArrow(mode, (row + 1) * 16, col * 16 + 8);
		} else if (command.equals("addArrowXY")) {
			int mode = script.readInt();
			int x = script.readInt();
			int y = script.readInt();
			addArrow(mode, x, y);
		} else if (command.equals("toMapCue")) {
			String message = script.readString();
			addMessage(message);
		} else if (command.equals("showMapName")) {
			String name = script.readString();
			enterLocation(name);
		} else if (command.equals("setTeachKey")) {
			if (hintIcons == null) {
				hintIcons = new Vector();
			}
			isBlocked = battleActive;
			battleActive = true;
			setEnemyDrawAt(1);
			startMap(player, null, false);
			isDirty = script.readBoolean();
			String keys = script.readString();
			int num = keys.length();
			for (int i = 0; i < num; i++) {
				String key = keys.substring(i, i + 1);
				if (key.equals("2")) {
					hintIcons.addElement(new Integer(8200));
				} else if (key.equals("4")) {
					hintIcons.addElement(new Integer(32800));
				} else if (key.equals("6")) {
					hintIcons.addElement(new Integer(65664));
				} else if (key.equals("8")) {
					hintIcons.addElement(new Integer(16896));
				} else if (key.equals("5")) {
					hintIcons.addElement(new Integer(131136));
				} else if (key.equals("*")) {
					hintIcons.addElement(new Integer(2048));
				} else if (key.equals("#")) {
					hintIcons.addElement(new Integer(4096));
				} else if (key.equals("7")) {
					hintIcons.addElement(new Integer(256));
				} else if (key.equals("9")) {
					hintIcons.addElement(new Integer(1024));
				} else if (key.equals("0")) {
					hintIcons.addElement(new Integer(2));
				}
			}
			this.activeMenu = script;
			script.setWaiting(false);
		} else if (command.equals("setBlackScreen")) {
			fadeByte = (byte) script.readInt();
			blackScreenHeight = (short) script.readInt();
			blackScreenHeight = (short) (((blackScreenHeight * GameCanvas.screenHeight) / 320));
			blackScreenOn = script.readBoolean();
			if (blackScreenOn) {
				blackScreenTime = 0;
			}
			blackScreenLock = script.readBoolean();
			activeScript2 = script;
			script.setWaiting(false);
		} else if (command.equals("playFlash")) {
			int type = script.readInt();
			String str = script.readString();
			int color = Integer.parseInt(str, 16);
			playFlashSprite(type, color);
		} else if (command.equals("setMapView")) {
			boolean instant = script.readBoolean();
			int y = script.readInt();
			mapViewX = (short) script.readInt();
			mapViewY = (short) y;
			if (!instant) {
				int targetX = 16 * mapViewX + 8 - GameCanvas.screenWidth / 2;
				int targetY = 16 * mapViewY + 8 - GameCanvas.screenHeight / 2;
				targetX = Math.max(targetX, 0);
				targetY = Math.max(targetY, 0);
				targetX = Math.min(targetX,
						camera.getTileCols() * 16 - GameCanvas.screenWidth);
				targetY = Math.min(targetY,
						camera.getTileRows() * 16 - GameCanvas.screenHeight);
				camera.setScroll(targetX, targetY);
			}
			setCursorMode(1);
			setActiveScript(script, instant);
		} else if (command.equals("setViewToEnemy")) {
			boolean instant = script.readBoolean();
			int id = script.readInt();
			Actor actor = findSpriteById(id, monsters);
			if (actor == null) {
				GameCanvas.showMessage("setViewToNpc id 错误：" + id);
			} else {
				startMap(actor, script, instant);
			}
		} else if (command.equals("setViewToNpc")) {
			boolean instant = script.readBoolean();
			int id = script.readInt();
			Actor actor = findSpriteById(id, npcList);
			if (actor == null) {
				GameCanvas.showMessage("setViewToNpc id 错误：" + id);
			} else {
				startMap(actor, script, instant);
			}
		} else if (command.equals("setViewToPlayer")) {
			startMap(player, script, script.readBoolean());
		} else if (command.equals("setCameraSpeed")) {
			cameraSpeed = (byte) script.readInt();
		} else if (command.equals("loadMap")) {
			String path = script.readString();
			loadMap(path, script);
		} else if (command.equals("clearMemory")) {
			GameUtil.consumeScript(script);
			clearTransientState();
		} else if (command.equals("saveRMS")) {
			int slot = script.readInt();
			saveGame(slot);
		} else if (command.equals("loadRMS")) {
			int slot = script.readInt();
			GameUtil.consumeScript(script);
			loadGame(slot);
		} else if (command.equals("isHaveRMS")) {
			int slot = script.readInt();
			DataStream stream = new DataStream();
			boolean exists = stream.hasRecord("record0" + slot, 1);
			stream = null;
			script.setResult(exists);
		} else if (command.equals("tremorScreen")) {
			int p1 = script.readInt();
			runTremor(script.readInt(), 2, p1);
		} else if (command.equals("cycleTremor")) {
			int p1 = script.readInt();
			int p2 = script.readInt();
			int p3 = script.readInt();
			runCycleTremor(p1, p2, p3);
		} else if (command.equals("isEnemyRun")) {
			autoSave = script.readBoolean();
		} else if (command.equals("toFly")) {
			setFlyMode(true, false);
		} else if (command.equals("toLand")) {
			setFlyMode(false, false);
		} else if (command.equals("isCanFly")) {
			canFly = script.readBoolean();
			saveToStore();
		} else if (command.equals("getIsCanFly")) {
			script.setResult(canFly);
		} else if (command.equals("tempCanFly")) {
			allowSave = script.readBoolean();
		} else if (command.equals("mapCanFly")) {
			flyAllowed = script.readBoolean();
		} else if (command.equals("canKeyNum1")) {
			soundOn = script.readBoolean();
		} else if (command.equals("clearSkillSpx")) {
			for (int i = 0; i < SkillEffect.skillPaths.length; i++) {
				ImageManager.resetImageSlot(ImageManager
						.indexOfResource(SkillEffect.skillPaths[i]));
			}
		} else if (command.equals("mapToning")) {
			int tone = script.readInt();
			difficulty = (byte) tone;
		} else if (command.equals("setContinuance")) {
			int y2 = script.readInt();
			int x2 = script.readInt();
			int y1 = script.readInt();
			int x1 = script.readInt();
			int width = x2 + 1 - x1;
			int height = y2 + 1 - y1;
			continuanceActive = true;
			short[] rect = new short[4];
			rect[0] = (short) (x1 * 16);
			rect[1] = (short) (y1 * 16);
			rect[2] = (short) (width * 16);
			rect[3] = (short) (height * 16);
			if (continuanceRects == null) {
				continuanceRects = new Vector();
			}
			continuanceRects.addElement(rect);
		} else if (command.equals("isDemo")) {
			battleMode = script.readBoolean();
		} else if (command.equals("addGoods")) {
			int row = script.readInt();
			int col = script.readInt();
			int x = col * 16 + 8;
			int y = (row + 1) * 16;
			int quantity = script.readInt();
			int itemType = script.readInt();
			Item goods = Item.create(itemType, quantity, 0);
			goods.setPosition(x, y);
			goods.targetX = (short) x;
			goods.targetY = (short) y;
			addParticle(goods);
		} else if (command.equals("addFire")) {
			int y2 = script.readInt();
			int x2 = script.readInt();
			int y1 = script.readInt();
			int x1 = script.readInt();
			int width = x2 + 1 - x1;
			int height = y2 + 1 - y1;
			strength = (short) (x1 * 16);
			agility = (short) (y1 * 16);
			fireWidth = (short) (width * 16);
			wisdom = (short) (height * 16);
			difficulty2 = (byte) script.readInt();
			spawnAttack(null, 10);
		} else if (command.equals("setIsSave")) {
			GameScene.canArchive = script.readBoolean();
		} else if (command.equals("getIsSave")) {
			script.setResult(GameScene.canArchive);
		} else if (command.equals("saveTemp")) {
			int tx = player.pixelX;
			int ty = player.pixelY;
			player.pixelY = (short) ((script.readInt() + 1) * 16);
			player.pixelX = (short) (script.readInt() * 16 + 8);
			saveGame(speed);
			player.pixelX = (short) tx;
			player.pixelY = (short) ty;
			dirtyMap = true;
		} else if (command.equals("delectTemp")) {
			deleteSave(speed);
			dirtyMap = false;
		} else if (command.equals("setCamera")) {
			cameraTargetX = (short) (script.readInt() * 16);
			cameraTargetY = (short) (script.readInt() * 16);
			cameraY = (short) (script.readInt() * 16);
			cameraX = (short) (script.readInt() * 16);
		} else if (command.equals("setHintSite")) {
			defensePower = (short) (script.readInt() * 16 + 8);
			attackPower = (short) (script.readInt() * 16 + 8);
			hintSiteActive = true;
			accuracy = 20;
		} else if (command.equals("setDesignation")) {
			designationActive = true;
			designationTitle = script.readString();
			designationText = script.readString();
			designationTime = 20;
			battleActive = false;
			autoSave = false;
			stopPlayer();
		} else if (command.equals("setIsBackTown")) {
			paused = script.readBoolean();
		} else if (command.equals("getBackTown")) {
			script.setResult(paused);
		} else if (command.equals("getBackMap")) {
			script.setResult(backMap);
		} else if (command.equals("getBackMapName")) {
			script.setResult(backMapName);
		} else if (command.equals("getBackMapKsox")) {
			script.setResult(backMapKsox);
		} else if (command.equals("getBackPlayerX")) {
			script.setResultInt(backPlayerX);
		} else if (command.equals("getBackPlayerY")) {
			script.setResultInt(backPlayerY);
		} else if (command.equals("getBackPlayerDir")) {
			script.setResultInt(backPlayerDir);
		} else if (command.equals("backMap")) {
			cameraX = backCameraTargetX;
			cameraY = backCameraTargetY;
			cameraTargetY = backCameraX;
			cameraTargetX = backCameraY;
			player.setPosition(backPlayerX, backPlayerY);
			player.lastAction = backPlayerDir;
			battleActive = true;
			setEnemyDrawAt(1);
			centerCamera();
			paused = false;
		} else if (command.equals("saveEvent")) {
			int tx = player.pixelX;
			int ty = player.pixelY;
			player.pixelY = (short) ((script.readInt() + 1) * 16);
			player.pixelX = (short) (script.readInt() * 16 + 8);
			saveEventData();
			player.pixelX = (short) tx;
			player.pixelY = (short) ty;
		} else if (command.equals("removeEvent")) {
			loaded = false;
			DataStream.deleteRecord ("event");
		} else if (command.equals("loadEvent")) {
			loadEventData();
		} else if (command.equals("setWantTime")) {
			int minute = script.readInt();
			setWantTime(minute);
		} else if (command.equals("setNowCamera")) {
			cameraTargetX = (short)(camera.getScrollY() + GameCanvas.screenHeight);
			cameraTargetY = (short)(camera.getScrollX() + GameCanvas.screenWidth);
			cameraY = (short) camera.getScrollY();
			cameraX = (short) camera.getScrollX();
		} else if (command.equals("setOldCamera")) {
			cameraTargetX = camera.mapHeight;
			cameraTargetY = camera.mapWidth;
			cameraY = 0;
			cameraX = 0;
		} else if (command.equals("drawSun")) {
			drawSunFlag = true;
		} else if (command.equals("drawStar")) {
			drawStarFlag = true;
		} else if (command.equals("drawSnow")) {
			drawSnowFlag = true;
		} else if (command.equals("canGlide")) {
			autoAttack = true;
		} else {
			return false;
		}
		return true;
	}

	public static TileMap camera;

	public static Enemy player;

	public static byte cameraSpeed = 10;

	private static short mapViewX;
	private static short mapViewY;

	static short cameraX;
	static short cameraY;
	static short cameraTargetY;
	static short cameraTargetX;

	public static Actor[] actorArray;
	public static Vector npcList = new Vector ();
	private static Vector actors = new Vector ();
	static Vector hintIcons;
	public static Vector monsters = new Vector ();
	private static Vector effects = new Vector ();
	private static Vector cartoonList = new Vector ();
	private static Vector cache = new Vector ();
	public static Vector items = new Vector ();

	public static byte mode;

	private static Script currentDialog;
	private static Script nextScript;

	Script activeMenu;
	public static Script activeScript2;
	public static Script cartoonRequester;

	public static boolean battleActive;

	public static boolean autoPlay = true;

	public static boolean battleMode;

	public static short[] bannerOffsets = {13, 10, 3, 9};

	public static boolean soundOn = true;
	public static boolean flyAllowed = true;

	public static boolean canFly;

	public static boolean allowSave;

	boolean isDirty;

	public static boolean musicOn = true;

	static String touchScriptPath = "/npc/touch.s";

	public boolean isBlocked;

	public static boolean canFight = true;

	public static boolean canExit = true;

	public static boolean dirty;

	public static boolean paused = false;
	private static byte difficulty;
	private static byte bonusLevel;

	public static String backMapName;
	public static String backMap;

	public static String backMapKsox;
	public static short backPlayerX;
	public static short backPlayerY;
	public static short backCameraTargetX;
	public static short backCameraTargetY;
	public static short backCameraX;
	public static short backCameraY;
	public static byte backPlayerDir;
	public static boolean loaded;
	boolean dirty2;

	public static short money;

	public static boolean continuanceActive;

	public static Vector continuanceRects;

	public static boolean autoSave = true;

	public static short enemyIndex = 0;

	public static short enemyNum = -1;

	public static short lastY = -1;

	public static short bldgTargetX = 0;

	public static boolean busy;
	private static String backMapState = "";
	private static byte fightCode = -1;
	public static boolean dirtyMap;
	public static short strength = 0;
	public static short agility = 0;
	public static short fireWidth = 0;
	public static short wisdom = 0;
	public static byte difficulty2 = 0;

	private static short[] repetitionTiles;

	private static Vector repetitionIds;

	private static byte battleState;

	public static boolean isCombat;

	private static Script repetitionArgs;
	private static boolean isFirstLoad;
	public byte costumeId;

	public static boolean drawSunFlag;

	public static byte speed = 3;

	private boolean drawStarFlag;

	public static boolean drawSnowFlag;

	public static String designationText;
	public static String designationTitle;
	public static boolean designationActive;
	public static short designationTime;

	public short attackPower;
	public short defensePower;
	public short accuracy;

	public boolean hintSiteActive;

	public static boolean blackScreenOn;
	public static boolean blackScreenLock;
	public static short blackScreenHeight = 50;
	public static short blackScreenTime;
	public static byte fadeByte = 3;

	public static DataStream eventRecord = null;

	public static String saveName;
	public static String mapTitle = "地图";

	public static boolean autoAttack;
}
