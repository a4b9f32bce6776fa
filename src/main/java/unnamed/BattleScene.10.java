package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class BattleScene extends Scene implements RegionCheck, ScriptListener {
    public static TileMap camera;
    private static byte cameraMode;
    private static Actor cameraTarget;
    public static Script activeScript;
    public static Actor[] actorArray;
    public static Enemy player;
    private static Vector actors = new Vector<>();
    public static Vector monsters = new Vector<>();
    private static Vector effects = new Vector<>();
    private static Vector cartoonList = new Vector<>();
    private static Vector cache = new Vector<>();
    public static Vector items = new Vector<>();
    public static byte mode;
    private static Script currentDialog;
    private static Script nextScript;
    public static Script cartoonRequester;
    public static Script activeScript2;
    public static boolean battleActive;
    private static Vector triggers = new Vector<>();
    private static byte difficulty;
    private static short[] blockBounds = null;
    static short cameraX;
    static short cameraY;
    static short cameraTargetY;
    static short cameraTargetX;
    public static boolean battleMode;
    public static short[] startValues = {13, 10, 3, 9};
    public static boolean soundOn = true;
    public static boolean canFight = true;
    static Vector hintIcons;
    public static Vector messages = new Vector<>();
    public static byte[] buffer = new byte[0];
    public static boolean musicOn = true;
    public static boolean visible = true;
    public static boolean dirty;
    public static byte backPlayerDir;
    public static boolean loaded;
    public static boolean continuanceActive;
    public static Vector continuanceRects;
    boolean active;
    static Vector extraObjects = new Vector<>();
    public static int frameCount = 0;
    public static short money;
    public static boolean autoSave = true;
    public static short enemyIndex = 0;
    public static short enemyNum = -1;
    public static short lastY = -1;
    public static boolean busy;
    public static boolean enabledFlag = true;
    private Vector deadUnits = new Vector<>();
    public static short bldgTargetX = 0;
    public static short bldgTargetY = 0;
    private static String backMapState = "";
    private static byte fightCode = -1;
    static Vector[] animationLayers = null;
    public static short strength = 0;
    public static short agility = 0;
    public static short fireWidth = 0;
    public static short wisdom = 0;
    public static byte difficulty2 = 0;
    public byte costumeId;
    public static boolean exitRequested;
    public static boolean drawSunFlag;
    private boolean heroAttacking;
    private byte attackTimer;
    private boolean drawStarFlag;
    static Enemy activeMonster;
    static byte activeTimer;
    public static String designationText;
    public static String designationTitle;
    public static boolean designationActive;
    public static short designationTime;
    public static short[][] menuButtons = {{32, GameCanvas.screenHeight}, {64, GameCanvas.screenHeight},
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
    public static short blackScreenHeight;
    public static byte blackScreenStep = 3;
    public static short blackScreenMax = 50;
    public static boolean drawHud = true;
    public static boolean flashActive;
    public static int flashFrames;
    public static int flashColor = 0;
    public static DataStream eventRecord = null;
    public static String mapTitle = "地图";
    public static boolean inVillage;
    public static boolean autoAttack;
    public static short boxWidth;
    public static short boxHeight;
    public static byte boxFrames;
    public static boolean boxAnimating;
    public static String[] chatLines = {"", "", "", ""};
    public static boolean drawSnowFlag;

    public void paintScene(Graphics g) {
        if (camera != null) {
            camera.paint(g);
            addArrowAt(GameCanvas.screenWidth / 2, 80);
        }

        drawMapObjects(g);
        drawParticles(g);
        drawEffects(g);

        if (money > 0) {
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
        addArrowAtXY(player.pixelX - camera.getScrollX(), player.pixelY - camera.getScrollY());
        drawBase(g);
        if (heroAttacking) {
            ImageManager.queueImage(175, GameCanvas.screenWidth, 0, 24);
            ImageManager.queueImageAligned(175, 0, 0, 20, 2, 2000);
            ImageManager.queueImageAligned(175, 0, GameCanvas.screenHeight, 36, 3, 2000);
            ImageManager.queueImageAligned(175, GameCanvas.screenWidth, GameCanvas.screenHeight, 40, 1, 2000);

            attackTimer++;
            if (attackTimer > 1) {
                heroAttacking = false;
            }
        }
        drawFlash();
        drawCameraFocus(g);

        flushRemovals();
    }

    private synchronized void flushRemovals() {
        int size = deadUnits.size();
        if (dirty || size > 0) {
            int index = 0;
            if (index < size) {
                monsters.removeElement(deadUnits.elementAt(index));
                deadUnits.removeElementAt(index);
            }
            rebuildRenderList(musicOn);
            dirty = false;
        }
    }

    private void drawBase(Graphics g) {
        if (designationActive) {
            GameUtil.drawCenteredText(
                    designationText,
                    this.screenWidth / 2,
                    GameScene.originY + 15,
                    176,
                    17,
                    7874576);
            GameUtil.drawCenteredText(
                    designationTitle,
                    this.screenWidth / 2,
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
                battleActive = true;
                autoSave = true;
            }
        }
    }

    private void drawParticles(Graphics g) {
        Item item;
        for (int i = items.size() - 1; i >= 0; i--) {
            item = (Item) items.elementAt(i);
            if (item.dirty) {
                if (anchorRegion == null) {
                    anchorRegion = ImageManager.getSprite("/djts.sprite", "/djts.png");
                }
                anchorRegion.update();
                anchorRegion.draw(
                        item.worldX - camera.getScrollX(),
                        item.worldY - 20 - camera.getScrollY(),
                        item.worldY - camera.getScrollY());
            }

            ImageManager.queueGeometry(
                    0,
                    item.worldX - item.width / 2 - camera.getScrollX(),
                    item.worldY - item.height / 2 - camera.getScrollY(),
                    item.width,
                    item.height / 2,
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

    private void addArrowAt(int x, int y) {
        if (this.boxAnimating && MapLoader.done) {
            boolean done = true;

            int extraWidth = 28;
            if (boxWidth < 172) {
                boxWidth = (short) (boxWidth + extraWidth);
                done = false;
            }
            this.boxWidth = (short) (GameCanvas.screenWidth + 8);

            if (boxHeight < GameCanvas.fontHeight + 2) {
                boxHeight = (short) (boxHeight + (GameCanvas.fontHeight + 2) / 4);
                done = false;
            }

            ImageManager.queueTyped(
                    (byte) 1,
                    x - boxWidth / 2,
                    y - boxHeight / 2,
                    this.boxWidth,
                    this.boxHeight,
                    true,
                    20,
                    1084644174,
                    2000);
            ImageManager.queueTyped(
                    (byte) 1,
                    x - boxWidth / 2 - 1,
                    y - boxHeight / 2 - 1,
                    boxWidth + 1,
                    boxHeight + 1,
                    false,
                    20,
                    4194304,
                    2000);
            ImageManager.queueTyped(
                    (byte) 1,
                    x - boxWidth / 2 - 2,
                    y - boxHeight / 2 - 2,
                    boxWidth + 3,
                    boxHeight + 3,
                    false,
                    20,
                    16312424,
                    2000);
            ImageManager.queueTyped(
                    (byte) 1,
                    x - boxWidth / 2 - 3,
                    y - boxHeight / 2 - 3,
                    boxWidth + 5,
                    boxHeight + 5,
                    false,
                    20,
                    7346184,
                    2000);

            if (done) {
                ++this.boxFrames;
                if (this.boxFrames > 20) {
                    this.boxAnimating = false;
                }
                ImageManager.queueText(
                        mapTitle, x, y - GameCanvas.fontHeight / 2, 17, 16777215, 2000);
            }
        }
    }

    private void updateTargetArrow() {
        if (hintSiteActive) {
            if (GameUtil.rectContains(
                    this.attackPower - camera.getScrollX(),
                    this.defensePower - camera.getScrollY(),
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

                --this.accuracy;
                if (this.accuracy <= 0) {
                    if (this.accuracy < -100) {
                        this.accuracy = 18;
                    }
                    return;
                }

                int dx = 0;
                dx = player.pixelX - this.attackPower;
                int dy = player.pixelY - this.defensePower;
                int dir;
                if (Math.abs(player.pixelX - this.attackPower)
                        >= Math.abs(player.pixelY - this.defensePower)) {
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

                this.arrowSprite.setDirection(dir);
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

    private void addArrowAtXY(int x, int y) {
        if (hintIcons != null) {
            for (int i = hintIcons.size() - 1; i >= 0; i--) {
                switch ((Integer) hintIcons.elementAt(i)) {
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
        flashFrames = duration;
        flashColor = color;
    }

    private void drawFlash() {
        if (flashActive) {
            // 隔帧绘制全屏色块形成闪烁
            if (frameCount % 2 == 0) {
                ImageManager.queueTyped(
                        (byte) 1, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, true, 20, flashColor, 2000);
            }
            if (flashFrames != 0 && frameCount > flashFrames) {
                flashActive = false;
                flashFrames = 0;
            }
        }
    }

    private void drawCameraFocus(Graphics g) {
        if (blackScreenLock) {
            if (blackScreenOn) {
                if (blackScreenHeight < blackScreenMax) {
                    blackScreenHeight += blackScreenStep;
                } else if (cartoonRequester != null) {
                    cartoonRequester.setFinished(true);
                    cartoonRequester = null;
                }
            } else if (blackScreenMax > 1) {
                blackScreenMax -= blackScreenStep;
                blackScreenHeight -= blackScreenStep;
            } else if (cartoonRequester != null) {
                cartoonRequester.setFinished(true);
                cartoonRequester = null;
            }
            ImageManager.queueTyped(
                    (byte) 1, 0, 0, GameCanvas.screenWidth, blackScreenHeight, true, 20, 0, 2000);
            ImageManager.queueTyped(
                    (byte) 1,
                    0,
                    GameCanvas.screenHeight - blackScreenHeight,
                    GameCanvas.screenWidth,
                    blackScreenHeight,
                    true,
                    20,
                    0,
                    2000);
        }
    }

    private void drawMenuButtons(Graphics g) {
        for (int i = 0; i < 4; i++) {
            ImageManager.queueImage(127, menuButtons[i][0], menuButtons[i][1], 36);
            drawShortcut(i, 15 + menuButtons[i][0], menuButtons[i][1] - 4);
            ImageManager.queueClip(
                    130, menuButtons[i][0] + 27 - 11, menuButtons[i][1] - 11, i * 11, 0, 11, 11, 20);
        }
        ImageManager.queueImage(48, 2, GameCanvas.screenHeight - 2, 36);
        ImageManager.queueImage(92, GameCanvas.screenWidth - 2, GameCanvas.screenHeight - 2, 40);
    }

    private void drawEffects(Graphics g) {
        int size = effects.size();
        for (int i = 0; i < size; i++) {
            ((Effect) effects.elementAt(i)).paint(g);
        }
        if (animationLayers != null) {
            for (int i = 0; i < animationLayers.length; i++) {
                if (animationLayers[i] != null) {
                    for (int j = animationLayers[i].size() - 1; j >= 0; j--) {
                        Animation[] pair = (Animation[]) animationLayers[i].elementAt(j);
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
            int d = buffer[i];
            d--;
            buffer[i] = (byte) d;
            if (buffer[i] <= 0) {
                String str = (String) messages.elementAt(i);
                ImageManager.queueText(
                        str,
                        x,
                        y + 1 - (GameCanvas.fontHeight + 2) * i,
                        24,
                        3551178,
                        2000);
                ImageManager.queueText(
                        str,
                        x - 1,
                        y - (GameCanvas.fontHeight + 2) * i,
                        24,
                        16777215,
                        2000);
                if (buffer[i] < -20) {
                    messages.removeElementAt(i);
                    byte[] buf = buffer;
                    buffer = new byte[buffer.length - 1];
                    System.arraycopy(buf, 0, buffer, 0, i);
                    System.arraycopy(buf, i + 1, buffer, i, buffer.length - i);
                }
            }
        }
    }

    private void drawMapObjects(Graphics g) {
        if (actorArray != null) {
            int count = actorArray.length;
            for (int i = 0; i < count; i++) {
                if (actorArray[i] != null && ((Actor) actorArray[i]).visible) {
                    actorArray[i].moveTo(
                            actorArray[i].pixelX - camera.getScrollX(),
                            actorArray[i].pixelY - camera.getScrollY());
                }
            }
        }

        for (int i = cartoonList.size() - 1; i >= 0; i--) {
            Actor actor = (Actor) cartoonList.elementAt(i);
            actor.tick();
            actor.moveTo(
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
        GameUtil.drawString(
                0, "" + player.hp + "/" + player.maxHp, x + 105, y + 2, 2000);
        GameUtil.drawString(
                0, "" + player.mp + "/" + player.maxMp, x + 100, y + 11, 2000);
        GameUtil.drawStringAligned(
                8, "" + player.level, x + 21, y + 30, 4, 5, 2000);
    }

    // 战场场景释放
    public static void dispose() {
        clearEventFlags();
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
        targetX = Math.max(targetX, BattleScene.cameraX);
        targetY = Math.max(targetY, BattleScene.cameraY);
        targetX = Math.min(targetX, BattleScene.cameraTargetY - GameCanvas.screenWidth);
        targetY = Math.min(targetY, BattleScene.cameraTargetX - GameCanvas.screenHeight);
        camera.setScroll(targetX, targetY);
        BattleScene.cameraMode = 2;
        BattleScene.cameraTarget = BattleScene.player;
    }

    // 进入地图场景
    public static void enterLocation(String mapTitle) {
        BattleScene.mapTitle = mapTitle;
        boxWidth = 0;
        boxHeight = 0;
        boxFrames = 0;
        boxAnimating = true;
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
    public static void saveGame(int level) {
        eventRecord = new DataStream();
        DataStream.deleteRecord("record0" + level);
        eventRecord.openRecord("record0" + level, 6);
        restoreFromRecord(eventRecord);
        writeMaps(eventRecord);
        try {
            eventRecord.writeScript(ScriptBridge.currentScript);
            if (GameCanvas.savedFlagSet) {
                eventRecord.writeBoolean(GameCanvas.savedMapFlag);
            } else {
                eventRecord.writeBoolean(BattleScene.autoSave);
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
            eventRecord.writeByte(difficulty);
            eventRecord.writeString(GameCanvas.musicPath);
            eventRecord.writeBoolean(busy);
            eventRecord.writeShort(money);
            eventRecord.writeShort(bldgTargetX);
            eventRecord.writeShort(bldgTargetY);
            eventRecord.writeString(BattleScene.backMapState);
            eventRecord.writeInt(BattleScene.fightCode);
            eventRecord.writeShort(lastY);
            eventRecord.writeShort(enemyNum);
            eventRecord.writeShort(enemyIndex);
            eventRecord.writeBoolean(loaded);
            eventRecord.writeBoolean(BattleScene.soundOn);
            eventRecord.writeInt(BattleScene.difficulty2);
            eventRecord.writeShort(BattleScene.strength);
            eventRecord.writeShort(BattleScene.agility);
            eventRecord.writeShort(BattleScene.fireWidth);
            eventRecord.writeShort(BattleScene.wisdom);
            eventRecord.writeBoolean(BattleScene.autoAttack);
        } catch (IOException e) {
            e.printStackTrace();
        }
        chatLines[level] =
                "等级 "
                        + player.level
                        + "/n"
                        + BattleScene.mapTitle;
        eventRecord.close();
        BattleScene.saveToStore();
    }

    // 删除存档
    public static void deleteSave(int level) {
        eventRecord = new DataStream();
        DataStream.deleteRecord("record0" + level);
        chatLines[level] = "";
        BattleScene.saveToStore();
        eventRecord.close();
    }

    // 加载游戏
    public boolean loadGame(int level) {
        eventRecord = new DataStream();
        if (eventRecord.openRecord("record0" + level, 1)) {
            loaded = false;
            DataStream.resetStore("event");
            GameCanvas.clearElements();
            GameScene.canArchive = true;
            costumeId = 2;
            BattleScene.exitRequested = false;
            resetMapState(0);
            GameCanvas.bringToFront(this);
            return true;
        }
        GameCanvas.showMessage("没有存档");
        return false;
    }
}
