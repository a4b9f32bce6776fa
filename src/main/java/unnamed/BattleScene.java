package unnamed;
import basic.BeginMidlet;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// Scene that runs the map scripts: handles the commands for the map view, camera, enemies,
// items, hint sites and saved events.
// Scene that owns the map camera, the actor lists, quests (missions) and wave battles.
// 管理加载/游戏状态的场景。当处于加载状态时，负责显示游戏提示并加载游戏必备资源。
public class BattleScene extends Scene implements RegionCheck, ScriptListener {

    /**
     * Map and view in one object: its scroll offsets are the world-to-screen offset used by every
     * draw and off-screen test. It is null between unload or dispose and step 3 of the next load,
     * so nothing that reaches it may run during that gap.
     */
    public static TileMap camera;
    /**
     * Upper limit in pixels per frame for camera panning in updateCamera; the script command
     * setCameraSpeed replaces it.
     */
    public static byte cameraSpeed = 10;
    /**
     * Selects the pan target in updateCamera: 1 aims at the tile in mapViewX and mapViewY, 2
     * follows cameraTarget; with any other value the target starts at -1 and the clamps pull it to
     * the minimum bounds.
     */
    private static byte cameraMode;
    /**
     * Tile column and row stored by setMapView for camera mode 1; updateCamera turns them into the
     * pixel centre of that tile.
     */
    private static short mapViewX, mapViewY;
    /**
     * Actor followed in camera mode 2; set by setViewTarget and centerCamera and cleared by
     * unload.
     */
    private static Actor cameraTarget;

    /**
     * Script paused while the camera pans toward its target; updateCamera resumes it and clears
     * this field once the scroll position equals the clamped target.
     */
    public static Script activeScript;

    /**
     * Flat list of everything ticked and drawn each frame, rebuilt by rebuildRenderList; index 0
     * is reserved for the player and the other groups follow in a fixed order.
     */
    public static Actor[] actorArray;
    public static Enemy player; //当前玩家角色
    /**
     * Holds RoutedActor objects; findSpriteById, the mission markers, conversations and movement
     * blocking all scan it.
     */
    public static Vector npcList = new Vector(); //带提示标记的NPC列表
    /**
     * Box states drive updateActors: 2 is opened by a weapon effect, 4 is a boss loot chest, 5
     * moves to a target, 6 is a timed animation, 7 keeps its hitbox in step with its frame, 8 is a
     * pushable stone.
     */
    private static Vector actors = new Vector(); //场景中的机关对象（BossBox）列表
    public static Vector monsters = new Vector(); //怪物列表
    /**
     * Each entry is a plain Actor whose id selects its behaviour in updateUnits: 1 and 3 aimed
     * shots, 2 and 4 strikes at the player, 5 fading, 10 and 11 falling fire, 50 to 59 boss rows.
     */
    private static Vector monsterShots = new Vector(); //怪物释放的附加攻击对象列表
    /**
     * Only effects with depthSorted set contribute their sprites to actorArray; drawEffects paints
     * every effect in the list.
     */
    private static Vector effects = new Vector(); //技能效果列表
    /**
     * Decorations added through addDecoration; they are not part of actorArray, so drawMapObjects
     * both ticks and draws them on every paint.
     */
    private static Vector cartoonList = new Vector();
    /**
     * Static sprite actors (actorKind 6) from addSprite; canMoveTo treats them as solid, and a
     * load shifts their image slots by mapTone.
     */
    private static Vector cache = new Vector();
    public static Vector items = new Vector(); //掉落物品列表
    /**
     * handleInput runs only in mode 1, and clearMode sets 0 whenever a box, NPC or trigger script
     * takes over from the player.
     */
    public static byte mode; //为0时不更新单位
    /**
     * Script last loaded for a trigger tile or map object; kept with triggerScriptPath so walking
     * into the same trigger again reuses it instead of loading it anew.
     */
    private static Script triggerScript;
    private static Script nextScript; //由机关触发加载的脚本

    /**
     * Script paused by searchWay, setEnemyMoveTo or loadLocation; runResetPhase resumes it at step
     * 5 once the new map and its camera bounds are in place.
     */
    public static Script moveWaitScript;
    public static Script cartoonRequester; //等待机关移动完成的脚本
    /**
     * Entry label checkExitHit uses for triggerScript after a map object was hit; canMoveTo sets
     * it to main whenever it queues such a script.
     */
    private static String triggerLabel;
    /**
     * Id of the box whose script handleSceneTarget started, returned to scripts by getBoxId.
     */
    private static short boxId;
    /**
     * When false, update skips handleInput entirely, so the player only moves under script, route
     * or glide control.
     */
    public static boolean playerControl;
    public static boolean canAttack = true;
    public static boolean boxesReady;
    public static boolean debugMode; // debug模式
    public static boolean editMode; // 地编模式
    public static boolean defeatPending;
    /**
     * Flat list with four entries per trigger: script path, tile column as Integer, tile row as
     * Integer, entry label. Every reader steps through it four at a time, so entries may only be
     * added or removed in whole groups.
     */
    private static Vector triggers = new Vector();
    /**
     * Tone offset chosen by mapToning; loading adds it to the tile gids and to the image slot of
     * each static sprite, and both save layouts store it.
     */
    private static byte mapTone;
    // Bounds of the last blocking obstacle: top, bottom, left, right
    private static short[] blockBounds = null;
    static String touchScriptPath = "/npc/touch.s"; // 触摸事件唯一回调脚本的路径
    static short cameraMinX, cameraMinY; //相机范围左上角
    static short cameraMaxX, cameraMaxY; //相机范围右下角
    public static boolean demoMode; //是否为演示状态
    public static byte demoSkillIndex = 0;
    /**
     * Skills cycled by castDemoSkill in demo mode, one per cast, starting over after the last.
     */
    public static short[] demoSkillIds = new short[]{13, 10, 3, 9};
    public static boolean flyKeyEnabled = true; //是否允许按键飞行
    public static boolean flyAllowed = true; //是否允许飞
    public static boolean canFly;
    public static boolean tempFlyAllowed;

    /**
     * Script paused by setTeachKey until the player presses the taught keys; handleInput resumes
     * it and clears this field.
     */
    Script activeMenu;
    /**
     * playerControl as it was before a key lesson or a player route, so the lesson can hand it
     * back.
     */
    public boolean savedPlayerControl;

    /**
     * Input masks the current key lesson waits for, filled by setTeachKey from its key string;
     * null while no lesson runs.
     */
    static Vector teachKeys;
    /**
     * True means every listed key must be pressed, each press removing its mask; false means any
     * single listed key ends the lesson at once.
     */
    boolean requireAllKeys;

    /**
     * Messages shown at the right edge of the screen; messageTimers holds one counter per entry at
     * the same index, so both must change together.
     */
    public static Vector messages = new Vector();

    /**
     * Parallel to messages: each counter starts at the queue length when its message is added,
     * drops once per paint, and the text is drawn from 0 downward and removed once the counter
     * falls below -20.
     */
    public static byte[] messageTimers = new byte[0];

    /**
     * While it is non-null the player cannot start another skill; updateSkillEffects clears it
     * when the effect stops or its activeTimeout runs out.
     */
    public static SkillEffect activeSkill; //当前生效的技能效果

    /**
     * Last actor the player bumped into during checkCollision; handleSceneTarget consumes it to
     * start a box script or an NPC conversation.
     */
    public static Actor hitTarget;
    /**
     * NPC whose main message is running; while it is set handleInput ignores every key, until
     * resetState clears it.
     */
    public static RoutedActor pendingScript;
    /**
     * Id of the NPC last spoken to, returned to scripts by getNpcId.
     */
    public static short pendingTargetId;

    /**
     * Set when the player walks into a map object; the next checkExitHit starts triggerScript at
     * triggerLabel instead of testing trigger tiles.
     */
    static boolean jumpRequested;
    static String triggerScriptPath = "";
    public static boolean enemiesShown = true; //是否显示怪物
    public static boolean canFight = true;
    public static boolean canExit = true;
    public static boolean dirty; //单位列表发生变动的标记
    public static boolean inBackTown = false; //回城标志

    /**
     * Return point for the trip back to town: map names, player pixel position and facing, and
     * camera bounds. The backMap command restores position and bounds, and full saves include
     * these fields only while inBackTown is set.
     */
    public static String backMapName;
    public static String backMap; //滞留地图
    public static String backMapKsox; // 正常地图
    public static short backPlayerX;
    public static short backPlayerY;
    public static short backCameraMinX;
    public static short backCameraMinY;
    public static short backCameraMaxX;
    public static short backCameraMaxY;
    public static byte backPlayerDir;
    /**
     * True while an event record is current. runLoadPhase reads only the short event layout when
     * it is set, and the full save layout, with hero stats, quick slots, items and the trailing
     * flags, when it is not.
     */
    public static boolean loaded;
    /**
     * Damaging areas from setContinuance, each a short[] {x, y, width, height} in pixels; a player
     * inside one loses 1 HP whenever able to act. Both save layouts store the rectangles.
     */
    public static boolean continuanceActive;
    public static Vector continuanceRects;

    /**
     * Set by saveEventData so the next fresh-map load keeps the event record instead of deleting
     * it.
     */
    boolean eventSaved;
    /**
     * When false, skills cost no MP (the isMinusMp command); resetAll restores true for each map.
     */
    private static boolean mpCostEnabled = true;
    public static Vector missions = new Vector(); //提示规则列表
    /**
     * Task ids that setMissionNpc may not create on its own: a listed id blocks the automatic
     * Mission creation for it.
     */
    public static Vector onlyMissionIds = new Vector();
    /**
     * Holds image slot numbers as strings, each slot once, added by every add method; resetAll
     * frees each slot and empties the list.
     */
    static Vector flags = new Vector(); // 标记

    public static int frameCount = 0; //帧计数，用于屏幕抖动
    private static byte shakeMode = 0; //屏幕抖动方式：0 无，1 纵向，2 横向，3 环绕，4 斜向
    public static byte shakeStrength; //抖动幅度（方式1、2）

    /**
     * Repeated shaking from cycleTremor: tremorFrames is the length of each shake,
     * tremorCycleTotal the cycle count given, tremorCycles the cycles still to come, tremorTick
     * counts update calls and tremorInterval sets the gap in units of twelve calls.
     */
    public static short tremorFrames, tremorCycleTotal;
    public static short tremorTick;
    public static short tremorCycles;
    public static byte tremorInterval;
    public static int shakeFrames = 0; //抖动剩余帧数，归零时停止抖动

    public static boolean enemiesRun = true; //怪物是否行动
    public static short abortPercent; //焦点角色血量降到该百分比时结束战斗，为0时需将其击败
    public static short enemyIndex = 0; //>0 按类型统计剩余怪物，<0 按编号统计
    public static short enemyNum = -1; //剩余怪物数不超过该值时结束战斗，-1 为关闭
    public static short playerHpLimit = -1; //玩家血量降到该百分比时结束战斗，-1 为关闭
    public static Enemy focusActor; //决定战斗结束的目标角色
    /**
     * Countdown from setWantTime: elapsed counts update calls and the limit is in units of twelve
     * calls; /npc/end.s runs once elapsed exceeds limit times twelve.
     */
    public static short wantTimeElapsed, wantTimeLimit;
    public static boolean wantTimeActive;
    public static boolean dirtyMap; // 未保存地图
    public static boolean active = true;

    /**
     * Save slot used by saveTemp and delectTemp.
     */
    public static byte tempSaveSlot = 3;

    private static short[] repetitionTiles; // spawn tile pairs {x, y} for the waves
    private static Vector repetitionIds; // one int[] {enemyType, count, ...} per wave
    private static byte waveTotal; // number of waves
    private static byte battleState; // index of the next wave
    /**
     * True from setRepetition until endBattle; spawnNextWave does nothing otherwise.
     */
    public static boolean inWaveBattle;
    /**
     * Script that started the wave battle; endBattle starts its over entry.
     */
    private static Script waveScript;
    /**
     * Result of the last wave battle, returned to scripts by getRepetitionWin.
     */
    private static boolean waveWon;
    /**
     * Filled in updateUnits and emptied in flushRemovals, so a dead monster stays in monsters
     * until the end of that paint.
     */
    private Vector deadUnits = new Vector(); //已死亡单位列表
    public short bossMoney; //boss掉落的金钱总数，分四份掉落
    public byte[] bossPhysicLevels; //类型2掉落物参数
    public byte[] bossWeaponLevels; //类型0掉落物参数
    public byte[] bossRecoveryLevels; //类型1掉落物参数
    public short[] bossPhysicChances; //bossPhysicLevels对应的掉落概率（千分比）
    public short[] bossWeaponChances; //bossWeaponLevels对应的掉落概率（千分比）
    public short[] bossRecoveryChances; //bossRecoveryLevels对应的掉落概率（千分比）
    public static short stoneHomeX = 0; //推石失败时石头的复位坐标x
    public static short stoneHomeY = 0; //推石失败时石头的复位坐标y
    public static boolean playerOnStoneTarget;
    private static String fightScriptName = ""; //战斗结束时加载的脚本路径
    private static byte fightCode = -1; //战斗结束时执行的fight段编号
    public int hintRefreshCount = 0; //提示刷新计数
    /**
     * Each entry is a Sprite[2]: the effect itself and an optional second sprite drawn over it;
     * tickScene drops an entry once its first sprite finishes.
     */
    static Vector[] effectQueues = null; //两组受击特效队列
    /**
     * Hit-effect sprite loaded at the end of each load; queueEffect copies it for every hit.
     */
    static Sprite effectTemplate;
    Sprite auxSprite;
    /**
     * Fire area from addFire in pixels; fireAttack is the damage each falling shot deals after the
     * player's armour is subtracted, and 0 stops new volleys. Full saves store all five values.
     */
    public static short fireX = 0;
    public static short fireY = 0;
    public static short fireWidth = 0;
    public static short fireHeight = 0;
    public static short fireCountdown = 0; //倒计时，归零时发动一次攻击
    public static byte fireAttack = 0;

    /**
     * Landing marker drawn under each falling fire shot until it lands.
     */
    public static Sprite effectSprite;

    /**
     * tickScene recomputes them every frame; handleInput tests the slot in the player's facing,
     * and the melee AI chases the slot given by a monster's queue position.
     */
    public static short[][] slotOffsets = new short[4][2]; //怪物站位偏移

    /**
     * Side in pixels of the square around each monster's home in which attackHero lets it wander;
     * 64 means 32 pixels to each side.
     */
    public static byte homeAreaSize = 64;
    /**
     * Random frame limit, 6 to 10, that attackHero sets for the current wander step.
     */
    public static byte brightness = 0;
    public static boolean bossRunning = true;
    public static byte difficulty3;

    /**
     * Boss pattern level from setBossAiLevel; higher values make updateMonster choose the 50 plus
     * 4 times level pattern more often.
     */
    public static byte bossAiLevel;
    public static byte[] tileMap;
    /**
     * Set when a boss death sequence has finished; checkFightEnd waits for it before ending a
     * fight focused on a boss.
     */
    public static boolean battleOver;
    /**
     * Skill cast by the teleporting boss after it returns home; its end releases the boss from
     * mode 3.
     */
    public static SkillEffect currentSpell;
    /**
     * Hits taken by a boss; the teleporting boss jumps away once it has taken more than 2.
     */
    public static byte bossHitCount;
    /**
     * Pixel x, y pairs the teleporting boss can jump to; filled on first use and cleared by
     * resetBossState.
     */
    public static short[] teleportPoints;

    /**
     * Which staged load onEnter runs: 1 builds a fresh map through runResetPhase, 2 restores from
     * an open record through runLoadPhase.
     */
    public byte loadMode;
    /**
     * Tips shown on the loading screen; frameIndex picks the current one.
     */
    static String[] tipTexts = new String[]{
            "游戏中一共具有6件武器，每件武器的附带魔法不同，收集齐全部装备，快去体验不同的战斗效果吧。",
            "游戏中技能是附加在武器上的，不同的装备具有的技能不同，技能是具有冷却时间的。",
            "不同场景下怪物有的很难的阿，要小心一点，经常保存，世界上没有后悔药可卖的。",
            "游戏中的场景都是可以反复挑战的，尤其是副本里面，经验宝物一个都不少的。",
            "在你不知道做什么的时候，可以去打开任务菜单，看看提示信息，你就知道做什么了。",
            "防具分为普通和精炼，它们的防御力有很大区别，多多刷怪吧。"};

    /**
     * Index into tipTexts; onEnter advances it at step 1, so each load shows the next tip.
     */
    static byte frameIndex;
    /**
     * Set at the last load step; onEnter then switches phase to 1 so the map starts running.
     */
    public static boolean exitRequested;
    public static boolean drawSunFlag;

    /**
     * Red corner overlay after the player takes a hit; paint shows it for two frames.
     */
    private boolean heroHurt;
    private byte heroHurtTimer;
    private boolean drawStarFlag;
    /**
     * 0 is an empty slot, 1 a bag item kept in slotItems, 2 an index into player.skillSlots.
     */
    public static byte[] slotKinds = new byte[4]; // 按键码
    public static byte[] slotIndices = new byte[4];
    /**
     * Bag item shown in each quick slot of kind 1; cleared once the last of that item is used.
     */
    static Item[] slotItems = new Item[4];
    /**
     * Last monster hit; its name and HP bar are drawn for up to 20 paints, restarted by each new
     * hit.
     */
    static Enemy activeMonster;
    static byte activeTimer;

    public static int killCount; //击杀怪物数
    /**
     * Rank reached by kill count, returned by getKillEnemy; countKill raises it at fixed
     * thresholds.
     */
    public static byte killRank;
    /**
     * Title card from setDesignation; while it is active the player and enemies are frozen until
     * the attack key dismisses it.
     */
    public static String designationText;
    public static String designationTitle;
    public static boolean designationActive;
    public static short designationTime;

    /**
     * Screen anchors of the bottom buttons; drawMenuButtons uses the first four as quick slots.
     */
    public static short[][] menuButtons = new short[][]{{32, GameCanvas.screenHeight}, {64, GameCanvas.screenHeight},
        {(short) (GameCanvas.screenWidth - 94), GameCanvas.screenHeight},
        {(short) (GameCanvas.screenWidth - 62), GameCanvas.screenHeight}, {0, GameCanvas.screenHeight},
        {(short) (GameCanvas.screenWidth - 30), GameCanvas.screenHeight}};

    Sprite[] particleSprites;
    /**
     * Marker drawn over dropped items whose dirty flag is set; loaded on first use.
     */
    Sprite dropMarkSprite;
    /**
     * Target of setHintSite in pixels; while active and off screen an edge arrow points toward it,
     * paced by hintArrowTimer.
     */
    public short hintSiteX;
    public short hintSiteY;
    public short hintArrowTimer;
    public boolean hintSiteActive;
    public Sprite arrowSprite;
    /**
     * Letterbox bars: blackScreenTime is the current bar height, blackScreenHeight the height to
     * reach, fadeByte the change per paint, blackScreenOn the direction and blackScreenLock
     * whether the bars are drawn at all.
     */
    public static boolean blackScreenOn;
    public static boolean blackScreenLock;
    public static short blackScreenTime;
    public static byte fadeByte = 3;
    public static short blackScreenHeight = 50;
    public static boolean drawHud = true;
    /**
     * Full-screen flash from playFlash: drawn every other frame until frameCount passes
     * flashDuration, or until resetAll when the duration is 0.
     */
    public static boolean flashActive;
    public static int flashDuration;
    public static int flashColor = 0;

    public static DataStream eventRecord = null; // 记录已触发过的事件集合
    public static String saveName; //存档名称
    public static String mapTitle = "地图"; //地图名称
    /**
     * True while the map title is the village name checked in enterLocation.
     */
    public static boolean inVillage;

    /**
     * Allows the short dash after walking (canGlide); both load paths clear it, and full saves
     * store it.
     */
    public static boolean glideAllowed;
    /**
     * Counts consecutive walking frames up to 5; when walking stops with glide allowed, tickScene
     * spends it as a shrinking dash.
     */
    public static byte attackCombo;
    /**
     * Map title banner: its height grows each paint until full size, then the text stays for about
     * 20 frames.
     */
    public static short mapTitleWidth;
    public static short mapTitleHeight;
    public static byte mapTitleFrames;
    public static boolean mapTitleShowing;
    /**
     * Summary text per save slot, kept in rms0 and rewritten by saveGame and deleteSave.
     */
    public static String[] slotSummaries = new String[]{"", "", "", ""};
    public static byte[] boxLabels = new byte[100]; // box标签
    public static short[] storyLabels = new short[100]; // 剧情标志管理
    /**
     * Labels kept across saves in rms0 rather than in a slot; setSaveLabel writes them out at
     * once.
     */
    public static short[] saveLabels = new short[30];
    /**
     * Rain: position, speed and fall distance of 150 drops; a negative fall distance marks a
     * splash.
     */
    public static short[][] dropPositions;
    public static byte[] dropSpeeds;
    public static short[] dropFallen;
    public static byte minDropSpeed = 10;
    /**
     * Horizontal direction of the last camera step: -1 when it scrolled right by more than 3
     * pixels, 1 when left, 0 otherwise; rain slants and drifts with it.
     */
    public static byte moveDir = -1;
    public static Random random = new Random();
    public static boolean drawSnowFlag;
    /**
     * Snow: screen positions and kinds of the flakes, created on first use by moveSnow and cleared
     * by resetSnow.
     */
    public static short[] flakeX;
    public static short[] flakeY;
    public static byte[] flakeKinds;
    /**
     * Snow uses a gridSize by gridSize field of flakes, 100 with the default of 10.
     */
    public static short gridSize = 10;
    static byte gridWidth = 16;
    static byte gridHeight = 16;
    static byte tileWidth = 16;
    static byte tileHeight = 16;
    static short spawnRange = GameCanvas.screenWidth; // rain: drops start at x in [-spawnRange, 2*spawnRange)
    static short fallHeight = GameCanvas.screenHeight; // rain: fall distance before the splash

    /**
     * Allocates blockBounds, which the static collision helpers write into, so a scene must exist
     * before any of them runs.
     */
    public BattleScene(int width, int height) {
        super(width, height);
        blockBounds = new short[4];
    }

    /**
     * Appends one trigger as four entries; there is no duplicate check, so adding the same tile
     * twice makes two triggers.
     */
    public void addTrigger(String scriptPath, int tx, int ty, String label) {
        triggers.addElement(scriptPath); // 0
        triggers.addElement(new Integer(tx)); // 1
        triggers.addElement(new Integer(ty)); // 2
        triggers.addElement(label); // 3
    }

    public void removeTrigger(String scriptPath) {
        // Starts at the last group and walks back; removing at i four times deletes the whole
        // group because later entries shift down, and going backwards keeps the groups not yet
        // visited in place.
        for (int i = triggers.size() - 4; i >= 0; i -= 4) {
            if (((String) triggers.elementAt(i)).equals(scriptPath)) {
                triggers.removeElementAt(i);
                triggers.removeElementAt(i);
                triggers.removeElementAt(i);
                triggers.removeElementAt(i);
            }
        }
    }

    /**
     * Same walk as removeTrigger but matches the label, which sits three entries after each group
     * start.
     */
    public void removeTriggerByLabel(String label) {
        for (int i = triggers.size() - 4; i >= 0; i -= 4) {
            if (((String) triggers.elementAt(i + 3)).equals(label)) {
                triggers.removeElementAt(i);
                triggers.removeElementAt(i);
                triggers.removeElementAt(i);
                triggers.removeElementAt(i);
            }
        }
    }

    /**
     * Camera mode 2 follows the target. With autoStart the script is paused until updateCamera
     * reaches the target; without it any waiting script is dropped, which is why callers pass null
     * only with autoStart false.
     */
    public void setViewTarget(Actor target, Script script, boolean autoStart) {
        cameraTarget = target;
        setCameraMode(2);
        setActiveScript(script, autoStart);
    }

    /**
     * reset true pauses the script and parks it in activeScript; false clears activeScript and
     * leaves the script untouched.
     */
    private void setActiveScript(Script script, boolean reset) {
        if (reset) {
            activeScript = script;
            activeScript.setActive(false);
        } else {
            activeScript = null;
        }
    }

    /**
     * Back to input mode, dropping the conversation lock that blocks handleInput.
     */
    public void resetState() {
        mode = 1;
        if (pendingScript != null) {
            pendingScript = null;
        }
    }

    /**
     * Stops input and unit updates; every path that hands control to a box, NPC or trigger script
     * calls it first.
     */
    public static void clearMode() {
        mode = 0;
    }

    public static void setUpdateMode(int status) {
        mode = (byte) status;
    }

    public static void setCameraMode(int mode) {
        cameraMode = (byte) mode;
    }

    /**
     * Every add method records the sprite's image slot for resetAll and sets dirty so the next
     * paint rebuilds actorArray.
     */
    public static void addRoutedNpc(RoutedActor item) {
        addFlag(item.sprite.resourceIndex);
        npcList.addElement(item);
        dirty = true;
    }

    /**
     * Static sprites get actorKind 6 and are solid to every mover in canMoveTo.
     */
    public static void addSprite(Actor actor) {
        actor.actorKind = 6;
        addFlag(actor.sprite.resourceIndex);
        cache.addElement(actor);
        dirty = true;
    }

    /**
     * Scans from the end, so with duplicate ids the most recently added actor wins; null when none
     * matches.
     */
    public static Actor findSpriteById(int id, Vector list) {
        for (int i = list.size() - 1; i >= 0; i--) {
            Actor actor = (Actor) list.elementAt(i);
            if (actor.id == id) {
                return actor;
            }
        }
        return null;
    }

    /**
     * Boxes block the player and monsters but not dropped items.
     */
    public static void addBox(BossBox box) {
        addFlag(box.sprite.resourceIndex);
        actors.addElement(box);
        dirty = true;
    }

    /**
     * Records the main, body and effect image slots so resetAll frees all three.
     */
    public static void addMonster(Enemy monster) {
        addFlag(monster.sprite.resourceIndex);
        if (monster.bodySprite != null) {
            addFlag(monster.bodySprite.resourceIndex);
        }
        if (monster.effectSprite != null) {
            addFlag(monster.effectSprite.resourceIndex);
        }
        monsters.addElement(monster);
        dirty = true;
    }

    /**
     * No dirty flag: decorations are not part of actorArray.
     */
    public static void addDecoration(Actor decoration) {
        addFlag(decoration.sprite.resourceIndex);
        cartoonList.addElement(decoration);
    }

    public static void setPlayer(Enemy target) {
        player = target;
    }

    /**
     * Tile to pixel: x is the tile centre and y its bottom edge, matching the bottom-centre anchor
     * of actors; tile (3, 5) gives (56, 96).
     */
    public static void placePlayerAt(int tileX, int tileY) {
        player.setPosition(tileX * 16 + 16 / 2, (tileY + 1) * 16);
    }

    /**
     * Concatenates the lists in the order player, NPCs, boxes, monsters, monster shots,
     * depth-sorted effect sprites, static sprites, dropped items; without includeMonsters the
     * monster and shot groups are left out. With 2 NPCs and 1 box, monsters start at index 4.
     */
    public static void rebuildRenderList(boolean includeMonsters) {
        // Index 0 is kept for the player even when player is null, leaving that slot empty.
        int i = 1;// player
        int npcCount = npcList.size();
        int boxCount = actors.size();
        int monsterCount = monsters.size();
        int attackCount = monsterShots.size();
        if (!includeMonsters) {
            monsterCount = 0;
            attackCount = 0;
        }

        // The array size must include each sprite of a depth-sorted effect, so this pre-pass sums
        // their counts.
        int effectSpriteCount = 0;
        int effectCount = effects.size();
        for (int k = 0; k < effectCount; k++) {
            if (((SkillEffect) effects.elementAt(k)).depthSorted) {
                effectSpriteCount += ((SkillEffect) effects.elementAt(k)).count;
            }
        }
        int cacheCount = cache.size();
        int itemCount = items.size();
        actorArray = new Actor[i + npcCount + boxCount + monsterCount + attackCount + effectSpriteCount + cacheCount
            + itemCount];
        if (player != null) {
            actorArray[0] = player;
        }
        for (int npc = 0; npc < npcCount; npc++) {
            actorArray[npc + i] = (Actor) npcList.elementAt(npc);
        }
        for (int box = 0; box < boxCount; box++) {
            actorArray[box + i + npcCount] = (Actor) actors.elementAt(box);
        }

        for (int monster = 0; monster < monsterCount; monster++) {
            actorArray[monster + i + npcCount + boxCount] = (Actor) monsters.elementAt(monster);
        }

        for (int attack = 0; attack < attackCount; attack++) {
            actorArray[attack + i + npcCount + boxCount + monsterCount] = (Actor) monsterShots.elementAt(attack);
        }

        // m runs across all effects so their sprites sit back to back after the shots.
        int m = 0;
        for (int effect = 0; effect < effectCount; effect++) {
            SkillEffect eff = (SkillEffect) effects.elementAt(effect);
            if (!eff.depthSorted) {
                continue;
            }
            byte numSprites = eff.count;
            for (int s = 0; s < numSprites; s++) {
                actorArray[i + npcCount + boxCount + monsterCount + attackCount + m] = ((SkillEffect) effects
                        .elementAt(effect)).sprites[s];
                m++;
            }
        }
        for (int o = 0; o < cacheCount; o++) {
            actorArray[o + i + npcCount + boxCount + monsterCount + attackCount + effectSpriteCount] = (Actor) cache
                    .elementAt(o);
        }
        for (int o = 0; o < itemCount; o++) {
            actorArray[o + i + npcCount + boxCount + monsterCount + attackCount + effectSpriteCount
                + cacheCount] = (Actor) items.elementAt(o);
        }
    }

    /**
     * Actors are anchored at bottom centre, so the sprite rectangle spans x - w/2 to x + w/2 and y
     * - h to y; a missing actor or sprite counts as off screen.
     */
    public static boolean isOffScreen(Actor sprite) {
        if (sprite == null || sprite.sprite == null) {
            return true;
        }
        short x = sprite.pixelX;
        short y = sprite.pixelY;
        int w = sprite.sprite.getWidth();
        int h = sprite.sprite.getHeight();
        return isRectOffScreen(x - (w >> 1), y - h, w, h);
    }

    /**
     * World rectangle against a screen-sized window placed at the camera scroll.
     */
    public static boolean isRectOffScreen(int x, int y, int w, int h) {
        short scW = GameCanvas.screenWidth;
        short scH = GameCanvas.screenHeight;
        return !ImageManager.intersects(x, y, w, h, camera.getScrollX(), camera.getScrollY(), scW, scH);
    }

    /**
     * Pans one step toward the clamped target: the step is the smaller of cameraSpeed and half the
     * remaining distance, and once that is 2 or less the rest is closed at once. With speed 10, 30
     * px to go moves 10, 6 px moves 3, and 5 px snaps all 5.
     */
    public void updateCamera() {
        int targetX = -1;
        int targetY = -1;
        if (cameraMode == 2) {
            if (cameraTarget == null) {
                return;
            }
            // Centres the target by subtracting half the screen from its pixel position.
            targetX = cameraTarget.pixelX - GameCanvas.screenWidth / 2;
            targetY = cameraTarget.pixelY - GameCanvas.screenHeight / 2;
        } else if (cameraMode == 1) {
            targetX = mapViewX * 16 + 8 - GameCanvas.screenWidth / 2;
            targetY = mapViewY * 16 + 8 - GameCanvas.screenHeight / 2;
        }
        // Clamp to the camera bounds: first raise to the minimum, then lower so the far edge of
        // the view stays inside the maximum; when the bounds are narrower than the screen the
        // second clamp wins.
        int maxX = Math.max(targetX, this.cameraMinX);
        int maxY = Math.max(targetY, this.cameraMinY);
        int minX = Math.min(maxX, this.cameraMaxX - GameCanvas.screenWidth);
        int minY = Math.min(maxY, this.cameraMaxY - GameCanvas.screenHeight);
        int dx = Math.min(cameraSpeed, Math.abs(minX - camera.getScrollX()) / 2);
        int dy = Math.min(cameraSpeed, Math.abs(minY - camera.getScrollY()) / 2);
        int stepX = 0;
        int stepY = 0;
        if (camera.getScrollY() < minY) {
            stepY = (dy > 2) ? dy : minY - camera.getScrollY();
        } else if (camera.getScrollY() > minY) {
            stepY = (dy > 2) ? -dy : minY - camera.getScrollY();
        }
        if (camera.getScrollX() < minX) {
            stepX = (dx > 2) ? dx : minX - camera.getScrollX();
        } else if (camera.getScrollX() > minX) {
            stepX = (dx > 2) ? -dx : minX - camera.getScrollX();
        }
        // Scrolling right by more than 3 px gives -1, left gives 1, smaller moves give 0.
        if (stepX > 3) {
            moveDir = -1;
        } else if (stepX < -3) {
            moveDir = 1;
        } else {
            moveDir = 0;
        }
        camera.scrollBy(stepX, stepY);
        // Arrival resumes the script waiting for the pan and clears it, so it is resumed only
        // once.
        if (camera.getScrollX() == minX && camera.getScrollY() == minY) {
            if ((activeScript != null)) {
                activeScript.setActive(true);
                activeScript = null;
            }
        }
    }

    public static void stopPlayer() {
        player.returnToIdle(false);
    }

    /**
     * Tests a hitbox with top-left (moveX, moveY) for actor kind 3 (player), 5 (monster) or others
     * such as 4 (dropped items). It checks monsters for the player, the grounded player for
     * monsters, static sprites, boxes for kinds 3 and 5, NPCs, map objects and trigger tiles, and
     * stops at the first blocker with blockBounds set to its padded edges.
     */
    public static boolean canMoveTo(int moveX, int moveY, int hitWidth, int hitHeight, int actorKind) {
        boolean isPlayer = false;
        if (actorKind == 3) {
            isPlayer = true;
            if (enemiesShown && !checkCollision(isPlayer, moveX, moveY, hitWidth, hitHeight, monsters, true)) {
                return false;
            }
        } else if (actorKind == 5) {
            // A monster is blocked by the player's hitbox unless the player is flying.
            if ((!player.inFlight && ImageManager.intersects(moveX, moveY, hitWidth, hitHeight,
                player.pixelX - player.hitWidth / 2, player.pixelY - player.hitHeight,
                player.hitWidth, player.hitHeight))) {
                blockBounds[0] = (short) (player.pixelY - player.hitHeight - 1);
                blockBounds[1] = (short) (player.pixelY + 1);
                blockBounds[2] = (short) (player.pixelX - player.hitWidth / 2);
                blockBounds[3] = (short) (player.pixelX + player.hitWidth / 2);
                return false;
            }
        }
        if (!checkCollision(isPlayer, moveX, moveY, hitWidth, hitHeight, cache, false)) {
            return false;
        }
        if ((actorKind == 3 || actorKind == 5)
            && !checkCollision(isPlayer, moveX, moveY, hitWidth, hitHeight, actors, false)) {
            return false;
        }
        if (!checkCollision(isPlayer, moveX, moveY, hitWidth, hitHeight, npcList, false)) {
            return false;
        }
        // The width and height fields of each map object entry are read as tile column and row of
        // a 16-pixel blocker.
        if (camera.getObjects() != null) {
            // 检查障碍物
            ImageEntry[] obstacles = camera.getObjects();
            for (int i = 0; i < obstacles.length; i++) {
                int entryPixelX = obstacles[i].width * 16;
                int entryPixelY = obstacles[i].height * 16;
                int entryPixelW = 16;
                int entryPixelH = 16;
                if (ImageManager.intersects(moveX, moveY, hitWidth, hitHeight, entryPixelX, entryPixelY, entryPixelW,
                    entryPixelH)) {
                    blockBounds[0] = (short) (entryPixelY - 2);
                    blockBounds[1] = (short) (entryPixelY + entryPixelH + 1);
                    blockBounds[2] = (short) (entryPixelX - 1);
                    blockBounds[3] = (short) (entryPixelX + entryPixelW + 2);
                    // For the player the object's image path names the script to run; checkExitHit
                    // starts it at main on the next walking step.
                    if (isPlayer) {
                        String key = obstacles[i].imagePath;
                        if (triggerScriptPath.equals(key) && triggerScript != null) {
                            // Ok 使用现有的
                        } else {
                            triggerScriptPath = key;
                            triggerScript = ImageManager.loadScript(key);
                        }
                        triggerLabel = "main";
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
            if (ImageManager.intersects(moveX, moveY, hitWidth, hitHeight, regionX, regionY, regionW, regionH)) {
                blockBounds[0] = (short) (regionY - 2);
                blockBounds[1] = (short) (regionY + regionH + 1);
                blockBounds[2] = (short) (regionX - 1);
                blockBounds[3] = (short) (regionX + regionW + 2);
                return false;
            }
        }
        return true;
    }

    /**
     * Returns false on the first visible target whose bottom-centre hitbox intersects. Actors with
     * an explicit draw depth of 0 are passed through, with checkMonster so are dying monsters and
     * modes 5 and 6, and a flying player ignores monsters altogether.
     */
    public static boolean checkCollision(boolean isPlayer, int moveX, int moveY, int hitWidth, int hitHeight,
                                         Vector targets, boolean checkMonster) {
        if (isPlayer && checkMonster && player.inFlight) {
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
                // Reached only with checkMonster set, which callers pair with the monster list.
                Enemy monster = (Enemy) targets.elementAt(i);
                if (monster.deathState != 0 || monster.mode == 5 || monster.mode == 6) {
                    continue;
                }
            }
            if (target.hasDrawDepth && target.drawDepth == 0) {
                continue;
            }
            if (ImageManager.intersects(moveX, moveY, hitWidth, hitHeight, (tx - target.hitWidth / 2),
                ty - target.hitHeight, target.hitWidth, target.hitHeight)) {
                // Remembers what the player touched for handleSceneTarget.
                if (isPlayer) {
                    hitTarget = target;
                }
                // Padded edges: 3 px above, 2 below, 1 left and 2 right of the hitbox.
                blockBounds[0] = (short) (target.pixelY - target.hitHeight - 3);
                blockBounds[1] = (short) (target.pixelY + 2);
                blockBounds[2] = (short) (target.pixelX - target.hitWidth / 2 - 1);
                blockBounds[3] = (short) (target.pixelX + target.hitWidth / 2 + 2);
                return false;
            }
        }
        return true;
    }

    /**
     * A point outside the camera bounds fails with blockBounds set to the opposite bounds, so
     * moveEntity snaps the mover back inside: moving right past cameraMaxX reads index 2 and stops
     * the centre at cameraMaxX minus half the width.
     */
    public static boolean isTileWalkable(int px, int py) {
        if (px < cameraMinX || px >= cameraMaxX || py < cameraMinY || py >= cameraMaxY) {
            blockBounds[0] = (short) (cameraMaxY - 1);
            blockBounds[1] = cameraMinY;
            blockBounds[2] = cameraMaxX;
            blockBounds[3] = cameraMinX;
            return false;
        }
        // Pixel to tile with 16-pixel tiles.
        if (!isTileFree(px / 16, py / 16)) {
            return false;
        }
        return true;
    }

    public static boolean overlaps(Actor a, Actor b) {
        if (ImageManager.intersects(a.pixelX - a.hitWidth / 2, a.pixelY - a.hitHeight, a.hitWidth, a.hitHeight,
            b.pixelX - b.hitWidth / 2, b.pixelY - b.hitHeight, b.hitWidth, b.hitHeight)) {
            return true;
        }
        return false;
    }

    /**
     * A tile is free when it lies on the map and no layer has a frame there that is invisible or,
     * with TileMap buffering on, has a non-zero duration; empty cells never block. Cells off the
     * map fail without touching blockBounds.
     */
    public static boolean isTileFree(int tileX, int tileY) {
        byte result = 0;
        if (tileX >= 0 && tileX < camera.getTileCols() && tileY >= 0
                && tileY < camera.getTileRows()) {
            int layer = 0;

            for (int layerCount = camera.getLayerCount(); layer < layerCount; layer++) {
                SpriteFrame tile = camera.getTileAt(layer, tileX, tileY);
                if (tile != null) {
                    if (!tile.isVisible()) {
                        blockBounds[0] = (short) (tileY * 16 - 1);
                        blockBounds[1] = (short) ((tileY + 1) * 16);
                        blockBounds[2] = (short) (tileX * 16);
                        blockBounds[3] = (short) ((tileX + 1) * 16);

                        return false;
                    }
                    if (TileMap.bufferEnabled
                            && tile.getDuration() > 0) {
                        blockBounds[0] = (short) (tileY * 16 - 1);
                        blockBounds[1] = (short) ((tileY + 1) * 16);
                        blockBounds[2] = (short) (tileX * 16);
                        blockBounds[3] = (short) ((tileX + 1) * 16);

                        return false;
                    }
                }
            }
            result = 1;
        }

        return result > 0;
    }
    
    /**
     * Demo-mode cast, only when the player is not already casting and no skill is active. The
     * index wraps, so with four ids it goes 0, 1, 2, 3, 0.
     */
    public void castDemoSkill() {
        if (player.mode != 3 && activeSkill == null) {
            activeSkill = new SkillEffect(this, player);
            activeSkill.applySkill(demoSkillIds[demoSkillIndex]);

            demoSkillIndex = (byte) (++demoSkillIndex % demoSkillIds.length);
            player.setMode(3);

            // Instant skills start the cast pose at frame 0, lasting ones at frame 4.
            if (activeSkill.duration == 0)
                player.frameIndex = 0;
            else {
                player.frameIndex = 4;
            }

            // Locks the player for 5 frames so input does not cut the cast pose short.
            player.idleTimer = 5;
            player.canAct = false;
        }
    }
    
    /**
     * Runs only while the player is alive, not in modes 3, 4 or 7, with the flying flag clear and
     * no NPC conversation. Key lessons come first, then quick slots and menus, then attack or
     * movement; every branch that acts returns, so at most one action runs per frame.
     */
    public void handleInput() {
        if (player.hp > 0 && player.mode != 3
                && player.mode != 7 && player.mode != 4
                && !player.flying && pendingScript == null) {
            // Lesson keys: the first listed mask found among the held keys is handled, then the
            // scan stops.
            if (teachKeys != null) {
                for (int index = teachKeys.size() - 1; index >= 0; index--) {
                    int keyMask = ((Integer) teachKeys.elementAt(index)).intValue();
                    if ((GameCanvas.keyState & keyMask) != 0) {
                        // In an all-keys lesson each pressed key is crossed off; a lesson of any
                        // key ends here, resumes the paused script, frees image slot 44 and
                        // restores the saved control.
                        if (requireAllKeys) {
                            teachKeys.removeElementAt(index);
                        } else {
                            if (activeMenu != null) {
                                activeMenu.setActive(true);

                                activeMenu = null;
                            }

                            teachKeys = null;
                            ImageManager.resetImageSlot(44);

                            playerControl = savedPlayerControl;
                        }

                        break;
                    }
                }

                // All taught keys pressed: resume the paused script and end the lesson.
                if (requireAllKeys && teachKeys.size() == 0) {
                    if (activeMenu != null) {
                        activeMenu.setActive(true);

                        activeMenu = null;
                    }

                    teachKeys = null;
                }
            }

            if (!demoMode) {
                // Quick slot keys; by the mask table in setTeachKey these are the keys *, #, 7 and
                // 9, triggering slots 1, 2, 0 and 3.
                if (GameCanvas.consumeKey(2048)) {
                    useSlot(1);
                    return;
                }
                if (GameCanvas.consumeKey(4096)) {
                    useSlot(2);
                    return;
                }
                if (GameCanvas.consumeKey(256)) {
                    useSlot(0);
                    return;
                }
                if (GameCanvas.consumeKey(1024)) {
                    useSlot(3);
                    return;
                }
                // Mask 4 toggles flight when the fly key is enabled and flight is unlocked,
                // permanently or temporarily; on maps that forbid flight it only shows a notice.
                if (GameCanvas.consumeKey(4)) {
                    if (flyKeyEnabled && (canFly || tempFlyAllowed)) {
                        if (flyAllowed)
                            setFlyMode(!player.inFlight, true);
                        else {
                            GameCanvas.pushNotify("该地图不可飞行", 2000, 500);
                        }
                    }

                }
                else if (GameCanvas.consumeKey(262144)) {
                    GameCanvas.openPropMenu();
                    GameCanvas.propMenu.enterStatus();
                    GameCanvas.propMenu.resetSelection();
                    stopPlayer();
                    return;
                } else if (!GameCanvas.consumeKey(2)) {
                    if (GameCanvas.consumeKey(524288)) {
                        stopPlayer();
                        GameCanvas.openPropMenu();
                        GameCanvas.propMenu.enterSystemMenu(false);

                        return;
                    }
                }
            }

            // Mask 131136, the 5 key in setTeachKey: first tries to pick up an item underfoot,
            // else starts or continues the attack and turns the player toward a nearby monster.
            if (GameCanvas.isKeyHeld(131136)) {
                if (demoMode) {
                    castDemoSkill();
                    return;
                }
                if (this.pickUpNearbyItems(true))
                    return;
                if (!canAttack || player.inFlight)
                    return;
                // Continuing an attack keeps the current sprite frame; a fresh attack restarts the
                // combo.
                if (player.mode == 2)
                    player.frameIndex = (byte) player.sprite.getFrameIndex();
                else {
                    player.frameIndex = 0;
                    player.comboStep = 0;
                }
                player.setMode(2);
                // Auto-facing runs only while no monster was hit recently; the first visible,
                // living, on-screen monster that matches a test decides and ends the scan.
                if (activeMonster == null) {
                    byte savedFacing = player.facing;
                    if (savedFacing < 5) {
                        int index = 0;

                        for (int count = monsters.size(); index < count; index++) {
                            Enemy monster = (Enemy) monsters.elementAt(index);
                            if (monster.deathState == 0
                                    && monster.mode != 5
                                    && monster.mode != 6
                                    && !isOffScreen(monster)
                                    && monster.visible) {
                                // A monster already inside the 10 by 10 box at the slot in front
                                // keeps the current facing.
                                if (ImageManager.intersects(
                                        slotOffsets[player.facing][0],
                                        slotOffsets[player.facing][1], 10,
                                        10, monster.pixelX - monster.hitWidth / 2,
                                        monster.pixelY - monster.hitHeight,
                                        monster.hitWidth, monster.hitHeight)) {
                                    player.facing = savedFacing;
                                    return;
                                }
                                // Rows overlap vertically and the monster is within 40 px
                                // horizontally: turn left or right toward it; a gap of 2 px or
                                // less keeps the facing.
                                if (Math
                                        .abs(
                                                player.pixelY
                                                        - player.hitHeight / 2
                                                        - (monster.pixelY - monster.hitHeight / 2)) < player.hitHeight / 2
                                        + monster.hitHeight / 2) {
                                    if (Math.abs(player.pixelX - monster.pixelX) < 40) {
                                        if (monster.pixelX - player.pixelX <= -2) {
                                            player.facing = 2;
                                        } else if (monster.pixelX - player.pixelX > 2)
                                            player.facing = 3;
                                        return;
                                    }
                                } else if ((Math.abs(player.pixelX
                                        - monster.pixelX) < monster.hitWidth / 2
                                        + player.hitWidth / 2)
                                        && (Math
                                                .abs(player.pixelY
                                                        - player.hitHeight / 2
                                                        - (monster.pixelY - monster.hitHeight / 2)) < 40)) {
                                    // Columns overlap and the monster is within 40 px vertically:
                                    // turn up or down toward it.
                                    if (monster.pixelY - player.pixelY <= -2) {
                                        player.facing = 0;
                                    } else if (monster.pixelY - player.pixelY > 2)
                                        player.facing = 1;
                                    return;
                                }
                            }
                        }
                    }
                }
            } else if (GameCanvas.isKeyHeld(32800)) {
                player.setDirection(2);
                attackCombo = (byte) (attackCombo + (attackCombo < 5 ? 1 : 0));
                checkPortalHit();
                this.pickUpNearbyItems(true);
            } else if (GameCanvas.isKeyHeld(65664)) {
                player.setDirection(3);
                attackCombo = (byte) (attackCombo + (attackCombo < 5 ? 1 : 0));
                this.checkPortalHit();
                this.pickUpNearbyItems(true);
            } else if (GameCanvas.isKeyHeld(8200)) {
                player.setDirection(0);
                attackCombo = (byte) (attackCombo + (attackCombo < 5 ? 1 : 0));
                this.checkPortalHit();
                this.pickUpNearbyItems(true);
            } else if (GameCanvas.isKeyHeld(16896)) {
                player.setDirection(1);
                attackCombo = (byte) (attackCombo + (attackCombo < 5 ? 1 : 0));
                this.checkPortalHit();
                this.pickUpNearbyItems(true);
            } else {
                // No key held: in demo mode any other key casts and otherwise the player stops;
                // the key state is wiped either way.
                if (demoMode) {
                    if (GameCanvas.hasAnyKeyHeld())
                        castDemoSkill();
                    else {
                        stopPlayer();
                    }
                    GameCanvas.keyState = 0;

                    return;
                }
                // Walking stopped after more than one step with glide allowed: control passes to
                // tickScene, which dashes for attackCombo frames.
                if (glideAllowed) {
                    if (player.mode == 1) {
                        if (attackCombo > 1)
                            playerControl = false;
                        else {
                            attackCombo = 0;
                        }
                    }
                }
                GameCanvas.keyState = 0;
                stopPlayer();
            }
        }
    }
    
    /**
     * fly true swaps to the flying sprites at speed 10, and byPlayer starts the takeoff instead of
     * going straight to idle. Landing swaps back to the walking sprites at speed 6.
     */
    private void setFlyMode(boolean fly, boolean byPlayer) {
        player.inFlight = fly;
        if (player.inFlight) {
            player.speedX = 10;
            player.speedY = 10;
            player.sprite = ImageManager.getSprite("/flya.sprite", "/flya.png");

            // With split sprite images, the old body image slot is freed and the sprite cache
            // cleared before the new body is loaded.
            if (GameUtil.spriteFlag) {
                ImageManager.resetImageSlot(player.bodySprite.resourceIndex);
                ImageManager.clearSpriteCache();
            }

            player.bodySprite = ImageManager.getSpriteFlagged("/flyb.sprite",
                    player.bodySprite.pngName, GameUtil.spriteFlag);

            if (byPlayer)
                player.startFlying();
            else {
                player.returnToIdle(true);
            }

        } else {
            // Landing is refused while the ground below is blocked
            if (byPlayer) {
                // A player-requested landing spot must be inside the camera bounds, on a free tile
                // and clear of actors; otherwise the player stays in flight.
                if (!isTileWalkable(player.pixelX, player.pixelY)
                        || !canMoveTo(player.pixelX - player.hitWidth / 2,
                                player.pixelY - player.hitHeight,
                                player.hitWidth, player.hitHeight, 3)) {
                    player.inFlight = true;
                    return;
                }
            }
            player.speedX = 6;
            player.speedY = 6;
            player.sprite = ImageManager.getSpriteFlagged("/actor1.sprite",
                    "/actor1.png", GameUtil.spriteFlag);

            if (GameUtil.spriteFlag) {
                ImageManager.resetImageSlot(player.bodySprite.resourceIndex);
                ImageManager.clearSpriteCache();
            }

            player.bodySprite = ImageManager.getSpriteFlagged("/sword.sprite",
                    player.bodySprite.pngName, GameUtil.spriteFlag);

            player.yOffset = 0;
            player.flying = false;
            player.returnToIdle(true);
        }
    }
    
    /**
     * Does nothing while the newest message is the bag-full or money-cap notice, so the notice is
     * not repeated every frame. Money (category 4) is taken on contact; other items need
     * forcePickup, or be quest items (category 3) whose id appears in some mission's rule keys.
     * Returns true only after a forced pickup succeeded.
     */
    private boolean pickUpNearbyItems(boolean forcePickup) {
        int messageCount = messages.size();
        if (messageCount > 0) {
            String lastMessage = (String) messages.elementAt(messageCount - 1);
            if (lastMessage.equals("物品栏已满") || lastMessage.equals("金钱已上限")) {
                return false;
            }
        }

        Item item = null;
        for (int index = items.size() - 1; index >= 0; index--) {
            item = (Item) items.elementAt(index);

            // Quest items are picked up only when some mission asks for them
            if (item.category == 3 && !forcePickup) {
                int missionCount = missions.size();
                for (int missionIndex = 0; missionIndex < missionCount; missionIndex++) {
                    Mission mission = (Mission) missions
                            .elementAt(missionIndex);
                    if (mission.ruleCount > 0) {
                        for (int row = 0; row < mission.ruleCount; row++) {
                            for (int col = 0; col < mission.ruleKeys[row].length; col++) {
                                if (mission.ruleKeys[row][col] == item.id) {
                                    forcePickup = true;
                                    break;
                                }

                            }
                            if (forcePickup)
                                break;
                        }
                    }
                }
            }
            if (item.category == 4 || forcePickup) {
                if (overlaps(player, item)) {
                    // Money above Item.maxGold is refused with a notice; otherwise addToBag
                    // decides, and a success updates missions, removes the drop and shows its
                    // name.
                    if (item.category == 4
                            && Item.goldTotal + item.amount > Item.maxGold)
                        addMessage("金钱已上限");
                    else if (Item.addToBag(item)) {
                        notifyItemChanged(item, true);
                        removeDroppedItem(item);
                        addMessage("获得:" + item.itemName);
                        if (forcePickup)
                            return true;
                    } else {
                        addMessage("物品栏已满");
                    }
                }
            }

        }

        return false;
    }
    
    /**
     * Grows messageTimers by one and gives the new message a delay equal to the queue length: a
     * third message waits 3 paints before showing and is removed at the 24th.
     */
    public static void addMessage(String message) {
        messages.addElement(message);

        byte[] oldBuffer = messageTimers;
        messageTimers = new byte[messages.size()];
        System.arraycopy(oldBuffer, 0, messageTimers, 0, oldBuffer.length);
        messageTimers[messageTimers.length - 1] = (byte) messages.size();
    }

    /**
     * Runs on each walking frame: a trigger at the spot one step ahead, or a box or NPC touched
     * during movement, hands control to a script and stops the player. Otherwise a nearby pushable
     * stone (state 8) overlapping the player's box, grown by one step and 12 px, switches the
     * player to mode 8.
     */
    public void checkPortalHit() {
        int[] front = getFrontPoint(this.player);
        if (checkExitHit(front[0], front[1]))
            stopPlayer();
        else if (handleSceneTarget())
            stopPlayer();
        else {
            int index = actors.size() - 1;
            for (; index >= 0; index--) {
                BossBox box = (BossBox) actors
                        .elementAt(index);
                if (box.state == 8) {
                    if (!player.inRangeOf(box))
                        continue;
                    if (ImageManager.intersects(player.pixelX
                            - player.hitWidth / 2 - player.speedX,
                            player.pixelY - player.hitHeight - player.speedY,
                            player.hitWidth + 12, player.hitHeight + 12,
                            box.pixelX - box.hitWidth / 2, box.pixelY
                                    - box.hitHeight, box.hitWidth, box.hitHeight)) {
                        player.setMode(8);
                    }
                }
            }
        }
    }

    /**
     * One movement step ahead in the facing direction (0 up, 1 down, 2 left, 3 right); any other
     * facing returns (0, 0).
     */
    public int[] getFrontPoint(Enemy enemy) {

        int[] point = new int[2];
        switch (enemy.facing) {
        case 0:
            point[0] = enemy.pixelX;
            point[1] = enemy.pixelY - enemy.speedY;
            break;
        case 1:
            point[0] = enemy.pixelX;
            point[1] = enemy.pixelY + enemy.speedY;
            break;
        case 2:
            point[0] = enemy.pixelX - enemy.speedX;
            point[1] = enemy.pixelY;
            break;
        case 3:
            point[0] = enemy.pixelX + enemy.speedX;
            point[1] = enemy.pixelY;
            break;
        }

        return point;
    }

    /**
     * Consumes hitTarget. Pushable stones (state 8) return false so pushing goes on; state-2 boxes
     * only block; a box with a script starts it at main and records boxId; an NPC that is not
     * blinking gets its main message and becomes pendingScript. Returns true when the caller
     * should stop the player.
     */
    private boolean handleSceneTarget() {
        if (hitTarget != null) {
            if (hitTarget.actorKind == 2) {
                BossBox box = (BossBox) hitTarget;
                if (box.state == 8) {
                    hitTarget = null;
                    return false;
                }
                if (box.state == 2) {
                    hitTarget = null;
                    return true;
                }
                if (box.scriptName != null && !box.scriptName.equals("")) {
                    nextScript = ImageManager
                            .loadScript(box.scriptName);
                    if (nextScript != null) {
                        clearMode();
                        boxId = box.id;
                        nextScript.start("main");
                        hitTarget = null;
                        return true;
                    }

                }
            } else if (hitTarget.actorKind == 1) {
                RoutedActor routed = (RoutedActor) hitTarget;
                if (!routed.keepBlinking) {
                    pendingTargetId = routed.id;

                    if (routed.deliverMessage("main")) {
                        clearMode();
                        pendingScript = (RoutedActor) hitTarget;
                        hitTarget = null;
                        return true;
                    }
                }
            }
            hitTarget = null;
        }
        return false;
    }

    /**
     * Moves in steps of at most 4 px, all of x before any of y; dx = 10 goes 4, 4, 2. Each step
     * checks actors and objects with canMoveTo, then tile walkability at the leading edge; on a
     * block the actor is snapped flush to the blocker, moving is cleared and slideDirection
     * records which corner was still free. The position is applied once at the end.
     */
    public void moveEntity(Actor actor, int dx, int dy, boolean b) {
        byte actorKind = actor.actorKind;
        short x = actor.pixelX;
        short y = actor.pixelY;
        short width = actor.hitWidth;
        short height = actor.hitHeight;
        short halfWidth = (short) (width / 2);
        short top = (short) (y - height);
        int movedX = 0;

        // Assumed to succeed; any block below clears it.
        actor.moving = true;
        if (dx != 0) {
            while (movedX < Math.abs(dx)) {
                int step = Math.min(Math.abs(dx) - movedX, 4);
                boolean backward = dx <= 0;
                int side = backward ? 2 : 3;
                // Leading edge after this step, half the width beyond the centre.
                int reach = step + halfWidth;
                int edgeX = x + (backward ? -reach : reach);

                if (!canMoveTo(x - halfWidth + (backward ? -step : step), top, width, height,
                        actorKind)) {
                    // side ^ 1 picks the blocker's edge that faces the mover (moving left reads
                    // its right edge), then half the width places the centre beside it.
                    x = (short) (blockBounds[side ^ 1]
                            + (backward ? halfWidth : -halfWidth));
                    actor.moving = false;
                    actor.slideDirection = -1;
                    break;
                }
                // Both corners are probed even after one fails, so slideDirection can tell which
                // one is free.
                boolean topFree = true;
                boolean bottomFree = true;
                short stopX = 0;

                // The top corner uses the top before the move, since y holds the bottom edge.
                if (!isTileWalkable(edgeX, top)) {
                    stopX = (short) (blockBounds[side ^ 1]
                            + (backward ? halfWidth : -halfWidth));
                    actor.moving = false;
                    topFree = false;
                }
                if (!isTileWalkable(edgeX, y)) {
                    stopX = (short) (blockBounds[side ^ 1] + (backward ? halfWidth : -halfWidth));
                    actor.moving = false;
                    bottomFree = false;
                }

                // slideDirection 0 means the top corner is free, 1 the bottom one, -1 neither.
                if (!actor.moving) {
                    // Remember which corner is still free so the actor can slide around it
                    if (topFree) {
                        actor.slideDirection = 0;
                    } else if (bottomFree) {
                        actor.slideDirection = 1;
                    } else {
                        actor.slideDirection = -1;
                    }

                    x = stopX;
                    break;
                }

                if (actor.moving) {
                    x += (short) (backward ? -step : step);
                    movedX += Math.abs(step);
                }
            }

        }

        if (dy != 0) {
            int movedY = 0;
            while (movedY < Math.abs(dy)) {
                int step = Math.min(Math.abs(dy) - movedY, 4);
                boolean up = dy <= 0;
                int side = up ? 0 : 1;

                if (!canMoveTo(x - halfWidth,
                        top + (up ? -step : step), width, height, actorKind)) {
                    // Moving up puts the top against the blocker's bottom edge by adding height;
                    // moving down puts the bottom onto its top edge.
                    y = (short) (blockBounds[side ^ 1]
                            + (up ? height : 0));
                    actor.moving = false;
                    actor.slideDirection = -1;
                    break;
                }
                boolean leftFree = true;
                boolean middleFree = true;
                boolean rightFree = true;
                short stopY = 0;
                // Probes the left edge, the centre and one pixel inside the right edge, at the new
                // top when moving up or the new bottom when moving down.
                if (!isTileWalkable(x - halfWidth,
                        y + (up ? -step - height : step))) {
                    stopY = (short) (blockBounds[side ^ 1]
                            + (up ? height : 0));
                    actor.moving = false;
                    leftFree = false;
                }
                if (!isTileWalkable(x, y
                        + (up ? -step - height : step))) {
                    stopY = (short) (blockBounds[side ^ 1] + (up ? height : 0));
                    actor.moving = false;
                    middleFree = false;
                }

                if (!isTileWalkable(x + halfWidth - 1, y
                        + (up ? -step - height : step))) {
                    stopY = (short) (blockBounds[side ^ 1] + (up ? height : 0));
                    actor.moving = false;
                    rightFree = false;
                }

                // 2 when the left and middle probes are free, 3 when the right and middle ones
                // are, otherwise -1.
                if (!actor.moving) {
                    if (leftFree && middleFree) {
                        actor.slideDirection = 2;
                    } else if (rightFree && middleFree) {
                        actor.slideDirection = 3;
                    } else {
                        actor.slideDirection = -1;
                    }

                    y = stopY;
                    break;
                }

                if (actor.moving) {
                    y += (short) (up ? -step : step);
                    movedY += Math.abs(step);
                }
            }

        }
        // moving stays true only if the whole distance was covered on both axes.
        actor.setPosition(x, y);
    }
    
    /**
     * A map object hit queued by canMoveTo wins and starts its script. Otherwise, outside mode 0,
     * the player's hitbox placed at the given point is tested against each trigger tile; the first
     * hit loads or reuses its script, clears mode and starts the stored label. Returns true for a
     * hit even when the script fails to load.
     */
    public boolean checkExitHit(int playerX, int playerY) {
        if (jumpRequested && triggerScript != null) {
            jumpRequested = false;
            clearMode();
            triggerScript.start(triggerLabel);
            return true;
        }
        // Mode 0 means a script already runs, so trigger tiles are ignored.
        if (mode != 0) {
            int count = triggers.size();
            // Each trigger takes four entries: script path, tile x, tile y, entry label
            for (int index = 0; index < count; index += 4) {
                int regionX = ((Integer) triggers.elementAt(index + 1))
                        .intValue() * 16;
                int regionY = ((Integer) triggers.elementAt(index + 2))
                        .intValue() * 16;
                if (ImageManager.intersects(playerX - player.hitWidth / 2,
                        playerY - player.hitHeight, player.hitWidth,
                        player.hitHeight, regionX, regionY, 16, 16)) {
                    String scriptName = (String) triggers.elementAt(index);

                    // Reuses the loaded script when the same path is hit again.
                    if (!triggerScriptPath.equals(scriptName) || triggerScript == null) {
                        triggerScript = ImageManager.loadScript(scriptName);
                        triggerScriptPath = scriptName;
                    }

                    if (triggerScript != null) {
                        clearMode();
                        triggerScript
                                .start((String) triggers
                                        .elementAt(index + 3));
                    }

                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Per-frame bookkeeping while running (phase 1): input in mode 1 under player control,
     * repeated tremors and the countdown.
     */
    public void update() {
        if (phase == 1) {
            switch (mode) {
            case 1:
                if (playerControl) {
                    handleInput();
                }
                break;
            }
            if (tremorCycles > 0) {
                tremorTick++;
                // A new 2-pixel vertical shake every tremorInterval times 12 plus one calls; an
                // interval of 2 gives one every 25 calls.
                if (tremorTick > tremorInterval * 12) {
                    tremorTick = 0;
                    tremorCycles--;
                    startShake(1, 2, tremorFrames);
                }
            }
            if (wantTimeActive) {
                wantTimeElapsed++;

                // Runs out once elapsed passes limit times 12; otherwise shows the remaining whole
                // units, so limit 60 with 130 elapsed shows 50.
                if (wantTimeElapsed > wantTimeLimit * 12) {
                    wantTimeActive = false;
                    tremorCycles = 0;
                    Script script = ImageManager.loadScript("/npc/end.s");
                    script.start("main");
                } else {
                    GameUtil.drawNumber(5, wantTimeLimit - wantTimeElapsed / 12 + "",
                            GameCanvas.screenWidth - 25, 5, 16, 21,
                            2000);
                }
            }
        }
    }

	/**
	 * Writes the short event layout that runLoadPhase reads back while loaded is true: player
	 * basics and HP, labels and all entities, then flags, damage areas, tone, music, timers and
	 * fight state. Any change here must be mirrored in runLoadPhase in the same order.
	 */
	public void saveEventData() {
		loaded = true;
		eventSaved = true;

		// Deletes and recreates the record so no old bytes remain; the writers here open with mode
		// 6, the readers with mode 1.
		DataStream.deleteRecord ("event");
		DataStream ds = new DataStream ();
		ds.openRecord ("event", 6);
		try {
			short[] rects = null;
			int size = 0;

			// canExit goes first; runLoadPhase reads it into canFight and moves it over at step
			// 10.
			ds.writeBoolean (canExit);
			ds.writeString (saveName);
			ds.writeString (mapTitle);

			ds.writeShort (cameraMinX);
			ds.writeShort (cameraMinY);
			ds.writeShort (cameraMaxX);
			ds.writeShort (cameraMaxY);

			ds.writeShort (player.pixelX);
			ds.writeShort (player.pixelY);
			ds.writeByte (player.facing);
			ds.writeBoolean (player.inFlight);
			ds.writeShort (player.hp);

			writeLabels (ds);
			writeAll (ds);

			ds.writeBoolean (tempFlyAllowed);
			ds.writeBoolean (enemiesShown);
			ds.writeBoolean (canAttack);

			ds.writeBoolean (GameScene.canArchive);

			ds.writeString (ScriptBridge.currentScript);
			// A map flag saved by GameCanvas takes the place of enemiesRun when present.
			if (GameCanvas.savedFlagSet)
				ds.writeBoolean (GameCanvas.savedMapFlag);
			else
				ds.writeBoolean (enemiesRun);

			// Rectangles follow only when the flag is true, as a count and four shorts each.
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
			ds.writeByte (mapTone);
			ds.writeString (GameCanvas.musicPath);
			ds.writeBoolean (wantTimeActive);
			ds.writeShort (tremorCycles);

			ds.writeShort (stoneHomeX);
			ds.writeShort (stoneHomeY);
			ds.writeString (fightScriptName);
			ds.writeInt (fightCode);
			ds.writeShort (playerHpLimit);
			ds.writeShort (enemyNum);
			ds.writeShort (enemyIndex);
		} catch (IOException e) {
			e.printStackTrace ();
		}
		ds.close ();
		ds = null;
	}

	/**
	 * Opens the event record for reading and starts a type-2 staged load; runLoadPhase then reads
	 * it step by step. dispose resets labels and frees the map first.
	 */
	public void loadEventData () {
		eventRecord = new DataStream ();
		eventRecord.openRecord ("event", 1);

		GameScene.canArchive = true;
		loadMode = 2;
		dispose ();
		setPhase(0);
		GameCanvas.clearElements ();
		GameCanvas.bringToFront (this);
	}

	// Creates the map object of the given kind at (x, y); data holds its comma-separated parameters.
	public boolean test (int kind, int id, int x, int y, String data, int flags) {
		// Kind 2 places a random enemy from the list, rising into view unless it is machinery
		// (kind 4), and is skipped while fights are off or the player is back in town; kind 3
		// makes a state-2 box whose frames come from the data; kind 4 a decoration; kind 6 a
		// static sprite whose data is sprite and image path. Every path returns true.
		boolean result = true;
		String[] args = GameUtil.split (data, ',');
		switch (kind) {
			case 1:
				break;
			case 2:
				if (canFight && !inBackTown) {
					// Snapped to the tile: centre x, bottom y.
					int col = x / 16;
					int row = y / 16;

					Enemy enemy = new Enemy (this);
					int index = GameUtil.random(args.length);
					System.out.println ("loadEnemyid   " + args[index]);
					enemy.loadEnemy (Integer.parseInt (args[index]));
					enemy.homeX = (short) (col * 16 + 8);
					enemy.homeY = (short) ((row + 1) * 16);
					enemy.setPosition (enemy.homeX, enemy.homeY);
					enemy.setSpeed(4, 4);
					if (enemy.kind != 4) {
						enemy.facing = 1;
						enemy.mode = 6;
						enemy.startRising (ImageManager.getSprite ("/cxdh.sprite",
								"/cxdh.png"));
					} else {
						enemy.setMachineryFrames (0, 0, 0);
					}
					// writeEnemies stores only the flag for mirrored enemies and readEnemies skips
					// them, so map-placed enemies come from the map rather than from a save.
					enemy.mirrored = true;
					addMonster (enemy);
				} else {
					return true;
				}
				break;
			case 3:
				BossBox box = new BossBox (this, 0);
				box.state = 2;
				box.setPosition (x, y);
				box.sprite = ImageManager.getSprite (BossBox.spritePaths[id],
						BossBox.imagePaths[id]);
				short[] boxBounds = box.sprite.getCollisionBox();
				box.hitWidth = boxBounds[2];
				box.hitHeight = boxBounds[3];
				box.setAction (0);
				// One frame number per comma-separated value.
				box.frames = new byte[args.length];
				for (int i = 0; i < args.length; i++) {
					box.frames[i] = (byte) Integer.parseInt (args[i]);
				}
				addBox (box);
				break;
			case 4:
				addDecorEntity (0, y, x);
				break;
			case 6:
				Actor actor = new Actor (this);
				actor.setPosition (x, y);
				actor.sprite = ImageManager.getSprite (args[0], args[1]);
				actor.sprite.setAction(id);
				short[] actorBounds = actor.sprite.getCollisionBox();
				actor.hitWidth = actorBounds[2];
				actor.hitHeight = actorBounds[3];
				addSprite (actor);
				break;
			default:
				break;
		}
		return result;
	}

	/**
	 * Each handler returns true when it recognised the command, so the first match ends the
	 * search; the wave-battle commands below are tried last and unknown commands are ignored.
	 */
	public void handleCommand (Script script, String command) {
		if (handleMissionCommand (script, command)) return;
		if (runMapCommand (script, command)) return;
		if (handleLabelCommand (script, command)) return;
		if (handlePlayerCommand (script, command)) return;
		if (handleSceneCommand (script, command)) return;
		if (handleEnemyCommand (script, command)) return;
		if (runViewCommand (script, command)) return;
		if (command.equals ("setRepetitionSite")) {
			// Spawn sites on every second tile inside the rectangle; reads run from the last
			// coordinate to the first. Tiles 2..7 by 4..7 give 3 by 2 sites: (2,4) (4,4) (6,4)
			// (2,6) (4,6) (6,6).
			int y2 = script.readInt ();
			int x2 = script.readInt ();
			int y1 = script.readInt ();
			int x1 = script.readInt ();

			int width = x2 + 1 - x1;
			int height = y2 + 1 - y1;
			int siteCount = (width / 2) * (height / 2);
			repetitionTiles = new short[2 * siteCount];

			for (int i = 0; i < repetitionTiles.length; i += 2) {
				repetitionTiles[i] = (short) (x1 + (i / 2) % (width / 2) * 2);
				repetitionTiles[i + 1] = (short) (y1 + (i / 2) / (width / 2) * 2);
			}
		} else if (command.equals ("setRepetitionId")) {
			// One wave per call: num pairs of enemy type and count, filled from the back because
			// values arrive last first, so wave[2k] is a type and wave[2k+1] its count.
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
			// Starts a wave battle of waveTotal waves; it discards any waves already added, so the
			// setRepetitionId calls must come after it.
			repetitionIds = null;
			battleState = 0;
			inWaveBattle = true;
			waveScript = script;
			waveTotal = (byte) script.readInt();

		} else if (command.equals("getRepetitionWin")) {
			script.pushBoolean(waveWon);
		}
	}

	/**
	 * Trigger tile commands; all coordinates are tiles and the reads run from the last argument to
	 * the first.
	 */
	private boolean runMapCommand(Script script, String command) {
		if (command.equals("addScriptTile")) {
			int row = script.readInt();
			int col = script.readInt();
			String name = script.readString();
			addTrigger(name, col, row, "main");
		} else if (command.equals("addMoreScript")) {
			// Only the border tiles of the rectangle get triggers: a 3 by 3 area gives 8.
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
			// Removes every trigger that runs this script path.
			String name = script.readString();
			removeTrigger(name);
		} else if (command.equals("addTouchScript")) {
			// Border tiles all run the shared touch script with the given name as entry label, so
			// they can later be removed by that label.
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
			// Removes touch triggers by the label given when they were added.
			String name = script.readString();
			removeTriggerByLabel(name);
		} else {
			// Only touch triggers added afterwards use the new path; existing ones keep the path
			// stored in their group.
			if (!command.equals("setTouchName")) {
				return false;
			}
			touchScriptPath = script.readString();
		}
		return true;
	}

	/**
	 * Camera, screen effects, saves, flight and map-wide settings.
	 */
	private boolean runViewCommand(Script script, String command) {
		if (command.equals("addArrow")) {
			int kind = script.readInt();
			int row = script.readInt();
			int col = script.readInt();
			addDecorEntity(kind, (row + 1) * 16, col * 16 + 8);
		} else if (command.equals("addArrowXY")) {
			int kind = script.readInt();
			int x = script.readInt();
			int y = script.readInt();
			addDecorEntity(kind, y, x);
		} else if (command.equals("toMapCue")) {
			String message = script.readString();
			addMessage(message);
		} else if (command.equals("showMapName")) {
			String name = script.readString();
			enterLocation(name);
		} else if (command.equals("setTeachKey")) {
			// Hands control to the player for a key lesson, follows the player and pauses the
			// script until the keys are pressed.
			if (teachKeys == null) {
				teachKeys = new Vector();
			}
			savedPlayerControl = playerControl;
			playerControl = true;
			setUpdateMode(1);
			setViewTarget(player, null, false);
			requireAllKeys = script.readBoolean();
			String keys = script.readString();
			int num = keys.length();
			// Each character of the key string maps to one input mask; unknown characters are
			// skipped.
			for (int i = 0; i < num; i++) {
				String key = keys.substring(i, i + 1);
				if (key.equals("2")) {
					teachKeys.addElement(new Integer(8200));
				} else if (key.equals("4")) {
					teachKeys.addElement(new Integer(32800));
				} else if (key.equals("6")) {
					teachKeys.addElement(new Integer(65664));
				} else if (key.equals("8")) {
					teachKeys.addElement(new Integer(16896));
				} else if (key.equals("5")) {
					teachKeys.addElement(new Integer(131136));
				} else if (key.equals("*")) {
					teachKeys.addElement(new Integer(2048));
				} else if (key.equals("#")) {
					teachKeys.addElement(new Integer(4096));
				} else if (key.equals("7")) {
					teachKeys.addElement(new Integer(256));
				} else if (key.equals("9")) {
					teachKeys.addElement(new Integer(1024));
				} else if (key.equals("0")) {
					teachKeys.addElement(new Integer(2));
				}
			}
			this.activeMenu = script;
			script.setActive(false);
		} else if (command.equals("setBlackScreen")) {
			// Bar height is given for a 320-pixel-high screen and scaled, so 50 on a 640-pixel
			// screen becomes 100.
			fadeByte = (byte) script.readInt();
			blackScreenHeight = (short) script.readInt();
			blackScreenHeight = (short) (((blackScreenHeight * GameCanvas.screenHeight) / 320));
			blackScreenOn = script.readBoolean();
			if (blackScreenOn) {
				blackScreenTime = 0;
			}
			blackScreenLock = script.readBoolean();
			// The script waits in cartoonRequester until drawBlackScreen finishes moving the bars.
			cartoonRequester = script;
			script.setActive(false);
		} else if (command.equals("playFlash")) {
			int duration = script.readInt();
			String colorHex = script.readString();
			// Colour given as a hexadecimal string.
			int color = Integer.parseInt(colorHex, 16);
			startFlash(duration, color);
		} else if (command.equals("setMapView")) {
			// With the flag false the view jumps to the tile at once and the script continues;
			// with it true the camera pans there in updateCamera and the script waits. The jump is
			// clamped to the whole map, not the camera bounds.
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
			setCameraMode(1);
			setActiveScript(script, instant);
		} else if (command.equals("setViewToEnemy")) {
			// Same flag meaning as setMapView; a missing id only shows a message and the script is
			// not paused.
			boolean instant = script.readBoolean();
			int id = script.readInt();
			Actor actor = findSpriteById(id, monsters);
			if (actor == null) {
				GameCanvas.showMessage("setViewToNpc id 错误：" + id);
			} else {
				setViewTarget(actor, script, instant);
			}
		} else if (command.equals("setViewToNpc")) {
			boolean instant = script.readBoolean();
			int id = script.readInt();
			Actor actor = findSpriteById(id, npcList);
			if (actor == null) {
				GameCanvas.showMessage("setViewToNpc id 错误：" + id);
			} else {
				setViewTarget(actor, script, instant);
			}
		} else if (command.equals("setViewToPlayer")) {
			setViewTarget(player, script, script.readBoolean());
		} else if (command.equals("setCameraSpeed")) {
			cameraSpeed = (byte) script.readInt();
		} else if (command.equals("loadMap")) {
			String path = script.readString();
			loadLocation(path, script);
		} else if (command.equals("clearMemory")) {
			// Frees all other scripts, then the map.
			ScriptManager.releaseOthers(script);
			unload();
		} else if (command.equals("saveRMS")) {
			int slot = script.readInt();
			saveGame(slot);
		} else if (command.equals("loadRMS")) {
			int slot = script.readInt();
			ScriptManager.releaseOthers(script);
			loadGame(slot);
		} else if (command.equals("isHaveRMS")) {
			// Only probes record0 plus the slot number for existence.
			int slot = script.readInt();
			DataStream stream = new DataStream();
			boolean exists = stream.hasRecord("record0" + slot, 1);
			stream = null;
			script.pushBoolean(exists);
		} else if (command.equals("tremorScreen")) {
			// First value read is the shake length, second the style; the amplitude is fixed at 2.
			int frames = script.readInt();
			startShake(script.readInt(), 2, frames);
		} else if (command.equals("cycleTremor")) {
			// Arguments go to runCycleTremor as shake length, cycle count and interval.
			int frames = script.readInt();
			int cycles = script.readInt();
			int interval = script.readInt();
			runCycleTremor(frames, cycles, interval);
		} else if (command.equals("isEnemyRun")) {
			enemiesRun = script.readBoolean();
		} else if (command.equals("toFly")) {
			setFlyMode(true, false);
		} else if (command.equals("toLand")) {
			setFlyMode(false, false);
		} else if (command.equals("isCanFly")) {
			// The flight unlock is written to rms0 at once.
			canFly = script.readBoolean();
			saveToStore();
		} else if (command.equals("getIsCanFly")) {
			script.pushBoolean(canFly);
		} else if (command.equals("tempCanFly")) {
			tempFlyAllowed = script.readBoolean();
		} else if (command.equals("mapCanFly")) {
			flyAllowed = script.readBoolean();
		} else if (command.equals("canKeyNum1")) {
			flyKeyEnabled = script.readBoolean();
		} else if (command.equals("clearSkillSpx")) {
			// Frees the image slots of every skill sprite.
			for (int i = 0; i < SkillEffect.skillPaths.length; i++) {
				ImageManager.resetImageSlot(ImageManager
						.indexOfResource(SkillEffect.skillPaths[i]));
			}
		} else if (command.equals("mapToning")) {
			int tone = script.readInt();
			mapTone = (byte) tone;
		} else if (command.equals("setContinuance")) {
			// Adds a damaging rectangle; tiles 2..4 by 3..5 become {32, 48, 48, 48} in pixels.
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
			demoMode = script.readBoolean();
		} else if (command.equals("addGoods")) {
			// Places an item on a tile; a target equal to its position keeps it in place while the
			// drop bounce plays.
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
			addDroppedItem(goods);
		} else if (command.equals("addFire")) {
			// Sets the fire area in pixels and its damage, then drops the first volley of falling
			// shots at once.
			int y2 = script.readInt();
			int x2 = script.readInt();
			int y1 = script.readInt();
			int x1 = script.readInt();
			int width = x2 + 1 - x1;
			int height = y2 + 1 - y1;
			fireX = (short) (x1 * 16);
			fireY = (short) (y1 * 16);
			fireWidth = (short) (width * 16);
			fireHeight = (short) (height * 16);
			fireAttack = (byte) script.readInt();
			spawnAttack(null, 10);
		} else if (command.equals("setIsSave")) {
			GameScene.canArchive = script.readBoolean();
		} else if (command.equals("getIsSave")) {
			script.pushBoolean(GameScene.canArchive);
		} else if (command.equals("saveTemp")) {
			// Saves the temp slot as if the player stood on the given tile, then puts the player
			// back.
			int tx = player.pixelX;
			int ty = player.pixelY;
			player.pixelY = (short) ((script.readInt() + 1) * 16);
			player.pixelX = (short) (script.readInt() * 16 + 8);
			saveGame(tempSaveSlot);
			player.pixelX = (short) tx;
			player.pixelY = (short) ty;
			dirtyMap = true;
		} else if (command.equals("delectTemp")) {
			deleteSave(tempSaveSlot);
			dirtyMap = false;
		} else if (command.equals("setCamera")) {
			// Camera bounds in tiles, read bottom-right first.
			cameraMaxY = (short) (script.readInt() * 16);
			cameraMaxX = (short) (script.readInt() * 16);
			cameraMinY = (short) (script.readInt() * 16);
			cameraMinX = (short) (script.readInt() * 16);
		} else if (command.equals("setHintSite")) {
			// Hint target at the centre of the given tile; the arrow cycle starts at 20.
			hintSiteY = (short) (script.readInt() * 16 + 8);
			hintSiteX = (short) (script.readInt() * 16 + 8);
			hintSiteActive = true;
			hintArrowTimer = 20;
		} else if (command.equals("setDesignation")) {
			// Shows the title card and freezes player and enemies until drawDesignation dismisses
			// it.
			designationActive = true;
			designationTitle = script.readString();
			designationText = script.readString();
			designationTime = 20;
			playerControl = false;
			enemiesRun = false;
			stopPlayer();
		} else if (command.equals("setIsBackTown")) {
			inBackTown = script.readBoolean();
		} else if (command.equals("getBackTown")) {
			script.pushBoolean(inBackTown);
		} else if (command.equals("getBackMap")) {
			script.pushString(backMap);
		} else if (command.equals("getBackMapName")) {
			script.pushString(backMapName);
		} else if (command.equals("getBackMapKsox")) {
			script.pushString(backMapKsox);
		} else if (command.equals("getBackPlayerX")) {
			script.pushInt(backPlayerX);
		} else if (command.equals("getBackPlayerY")) {
			script.pushInt(backPlayerY);
		} else if (command.equals("getBackPlayerDir")) {
			script.pushInt(backPlayerDir);
		} else if (command.equals("backMap")) {
			// Returns from town to the stored spot and bounds, gives control back and recentres
			// the camera.
			cameraMinX = backCameraMinX;
			cameraMinY = backCameraMinY;
			cameraMaxX = backCameraMaxX;
			cameraMaxY = backCameraMaxY;
			player.setPosition(backPlayerX, backPlayerY);
			player.facing = backPlayerDir;
			playerControl = true;
			setUpdateMode(1);
			centerCamera();
			inBackTown = false;
		} else if (command.equals("saveEvent")) {
			// Like saveTemp but writes the event record.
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
			// Locks the camera bounds to what is on screen now.
			cameraMaxY = (short)(camera.getScrollY() + GameCanvas.screenHeight);
			cameraMaxX = (short)(camera.getScrollX() + GameCanvas.screenWidth);
			cameraMinY = (short) camera.getScrollY();
			cameraMinX = (short) camera.getScrollX();
		} else if (command.equals("setOldCamera")) {
			// Bounds back to the whole map.
			cameraMaxY = camera.mapHeight;
			cameraMaxX = camera.mapWidth;
			cameraMinY = 0;
			cameraMinX = 0;
		} else if (command.equals("drawSun")) {
			drawSunFlag = true;
		} else if (command.equals("drawStar")) {
			drawStarFlag = true;
		} else if (command.equals("drawSnow")) {
			drawSnowFlag = true;
		} else if (command.equals("canGlide")) {
			glideAllowed = true;
		} else {
			return false;
		}
		return true;
	}

	// Runs a player-related script command; returns false when the command is not a player command.
	private boolean handlePlayerCommand(Script script, String command){
		// Values come off the script in the reverse of their call order, as in the other handlers.
		if (command.equals("initPlayer")) {
			player.loadHeroStats();
		} else if(command.equals("drawPlaerState")) {
			// Hides or shows the HUD and quick slot buttons.
			drawHud = script.readBoolean();
		} else if (command.equals("setPlayerCartoon")) {
			int repeat = script.readInt();
			int delay = script.readInt();
			int exitAt = script.readInt();
			player.beginWait(10, exitAt, delay, repeat);
		} else if (command.equals("getPlayerDirAction")) {

			// Action index for the player's facing: down uses the base, left adds one step, up
			// two, right three; a base of 8 uses steps of 3, so facing right gives 17.
			int step = 1;
			int baseAction = script.readInt();
			if (baseAction == 8) {
				step = 3;
			}

			if (player.facing == 1) {
				script.pushInt(baseAction);
			} else if (player.facing == 0) {
				script.pushInt(baseAction + step * 2);
			} else if (player.facing == 2) {
				script.pushInt(baseAction + step * 1);
			} else if (player.facing == 3) {
				script.pushInt(baseAction + step * 3);
			}
		} else if (command.equals("setControl")) {
			// false freezes the player in idle; true gives control back, enters input mode and
			// recentres without pausing the script.
			if (!script.readBoolean()) {
				playerControl = false;
				player.returnToIdle(false);
			} else {
				playerControl = true;
				setUpdateMode(1);
				setViewTarget(player, script, false);
			}
		} else if (command.equals("setPlayerTo")) {

			// fromTown skips recentring the camera.
			boolean fromTown = script.readBoolean();
			int tileY = script.readInt();
			placePlayerAt(script.readInt(), tileY);
			if(!fromTown) centerCamera();
		} else if (command.equals("getPlayerMapX")) {
			script.pushInt(player.getTileX());
		} else if (command.equals("getPlayerMapY")) {
			script.pushInt(player.getTileY());
		} else if (command.equals("getPlayerX")) {
			script.pushInt(player.pixelX);
		} else if (command.equals("getPlayerY")) {
			script.pushInt(player.pixelY);
		} else if (command.equals("setPlayerAction")) {
			int action = script.readInt();
			player.setAction(action);
			player.setMode(0);
		} else if (command.equals("setPlayerAlive")) {
			player.visible = script.readBoolean();
		} else if (command.equals("setPlayerRoute")) {
			// Saves control and hands the player to a route; the last argument to startRoute is
			// the only difference from setPlayerAthwartR.
			int direction = script.readInt();
			boolean obstacles = script.readBoolean();

			String routeName = script.readString();
			savedPlayerControl = playerControl;
			playerControl = false;
			player.startRoute(script, routeName, direction, obstacles, true);
		} else if (command.equals("setPlayerAthwartR")) {
			int direction = script.readInt();
			boolean obstacles = script.readBoolean();

			String routeName = script.readString();
			savedPlayerControl = playerControl;
			playerControl = false;
			player.startRoute(script, routeName, direction, obstacles, false);
		} else if (command.equals("setPlayerLook")) {
			// Reads the repeat count first, then the speed, and puts the look overlay on the
			// player (id 0).
			int count = script.readInt();
			setActorLook(0, script.readInt(),
					count);
		} else if (command.equals("closePlayerLook")) {
			if (player != null) {
				player.setOverlay(null, 0, -1);
			}
		} else if (command.equals("movePlayerTo")) {
		} else if(command.equals("setPlayerSpeed")){
			int speedY = script.readInt();
			int speedX = script.readInt();
			player.setSpeed(speedX, speedY);
		} else if (command.equals("playSkill")) {
			int skillId = script.readInt();
			player.setMode(3);
			activeSkill = new SkillEffect(this, player);
			activeSkill.applySkill(skillId);
			if (activeSkill.duration == 0) {
				player.frameIndex = 0;
			} else {
				player.frameIndex = 4;
			}

		} else if (command.equals("addExp")) {
			player.gainExp(script.readInt());
		} else if (command.equals("upgrade")) {
			int levels = script.readInt();
			for (int i = 0; i < levels; i++)
				player.levelUp();
			player.leveledUp = true;
		} else if (command.equals("revertHp")) {
			// Heals a percentage of max HP: 50 with a maximum of 300 adds 150.
			int ratio = script.readInt();
			player.changeHp(player.maxHp * ratio / 100);
		} else if (command.equals("revertMp")) {
			int ratio = script.readInt();
			player.changeMp(player.maxMp * ratio / 100);
		} else if (command.equals("hpIsFull")) {
			script.pushBoolean(player.hp == player.maxHp);
		} else if (command.equals("mpIsFull")) {
			script.pushBoolean(player.mp == player.maxMp);
		} else if (command.equals("setInvincibility")) {
			// Invincibility is given as idleTimer frames.
			player.idleTimer = (short) script.readInt();
		} else if (command.equals("addAttribute")) {
			int amount = script.readInt();
			player.addStamina(amount);
			player.addForce(amount);
			player.addCelerity(amount);
			player.addSpirit(amount);
		} else if (command.equals("addForce")) {
			int amount = script.readInt();
			player.addForce(amount);
		} else if (command.equals("addCelerity")) {
			int amount = script.readInt();
			player.addCelerity(amount);
		} else if (command.equals("addStamina")) {
			int amount = script.readInt();
			player.addStamina(amount);
		} else if (command.equals("addPlayerSkill")) {
			// Reads the equipment id first, then the skill slot index it goes into.
			int equipId = script.readInt();
			player.skillSlots[script.readInt()] = (byte) equipId;
		} else if (command.equals("getPlayerHp")) {
			// Arms a fight-end condition: fightCode moves to the next section number, so
			// checkFightEnd starts fight plus that number in this script once the player's HP
			// falls to the given percent.
			fightScriptName = script.name;
			fightCode++;
			playerHpLimit = (short) script.readInt();
		} else if (command.equals("setPlayerDir")) {
			player.facing = (byte) script.readInt();
			player.returnToIdle(true);
		} else if (command.equals("setPlayerInv")) {

			player.invincible = script.readBoolean();
		} else if (command.equals("isMinusMp")) {
			mpCostEnabled = script.readBoolean();
		} else if (command.equals("searchWay")) {
			// Walks the player to the target in mode 40 and parks the paused script in
			// moveWaitScript.
			int targetY = script.readInt();
			int targetX = script.readInt();
			player.waitingForTarget = true;
			player.setTarget(targetX, targetY);
			player.setMode(40);
			script.setActive(false);
			moveWaitScript = script;
		} else if (command.equals("setCanAttack")) {
			canAttack = script.readBoolean();
		} else if (command.equals("setMultiple")) {
			Enemy.rewardMultiple = (byte) script.readInt();
		} else if (command.equals("addPlayerAttribute")) {
			player.stamina += (short) script.readInt();
		} else if (command.equals("getKillEnemy")) {
			script.pushInt(killRank);
		} else if (command.equals("getPlayerLevel")) {
			script.pushInt(player.level);
		} else if (command.equals("setPlayerLevel")) {
			player.levelUpTo(script.readInt());
		} else {
			return false;
		}
		return true;
	}

	// Runs an enemy-related script command; returns false when the command is not an enemy command.
	private boolean handleEnemyCommand(Script script, String command){
		// Lookups use either an enemy's id or the tag given at spawn, depending on the command;
		// isRouted makes the enemy rise into view.
		if (command.equals("addEnemy")) {
			if (inBackTown)
				return true;
			boolean isRouted = script.readBoolean();
			int variant = script.readInt();
			int tileY = script.readInt();
			int tileX = script.readInt();
			int tag = script.readInt();
			spawnEnemy(script.readInt(), tag, tileX, tileY, variant,
					isRouted);
		} else if (command.equals("addMoreEnemy")) {
			if (inBackTown)
				return true;
			boolean isRouted = script.readBoolean();
			int tag = script.readInt();
			int enemyType = script.readInt();
			int repeat = script.readInt();
			for (int i = 0; i < repeat; i++) {
				int variant = script.readInt();
				int tileY = script.readInt();
				int tileX = script.readInt();
				spawnEnemy(enemyType, tag, tileX, tileY, variant,
						isRouted);
			}
		} else if (command.equals("removeEnemy")) {
			// Removes every monster with the id, not just the first.
			int enemyId = script.readInt();
			int size = monsters.size();
			Actor monster;
			for (int i = size - 1; i >= 0; i--) {
				monster = (Actor) monsters.elementAt(i);
				if (monster.id == enemyId) {
					removeEntity(monster);
				}
			}
		} else if (command.equals("setEnemyCartoon")) {
			// Applies to every monster with the tag.
			int repeat = script.readInt();
			int delay = script.readInt();
			int exitAt = script.readInt();
			int tag = script.readInt();
			for (int i = monsters.size() - 1; i >= 0; i--) {
				Enemy enemy = (Enemy) monsters.elementAt(i);
				if (enemy.tag == tag)
					enemy.beginWait(10, exitAt, delay, repeat);
			}
		} else if(command.equals("setEnemyAction")) {
			int action =  script.readInt();
			int enemyId =  script.readInt();
				Enemy enemy =  (Enemy) findSpriteById(enemyId, monsters);
				if (enemy == null) {
					GameCanvas.showMessage("setEnemyAction wrong:"+ enemyId);
				} else {
					enemy.setAction(action);
					enemy.setMode(0);
				}

		} else if (command.equals("setEnemyRoute")) {
			int direction = script.readInt();
			boolean obstacles = script.readBoolean();
			String routePath = script.readString();
			int tag = script.readInt();
			Enemy target = findEnemyByTag(tag);
			if (target == null) {
				GameCanvas.showMessage("setEnemyRoute wrong:" + tag);
			} else {
				target.startRoute(script, routePath, direction, obstacles, true);
			}
		} else if (command.equals("setEnemySpeed")) {
			int speedY = script.readInt();
			int speedX = script.readInt();
			int tag = script.readInt();
			Enemy target = findEnemyByTag(tag);
			if (target == null) {
				GameCanvas.showMessage("setNpcSpeed id wrong:" + tag);
			} else {
				target.speedX = (byte) speedX;
				target.speedY = (byte) speedY;
			}
		} else if(command.equals("setEnemyDir")) {
			int direction  = script.readInt();
			int tag = script.readInt();
			Enemy target = findEnemyByTag(tag);
			if (target == null) {
				GameCanvas.showMessage("setEnemyDir wrong:" + tag);
			} else {
				target.facing = (byte) direction;
				target.returnToIdle(true);
			}
		} else if(command.equals("setMissionEnemy")) {
			int skillId = script.readInt();
			int tag = script.readInt();
			Enemy target =  findEnemyByTag(tag);
			if (target == null) {
				GameCanvas.showMessage("setEnemy wrong:" + tag);
			} else 
				target.setMissionItemDrop(skillId);
		} else if(command.equals("setRevivalEnemy")) {
			// Revival charges keep a dying monster out of deadUnits.
			int charges = script.readInt();
			int tag = script.readInt();
			Enemy target = findEnemyByTag(tag);
			if (target == null) {
				GameCanvas.showMessage("setEnemy wrong:" + tag);
			} else 
				target.revivals = (byte) charges;
		} else if(command.equals("addBossBox")) {
			// Loot chest: state 4 with queuedAction 1; once queuedAction reaches -1, updateActors
			// drops the boss loot from it once.
			int y = script.readInt();
			int x = script.readInt();
			String imagePath = script.readString();
			String spritePath =  script.readString();
			int id = script.readInt();
			BossBox box = new BossBox(this,id);
			box.setPosition(x, y);
			box.state = 4;
			box.sprite = ImageManager.getSprite(spritePath, imagePath);
			short[] bounds = box.sprite.getCollisionBox();
			box.hitWidth = bounds[2];
			box.hitHeight = bounds[3];
			box.queuedAction = 1;
			addBox(box);
		} else if(command.equals("addBossMoney")) {
			bossMoney = (short) script.readInt();
		} else if(command.equals("addBossPhysic")) {
			// Pairs of chance in thousandths and item level; the weapon and recovery lists below
			// work the same way.
			int size = script.readInt();
			bossPhysicChances = new short[size];
			bossPhysicLevels = new byte[size];
			for (int i = 0; i < size; i++) {
				bossPhysicChances[i] = (short) script.readInt();
				bossPhysicLevels[i] = (byte) script.readInt();
			}
		} else if(command.equals("addBossWeapon")) {
			int size = script.readInt();
			bossWeaponLevels = new byte[size];
			bossWeaponChances = new short[size];
			for (int i = 0; i < size; i++) {
				bossWeaponChances[i] = (short) script.readInt();
				bossWeaponLevels[i] = (byte) script.readInt();
			}
		} else if(command.equals("addBossRecovery")) {
			int size = script.readInt();
			bossRecoveryLevels = new byte[size];
			bossRecoveryChances = new short[size];
			for (int i = 0; i < size; i++) {
				bossRecoveryChances[i] = (short) script.readInt();
				bossRecoveryLevels[i] = (byte) script.readInt();
			}
		}
		else if(command.equals("enemyPlaySkill")) {
			int skillId = script.readInt();
			int enemyId= script.readInt();
			Enemy monster =  (Enemy) findSpriteById(enemyId, monsters);
			if (monster == null) {
				GameCanvas.showMessage("enemyVector id null:" + enemyId);
			} else {
				monster.setMode(3);
				activeSkill = new SkillEffect(this, monster);
				activeSkill.applySkill(skillId);
				addEffect(activeSkill);
			}

		} else if(command.equals("setEnemyAi")) {
			// Sets the AI level of every monster on the map.
			int aiLevel = script.readInt();
			for(int i = monsters.size() - 1; i >= 0; --i) {
				Enemy monster = (Enemy)monsters.elementAt(i);
				monster.variant = (byte) aiLevel;
			}
		} else if(command.equals("setEnemySite")) {
			int tileY = script.readInt();
			int tileX = script.readInt();
			int tag = script.readInt();
			Enemy target = findEnemyByTag(tag);
			if (target == null) {
				GameCanvas.showMessage("setEnemy wrong:" + tag);
			} else 
				target.setPosition(tileX * 16 + 8, (tileY + 1) * 16);
		} else if(command.equals("setEnemyLook")) {
			// A speed of -1 clears the overlay in setMonsterLook.
			int count = script.readInt();
			int lookSpeed = script.readInt();
			setMonsterLook(script.readInt(), lookSpeed, count);
		} else if(command.equals("closeEnemyLook")) {
			int tag = script.readInt();
			Enemy target = findEnemyByTag(tag);
			if (target == null) {
				GameCanvas.showMessage("setEnemy wrong:" + tag);
			} else {
				target.setOverlay(null, 0, -1);
			}
		} else if(command.equals("isHaveEnemy")) {
			// A missing tag also shows a message.
			int tag = script.readInt();
			Actor target = findEnemyByTag(tag);
			if (target == null) {
				script.pushBoolean(false);
				GameCanvas.showMessage("setEnemy wrong:" + tag);
			} else {
				script.pushBoolean(true);
			}
		} else if(command.equals("hideEnemy")) {
			// Hidden monsters stop blocking the player and leave actorArray at the next rebuild.
			enemiesShown = false;
			dirty=true;

		} else if(command.equals("showEnemy")) {
			enemiesShown = true;
			dirty=true;
		} else if(command.equals("setLoadEnemy")) {
			canFight = script.readBoolean();
		} else if (command.equals("getEnemyHp")) {
			// Arms a fight-end condition on one enemy: positive values are ids, negative ones
			// tags. minHp is set to the percent of maxHp, so 30 of 1000 gives 300.
			fightScriptName = script.name;
			fightCode += 1;
			abortPercent = (short) script.readInt();
			enemyIndex = (short) script.readInt();
			if (enemyIndex > 0) {
				focusActor = (Enemy) findSpriteById(enemyIndex, monsters);
			} else {
				focusActor = findEnemyByTag(-enemyIndex);
			}

			if (focusActor != null) {
				focusActor.minHp = (short) (focusActor.maxHp
						* abortPercent / 100);
			}
		} else if(command.equals("getNowEnemyHp")) {
			// Current HP as a percent of max, so 45 of 120 gives 37; a missing enemy gives 0.
			short enemyId = (short) script.readInt();
			Enemy monster = null;
			if (enemyId > 0) {
				monster = (Enemy) findSpriteById(enemyId, monsters);
			} else {
				monster = findEnemyByTag(-enemyId);
			}
			if (monster == null) {
				GameCanvas.showMessage("enemyVector id null:" + enemyId);
				script.pushInt(0);
			} else {
				script.pushInt(monster.hp
						* 100 / monster.maxHp);
			}
		} else if(command.equals("getNowEnemyNum")) {
			script.pushInt(monsters.size());
		} else if (command.equals("getEnemyNum")) {
			// Arms a fight-end condition on the remaining count; enemyIndex counts by id (above
			// 0), by tag (below 0) or all monsters (0).
			fightScriptName = script.name;
			fightCode += 1;
			enemyNum = (short) script.readInt();

			enemyIndex = (short) script.readInt();
			if (enemyNum < 0) {
				enemyNum = 0;
			}
		} else if(command.equals("clearFightCount")) {
			// The next armed condition will use section fight0.
			fightCode = -1;
		} else if(command.equals("minusEnemyHp")) {
			// 100 removes every monster at once, on or off screen; other values take that percent
			// of max HP from on-screen monsters only.
			int percent = script.readInt();
			int size;
			if (percent == 100) {
				monsters.removeAllElements();
				rebuildRenderList(enemiesShown);
				return true;
			}

			size = monsters.size();
			Enemy monster;
			for (int i = 0; i < size; i++) {
				monster = (Enemy) monsters.elementAt(i);
				if (monster == null) {
					continue;
				}
				if(!isOffScreen(monster))
					monster.changeHp(-monster.maxHp * percent / 100);
			}

		} else if(command.equals("addEnemyHp")) {
			// Heals the monster by a percent of its max HP.
			int percent = script.readInt();
			int enemyId = script.readInt();
			Enemy monster =  (Enemy) findSpriteById(enemyId, monsters);
			if (monster == null) {
				GameCanvas.showMessage("enemyVector id null:" + enemyId);
			} else {
				monster.changeHp(monster.maxHp * percent
						/ 100);
			}
		} else if(command.equals("addEnemyAttack")) {
			// Raises attack by a percent: 50 on an attack of 40 gives 60.
			int percent= script.readInt();
			int enemyId = script.readInt();
			Enemy monster =  (Enemy) findSpriteById(enemyId, monsters);
			if (monster == null) {
				GameCanvas.showMessage("enemyVector id null:" + enemyId);
			} else {
				monster.attack += monster.attack * percent / 100;
			}
	
		} else if(command.equals("setEnemyInv")) {
			int enemyId = script.readInt();
			Enemy monster;
			monster = (Enemy) findSpriteById(enemyId, monsters);
			if (monster == null) {
				GameCanvas.showMessage("enemyVector id null:" + enemyId);
			} else {
				monster.invincible = script.readBoolean();
			}
		} else if(command.equals("revivalTime")) {
			Enemy.revivalDelay = (short) script.readInt();
		} else if(command.equals("setMachinery")) {
			// Reads stun, ambush and death values and passes them in death, ambush, stun order.
			int stun = script.readInt();
			int ambush = script.readInt();
			int death = script.readInt();
			int tag = script.readInt();
			Enemy target = findEnemyByTag(tag);
			if (target == null) {
				GameCanvas.showMessage("setEnemy wrong:" + tag);
			} else 
				target.setMachineryFrames(death, ambush, stun);

		} else if(command.equals("setBossState")) {
			// Sets spawn phase and variant of the boss with that id.
			int variant = script.readInt();
			int spawnPhase = script.readInt();
			int enemyId = script.readInt();
			Enemy monster = (Enemy) findSpriteById(enemyId, monsters);
			monster.spawnPhase = (byte) spawnPhase;
			monster.variant = (byte) variant;
		} else if(command.equals("setBossAiLevel")) {
			// Also clears the name bar target.
			bossAiLevel = (byte) script.readInt();
			activeMonster = null;
		} else if(command.equals("setRunBoss")) {
			bossRunning = script.readBoolean();
		} else if(command.equals("clearEnemy")) {
			// Removes monsters of the given kind; kind 2 also clears every monster shot.
			int type = script.readInt();
			int size = monsters.size() - 1;
			Enemy monster;
			for (int i = size; i >= 0; i--) {
				monster = (Enemy) monsters.elementAt(i);
				if (monster.kind==type) {
					monsters.removeElementAt(i);
				}
			}
			if (type == 2) {
				monsterShots.removeAllElements();
			}
			dirty = true;
		} else if(command.equals("bossCartoon")) {
			// Restarts the boss with the given variant, lets enemies and bosses run, and pauses
			// the script in cartoonRequester.
			int variant = script.readInt();
			int enemyId = script.readInt();
			Enemy monster =  (Enemy) findSpriteById(enemyId, monsters);
				if (monster != null) {
					monster.variant = (byte) variant;
					monster.spawnPhase = 0;
					cartoonRequester = script;
					script.setActive(false);
					enemiesRun = true;
					bossRunning=true;
				}
		} else if(command.equals("setEnemyMoveTo")) {
			int targetY = script.readInt();
			int targetX = script.readInt();
			int tag = script.readInt();
				Enemy target =  findEnemyByTag(tag);
				if (target == null) {
					GameCanvas.showMessage("setEnemy wrong:" + tag);
				} else {
					target.waitingForTarget = true;
					target.setTarget(targetX, targetY);
					target.setMode(40);
					script.setActive(false);
					moveWaitScript = script;
				}
		}else {
			return false;
		}
		return true;
	}

  /**
   * NPC, box and building commands; coordinates are read last to first.
   */
  private boolean handleSceneCommand(Script script, String command)
  {
    // a separate if: "addNpc" also runs through the chain below and ends in its final else
    if (command.equals("addNpc")) {
      int action = script.readInt();
      int tileY = script.readInt();
      int tileX = script.readInt();
      String resourceName = script.readString();
      String pngName = script.readString();
      String sheetName = script.readString();
      int npcId = script.readInt();
      // tile to pixel: 16-pixel tiles, x at the tile centre, y at its bottom edge
      addRoutedActor(npcId, tileX * 16 + 8, (tileY + 1) * 16, resourceName, sheetName, pngName, action);
    }
    // Pixel placement; a depth different from y gives the NPC an explicit draw depth.
    if (command.equals("addTSNpc")) {
      int depth = script.readInt();
      int action = script.readInt();
      int y = script.readInt();
      int x = script.readInt();
      String resourceName = script.readString();
      String pngName = script.readString();
      String sheetName = script.readString();
      int npcId = script.readInt();
      RoutedActor npc = new RoutedActor(this);
      npc.id = (short)npcId;
      npc.setPosition(x, y);
      npc.setResourceName(resourceName);
      npc.sprite = ImageManager.getSpriteFlagged(sheetName, pngName, GameUtil.spriteFlag);
      short[] box = npc.sprite.getCollisionBox();
      npc.hitWidth = box[2];
      npc.hitHeight = box[3];
      npc.setAction(action);
      if (depth != y) {
        npc.hasDrawDepth = true;
        npc.drawDepth = ((short)depth);
      }
      addRoutedNpc(npc);
    } else if (command.equals("removeNpc")) {
      // Removal only sets dirty; the NPC leaves actorArray at the next paint.
      int npcId = script.readInt();
      Actor npc = findSpriteById(npcId, npcList);
      if (npc != null)
        removeNpc(npc);
    } else if (command.equals("getNpcId")) {
      script.pushInt(pendingTargetId);
    } else if (command.equals("setNpcAction")) {
      int action = script.readInt();
      int npcId = script.readInt();
      RoutedActor npc = (RoutedActor)findSpriteById(npcId, npcList);
      if (npc == null) {
        GameCanvas.showMessage(new StringBuffer("setNpcAction wrong:").append(npcId).toString());
      } else {
        npc.setAction(action);
        npc.setMode(0);
      }
    }
    else if (command.equals("setNpcCartoon")) {
      int repeat = script.readInt();
      int delay = script.readInt();
      int action = script.readInt();
      int npcId = script.readInt();
      RoutedActor npc = (RoutedActor)findSpriteById(npcId, npcList);
      if (npc == null)
        GameCanvas.showMessage(new StringBuffer("setNpcCartoon wrong:").append(npcId).toString());
      else
        npc.beginWait(10, action, delay, repeat);
    }
    else if (command.equals("setNpcFree")) {
      // Same as setNpcCartoon with wait kind 0 and a delay of 1.
      int repeat = script.readInt();
      int action = script.readInt();
      int npcId = script.readInt();
      RoutedActor npc = (RoutedActor)findSpriteById(npcId, npcList);
      if (npc == null)
        GameCanvas.showMessage(new StringBuffer("setNpcCartoon wrong:").append(npcId).toString());
      else
        npc.beginWait(0, action, 1, repeat);
    }
    else if (command.equals("setNpcRoute")) {
      int direction = script.readInt();
      boolean wait = script.readBoolean();
      String route = script.readString();
      int npcId = script.readInt();
      RoutedActor npc = (RoutedActor)findSpriteById(npcId, npcList);
      if (npc == null)
        GameCanvas.showMessage(new StringBuffer("setNpcRoute wrong:").append(npcId).toString());
      else
        npc.startRoute(script, route, direction,  wait, true);
    }
    else if (command.equals("setNpcAthwartR")) {
      int direction = script.readInt();
      boolean wait = script.readBoolean();
      String route = script.readString();
      int npcId = script.readInt();
      RoutedActor npc = (RoutedActor)findSpriteById(npcId, npcList);
      if (npc == null)
        GameCanvas.showMessage(new StringBuffer("setNpcRoute wrong:").append(npcId).toString());
      else
        npc.startRoute(script, route, direction,  wait, false);
    }
    else if (command.equals("addNpcSaunter")) {
      int nextCount = script.readInt();
      byte[] nextRoutes = new byte[nextCount];
      for (int i = 0; i < nextCount; i++)
        nextRoutes[i] = ((byte)script.readInt());
      int pause = script.readInt();
      String route = script.readString();
      int npcId = script.readInt();
      RoutedActor npc = (RoutedActor)findSpriteById(npcId, npcList);
      if (npc == null)
        GameCanvas.showMessage(new StringBuffer("setNpcSaunter wrong:").append(npcId).toString());
      else
        npc.addRouteEntry(route, pause, nextRoutes);
    }
    else if (command.equals("addNpcEffect")) {
      int mirror = script.readInt();
      int npcId = script.readInt();
      RoutedActor npc = null;
      if (npcId == 0)
        npc = player;
      else
        npc = (RoutedActor)findSpriteById(npcId, npcList);
      if (npc != null)
        queueEffect(0, 12, npc, mirror);
    }
    else if (command.equals("setNpcCue")) {
      boolean clear = script.readBoolean();
      int action = script.readInt();
      RoutedActor npc = (RoutedActor)findSpriteById(script.readInt(), npcList);
      if (npc != null) {
        if (clear)
          npc.setMarkSprite(null);
        else {
          npc.setMarkSprite(ImageManager.getSprite("/tanhao.sprite", "/tanhao.png"));
          npc.setAction(action);
        }
      }
    }
    else if (command.equals("npcPlaySkill")) {
      int skillId = script.readInt();
      int npcId = script.readInt();
      RoutedActor npc = (RoutedActor)findSpriteById(npcId, npcList);
      if (npc == null)
        GameCanvas.showMessage(new StringBuffer("normalNpcVector id null:").append(npcId).toString());
      else {
        activeSkill = new SkillEffect(this, npc);
        activeSkill.applySkill(skillId);
        addEffect(activeSkill);
      }
    } else if (command.equals("setNpcSite")) {
      int tileY = script.readInt();
      int tileX = script.readInt();
      RoutedActor npc = (RoutedActor)findSpriteById(script.readInt(), npcList);
      if (npc != null)
        npc.setPosition(tileX * 16 + 8, (tileY + 1) * 16);
    }
    else if (command.equals("setNpcSiteDir")) {
      int direction = script.readInt();
      int tileY = script.readInt();
      int tileX = script.readInt();
      RoutedActor npc = (RoutedActor)findSpriteById(script.readInt(), npcList);
      if (npc != null) {
        npc.setPosition(tileX * 16 + 8, (tileY + 1) * 16);
        npc.facing = (byte)direction;
        npc.returnToIdle(true);
      }
    }
    else if (command.equals("setNpcAlive")) {
      boolean alive = script.readBoolean();
      RoutedActor npc = (RoutedActor)findSpriteById(script.readInt(), npcList);
      if (npc != null)
        npc.visible = alive;
    }
    else if (command.equals("setNpcLook")) {
      int lookCount = script.readInt();
      int lookSpeed = script.readInt();
      int npcId = script.readInt();
      setActorLook(npcId, lookSpeed, lookCount);
    } else if (command.equals("closeNpcLook")) {
      int npcId = script.readInt();
      RoutedActor npc = (RoutedActor)findSpriteById(npcId, npcList);
      if (npc == null)
        GameCanvas.showMessage(new StringBuffer("closeNpcLook id wrong:").append(npcId).toString());
      else
        npc.setOverlay(null, 0, -1);
    } else if (command.equals("setNpcFlash")) {
      boolean vanish = script.readBoolean();
      int blinks = script.readInt();
      int npcId = script.readInt();
      RoutedActor npc = (RoutedActor)findSpriteById(npcId, npcList);
      if (npc == null)
        GameCanvas.showMessage(new StringBuffer("setNpcAction wrong:").append(npcId).toString());
      else
        npc.startBlink(blinks, vanish);
    }
    else if (command.equals("setNpcSpeed")) {
      int speedY = script.readInt();
      int speedX = script.readInt();
      int npcId = script.readInt();
      RoutedActor npc = (RoutedActor)findSpriteById(npcId, npcList);
      if (npc == null)
        GameCanvas.showMessage(new StringBuffer("setNpcSpeed id wrong:").append(npcId).toString());
      else {
        npc.speedX = (byte)speedX;
        npc.speedY = (byte)speedY;
      }
    }
    else if (command.equals("setNpcDir")) {
      int direction = script.readInt();
      int npcId = script.readInt();
      RoutedActor npc = (RoutedActor)findSpriteById(npcId, npcList);
      if (npc == null)
        GameCanvas.showMessage(new StringBuffer("setNpcDir wrong:").append(npcId).toString());
      else {
        npc.facing = (byte)direction;
        npc.returnToIdle(true);
      }
    }
    else if (command.equals("setNpcLayout")) {
      int depth = script.readInt();
      RoutedActor npc = (RoutedActor)findSpriteById(script.readInt(), npcList);
      if (npc != null) {
        npc.hasDrawDepth = true;
        npc.drawDepth = ((short)depth);
      }
    }
    else if (command.equals("setNpcCollision")) {
      int height = script.readInt();
      int width = script.readInt();
      RoutedActor npc = (RoutedActor)findSpriteById(script.readInt(), npcList);
      if (npc != null) {
        npc.hitWidth = ((short)width);
        npc.hitHeight = ((short)height);
      }
    }
    else if (command.equals("addBox")) {
      int tileY = script.readInt();
      int tileX = script.readInt();
      String scriptName = script.readString();
      int id = script.readInt();

      addBldgActor(0, id, BossBox.spritePaths[0], BossBox.imagePaths[0], scriptName, tileX * 16 + 8, (tileY + 1) * 16, 0, (tileY + 1) * 16);
    }
    else if (command.equals("openBox")) {
      int label = script.readInt();
      int id = script.readInt();
      setBoxLabel(id, label);
      BossBox box = (BossBox)findSpriteById(id, actors);
      if (box != null)
      {
        if (label == 1)
          box.setAction(1);
        else if (label == 2)
          removeBox(box);
      }
      else
        GameCanvas.showMessage(new StringBuffer("openBox :").append(id).append("没有找到").toString()); 
    }
    else if (command.equals("getBoxId")) {
      script.pushInt(boxId);
    } else if (command.equals("addBldg")) {
      int depth = script.readInt();
      int action = script.readInt();
      int y = script.readInt();
      int x = script.readInt();
      String scriptName = script.readString();
      String pngName = script.readString();
      String sheetName = script.readString();
      int bldgId = script.readInt();
      int state = script.readInt();
      addBldgActor(state, bldgId, sheetName, pngName, scriptName, x, y, action, depth);
    }
    else if (command.equals("addFireArea")) {
      int depth = script.readInt();
      int action = script.readInt();
      int tileY2 = script.readInt();
      int tileX2 = script.readInt();
      int tileY1 = script.readInt();
      int tileX1 = script.readInt();
      String pngName = script.readString();
      String sheetName = script.readString();
      int fireId = script.readInt();
      int cols = tileX2 + 1 - tileX1;
      int rows = tileY2 + 1 - tileY1;
      int tileDepth = 0;
      for (int row = 0; row < rows; row++) {
        for (int col = 0; col < cols; col++) {
          int x = (tileX1 + col) * 16 + 8;
          int y = (tileY1 + row + 1) * 16;
          if (depth == -1)
            tileDepth = y;
          else
            tileDepth = depth;
          addBldgActor(3, fireId, sheetName, pngName, "", x, y, action, tileDepth);
        }
      }
    } else if (command.equals("addTempCartoon")) {
      int depth = script.readInt();
      int cartoonId = script.readInt();
      int y = script.readInt();
      int x = script.readInt();
      int action = script.readInt();
      String pngName = script.readString();
      String sheetName = script.readString();
      addBldgActor(6, cartoonId, sheetName, pngName, "", x, y, action, depth);
    } else if (command.equals("setBldgTarget")) {
      boolean noWait = script.readBoolean();
      int moveSpeed = script.readInt();
      int targetY = script.readInt();
      int targetX = script.readInt();
      BossBox bldg = (BossBox)findSpriteById(script.readInt(), actors);
      if (bldg != null) {
        bldg.state = 5;
        bldg.targetX = ((short)targetX);
        bldg.targetY = ((short)targetY);
        bldg.speedX = ((byte)moveSpeed);
        bldg.speedY = ((byte)moveSpeed);
        if (!noWait) {
          script.setActive(false);
          cartoonRequester = script;
        } else {
          cartoonRequester = null;
        }
      }
    }
    else if (command.equals("setBldgAction")) {
      int loops = script.readInt();
      int action = script.readInt();
      int bldgId = script.readInt();
      for (int i = actors.size() - 1; i >= 0; i--) {
        BossBox bldg = (BossBox)actors.elementAt(i);
        if (bldg.id == bldgId)
        {
          bldg.setAction(action);
          bldg.frameLoops = ((byte)loops);
        }
      }
    }
    else if (command.equals("setBuntBldg")) {
      int targetY = script.readInt();
      int targetX = script.readInt();
      BossBox stone = (BossBox)findSpriteById(script.readInt(), actors);
      if (stone != null) {
        stone.state = 8;
        stoneHomeX = stone.pixelX;
        stoneHomeY = stone.pixelY;
        stone.targetX = ((short)targetX);
        stone.targetY = ((short)targetY);
      }
    }
    else if (command.equals("setBldgCollision")) {
      BossBox bldg = (BossBox)findSpriteById(script.readInt(), actors);
      if (bldg != null) {
        short[] box = bldg.sprite.getCollisionBox();
        bldg.hitWidth = box[2];
        bldg.hitHeight = box[3];
      }
    }
    else if (command.equals("removeBldg")) {
      int bldgId = script.readInt();
      for (int i = actors.size() - 1; i >= 0; i--) {
        BossBox bldg = (BossBox)actors.elementAt(i);
        if (bldg.id == bldgId)
          removeBox(bldg);
      }
    } else if (command.equals("isPlayerTouch"))
      script.pushBoolean(playerOnStoneTarget);
    else {
      return false;
    }
    return true;
  }
  private boolean handleMissionCommand(Script script, String command) {
    if (command.equals("addMission")) {
      String description = script.readString();
      String title = script.readString();
      int taskId = script.readInt();

      addTask(taskId, title, description);
    } else if (command.equals("removeMission")) {
      int taskId = script.readInt();
      int count = missions.size();
      for (int i = 0; i < count; i++) {
        Mission task = (Mission)missions.elementAt(i);
        if (task.id == taskId) {
          if (task.npcId != 0) {
            RoutedActor npc = (RoutedActor)findSpriteById(task.npcId, npcList);
            if (npc != null)
              npc.setMarkSprite(null);
          }
          missions.removeElementAt(i);
          return true;
        }
      }
    } else if (command.equals("missionIsOver")) {
      int taskId = script.readInt();

      script.pushBoolean(isTaskComplete(findTask(taskId)));
    } else if (command.equals("setMissionState")) {
      int state = script.readInt();
      int taskId = script.readInt();

      Mission task = findTask(taskId);
      if (task != null)
        task.state = ((byte)state);
      else
        System.out.println(new StringBuffer("任务已删除  ").append(taskId).toString());
    } else if (command.equals("updateMissionInfo")) {
      String info = script.readString();

      int taskId = script.readInt();

      Mission task = findTask(taskId);
      if (task != null) {
        task.state = 2;

        if (task.npcId != 0) {
          RoutedActor npc = (RoutedActor)findSpriteById(task.npcId, npcList);
          if (npc != null) {
            npc.setMarkSprite(null);
          }

          task.npcId = 0;
        }
        String[] parts = GameUtil.split(info, '|');
        if (parts.length == 1) {
          task.description = info;
        } else if (parts.length == 2) {
          task.title = parts[0];
          task.description = parts[1];
        } else if (parts.length == 3) {
          task.title = parts[0];
          if (parts[1].equals("无"))
            task.target = "";
          else if (parts[1].startsWith("ID"))
            task.npcId = (byte)Integer.parseInt(parts[1].substring(2));
          else
            task.target = parts[1];
          task.description = parts[2];
        } else {
          task.title = parts[0];
          if (parts[1].equals("无"))
            task.target = "";
          else if (parts[1].startsWith("ID"))
            task.npcId = (byte)Integer.parseInt(parts[1].substring(2, parts[1].length()));
          else
            task.target = parts[1];
          task.description = parts[2];
          task.script = parts[3];
        }

        task.itemCount = 0;
        task.ruleCount = 0;
        task.ruleKeys = null;
        task.ruleTargets = null;

        task.ruleProgress = null;
        task.itemIds = null;
        task.itemTargets = null;
        task.itemProgress = null;
        // markers in the text: '#' enemy group and count, '@' prop and count, '*' repeated task
        String text = task.description;
        int length = text.length();
        for (int i = 0; i < length - 4; i++) {
          if ((text.charAt(i) == 35) || (text.charAt(i) == 64)) {
            if (text.charAt(i) == 35)
            {
              int keyCount = Integer.parseInt(text.substring(i + 1, i + 2));
              byte[] groupKeys = new byte[keyCount];
              for (int j = 0; j < keyCount; j++) {
                groupKeys[j] = ((byte)Integer.parseInt(text.substring(i + 2 + j * 2, i + 4 + j * 2)));
              }
              appendTaskRoute(task, groupKeys, Integer.parseInt(text.substring(i + 3 + keyCount * 2, i + 5 + keyCount * 2)));

              i += 5 + keyCount * 2;

              task.state = 1;
            }
            else if (text.charAt(i) == 64)
            {
              appendTaskEvent(task, Integer.parseInt(text.substring(i + 1, i + 3)), Integer.parseInt(text.substring(i + 4, i + 6)));

              i += 6;

              task.state = 1;
            }
          }
          else if (text.charAt(i) == 42) {
            int count = countLiveEnemies();
            appendTaskRoute(task, new byte[] { 0 }, count);
            i += 6;
            task.state = 1;
          }
        }
      } else {
        System.out.println(new StringBuffer("任务已删除  ").append(taskId).toString());
      }
    } else if (command.equals("setOnlyMission")) {
      int taskId = script.readInt();
      onlyMissionIds.addElement(new Integer(taskId));
    } else if (command.equals("addMissionEnemy")) {
      String finishScript = script.readString();
      int targetCount = script.readInt();
      int enemyId = script.readInt();

      int taskId = script.readInt();
      Mission task = findTask(taskId);
      if (task != null) {
        appendTaskRoute(task, new byte[] { (byte)enemyId }, targetCount);
        task.script = finishScript;
      }
    } else if (command.equals("addMissionProp")) {
      String finishScript = script.readString();
      int targetCount = script.readInt();
      int itemId = script.readInt();

      int taskId = script.readInt();
      Mission task = findTask(taskId);
      if (task != null) {
        appendTaskEvent(task, itemId, targetCount);
        task.script = finishScript;
      }
    } else if (command.equals("setMissionNpc")) {
      int npcId = script.readInt();
      int taskId = script.readInt();
      Mission task = findTask(taskId);
      if (task != null) {
        RoutedActor npc = (RoutedActor)findSpriteById(task.npcId, npcList);
        if (npc != null) {
          npc.setMarkSprite(null);
        }
        task.npcId = ((byte)npcId);
      } else {
        int count = onlyMissionIds.size();
        for (int i = 0; i < count; i++) {
          if (((Integer)onlyMissionIds.elementAt(i)).intValue() == taskId)
            return true;
        }
        Mission added = new Mission();
        added.id = ((byte)taskId);
        added.npcId = ((byte)npcId);
        missions.addElement(added);
      }
    } else if (command.equals("setMissionScript")) {
      String finishScript = script.readString();
      int taskId = script.readInt();
      Mission task = findTask(taskId);
      if (task != null) {
        task.script = finishScript;
      }
    } else {
      return false;
    }
    return true;
  }

    private int countLiveEnemies() {
        int count = 0;
        for (int i = monsters.size() - 1; i >= 0; i--) {
            Enemy m = (Enemy) monsters.elementAt(i);
            if (m != null && m.visible && m.kind != 4) {
                count++;
            }
        }
        return count;
    }

    private void setWantTime(int ticks) {
        if (ticks == 0) {
            wantTimeLimit = 0;
            wantTimeActive = false;
            wantTimeElapsed = 0;
            return;
        }
        wantTimeLimit = (short) ticks;
        wantTimeActive = true;
        wantTimeElapsed = 0;
    }

    private void addRoutedActor(int id, int x, int y, String resourceName, String sheetName,
                                    String pngName, int action) {
        RoutedActor npc = new RoutedActor(this);
        npc.id = (short) id;
        npc.homeX = (short) x;
        npc.homeY = (short) y;
        npc.setPosition(npc.homeX, npc.homeY);
        npc.setResourceName(resourceName);
        npc.sprite = ImageManager.getSpriteFlagged(sheetName, pngName, GameUtil.spriteFlag);
        npc.facing = (byte) (action % 4);
        if (action < 4)
            npc.returnToIdle(true);
        else
            npc.sprite.setAction(action);
        npc.hitWidth = 20;
        npc.hitHeight = 10;
        addRoutedNpc(npc);
    }

    private void runCycleTremor(int times, int width, int height) {
        tremorTick = 0;
        startShake(1, 2, times);
        tremorCycles = (short) width;
        tremorCycleTotal = tremorCycles;
        tremorInterval = (byte) height;
    }

    private void addBldgActor(int state, int id, String sheetName, String pngName,
                                  String scriptName, int x, int y, int action, int depth) {
        BossBox box = new BossBox(this, id);
        box.state = (byte) state;
        box.setPosition(x, y);
        box.scriptName = scriptName;
        box.sprite = ImageManager.getSpriteFlagged(sheetName, pngName, GameUtil.spriteFlag);
        box.setAction(action);
        short[] bounds = box.sprite.getCollisionBox();
        box.hitWidth = bounds[2];
        box.hitHeight = bounds[3];
        if (depth != y) {
            box.hasDrawDepth = true;
            box.drawDepth = (short) depth;
        }
        switch (state) {
        case 6:
            box.id = 1000;
            box.bossIndex = (byte) id;
            break;
        case 0:
            // frame depends on the box's label; no label means no box
            switch (getBoxLabel(id)) {
            case 0:
                box.setAction(0);
                break;
            case 1:
                box.setAction(1);
                break;
            default:
                return;
            }
            break;
        default:
            break;
        }
        addBox(box);
    }

    private void spawnEnemy(int enemyType, int tag, int tileX, int tileY,
                                  int action, boolean appearAnim) {
        Enemy enemy = new Enemy(this);
        enemy.loadEnemy(enemyType);
        enemy.tag = (byte) tag;
        enemy.homeX = (short) (tileX * 16 + 8);
        enemy.homeY = (short) ((tileY + 1) * 16);
        enemy.setPosition(enemy.homeX, enemy.homeY);
        enemy.facing = (byte) (action % 4);
        if (appearAnim) {
            enemy.mode = 6;
            enemy.startRising(ImageManager.getSprite("/cxdh.sprite", "/cxdh.png"));
        } else if (action < 4) {
            enemy.returnToIdle(true);
        } else {
            enemy.sprite.setAction(action);
        }
        addMonster(enemy);
    }

    private Enemy findEnemyByTag(int tag) {
        for (int i = monsters.size() - 1; i >= 0; i--) {
            Enemy enemy = (Enemy) monsters.elementAt(i);
            if (enemy.tag == tag)
                return enemy;
        }
        return null;
    }

    public static void addTask(int id, String title, String description) {
        Mission existing = findTask(id);
        if (existing == null) {
            Mission a = new Mission();
            a.id = (byte) id;
            a.title = title;
            a.description = description;
            missions.addElement(a);
        } else {
            existing.id = (byte) id;
            existing.title = title;
            existing.description = description;
            if (existing.npcId != 0) {
                RoutedActor npc = (RoutedActor) findSpriteById(existing.npcId, npcList);
                if (npc != null) {
                    npc.setMarkSprite(null);
                }
                existing.npcId = 0;
            }
        }

    }

    private void addDecorEntity(int kind, int y, int x) {
        Actor a = new Actor(this);
        a.setPosition(x, y);
        a.sprite = ImageManager.getSprite("/csz.sprite", "/csz");
        a.hasDrawDepth = true;
        a.drawDepth = 0;
        addDecoration(a);
    }

    private void appendTaskEvent(Mission mission, int itemId, int targetCount) {
        mission.itemCount++;
        if (mission.itemIds == null) {
            mission.itemIds = new byte[0];
            mission.itemProgress = new byte[0];
            mission.itemTargets = new byte[0];
        }
        byte[] oldIds = mission.itemIds, oldProgress = mission.itemProgress, oldTargets = mission.itemTargets;
        mission.itemIds = new byte[mission.itemCount];
        mission.itemProgress = new byte[mission.itemCount];
        mission.itemTargets = new byte[mission.itemCount];
        System.arraycopy(oldIds, 0, mission.itemIds, 0, oldIds.length);
        System.arraycopy(oldProgress, 0, mission.itemProgress, 0, oldProgress.length);
        System.arraycopy(oldTargets, 0, mission.itemTargets, 0, oldTargets.length);
        mission.itemIds[mission.itemCount - 1] = (byte) itemId;
        mission.itemProgress[mission.itemCount - 1] = (byte) Item.countOf(3, itemId);
        mission.itemTargets[mission.itemCount - 1] = (byte) targetCount;
    }

    private void appendTaskRoute(Mission mission, byte[] routeKeys, int targetProgress) {
        mission.ruleCount++;
        if (mission.ruleKeys == null) {
            mission.ruleKeys = new byte[0][0];
            mission.ruleProgress = new byte[0];
            mission.ruleTargets = new byte[0];
        }
        byte[][] oldKeys = mission.ruleKeys;
        byte[] oldProgress = mission.ruleProgress, oldTargets = mission.ruleTargets;
        mission.ruleKeys = new byte[mission.ruleCount][];
        mission.ruleProgress = new byte[mission.ruleCount];
        mission.ruleTargets = new byte[mission.ruleCount];
        System.arraycopy(oldKeys, 0, mission.ruleKeys, 0, oldKeys.length);
        System.arraycopy(oldProgress, 0, mission.ruleProgress, 0, oldProgress.length);
        System.arraycopy(oldTargets, 0, mission.ruleTargets, 0, oldTargets.length);
        mission.ruleKeys[mission.ruleCount - 1] = routeKeys;
        mission.ruleProgress[mission.ruleCount - 1] = 0;
        mission.ruleTargets[mission.ruleCount - 1] = (byte) targetProgress;
    }

    private boolean isTaskComplete(Mission a) {
        if (a == null) {
            return false;
        }
        if (a.ruleCount != 0) {
            int count = 0;
            for (int i = 0; i < a.ruleCount; i++) {
                if ((a.ruleProgress[i]) >= a.ruleTargets[i]) {
                    count++;
                }
            }
            if (count == a.ruleCount) {
                return true;
            }
        } else if (a.itemCount != 0) {
            int count = 0;
            for (int i = 0; i < a.itemCount; i++) {
                if ((a.itemProgress[i]) >= a.itemTargets[i]) {
                    count++;
                }
            }
            if (count == a.itemCount) {
                return true;
            }
        } else {
            return a.state == 2;
        }
        return false;
    }

    /**
     * Linear-scan lookup for the Mission matching id, or null if absent.
     */
    public static Mission findTask(int id) {
        int n = missions.size();
        for (int i = 0; i < n; i++) {
            Mission a = (Mission) missions.elementAt(i);
            if (a.id == id) {
                return a;
            }
        }

        return null;
    }

    /**
     * Bumps the progress of every Mission rule whose keys contain action (or 0);
     * the first Mission whose rules are all met is finished.
     */
    public static void advanceTasks(int action) {
        Mission a;
        int n = missions.size();
        for (int i = 0; i < n; i++) {
            a = (Mission) missions.elementAt(i);
            if (a.ruleCount > 0) {
                int count = 0;
                for (int j = 0; j < a.ruleCount; j++) {
                    for (int k = 0; k < a.ruleKeys[j].length; k++) {
                        if (a.ruleKeys[j][k] == action || a.ruleKeys[j][k] == 0) {
                            a.ruleProgress[j]++;
                        }
                    }
                    if ((a.ruleProgress[j]) >= a.ruleTargets[j]) {
                        count++;
                    }
                }
                if (count == a.ruleCount) {
                    if (finishTask(a)) {
                        a.ruleCount = 0;

                        a.ruleKeys = null;
                        a.ruleProgress = null;

                        a.ruleTargets = null;
                    }

                    return;
                }
            }
        }
    }

    public static void notifyItemChanged(Item item, boolean isAdding) {
        if (item.category != 3) {
            return;
        }
        int size = missions.size();
        for (int i = 0; i < size; i++) {
            Mission a = (Mission) missions.elementAt(i);

            if (a.itemCount > 0) {
                int count = 0;

                for (int j = 0; j < a.itemCount; j++) {

                    if (a.itemIds[j] == item.id) {
                        if (isAdding) {
                            a.itemProgress[j]++;
                        } else {

                            a.itemProgress[j]--;
                        }

                    }
                    if ((a.itemProgress[j]) >= a.itemTargets[j]) {
                        count++;
                    }

                }
                if (count == a.itemCount) {
                    finishTask(a);
                    return;
                }

            }
        }
    }

    public static boolean finishTask(Mission a) {
        Script s = null;
        a.state = 2;

        if (!a.script.equals("")) {
            if (a.script.endsWith(".s")) {
                s = ImageManager.loadScript(a.script);
                if (s != null) {
                    s.start("main");
                    return true;
                }

            } else {
                s = ImageManager.loadScript("/npc/finish.s");
                if (s != null) {
                    s.start(a.script);
                    return true;
                }
            }

        }
        return false;
    }

    public void loadLocation(String mapPath, Script script) {
        saveName = mapPath;
        setPhase(0);
        loadMode = 1;
        DotColumns.started = true;
        if (GameCanvas.containsWidget(GameCanvas.propMenu)) {
            GameCanvas.propMenu.clearState();
        }
        GameCanvas.clearElements();
        GameCanvas.bringToFront(this);
        moveWaitScript = script;
        if (moveWaitScript != null) {
            moveWaitScript.setActive(false);
        }
    }

    /**
     * Shows the look sprite on the actor with the given id (0 = player) at
     * the given speed and repeat count, or clears it when lookSpeed is -1.
     */
    public void setActorLook(int id, int lookSpeed, int lookCount) {
        RoutedActor actor = null;
        if (id == 0) {
            actor = player;
        } else {
            actor = (RoutedActor) findSpriteById(id, npcList);
        }
        if (actor != null) {
            if (lookSpeed == -1) {
                actor.setOverlay(null, 0, 0);
            } else {
                actor.setOverlay(ImageManager.getSprite("/look.sprite", "/look.png"), lookSpeed, lookCount);
            }
        }
    }

    /**
     * Same as setActorLook for the monster whose tag matches.
     */
    public void setMonsterLook(int tag, int lookSpeed, int lookCount) {
        Enemy monster = null;
        for (int i = monsters.size() - 1; i >= 0; i--) {
            Enemy enemy = (Enemy) monsters.elementAt(i);
            if (enemy.tag == tag) {
                monster = enemy;
                break;
            }
        }
        if (monster != null) {
            if (lookSpeed == -1) {
                monster.setOverlay(null, 0, 0);
            } else {
                monster.setOverlay(ImageManager.getSprite("/look.sprite", "/look.png"), lookSpeed, lookCount);
            }
        }
    }

    public static void removeNpc(Actor target) {
        npcList.removeElement(target);
        dirty = true;
    }

    public static void removeBox(BossBox target) {
        actors.removeElement(target);
        dirty = true;
    }

    public static void removeEntity(Actor target) {
        if (target != null) {
            Enemy enemy = (Enemy) target;
            if (enemy.kind == 3) {
                ImageManager.resetImageSlot(target.sprite.resourceIndex);
                switch (enemy.variant) {
                default:
                    break;
                }
            }
            monsters.removeElement(target);
            dirty = true;
        }
    }

    /**
     * Remembers an image slot so that resetAll frees it.
     */
    public static void addFlag(int slot) {
        for (int i = flags.size() - 1; i >= 0; i--) {
            if (((String) flags.elementAt(i)).equals("" + slot))
                return;
        }
        flags.addElement("" + slot);
    }

    /**
     * Clears all per-map state: actor lists, scripts, effects and cached images.
     */
    public static void resetAll() {
        mpCostEnabled = true;
        Enemy.rewardMultiple = 1;
        demoMode = false;
        flyKeyEnabled = true;
        npcList.removeAllElements();
        actors.removeAllElements();
        if (!inBackTown) {
            monsters.removeAllElements();
        }
        cartoonList.removeAllElements();
        triggers.removeAllElements();
        cache.removeAllElements();
        items.removeAllElements();
        effects.removeAllElements();
        monsterShots.removeAllElements();
        if (flags != null) {
            int n = flags.size();
            for (int i = 0; i < n; i++) {
                ImageManager.resetImageSlot(Integer.parseInt((String) flags.elementAt(i)));
            }

            flags.removeAllElements();
        }
        if (actorArray != null) {
            for (int i = 0; i < actorArray.length; i++) {
                if (actorArray[i] != null && actorArray[i].actorKind != 3) {
                    actorArray[i] = null;
                }
            }
        }
        nextScript = null;
        triggerScript = null;
        jumpRequested = false;
        hitTarget = null;
        enemyNum = -1;
        focusActor = null;
        playerHpLimit = -1;
        fightCode = -1;
        messages = new Vector();
        messageTimers = new byte[0];
        blackScreenLock = false;
        flashActive = false;
        activeMonster = null;
        drawHud = true;
        resetSnow();
        fireAttack = 0;
        effectSprite = null;
        effectQueues = null;
        pendingScript = null;
        ImageManager.clearConfigCache();
        ImageManager.clearModelCache();
        ImageManager.clearSpriteCache();
        for (int i = 0; i < SkillEffect.skillPaths.length; i++) {
            ImageManager.resetImageSlot(ImageManager.indexOfResource(SkillEffect.skillPaths[i]));
        }
        if (!inBackTown) {
            continuanceActive = false;
            continuanceRects = null;
        }
        cartoonRequester = null;
        inWaveBattle = false;
        resetBossState();
        activeSkill = null;
        SkillEffect.cache.clear();
    }

    /**
     * Releases the camera tilemap and the actors, then resets the map state.
     */
    public void unload() {
        setPhase(2);
        loadMode = 1;
        mode = 0;
        if (camera != null) {
            camera.release();
            camera = null;
        }
        actorArray = null;
        resetAll();
        cameraTarget = null;
    }

    public static void startShake(int style, int amplitude, int duration) {

        shakeMode = (byte) style;
        shakeStrength = (byte) amplitude;
        shakeFrames = duration;
        tremorFrames = (short) shakeFrames;
    }

    /** Per-frame update of the camera, the actors, the effects and the battle. */
    public void tickScene() {
        if (phase != 1) return; // loading: no camera/actors yet (update() has the same test)
        frameCount++;
        updateCamera();

        // four slots around the player: above, below, left, right
        for (int i = 0; i < slotOffsets.length; i++) {
            slotOffsets[i][0] = (short) (player.pixelX + (i < 2 ? 0 : 1) * ((i == 2 ? -1 : 1) * 30));

            slotOffsets[i][1] = (short) (player.pixelY + (i < 2 ? 1 : 0) * ((i == 0 ? -1 : 1) * 24));

        }
        autoUsePotion();
        if (camera != null) {
            camera.update();

            updateShake();
        }

        if (actorArray != null) {
            for (int i = 0; i < actorArray.length; i++) {
                if (actorArray[i] != null && actorArray[i].actorKind != 7 && actorArray[i].visible
                        && (actorArray[i].actorKind != 5 || enemiesRun)
                        && (actorArray[i].actorKind != 5
                            || ((Enemy) actorArray[i]).kind == 3
                            || actorArray[i].mode == 30
                            || ((Enemy) actorArray[i]).deathState != 0
                            || !isOffScreen(actorArray[i]))) {
                    actorArray[i].tick();
                }
            }
        }
        if (glideAllowed && mode == 1 && !playerControl) {
            byte[] dashSteps = new byte[] { 1, 2, 3, 4, 5, 6 };
            if (attackCombo > 0) {
                switch (player.facing) {
                case 0:
                    moveEntity(player, 0, -dashSteps[attackCombo], false);
                    break;
                case 1:
                    moveEntity(player, 0, dashSteps[attackCombo], false);
                    break;
                case 2:
                    moveEntity(player, -dashSteps[attackCombo], 0, false);
                    break;
                case 3:
                    moveEntity(player, dashSteps[attackCombo], 0, false);
                    break;
                }
                attackCombo--;
            } else {
                playerControl = true;
            }
        }
        if (continuanceActive) {
            int rectCount = continuanceRects.size();
            for (int i = 0; i < rectCount; i++) {
                short[] rect = (short[]) continuanceRects.elementAt(i);
                if (!player.canAct || !ImageManager.intersects(player.pixelX, player.pixelY, 1, 1, rect[0], rect[1], rect[2], rect[3])) {
                    continue;
                }
                player.changeHp(-1);
                player.addFloatingText(-1, false);
                player.idleTimer = 5;
                player.canAct = false;
                if (player.hp <= 0) {
                    player.mode = 5;
                }
            }
        }
        updateSkillEffects();
        updateUnits();
        updateParticles();
        updateMissionMarkers();
        checkFightEnd();
        updateActors();
        spawnNextWave();
        if (effectQueues != null) {
            for (int i = 0; i < effectQueues.length; i++) {
                if (effectQueues[i] == null) {
                    continue;
                }
                for (int j = effectQueues[i].size() - 1; j >= 0; j--) {
                    Sprite[] effects = (Sprite[]) effectQueues[i].elementAt(j);
                    effects[0].update();
                    if (effects[0].isFinished()) {
                        effectQueues[i].removeElementAt(j);
                    }
                }

            }
        }
    }

    /**
     * Uses a bag item on the player when HP (effect 9, else 10) or MP (effect 8)
     * drops to a fifth of its maximum.
     */
    private void autoUsePotion() {
        if (!Item.autoPotion) {
            return;
        }
        boolean needPotion = false;
        int targetEffect = -1;
        if (player.hp <= player.maxHp / 5) {
            needPotion = true;
            targetEffect = 9;
        } else if (player.mp <= player.maxMp / 5) {
            needPotion = true;
            targetEffect = 8;
        }
        if (needPotion) {
            for (int i = 0; i < Item.bag.length; i++) {
                if (Item.bag[i] == null || Item.bag[i].effectType != targetEffect) {
                    continue;
                }
                Item.useItem(player, Item.bag[i]);
                for (int j = 0; j < slotItems.length; j++) {
                    if (slotItems[j] != Item.bag[i]) {
                        continue;
                    }
                    if (slotItems[j].count == 1) {
                        slotItems[j] = null;
                    }
                    break;
                }
                Item.removeAt(i);
                needPotion = false;
                break;
            }
            if (needPotion && targetEffect == 9) {
                for (int i = 0; i < Item.bag.length; i++) {
                    if (Item.bag[i] == null || Item.bag[i].effectType != 10) {
                        continue;
                    }
                    Item.useItem(player, Item.bag[i]);
                    for (int j = 0; j < slotItems.length; j++) {
                        if (slotItems[j] != Item.bag[i]) {
                            continue;
                        }
                        if (slotItems[j].count == 1) {
                            slotItems[j] = null;
                        }
                        break;
                    }
                    Item.removeAt(i);
                    return;

                }
            }

        }
    }

    /**
     * Spawns the next wave on random free tiles once all monsters are gone;
     * ends the battle after the last wave.
     */
    private void spawnNextWave() {
        if (!inWaveBattle) {
            return;
        }
        if (monsters.size() == 0) {
            if (battleState >= waveTotal) {
                endBattle(true);
                return;
            }
            int[] wave = (int[]) repetitionIds.elementAt(battleState);

            int waveCount = wave.length / 2;

            int poolIndex = repetitionTiles.length / 2;
            short[] position = new short[2];

            for (int i = 0; i < waveCount; i++) {
                int count = wave[i * 2 + 1];

                for (int j = 0; j < count; j++) {
                    if (poolIndex == 0) {
                        poolIndex = repetitionTiles.length / 2;
                    }
                    int index = GameUtil.random(poolIndex);
                    poolIndex--;

                    position[0] = repetitionTiles[index * 2];
                    position[1] = repetitionTiles[index * 2 + 1];

                    spawnEnemy(wave[i * 2], 0, position[0], position[1], 1, true);
                    // move the used tile behind the pool so it is not picked again
                    repetitionTiles[index * 2] = repetitionTiles[poolIndex * 2];
                    repetitionTiles[index * 2 + 1] = repetitionTiles[poolIndex * 2 + 1];
                }
            }
            battleState++;

        }
    }

    /**
     * Stops the wave battle and runs the "over" entry of its script.
     */
    public void endBattle(boolean post) {
        waveWon = post;
        inWaveBattle = false;
        repetitionIds = null;
        repetitionTiles = null;
        waveScript.start("over");
    }

    /**
     * Runs the script that leads back from this scene.
     */
    public void returnToMap(boolean justLoaded) {
        mode = 0;
        ImageManager.loadScript("/npc/back.s").start("main");
    }

    private void updateActors() {
        for (int idx = actors.size() - 1; idx >= 0; idx--) {
            BossBox box;
            if ((box = (BossBox) actors.elementAt(idx)) == null) {
                continue;
            }
            switch (box.state) {
                case 2:
                    if (Item.equipped[Item.weaponSlot] != null && Item.equipped[Item.weaponSlot].id == 2
                            && GameUtil.spritesCollide(player.effectSprite, box.sprite, 0, 1)) {
                        nextScript = ImageManager.loadScript(box.scriptName);
                        if (nextScript != null) {
                            BattleScene.clearMode();
                            nextScript.start("main");
                        }
                        box.scriptName = "";
                        box.state = 3;
                    }
                    break;

                case 5:
                    int moveX = Math.min(box.speedX, Math.abs(box.pixelX - box.targetX));
                    int moveY = Math.min(box.speedY, Math.abs(box.pixelY - box.targetY));
                    if (box.pixelX < box.targetX) {
                        box.pixelX += moveX;
                    } else if (box.pixelX > box.targetX) {
                        box.pixelX -= moveX;
                    }
                    if (box.pixelY < box.targetY) {
                        box.pixelY += moveY;
                    } else if (box.pixelY > box.targetY) {
                        box.pixelY -= moveY;
                    }
                    // 到达目标后唤醒等待中的脚本
                    if (box.pixelX == box.targetX && box.pixelY == box.targetY) {
                        if (cartoonRequester != null) {
                            cartoonRequester.setActive(true);
                            cartoonRequester = null;
                        }
                        box.state = 0;
                    }
                    break;

                case 6:
                    if (box.sprite.isFinished()) {
                        if (--box.frameLoops <= 0) {
                            BattleScene.removeBox(box);
                        }
                    }
                    break;

                case 7:
                    short[] rect = box.sprite.getCollisionBox();
                    box.hitWidth = rect[2];
                    box.hitHeight = rect[3];
                    break;

                case 8:
                    if (!playerOnStoneTarget && ImageManager.intersects(player.pixelX - 5,
                            player.pixelY - 10, 10,
                            10, box.targetX, box.targetY, 1, 1)) {
                        playerOnStoneTarget = true;
                        Script script = ImageManager.loadScript("/npc/stjg.s");
                        if (script != null) {
                            BattleScene.clearMode();
                            script.start("main");
                        }
                        BattleScene.stopPlayer();
                        return;
                    } else if (playerOnStoneTarget) {
                        if (!ImageManager.intersects(player.pixelX - 10, player.pixelY
                                - 10, 20, 10,
                                box.targetX - 10, box.targetY - 10,
                                20, 20)) {
                            Script script = ImageManager.loadScript("/npc/stjg.s");
                            playerOnStoneTarget = false;
                            if (null != script) {
                                BattleScene.clearMode();
                                script.start("main");
                            }
                            BattleScene.stopPlayer();
                            return;
                        }
                        break;
                    }

                    if (player.inRangeOf(box)) {
                        // 玩家贴近石头时按朝向推动
                        if (ImageManager.intersects(player.pixelX - player.hitWidth / 2 - 2,
                                player.pixelY - player.hitHeight - 3,
                                player.hitWidth + 4, player.hitHeight + 6,
                                box.pixelX - box.hitWidth / 2, box.pixelY - box.hitHeight, box.hitWidth, box.hitHeight)) {
                            switch (player.facing) {
                                case 0:
                                    moveEntity(box, 0, -1, false);
                                    break;
                                case 1:
                                    moveEntity(box, 0, 1, false);
                                    break;
                                case 2:
                                    moveEntity(box, -1, 0, false);
                                    break;
                                case 3:
                                    moveEntity(box, 1, 0, false);
                                    break;
                                default:
                                    break;
                            }
                            // 推不动时石头回到起始位置
                            if (!box.moving) {
                                GameCanvas.pushNotify("推动错误位置，石头将返回起始位置", 2000, 500);
                                box.setPosition(stoneHomeX, stoneHomeY);
                            }
                        }
                        // 石头到达目标位置，执行其脚本
                        if ((ImageManager.intersects(box.pixelX - 5, box.pixelY - 10,
                                10, 10, box.targetX,
                                box.targetY, 1, 1))) {
                            nextScript = ImageManager.loadScript(box.scriptName);
                            if (nextScript != null) {
                                BattleScene.clearMode();
                                nextScript.start("main");
                            }
                            box.scriptName = "";
                            box.state = 3;
                            BattleScene.stopPlayer();
                        }
                    }
                    break;

                case 4:
                    if (box.queuedAction == -1 && !box.triggered) {
                        box.triggered = true;
                        for (int j = 0; j < 4; j++) {
                            dropBossItem((byte) 4, 0, (bossMoney / 4), box);
                        }
                        for (int j = 0; j < bossPhysicLevels.length; j++) {
                            if (GameUtil.random(1000) < bossPhysicChances[j]) {
                                dropBossItem((byte) 2, bossPhysicLevels[j], 0, box);
                            }
                        }
                        for (int j = 0; j < bossWeaponLevels.length; j++) {
                            if (GameUtil.random(1000) < bossWeaponChances[j]) {
                                dropBossItem((byte) 0, bossWeaponLevels[j], 0, box);
                            }
                        }
                        for (int j = 0; j < bossRecoveryLevels.length; j++) {
                            if (GameUtil.random(1000) < bossRecoveryChances[j]) {
                                dropBossItem((byte) 1, bossRecoveryLevels[j], 0, box);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void dropBossItem(byte type, int level, int money, Actor box) {
        Item effect = Item.create(type, level, money);
        effect.setPosition(box.pixelX, box.pixelY - 12);
        effect.targetX = (short) (box.pixelX + GameUtil.randomRange(-20, 20));
        effect.targetY = (short) (box.pixelY + GameUtil.randomRange(16, 32));
        effect.hasDrawDepth = true;
        effect.drawDepth = 2;
        addDroppedItem(effect);
    }

    private void checkFightEnd() {
        boolean result = false;
        //检查剩余怪物数量
        if (enemyNum != -1) {
            int count = monsters.size();
            if (enemyIndex > 0) {
                count = 0;
                for (int idx = monsters.size() - 1; idx >= 0; idx--) {
                    if (((Enemy) monsters.elementAt(idx)).id == enemyIndex) {
                        count++;
                    }
                }
            } else if (enemyIndex < 0) {
                count = 0;
                for (int idx = monsters.size() - 1; idx >= 0; idx--) {
                    if (((Enemy) monsters.elementAt(idx)).tag == -enemyIndex) {
                        count++;
                    }
                }
            }
            if (count <= enemyNum) {
                result = true;
                enemyNum = -1;
            }
        }
        //检查目标角色状态
        if (focusActor != null) {
            if (abortPercent == 0) {
                if (focusActor.hp == 0) {
                    if (focusActor.kind == 3) {
                        if (battleOver) {
                            result = true;
                            focusActor = null;
                        }
                    } else if (focusActor.deathState == 2) {
                        result = true;
                        focusActor = null;
                    }
                }
            } else if (focusActor.hp <= (focusActor.maxHp * abortPercent / 100)) {
                result = true;
                focusActor.levelUpTo(0);
                focusActor.deathTimer = 20;
                focusActor = null;
            }
        }
        //检查角色血量是否低于最低阈值
        if (playerHpLimit != -1 && player != null) {
            if (player.hp <= (player.maxHp * playerHpLimit / 100)) {
                result = true;
                playerHpLimit = -1;
            }
        }
        if (result) {
            player.returnToIdle(true);
            ImageManager.loadScript(fightScriptName).start("fight" + fightCode);
        }
    }

    private void updateShake() {
        switch (shakeMode) {
            case 1:   //纵向抖动
                if (frameCount % 2 == 0) {
                    camera.scrollY += shakeStrength;
                } else {
                    camera.scrollY -= shakeStrength;
                }
                break;
            case 2:    //横向抖动
                if (frameCount % 2 == 0) {
                    camera.scrollX += shakeStrength;
                } else {
                    camera.scrollX -= shakeStrength;
                }
                break;
            case 3:    //环绕抖动
                if (frameCount % 4 == 0) {
                    camera.scrollX += 4;
                } else if (frameCount % 4 == 2) {
                    camera.scrollX -= 4;
                }
                if (frameCount % 4 == 1) {
                    camera.scrollY -= 4;
                } else if (frameCount % 4 == 3) {
                    camera.scrollY += 4;
                }
                break;
            case 4:    //斜向小幅抖动
                if (frameCount % 2 == 0) {
                    camera.scrollX += 1;
                } else {
                    camera.scrollX -= 1;
                }
                if (frameCount % 2 == 0) {
                    camera.scrollY += 1;
                } else {
                    camera.scrollY -= 1;
                }
                break;
            default:
                break;
        }
        if (shakeFrames > 0) {
            shakeFrames--;
            if (shakeFrames == 0) {
                shakeMode = 0;
            }
        }
    }

    private void updateMissionMarkers() {
        int count = npcList.size();
        hintRefreshCount++;
        for (int npcIndex = count - 1; npcIndex >= 0; npcIndex--) {
            RoutedActor npc = (RoutedActor) npcList.elementAt(npcIndex);
            if (npc == null) {
                continue;
            }
            if (isOffScreen(npc)) {
                continue;
            }
            int missionCount = missions.size();
            for (int missionIndex = 0; missionIndex < missionCount; missionIndex++) {
                if (hintRefreshCount % 10 == 0) {
                    Mission task = (Mission) missions.elementAt(missionIndex);
                    if (npc.id == task.npcId) {
                        if (task.state != 1) {
                            if (npc.markSprite == null) {
                                npc.setMarkSprite(ImageManager.getSprite("/tanhao.sprite", "/tanhao.png"));
                            }
                            if (isTaskComplete(task)) {
                                npc.markSprite.setAction(1);
                            } else if (task.state == 0) {
                                npc.markSprite.setAction(0);
                            }
                        }
                        break;
                    }
                }
            }

            if (npc.keepBlinking) {
                if (npc.blinkCount > npc.blinkLimit) {
                    npcList.removeElementAt(npcIndex);
                }
            }
        }
    }

    private void updateParticles() {
        Item drop = null;
        for (int i = items.size() - 1; i >= 0; i--) {
            drop = (Item) items.elementAt(i);
            if (drop.targetX != 0 && drop.targetY != 0) {
                // 掉落时的弹跳高度
                byte[] drops = {-3, -5, -7, -8, -6, -3, -1};
                if (drop.speedY >= 0 && drop.speedY < drops.length) {
                    drop.yOffset = drops[drop.speedY++];
                } else {
                    drop.yOffset = 0;
                }
                if (drop.pixelX != drop.targetX || drop.pixelY != drop.targetY) {
                    int stepX = (drop.targetX - drop.pixelX) / 2;
                    int stepY = (drop.targetY - drop.pixelY) / 2;
                    if (stepX < 2) {
                        stepX = drop.targetX - drop.pixelX;
                    }
                    if (stepY < 2) {
                        stepY = drop.targetY - drop.pixelY;
                    }
                    if (!isTileWalkable(drop.pixelX + stepX, drop.pixelY + stepY)) {
                        drop.targetX = drop.pixelX;
                        drop.targetY = drop.pixelY;
                    } else {
                        if (canMoveTo(drop.pixelX + stepX, drop.pixelY + stepY, 8, 8, 4)) {
                            drop.setPosition(drop.pixelX + stepX, drop.pixelY + stepY);
                        } else {
                            drop.targetX = drop.pixelX;
                            drop.targetY = drop.pixelY;
                        }
                    }

                }
            }
        }
    }

    private void updateUnits() {
        if (enemiesShown && enemiesRun && mode != 0) {
            int queueIndex = 0;
            if (player != null) {
                for (int idx = monsters.size() - 1; idx >= 0; idx--) {
                    Enemy monster = (Enemy) monsters.elementAt(idx);
                    if (monster == null) {
                        monsters.removeElementAt(idx);
                        continue;
                    }
                    if (monster.deathState == 2) {
                        advanceTasks(monster.id);
                        if (monster.revivals == 0) {
                            deadUnits.addElement(monster);
                            dirty = true;
                        }
                    } else {
                        if (monster.kind == 3) {
                            updateBoss(monster, monster.variant);
                        }
                        if (monster.deathState == 0 && monster.mode != 5
                                && monster.mode != 6 && monster.visible && !isOffScreen(monster)) {
                            // 玩家攻击命中怪物
                            if (monster.canAct) {
                                if (player.inRangeOf(monster)) {
                                    if (player.effectSprite.collidesWith(monster.sprite)) {
                                        if (monster.variant == 10) {
                                            monster.variant = 2;
                                            RoutedActor npc = (RoutedActor) findSpriteById(monster.tag, npcList);
                                            if (npc != null) {
                                                npc.returnToIdle(true);
                                            }
                                        }
                                        applyMeleeHit(player, monster);
                                        queueEffect(0, 5, monster, 1);
                                    }
                                }
                                if (monster.hp <= 0) {
                                    continue;
                                }
                            }
                            // 怪物攻击命中玩家
                            if (monster.mode == 2 && player.canAct) {
                                if (monster.kind == 4) {
                                    int index = 1;
                                    short[] rect;
                                    while ((rect = monster.sprite.getFrameRectAt(index)) != null) {
                                        if (ImageManager.intersects(monster.pixelX + rect[0],
                                                monster.pixelY + rect[1],
                                                rect[2], rect[3],
                                                player.pixelX - player.hitWidth / 2,
                                                player.pixelY - player.hitHeight,
                                                player.hitWidth, player.hitHeight)) {
                                            applyMeleeHit(monster, player);
                                            queueEffect(0, 12, player, 1);
                                            break;
                                        }
                                        index++;
                                    }
                                } else if (monster.inRangeOf(player)) {
                                    if (monster.bodySprite != null) {
                                        if (monster.bodySprite.collidesWith(player.sprite)) {
                                            applyMeleeHit(monster, player);
                                            queueEffect(0, 12, player, 1);
                                        }
                                    } else if (GameUtil.spritesCollide(monster.sprite, player.sprite, 1, 0)) {
                                        applyMeleeHit(monster, player);
                                        queueEffect(0, 12, player, 1);
                                    }
                                }
                            }
                            if (monster.kind == 1) {
                                updateAi(monster, monster.variant,
                                        slotOffsets[queueIndex][0],
                                        slotOffsets[queueIndex][1]);
                            } else if (monster.kind == 2) {
                                updateShooterAi(monster, monster.variant);
                            } else if (monster.kind == 4) {
                                spawnAttack(monster, monster.variant);
                            }
                            if (queueIndex < 3) {
                                queueIndex++;
                            }
                        }
                    }
                }
            }
            if (fireAttack > 0 && fireCountdown > 0) {
                fireCountdown--;
                if (fireCountdown == 0) {
                    spawnAttack(null, 10);
                }
            }
            // 更新附加攻击对象
            for (int idx = monsterShots.size() - 1; idx >= 0; idx--) {
                Actor shot = (Actor) monsterShots.elementAt(idx);
                switch (shot.id) {
                    case 1:
                    case 3:
                        shot.frameLoops--;
                        shot.pixelX += shot.speedX;
                        shot.pixelY += shot.speedY;
                        break;
                    case 2:
                        if (shot.sprite.isFinished()) {
                            shot.sprite.setAction(0);
                            shot.id = 5;
                            shot.hasDrawDepth = false;
                        }
                        break;
                    case 4:
                        if (shot.sprite.isFinished()) {
                            shot.sprite.setAction(29);
                            shot.id = 5;
                            shot.hasDrawDepth = false;
                        }
                        break;
                    case 5:
                        if (shot.sprite.isFinished()) {
                            shot.sprite = null;
                            monsterShots.removeElementAt(idx);
                            dirty = true;
                            continue;
                        }
                        break;
                    case 10:
                        if (shot.hitChance > 0) {
                            shot.hitChance--;
                            break;
                        }
                        shot.visible = true;
                        if (shot.sprite.isFinished()) {
                            shot.setAction(7);
                            shot.setTarget(shot.pixelX, shot.pixelY);
                            shot.setPosition(shot.pixelX, (shot.pixelY - 120));
                            shot.id = 11;
                            shot.hasDrawDepth = false;
                        }
                        continue;
                    case 11:
                        // 从高处落下
                        if (shot.pixelY < shot.targetY) {
                            shot.pixelY += 15;
                            effectSprite.draw(shot.targetX - camera.scrollX, shot.targetY -
                                    camera.scrollY, 1);
                            continue;
                        }
                        shot.setAction(8);
                        if (shot.sprite.isFinished()) {
                            shot.sprite = null;
                            monsterShots.removeElementAt(idx);
                            dirty = true;
                            if (monsterShots.size() <= 5 && fireCountdown == 0) {
                                fireCountdown = 10;
                            }
                            continue;
                        }
                        break;
                    default:
                        break;
                }
                if (shot.id >= 50 && shot.id < 60) {
                    if (shot.sprite.getAction() == 6) {
                        if (shot.sprite.isFinished()) {
                            shot.setAction(2);
                            shot.visible = false;
                        }
                    } else if (shot.frameLoops > 0) {
                        shot.frameLoops--;
                    } else {
                        shot.visible = true;
                        if (shot.sprite.isFinished()) {
                            if (shot.sprite.getAction() == 2) {
                                shot.sprite.setAction(3);
                                shot.frameLoops = 4;
                            } else if (shot.sprite.getAction() == 3) {
                                shot.sprite.setAction(4);
                            } else {
                                shot.sprite = null;
                                monsterShots.removeElementAt(idx);
                                dirty = true;
                                continue;
                            }
                        }

                    }
                }
                if (player.canAct && shot.mode == 0 && shot.sprite != null) {
                    if (shot.sprite.collidesWith(player.sprite)) {
                        applyMeleeHit(shot, player);
                        queueEffect(0, 12, player, 1);
                        shot.mode = 1;
                    }
                }
                if (shot.frameLoops < 0 && shot.id < 50) {
                    shot.sprite = null;
                    monsterShots.removeElementAt(idx);
                    dirty = true;
                }
            }
        }
    }

    private void updateSkillEffects() {
        if (activeSkill != null && !activeSkill.active) {
            if (activeSkill.caster.actorKind != 1 && activeSkill.caster.mode == 3) {
                activeSkill.caster.returnToIdle(true);
            }
            activeSkill = null;
        }
        for (int idx1 = effects.size() - 1; idx1 >= 0; idx1--) {
            SkillEffect effect = (SkillEffect) effects.elementAt(idx1);
            if (!effect.active) {
                effects.removeElementAt(idx1);
                if (effect == activeSkill) {
                    if (effect.caster.actorKind != 1 && activeSkill.caster.mode == 3) {
                        activeSkill.caster.returnToIdle(true);
                    }
                    activeSkill = null;
                }
            } else if (effect.caster != null) {
                if (effect.caster.equals(player)) { //主角释放的技能命中怪物
                    for (int partIndex = 0; partIndex < effect.sprites.length; partIndex++) {
                        Actor part = effect.sprites[partIndex];
                        if (part != null && !isOffScreen(part)) {
                            for (int monsterIndex = 0; monsterIndex < monsters.size(); monsterIndex++) {
                                Enemy monster = (Enemy) monsters.elementAt(monsterIndex);
                                if (monster.deathState == 0
                                        && monster.mode != 5
                                        && monster.mode != 6 && monster.visible
                                        && !isOffScreen(monster)) {
                                    if (monster.canAct) {
                                        if (part.sprite.collidesWith(monster.sprite)) {
                                            if (monster.variant == 10) {
                                                monster.variant = 2;
                                                RoutedActor npc = (RoutedActor) findSpriteById(monster.tag, npcList);
                                                if (npc != null) {
                                                    npc.returnToIdle(true);
                                                }
                                            }
                                            effect.onPartHit(partIndex);
                                            applySkillHit(((Enemy) effect.caster).getAttackPower() + effect.damage, monster);
                                            queueEffect(0, effect.effectArgs[0], monster, 1);
                                            queueEffect(1, effect.effectArgs[1], monster, 1);
                                            break;
                                        }
                                    }
                                }
                            }
                        }

                    }
                } else if (effect.caster.actorKind == 5) { //敌方释放的技能命中主角
                    for (int partIndex = 0; partIndex < effect.sprites.length; partIndex++) {
                        Actor part = effect.sprites[partIndex];
                        if (part != null && !isOffScreen(part) && player.canAct &&
                                part.sprite.collidesRect(0, player.pixelX - player.hitWidth / 2 - camera.getScrollX(),
                                        player.pixelY - player.hitHeight - camera.getScrollY(), player.hitWidth, player.hitHeight)) {
                            applySkillHit(((Enemy) effect.caster).bonusDamage + effect.damage, player);
                            queueEffect(0, effect.effectArgs[0], player, 1);
                            queueEffect(1, effect.effectArgs[1], player, 1);
                        }
                    }
                }
            }

            effect.update();
        }
        if (activeSkill != null) {
            activeSkill.activeTimeout--;
            if (activeSkill.activeTimeout < 0) {
                activeSkill = null;
            }
        }
    }

    public void queueEffect(int bank, int index, Actor target, int mirror) {
        if (index != -1) {
            if (effectQueues == null) {
                effectQueues = new Vector[2];
                for (int j = 0; j < effectQueues.length; j++) {
                    effectQueues[j] = new Vector();
                }
            }
            Sprite[] set = new Sprite[2];
            set[0] = ImageManager.copySprite(effectTemplate);
            set[0].setAction(index);
            set[0].drawMode = (byte) mirror;
            if (bank == 0) {
                set[0].setPosition(target.pixelX, target.pixelY - (target.sprite.getHeight() * 1 / 2));
            } else {
                set[0].setPosition(target.pixelX + 5, target.pixelY - (target.sprite.getHeight() * 1 / 2) + 10);
            }
            if (index == 5) {
                set[1] = ImageManager.copySprite(auxSprite);
            }
            effectQueues[bank].addElement(set);
        }
    }

    public void spawnParticles(int x, int y)
    {
        if (BattleScene.effectQueues == null)
        {
            BattleScene.effectQueues = new Vector[1];
            for (int i = 0; i < BattleScene.effectQueues.length; ++i)
            {
                BattleScene.effectQueues[i] = new Vector();
            }
        }
        for (int i = 0; i < 5; ++i)
        {
            final Sprite[] array = new Sprite[2];
            (array[0] = ImageManager.getSprite(SkillEffect.skillPaths[3]
                    + ".sprite", SkillEffect.skillPaths[3])).setAction(8);
            array[0].speed = (byte)GameUtil.randomRange(2, 6);
            array[0].setPosition(x + GameUtil.randomRange(-10, 10), y + GameUtil.randomRange(-10, 40));
            BattleScene.effectQueues[0].addElement(array);
        }
    }
    private void applyMeleeHit(final Actor attacker, final Enemy target)
    {
        final boolean byPlayer = (attacker.equals(BattleScene.player));
        if (byPlayer)
        {
            BattleScene.activeMonster = target;
            BattleScene.activeTimer = 0;
        }
        else if (!GameUtil.deadEnabled)
        {
            return;
        }
        if (target.invincible)
        {
            return;
        }
        if (GameUtil.random(1000) < target.dodge && GameUtil.random(1000) >= attacker.hitChance)
        {
            target.addFloatingText(0, false);
            return;
        }
        if (byPlayer)
        {
            if (Item.equipped[Item.weaponSlot] != null)
            {
                Item.equipped[Item.weaponSlot].addExp(1);
            }
            if (target.kind == 3)
            {
                ++BattleScene.bossHitCount;
            }
            target.idleTimer = 3;
            if (target.kind != 3)
            {
                if (target.variant != 2 && target.variant != 3)
                {
                    if (target.variant == 4)
                    {
                        if (GameUtil.random(10) < 3)
                        {
                            target.parrying = true;
                            target.frameIndex = 0;
                            target.idleTimer = 5;
                        }
                    }
                    else if (target.variant == 5 && GameUtil.random(10) < 5)
                    {
                        target.parrying = true;
                        target.frameIndex = 0;
                        target.idleTimer = 5;
                    }
                }
                target.facing = (byte)(attacker.facing ^ 0x1);
                target.setMode(4);
            }
            if (!target.parrying)
            {
                if (BattleScene.player.comboStep == 2)
                {
                    target.stepOffsets = new short[] {8, 5, 3, 2, 0, 0, 0 };
                }
                else
                {
                    target.stepOffsets = new short[6];
                }
            }
            else
            {
                target.stepOffsets = new short[] {2, 2, 2, 0, 0, 0, 0 };
            }
        }
        else
        {
            target.idleTimer = 6;
            target.stepOffsets = new short[] {4, 3, 2, 0, 0, 0, 0 };
            heroHurt = true;
            heroHurtTimer = 0;
            target.facing = (byte)(attacker.facing ^ 0x1);
            target.setMode(4);
        }
        target.canAct = false;
        int power = (short)-(attacker.attack - target.bonusArmor);
        if (power >= 0)
        {
            power = -1;
        }
        final int roll = GameUtil.random(1000);
        boolean crit = false;
        if (roll < attacker.critChance)
        {
            power *= 2;
            crit = true;
            if (byPlayer)
            {
                BattleScene.startShake(1, 6, 2);
            }
        }
        if (!target.parrying)
        {
            target.changeHp(power);
            int floatOffset = 0;
            if (byPlayer)
            {
                floatOffset = -BattleScene.player.level * 2;
            }
            target.addFloatingText(power + floatOffset, crit);
        }
    }

    private void applySkillHit(final int damage, final Enemy target)
    {
        if (target.equals(BattleScene.player))
        {
            if (!GameUtil.deadEnabled)
            {
                return;
            }
            heroHurt = true;
            heroHurtTimer = 0;
        }
        else
        {
            BattleScene.activeMonster = target;
            BattleScene.activeTimer = 0;
        }
        if (target.invincible)
        {
            return;
        }
        if (target.kind != 3)
        {
            target.setMode(4);
        }
        else
        {
            ++BattleScene.bossHitCount;
        }
        target.idleTimer = 3;
        target.canAct = false;
        int power = (short)-(damage - target.bonusArmor);
        if (power >= 0)
        {
            power = -1;
        }
        target.changeHp(power);
        target.addFloatingText(power, false);
    }

    public void spawnAttack(final Enemy monster, final int attackType)
    {
        switch (attackType)
        {
            case 1:
            case 3:
            {
                final Actor actor = new Actor(this);
                actor.frameLoops = 15;
                if (attackType == 1)
                {
                    initProjectile(actor, monster, attackType, 1);
                    actor.speedX = (byte)((BattleScene.player.pixelX - actor.pixelX << 8) / 10 >> 8);
                    actor.speedY = (byte)((BattleScene.player.pixelY - actor.pixelY << 8) / 10 >> 8);
                }
                else
                {
                    initProjectile(actor, monster, attackType, 5);
                    actor.speedX = (byte)((BattleScene.player.pixelX - actor.pixelX << 8) / 5 >> 8);
                    actor.speedY = (byte)((BattleScene.player.pixelY - actor.pixelY << 8) / 5 >> 8);
                }
                BattleScene.monsterShots.addElement(actor);
                break;
            }
            case 2:
            case 4:
            {
                final Actor actor = new Actor(this);
                actor.id = (short)attackType;
                actor.setPosition(BattleScene.player.pixelX, BattleScene.player.pixelY);
                if (attackType == 2)
                {
                    (actor.sprite = ImageManager.getSprite(SkillEffect.skillPaths[3] + ".sprite", SkillEffect.skillPaths[3]))
                            .setAction(6);
                }
                else
                {
                    (actor.sprite = ImageManager.getSprite(SkillEffect.skillPaths[0] + ".sprite", SkillEffect.skillPaths[0]))
                            .setAction(28);
                }
                actor.hitWidth = 10;
                actor.hitHeight = 10;
                actor.hasDrawDepth = true;
                actor.drawDepth = 0;
                actor.attack = monster.attack;
                actor.critChance = monster.critChance;
                actor.hitChance = monster.hitChance;
                BattleScene.monsterShots.addElement(actor);
                break;
            }

            case 10:
            {
                BattleScene.effectSprite = ImageManager.getSprite(SkillEffect.skillPaths[3]
                        + ".sprite", SkillEffect.skillPaths[3]);
                BattleScene.effectSprite.setAction(10);
                for (int i = 0; i < 30; ++i)
                {
                    final Actor actor = new Actor(this);
                    actor.id = (short)attackType;
                    actor.setPosition(BattleScene.fireX + 12 + GameUtil.random(BattleScene.fireWidth - 12),
                            BattleScene.fireY + 12 + GameUtil.random(BattleScene.fireHeight - 12));
                    (actor.sprite = ImageManager.getSprite(SkillEffect.skillPaths[3]
                            + ".sprite", SkillEffect.skillPaths[3]))
                            .setAction(6);
                    actor.sprite.speed = 2;
                    actor.visible = false;
                    actor.hitChance = (short)(i % 10 * 5 + GameUtil.random(10));
                    actor.hitWidth = 10;
                    actor.hitHeight = 10;
                    actor.attack = (short)(BattleScene.fireAttack + BattleScene.player.bonusArmor);
                    actor.hasDrawDepth = true;
                    actor.drawDepth = 0;
                    BattleScene.monsterShots.addElement(actor);
                }
                break;
            }
        }
        // codes 50-59: a row of shots around the player, direction given by the last digit
        if (attackType >= 50 && attackType < 60)
        {
            final int dir = attackType % 50;
            int count = 4;
            if (dir >= 4)
            {
                count = 8;
            }
            for (int j = 0; j < count; ++j)
            {
                int spawnX = BattleScene.player.pixelX;
                int spawnY = BattleScene.player.pixelY;
                if (j >= 4)
                {
                    if (dir == 4)
                    {
                        spawnX = BattleScene.player.pixelX + 82 - 35 * (j % 4 + 1);
                    }
                    else if (dir == 5)
                    {
                        spawnX = BattleScene.player.pixelX - 17;
                        spawnY = BattleScene.player.pixelY - 82 + 35 * (j % 4 + 1);
                    }
                    else if (dir == 6)
                    {
                        spawnX = BattleScene.player.pixelX + 82 - 35 * (j % 4 + 1);
                        spawnY = BattleScene.player.pixelY - 17;
                    }
                }
                else if (dir == 0)
                {
                    spawnY = BattleScene.player.pixelY + 82 - 35 * (j + 1);
                }
                else if (dir == 1)
                {
                    spawnX = BattleScene.player.pixelX;
                    spawnY = BattleScene.player.pixelY - 82 + 35 * (j + 1);
                }
                else if (dir == 2)
                {
                    spawnX = BattleScene.player.pixelX + 82 - 35 * (j + 1);
                    spawnY = BattleScene.player.pixelY;
                }
                else if (dir == 3)
                {
                    spawnX = BattleScene.player.pixelX - 82 + 35 * (j + 1);
                    spawnY = BattleScene.player.pixelY;
                }
                else if (dir == 4)
                {
                    spawnY = BattleScene.player.pixelY - 82 + 35 * (j % 4 + 1);
                }
                else if (dir == 5)
                {
                    spawnX = BattleScene.player.pixelX + 17;
                    spawnY = BattleScene.player.pixelY + 82 - 35 * (j % 4 + 1);
                }
                else if (dir == 6)
                {
                    spawnX = BattleScene.player.pixelX - 82 + 35 * (j % 4 + 1);
                    spawnY = BattleScene.player.pixelY + 17;
                }
                final Actor actor = new Actor(this);
                (actor.sprite = ImageManager.getSprite(SkillEffect.skillPaths[3]
                        + ".sprite", SkillEffect.skillPaths[3]))
                        .setAction(6);
                actor.setPosition(spawnX, spawnY);
                actor.frameLoops = (byte)(j % 4 * 8);
                initShot(actor, monster, attackType);
                BattleScene.monsterShots.addElement(actor);
            }
        }
        BattleScene.dirty = true;
    }

    private void initShot(final Actor shot, final Enemy source, final int type)
    {
        shot.id = (short)type;
        shot.attack = source.attack;
        shot.critChance = source.critChance;
        shot.hitChance = source.hitChance;
    }

    private void initProjectile(final Actor shot, final Enemy source, final int type, final int frame)
    {
        shot.setPosition(source.pixelX, source.pixelY);
        (shot.sprite = ImageManager.getSprite(SkillEffect.skillPaths[3]
                + ".sprite", SkillEffect.skillPaths[3]))
                .setAction(frame);
        shot.facing = source.facing;
        shot.id = (short)type;
        shot.hitWidth = 10;
        shot.hitHeight = 10;
        shot.attack = source.attack;
        shot.critChance = source.critChance;
        shot.hitChance = source.hitChance;
    }

    public void addEffect(final SkillEffect skillEffect)
    {
        effects.addElement(skillEffect);
        BattleScene.dirty = true;
    }

    public void updateAi(final Enemy enemy, final int level, final int slotX, final int slotY)
    {
        if (enemy.mode == 4)
        {
            if (level == 1)
            {
                enemy.chaseTimer = 0;
                enemy.attackDelay = 0;
            }
            else if (enemy.attackDelay < level * 4 + 2)
            {
                enemy.attackDelay = (byte)GameUtil.randomRange(level * 4 + 2, level * 5 + 5);
            }
            return;
        }
        if (enemy.mode == 5)
        {
            return;
        }
        if (level != 0 && level != 10)
        {
            if (!player.inFlight && !enemy.isFarFrom(player.pixelX, player.pixelY, enemy.aggroRangeX, enemy.aggroRangeY))
            {
                ++enemy.attackDelay;
                int strike = 0;
                if (Math.abs(player.pixelX - enemy.pixelX) < enemy.attackRangeX && Math.abs(player.pixelY - player.hitHeight / 2 - (enemy.pixelY - enemy.hitHeight / 2)) < enemy.hitHeight / 2 + 2)
                {
                    if (enemy.pixelX - player.pixelX <= 0)
                    {
                        enemy.facing = 3;
                    }
                    else if (enemy.pixelX - player.pixelX > 0)
                    {
                        enemy.facing = 2;
                    }
                    if (enemy.attackDelay >= Enemy.attackInterval)
                    {
                        strike = 1;
                    }
                }
                else if (Math.abs(player.pixelY - player.hitHeight / 2 - (enemy.pixelY - enemy.hitHeight / 2)) < enemy.attackRangeY && Math.abs(player.pixelX - enemy.pixelX) < enemy.hitWidth / 2 + 2)
                {
                    if (enemy.pixelY - player.pixelY <= 0)
                    {
                        enemy.facing = 1;
                    }
                    else if (enemy.pixelY - player.pixelY > 0)
                    {
                        enemy.facing = 0;
                    }
                    if (enemy.attackDelay >= Enemy.attackInterval)
                    {
                        strike = 1;
                    }
                }
                enemy.frameIndex = 0;
                if (strike != 0)
                {
                    enemy.setMode(2);
                    enemy.attackDelay = 0;
                    enemy.chaseTimer = 0;
                }
                else if (enemy.chaseTimer > 20)
                {
                    chaseTarget(enemy, slotX, slotY, 15 + enemy.variant);
                }
                ++enemy.chaseTimer;
            }
            else
            {
                attackHero(enemy);
            }
        }
    }

    private void chaseTarget(final Enemy enemy, final int targetX, final int targetY, final int turnDelay)
    {
        if (enemy.chaseTimer > 100)
        {
            enemy.chaseTimer = 0;
            enemy.returnToIdle(false);
            return;
        }
        enemy.attackDelay = Enemy.attackInterval;
        if (enemy.mode != 1)
        {
            enemy.setMode(1);
            enemy.moving = true;
        }
        else if (!enemy.moving)
        {
            enemy.chaseTimer = 0;
            enemy.returnToIdle(false);
            return;
        }
        // move along x when the vertical gap dominates or is already closed
        int horizontal = 0;
        if (Math.abs(enemy.pixelY - player.pixelY) - enemy.hitHeight > Math.abs(enemy.pixelX - player.pixelX) - enemy.hitWidth || Math.abs(enemy.pixelY - player.pixelY) < enemy.hitHeight)
        {
            horizontal = 1;
        }
        if (horizontal != 0 && enemy.pixelX - targetX <= -enemy.hitWidth / 2 + 2)
        {
            enemy.facing = 3;
        }
        else if (horizontal != 0 && enemy.pixelX - targetX > enemy.hitWidth / 2 - 2)
        {
            enemy.facing = 2;
        }
        else if (enemy.pixelY - targetY <= -enemy.hitHeight / 2 + 2)
        {
            enemy.facing = 1;
        }
        else if (enemy.pixelY - targetY > enemy.hitHeight / 2 - 2)
        {
            enemy.facing = 0;
        }
        else
        {
            enemy.returnToIdle(false);
        }
        if (turnDelay != 0 && enemy.facing != enemy.lastFacing)
        {
            final byte previous = enemy.lastFacing;
            enemy.lastFacing = enemy.facing;
            enemy.facing = previous;
            enemy.chaseTimer = (short)turnDelay;
            enemy.returnToIdle(false);
        }
    }

    public void attackHero(final Enemy enemy)
    {
        enemy.chaseTimer = 0;
        ++enemy.frameIndex;
        enemy.attackDelay = Enemy.attackInterval;
        if (ImageManager.intersects(enemy.pixelX, enemy.pixelY, 1, 1, enemy.homeX - homeAreaSize / 2, enemy.homeY - homeAreaSize / 2, homeAreaSize, homeAreaSize))
        {
            if (enemy.mode != 1 && enemy.frameIndex >= 20)
            {
                if (GameUtil.randomRange(0, 100) > 50)
                {
                    return;
                }
                enemy.frameIndex = 0;
                brightness = (byte)GameUtil.randomRange(6, 10);
                enemy.setDirection(GameUtil.randomRange(0, 3));
            }
            else if (enemy.frameIndex >= brightness || !enemy.moving)
            {
                enemy.returnToIdle(false);
            }
        }
        else if (enemy.frameIndex >= 10)
        {
            enemy.waitingForTarget = true;
            enemy.mode = 1;
            enemy.setTarget(enemy.homeX, enemy.homeY);
        }
    }

    public void updateShooterAi(final Enemy enemy, final int level)
    {
        if (enemy.mode == 4)
        {
            if (level == 1)
            {
                enemy.chaseTimer = 0;
                enemy.attackDelay = 0;
            }
            else
            {
                enemy.attackDelay = (byte)GameUtil.randomRange(level * 3 + 2, level * 4 + 5);
            }
            return;
        }
        if (enemy.mode == 3)
        {
            if (enemy.sprite.getFrameIndex() == 2)
            {
                spawnAttack(enemy, enemy.tier);
            }
            return;
        }
        if (enemy.mode == 2)
        {
            if (enemy.attackDelay == 0)
            {
                spawnAttack(enemy, enemy.tier);
            }
            ++enemy.attackDelay;
            return;
        }
        if (enemy.mode == 5)
        {
            return;
        }
        if (level != 0 && level != 10)
        {
            if (!player.inFlight && !enemy.isFarFrom(player.pixelX, player.pixelY, enemy.aggroRangeX, enemy.aggroRangeY))
            {
                if (enemy.isFarFrom(player.pixelX, player.pixelY, enemy.attackRangeX, enemy.attackRangeY) && !enemy.fleeing)
                {
                    if (enemy.chaseTimer > 10)
                    {
                        chaseTarget(enemy, player.pixelX, player.pixelY, 0);
                    }
                    else
                    {
                        ++enemy.chaseTimer;
                    }
                }
                else
                {
                    if (enemy.attackDelay < Enemy.attackInterval)
                    {
                        ++enemy.attackDelay;
                        return;
                    }
                    int attack = 1;
                    final int dx = enemy.pixelX - player.pixelX;
                    final int dy = enemy.pixelY - player.pixelY;
                    int dir;
                    if (Math.abs(dx) >= Math.abs(dy))
                    {
                        if (dx > 0)
                        {
                            dir = 2;
                        }
                        else
                        {
                            dir = 3;
                        }
                    }
                    else if (dy > 0)
                    {
                        dir = 0;
                    }
                    else
                    {
                        dir = 1;
                    }
                    if (!enemy.isFarFrom(player.pixelX, player.pixelY, 50, 50) && GameUtil.random(100) < 30 * level)
                    {
                        enemy.attackDelay = 20;
                        enemy.setDirection(dir ^ 0x1);
                        attack = 0;
                        enemy.retreating = true;
                    }
                    if (attack != 0)
                    {
                        enemy.attackDelay = 0;
                        enemy.chaseTimer = 0;
                        enemy.facing = (byte)dir;
                        if (level > 2)
                        {
                            enemy.fleeing = true;
                        }
                        if (enemy.tier != 1 && enemy.tier != 3)
                        {
                            enemy.setMode(2);
                        }
                        else
                        {
                            enemy.frameIndex = 1;
                            enemy.setMode(3);
                        }
                    }
                }
            }
            else
            {
                enemy.fleeing = false;
                attackHero(enemy);
            }
        }
    }

    private void tickWait(final Enemy enemy, final byte flag)
    {
        if (enemy.mode == 5)
        {
            return;
        }
        if (enemy.attackDelay < enemy.stunFrame)
        {
            if (enemy.mode != 2)
            {
                ++enemy.attackDelay;
            }
        }
        else
        {
            enemy.attackDelay = 0;
            enemy.setMode(2);
        }
    }

    public void updateBoss(final Enemy enemy, final int variant)
    {
        if (!BattleScene.bossRunning)
        {
            return;
        }
        switch (variant)
        {
            case 1:
            {
                updateMonster(enemy);
                break;
            }
            case 2:
            {
                updateActor(enemy);
                break;
            }
        }
    }

    private static void resetBossState()
    {
        BattleScene.tileMap = null;
        BattleScene.teleportPoints = null;
        BattleScene.currentSpell = null;
        BattleScene.bossAiLevel = 0;
        BattleScene.bossRunning = true;
        BattleScene.bossHitCount = 0;
        BattleScene.difficulty3 = 0;
    }

    private void updateMonster(final Enemy enemy)
    {
        if (enemy.mode != 0 && enemy.mode != 1)
        {
            if (enemy.mode != 3)
            {
                if (enemy.mode == 2)
                {
                    final int size = monsterShots.size();
                    int count = 0;
                    for (int i = 0; i < size; ++i)
                    {
                        if (((Actor)monsterShots.elementAt(i)).id >= 50)
                        {
                            ++count;
                        }
                    }
                    if (count == 0)
                    {
                        enemy.returnToIdle(true);
                    }
                }
                else if (enemy.mode == 5)
                {
                    if (GameCanvas.starburstActive)
                    {
                        return;
                    }
                    if (battleOver)
                    {
                        return;
                    }
                    BattleScene.playerControl = true;
                    if (enemy.spawnPhase == 0)
                    {
                        if (BattleScene.effectQueues == null)
                        {
                            spawnParticles(enemy.pixelX, enemy.pixelY - enemy.sprite.getHeight() / 2);
                        }
                        if (BattleScene.effectQueues[0].size() == 0)
                        {
                            enemy.spawnPhase = 1;
                            BattleScene.effectQueues = null;
                        }
                    }
                    else
                    {
                        removeEntity(enemy);
                        battleOver = true;
                        resetBossState();
                    }
                }
            }
        }
        else
        {
            battleOver = false;
            if (enemy.hp <= 0)
            {
                GameCanvas.startStarburst(enemy.pixelX - camera.getScrollX(), enemy.pixelY - camera.getScrollY() - enemy.sprite.getHeight() / 2);
                enemy.mode = 5;
                BattleScene.effectQueues = null;
                BattleScene.playerControl = false;
                BattleScene.player.returnToIdle(true);
                enemy.spawnPhase = 0;
                enemy.setAction(0);
                return;
            }
            if (enemy.spawnPhase == 0)
            {
                if (enemy.isFarFrom(player.pixelX, player.pixelY, enemy.attackRangeX, enemy.attackRangeY) && !enemy.fleeing)
                {
                    if (enemy.chaseTimer > 10)
                    {
                        chaseTarget(enemy, player.pixelX, player.pixelY, 8);
                        if (!enemy.moving)
                        {
                            enemy.fleeing = true;
                        }
                    }
                    else
                    {
                        ++enemy.chaseTimer;
                    }
                }
                else
                {
                    if (enemy.attackDelay < Enemy.attackInterval)
                    {
                        ++enemy.attackDelay;
                        return;
                    }
                    int attack = 1;
                    final int dx = enemy.pixelX - player.pixelX;
                    final int dy = enemy.pixelY - player.pixelY;
                    int dir;
                    if (Math.abs(dx) >= Math.abs(dy))
                    {
                        if (dx > 0)
                        {
                            dir = 2;
                        }
                        else
                        {
                            dir = 3;
                        }
                    }
                    else if (dy > 0)
                    {
                        dir = 0;
                    }
                    else
                    {
                        dir = 1;
                    }
                    if (!enemy.isFarFrom(player.pixelX, player.pixelY, 50, 50) && GameUtil.random(100) < 10)
                    {
                        enemy.attackDelay = 30;
                        enemy.setDirection(dir ^ 0x1);
                        attack = 0;
                    }
                    if (attack != 0)
                    {
                        enemy.attackDelay = 0;
                        enemy.chaseTimer = 0;
                        enemy.facing = (byte)dir;
                        if (GameUtil.random(100) < 100 - 40 * bossAiLevel)
                        {
                            spawnAttack(enemy, 50 + enemy.facing);
                        }
                        else
                        {
                            spawnAttack(enemy, 50 + bossAiLevel * 4);
                        }
                        enemy.setMode(2);
                        enemy.fleeing = false;
                    }
                }
            }
            else if (enemy.spawnPhase == 1)
            {}
        }
    }

     private void updateActor(Enemy enemy) {

        // 成对的 x, y 坐标：敌人可瞬移到的位置
        if (teleportPoints == null) {
            teleportPoints = new short[] { 110, 190, 200, 190, 330, 150, 100, 260 };
        }

        if (tileMap == null) {}

        if (enemy.mode == 0 || enemy.mode == 1) {
                battleOver = false;
            if (enemy.hp <= 0) {
                GameCanvas.startStarburst(enemy.pixelX - camera.getScrollX(), enemy.pixelY - camera.getScrollY() - enemy.sprite.getHeight() / 2);
                enemy.mode = 5;
                effectQueues = null;
                playerControl = false;
                player.returnToIdle(true);
            } else {
                if (bossHitCount > 2 || enemy.tier > 5) {
                    bossHitCount = 0;
                    enemy.tier = 0;
                    enemy.spawnPhase = 1;
                    int spawnIndex = GameUtil.random(4);
                    enemy.setPosition(teleportPoints[spawnIndex * 2], teleportPoints[spawnIndex * 2 + 1]);
                    while (ImageManager.intersects(teleportPoints[spawnIndex * 2] - 50, teleportPoints[spawnIndex * 2 + 1] - 50,
                                                 100, 100, player.pixelX, player.pixelY, 1, 1)) {
                        spawnIndex = GameUtil.random(4);
                        enemy.setPosition(teleportPoints[spawnIndex * 2], teleportPoints[spawnIndex * 2 + 1]);
                    }
                }

                if (enemy.spawnPhase == 0) {
                    if (!player.inFlight && !enemy.isFarFrom(player.pixelX, player.pixelY, enemy.aggroRangeX, enemy.aggroRangeY)) {
                        enemy.attackDelay++;

                        boolean shouldAttack = false;

                        if (Math.abs(player.pixelX - enemy.pixelX) < enemy.attackRangeX &&
                            Math.abs(player.pixelY - player.hitHeight / 2 - (enemy.pixelY - enemy.hitHeight / 2)) < enemy.hitHeight / 2 + 2) {
                            if (enemy.pixelX - player.pixelX <= 0) {
                                enemy.facing = 3;
                            } else if (enemy.pixelX - player.pixelX > 0) {
                                enemy.facing = 2;
                            }
                            if (enemy.attackDelay >= Enemy.attackInterval) {
                                shouldAttack = true;
                            }
                        } else if (Math.abs(player.pixelY - player.hitHeight / 2 - (enemy.pixelY - enemy.hitHeight / 2)) < enemy.attackRangeY &&
                                   Math.abs(player.pixelX - enemy.pixelX) < enemy.hitWidth / 2 + 2) {
                            if (enemy.pixelY - player.pixelY <= 0) {
                                enemy.facing = 1;
                            } else if (enemy.pixelY - player.pixelY > 0) {
                                enemy.facing = 0;
                            }
                            if (enemy.attackDelay >= Enemy.attackInterval) {
                                shouldAttack = true;
                            }
                        }

                        if (shouldAttack) {
                            enemy.tier++;
                            enemy.setMode(2);
                            enemy.attackDelay = 0;
                            enemy.chaseTimer = 0;
                            if (GameUtil.random(10) < 7) {
                                enemy.idleTimer = enemy.weight + 1;
                            }
                        } else if (enemy.chaseTimer > 15) {
                            chaseTarget(enemy, player.pixelX, player.pixelY, 14);
                        }
                        enemy.chaseTimer++;
                    }
                } else if (enemy.spawnPhase == 1) {
                    switch (enemy.facing) {
                    case 0:
                        enemy.setAction(18);
                        enemy.pixelY -= 10;
                        break;
                    case 1:
                        enemy.setAction(16);
                        enemy.pixelY += 10;
                        break;
                    case 2:
                        enemy.setAction(17);
                        enemy.pixelX -= 10;
                        break;
                    case 3:
                        enemy.setAction(19);
                        enemy.pixelX += 10;
                        break;
                    }

                    if (enemy.pixelX - enemy.homeX <= -(enemy.hitWidth / 2)) {
                        enemy.facing = 3;
                    } else if (enemy.pixelX - enemy.homeX > enemy.hitWidth / 2) {
                        enemy.facing = 2;
                    } else if (enemy.pixelY - enemy.homeY <= -(enemy.hitHeight / 2)) {
                        enemy.facing = 1;
                    } else if (enemy.pixelY - enemy.homeY > enemy.hitHeight / 2) {
                        enemy.facing = 0;
                    } else {
                        enemy.spawnPhase = 0;
                        currentSpell = new SkillEffect(this, enemy);
                        currentSpell.applySkill(13);
                        addEffect(currentSpell);
                        enemy.setMode(3);
                        enemy.setAction(20);
                        enemy.facing = 1;
                    }
                }
            }
        } else if (enemy.mode == 3) {
            if (!currentSpell.active) {
                enemy.returnToIdle(true);
                bossHitCount = 0;
            }
        } else if (enemy.mode == 2) {
            if (enemy.attackDelay != 0) {
                startShake(1, 4, 1);
            }
        } else if (enemy.mode == 5) {
            if (GameCanvas.starburstActive || battleOver) {
                return;
            }

            playerControl = true;
            if (enemy.spawnPhase == 0) {
                if (effectQueues == null) {
                    spawnParticles(enemy.pixelX, enemy.pixelY - enemy.sprite.getHeight() / 2);
                }
                if (effectQueues[0].size() == 0) {
                    enemy.spawnPhase = 1;
                    effectQueues = null;
                }
            } else {
                battleOver = true;
                resetBossState();
            }
        }
    }

       public void onEnter(Graphics g) {

        if (!BeginMidlet.initializing) {
            switch(this.loadMode) {
            case 1:
runResetPhase();
                ++this.step;

                break;
            case 2:
runLoadPhase();
                ++this.step;

                break;
            default:
                break;
            }
        }
        if (this.step == 1) {
                  this.frameIndex = (byte) ((this.frameIndex + 1) % tipTexts.length);

        } else if (this.step >= 12) {
            this.step = 11;
            if (this.exitRequested) {
                Enemy.enemyDb = null;
                ImageManager.clearModelCache();
                this.phase = 1;
            }
        }

       drawProgress(this.step);
    }

    public static void drawProgress(int step) {

            GameUtil.drawText(tipTexts[frameIndex], 20, GameCanvas.screenHeight / 2 - GameCanvas.font.stringWidth(tipTexts[frameIndex]) * 10 / GameCanvas.screenWidth - 10, GameCanvas.screenWidth - 40, 20, 16777215);

        ImageManager.queueImage(42, GameCanvas.screenWidth / 2, GameCanvas.screenHeight - 10, 33);
        ImageManager.queueTyped((byte) 1, GameCanvas.screenWidth / 2 - 55, GameCanvas.screenHeight - 18, step * 10, 2, true, 20, 48127, 2000);
        ImageManager.queueLine(GameCanvas.screenWidth / 2 - 55, GameCanvas.screenHeight - 18, GameCanvas.screenWidth / 2 - 55 + step * 10, GameCanvas.screenHeight - 18, 20,  39389, 2000);
        GameUtil.drawNumber(0, "" + (step * 9 + 1) + "%", GameCanvas.screenWidth / 2 + 10, GameCanvas.screenHeight - 30, 2000);

    }

    private void runLoadPhase() {
try{
        switch(this.step) {
            case 1:
                    ImageManager.enableCache();

                    ScriptManager.clearAll();
                if (!loaded) {
                    loadFromStore();
                }

                drawSunFlag = false;
                drawSnowFlag = false;
                inVillage = false;
                heroHurt = false;
                drawStarFlag = false;
                hintSiteActive = false;
                glideAllowed = false;
                dropPositions = null;
                dropSpeeds = null;
                dropFallen = null;
                resetAll();
               GameCanvas.stopMusic(false);
                if (camera != null) {
                    camera.release();
                  TileMap.cache = null;
                    camera = null;
                }
                startShake(0, 2, 0);
                tremorCycles = 0;
                particleSprites = null;
canFight = eventRecord.readBoolean();

               saveName = eventRecord.readString();
                    enterLocation(eventRecord.readString());

                break;
            case 3:
                    camera = new TileMap();
                camera.setListener(this);
                camera.load(saveName);
                camera.loadSection(0);
                camera.loadSection(1);

                break;
            case 4:
                camera.loadSection(2);

                break;
            case 5:
                camera.loadSection(3);
                camera.loadSection(4);
                camera.setViewSize(GameCanvas.screenWidth, GameCanvas.screenHeight);
cameraMinX = eventRecord.readShort();
                cameraMinY = eventRecord.readShort();
                cameraMaxX = eventRecord.readShort();
                cameraMaxY = eventRecord.readShort();

                break;

            case 7:
               if (player == null) {
                 initHero();
                 }
                player.setPosition(eventRecord.readShort(), eventRecord.readShort());
                player.facing = eventRecord.readByte();
                player.inFlight = eventRecord.readBoolean();
                player.setAction(4);

                if (!loaded){
                  readHeroState(eventRecord);
                } else {
                  player.hp = eventRecord.readShort();
                }

                setFlyMode(player.inFlight, false);

                player.returnToIdle(true);
                readLabels(eventRecord);
                break;

            case 9:
readAll(eventRecord);
                break;
            case 10:
                           playerControl = true;
                setUpdateMode(1);

                centerCamera();
               tempFlyAllowed = eventRecord.readBoolean(); enemiesShown = eventRecord.readBoolean();
               canAttack = eventRecord.readBoolean(); GameScene.canArchive = eventRecord.readBoolean();
                    rebuildRenderList(enemiesShown);

                                if (!loaded) {
                for (int i = 0; i < slotKinds.length; ++i) {
                  slotKinds[i] = eventRecord.readByte();
                  slotIndices[i] = eventRecord.readByte();

                }

                boxesReady = eventRecord.readBoolean();
                debugMode = eventRecord.readBoolean();
                editMode = eventRecord.readBoolean();
                defeatPending = eventRecord.readBoolean();
                killCount = eventRecord.readInt();
                inBackTown = eventRecord.readBoolean();
                if (inBackTown) {
                  backMap = eventRecord.readString();
                  backMapKsox = eventRecord.readString();
                  backPlayerX = eventRecord.readShort();
                  backPlayerY = eventRecord.readShort();
                  backPlayerDir = eventRecord.readByte();
                }
                readItems(eventRecord);
                }

              canExit = canFight;
               canFight = true;
               ScriptBridge.currentScript = eventRecord.readString();
               enemiesRun = eventRecord.readBoolean();
               continuanceActive = eventRecord.readBoolean();

              if (continuanceActive) {
                continuanceRects = new Vector();
                int count = eventRecord.readInt();
                for (int i = 0; i < count; ++i) {
                  short[] coords = new short[]{
                    eventRecord.readShort(), eventRecord.readShort(),
                      eventRecord.readShort(), eventRecord.readShort()};
                  continuanceRects.addElement(coords);
                }
              }

              mapTone = eventRecord.readByte();
              camera.offsetGids(mapTone);
              int size = cache.size();
             for (int i = 0; i < size; ++i) {
                   Actor actor = (Actor)cache.elementAt(i);
                    ImageManager.unmarkImageUsed(actor.sprite.resourceIndex);
                   actor.sprite.resourceIndex += mapTone;
                   ImageManager.markImageUsed(actor.sprite.resourceIndex);
               }

                    GameCanvas.playMusic(eventRecord.readString(), -1);

                      if (eventRecord.readBoolean()) {
                  setWantTime(wantTimeLimit);
                } else {
                  setWantTime(0);
                }

                if (eventRecord.readShort() > 0) {
                  runCycleTremor(tremorFrames, tremorCycleTotal, tremorInterval);
                }

                stoneHomeX = eventRecord.readShort();
                stoneHomeY = eventRecord.readShort();
                fightScriptName = eventRecord.readString();
                fightCode = (byte) eventRecord.readInt();

                      playerHpLimit = eventRecord.readShort();
                      enemyNum = eventRecord.readShort();
               enemyIndex = eventRecord.readShort();

                  if (!loaded) {
                 loaded = eventRecord.readBoolean();
                 flyKeyEnabled = eventRecord.readBoolean();
                 fireAttack = eventRecord.readByte();
                 fireX = eventRecord.readShort();
                 fireY = eventRecord.readShort();
                 fireWidth = eventRecord.readShort();
                 fireHeight = eventRecord.readShort();
                 if (fireAttack > 0) {
                        spawnAttack(null, 10);
                    }

                    this.glideAllowed = eventRecord.readBoolean();

                    if (canFly) {
                    flyKeyEnabled = true;
                }

                eventRecord.close();
                }

                    ImageManager.getImageById(175);
                for (int i = 119; i <= 171; ++i) {

                       ImageManager.markImageUsed(i);
                }

                for (int i = 3; i < GameUtil.numberFontImageIds.length - 1; ++i) {
                        ImageManager.markImageUsed(GameUtil.numberFontImageIds[i]);
                }

                 ImageManager.markImageUsed(86);
                  ImageManager.markImageUsed(98);

                    effectTemplate = ImageManager.getSpriteFlagged(SkillEffect.skillPaths[4] + ".sprite", SkillEffect.skillPaths[4], GameUtil.spriteFlag);

                   this.auxSprite = ImageManager.getSpriteFlagged("/xgg.sprite", "xgg", GameUtil.spriteFlag);

                    ImageManager.preloadImages(ImageManager.getUsedImageIds());

                break;

            case 11:
            this.exitRequested = true;

                break;
        }} catch (IOException e) {

                   e.printStackTrace();
      }

    }

    private void runResetPhase() {
        switch(this.step) {
        case 1:
                  ImageManager.enableCache();
                drawSunFlag = false;
                drawSnowFlag = false;
                inVillage = false;
                heroHurt = false;
                drawStarFlag = false;
                hintSiteActive = false;
                glideAllowed = false;
                exitRequested = false;

                if (!eventSaved) {
                        loaded = false;
                  DataStream.deleteRecord("event");
                }

                  playerControl = false;
                 mode = 0;
              eventSaved = false;
                dropPositions = null;
                dropSpeeds = null;
                dropFallen = null;
                 resetAll();
               GameCanvas.stopMusic(false);

                    if (camera != null) {
            camera.release();

            camera = null;
                  TileMap.cache = null;
              }

              System.gc();
            break;
        case 2:
             ImageManager.getImageById(33);
                   ImageManager.getImageById(87);
                  ImageManager.getImageById(175);
                setFlyMode(false, false);
               mapTone = 0;
                 startShake(0, 2, 0);
                tremorCycles = 0;
                  particleSprites = null;
                  wantTimeActive = false;
                 enemiesShown = true;
                   canAttack = true;
                GameScene.canArchive = true;
                  active = true;

               break;
       case 3:
               camera = new TileMap();
                   camera.setListener(this);
                 camera.load(saveName);
                   camera.loadSection(0);
                break;
          case 4:
                 camera.loadSection(1);
                 camera.loadSection(2);
                   break;
         case 5:
                camera.loadSection(3);
                   camera.loadSection(4);
                   camera.setViewSize(GameCanvas.screenWidth, GameCanvas.screenHeight);
                   enemiesRun = true;
                   cameraMinX = 0;
                   cameraMinY = 0;
                 cameraMaxX = camera.mapWidth;
               cameraMaxY = camera.mapHeight;
                    if (moveWaitScript != null) {
                 moveWaitScript.setActive(true);
                  moveWaitScript = null;
                }

                 canExit = canFight;
                 canFight = true;
                  break;
          case 10:
                    if(camera != null)
                        camera.offsetGids(mapTone);

                    int size = cache.size();

                for (int i = 0; i < size; ++i) {
                    Actor actor = (Actor)cache.elementAt(i);
                       ImageManager.unmarkImageUsed(actor.sprite.resourceIndex);
                      actor.sprite.resourceIndex += mapTone;
                        ImageManager.markImageUsed(actor.sprite.resourceIndex);
                   }

                       for (int i = 119; i <= 172; ++i) {

                          ImageManager.markImageUsed(i);
                 }

              for (int i = 3; i < GameUtil.numberFontImageIds.length - 1; ++i) {
                      ImageManager.markImageUsed(GameUtil.numberFontImageIds[i]);
            }

                ImageManager.markImageUsed(98);
                 ImageManager.markImageUsed(86);

                  effectTemplate = ImageManager.getSpriteFlagged(SkillEffect.skillPaths[4] + ".sprite", SkillEffect.skillPaths[4], GameUtil.spriteFlag);

                  auxSprite = ImageManager.getSpriteFlagged("/xgg.sprite", "xgg", GameUtil.spriteFlag);

                  ImageManager.preloadImages(ImageManager.getUsedImageIds());

                rebuildRenderList(enemiesShown);

                 break;
        }

    }

    public static void addDroppedItem(Item item) {
          item.hitWidth = 16;
               item.hitHeight = 8;
                items.addElement(item);
            dirty = true;
    }

    public void removeDroppedItem(Item item) {
        items.removeElement(item);

        dirty = true;
    }

    public static void assignSlot(int slot, int kind, int index) {
        // 同一物品或技能只能占用一个快捷栏位
        for (int i = 0; i < 4; ++i) {
            if (slotKinds[i] == kind && slotIndices[i] == index) {

                slotKinds[i] = 0;
                slotItems[i] = null;
                        break;
            }
        }

        slotKinds[slot] = (byte) kind;

        slotIndices[slot] = (byte) index;
        switch (slotKinds[slot]) {
            case 1:
                slotItems[slot] = Item.bag[index];
                        break;
        }
   }

     public void drawSlot(int slot, int x, int y) {
        switch (slotKinds[slot]) {
            case 1:
                if (slotItems[slot] != null) {
                    slotItems[slot].draw(x, y - 2, 2000);
                }

                break;
            case 2:
                if (player.skillSlots[slotIndices[slot]] != 0) {
                    SkillEffect.skillSprite.setAction(player.skillIcons[slotIndices[slot]]);
                    SkillEffect.skillSprite.draw(x, y, 2000);
                }

                break;
        }

    }

 public void useSlot(int slot) {
if (demoMode) {
            castDemoSkill();
          return;
       }

        switch (slotKinds[slot]) {
            case 1:
                if (slotItems[slot] != null && Item.useItem(player, slotItems[slot])) {
                    for (int i = 0; i < Item.bag.length; ++i) {
                        if (Item.bag[i] != null && Item.bag[i] == slotItems[slot]) {
                            Item.removeAt(i);
                            break;
                        }
                    }

                    int count = 0;
                    Item item = null;

                    int i;
                    for (i = 0; i < Item.bag.length; ++i) {
                        if (Item.bag[i] != null && Item.bag[i].category == slotItems[slot].category
                            && Item.bag[i].id == slotItems[slot].id) {
                            ++count;
                            item = Item.bag[i];
                            break;
                        }
                    }

                    if (count > 0) {
                        slotItems[slot] = item;
                    } else {
                        slotItems[slot] = null;
                    }
                }
                break;
            case 2:
                if (!canAttack || player.inFlight) {
                    return;
                }

                if (player.skillSlots[slotIndices[slot]] != 0 && player.mode != 3 && activeSkill == null) {
                    SkillEffect skill = new SkillEffect(this, player);
                    skill.applySkill(player.skillSlots[slotIndices[slot]]);
                    if (player.mp < skill.mpCost && GameUtil.minusEnabled && this.mpCostEnabled) {
                        if (GameCanvas.notifyQueue.size() == 0) {
                            GameCanvas.pushNotify("魔法值不够", 2000, 500);
                        }
                    } else {
                        activeSkill = skill;
                        player.setMode(3);
                        if (activeSkill.duration == 0) {
                            player.frameIndex = 0;
                        } else {
                            player.frameIndex = 4;
                        }

                        player.idleTimer = 5;
                        player.canAct = false;
                        if (GameUtil.minusEnabled && this.mpCostEnabled) {
                            player.changeMp(-activeSkill.mpCost);
                        }

                        if (activeSkill.kind == 3) {
                            player.changeHp(activeSkill.damage);
                        }
                    }
                }
                break;
        }

    }

    public static void countKill() {
if (demoMode) {
            return;
        }

        ++killCount;
        boolean flag = false;
        // 击杀数到达阈值时提升等级
        switch (killCount) {
            case 1:
                flag = true;
                killRank = 1;
                break;
            case 50:
                flag = true;
                killRank = 2;
                break;
            case 150:
                flag = true;
                killRank = 3;
                break;
            case 350:
                flag = true;
                killRank = 4;
                break;
            case 600:
                flag = true;
                killRank = 5;
                break;
            case 900:
                flag = true;
                killRank = 6;
                break;
            case 1500:
                flag = true;
                killRank = 7;
                break;
            case 2500:
                flag = true;
                killRank = 8;
                break;
            case 4000:
                flag = true;
                killRank = 9;
                break;
            case 6000:
                flag = true;
                killRank = 10;
        }

    }

    public void paint(Graphics g) {
        if (camera != null) {
            camera.paint(g);
            drawMapTitle(GameCanvas.screenWidth / 2, 80);
        }

        drawMapObjects(g);
        drawDroppedItems(g);
        drawEffects(g);

        if (tremorCycles > 0) {
        }

        if (drawStarFlag) {
            paintParticles(g);
        }
        if (drawSnowFlag) {
            moveSnow();
        }
        if (drawSunFlag) {
            ImageManager.queueImage(108, 0, 0, 20);
        }
        if (drawHud) {
            drawHud(g, 8, 8);
            if (!DialogBox.active && player.pixelY - camera.scrollY < GameCanvas.screenHeight - 30) {
                drawMenuButtons(g);
            }
        }
        if (activeMonster != null) {

            drawNameBar(
                    (GameCanvas.screenWidth - 75) / 2,
                    GameCanvas.screenHeight - 5,
                    activeMonster.name,
                    activeMonster.hp,
                    activeMonster.maxHp,
                    75,
                    53247);
            activeTimer++;
            if (activeTimer > 20 || activeMonster.hp <= 0) {
                activeTimer = 0;
                activeMonster = null;
            }
        }

        updateTargetArrow();
        drawFloatingTexts(g, GameCanvas.screenWidth - 1, GameCanvas.screenHeight / 2);
        drawHintIcons(player.pixelX - camera.getScrollX(), player.pixelY - camera.getScrollY());
        drawDesignation(g);
        if (heroHurt) {
            ImageManager.queueImage(175, GameCanvas.screenWidth, 0, 24);
            ImageManager.queueImageAligned(175, 0, 0, 20, 2, 2000);
            ImageManager.queueImageAligned(175, 0, GameCanvas.screenHeight, 36, 3, 2000);
            ImageManager.queueImageAligned(175, GameCanvas.screenWidth, GameCanvas.screenHeight, 40, 1, 2000);

            heroHurtTimer++;
            if (heroHurtTimer > 1) {
                heroHurt = false;
            }
        }
        drawFlash();
        drawBlackScreen(g);

        flushRemovals();
    }

    private synchronized void flushRemovals() {
        int size = deadUnits.size();
        if (dirty || size > 0) {
            int index = 0;
            while (index < deadUnits.size()) {
                monsters.removeElement(deadUnits.elementAt(index));
                deadUnits.removeElementAt(index);
            }
            rebuildRenderList(enemiesShown);
            dirty = false;
        }
    }

    private void drawDesignation(Graphics g) {
        if (designationActive) {
            GameUtil.drawText(
                    designationText,
                    this.viewWidth / 2,
                    GameScene.originY + 15,
                    176,
                    17,
                    7874576);
            GameUtil.drawText(
                    designationTitle,
                    this.viewWidth / 2,
                    GameScene.originY + 25 + GameCanvas.fontHeight * 2,
                    176,
                    17,
                    7874576);
            if (designationTime > 0) {
                --designationTime;
            } else if (GameCanvas.consumeKey(131136)) {
                designationActive = false;
                designationText = null;
                designationTitle = null;
                playerControl = true;
                enemiesRun = true;
            }
        }
    }

    private void drawDroppedItems(Graphics g) {
        Item item;
        for (int i = items.size() - 1; i >= 0; i--) {
            item = (Item) items.elementAt(i);
            if (item.dirty) {
                if (dropMarkSprite == null) {
                    dropMarkSprite = ImageManager.getSprite("/djts.sprite", "/djts.png");
                }
                dropMarkSprite.update();
                dropMarkSprite.draw(
                        item.pixelX - camera.getScrollX(),
                        item.pixelY - 20 - camera.getScrollY(),
                        item.pixelY - camera.getScrollY());
            }

            ImageManager.queueGeometry(
                    0,
                    item.pixelX - item.hitWidth / 2 - camera.getScrollX(),
                    item.pixelY - item.hitHeight / 2 - camera.getScrollY(),
                    item.hitWidth,
                    item.hitHeight / 2,
                    6,
                    6,
                    true,
                    20,
                    5263440,
                    1);
            if (item.mark < 50) {
                ++item.mark;
            }
        }
    }

    private void drawMapTitle(int x, int y) {
        if (this.mapTitleShowing && DotColumns.done) {
            boolean done = true;

            int extraWidth = 28;
            if (mapTitleWidth < 172) {
                mapTitleWidth = (short) (mapTitleWidth + extraWidth);
                done = false;
            }
            this.mapTitleWidth = (short) (GameCanvas.screenWidth + 8);

            if (mapTitleHeight < GameCanvas.fontHeight + 2) {
                mapTitleHeight = (short) (mapTitleHeight + (GameCanvas.fontHeight + 2) / 4);
                done = false;
            }

            ImageManager.queueTyped(
                    (byte) 1,
                    x - mapTitleWidth / 2,
                    y - mapTitleHeight / 2,
                    this.mapTitleWidth,
                    this.mapTitleHeight,
                    true,
                    20,
                    1084644174,
                    2000);
            ImageManager.queueTyped(
                    (byte) 1,
                    x - mapTitleWidth / 2 - 1,
                    y - mapTitleHeight / 2 - 1,
                    mapTitleWidth + 1,
                    mapTitleHeight + 1,
                    false,
                    20,
                    4194304,
                    2000);
            ImageManager.queueTyped(
                    (byte) 1,
                    x - mapTitleWidth / 2 - 2,
                    y - mapTitleHeight / 2 - 2,
                    mapTitleWidth + 3,
                    mapTitleHeight + 3,
                    false,
                    20,
                    16312424,
                    2000);
            ImageManager.queueTyped(
                    (byte) 1,
                    x - mapTitleWidth / 2 - 3,
                    y - mapTitleHeight / 2 - 3,
                    mapTitleWidth + 5,
                    mapTitleHeight + 5,
                    false,
                    20,
                    7346184,
                    2000);

            if (done) {
                ++this.mapTitleFrames;
                if (this.mapTitleFrames > 20) {
                    this.mapTitleShowing = false;
                }
                ImageManager.queueText(
                        mapTitle, x, y - GameCanvas.fontHeight / 2, 17, 16777215, 2000);
            }
        }
    }

    private void updateTargetArrow() {
        if (hintSiteActive) {
            if (ImageManager.intersects(
                    this.hintSiteX - camera.getScrollX(),
                    this.hintSiteY - camera.getScrollY(),
                    1,
                    1,
                    0,
                    0,
                    GameCanvas.screenWidth,
                    GameCanvas.screenHeight)) {
                System.out.println("目标在屏幕内...");
                this.hintSiteActive = false;
            } else {
                if (this.arrowSprite == null) {
                    this.arrowSprite =
                            ImageManager.getSprite("/arrow.sprite", "arrow");
                }

                --this.hintArrowTimer;
                if (this.hintArrowTimer <= 0) {
                    if (this.hintArrowTimer < -100) {
                        this.hintArrowTimer = 18;
                    }
                    return;
                }

                int dx = player.pixelX - this.hintSiteX;
                int dy = player.pixelY - this.hintSiteY;
                int dir;
                if (Math.abs(player.pixelX - this.hintSiteX)
                        >= Math.abs(player.pixelY - this.hintSiteY)) {
                    if (dx > 0) {
                        dir = 2;
                    } else {
                        dir = 3;
                    }
                } else if (dy > 0) {
                    dir = 0;
                } else {
                    dir = 1;
                }

                this.arrowSprite.setAction(dir);
                this.arrowSprite.update();
                short spanY = 64;
                short spanX = 70;
                switch (dir) {
                    case 0:
                        this.arrowSprite
                                .draw(GameCanvas.screenWidth / 2, spanX + 2, 2000);
                        break;

                    case 1:
                        this.arrowSprite.draw(GameCanvas.screenWidth /
                                2, GameCanvas.screenHeight -
                                2, 2000);
                        break;

                    case 2:
                        this.arrowSprite.draw(
                                spanX / 2 + 2,
                                GameCanvas.screenHeight / 2 + spanY / 2,
                                2000);
                        break;

                    case 3:
                        this.arrowSprite.draw(
                                GameCanvas.screenWidth -
                                        spanX / 2 - 2,
                                GameCanvas.screenHeight /
                                        2 + spanY / 2,
                                2000);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    private void drawNameBar(int x, int y, String name, int value, int max, int width, int color) {
        int frameHeight = 32;
        int bands = 4;
        int[] bandColors = {9977904, 9912098, 10045215, 11487488};
        for (int i = 0; i < bands; i++) {
            ImageManager.queueTyped(
                    (byte) 1,
                    x - 4 + 1,
                    y - frameHeight + i * (frameHeight / bands),
                    width + 8 - 2,
                    frameHeight / bands,
                    true,
                    20,
                    bandColors[i],
                    2000);
        }
        ImageManager.queueGeometry(0, x - 4, y - frameHeight, width + 8, frameHeight, 6, 6, false, 20, 6697728, 2000);
        ImageManager.queueGeometry(0, x - 3, y - frameHeight + 1, width + 6, frameHeight - 2, 6, 6, false, 20, 16777062, 2000);
        ImageManager.queueText(name, x + width / 2, y - frameHeight + 2, 17, 16777062, 2000);
        // 颜色分量过亮时压暗，用作血条的渐变步长
        int red = color >> 16 & 0xff;
        int green = color >> 8 & 0xff;
        int blue = color & 0xff;
        if (red >= 205) {
            red /= 7;
        }
        if (green >= 205) {
            green /= 7;
        }
        if (blue >= 205) {
            blue /= 7;
        }
        int shade = (red * 256 + green) * 256 + blue;
        int shown = Math.min(value, max);
        ImageManager.queueTyped((byte) 1, x + 1, y - 5 - 5, width - 1, 5, true, 20, 4401697, 2000);
        byte[] steps = {2, 3, 2, 1, 0};
        for (int i = 0; i < 5; i++) {
            ImageManager.queueTyped(
                    (byte) 1,
                    x + 1,
                    y - 6 - i,
                    (width - 1) * shown / max,
                    1,
                    true,
                    20,
                    color - shade * steps[i],
                    2000);
        }
        ImageManager.queueGeometry(0, x, y - 11, width, 6, 6, 6, false, 20, 6697728, 2000);
    }

    private void drawHintIcons(int x, int y) {
        if (teachKeys != null) {
            for (int i = teachKeys.size() - 1; i >= 0; i--) {
                switch (((Integer) teachKeys.elementAt(i)).intValue()) {
                    case 8200:
                        ImageManager.queueImageRegion(44, x, y - 40, 0, 0, 22, 22, 33, 0, 2000);
                        break;
                    case 16896:
                        ImageManager.queueImageRegion(44, x, y + 10, 44, 0, 22, 22, 17, 0, 2000);
                        break;
                    case 32800:
                        ImageManager.queueImageRegion(44, x - 35, y - 22, 22, 0, 22, 22, 17, 0, 2000);
                        break;
                    case 65664:
                        ImageManager.queueImageRegion(44, x + 35, y - 22, 66, 0, 22, 22, 17, 0, 2000);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public static void startFlash(int duration, int color) {
        flashActive = true;
        frameCount = 0;
        flashDuration = duration;
        flashColor = color;
    }

    private void drawFlash() {
        if (flashActive) {
            // 隔帧绘制全屏色块形成闪烁
            if (frameCount % 2 == 0) {
                ImageManager.queueTyped(
                        (byte) 1, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, true, 20, flashColor, 2000);
            }
            if (flashDuration != 0 && frameCount > flashDuration) {
                flashActive = false;
                flashDuration = 0;
            }
        }
    }

    private void drawBlackScreen(Graphics g) {
        if (blackScreenLock) {
            if (blackScreenOn) {
                if (blackScreenTime < blackScreenHeight) {
                    blackScreenTime += fadeByte;
                } else if (cartoonRequester != null) {
                    cartoonRequester.setActive(true);
                    cartoonRequester = null;
                }
            } else if (blackScreenHeight > 1) {
                blackScreenHeight -= fadeByte;
                blackScreenTime -= fadeByte;
            } else if (cartoonRequester != null) {
                cartoonRequester.setActive(true);
                cartoonRequester = null;
            }
            ImageManager.queueTyped(
                    (byte) 1, 0, 0, GameCanvas.screenWidth, blackScreenTime, true, 20, 0, 2000);
            ImageManager.queueTyped(
                    (byte) 1,
                    0,
                    GameCanvas.screenHeight - blackScreenTime,
                    GameCanvas.screenWidth,
                    blackScreenTime,
                    true,
                    20,
                    0,
                    2000);
        }
    }

    private void drawMenuButtons(Graphics g) {
        for (int i = 0; i < 4; i++) {
            ImageManager.queueImage(127, menuButtons[i][0], menuButtons[i][1], 36);
            drawSlot(i, 15 + menuButtons[i][0], menuButtons[i][1] - 4);
            ImageManager.queueShape(
                    130, menuButtons[i][0] + 27 - 11, menuButtons[i][1] - 11, i * 11, 0, 11, 11, 20);
        }
        ImageManager.queueImage(48, 2, GameCanvas.screenHeight - 2, 36);
        ImageManager.queueImage(92, GameCanvas.screenWidth - 2, GameCanvas.screenHeight - 2, 40);
    }

    private void drawEffects(Graphics g) {
        int size = effects.size();
        for (int i = 0; i < size; i++) {
            ((SkillEffect) effects.elementAt(i)).paint(g);
        }
        if (effectQueues != null) {
            for (int i = 0; i < effectQueues.length; i++) {
                if (effectQueues[i] != null) {
                    for (int j = effectQueues[i].size() - 1; j >= 0; j--) {
                        Sprite[] pair = (Sprite[]) effectQueues[i].elementAt(j);
                        int x = pair[0].getX();
                        int y = pair[0].getY();
                        pair[0].draw(x - camera.getScrollX(), y - camera.getScrollY(), 2000);
                        pair[0].setPosition(x, y);
                        if (pair[1] != null) {
                            pair[1].update();
                            pair[1].draw(x - camera.getScrollX(), y - camera.getScrollY(), 2000);
                            pair[1].setPosition(x, y);
                        }
                    }
                }
            }
        }
    }

    private void drawFloatingTexts(Graphics g, int x, int y) {
        for (int i = messages.size() - 1; i >= 0; --i) {
            int timer = messageTimers[i];
            timer--;
            messageTimers[i] = (byte) timer;
            if (messageTimers[i] <= 0) {
                String text = (String) messages.elementAt(i);
                ImageManager.queueText(
                        text,
                        x,
                        y + 1 - (GameCanvas.fontHeight + 2) * i,
                        24,
                        3551178,
                        2000);
                ImageManager.queueText(
                        text,
                        x - 1,
                        y - (GameCanvas.fontHeight + 2) * i,
                        24,
                        16777215,
                        2000);
                if (messageTimers[i] < -20) {
                    messages.removeElementAt(i);
                    byte[] oldBuffer = messageTimers;
                    messageTimers = new byte[messageTimers.length - 1];
                    System.arraycopy(oldBuffer, 0, messageTimers, 0, i);
                    System.arraycopy(oldBuffer, i + 1, messageTimers, i, messageTimers.length - i);
                }
            }
        }
    }

    private void drawMapObjects(Graphics g) {
        if (actorArray != null) {
            int count = actorArray.length;
            for (int i = 0; i < count; i++) {
                if (actorArray[i] != null && actorArray[i].visible) {
                    actorArray[i].drawAt(
                            actorArray[i].pixelX - camera.getScrollX(),
                            actorArray[i].pixelY - camera.getScrollY());
                }
            }
        }

        for (int i = cartoonList.size() - 1; i >= 0; i--) {
            Actor actor = (Actor) cartoonList.elementAt(i);
            actor.tick();
            actor.drawAt(
                    actor.pixelX - camera.getScrollX(),
                    actor.pixelY - camera.getScrollY());
        }
    }

    private void drawHud(Graphics g, int x, int y) {
        ImageManager.queueImageAligned(32, x, y, 20, 0, 2000);
        ImageManager.queueImageAligned(49, x - 1, y + 26, 20, 0, 2000);
        ImageManager.queueImageRegion(
                33,
                x + 29,
                y + 6,
                0,
                0,
                player.hp * 79 / player.maxHp,
                6,
                20,
                0,
                2000);
        ImageManager.queueImageRegion(
                87,
                x + 29,
                y + 15,
                0,
                0,
                player.mp * 77 / player.maxMp,
                6,
                20,
                0,
                2000);
        ImageManager.queueImageRegion(
                25,
                x + 29,
                y + 24,
                0,
                0,
                player.experience * 72 / player.getExpToNextLevel(),
                4,
                20,
                0,
                2000);
        GameUtil.drawNumber(
                0, "" + player.hp + "/" + player.maxHp, x + 105, y + 2, 2000);
        GameUtil.drawNumber(
                0, "" + player.mp + "/" + player.maxMp, x + 100, y + 11, 2000);
        GameUtil.drawNumber(
                8, "" + player.level, x + 21, y + 30, 4, 5, 2000);
    }

    // 战场场景释放
    public static void dispose() {
        resetLabels();
        if (camera != null) {
            camera.release();
            TileMap.cache = null;
            camera = null;
        }
    }

    // 摄像机居中
    public static void centerCamera() {
        if (BattleScene.player == null) {
            return;
        }
        int targetX = BattleScene.player.pixelX - GameCanvas.screenWidth / 2;
        int targetY = BattleScene.player.pixelY - GameCanvas.screenHeight / 2;
        targetX = Math.max(targetX, BattleScene.cameraMinX);
        targetY = Math.max(targetY, BattleScene.cameraMinY);
        targetX = Math.min(targetX, BattleScene.cameraMaxX - GameCanvas.screenWidth);
        targetY = Math.min(targetY, BattleScene.cameraMaxY - GameCanvas.screenHeight);
        camera.setScroll(targetX, targetY);
        BattleScene.cameraMode = 2;
        BattleScene.cameraTarget = BattleScene.player;
    }

    // 进入地图场景
    public static void enterLocation(String mapTitle) {
        BattleScene.mapTitle = mapTitle;
        mapTitleWidth = 0;
        mapTitleHeight = 0;
        mapTitleFrames = 0;
        mapTitleShowing = true;
        if (mapTitle.equals("村庄")) {
            inVillage = true;
            BattleScene.drawSunFlag = true;
        } else {
            inVillage = false;
        }
        if (mapTitle.equals("村口")) {
            BattleScene.drawSunFlag = true;
        }
    }

    // 保存游戏
    public static void saveGame(int slot) {
        eventRecord = new DataStream();
        DataStream.deleteRecord("record0" + slot);
        eventRecord.openRecord("record0" + slot, 6);
        writeSceneState(eventRecord);
        writeItems(eventRecord);
        try {
            eventRecord.writeString(ScriptBridge.currentScript);
            if (GameCanvas.savedFlagSet) {
                eventRecord.writeBoolean(GameCanvas.savedMapFlag);
            } else {
                eventRecord.writeBoolean(BattleScene.enemiesRun);
            }
            eventRecord.writeBoolean(continuanceActive);
            if (continuanceActive) {
                int count = continuanceRects.size();
                eventRecord.writeInt(count);
                for (int i = 0; i < count; i++) {
                    short[] rect = (short[]) continuanceRects.elementAt(i);
                    eventRecord.writeShort(rect[0]);
                    eventRecord.writeShort(rect[1]);
                    eventRecord.writeShort(rect[2]);
                    eventRecord.writeShort(rect[3]);
                }
            }
            eventRecord.writeByte(mapTone);
            eventRecord.writeString(GameCanvas.musicPath);
            eventRecord.writeBoolean(wantTimeActive);
            eventRecord.writeShort(tremorCycles);
            eventRecord.writeShort(stoneHomeX);
            eventRecord.writeShort(stoneHomeY);
            eventRecord.writeString(BattleScene.fightScriptName);
            eventRecord.writeInt(BattleScene.fightCode);
            eventRecord.writeShort(playerHpLimit);
            eventRecord.writeShort(enemyNum);
            eventRecord.writeShort(enemyIndex);
            eventRecord.writeBoolean(loaded);
            eventRecord.writeBoolean(BattleScene.flyKeyEnabled);
            eventRecord.writeByte(BattleScene.fireAttack);
            eventRecord.writeShort(BattleScene.fireX);
            eventRecord.writeShort(BattleScene.fireY);
            eventRecord.writeShort(BattleScene.fireWidth);
            eventRecord.writeShort(BattleScene.fireHeight);
            eventRecord.writeBoolean(BattleScene.glideAllowed);
        } catch (IOException e) {
            e.printStackTrace();
        }
        slotSummaries[slot] =
                "等级 "
                        + player.level
                        + "/n"
                        + BattleScene.mapTitle;
        eventRecord.close();
        BattleScene.saveToStore();
    }

    // 删除存档
    public static void deleteSave(int slot) {
        eventRecord = new DataStream();
        DataStream.deleteRecord("record0" + slot);
        slotSummaries[slot] = "";
        BattleScene.saveToStore();
        eventRecord.close();
    }

    // 加载游戏
    public boolean loadGame(int slot) {
        eventRecord = new DataStream();
        if (eventRecord.openRecord("record0" + slot, 1)) {
            loaded = false;
            DataStream.deleteRecord("event");
            GameCanvas.clearElements();
            GameScene.canArchive = true;
            loadMode = 2;
            BattleScene.exitRequested = false;
            setPhase(0);
            GameCanvas.bringToFront(this);
            return true;
        }
        GameCanvas.showMessage("没有存档");
        return false;
    }

    private static void writeItems(DataStream os) {
		try {
		
			for (int i = 0; i < Item.equipped.length; i++)
				if (Item.equipped[i] == null)
					os.writeByte(0);
				else {
					os.writeByte(1);

					os.writeByte(Item.equipped[i].category);
					os.writeShort(Item.equipped[i].id);
					os.writeByte(Item.equipped[i].refined);

					os.writeByte(Item.equipped[i].level);
					if (Item.equipped[i].category == 0) {
						for (int j = 0; j < Item.equipped[i].stats.length; j++)
							os.writeShort(Item.equipped[i].stats[j]);
						for (int j = 0; j < Item.equipped[i].learnedSkills.length; j++)
							os.writeByte(Item.equipped[i].learnedSkills[j]);
						os.writeShort(Item.equipped[i].exp[0]);
					} else if (Item.equipped[i].category == 1)
						os.writeShort(Item.equipped[i].armor);
				}

			os.writeByte(Item.capacityStep);
			int len = Item.bag.length;
			os.writeShort(len);
			for (int i = 0; i < len; i++) {
				if (Item.bag[i] == null)
					os.writeByte(0);
				else {
					os.writeByte(1);

					os.writeByte(Item.bag[i].category);
					os.writeShort(Item.bag[i].id);

					if (Item.bag[i].category == 4)
						os.writeInt(Item.bag[i].amount);
					else
						os.writeInt(Item.bag[i].refined);

					 os.writeByte(Item.bag[i].level);
					if (Item.bag[i].category == 0) {
						for (int j = 0; j < Item.bag[i].stats.length; j++)
							os.writeShort(Item.bag[i].stats[j]);
						for (int j = 0; j < Item.bag[i].learnedSkills.length; j++)
							os.writeByte(Item.bag[i].learnedSkills[j]);
						os.writeShort(Item.bag[i].exp[0]);
					} else if (Item.bag[i].category == 1)
						os.writeShort(Item.bag[i].armor);
					os.writeByte(Item.bag[i].count);
				}
			}
			//写入金币总数
			os. writeInt(Item.goldTotal);

			os. writeInt(Item.partialGold); // 散金额
		} catch (Exception e) {
		}	
	}

	private void readItems(DataStream is) {
		try {

			Item.equipped = new Item[2];
			for (int i = 0; i < Item.equipped.length; i++)
				if (is.readByte() == 1) {
					//type，id，refine
					Item.equipped[i] = Item.create(is.readByte(),
							is.readShort(), is.readByte());

					Item.equipped[i].level = is.readByte();
					if (Item.equipped[i].category == 0) {
						for (int j = 0; j < Item.equipped[i].stats.length; j++)
							Item.equipped[i].stats[j] = is.readShort();
						for (int j = 0; j < Item.equipped[i].learnedSkills.length; j++)
							Item.equipped[i].learnedSkills[j] = is.readByte();
						Item.equipped[i].exp[0] = is.readShort();
					} else if (Item.equipped[i].category == 1)
						Item.equipped[i].armor = is.readShort();
				}

			Item.capacityStep = is.readByte();
			Item.capacity += Item.capacityStep;
			Item.bag = new Item[Item.capacity];
			short length = is.readShort();
			for (int i = 0; i < length; i++) {
				if (is.readByte() == 1) {
					Item.bag[i] = Item.create(is.readByte(),
							is.readShort(), is.readInt());

					Item.bag[i].level = is.readByte();

					if (Item.bag[i].category == 0) {
						for (int j = 0; j < Item.bag[i].stats.length; j++)
							Item.bag[i].stats[j] = is.readShort();
						for (int j = 0; j < Item.bag[i].learnedSkills.length; j++)
							Item.bag[i].learnedSkills[j] = is.readByte();
						Item.bag[i].exp[0] = is.readShort();
					} else if (Item.bag[i].category == 1)
						Item.bag[i].armor = is.readShort();
					Item.bag[i].count = is.readByte();
				}
			}
			 //读取金币部分
			 Item.goldTotal = is.readInt();

			 Item.partialGold = is.readInt(); //散金额
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private static void writeSceneState(DataStream os) {
		try {
			
			os.writeBoolean(canExit);
			os.writeString(saveName);
			os.writeString(mapTitle);
			os.writeShort(cameraMinX);		// 坐标
			os.writeShort(cameraMinY);
			os.writeShort(cameraMaxX);
			os.writeShort(cameraMaxY);
			
			os.writeShort(player.pixelX); // 保存轴坐标
			os.writeShort(player.pixelY);
			os.writeByte(player.facing);
			
			os.writeBoolean(player.inFlight);//飞行中
			writeHeroState(os);		 
			writeLabels(os);
			writeAll(os);
			os.writeBoolean(tempFlyAllowed);
			os.writeBoolean(enemiesShown);
			os.writeBoolean(canAttack);
			os.writeBoolean(GameScene.canArchive);
			for (int i = 0; i < slotKinds.length; i++) {
				os.writeByte(slotKinds[i]); // 操作控制键
				os.writeByte(slotIndices[i]);
			}
			os.writeBoolean(boxesReady);
			os.writeBoolean(debugMode);
			os.writeBoolean(editMode);
			os.writeBoolean(defeatPending);
			os.writeInt(killCount);
			os.writeBoolean(inBackTown);
			if (inBackTown) { // 回城
				os.writeString(backMap);
				os.writeString(backMapKsox);
				os.writeShort(backPlayerX);
				os.writeShort(backPlayerY);
				os.writeByte(backPlayerDir);
			}
			} catch (Exception e) {
				e.printStackTrace();
			}
		
	}
	
	private static  void writeHeroState(DataStream os){
		
		try {
			os.writeString(player.name);		
			os.writeShort(player.level);
			os.writeInt(player.experience);
			os.writeShort(player.hp);
			os.writeShort(player.maxHp);
			os.writeShort(player.mp);
			os.writeShort(player.maxMp);
			
			os.writeShort(player.attack);
			os.writeShort(player.bonusDamage);
			os.writeShort(player.bonusArmor);
			
			os.writeShort(player.hitChance);
			os.writeShort(player.critChance);
			os.writeShort(player.dodge);
			os.writeShort(player.statPoints);
			os.writeShort(player.spirit);
			os.writeShort(player.force);
			os.writeShort(player.celerity);
			os.writeShort(player.stamina);
			for (int i = 0; i < player.skillSlots.length; i++)
				os.writeByte(player.skillSlots[i]);
			os.writeString(player.bodySprite.pngName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}
	
	private void readHeroState(DataStream is) {
		try {
			
			player.name = is.readString();
			player.level = is.readShort();
			player.experience = is.readInt();
			player.hp = is.readShort();
			player.maxHp = is.readShort();
			player.mp = is.readShort();
			player.maxMp = is.readShort();
			
			player.attack = is.readShort();
			player.bonusDamage = is.readShort();
			player.bonusArmor = is.readShort();
			
			player.hitChance = is.readShort();
			player.critChance = is.readShort();
			player.dodge = is.readShort();
			player.statPoints = is.readShort(); 	
			player.spirit = is.readShort(); 
			player.force = is.readShort(); 
			player.celerity = is.readShort(); 
			player.stamina = is.readShort(); // 体力
			for (int i = 0; i < player.skillSlots.length; i++)
				player.setSkillSlot(i, is.readByte());
			String spriteName = is.readString();
			if (ImageManager.indexOfResource(spriteName) != player.bodySprite.resourceIndex) // 图片替换
				{
				ImageManager.resetImageSlot(player.bodySprite.resourceIndex);
				ImageManager.resetImageSlot(player.effectSprite.resourceIndex);
				ImageManager.unmarkImageUsed(player.bodySprite.resourceIndex);
				ImageManager.unmarkImageUsed(player.effectSprite.resourceIndex);
				player.setBodySprite(ImageManager.getSpriteFlagged("/sword.sprite", 
						spriteName, GameUtil.spriteFlag));				
				if (spriteName.equals("sword")) // 武斗者切换图
					player.effectSprite.resourceIndex = 20;
				else
					player.effectSprite.resourceIndex = (short) (20 + (spriteName.charAt(spriteName
							.length() - 1) - '0'));
				if (GameUtil.spriteFlag)
					ImageManager.splitImage(player.effectSprite.resourceIndex, player.effectSprite.frameSize);
				else
					ImageManager.markImageUsed(player.effectSprite.resourceIndex);
				player.setAction(4);
				player.setAction(player.sprite.getAction());

			}
	
		} catch (Exception e) {

		}
	}

	private static void writeAll(DataStream os) {
		writeNpcs(os);
		writeEnemies(os);
		writeBoxes(os);
		writeTriggers(os);
		writeDecorations(os);
	}

	private static void writeDecorations(DataStream os) {
		try {

			int size = cartoonList.size();
			os.writeShort(size);
			for (int i = 0; i < size; i++) {
				Actor  actor = (Actor) cartoonList.elementAt(i);
				os.writeShort(actor.pixelX );
				os.writeShort(actor.pixelY );
				os.writeByte(actor.id);
			}
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	private static void writeEnemies(DataStream os) {
		try {
			int size = monsters.size();
			os.writeShort(size);
			for (int i = 0; i < size; i++) {
				Enemy actor = (Enemy) monsters
						.elementAt(i);
				os.writeBoolean(actor.mirrored);
				if (!actor.mirrored) {
					os.writeShort(actor.id);
					os.writeByte(actor.tag);
					os.writeByte(actor.facing);//最后行为
					os.writeShort(actor.homeX);
					os.writeShort(actor.homeY);
					os.writeByte(actor.sprite.getAction());
					os.writeByte(actor.deathFrame); // 消失帧
					os.writeByte(actor.ambushFrame); // 入场帧
					os.writeByte(actor.stunFrame);
					os.writeByte(actor.missionItemDrop);
					os.writeByte(actor.revivals);
				}
			}

		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	public static void writeTriggers(DataStream os) {
		try {
           os.writeString(touchScriptPath);
		   
		   int size=triggers.size();
		   os.writeShort(size/4);
		   for (int i = 0; i < size; i+=4) {
			   os.writeString((String) triggers.elementAt(i));
			   os.writeShort(((Integer) triggers.elementAt(i+1)).intValue());
			   os.writeShort (((Integer) triggers.elementAt(i+2)).intValue());
			   os.writeString((String) triggers.elementAt(i+3));
		   }
		} catch (Exception e) {
			e.printStackTrace();
		}
	 
	}

	private  static void writeNpcs(DataStream os) {
		try {
			

			int size = npcList.size();
			os.writeShort(size);
			for (int i = 0; i < size; i++) {
				RoutedActor  npc = (RoutedActor) npcList.elementAt(i);
				os.writeShort(npc.id);
				os.writeString(npc.resourceName);
				os.writeString(npc.sprite.sheetName);
				os.writeString(npc.sprite.pngName);	
				os.writeByte(npc.sprite.getAction());
				os.writeByte(npc.facing);
				if(npc.patrolling==true){   //有路线
					os.writeShort(npc.homeX);
				    os.writeShort(npc.homeY );		    
				}
				else {
					 os.writeShort(npc.pixelX );
					 os.writeShort(npc.pixelY);
				}		
				os.writeByte(npc.waitAction);//移动方向
				os.writeByte( npc.waitLimit);//等待时间
				os.writeByte( npc.speedX);//横向速度
				os.writeByte( npc.speedY); //纵向速度
				os.writeBoolean(npc.patrolling); //是否路线
				if(npc.patrolling ){
					// 存命令表的length
					int tableSize = npc.patrolPauses.length;
					os.writeByte(tableSize);
					for (int j = 0; j < tableSize; ++j) {
						os.writeString((String) npc.patrolRoutes.elementAt(j*2));
						os.writeByte(npc.patrolPauses[j]);

						byte[] cmdData = (byte[]) npc.patrolRoutes.elementAt(j*2+1);
						int cmdDataLength = cmdData.length;
						os.writeByte(cmdDataLength);
						for (int k = 0; k < cmdDataLength; k++) {
							os.writeByte(cmdData[k]);
						}
					}
					
				}
				os.writeBoolean(npc.visible);//是否隐藏				
				os.writeShort(npc.drawDepth);				
				
			}		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void writeBoxes(DataStream os) {
		try {
			int size = actors.size();
			os.writeShort(size);
			for (int i = 0; i < size; i++) {
				BossBox  mob = (BossBox) actors.elementAt(i);
				os.writeBoolean (mob.mirrored);
				if(mob.mirrored==false ){
					os.writeShort(mob.id);//id
					os.writeByte(mob.state);
					os.writeString(mob.scriptName );//名称					
					os.writeShort(mob.pixelX);
					os.writeShort(mob.pixelY);
					os.writeShort(mob.targetX);
					os.writeShort(mob.targetY);
					os.writeString(mob.sprite.sheetName);
					os.writeString(mob.sprite.pngName );
					os.writeByte(mob.getCurrentAction());   //doaction 
					os.writeShort(mob.drawDepth);				
				} 	
			}		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void readAll(DataStream stream) {
		readNpcs(stream);
		readEnemies(stream);
		readBoxes(stream);
		readTriggers(stream); // 读取记录触发标志
		readDecorations(stream);
	}

	// Replays the entries held in eventRecord; the stream argument is not read
	private void readDecorations(DataStream stream) {
		try {
			short count;
			int type;
			short x;
			short y;
			count = eventRecord.readShort();
			for (int i = 0; i < count; i++) {
				x = eventRecord.readShort();
				y = eventRecord.readShort();
				type = eventRecord.readByte();
				addDecorEntity(type, y, x);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void readEnemies(DataStream is) {
		try {
			short  count = is.readShort(); // 获取actor个数
			for (int i = 0; i < count; i++) {
				if (is.readBoolean() == false) {
					Enemy actor = new Enemy (this);
					actor.mirrored = false;
                    actor.loadEnemy(is.readShort());					
					actor.tag = is.readByte();
				    actor.facing=is.readByte();
					actor.homeX = is.readShort();
					actor.homeY = is.readShort();
					
					actor.setPosition(actor.homeX, actor.homeY);
					byte sequence = is.readByte();
					if (  actor.kind != 1 && actor.kind != 2 )
						actor.setAction(sequence);
					else
						actor.returnToIdle(true);
					//设置出现行为
					actor.setMachineryFrames(is.readByte(), is.readByte(), is.readByte());					
					actor.setMissionItemDrop(is.readByte() );
					actor.revivals= is.readByte();
					addMonster(actor);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	private void readTriggers(DataStream is) {
		try {
			touchScriptPath = is.readString();
			short count = is.readShort();
			for (int i = 0; i < count; i++) {
				addTrigger(is.readString(), is.readShort(),is.readShort(), is.readString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void readNpcs(DataStream is) {
		try {
			short count = is.readShort(); // 配置npc数量
			int k; 
			for (int i = 0; i < count; i++) {
				RoutedActor npc = new RoutedActor (this);// npc
				npc.id = is.readShort(); // id 
				npc.resourceName = is.readString();//字符
				npc.sprite =ImageManager.getSprite (is.readString(), is.readString());
				npc.sprite.setAction(is.readByte()) ; // 动画帧
				npc.facing = is.readByte();
				npc.hitWidth = 20;
				npc.hitHeight = 10;
				short x=is.readShort();
				short y=is.readShort();
				npc.homeX = x;
				npc.homeY = y;
				npc.setPosition(x, y);
				npc.waitAction = is.readByte();
				npc.waitLimit = is.readByte();
				npc.speedX = is.readByte();
				npc.speedY = is.readByte();

				if (is.readBoolean() == true) {
					npc.returnToIdle(true);
					byte routeCount = is.readByte();
					for (int j = 0; j < routeCount; j++) {
						// 存命令表.加数据,存命令表长度
						String cmd = is.readString(); // 加命令集
						byte delay = is.readByte(); // 加等待延时
						byte[] cmdData = new byte[is.readByte()]; // 加cmd命令数组
						for (k = 0; k < cmdData.length; ++k) {
							cmdData[k] = is.readByte();
						}
					   // 加入命令集
						npc.addRouteEntry(cmd, delay, cmdData);
					}
				}
				npc.visible =is.readBoolean ();          //是否隐藏
				npc.drawDepth =is.readShort()  ;  //剧情编号
				if (npc.drawDepth != -1) 
					npc.hasDrawDepth = true;//剧情标志
				addRoutedNpc(npc);
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void readBoxes(DataStream is) {
		try {
			short count = is.readShort(); // 怪等配置个数
			for (int i = 0; i < count; i++) {
				if  ( (is.readBoolean())==false ){
					BossBox mob = new BossBox (this,is.readShort());
					mob.mirrored=false;                       //未被移除
					mob.state=is.readByte();            //方向                        
					mob.scriptName=is.readString();               //名字
					 mob.setPosition( is.readShort(),is.readShort());
					mob.targetX=is.readShort();
					mob.targetY =is.readShort();
					
					mob.sprite =ImageManager.getSprite  (is.readString(),is.readString());

					mob.setAction (is.readByte());
					short[] hitbox = mob.sprite.getCollisionBox();
					mob.hitWidth = hitbox[2];
					mob.hitHeight = hitbox[3];
					mob.drawDepth=is.readShort();         //状态标志
				    if (mob.drawDepth!= -1)  
				    	mob.hasDrawDepth=true;//剧情标志
				    addBox(mob);					
				}		
			}
		} catch (Exception e) {
			
			e.printStackTrace();
		}
	}
	
	private static void writeLabels(DataStream os) {
		try {
			int len = storyLabels.length;
			os.writeShort(len);
			for (int i = 0; i < len; i++) {
				os.writeShort(storyLabels[i]);
			}
			len = boxLabels.length; // boxLabels的长度为100
			os.writeShort(len);
			for (int i = 0; i < len; i++) {
				os.writeByte(boxLabels[i]);
			}
			int size = missions.size();
			os.writeByte(size);
			for (int i = 0; i < size; i++) {
				Mission mission = (Mission) missions.elementAt(i);
				os.writeByte(mission.id);
				os.writeString(mission.title );
				os.writeString(mission.description);
				os.writeString(mission.target);
				os.writeByte(mission.ruleCount);
				os.writeByte(mission.itemCount);
				os.writeByte(mission.state);
				os.writeString(mission.script);
				os.writeByte(mission.npcId);
				os.writeString(mission.note);
				if (mission.ruleCount > 0) {
					for (int j = 0; j < mission.ruleCount; ++j) {
						os.writeByte(mission.ruleKeys[j].length);
						for (int k = 0; k < mission.ruleKeys[j].length; ++k) {
							os.writeByte(mission.ruleKeys[j][k]);
						}
						os.writeByte(mission.ruleProgress[j]);
						os.writeByte(mission.ruleTargets[j]);
					}
				}
				if (mission.itemCount > 0) {
					for (int j = 0; j < mission.itemCount; ++j) {
						os.writeByte(mission.itemIds[j]);
						os.writeByte(mission.itemProgress[j]);
						os.writeByte(mission.itemTargets[j]);
					}
				}
			}
			size = onlyMissionIds.size();
			os.writeByte(size);
			for (int i = 0; i < size; i++) {
				os.writeByte(((Integer) onlyMissionIds.elementAt(i))
						.intValue());

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void initHero() {
		Enemy hero = new Enemy(this);
		hero.hitHeight =  10;
		hero.hitWidth = 20;
		hero.sprite = ImageManager.getSprite("/actor1.sprite", "/actor1.png");
		
		hero.setBodySprite( ImageManager.getSpriteFlagged("/sword.sprite", "sword2_0",  GameUtil.spriteFlag));
		hero.setEffectSprite( ImageManager.getSpriteFlagged("/effect.sprite", "effect",  GameUtil.spriteFlag));				

		hero.loadHeroStats();
		setPlayer(hero);
	}

	// Places a particle at a random spot above the view with a random fall speed.
	private static void resetParticle(int index) {
		dropPositions[index][0] = (short) (Math.abs(random.nextInt()) % (spawnRange * 3) - spawnRange);
		dropPositions[index][1] = (short) (-Math.abs(random.nextInt()) % fallHeight);
		dropSpeeds[index] = (byte) (Math.abs(random.nextInt()) % 10 + minDropSpeed);
		dropFallen[index] = 0;
	}

	public static void saveToStore() {
	      DataStream store = new DataStream();
	      DataStream.deleteRecord("rms0");
	      store.openRecord("rms0", 6);

		try {
			int count = saveLabels.length;

			int i;
			for(i = 0; i < count; ++i) {
				store.writeShort(saveLabels[i]);
			}

			for(i = 0; i < slotSummaries.length; ++i) {
				store.writeString(slotSummaries[i]);
			}

			store.writeShort(Item.capacity - Item.capacityStep);
			store.writeInt(Item.stackLimit);
			store.writeByte(Item.moneyMultiple);
			store.writeByte(Item.expMultiple);
			store.writeByte(Item.dropMultiple);
			store.writeBoolean(Item.equipMax);
			store.writeBoolean(Item.autoPotion);
			store.writeBoolean(canFly);
			store.close();
		} catch (Exception e) {
			;
		}

	}

	public static void loadFromStore() {
		DataStream store = new DataStream();
		if (store.openRecord("rms0", 1)) {
			try {
				int count = saveLabels.length;
				saveLabels = new short[count];

				int i;
				for(i = 0; i < count; ++i) {
					saveLabels[i] = store.readShort();
				}

				for(i = 0; i < slotSummaries.length; ++i) {
					slotSummaries[i] = store.readString();
				}

				Item.capacity = store.readShort();
				Item.stackLimit = store.readInt();
				Item.moneyMultiple = store.readByte();
				Item.expMultiple = store.readByte();
				Item.dropMultiple = store.readByte();
				Item.equipMax = store.readBoolean();
				Item.autoPotion = store.readBoolean();
				canFly = store.readBoolean();
				store.close();
			} catch (Exception e) {
				;
			}

		}
	}
	private static void readLabels(DataStream is) {
		try {
			short len = is.readShort();
			storyLabels = new short[len];

			int i;
			for(i = 0; i < len; ++i) {
				storyLabels[i] = is.readShort();
			}

			len = is.readShort();
			boxLabels = new byte[len];

			for(i = 0; i < len; ++i) {
				boxLabels[i] = is.readByte();
			}

			missions.removeAllElements();
			byte count = is.readByte();

			int index;
			for(index = 0; index < count; ++index) {
				Mission mission = new Mission();
				mission.id = is.readByte();
				mission.title = is.readString();
				mission.description = is.readString();
				mission.target = is.readString();
				mission.ruleCount = is.readByte();
				mission.itemCount = is.readByte();
				mission.state = is.readByte();
				mission.script = is.readString();
				mission.npcId = is.readByte();
				mission.note = is.readString();
				int j;
				if (mission.ruleCount > 0) {
					mission.ruleKeys = new byte[mission.ruleCount][];
					mission.ruleProgress = new byte[mission.ruleCount];
					mission.ruleTargets = new byte[mission.ruleCount];

					for(j = 0; j < mission.ruleCount; ++j) {
						mission.ruleKeys[j] = new byte[is.readByte()];

						for(int k = 0; k < mission.ruleKeys[j].length; ++k) {
							mission.ruleKeys[j][k] = is.readByte();
						}

						mission.ruleProgress[j] = is.readByte();
						mission.ruleTargets[j] = is.readByte();
					}
				}

				if (mission.itemCount > 0) {
					mission.itemIds = new byte[mission.itemCount];
					mission.itemProgress = new byte[mission.itemCount];
					mission.itemTargets = new byte[mission.itemCount];

					for(j = 0; j < mission.itemCount; ++j) {
						mission.itemIds[j] = is.readByte();
						mission.itemProgress[j] = is.readByte();
						mission.itemTargets[j] = is.readByte();
					}
				}

				missions.addElement(mission);
			}

			onlyMissionIds.removeAllElements();
			count = is.readByte();

			for(index = 0; index < count; ++index) {
				onlyMissionIds.addElement(new Integer(is.readByte()));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static void resetLabels() {
		boxLabels = new byte[100];
		storyLabels = new short[100];
	}

	public static int getLabel(int index) {
		if (index >= storyLabels.length) {
			GameCanvas.showMessage(new StringBuffer().append("getLabel wrong:").append(index).append(" >=").append(storyLabels.length).toString());
			return -1;
		} else {
			return storyLabels[index];
		}
	}

	public static void setLabel(int index, int value) {
		if (index >= storyLabels.length) {
			GameCanvas.showMessage(new StringBuffer().append("setLabel wrong:").append(index).append(" >=").append(storyLabels.length).toString());
		} else {
			storyLabels[index] = (short)value;
		}

	}

	public static int getSaveLabel(int index) {
		if (index >= saveLabels.length) {
			GameCanvas.showMessage(new StringBuffer().append("getSaveLabel wrong:").append(index).append(" >=").append(saveLabels.length).toString());
			return -1;
		} else {
			return saveLabels[index];
		}
	}

	public static void setSaveLabel(int index, int value) {
		if (index >= saveLabels.length) {
			GameCanvas.showMessage(new StringBuffer().append("setSaveLabel wrong:").append(index).append(" >=").append(saveLabels.length).toString());
		} else {
			saveLabels[index] = (short)value;
		}

	}

	public static int getBoxLabel(int index) {
		if (index >= boxLabels.length) {
			GameCanvas.showMessage(new StringBuffer().append("getBoxLabel wrong:").append(index).append(" >=").append(boxLabels.length).toString());
			return 0;
		} else {
			return boxLabels[index];
		}
	}

	public static void setBoxLabel(int index, int value) {
		if (index >= boxLabels.length) {
			GameCanvas.showMessage(new StringBuffer().append("openBox wrong:").append(index).append(" >=").append(boxLabels.length).toString());
		} else {
			boxLabels[index] = (byte)value;
		}

	}

	// Label commands: arguments are popped in reverse order, results are pushed back.
	private boolean handleLabelCommand(Script script, String command) {
		int arg;
		if (command.equals("getBoxLabel")) {
			script.pushInt(getBoxLabel(script.readInt()));
		} else if (command.equals("getLabel")) {
			arg = script.readInt();
			script.pushInt(getLabel(arg));
			System.out.println(new StringBuffer().append("-----getLabel------  ").append(arg).append(" ").append(getLabel(arg)).toString());
		} else if (command.equals("setLabel")) {
			int value = script.readInt();
			arg = script.readInt();
			setLabel(arg, value);
			System.out.println(new StringBuffer().append("-----setLabel------  ").append(arg).append(" ").append(value).toString());
		} else if (command.equals("getSaveLabel")) {
			script.pushInt(getSaveLabel(script.readInt()));
		} else if (command.equals("setSaveLabel")) {
			arg = script.readInt();
			setSaveLabel(script.readInt(), arg);
			saveToStore();
		} else {
			if (!command.equals("setBoxLabel")) {
				return false;
			}

			arg = script.readInt();
			setBoxLabel(script.readInt(), arg);
		}

		return true;
	}

	public static void initParticles() {
		dropPositions = new short[150][2];
		dropSpeeds = new byte[150];
		dropFallen = new short[150];

		for(int i = 0; i < 150; ++i) {
			resetParticle(i);
		}

	}

	// Falling particles move with their speed; once past the fall height they turn into
	// a short splash (negative counter) in world coordinates, then respawn.
	public static void moveParticles() {
		for(int i = 0; i < 150; ++i) {
			if (dropFallen[i] >= 0) {
				dropPositions[i][1] += dropSpeeds[i];
				if (moveDir != 0) {
					dropPositions[i][0] += moveDir * dropSpeeds[i] / 2;
				}

				dropFallen[i] += dropSpeeds[i];
				if (dropFallen[i] > fallHeight) {
					dropFallen[i] = -1;
					dropPositions[i][1] += camera.getScrollY();
					dropPositions[i][0] += camera.getScrollX();
				}
			} else if (--dropFallen[i] < -2) {
				resetParticle(i);
			}
		}

	}
	public static void moveSnow() {
		if (flakeX == null) {
			flakeX = new short[gridSize * gridSize];
			flakeY = new short[gridSize * gridSize];
			flakeKinds = new byte[gridSize * gridSize];
			int cellWidth = GameCanvas.screenWidth / gridSize;
			int cellHeight = GameCanvas.screenHeight / gridSize;

			int i;
			for(i = 0; i < flakeX.length; ++i) {
				flakeX[i] = (short)(i % gridSize * cellWidth);
				flakeY[i] = (short)(i / gridSize * cellHeight);
				if (i % 5 == 0) {
					flakeKinds[i] = (byte)GameUtil.random(3);
				} else {
					flakeKinds[i] = (byte)GameUtil.random(2);
				}
			}
		}

		for(int i = 0; i < flakeX.length; ++i) {
			flakeX[i] += 2 + GameUtil.random(3);
			flakeY[i] += 3 + flakeKinds[i] * 2;
			ImageManager.queueImage(103 + flakeKinds[i], flakeX[i], flakeY[i], 0);
			if (flakeX[i] > GameCanvas.screenWidth) {
				flakeX[i] -= GameCanvas.screenWidth + 20;
			}

			if (flakeY[i] > GameCanvas.screenHeight) {
				flakeY[i] -= GameCanvas.screenHeight + 20;
			}
		}

	}

	public static void resetSnow() {
		flakeX = null;
		flakeY = null;
		flakeKinds = null;
		drawSnowFlag = false;
	}

	public static void paintParticles(Graphics g) {
		if (dropPositions == null) {
			initParticles();
		}

		for(int i = 0; i < 150; ++i) {
			if (dropFallen[i] >= 0) {
				if (!isRectOffScreen(dropPositions[i][0] + camera.getScrollX(), dropPositions[i][1] + camera.getScrollY(), 10, 10)) {
					for(int j = 0; j < 3; ++j) {
						g.setColor(13421772 - 2236962 * j);
						g.drawLine(dropPositions[i][0] + j * moveDir, dropPositions[i][1] + 2 * j, dropPositions[i][0] + (j + 1) * moveDir, dropPositions[i][1] + 2 * (j + 1));
					}
				}
			} else if (!isRectOffScreen(dropPositions[i][0], dropPositions[i][1], 10, 10)) {
				byte radius = (byte)dropFallen[i];
				g.setColor(8947848);
				g.drawArc(dropPositions[i][0] + radius - camera.getScrollX(), dropPositions[i][1] + 5 + radius - camera.getScrollY(), -radius * 2, -radius, 0, 360);
			}
		}

		moveParticles();
	}
}
