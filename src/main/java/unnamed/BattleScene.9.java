package unnamed;

import basic.BeginMidlet;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// 管理加载/游戏状态的场景。当处于加载状态时，负责显示游戏提示并加载游戏必备资源。
public class BattleScene extends Scene implements RegionCheck, ScriptListener {

    public static TileMap camera;
    public static byte cameraSpeed = 10;
    public static Script activeScript;
    public static Actor[] actorArray;
    public static Enemy player;
    public static Vector npcList = new Vector();
    public static Vector monsters = new Vector();
    private static Vector effects = new Vector();
    private static Vector cache = new Vector();
    public static Vector items = new Vector();
    public static byte mode = 0;
    private static Script currentDialog;
    private static Script nextScript;
    public static Script activeScript2;
    public static Script cartoonRequester;
    public static boolean battleActive = false;
    public static boolean autoPlay = true;
    public static boolean boxesReady = false;
    public static boolean debugMode = false;
    public static boolean editMode = false;
    public static boolean defeatPending = false;
    private static byte difficulty;
    private static short[] blockBounds = null;
    static String touchScriptPath = "/npc/touch.s";
    static short cameraX = 0;
    static short cameraY = 0;
    static short cameraTargetY = 0;
    static short cameraTargetX = 0;
    public static boolean battleMode = false;
    public static boolean soundOn = true;
    public static boolean canFly = false;
    public static boolean allowSave = false;
    public boolean isBlocked;
    boolean isDirty;
    public static SkillEffect activeFormation = null;
    public static boolean musicOn = true;
    public static boolean canFight = true;
    public static boolean canExit = true;
    public static boolean dirty = false;
    public static boolean paused = false;
    public static String backMap = null;
    public static String backMapKsox = null;
    public static short backPlayerX = 0;
    public static short backPlayerY = 0;
    public static byte backPlayerDir = 0;
    public static boolean loaded = false;
    public static boolean continuanceActive = false;
    public static Vector continuanceRects = null;
    boolean dirty2;
    private static boolean isInitialized = true;
    public static short mouseX = 0;
    public static short mouseY = 0;
    public static short money = 0;
    public static byte dayPhase = 0;
    public static boolean autoSave = true;
    public static short enemyIndex = 0;
    public static short enemyNum = -1;
    public static short lastY = -1;
    public static Enemy focusActor = null;
    public static short cameraY2 = 0;
    public static boolean busy = false;
    public static boolean active = true;
    public byte[] bossPhysicLevels;

    public static short bldgTargetX = 0;
    public static short bldgTargetY = 0;
    private static String backMapState = "";
    private static byte fightCode = -1;
    static Vector[] effectQueues = null;
    static Animation effectTemplate;
    Animation auxSprite;
    public static short strength = 0;
    public static short agility = 0;
    public static short fireWidth = 0;
    public static short wisdom = 0;
    public static byte difficulty2 = 0;
    public static byte[] tileMap = null;
    public static boolean battleOver = false;
    public static SkillEffect currentSpell = null;
    public static byte cheatLevel = 0;
    public static short[] damageTable = null;
    public byte costumeId;
    static byte frameIndex = 0;
    public static boolean exitRequested = false;
    public static boolean drawSunFlag = false;
    private boolean heroAttacking = false;
    private byte attackTimer = 0;
    private boolean drawStarFlag = false;
    public static byte[] keyCodes = new byte[4];
    public static byte[] keyCodes2 = new byte[4];
    static Item[] effectsPool = new Item[4];
    public static int playTime = 0;
    public static byte difficultyLevel = 0;
    Animation[] particleSprites;
    public boolean hintSiteActive;
    public static boolean blackScreenLock = false;
    public static boolean drawHud = true;
    public static DataStream eventRecord = null;
    public static String saveName;
    public static boolean inVillage = false;
    public static boolean autoAttack = false;
    public static short[][] flakePositions = null;
    public static byte[] flakeSpeeds = null;
    public static short[] dropTable = null;
    public static boolean drawSnowFlag = false;

     private void updateActor(Enemy enemy) {

        // 成对的 x, y 坐标：敌人可瞬移到的位置
        if (damageTable == null) {
            damageTable = new short[] { 110, 190, 200, 190, 330, 150, 100, 260 };
        }

        if (tileMap == null) {}

        if (enemy.state == 0 || enemy.state == 1) {
                battleOver = false;
            if (enemy.hp <= 0) {
                GameCanvas.startStarburst(enemy.posX - camera.getScrollX(), enemy.posY - camera.getScrollY() - enemy.sprite.getHeight() / 2);
                enemy.state = 5;
                effectQueues = null;
                battleActive = false;
                player.setActive(true);
            } else {
                if (mode > 2 || enemy.tier > 5) {
                    mode = 0;
                    enemy.tier = 0;
                    enemy.roamState = 1;
                    int spawnIndex = GameUtil.randomInt(4);
                    enemy.setPosition(damageTable[spawnIndex * 2], damageTable[spawnIndex * 2 + 1]);
                    while (GameUtil.rectOverlaps(damageTable[spawnIndex * 2] - 50, damageTable[spawnIndex * 2 + 1] - 50,
                                                 100, 100, player.posX, player.posY, 1, 1)) {
                        spawnIndex = GameUtil.randomInt(4);
                        enemy.setPosition(damageTable[spawnIndex * 2], damageTable[spawnIndex * 2 + 1]);
                    }
                }

                if (enemy.roamState == 0) {
                    if (!player.locked && !enemy.isFarFrom(player.posX, player.posY, enemy.hitboxWidth, enemy.hitboxHeight)) {
                        enemy.attackDelay++;

                        boolean shouldAttack = false;

                        if (Math.abs(player.posX - enemy.posX) < enemy.leashX &&
                            Math.abs(player.posY - player.sightHeight / 2 - (enemy.posY - enemy.sightHeight / 2)) < enemy.sightHeight / 2 + 2) {
                            if (enemy.posX - player.posX <= 0) {
                                enemy.facing = 3;
                            } else if (enemy.posX - player.posX > 0) {
                                enemy.facing = 2;
                            }
                            if (enemy.attackDelay >= Enemy.hitStunLimit) {
                                shouldAttack = true;
                            }
                        } else if (Math.abs(player.posY - player.sightHeight / 2 - (enemy.posY - enemy.sightHeight / 2)) < enemy.leashY &&
                                   Math.abs(player.posX - enemy.posX) < enemy.sightWidth / 2 + 2) {
                            if (enemy.posY - player.posY <= 0) {
                                enemy.facing = 1;
                            } else if (enemy.posY - player.posY > 0) {
                                enemy.facing = 0;
                            }
                            if (enemy.attackDelay >= Enemy.hitStunLimit) {
                                shouldAttack = true;
                            }
                        }

                        if (shouldAttack) {
                            enemy.tier++;
                            enemy.setMode(2);
                            enemy.attackDelay = 0;
                            enemy.stunDuration = 0;
                            if (GameUtil.randomInt(10) < 7) {
                                enemy.idleTimer = enemy.weight + 1;
                            }
                        } else if (enemy.stunDuration > 15) {
                            chaseTarget(enemy, player.posX, player.posY, 14);
                        }
                        enemy.stunDuration++;
                    }
                } else if (enemy.roamState == 1) {
                    switch (enemy.facing) {
                    case 0:
                        enemy.setAction(18);
                        enemy.posY -= 10;
                        break;
                    case 1:
                        enemy.setAction(16);
                        enemy.posY += 10;
                        break;
                    case 2:
                        enemy.setAction(17);
                        enemy.posX -= 10;
                        break;
                    case 3:
                        enemy.setAction(19);
                        enemy.posX += 10;
                        break;
                    }

                    if (enemy.posX - enemy.spawnX <= -(enemy.sightWidth / 2)) {
                        enemy.facing = 3;
                    } else if (enemy.posX - enemy.spawnX > enemy.sightWidth / 2) {
                        enemy.facing = 2;
                    } else if (enemy.posY - enemy.spawnY <= -(enemy.sightHeight / 2)) {
                        enemy.facing = 1;
                    } else if (enemy.posY - enemy.spawnY > enemy.sightHeight / 2) {
                        enemy.facing = 0;
                    } else {
                        enemy.roamState = 0;
                        currentSpell = new SkillEffect(this, enemy);
                        currentSpell.applySkill(13);
                        addEffect(currentSpell);
                        enemy.setMode(3);
                        enemy.setAction(20);
                        enemy.facing = 1;
                    }
                }
            }
        } else if (enemy.state == 3) {
            if (!currentSpell.active) {
                enemy.setActive(true);
                mode = 0;
            }
        } else if (enemy.state == 2) {
            if (enemy.attackDelay != 0) {
                runTremor(1, 4, 1);
            }
        } else if (enemy.state == 5) {
            if (GameCanvas.starburstActive || battleOver) {
                return;
            }

            battleActive = true;
            if (enemy.roamState == 0) {
                if (effectQueues == null) {
                    spawnParticles(enemy.posX, enemy.posY - enemy.sprite.getHeight() / 2);
                }
                if (effectQueues[0].size() == 0) {
                    enemy.roamState = 1;
                    effectQueues = null;
                }
            } else {
                battleOver = true;
                resetBattle();
            }
        }
    }

       public void renderScene(Graphics g) {

        if (!BeginMidlet.paused) {
            switch(this.costumeId) {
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
                this.endPhase = 1;
            }
        }

       drawProgress(this.step);
    }

    public static void drawProgress(int step) {

            GameUtil.drawTextBox(tipTexts[frameIndex], 20, GameCanvas.screenHeight / 2 - GameCanvas.font.stringWidth(tipTexts[frameIndex]) * 10 / GameCanvas.screenWidth - 10, GameCanvas.screenWidth - 40, 20, 16777215);

        ImageManager.queueImage(42, GameCanvas.screenWidth / 2, GameCanvas.screenHeight - 10, 33);
        ImageManager.queueTyped((byte) 1, GameCanvas.screenWidth / 2 - 55, GameCanvas.screenHeight - 18, step * 10, 2, true, 20, 48127, 2000);
        ImageManager.queueLine(GameCanvas.screenWidth / 2 - 55, GameCanvas.screenHeight - 18, GameCanvas.screenWidth / 2 - 55 + step * 10, GameCanvas.screenHeight - 18, 20,  39389, 2000);
        GameUtil.drawText(0, "" + (step * 9 + 1) + "%", GameCanvas.screenWidth / 2 + 10, GameCanvas.screenHeight - 30, 2000);

    }

    private void runLoadPhase() {
try{
        switch(this.step) {
            case 1:
                    ImageManager.enableCache();

                    GameUtil.reset();
                if (!loaded) {
                    loadFromStore();
                }

                drawSunFlag = false;
                drawSnowFlag = false;
                inVillage = false;
                heroAttacking = false;
                drawStarFlag = false;
                hintSiteActive = false;
                autoAttack = false;
                flakePositions = null;
                flakeSpeeds = null;
                dropTable = null;
                clearLevelState();
               GameCanvas.stopMusic(false);
                if (camera != null) {
                    camera.release();
                  TileMap.cache = null;
                    camera = null;
                }
                runTremor(0, 2, 0);
                money = 0;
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
cameraX = eventRecord.readShort();
                cameraY = eventRecord.readShort();
                cameraTargetY = eventRecord.readShort();
                cameraTargetX = eventRecord.readShort();

                break;

            case 7:
               if (player == null) {
                 initHero();
                 }
                player.placeAt(eventRecord.readShort(), eventRecord.readShort());
                player.facing = eventRecord.readByte();
                player.locked = eventRecord.readBoolean();
                player.setAction(4);

                if (!loaded){
                  readHeroState(eventRecord);
                } else {
                  player.hp = eventRecord.readShort();
                }

                setFlyMode(player.locked, false);

                player.setActive(true);
                readLabels(eventRecord);
                break;

            case 9:
readAll(eventRecord);
                break;
            case 10:
                           battleActive = true;
                setEnemyDrawAt(1);

                centerCamera();
               allowSave = eventRecord.readBoolean(); musicOn = eventRecord.readBoolean();
               autoPlay = eventRecord.readBoolean(); GameScene.canArchive = eventRecord.readBoolean();
                    rebuildRenderList(musicOn);

                                if (!loaded) {
                for (int i = 0; i < keyCodes.length; ++i) {
                  keyCodes[i] = eventRecord.readByte();
                  keyCodes2[i] = eventRecord.readByte();

                }

                boxesReady = eventRecord.readBoolean();
                debugMode = eventRecord.readBoolean();
                editMode = eventRecord.readBoolean();
                defeatPending = eventRecord.readBoolean();
                playTime = eventRecord.readInt();
                paused = eventRecord.readBoolean();
                if (paused) {
                  backMap = eventRecord.readString();
                  backMapKsox = eventRecord.readString();
                  backPlayerX = eventRecord.readShort();
                  backPlayerY = eventRecord.readShort();
                  backPlayerDir = eventRecord.readByte();
                }
                readMaps(eventRecord);
                }

              canExit = canFight;
               canFight = true;
               ScriptBridge.currentScript = eventRecord.readString();
               autoSave = eventRecord.readBoolean();
               continuanceActive = eventRecord.readBoolean();

              if (continuanceActive) {
                continuanceRects = new Vector();
                byte b = eventRecord.readByte();
                for (int i = 0; i < b; ++i) {
                  short[] coords = new short[]{
                    eventRecord.readShort(), eventRecord.readShort(),
                      eventRecord.readShort(), eventRecord.readShort()};
                  continuanceRects.addElement(coords);
                }
              }

              difficulty = eventRecord.readByte();
              camera.offsetGids(difficulty);
              int size = cache.size();
             for (int i = 0; i < size; ++i) {
                   Actor var2 = (Actor)cache.elementAt(i);
                    ImageManager.unmarkImageUsed(var2.control.offsetY);
                   var2.control.offsetY += difficulty;
                   ImageManager.markImageUsed(var2.control.offsetY);
               }

                    GameCanvas.playMusic(eventRecord.readString(), -1);

                      if (eventRecord.readBoolean()) {
                  setWantTime(cameraY2);
                } else {
                  setWantTime(0);
                }

                if (eventRecord.readShort() > 0) {
                  runCycleTremor(mouseX, mouseY, dayPhase);
                }

                bldgTargetX = eventRecord.readShort();
                bldgTargetY = eventRecord.readShort();
                backMapState = eventRecord.readString();
                fightCode = eventRecord.readByte();

                      lastY = eventRecord.readShort();
                      enemyNum = eventRecord.readShort();
               enemyIndex = eventRecord.readShort();

                  if (!loaded) {
                 loaded = eventRecord.readBoolean();
                 soundOn = eventRecord.readBoolean();
                 difficulty2 = eventRecord.readByte();
                 strength = eventRecord.readShort();
                 agility = eventRecord.readShort();
                 fireWidth = eventRecord.readShort();
                 wisdom = eventRecord.readShort();
                 if (difficulty2 > 0) {
                        spawnAttack(null, 10);
                    }

                    this.autoAttack = eventRecord.readBoolean();

                    if (canFly) {
                    soundOn = true;
                }

                eventRecord.close();
                }

                    ImageManager.getImageById(175);
                for (int i = 119; i <= 171; ++i) {

                       ImageManager.markImageUsed(i);
                }

                for (int i = 3; i < GameUtil.imageIdList.length - 1; ++i) {
                        ImageManager.markImageUsed(GameUtil.imageIdList[i]);
                }

                 ImageManager.markImageUsed(86);
                  ImageManager.markImageUsed(98);

                    effectTemplate = ImageManager.getSpriteFlagged(SkillEffect.skillPaths[4] + ".sprite", SkillEffect.skillPaths[4], GameUtil.flagged);

                   this.auxSprite = ImageManager.getSpriteFlagged("/xgg.sprite", "xgg", GameUtil.flagged);

                    ImageManager.preloadImages(ImageManager.getUsedImageIds());

                break;

            case 11:
            this.exitRequested = true;

                break;
        }} catch (IOException var4) {

                   var4.printStackTrace();
      }

    }

    private void runResetPhase() {
        switch(this.step) {
        case 1:
                  ImageManager.enableCache();
                drawSunFlag = false;
                drawSnowFlag = false;
                inVillage = false;
                heroAttacking = false;
                drawStarFlag = false;
                hintSiteActive = false;
                autoAttack = false;
                exitRequested = false;

                if (!dirty2) {
                        loaded = false;
                  DataStream.clearStore("event");
                }

                  battleActive = false;
                 mode = 0;
              dirty2 = false;
                flakePositions = null;
                flakeSpeeds = null;
                dropTable = null;
                 clearLevelState();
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
               difficulty = 0;
                 runTremor(0, 2, 0);
                money = 0;
                  particleSprites = null;
                  busy = false;
                 musicOn = true;
                   autoPlay = true;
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
                   autoSave = true;
                   cameraX = 0;
                   cameraY = 0;
                 cameraTargetY = camera.mapWidth;
               cameraTargetX = camera.mapHeight;
                    if (activeScript2 != null) {
                 activeScript2.stop(true);
                  activeScript2 = null;
                }

                 canExit = canFight;
                 canFight = true;
                  break;
          case 10:
                    if(camera != null)
                        camera.offsetGids(difficulty);

                    int size = cache.size();

                for (int i = 0; i < size; ++i) {
                    Actor var2 = (Actor)cache.elementAt(i);
                       ImageManager.unmarkImageUsed(var2.control.offsetY);
                      var2.control.offsetY += difficulty;
                        ImageManager.markImageUsed(var2.control.offsetY);
                   }

                       for (int i = 119; i <= 172; ++i) {

                          ImageManager.markImageUsed(i);
                 }

              for (int i = 3; i < GameUtil.imageIdList.length - 1; ++i) {
                      ImageManager.markImageUsed(GameUtil.imageIdList[i]);
            }

                ImageManager.markImageUsed(98);
                 ImageManager.markImageUsed(86);

                  effectTemplate = ImageManager.getSpriteFlagged(SkillEffect.skillPaths[4] + ".sprite", SkillEffect.skillPaths[4], GameUtil.flagged);

                  auxSprite = ImageManager.getSpriteFlagged("/xgg.sprite", "xgg", GameUtil.flagged);

                  ImageManager.preloadImages(ImageManager.getUsedImageIds());

                rebuildRenderList(musicOn);

                 break;
        }

    }

    public static void addParticle(Item item) {
          item.offsetX = 16;
               item.offsetY = 8;
                items.addElement(item);
            dirty = true;
    }

    public void removeParticle(Item item) {
                 item.itemSprite = null;
        items.removeElement(item);

        dirty = true;
    }

    public static void runSetCameraPosition(int slot, int kind, int index) {
        // 同一物品或技能只能占用一个快捷栏位
        for (int i = 0; i < 4; ++i) {
            if (keyCodes[i] == kind && keyCodes2[i] == index) {

                keyCodes[i] = 0;
                effectsPool[i] = null;
                        break;
            }
        }

        keyCodes[slot] = (byte) kind;

        keyCodes2[slot] = (byte) index;
        switch (keyCodes[slot]) {
            case 1:
                effectsPool[slot] = Item.bag[index];
                        break;
        }
   }

     public void drawSlot(int slot, int x, int y) {
        switch (keyCodes[slot]) {
            case 1:
                if (effectsPool[slot] != null) {
                    effectsPool[slot].draw(x, y - 2, 2000);
                }

                break;
            case 2:
                if (player.equipIds[keyCodes2[slot]] != 0) {
                    SkillEffect.skillSprite.loadSkillData(player.equipAnimIds[keyCodes2[slot]]);
                    SkillEffect.skillSprite.playAt(x, y, 2000);
                }

                break;
        }

    }

 public void useSlot(int slot) {
if (battleMode) {
            startBattle();
          return;
       }

        switch (keyCodes[slot]) {
            case 1:
                if (effectsPool[slot] != null && Item.useItem(player, effectsPool[slot])) {
                    for (int i = 0; i < Item.bag.length; ++i) {
                        if (Item.bag[i] != null && Item.bag[i] == effectsPool[slot]) {
                            Item.removeAt(i);
                            break;
                        }
                    }

                    int count = 0;
                    Item item = null;

                    int i;
                    for (i = 0; i < Item.bag.length; ++i) {
                        if (Item.bag[i] != null && Item.bag[i].category == effectsPool[slot].category
                            && Item.bag[i].variant == effectsPool[slot].variant) {
                            ++count;
                            item = Item.bag[i];
                            break;
                        }
                    }

                    if (count > 0) {
                        effectsPool[slot] = item;
                    } else {
                        effectsPool[slot] = null;
                    }
                }
                break;
            case 2:
                if (!autoPlay || player.locked) {
                    return;
                }

                if (player.equipIds[keyCodes2[slot]] != 0 && player.state != 3 && activeFormation == null) {
                    SkillEffect skill = new SkillEffect(this, player);
                    skill.applySkill(player.equipIds[keyCodes2[slot]]);
                    if (player.mp < skill.radius && GameUtil.infiniteMagic && this.isInitialized) {
                        if (GameCanvas.notifyQueue.size() == 0) {
                            GameCanvas.pushNotify("魔法值不够", 2000, 500);
                        }
                    } else {
                        activeFormation = skill;
                        player.setMode(3);
                        if (activeFormation.duration == 0) {
                            player.frameIndex = 0;
                        } else {
                            player.frameIndex = 4;
                        }

                        player.idleTimer = 5;
                        player.canAct = false;
                        if (GameUtil.infiniteMagic && this.isInitialized) {
                            player.changeMp(-activeFormation.radius);
                        }

                        if (activeFormation.kind == 3) {
                            player.changeHp(activeFormation.damage);
                        }
                    }
                }
                break;
        }

    }

    public static void advanceTick() {
if (battleMode) {
            return;
        }

        ++playTime;
        boolean flag = false;
        // 游戏时长到达阈值时提升等级
        switch (playTime) {
            case 1:
                flag = true;
                difficultyLevel = 1;
                break;
            case 50:
                flag = true;
                difficultyLevel = 2;
                break;
            case 150:
                flag = true;
                difficultyLevel = 3;
                break;
            case 350:
                flag = true;
                difficultyLevel = 4;
                break;
            case 600:
                flag = true;
                difficultyLevel = 5;
                break;
            case 900:
                flag = true;
                difficultyLevel = 6;
                break;
            case 1500:
                flag = true;
                difficultyLevel = 7;
                break;
            case 2500:
                flag = true;
                difficultyLevel = 8;
                break;
            case 4000:
                flag = true;
                difficultyLevel = 9;
                break;
            case 6000:
                flag = true;
                difficultyLevel = 10;
        }

    }

}
