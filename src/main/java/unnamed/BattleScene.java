package unnamed;
import java.util.Random;
import java.util.Vector;

public class BattleScene extends Scene implements RegionCheck, ScriptListener {

    public static TileMap camera;
    public static byte cameraSpeed = 10;
    private static byte cameraMode;
    private static short mapViewX, mapViewY;
    private static Actor cameraTarget;

    public static Script activeScript;

    public static Actor[] actorArray;
    public static Enemy player;
    public static Vector npcList = new Vector();
    private static Vector actors = new Vector();
    public static Vector monsters = new Vector();
    private static Vector monsters2 = new Vector();
    private static Vector effects = new Vector();
    private static Vector cartoonList = new Vector();
    private static Vector cache = new Vector();
    public static Vector items = new Vector();
    public static byte mode;
    private static Script currentDialog;
    private static Script nextScript;

    public static Script activeScript2;
    public static Script cartoonRequester;
    private static String pendingMapName;
    private static short boxId;
    public static boolean battleActive;
    public static boolean autoPlay = true;
    public static boolean boxesReady;
    public static boolean debugMode;
    public static boolean editMode;
    public static boolean defeatPending;
    private static Vector triggers = new Vector();
    private static byte difficulty;
    // Bounds of the last blocking obstacle: top, bottom, left, right
    private static short[] blockBounds = null;
    static String touchScriptPath = "/npc/touch.s";
    static short cameraX, cameraY;
    static short cameraTargetY, cameraTargetX;
    public static boolean battleMode;
    public static byte spriteIndex = 0;
    public static short[] bannerOffsets = new short[]{13, 10, 3, 9};
    public static boolean soundOn = true;
    public static boolean flyAllowed = true;
    public static boolean canFly;
    public static boolean allowSave;

    Script activeMenu;
    public boolean isBlocked;

    static Vector hintIcons;
    boolean isDirty;

    public static Vector messages = new Vector();

    public static byte[] buffer = new byte[0];

    public static SkillEffect activeFormation;

    public static Actor hitTarget;
    public static RoutedActor pendingScript;
    public static short pendingTargetId;

    static boolean jumpRequested;
    static String lastSceneName = "";
    public static boolean musicOn = true;
    public static boolean canFight = true;
    public static boolean canExit = true;
    public static boolean dirty;
    public static boolean paused = false;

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
    public static boolean continuanceActive;
    public static Vector continuanceRects;

    boolean dirty2;
    private static boolean isInitialized = true;
    public static Vector alerts = new Vector();
    public static Vector bankItems = new Vector();
    static Vector flags = new Vector();

    public static int frameCount = 0;
    private static byte menuState = 0;
    public static byte shakeStrength;

    public static short mouseX, mouseY;
    public static short scrollX;
    public static short money;
    public static byte dayPhase;
    public static int frameCount2 = 0;

    public static boolean autoSave = true;
    public static short abortPercent;
    public static short enemyIndex = 0;
    public static short enemyNum = -1;
    public static short lastY = -1;
    public static Enemy focusActor;
    public static short cameraX2, cameraY2;
    public static boolean busy;
    public static boolean dirtyMap;
    public static boolean active = true;

    public static byte speed = 3;

    private static short[] repetitionTiles;
    private static Vector repetitionIds;
    private static byte bonusLevel;
    private static byte battleState;
    public static boolean isCombat;
    private static Script repetitionArgs;
    private static boolean isFirstLoad;
    private Vector deadUnits = new Vector();
    public short bossMoney;
    public byte[] bossPhysicLevels;
    public byte[] bossWeaponLevels;
    public byte[] bossRecoveryLevels;
    public short[] bossPhysicIds;
    public short[] bossWeaponIds;
    public short[] bossRecoveryIds;
    public static short bldgTargetX = 0;
    public static short bldgTargetY = 0;
    public static boolean inSafeZone;
    private static String backMapState = "";
    private static byte fightCode = -1;
    public int frameCount3 = 0;
    static Vector[] effectQueues = null;
    static Animation effectTemplate;
    Animation auxSprite;
    public static short strength = 0;
    public static short agility = 0;
    public static short fireWidth = 0;
    public static short wisdom = 0;
    public static short luck = 0;
    public static byte difficulty2 = 0;

    public static Animation effectSprite;

    public static short[][] slotOffsets = new short[4][2];

    public static byte tileSize = 64;
    public static byte brightness = 0;
    public static boolean effectsOn = true;
    public static byte difficulty3;

    public static byte bossAiLevel;
    public static byte[] tileMap;
    public static boolean battleOver;
    public static SkillEffect currentSpell;
    public static byte cheatLevel;
    public static short[] damageTable;

    public byte costumeId;
    static String[] tipTexts = new String[]{
            "游戏中一共具有6件武器，每件武器的附带魔法不同，收集齐全部装备，快去体验不同的战斗效果吧。",
            "游戏中技能是附加在武器上的，不同的装备具有的技能不同，技能是具有冷却时间的。",
            "不同场景下怪物有的很难的阿，要小心一点，经常保存，世界上没有后悔药可卖的。",
            "游戏中的场景都是可以反复挑战的，尤其是副本里面，经验宝物一个都不少的。",
            "在你不知道做什么的时候，可以去打开任务菜单，看看提示信息，你就知道做什么了。",
            "防具分为普通和精炼，它们的防御力有很大区别，多多刷怪吧。"};

    static byte frameIndex;
    public static boolean exitRequested;
    public static boolean drawSunFlag;

    private boolean heroAttacking;
    private byte attackTimer;
    private boolean drawStarFlag;
    public static byte[] keyCodes = new byte[4];
    public static byte[] keyCodes2 = new byte[4];
    static Item[] effectsPool = new Item[4];
    static Enemy activeMonster;
    static byte activeTimer;

    public static int playTime;
    public static byte difficultyLevel;
    public static String designationText;
    public static String designationTitle;
    public static boolean designationActive;
    public static short designationTime;

    public static short[][] menuButtons = new short[][]{{32, GameCanvas.screenHeight}, {64, GameCanvas.screenHeight},
        {(short) (GameCanvas.screenWidth - 94), GameCanvas.screenHeight},
        {(short) (GameCanvas.screenWidth - 62), GameCanvas.screenHeight}, {0, GameCanvas.screenHeight},
        {(short) (GameCanvas.screenWidth - 30), GameCanvas.screenHeight}};

    Animation[] particleSprites;
    Animation anchorRegion;
    public short attackPower;
    public short defensePower;
    public short accuracy;
    public boolean hintSiteActive;
    public Animation arrowSprite;
    public static boolean blackScreenOn;
    public static boolean blackScreenLock;
    public static short blackScreenTime;
    public static byte fadeByte = 3;
    public static short blackScreenHeight = 50;
    public static boolean drawHud = true;
    public static boolean flashActive;
    public static int elapsedTime;
    public static int flashColor = 0;

    public static DataStream eventRecord = null;
    public static String saveName;
    public static String mapTitle = "地图";
    public static boolean inVillage;

    public static boolean autoAttack;
    public static byte attackCombo;
    public static short boxWidth;
    public static short boxHeight;
    public static byte boxFrames;
    public static boolean boxAnimating;
    public static String[] chatLines = new String[]{"", "", "", ""};
    public static byte[] boxLabels = new byte[100];
    public static short[] buffTimes = new short[100];
    public static short[] cooldowns = new short[30];
    public static short[][] flakePositions;
    public static byte[] flakeSpeeds;
    public static short[] dropTable;
    public static byte maxSkill = 10;
    public static byte moveDir = -1;
    public static Random random = new Random();
    public static boolean drawSnowFlag;
    public static short[] flakeX;
    public static short[] flakeY;
    public static byte[] flags2;
    public static short gridSize = 10;
    static byte gridWidth = 16;
    static byte gridHeight = 16;
    static byte tileWidth = 16;
    static byte tileHeight = 16;

    public BattleScene(int width, int height) {
        super(width, height);
        blockBounds = new short[4];
    }

    public void addTrigger(String id, int tx, int ty, String script) {
        triggers.addElement(id); // 0
        triggers.addElement(new Integer(tx)); // 1
        triggers.addElement(new Integer(ty)); // 2
        triggers.addElement(script); // 3
    }

    public void removeTrigger(String script) {
        for (int i = triggers.size() - 4; i >= 0; i -= 4) {
            if (((String) triggers.elementAt(i)).equals(script)) {
                triggers.removeElementAt(i);
                triggers.removeElementAt(i);
                triggers.removeElementAt(i);
                triggers.removeElementAt(i);
            }
        }
    }

    public void removeTriggerByScript(String script) {
        for (int i = triggers.size() - 4; i >= 0; i -= 4) {
            if (((String) triggers.elementAt(i + 3)).equals(script)) {
                triggers.removeElementAt(i);
                triggers.removeElementAt(i);
                triggers.removeElementAt(i);
                triggers.removeElementAt(i);
            }
        }
    }

    public void startMap(Actor target, Script script, boolean autoStart) {
        cameraTarget = target;
        setCursorMode(2);
        setActiveScript(script, autoStart);
    }

    private void setActiveScript(Script script, boolean reset) {
        if (reset) {
            activeScript = script;
            activeScript.setRunning(false);
        } else {
            activeScript = null;
        }
    }

    public void resetState() {
        mode = 1;
        if (pendingScript != null) {
            pendingScript = null;
        }
    }

    public static void clearMode() {
        mode = 0;
    }

    public static void setEnemyDrawAt(int status) {
        mode = (byte) status;
    }

    public static void setCursorMode(int mode) {
        cameraMode = (byte) mode;
    }

    public static void addSelectedItem(RoutedActor item) {
        markLayerDirty(item.sprite.layer);
        npcList.addElement(item);
        dirty = true;
    }

    public static void addSprite(Actor script) {
        script.direction = 6;
        markLayerDirty(script.sprite.layer);
        cache.addElement(script);
        dirty = true;
    }

    public static Actor findSpriteById(int id, Vector overlay) {
        for (int i = overlay.size() - 1; i >= 0; i--) {
            Actor overlayItem = (Actor) overlay.elementAt(i);
            if (overlayItem.hitboxRight == id) {
                return overlayItem;
            }
        }
        return null;
    }

    public static void addEffect(BossBox effect) {
        markLayerDirty(effect.sprite.layer);
        actors.addElement(effect);
        dirty = true;
    }

    public static void addMonster(Enemy monster) {
        markLayerDirty(monster.sprite.layer);
        if (monster.bodySprite != null) {
            markLayerDirty(monster.bodySprite.layer);
        }
        if (monster.effectSprite != null) {
            markLayerDirty(monster.effectSprite.layer);
        }
        monsters.addElement(monster);
        dirty = true;
    }

    public static void addDecoration(Actor decoration) {
        markLayerDirty(decoration.sprite.layer);
        cartoonList.addElement(decoration);
    }

    public static void setPlayerSprite(Enemy target) {
        player = target;
    }

    public static void centerCameraOn(int tileX, int tileY) {
        player.setPosition(tileX * 16 + 16 / 2, (tileY + 1) * 16);
    }

    public static void rebuildRenderList(boolean includeMonsters) {
        int i = 1;// player
        int players = npcList.size();
        int monstersCount = actors.size();
        int monsters2Count = monsters.size();
        int effectsCount = monsters2.size();
        if (!includeMonsters) {
            monsters2Count = 0;
            effectsCount = 0;
        }

        int j = 0;
        int count = effects.size();
        for (int k = 0; k < count; k++) {
            if (((SkillEffect) effects.elementAt(k)).shown) {
                j += ((SkillEffect) effects.elementAt(k)).count;
            }
        }
        int cacheCount = cache.size();
        int itemCount = items.size();
        actorArray = new Actor[i + players + monstersCount + monsters2Count + effectsCount + j + cacheCount
            + itemCount];
        if (player != null) {
            actorArray[0] = player;
        }
        for (int player = 0; player < players; player++) {
            actorArray[player + i] = (Actor) npcList.elementAt(player);
        }
        for (int monster = 0; monster < monstersCount; monster++) {
            actorArray[monster + i + players] = (Actor) actors.elementAt(monster);
        }

        for (int monster2 = 0; monster2 < monsters2Count; monster2++) {
            actorArray[monster2 + i + players + monstersCount] = (Actor) monsters.elementAt(monster2);
        }

        for (int monster2 = 0; monster2 < effectsCount; monster2++) {
            actorArray[monster2 + i + players + monstersCount + monsters2Count] = (Actor) monsters2.elementAt(monster2);
        }

        int m = 0;
        for (int effect = 0; effect < count; effect++) {
            SkillEffect eff = (SkillEffect) effects.elementAt(effect);
            if (!eff.shown) {
                continue;
            }
            byte numSprites = eff.count;
            for (int s = 0; s < numSprites; s++) {
                actorArray[i + players + monstersCount + monsters2Count + effectsCount + m] = ((SkillEffect) effects
                        .elementAt(effect)).sprites[s];
                m++;
            }
        }
        for (int o = 0; o < cacheCount; o++) {
            actorArray[o + i + players + monstersCount + monsters2Count + effectsCount + j] = (Actor) cache
                    .elementAt(o);
        }
        for (int o = 0; o < itemCount; o++) {
            actorArray[o + i + players + monstersCount + monsters2Count + effectsCount + j
                + cacheCount] = (Actor) items.elementAt(o);
        }
    }

    public static boolean isSpriteAreaClear(Actor sprite) {
        if (sprite == null || sprite.sprite == null) {
            return true;
        }
        short x = sprite.pixelX;
        short y = sprite.pixelY;
        int w = sprite.sprite.getWidth();
        int h = sprite.sprite.getHeight();
        return isRectFree(x - (w >> 1), y - h, w, h);
    }

    public static boolean isRectFree(int x, int y, int w, int h) {
        short scW = GameCanvas.screenWidth;
        short scH = GameCanvas.screenHeight;
        return !Geometry.rectsIntersect(x, y, w, h, camera.getScrollX(), camera.getScrollY(), scW, scH);
    }

    public void updateCamera() {
        int targetX = -1;
        int targetY = -1;
        if (cameraMode == 2) {
            if (cameraTarget == null) {
                return;
            }
            targetX = cameraTarget.pixelX - GameCanvas.screenWidth / 2;
            targetY = cameraTarget.pixelY - GameCanvas.screenHeight / 2;
        } else if (cameraMode == 1) {
            targetX = mapViewX * 16 + 8 - GameCanvas.screenWidth / 2;
            targetY = mapViewY * 16 + 8 - GameCanvas.screenHeight / 2;
        }
        int maxX = Math.max(targetX, this.cameraX);
        int maxY = Math.max(targetY, this.cameraY);
        int minX = Math.min(maxX, this.cameraTargetY - GameCanvas.screenWidth);
        int minY = Math.min(maxY, this.cameraTargetX - GameCanvas.screenHeight);
        int dx = Math.min(cameraSpeed, Math.abs(minX - camera.getScrollX()) / 2);
        int dy = Math.min(cameraSpeed, Math.abs(minY - camera.getScrollY()) / 2);
        int tileHalfH = 0;
        int tileHalfW = 0;
        if (camera.getScrollY() < minY) {
            tileHalfW = (dy > 2) ? dy : minY - camera.getScrollY();
        } else if (camera.getScrollY() > minY) {
            tileHalfW = (dy > 2) ? -dy : minY - camera.getScrollY();
        }
        if (camera.getScrollX() < minX) {
            tileHalfH = (dx > 2) ? dx : minX - camera.getScrollX();
        } else if (camera.getScrollX() > minX) {
            tileHalfH = (dx > 2) ? -dx : minX - camera.getScrollX();
        }
        if (tileHalfH > 3) {
            moveDir = -1;
        } else if (tileHalfH < -3) {
            moveDir = 1;
        } else {
            moveDir = 0;
        }
        camera.scrollBy(tileHalfH, tileHalfW);
        if (camera.getScrollX() == minX && camera.getScrollY() == minY) {
            if ((activeScript != null)) {
                activeScript.setRunning(true);
                activeScript = null;
            }
        }
    }

    public static void stopPlayer() {
        player.setMoving(false);
    }

    public static boolean canMoveTo(int moveX, int moveY, int hitWidth, int hitHeight, int hitLayer) {
        boolean isMoveTo = false;
        if (hitLayer == 3) {
            isMoveTo = true;
            if (musicOn && !checkCollision(isMoveTo, moveX, moveY, hitWidth, hitHeight, monsters, true)) {
                return false;
            }
        } else if (hitLayer == 5) {
            if ((!player.blocked && Geometry.rectsIntersect(moveX, moveY, hitWidth, hitHeight,
                player.pixelX - player.hitboxLeft / 2, player.pixelY - player.hitboxTop,
                player.hitboxLeft, player.hitboxTop))) {
                blockBounds[0] = (short) (player.pixelY - player.hitboxTop - 1);
                blockBounds[1] = (short) (player.pixelY + 1);
                blockBounds[2] = (short) (player.pixelX - player.hitboxLeft / 2);
                blockBounds[3] = (short) (player.pixelX + player.hitboxLeft / 2);
                return false;
            }
        }
        if (!checkCollision(isMoveTo, moveX, moveY, hitWidth, hitHeight, cache, false)) {
            return false;
        }
        if ((hitLayer == 3 || hitLayer == 5)
            && !checkCollision(isMoveTo, moveX, moveY, hitWidth, hitHeight, actors, false)) {
            return false;
        }
        if (!checkCollision(isMoveTo, moveX, moveY, hitWidth, hitHeight, npcList, false)) {
            return false;
        }
        if (camera.getObjects() != null) {
            // 检查障碍物
            ImageEntry[] entrys = camera.getObjects();
            for (int i = 0; i < entrys.length; i++) {
                int entryPixelX = entrys[i].width * 16;
                int entryPixelY = entrys[i].height * 16;
                int entryPixelW = 16;
                int entryPixelH = 16;
                if (Geometry.rectsIntersect(moveX, moveY, hitWidth, hitHeight, entryPixelX, entryPixelY, entryPixelW,
                    entryPixelH)) {
                    blockBounds[0] = (short) (entryPixelY - 2);
                    blockBounds[1] = (short) (entryPixelY + entryPixelH + 1);
                    blockBounds[2] = (short) (entryPixelX - 1);
                    blockBounds[3] = (short) (entryPixelX + entryPixelW + 2);
                    if (isMoveTo) {
                        String key = entrys[i].imagePath;
                        if (lastSceneName.equals(key) && currentDialog != null) {
                            // Ok 使用现有的
                        } else {
                            lastSceneName = key;
                            currentDialog = ImageManager.loadScript(key);
                        }
                        pendingMapName = "main";
                        jumpRequested = true;
                    }
                    return false;
                }
            }
        }
        // 检查区域
        int n = triggers.size();
        for (int i = 0; i < n; i += 4) {
            int regionX = ((Integer) triggers.elementAt(i + 1)).intValue() * 16;
            int regionY = ((Integer) triggers.elementAt(i + 2)).intValue() * 16;
            int regionW = 16;
            int regionH = 16;
            if (Geometry.rectsIntersect(moveX, moveY, hitWidth, hitHeight, regionX, regionY, regionW, regionH)) {
                blockBounds[0] = (short) (regionY - 2);
                blockBounds[1] = (short) (regionY + regionH + 1);
                blockBounds[2] = (short) (regionX - 1);
                blockBounds[3] = (short) (regionX + regionW + 2);
                return false;
            }
        }
        return true;
    }

    public static boolean checkCollision(boolean isMoveTo, int moveX, int moveY, int hitWidth, int hitHeight,
                                         Vector targets, boolean checkMonster) {
        if (isMoveTo && checkMonster && player.blocked) {
            return true;
        }
        int n = targets.size();
        for (int i = n - 1; i >= 0; i--) {
            Actor target = (Actor) targets.elementAt(i);
            if ((!target.visible)) {
                continue;
            }
            short tx = target.pixelX;
            short ty = target.pixelY;
            if (checkMonster) {
                Enemy monster = (Enemy) targets.elementAt(i);
                if (monster.attackState != 0 || monster.prevAction == 5 || monster.prevAction == 6) {
                    continue;
                }
            }
            if (target.controlled && target.pendingState == 0) {
                continue;
            }
            if (Geometry.rectsIntersect(moveX, moveY, hitWidth, hitHeight, (tx - target.hitboxLeft / 2),
                ty - target.hitboxTop, target.hitboxLeft, target.hitboxTop)) {
                if (isMoveTo) {
                    hitTarget = target;
                }
                blockBounds[0] = (short) (target.pixelY - target.hitboxTop - 3);
                blockBounds[1] = (short) (target.pixelY + 2);
                blockBounds[2] = (short) (target.pixelX - target.hitboxLeft / 2 - 1);
                blockBounds[3] = (short) (target.pixelX + target.hitboxLeft / 2 + 2);
                return false;
            }
        }
        return true;
    }

    public static boolean isTileWalkable(int px, int py) {
        if (px < cameraX || px >= cameraTargetY || py < cameraY || py >= cameraTargetX) {
            blockBounds[0] = (short) (cameraTargetX - 1);
            blockBounds[1] = cameraY;
            blockBounds[2] = cameraTargetY;
            blockBounds[3] = cameraX;
            return false;
        }
        if (!isTileFree(px / 16, py / 16)) {
            return false;
        }
        return true;
    }

    public static boolean overlaps(Actor a, Actor b) {
        if (Geometry.rectsIntersect(a.pixelX - a.hitboxLeft / 2, a.pixelY - a.hitboxTop, a.hitboxLeft, a.hitboxTop,
            b.pixelX - b.hitboxLeft / 2, b.pixelY - b.hitboxTop, b.hitboxLeft, b.hitboxTop)) {
            return true;
        }
        return false;
    }

}
