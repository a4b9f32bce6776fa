package unnamed;
import java.util.Vector;

public class BattleScene extends Scene implements RegionCheck, ScriptListener {
    public static TileMap camera;
    public static byte cameraSpeed = 10;
    public static Script activeScript;
    public static Actor[] actorArray;
    public static Enemy player;
    public static Vector npcList = new Vector();
    private static Vector actors = new Vector();
    public static Vector monsters = new Vector();
    private static Vector effects = new Vector();
    private static Vector cartoonList = new Vector();
    private static Vector cache = new Vector();
    public static Vector items = new Vector();
    public static byte mode;
    private static Script currentDialog;
    private static Script nextScript;
    private static String pendingMapName;
    private static short boxId;
    public static boolean battleActive;
    public static boolean autoPlay = true;
    private static Vector triggers = new Vector();
    private static short[] blockBounds = null;
    public static boolean battleMode;
    public static byte spriteIndex = 0;
    public static short[] bannerOffsets = new short[] { 13, 10, 3, 9 };
    public static boolean soundOn = true;
    public static boolean flyAllowed = true;
    public static boolean canFly = false;
    public static boolean allowSave = false;
    static Vector hintIcons;
    Script activeMenu;
    public boolean isBlocked;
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
    public static short backCameraTargetX;
    public static boolean loaded;
    boolean dirty2;
    public static Vector alerts = new Vector();
    public static short mouseX;
    public static short scrollX;
    public static short money;
    public static byte dayPhase;
    public static boolean autoSave = true;
    public static short abortPercent;
    public static short enemyIndex = 0;
    public static short cameraX2;
    public static short cameraY2;
    public static boolean busy;
    public static short[][] slotOffsets = new short[4][2];
    static Enemy activeMonster;
    Animation[] particleSprites;
    public static boolean autoAttack;
    public static byte attackCombo;

    public static boolean isTileFree(int x1, int y1) {
        byte result = 0;
        if (x1 >= 0 && x1 < camera.getTileCols() && y1 >= 0
                && y1 < camera.getTileRows()) {
            int layer = 0;

            for (int layerCount = camera.getLayerCount(); layer < layerCount; layer++) {
                SpriteFrame tile = camera.getTileAt(layer, x1, y1);
                if (tile != null) {
                    if (!tile.isVisible()) {
                        blockBounds[0] = (short) (y1 * 16 - 1);
                        blockBounds[1] = (short) ((y1 + 1) * 16);
                        blockBounds[2] = (short) (x1 * 16);
                        blockBounds[3] = (short) ((x1 + 1) * 16);

                        return false;
                    }
                    if (TileMap.bufferEnabled
                            && tile.getDuration() > 0) {
                        blockBounds[0] = (short) (y1 * 16 - 1);
                        blockBounds[1] = (short) ((y1 + 1) * 16);
                        blockBounds[2] = (short) (x1 * 16);
                        blockBounds[3] = (short) ((x1 + 1) * 16);

                        return false;
                    }
                }
            }
            result = 1;
        }

        return result > 0;
    }
    
    public void startBattle() {
        if (player.prevAction != 3 && activeFormation == null) {
            activeFormation = new SkillEffect(this, player);
            activeFormation.applySkill(bannerOffsets[spriteIndex]);

            spriteIndex = (byte) (++spriteIndex % bannerOffsets.length);
            player.setState(3);

            if (activeFormation.duration == 0)
                player.frameIndex = 0;
            else {
                player.frameIndex = 4;
            }

            player.idleTimer = 5;
            player.canAct = false;
        }
    }
    
    public void handleInput() {
        if (player.hp > 0 && player.prevAction != 3
                && player.prevAction != 7 && player.prevAction != 4
                && !player.flying && pendingScript == null) {
            if (hintIcons != null) {
                for (int index = hintIcons.size() - 1; index >= 0; index--) {
                    int keyMask = ((Integer) hintIcons.elementAt(index)).intValue();
                    if ((GameCanvas.keyState & keyMask) != 0) {
                        if (isDirty) {
                            hintIcons.removeElementAt(index);
                        } else {
                            if (activeMenu != null) {
                                activeMenu.close(true);

                                activeMenu = null;
                            }

                            hintIcons = null;
                            ImageManager.resetImageSlot(44);

                            battleActive = isBlocked;
                        }

                        break;
                    }
                }

                if (isDirty && hintIcons.size() == 0) {
                    if (activeMenu != null) {
                        activeMenu.close(true);

                        activeMenu = null;
                    }

                    hintIcons = null;
                }
            }

            if (!battleMode) {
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
                if (GameCanvas.consumeKey(4)) {
                    if (soundOn && (canFly || allowSave)) {
                        if (flyAllowed)
                            setFlyMode(!player.airborne, true);
                        else {
                            GameCanvas.pushNotify("该地图不可飞行", 2000, 500);
                        }
                    }

                }
                else if (GameCanvas.consumeKey(262144)) {
                    GameCanvas.openPropMenu();
                    GameCanvas.propMenu.initItemPage();
                    GameCanvas.propMenu.refresh();
                    stopPlayer();
                    return;
                } else if (!GameCanvas.consumeKey(2)) {
                    if (GameCanvas.consumeKey(524288)) {
                        stopPlayer();
                        GameCanvas.openPropMenu();
                        GameCanvas.propMenu.initSystemPage(false);

                        return;
                    }
                }
            }

            if (GameCanvas.isKeyHeld(131136)) {
                if (battleMode) {
                    startBattle();
                    return;
                }
                if (this.pickUpNearbyItems(true))
                    return;
                if (!autoPlay || player.airborne)
                    return;
                if (player.prevAction == 2)
                    player.frameIndex = (byte) player.control.getCurrentFrame();
                else {
                    player.frameIndex = 0;
                    player.comboStep = 0;
                }
                player.setState(2);
                if (activeMonster == null) {
                    byte savedFacing = player.lastAction;
                    if (savedFacing < 5) {
                        int index = 0;

                        for (int count = monsters.size(); index < count; index++) {
                            Enemy monster = (Enemy) monsters.elementAt(index);
                            if (monster.attackState == 0
                                    && monster.prevAction != 5
                                    && monster.prevAction != 6
                                    && !isSpriteAreaClear(monster)
                                    && monster.visible) {
                                if (GameUtil.rectsIntersect(
                                        slotOffsets[player.lastAction][0],
                                        slotOffsets[player.lastAction][1], 10,
                                        10, monster.pixelX - monster.hitboxLeft / 2,
                                        monster.pixelY - monster.hitboxTop,
                                        monster.hitboxLeft, monster.hitboxTop)) {
                                    player.lastAction = savedFacing;
                                    return;
                                }
                                if (Math
                                        .abs(
                                                player.pixelY
                                                        - player.hitboxTop / 2
                                                        - (monster.pixelY - monster.hitboxTop / 2)) < player.hitboxTop / 2
                                        + monster.hitboxTop / 2) {
                                    if (Math.abs(player.pixelX - monster.pixelX) < 40) {
                                        if (monster.pixelX - player.pixelX <= -2) {
                                            player.lastAction = 2;
                                        } else if (monster.pixelX - player.pixelX > 2)
                                            player.lastAction = 3;
                                        return;
                                    }
                                } else if ((Math.abs(player.pixelX
                                        - monster.pixelX) < monster.hitboxLeft / 2
                                        + player.hitboxLeft / 2)
                                        && (Math
                                                .abs(player.pixelY
                                                        - player.hitboxTop / 2
                                                        - (monster.pixelY - monster.hitboxTop / 2)) < 40)) {
                                    if (monster.pixelY - player.pixelY <= -2) {
                                        player.lastAction = 0;
                                    } else if (monster.pixelY - player.pixelY > 2)
                                        player.lastAction = 1;
                                    return;
                                }
                            }
                        }
                    }
                }
            } else if (GameCanvas.isKeyHeld(32800)) {
                player.setFacing(2);
                attackCombo = (byte) (attackCombo + (attackCombo < 5 ? 1 : 0));
                checkPortalHit();
                this.pickUpNearbyItems(true);
            } else if (GameCanvas.isKeyHeld(65664)) {
                player.setFacing(3);
                attackCombo = (byte) (attackCombo + (attackCombo < 5 ? 1 : 0));
                this.checkPortalHit();
                this.pickUpNearbyItems(true);
            } else if (GameCanvas.isKeyHeld(8200)) {
                player.setFacing(0);
                attackCombo = (byte) (attackCombo + (attackCombo < 5 ? 1 : 0));
                this.checkPortalHit();
                this.pickUpNearbyItems(true);
            } else if (GameCanvas.isKeyHeld(16896)) {
                player.setFacing(1);
                attackCombo = (byte) (attackCombo + (attackCombo < 5 ? 1 : 0));
                this.checkPortalHit();
                this.pickUpNearbyItems(true);
            } else {
                if (battleMode) {
                    if (GameCanvas.hasAnyKeyHeld())
                        startBattle();
                    else {
                        stopPlayer();
                    }
                    GameCanvas.keyState = 0;

                    return;
                }
                if (autoAttack) {
                    if (player.prevAction == 1) {
                        if (attackCombo > 1)
                            battleActive = false;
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
    
    private void setFlyMode(boolean flag, boolean b) {
        player.airborne = flag;
        if (player.airborne) {
            player.idleAnim = 10;
            player.walkAnim = 10;
            player.control = ImageManager.getSprite("/flya.sprite", "/flya.png");

            if (GameUtil.flagged) {
                ImageManager.resetImageSlot(player.bodySprite.imageSlot);
                ImageManager.clearSpriteCache();
            }

            player.bodySprite = ImageManager.getSpriteFlagged("/flyb.sprite",
                    player.bodySprite.pngPath, GameUtil.flagged);

            if (b)
                player.startFlying();
            else {
                player.setAnim(true);
            }

        } else {
            // Landing is refused while the ground below is blocked
            if (b) {
                if (!isTileWalkable(player.pixelX, player.pixelY)
                        || !canMoveTo(player.pixelX - player.hitboxLeft / 2,
                                player.pixelY - player.hitboxTop,
                                player.hitboxLeft, player.hitboxTop, 3)) {
                    player.airborne = true;
                    return;
                }
            }
            player.idleAnim = 6;
            player.walkAnim = 6;
            player.control = ImageManager.getSpriteFlagged("/actor1.sprite",
                    "/actor1.png", GameUtil.flagged);

            if (GameUtil.flagged) {
                ImageManager.resetImageSlot(player.bodySprite.imageSlot);
                ImageManager.clearSpriteCache();
            }

            player.bodySprite = ImageManager.getSpriteFlagged("/sword.sprite",
                    player.bodySprite.pngPath, GameUtil.flagged);

            player.yOffset = 0;
            player.flying = false;
            player.setAnim(true);
        }
    }
    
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

            // Quest items are picked up only when some alert asks for them
            if (item.category == 3 && !forcePickup) {
                int alertCount = alerts.size();
                for (int alertIndex = 0; alertIndex < alertCount; alertIndex++) {
                    Alert alert = (Alert) alerts
                            .elementAt(alertIndex);
                    if (alert.count > 0) {
                        for (int row = 0; row < alert.count; row++) {
                            for (int col = 0; col < alert.cells[row].length; col++) {
                                if (alert.cells[row][col] == item.id) {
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
                    if (item.category == 4
                            && Item.goldTotal + item.amount > Item.maxGold)
                        addMessage("金钱已上限");
                    else if (Item.addToBag(item)) {
                        collect(item, true);
                        removeParticle(item);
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
    
    public static void addMessage(String message) {
        messages.addElement(message);

        byte[] oldBuffer = buffer;
        buffer = new byte[messages.size()];
        System.arraycopy(oldBuffer, 0, buffer, 0, oldBuffer.length);
        buffer[buffer.length - 1] = (byte) messages.size();
    }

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
                if (box.type == 8) {
                    if (!player.inRangeOf(box))
                        continue;
                    if (GameUtil.rectsIntersect(player.pixelX
                            - player.hitboxLeft / 2 - player.idleAnim,
                            player.pixelY - player.hitboxTop - player.walkAnim,
                            player.hitboxLeft + 12, player.hitboxTop + 12,
                            box.pixelX - box.hitboxLeft / 2, box.pixelY
                                    - box.hitboxTop, box.hitboxLeft, box.hitboxTop)) {
                        player.setState(8);
                    }
                }
            }
        }
    }

    public int[] getFrontPoint(Enemy enemy) {

        int[] point = new int[2];
        switch (enemy.lastAction) {
        case 0:
            point[0] = enemy.pixelX;
            point[1] = enemy.pixelY - enemy.walkAnim;
            break;
        case 1:
            point[0] = enemy.pixelX;
            point[1] = enemy.pixelY + enemy.walkAnim;
            break;
        case 2:
            point[0] = enemy.pixelX - enemy.idleAnim;
            point[1] = enemy.pixelY;
            break;
        case 3:
            point[0] = enemy.pixelX + enemy.idleAnim;
            point[1] = enemy.pixelY;
            break;
        }

        return point;
    }

    private boolean handleSceneTarget() {
        if (hitTarget != null) {
            if (hitTarget.direction == 2) {
                BossBox box = (BossBox) hitTarget;
                if (box.type == 8) {
                    hitTarget = null;
                    return false;
                }
                if (box.type == 2) {
                    hitTarget = null;
                    return true;
                }
                if (box.scriptPath != null && !box.scriptPath.equals("")) {
                    nextScript = ImageManager
                            .loadScript(box.scriptPath);
                    if (nextScript != null) {
                        clearMode();
                        boxId = box.id;
                        nextScript.run("main");
                        hitTarget = null;
                        return true;
                    }

                }
            } else if (hitTarget.direction == 1) {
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

    public void moveEntity(Actor actor, int dx, int dy, boolean b) {
        byte direction = actor.direction;
        short x = actor.pixelX;
        short y = actor.pixelY;
        short width = actor.hitboxLeft;
        short height = actor.hitboxTop;
        short halfWidth = (short) (width / 2);
        short top = (short) (y - height);
        int movedX = 0;

        actor.moving = true;
        if (dx != 0) {
            while (movedX < Math.abs(dx)) {
                int step = Math.max(Math.abs(dx) - movedX, 4);
                boolean backward = dx <= 0;
                int side = backward ? 2 : 3;
                int reach = step + halfWidth;
                int edgeX = x + (backward ? -reach : reach);

                if (!canMoveTo(x - halfWidth + (backward ? -step : step), top, width, height,
                        direction)) {
                    x = (short) (blockBounds[side ^ 1]
                            + (backward ? halfWidth : -halfWidth));
                    actor.moving = false;
                    actor.pendingFrame = -1;
                    break;
                }
                boolean topFree = true;
                boolean bottomFree = true;
                short stopX = 0;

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

                if (!actor.moving) {
                    // Remember which corner is still free so the actor can slide around it
                    if (topFree) {
                        actor.pendingFrame = 0;
                    } else if (bottomFree) {
                        actor.pendingFrame = 1;
                    } else {
                        actor.pendingFrame = -1;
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
                int step = Math.max(Math.abs(dy) - movedY, 4);
                boolean up = dy <= 0;
                int side = up ? 0 : 1;

                if (!canMoveTo(x - halfWidth,
                        top + (up ? -step : step), width, height, direction)) {
                    y = (short) (blockBounds[side ^ 1]
                            + (up ? height : 0));
                    actor.moving = false;
                    actor.pendingFrame = -1;
                    break;
                }
                boolean leftFree = true;
                boolean middleFree = true;
                boolean rightFree = true;
                short stopY = 0;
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

                if (!actor.moving) {
                    if (leftFree && middleFree) {
                        actor.pendingFrame = 2;
                    } else if (rightFree && middleFree) {
                        actor.pendingFrame = 3;
                    } else {
                        actor.pendingFrame = -1;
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
        actor.setPosition(x, y);
    }
    
    public boolean checkExitHit(int playerX, int playerY) {
        if (jumpRequested && currentDialog != null) {
            jumpRequested = false;
            clearMode();
            currentDialog.run(pendingMapName);
            return true;
        }
        if (mode != 0) {
            int count = triggers.size();
            // Each trigger takes four entries: script path, tile x, tile y, entry label
            for (int index = 0; index < count; index += 4) {
                int tileX = ((Integer) triggers.elementAt(index + 1))
                        .intValue() * 16;
                int tileY = ((Integer) triggers.elementAt(index + 2))
                        .intValue() * 16;
                if (GameUtil.rectsIntersect(playerX - player.hitboxLeft / 2,
                        playerY - player.hitboxTop, player.hitboxLeft,
                        player.hitboxTop, tileX, tileY, 16, 16)) {
                    String scriptName = (String) triggers.elementAt(index);

                    if (!lastSceneName.equals(scriptName) || currentDialog == null) {
                        currentDialog = ImageManager.loadScript(scriptName);
                        lastSceneName = scriptName;
                    }

                    if (currentDialog != null) {
                        clearMode();
                        currentDialog
                                .run((String) triggers
                                        .elementAt(index + 3));
                    }

                    return true;
                }
            }
        }
        return false;
    }
    
    public void updateGame() {
        if (sceneState == 1) {
            switch (mode) {
            case 1:
                if (battleActive) {
                    handleInput();
                }
                break;
            }
            if (money > 0) {
                scrollX++;
                if (scrollX > dayPhase * 12) {
                    scrollX = 0;
                    money--;
                    runTremor(1, 2, mouseX);
                }
            }
            if (busy) {
                cameraX2++;

                if (cameraX2 > cameraY2 * 12) {
                    busy = false;
                    money = 0;
                    Script script = ImageManager.loadScript("/npc/end.s");
                    script.run("main");
                } else {
                    GameUtil.drawText(5, cameraY2 - cameraX2 / 12 + "",
                            GameCanvas.screenWidth - 25, 5, 16, 21,
                            2000);
                }
            }
        }
    }
}
