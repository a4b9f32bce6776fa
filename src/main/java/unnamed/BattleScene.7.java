package unnamed;
import java.util.Vector;

public class BattleScene extends Scene implements RegionCheck, ScriptListener {
    public static TileMap battleMap; // 战斗地图
    public static byte cameraSpeed = 10;
    private static byte cameraMode;
    public static Script activeScript;
    public static Actor[] actorArray;
    public static Enemy player; //当前玩家角色
    public static Vector npcList = new Vector(); //带提示标记的NPC列表
    private static Vector actors = new Vector(); //场景中的机关对象（BossBox）列表
    public static Vector monsters = new Vector(); //怪物列表
    private static Vector monsters2 = new Vector(); //怪物释放的附加攻击对象列表
    private static Vector effects = new Vector(); //技能效果列表
    private static Vector cartoonList = new Vector();
    private static Vector cache = new Vector();
    public static Vector items = new Vector(); //掉落物品列表
    public static byte mode; //为0时不更新单位
    private static Script nextScript; //由机关触发加载的脚本
    public static Script cartoonRequester; //等待机关移动完成的脚本
    public static boolean autoPlay = true;
    private static Vector triggers = new Vector();
    private static byte difficulty;
    public static boolean battleMode;
    public static boolean soundOn = true;
    public static SkillEffect activeFormation; //当前生效的技能效果
    public static boolean musicOn = true;
    public static boolean canFight = true;
    public static boolean dirty; //单位列表发生变动的标记
    public static boolean paused = false;
    public static short backPlayerY;
    public static boolean loaded;
    boolean dirty2;

    public static Vector alerts = new Vector(); //提示规则列表
    public static int frameCount = 0; //帧计数，用于屏幕抖动
    private static byte menuState = 0;
    //屏幕抖动方式：0 无，1 纵向，2 横向，3 环绕，4 斜向

    public static byte shakeStrength; //抖动幅度（方式1、2）
    public static int frameCount2 = 0; //抖动剩余帧数，归零时停止抖动
    public static boolean autoSave = true;
    public static short abortPercent; //焦点角色血量降到该百分比时结束战斗，为0时需将其击败
    public static short enemyIndex = 0; //>0 按类型统计剩余怪物，<0 按编号统计
    public static short enemyNum = -1; //剩余怪物数不超过该值时结束战斗，-1 为关闭
    public static short lastY = -1; //玩家血量降到该百分比时结束战斗，-1 为关闭
    public static Enemy focusActor; //决定战斗结束的目标角色
    public static boolean active = true;
    private static byte bonusLevel;
    private static byte battleState;
    private Vector deadUnits = new Vector(); //已死亡单位列表
    public short bossMoney; //boss掉落的金钱总数，分四份掉落
    public byte[] bossPhysicLevels; //类型2掉落物参数
    public byte[] bossWeaponLevels; //类型0掉落物参数
    public byte[] bossRecoveryLevels; //类型1掉落物参数
    public short[] bossPhysicIds; //bossPhysicLevels对应的掉落概率（千分比）
    public short[] bossWeaponIds; //bossWeaponLevels对应的掉落概率（千分比）
    public short[] bossRecoveryIds; //bossRecoveryLevels对应的掉落概率（千分比）

    public static short bldgTargetX = 0; //推石失败时石头的复位坐标x
    public static short bldgTargetY = 0; //推石失败时石头的复位坐标y
    public static boolean inSafeZone;
    private static String backMapState = ""; //战斗结束时加载的脚本路径
    private static byte fightCode = -1; //战斗结束时执行的fight段编号
    public int frameCount3 = 0; //提示刷新计数
    static Vector[] effectQueues = null; //两组受击特效队列
    static Animation effectTemplate;
    Animation auxSprite;
    public static short luck = 0; //倒计时，归零时发动一次攻击
    public static byte difficulty2 = 0;

    public static Animation effectSprite;
    public static short[][] slotOffsets = new short[4][2]; //怪物站位偏移
    public static boolean battleOver;

    private void updateActors() {
        int actor_count = actors.size() - 1;
        for (int idx = actor_count; idx >= 0; idx--) {
            BossBox box;
            if ((box = (BossBox) actors.elementAt(idx)) == null) {
                continue;
            }
            switch (box.state) {
                case 2:
                    if (Item.equipped[Item.weaponSlot] != null && Item.equipped[Item.weaponSlot].hitboxRight == 2
                            && GameUtil.spritesCollide(player.effectSprite, box.control, 0, 1)) {
                        nextScript = ImageManager.loadScript(box.scriptName);
                        if (nextScript != null) {
                            BattleScene.clearMode();
                            nextScript.startAt("main");
                        }
                        box.scriptName = "";
                        box.state = 3;
                    }
                    break;

                case 5:
                    int moveX = Math.min(box.idleAnim, Math.abs(box.x - box.targetX));
                    int moveY = Math.min(box.walkAnim, Math.abs(box.y - box.targetY));
                    if (box.x < box.targetX) {
                        box.x += moveX;
                    } else if (box.x > box.targetX) {
                        box.x -= moveX;
                    }
                    if (box.y < box.targetY) {
                        box.y += moveY;
                    } else if (box.y > box.targetY) {
                        box.y -= moveY;
                    }
                    // 到达目标后唤醒等待中的脚本
                    if (box.x == box.targetX && box.y == box.targetY) {
                        if (cartoonRequester != null) {
                            cartoonRequester.setStopped(true);
                            cartoonRequester = null;
                        }
                        box.state = 0;
                    }
                    break;

                case 6:
                    if (box.control.isWaiting()) {
                        if (--box.frameLoops <= 0) {
                            BattleScene.releaseBox(box);
                        }
                    }
                    break;

                case 7:
                    short[] rect = box.control.getFrameRect();
                    box.hitboxLeft = rect[2];
                    box.hitboxTop = rect[3];
                    break;

                case 8:
                    if (!inSafeZone && GameUtil.rectsOverlap(player.x - 5,
                            player.y - 10, 10,
                            10, box.targetX, box.targetY, 1, 1)) {
                        inSafeZone = true;
                        Script script = ImageManager.loadScript("/npc/stjg.s");
                        if (script != null) {
                            BattleScene.clearMode();
                            script.startAt("main");
                        }
                        BattleScene.stopPlayer();
                        return;
                    } else if (inSafeZone) {
                        if (!GameUtil.rectsOverlap(player.x - 10, player.y
                                - 10, 20, 10,
                                box.targetX - 10, box.targetY - 10,
                                20, 20)) {
                            Script script = ImageManager.loadScript("/npc/stjg.s");
                            inSafeZone = false;
                            if (null != script) {
                                BattleScene.clearMode();
                                script.startAt("main");
                            }
                            BattleScene.stopPlayer();
                            return;
                        }
                        break;
                    }

                    if (player.inRangeOf(box)) {
                        // 玩家贴近石头时按朝向推动
                        if (GameUtil.rectsOverlap(player.x - player.hitboxLeft / 2 - 2,
                                player.y - player.hitboxTop - 3,
                                player.hitboxLeft + 4, player.hitboxTop + 6,
                                box.x - box.hitboxLeft / 2, box.y - box.hitboxTop, box.hitboxLeft, box.hitboxTop)) {
                            switch (player.lastAction) {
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
                                box.setPosition(bldgTargetX, bldgTargetY);
                            }
                        }
                        // 石头到达目标位置，执行其脚本
                        if ((GameUtil.rectsOverlap(box.x - 5, box.y - 10,
                                10, 10, box.targetX,
                                box.targetY, 1, 1))) {
                            nextScript = ImageManager.loadScript(box.scriptName);
                            if (nextScript != null) {
                                BattleScene.clearMode();
                                nextScript.startAt("main");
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
                        for (int j = 0, max = 4; j < max; j++) {
                            spawnEffect((byte) 4, 0, (bossMoney / 4), box);
                        }
                        for (int j = 0; j < bossPhysicLevels.length; j++) {
                            if (GameUtil.randomBelow(1000) < bossPhysicIds[j]) {
                                spawnEffect((byte) 2, bossPhysicLevels[j], 0, box);
                            }
                        }
                        for (int j = 0; j < bossWeaponLevels.length; j++) {
                            if (GameUtil.randomBelow(1000) < bossWeaponIds[j]) {
                                spawnEffect((byte) 0, bossWeaponLevels[j], 0, box);
                            }
                        }
                        for (int j = 0; j < bossRecoveryLevels.length; j++) {
                            if (GameUtil.randomBelow(1000) < bossRecoveryIds[j]) {
                                spawnEffect((byte) 1, bossRecoveryLevels[j], 0, box);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void spawnEffect(byte type, int level, int money, Actor box) {
        Item effect = Item.create(type, level, money);
        effect.setPosition(box.x, box.y - 12);
        effect.targetX = (short) (box.x + GameUtil.randomRange(-20, 20));
        effect.targetY = (short) (box.y + GameUtil.randomRange(16, 32));
        effect.controlled = true;
        effect.pendingState = 2;
        addParticle(effect);
    }

    private void checkFightEnd() {
        boolean result = false;
        //检查剩余怪物数量
        if (enemyNum != -1) {
            int count = monsters.size();
            if (enemyIndex > 0) {
                count = 0;
                for (int idx = monsters.size() - 1; idx >= 0; idx--) {
                    if (((Enemy) monsters.elementAt(idx)).hitboxRight == enemyIndex) {
                        count++;
                    }
                }
            } else if (enemyIndex < 0) {
                count = 0;
                for (int idx = monsters.size() - 1; idx >= 0; idx--) {
                    if (((Enemy) monsters.elementAt(idx)).pendingAction == -enemyIndex) {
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
                    } else if (focusActor.attackState == 2) {
                        result = true;
                        focusActor = null;
                    }
                }
            } else if (focusActor.hp <= (focusActor.maxHp * abortPercent / 100)) {
                result = true;
                focusActor.levelUpTo(0);
                focusActor.attackTimer = 20;
                focusActor = null;
            }
        }
        //检查角色血量是否低于最低阈值
        if (lastY != -1 && player != null) {
            if (player.hp <= (player.maxHp * lastY / 100)) {
                result = true;
                lastY = -1;
            }
        }
        if (result) {
            player.setInputLocked(true);
            ImageManager.loadScript(backMapState).startAt("fight" + fightCode);
        }
    }

    private void updateShake() {
        switch (menuState) {
            case 1:   //纵向抖动
                if (frameCount % 2 == 0) {
                    battleMap.scrollY += shakeStrength;
                } else {
                    battleMap.scrollY -= shakeStrength;
                }
                break;
            case 2:    //横向抖动
                if (frameCount % 2 == 0) {
                    battleMap.scrollX += shakeStrength;
                } else {
                    battleMap.scrollX -= shakeStrength;
                }
                break;
            case 3:    //环绕抖动
                if (frameCount % 4 == 0) {
                    battleMap.scrollX += 4;
                } else if (frameCount % 4 == 2) {
                    battleMap.scrollX -= 4;
                }
                if (frameCount % 4 == 1) {
                    battleMap.scrollY -= 4;
                } else if (frameCount % 4 == 3) {
                    battleMap.scrollY += 4;
                }
                break;
            case 4:    //斜向小幅抖动
                if (frameCount % 2 == 0) {
                    battleMap.scrollX += 1;
                } else {
                    battleMap.scrollX -= 1;
                }
                if (frameCount % 2 == 0) {
                    battleMap.scrollY += 1;
                } else {
                    battleMap.scrollY -= 1;
                }
                break;
            default:
                break;
        }
        if (frameCount2 > 0) {
            frameCount2--;
            if (frameCount2 == 0) {
                menuState = 0;
            }
        }
    }

    private void updateAlerts() {
        int count = npcList.size();
        frameCount3++;
        for (int index1 = count - 1; index1 >= 0; index1--) {
            RoutedActor alert = (RoutedActor) npcList.elementAt(index1);
            if (alert == null) {
                continue;
            }
            if (isSpriteAreaClear(alert)) {
                continue;
            }
            int alert_count = alerts.size();
            for (int index2 = 0; index2 < alert_count; index2++) {
                if (frameCount3 % 10 == 0) {
                    Alert entry = (Alert) alerts.elementAt(index2);
                    if (alert.hitboxRight == entry.targetId) {
                        if (entry.mode != 1) {
                            if (alert.idleTarget == null) {
                                alert.setIdleTarget(ImageManager.getSprite("/tanhao.sprite", "/tanhao.png"));
                            }
                            if (alertMatches(entry)) {
                                alert.idleTarget.setSequence(1);
                            } else if (entry.mode == 0) {
                                alert.idleTarget.setSequence(0);
                            }
                        }
                        break;
                    }
                }
            }

            if (alert.keepBlinking) {
                if (alert.blinkCount > alert.blinkLimit) {
                    npcList.removeElementAt(index1);
                }
            }
        }
    }

    private void updateParticles() {
        Item effect = null;
        for (int i = items.size() - 1; i >= 0; i--) {
            effect = (Item) items.elementAt(i);
            if (effect.targetX != 0 && effect.targetY != 0) {
                // 掉落时的弹跳高度
                byte[] drops = {-3, -5, -7, -8, -6, -3, -1};
                if (effect.walkAnim >= 0 && effect.walkAnim < drops.length) {
                    effect.yOffset = drops[effect.walkAnim++];
                } else {
                    effect.yOffset = 0;
                }
                if (effect.x != effect.targetX || effect.y != effect.targetY) {
                    int diffM = (effect.targetX - effect.x) / 2;
                    int diffN = (effect.targetY - effect.y) / 2;
                    if (diffM < 2) {
                        diffM = effect.targetX - effect.x;
                    }
                    if (diffN < 2) {
                        diffN = effect.targetY - effect.y;
                    }
                    if (!isTileWalkable(effect.x + diffM, effect.y + diffN)) {
                        effect.targetX = effect.x;
                        effect.targetY = effect.y;
                    } else {
                        if (canMoveTo(effect.x + diffM, effect.y + diffN, 8, 8, 4)) {
                            effect.setPosition(effect.x + diffM, effect.y + diffN);
                        } else {
                            effect.targetX = effect.x;
                            effect.targetY = effect.y;
                        }
                    }

                }
            }
        }
    }

    private void updateUnits() {
        if (musicOn && autoSave && mode != 0) {
            int queueIndex = 0;
            if (player != null) {
                for (int idx = monsters.size() - 1; idx >= 0; idx--) {
                    Enemy u = (Enemy) monsters.elementAt(idx);
                    if (u == null) {
                        monsters.removeElementAt(idx);
                        continue;
                    }
                    if (u.attackState == 2) {
                        dropFromQueue(u.hitboxRight);
                        if (u.charges == 0) {
                            deadUnits.addElement(u);
                            dirty = true;
                        }
                    } else {
                        if (u.kind == 3) {
                            dispatchAction(u, u.variant);
                        }
                        if (u.attackState == 0 && u.prevAction != 5
                                && u.prevAction != 6 && u.visible && !isSpriteAreaClear(u)) {
                            // 玩家攻击命中怪物
                            if (u.canAct) {
                                if (player.inRangeOf(u)) {
                                    if (player.effectSprite.collidesWith(u.control)) {
                                        if (u.variant == 10) {
                                            u.variant = 2;
                                            RoutedActor quest = (RoutedActor) findSpriteById(u.pendingAction, npcList);
                                            if (quest != null) {
                                                quest.returnToIdle(true);
                                            }
                                        }
                                        moveEnemy(player, u);
                                        queueEffect(0, 5, u, 1);
                                    }
                                }
                                if (u.hp <= 0) {
                                    continue;
                                }
                            }
                            // 怪物攻击命中玩家
                            if (u.prevAction == 2 && player.canAct) {
                                if (u.kind == 4) {
                                    int index = 1;
                                    short[] rect;
                                    while ((rect = u.control.getFrameRectAt(index)) != null) {
                                        if (GameUtil.rectsOverlap(u.x + rect[0],
                                                u.y + rect[1],
                                                rect[2], rect[3],
                                                player.x - player.hitboxLeft / 2,
                                                player.y - player.hitboxTop,
                                                player.hitboxLeft, player.hitboxTop)) {
                                            moveEnemy(u, player);
                                            queueEffect(0, 12, player, 1);
                                            break;
                                        }
                                        index++;
                                    }
                                } else if (u.inRangeOf(player)) {
                                    if (u.bodySprite != null) {
                                        if (u.bodySprite.collidesWith(player.control)) {
                                            moveEnemy(u, player);
                                            queueEffect(0, 12, player, 1);
                                        }
                                    } else if (GameUtil.spritesCollide(u.control, player.control, 1, 0)) {
                                        moveEnemy(u, player);
                                        queueEffect(0, 12, player, 1);
                                    }
                                }
                            }
                            if (u.kind == 1) {
                                updateAi(u, u.variant,
                                        slotOffsets[queueIndex][0],
                                        slotOffsets[queueIndex][1]);
                            } else if (u.kind == 2) {
                                updateBehaviour(u, u.variant);
                            } else if (u.kind == 4) {
                                spawnAttack(u, u.variant);
                            }
                            if (queueIndex < 3) {
                                queueIndex++;
                            }
                        }
                    }
                }
            }
            if (difficulty2 > 0 && luck > 0) {
                luck--;
                if (luck == 0) {
                    spawnAttack(null, 10);
                }
            }
            // 更新附加攻击对象
            for (int idx = monsters2.size() - 1; idx >= 0; idx--) {
                Actor m2 = (Actor) monsters2.elementAt(idx);
                switch (m2.hitboxRight) {
                    case 1:
                    case 3:
                        m2.frameLoops--;
                        m2.x += m2.idleAnim;
                        m2.y += m2.walkAnim;
                        break;
                    case 2:
                        if (m2.control.isFinished()) {
                            m2.control.setSequence(0);
                            m2.hitboxRight = 5;
                            m2.controlled = false;
                        }
                        break;
                    case 4:
                        if (m2.control.isFinished()) {
                            m2.control.setSequence(29);
                            m2.hitboxRight = 5;
                            m2.controlled = false;
                        }
                        break;
                    case 5:
                        if (m2.control.isFinished()) {
                            m2.control = null;
                            monsters2.removeElementAt(idx);
                            dirty = true;
                            continue;
                        }
                        break;
                    case 10:
                        if (m2.boundsTop > 0) {
                            m2.boundsTop--;
                            break;
                        }
                        m2.visible = true;
                        if (m2.control.isFinished()) {
                            m2.setAction(7);
                            m2.setOffset(m2.x, m2.y);
                            m2.setPosition(m2.x, (m2.y - 120));
                            m2.hitboxRight = 11;
                            m2.controlled = false;
                        }
                        continue;
                    case 11:
                        // 从高处落下
                        if (m2.y < m2.targetY) {
                            m2.y += 15;
                            effectSprite.draw(m2.targetX - battleMap.scrollX, m2.targetY -
                                    battleMap.scrollY, 1);
                            continue;
                        }
                        m2.setAction(8);
                        if (m2.control.isFinished()) {
                            m2.control = null;
                            monsters2.removeElementAt(idx);
                            dirty = true;
                            if (monsters2.size() <= 5 && luck == 0) {
                                luck = 10;
                            }
                            continue;
                        }
                        break;
                    default:
                        break;
                }
                if (m2.hitboxRight >= 50 && m2.hitboxRight < 60) {
                    if (m2.control.getSequence() == 6) {
                        if (m2.control.isFinished()) {
                            m2.setAction(2);
                            m2.visible = false;
                        }
                    } else if (m2.frameLoops > 0) {
                        m2.frameLoops--;
                    } else {
                        m2.visible = true;
                        if (m2.control.isFinished()) {
                            if (m2.control.getSequence() == 2) {
                                m2.control.setSequence(3);
                                m2.frameLoops = 4;
                            } else if (m2.control.getSequence() == 3) {
                                m2.control.setSequence(4);
                            } else {
                                m2.control = null;
                                monsters2.removeElementAt(idx);
                                dirty = true;
                                continue;
                            }
                        }

                    }
                }
                if (player.canAct && m2.prevAction == 0 && m2.control != null) {
                    if (m2.control.collidesWith(player.control)) {
                        moveEnemy(m2, player);
                        queueEffect(0, 12, player, 1);
                        m2.prevAction = 1;
                    }
                }
                if (m2.frameLoops < 0 && m2.hitboxRight < 50) {
                    m2.control = null;
                    monsters2.removeElementAt(idx);
                    dirty = true;
                }
            }
        }
    }

    private void updateFormations() {
        if (activeFormation != null && !activeFormation.active) {
            if (activeFormation.player.faction != 1 && activeFormation.player.prevAction == 3) {
                activeFormation.player.setInputLocked(true);
            }
            activeFormation = null;
        }
        for (int idx1 = effects.size() - 1; idx1 >= 0; idx1--) {
            SkillEffect effect = (SkillEffect) effects.elementAt(idx1);
            if (!effect.active) {
                effects.removeElementAt(idx1);
                if (effect == activeFormation) {
                    if (effect.player.faction != 1 && activeFormation.player.prevAction == 3) {
                        activeFormation.player.setInputLocked(true);
                    }
                    activeFormation = null;
                }
            } else if (effect.player != null) {
                if (effect.player.equals(player)) { //主角释放的技能命中怪物
                    for (int idx2 = 0; idx2 < effect.sprites.length; idx2++) {
                        Actor part = effect.sprites[idx2];
                        if (part != null && !isSpriteAreaClear(part)) {
                            for (int idx3 = 0; idx3 < monsters.size(); idx3++) {
                                Enemy monster = (Enemy) monsters.elementAt(idx3);
                                if (monster.attackState == 0
                                        && monster.prevAction != 5
                                        && monster.prevAction != 6 && monster.visible
                                        && !isSpriteAreaClear(monster)) {
                                    if (monster.canAct) {
                                        if (part.control.collidesWith(monster.control)) {
                                            if (monster.variant == 10) {
                                                monster.variant = 2;
                                                RoutedActor routed = (RoutedActor) findSpriteById(monster.pendingAction, npcList);
                                                if (routed != null) {
                                                    routed.returnToIdle(true);
                                                }
                                            }
                                            effect.handleFrame(idx2);
                                            stepActor(((Enemy) effect.player).getAttackPower() + effect.damage, monster);
                                            queueEffect(0, effect.effectArgs[0], monster, 1);
                                            queueEffect(1, effect.effectArgs[1], monster, 1);
                                            break;
                                        }
                                    }
                                }
                            }
                        }

                    }
                } else if (effect.player.faction == 5) { //敌方释放的技能命中主角
                    for (int idx2 = 0; idx2 < effect.sprites.length; idx2++) {
                        Actor part = effect.sprites[idx2];
                        if (part != null && !isSpriteAreaClear(part) && player.canAct &&
                                part.control.collidesRect(0, player.x - player.hitboxLeft / 2 - battleMap.getViewX(),
                                        player.y - player.hitboxTop - battleMap.getViewY(), player.hitboxLeft, player.hitboxTop)) {
                            stepActor(((Enemy) effect.player).bonusDamage + effect.damage, player);
                            queueEffect(0, effect.effectArgs[0], player, 1);
                            queueEffect(1, effect.effectArgs[1], player, 1);
                        }
                    }
                }
            }

            effect.update();
        }
        if (activeFormation != null) {
            activeFormation.accuracy--;
            if (activeFormation.accuracy < 0) {
                activeFormation = null;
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
            Animation[] set = new Animation[2];
            set[0] = ImageManager.copySprite(effectTemplate);
            set[0].setSequence(index);
            set[0].drawMode = (byte) mirror;
            if (bank == 0) {
                set[0].setPosition(target.x, target.y - (target.control.getHeight() * 1 / 2));
            } else {
                set[0].setPosition(target.x + 5, target.y - (target.control.getHeight() * 1 / 2) + 10);
            }
            if (index == 5) {
                set[1] = ImageManager.copySprite(auxSprite);
            }
            effectQueues[bank].addElement(set);
        }
    }

}
