package unnamed;
import java.util.Vector;

// Scene that owns the map camera, the actor lists, quests (alerts) and wave battles.
public class BattleScene extends Scene implements RegionCheck, ScriptListener {

    public static TileMap camera;
    public static byte cameraSpeed = 10;
    private static byte cameraMode;
    private static Actor cameraTarget;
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
    public static boolean battleActive;
    public static boolean eventFlag;
    private static Vector triggers = new Vector();
    private static byte eventStep;
    static String touchScriptPath = "/npc/touch.s";
    static short touchDelay;
    public static boolean battleMode;
    public static boolean musicOn = true;
    public static boolean soundOn = true;
    public static Vector messages = new Vector();
    public static byte[] buffer = new byte[0];
    public static SkillEffect activeSkill;
    public static Actor pendingActor;
    public static RoutedActor activeFormation;
    static boolean cinematicActive;
    public static boolean inputEnabled = true;
    public static boolean dirty;
    public static boolean paused = false;
    public static boolean mapChanged;
    public static boolean continuanceActive;
    public static Vector continuanceRects;
    boolean pauseRequested;
    private static boolean isInitialized = true;
    public static Vector alerts = new Vector();
    static Vector flags = new Vector();
    public static int frameCount = 0;
    private static byte menuState = 0;
    public static byte shakeStrength;
    public static short shakeTicks;
    public static short mouseY;
    public static short scrollX;
    public static short money;
    public static byte dayPhase;
    public static int frameCount2 = 0;
    public static boolean autoSave = true;
    public static short enemyNum = -1;
    public static short lastY = -1;
    public static Enemy focusActor;
    public static short cameraX2;
    public static short cameraY2;
    public static boolean busy;
    public static boolean showMap = true;
    private static short[] repetitionTiles;     // spawn tile pairs {x, y} for the waves
    private static Vector repetitionIds;        // one int[] {enemyType, count, ...} per wave
    private static byte bonusLevel;             // number of waves
    private static byte battleState;            // index of the next wave
    public static boolean isCombat;
    private static Script repetitionArgs;
    private static boolean battleWon;
    private static byte fightCode = -1;
    static Vector[] effectQueues = null;
    public static byte difficulty2 = 0;
    public static Animation effectSprite;
    public static short[][] slotOffsets = new short[4][2];
    public static boolean menuOpen;
    public byte loadState;
    private byte menuIndex;
    static Item[] effectsPool = new Item[4];
    static Enemy activeMonster;
    Animation[] hitAnimations;
    public static boolean isFirstLoad;
    public static boolean drawHud = true;
    public static boolean sceneLocked;
    public static String saveName;
    public static boolean jumpRequested;
    public static byte attackCombo;

    private int getRepetitionCount() {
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
            cameraY2 = 0;
            busy = false;
            cameraX2 = 0;
            return;
        }
        cameraY2 = (short) ticks;
        busy = true;
        cameraX2 = 0;
    }

    private void addRoutedActor(int id, int x, int y, String imgPath, String actionPath,
                                    String plistPath, int spriteIndex) {
        RoutedActor cx = new RoutedActor(this);
        cx.actorId = (short) id;
        cx.originX = (short) x;
        cx.originY = (short) y;
        cx.setPosition(cx.originX, cx.originY);
        cx.setResourceName(imgPath);
        cx.control = ImageManager.getSpriteFlagged(actionPath, plistPath, GameUtil.spriteFlag);
        cx.direction = (byte) (spriteIndex % 4);
        if (spriteIndex < 4)
            cx.returnToIdle(true);
        else
            cx.control.setAction(spriteIndex);
        cx.hitboxW = 20;
        cx.hitboxH = 10;
        addSelectedItem(cx);
    }

    private void runCycleTremor(int times, int width, int height) {
        scrollX = 0;
        setTimers(1, 2, times);
        money = (short) width;
        mouseY = money;
        dayPhase = (byte) height;
    }

    private void addMonsterActor(int entity, int id0, String actionPath, String plistPath,
                                  String imgPath, int x, int y, int spriteIndex, int notLandedY) {
        BossBox o = new BossBox(this, id0);
        o.boxKind = (byte) entity;
        o.setPosition(x, y);
        o.spriteName = imgPath;
        o.control = ImageManager.getSpriteFlagged(actionPath, plistPath, GameUtil.spriteFlag);
        o.setFrame(spriteIndex);
        short[] bounds = o.control.getFrameBounds();
        o.hitboxW = bounds[2];
        o.hitboxH = bounds[3];
        if (notLandedY != y) {
            o.controlled = true;
            o.targetY = (short) notLandedY;
        }
        switch (entity) {
        case 6:
            o.actorId = 1000;
            o.bossIndex = (byte) id0;
            break;
        case 0:
            // frame depends on the box's label; no label means no box
            switch (getBoxLabel(id0)) {
            case 0:
                o.setFrame(0);
                addSelectedItem(o);
                break;
            case 1:
                o.setFrame(1);
                addSelectedItem(o);
                break;
            default:
                return;
            }
            break;
        default:
            break;
        }
        addSelectedItem(o);
    }

    private void addNpcActor(int npcActionType, int entryDirection, int tileX, int tileY,
                                  int variantIndex, boolean isRouted) {
        Enemy e = new Enemy(this);
        e.loadEnemy(npcActionType);
        e.pendingAction = (byte) entryDirection;
        e.originX = (short) (tileX * 16 + 8);
        e.originY = (short) ((tileY + 1) * 16);
        e.setPosition(e.originX, e.originY);
        e.direction = (byte) (variantIndex % 4);
        if (isRouted) {
            e.prevAction = 6;
            e.grabTarget(ImageManager.getSprite("/cxdh.sprite", "/cxdh.png"));
        } else if (variantIndex < 4) {
            e.returnToIdle(true);
        } else {
            e.control.setAction(variantIndex);
        }
        addSelectedItem(e);
    }

    private Enemy findActorByAction(int action) {
        for (int i = monsters.size() - 1; i >= 0; i--) {
            Enemy e = (Enemy) monsters.elementAt(i);
            if (e.pendingAction == action)
                return e;
        }
        return null;
    }

    public static void addTask(int alertId, String openScript, String closeScript) {
        Alert existing = findTask(alertId);
        if (existing == null) {
            Alert a = new Alert();
            a.alertId = (byte) alertId;
            a.openScript = openScript;
            a.closeScript = closeScript;
            alerts.addElement(a);
        } else {
            existing.alertId = (byte) alertId;
            existing.openScript = openScript;
            existing.closeScript = closeScript;
            if (existing.linkedId != 0) {
                RoutedActor cx = (RoutedActor) findSpriteById(existing.linkedId, npcList);
                if (cx != null) {
                    cx.setIdleTarget(null);
                }
                existing.linkedId = 0;
            }
        }

    }

    private void addDecorEntity(int kind, int y, int x) {
        Actor a = new Actor(this);
        a.setPosition(x, y);
        a.control = ImageManager.getSprite("/csz.sprite", "/csz");
        a.controlled = true;
        a.targetY = 0;
        addDecoration(a);
    }

    private void appendTaskEvent(Alert alert, int itemId, int targetCount) {
        alert.itemCount++;
        if (alert.itemIds == null) {
            alert.itemIds = new byte[0];
            alert.itemCodes = new byte[0];
            alert.itemTargets = new byte[0];
        }
        byte[] oldIds = alert.itemIds, oldCodes = alert.itemCodes, oldTargets = alert.itemTargets;
        alert.itemIds = new byte[alert.itemCount];
        alert.itemCodes = new byte[alert.itemCount];
        alert.itemTargets = new byte[alert.itemCount];
        System.arraycopy(oldIds, 0, alert.itemIds, 0, oldIds.length);
        System.arraycopy(oldCodes, 0, alert.itemCodes, 0, oldCodes.length);
        System.arraycopy(oldTargets, 0, alert.itemTargets, 0, oldTargets.length);
        alert.itemIds[alert.itemCount - 1] = (byte) itemId;
        alert.itemCodes[alert.itemCount - 1] = (byte) Item.countOf(3, itemId);
        alert.itemTargets[alert.itemCount - 1] = (byte) targetCount;
    }

    private void appendTaskRoute(Alert alert, byte[] routeKeys, int targetProgress) {
        alert.ruleCount++;
        if (alert.ruleKeys == null) {
            alert.ruleKeys = new byte[0][0];
            alert.ruleProgress = new byte[0];
            alert.ruleTargets = new byte[0];
        }
        byte[][] oldKeys = alert.ruleKeys;
        byte[] oldProgress = alert.ruleProgress, oldTargets = alert.ruleTargets;
        alert.ruleKeys = new byte[alert.ruleCount][];
        alert.ruleProgress = new byte[alert.ruleCount];
        alert.ruleTargets = new byte[alert.ruleCount];
        System.arraycopy(oldKeys, 0, alert.ruleKeys, 0, oldKeys.length);
        System.arraycopy(oldProgress, 0, alert.ruleProgress, 0, oldProgress.length);
        System.arraycopy(oldTargets, 0, alert.ruleTargets, 0, oldTargets.length);
        alert.ruleKeys[alert.ruleCount - 1] = routeKeys;
        alert.ruleProgress[alert.ruleCount - 1] = 0;
        alert.ruleTargets[alert.ruleCount - 1] = (byte) targetProgress;
    }

    private boolean isTaskComplete(Alert a) {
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
                if ((a.itemCodes[i]) >= a.itemTargets[i]) {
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
     * Linear-scan lookup for the Alert matching id, or null if absent.
     */
    public static Alert findTask(int id) {
        int n = alerts.size();
        for (int i = 0; i < n; i++) {
            Alert a = (Alert) alerts.elementAt(i);
            if (a.alertId == id) {
                return a;
            }
        }

        return null;
    }

    /**
     * Bumps the progress of every Alert rule whose keys contain action (or 0);
     * the first Alert whose rules are all met is finished.
     */
    public static void advanceTasks(int action) {
        Alert a;
        int n = alerts.size();
        for (int i = 0; i < n; i++) {
            a = (Alert) alerts.elementAt(i);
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

                        a.ruleKeys = (byte[][]) null;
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
        int size = alerts.size();
        for (int i = 0; i < size; i++) {
            Alert a = (Alert) alerts.elementAt(i);

            if (a.itemCount > 0) {
                int count = 0;

                for (int j = 0; j < a.itemCount; j++) {

                    if (a.itemIds[j] == item.slotIndex) {
                        if (isAdding) {
                            a.itemCodes[j]++;
                        } else {

                            a.itemCodes[j]--;
                        }

                        if ((a.itemCodes[j]) >= a.itemTargets[j]) {
                            count++;
                        }

                    }

                }
                if (count == a.itemCount) {
                    finishTask(a);
                    return;
                }

            }
        }
    }

    public static boolean finishTask(Alert a) {
        Script s = null;
        a.state = 2;

        if (!a.finishScript.equals("")) {
            if (a.finishScript.endsWith(".s")) {
                s = ImageManager.loadScript(a.finishScript);
                if (s != null) {
                    s.start("main");
                    return true;
                }

            } else {
                s = ImageManager.loadScript("/npc/finish.s");
                if (s != null) {
                    s.start(a.finishScript);
                    return true;
                }
            }

        }
        return false;
    }

    public void loadLocation(String mapPath, Script script) {
        saveName = mapPath;
        setMapPhase(0);
        loadState = 1;
        DotColumns.started = true;
        if (GameCanvas.containsWidget(GameCanvas.propMenu)) {
            GameCanvas.propMenu.close();
        }
        GameCanvas.clearElements();
        GameCanvas.bringToFront(this);
        activeScript2 = script;
        if (activeScript2 != null) {
            activeScript2.setRunning(false);
        }
    }

    /**
     * Shows the look sprite on the actor with the given id (0 = player) at
     * frame x / y, or clears it when x is -1.
     */
    public void setActorLook(int id, int x, int y) {
        RoutedActor s = null;
        if (id == 0) {
            s = player;
        } else {
            s = (RoutedActor) findSpriteById(id, npcList);
        }
        if (s != null) {
            if (x == -1) {
                s.setPursuit(null, 0, 0);
            } else {
                s.setPursuit(ImageManager.getSprite("/look.sprite", "/look.png"), x, y);
            }
        }
    }

    /**
     * Same as setActorLook for the monster whose pendingAction matches.
     */
    public void setMonsterLook(int monsterActionId, int x, int y) {
        Enemy m = null;
        for (int i = monsters.size() - 1; i >= 0; i--) {
            Enemy cand = (Enemy) monsters.elementAt(i);
            if (cand.pendingAction == monsterActionId) {
                m = cand;
                break;
            }
        }
        if (m != null) {
            if (x == -1) {
                m.setPursuit(null, 0, 0);
            } else {
                m.setPursuit(ImageManager.getSprite("/look.sprite", "/look.png"), x, y);
            }
        }
    }

    public static void removeNpc(Actor target) {
        npcList.removeElement(target);
        dirty = true;
    }

    public static void removeEffect(BossBox target) {
        actors.removeElement(target);
        dirty = true;
    }

    public static void removeEntity(Actor target) {
        if (target != null) {
            Enemy m2 = (Enemy) target;
            if (m2.kind == 3) {
                ImageManager.resetImageSlot(target.control.imageIndex);
                switch (m2.variant) {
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
        isInitialized = true;
        Enemy.difficultyScale = 1;
        battleMode = false;
        soundOn = true;
        npcList.removeAllElements();
        actors.removeAllElements();
        if (!paused) {
            monsters.removeAllElements();
        }
        cartoonList.removeAllElements();
        triggers.removeAllElements();
        cache.removeAllElements();
        items.removeAllElements();
        effects.removeAllElements();
        monsters2.removeAllElements();
        if (flags != null) {
            int n = flags.size();
            for (int i = 0; i < n; i++) {
                ImageManager.resetImageSlot(Integer.parseInt((String) flags.elementAt(i)));
            }

            flags.removeAllElements();
        }
        if (actorArray != null) {
            for (int i = 0; i < actorArray.length; i++) {
                if (actorArray[i] != null && actorArray[i].actorType != 3) {
                    actorArray[i] = null;
                }
            }
        }
        nextScript = null;
        currentDialog = null;
        cinematicActive = false;
        pendingActor = null;
        enemyNum = -1;
        focusActor = null;
        lastY = -1;
        fightCode = -1;
        messages = new Vector();
        buffer = new byte[0];
        isFirstLoad = false;
        sceneLocked = false;
        activeMonster = null;
        drawHud = true;
        resetSnow();
        difficulty2 = 0;
        effectSprite = null;
        effectQueues = null;
        activeFormation = null;
        ImageManager.clearTileMaps();
        ActionQueue.queue.clear();
        ImageManager.clearSpriteCache();
        for (int i = 0; i < SkillEffect.skillPaths.length; i++) {
            ImageManager.resetImageSlot(ImageManager.indexOfResource(SkillEffect.skillPaths[i]));
        }
        if (!paused) {
            continuanceActive = false;
            continuanceRects = null;
        }
        cartoonRequester = null;
        isCombat = false;
        resetBattle();
        activeSkill = null;
        SkillEffect.cache.clear();
    }

    /**
     * Releases the camera tilemap and the actors, then resets the map state.
     */
    public void unload() {
        setMapPhase(2);
        loadState = 1;
        mode = 0;
        if (camera != null) {
            camera.release();
            camera = null;
        }
        actorArray = null;
        resetAll();
        cameraTarget = null;
    }

    public static void setTimers(int freeze, int dialog, int fade) {

        menuState = (byte) freeze;
        shakeStrength = (byte) dialog;
        frameCount2 = fade;
        shakeTicks = (short) frameCount2;
    }

    /** Per-frame update of the camera, the actors, the effects and the battle. */
    public void updateFrame() {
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
                if (actorArray[i] != null && actorArray[i].actorType != 7 && actorArray[i].visible
                        && (actorArray[i].actorType != 5 || autoSave)
                        && (actorArray[i].actorType != 5
                            || ((Enemy) actorArray[i]).kind == 3
                            || actorArray[i].prevAction == 30
                            || ((Enemy) actorArray[i]).attackState != 0
                            || !isSpriteAreaClear(actorArray[i]))) {
                    actorArray[i].tick();
                }
            }
        }
        if (jumpRequested && mode == 1 && !battleActive) {
            byte[] attackAnimationFrames = new byte[] { 1, 2, 3, 4, 5, 6 };
            if (attackCombo > 0) {
                switch (player.direction) {
                case 0:
                    moveEntity(player, 0, -attackAnimationFrames[attackCombo], false);
                    break;
                case 1:
                    moveEntity(player, 0, attackAnimationFrames[attackCombo], false);
                    break;
                case 2:
                    moveEntity(player, -attackAnimationFrames[attackCombo], 0, false);
                    break;
                case 3:
                    moveEntity(player, attackAnimationFrames[attackCombo], 0, false);
                    break;
                }
                attackCombo--;
            } else {
                battleActive = true;
            }
        }
        if (continuanceActive) {
            int rectCount = continuanceRects.size();
            for (int i = 0; i < rectCount; i++) {
                short[] rect = (short[]) continuanceRects.elementAt(i);
                if (!player.canAct || !GameUtil.rectOverlaps(player.pixelX, player.pixelY, 1, 1, rect[0], rect[1], rect[2], rect[3])) {
                    continue;
                }
                player.changeHp(-1);
                player.addFloatingText(-1, false);
                player.idleTimer = 5;
                player.canAct = false;
                if (player.hp <= 0) {
                    player.prevAction = 5;
                }
            }
        }
        updateFormations();
        updateUnits();
        updateParticles();
        updateAlerts();
        checkFightEnd();
        updateActors();
        spawnNextWave();
        if (effectQueues != null) {
            for (int i = 0; i < effectQueues.length; i++) {
                if (effectQueues[i] == null) {
                    continue;
                }
                for (int j = effectQueues[i].size() - 1; j >= 0; j--) {
                    Animation[] effects = (Animation[]) effectQueues[i].elementAt(j);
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
        if (!Item.pauseFlag) {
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
                for (int j = 0; j < effectsPool.length; j++) {
                    if (effectsPool[j] != Item.bag[i]) {
                        continue;
                    }
                    if (effectsPool[j].count == 1) {
                        effectsPool[j] = null;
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
                    for (int j = 0; j < effectsPool.length; j++) {
                        if (effectsPool[j] != Item.bag[i]) {
                            continue;
                        }
                        if (effectsPool[j].count == 1) {
                            effectsPool[j] = null;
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
        if (!isCombat) {
            return;
        }
        if (monsters.size() == 0) {
            if (battleState >= bonusLevel) {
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
                    int index = GameUtil.randomIndex(poolIndex);
                    poolIndex--;

                    position[0] = repetitionTiles[index * 2];
                    position[1] = repetitionTiles[index * 2 + 1];

                    addNpcActor(wave[i * 2], 0, position[0], position[1], 1, true);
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
        battleWon = post;
        isCombat = false;
        repetitionIds = null;
        repetitionTiles = null;
        repetitionArgs.start("over");
    }

    /**
     * Runs the script that leads back from this scene.
     */
    public void returnToMap(boolean justLoaded) {
        mode = 0;
        ImageManager.loadScript("/npc/back.s").start("main");
    }
}
