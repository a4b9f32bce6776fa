package unnamed;
import java.util.Vector;

public class BattleScene extends Scene implements Drawable, Tickable
{
    public static Camera camera;
    public static Enemy player;

    private static Vector monsters2;
    private static Vector effects;

    public static Vector items;
    public static byte mode;

    private static Dialog currentDialog;

    private static Dialog nextScript;

    public static boolean battleActive;
    public static boolean soundOn;
    public static boolean dirty;
    public static boolean loaded;
    boolean dirty2;
    public static boolean autoSave;
    public static boolean active;
    static Vector[] effectQueues;
    public static short strength;
    public static short agility;
    public static short fireWidth;
    public static short wisdom;

    public static byte difficulty2;
    public static Sprite effectSprite;
    public static byte tileSize;
    public static byte brightness;
    public static boolean effectsOn;
    public static byte difficulty3;
    public static byte bossAiLevel;
    public static byte[] tileMap;
    public static boolean battleOver;
    public static SkillEffect currentSpell;
    public static byte cheatLevel;
    public static short[] damageTable;

    private boolean heroAttacking;

    private byte attackTimer;
    static Enemy activeMonster;
    static byte activeTimer;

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
            (array[0] = ImageManager.getSprite(String.valueOf(String.valueOf(SkillEffect.skillPaths[3]))
                    .concat(".sprite"), SkillEffect.skillPaths[3])).setFrame(8);
            array[0].speed = (byte)GameUtil.randomRange(2, 6);
            final Sprite sprite = array[0];
            final int n3 = x + GameUtil.randomRange(-10, 10);
            final int n4 = y + GameUtil.randomRange(-10, 40);
            sprite.setPosition(n3, n4);
            BattleScene.effectQueues[0].addElement(array);
        }
    }
    private void moveEnemy(final Actor testedActor, final Enemy monster)
    {
        final boolean hostileHit = (testedActor.equals(BattleScene.player));
        if (hostileHit)
        {
            BattleScene.activeMonster = monster;
            BattleScene.activeTimer = 0;
        }
        else if (!GameUtil.enabled)
        {
            return;
        }
        if (monster.paused)
        {
            return;
        }
        if (GameUtil.random(1000) < monster.armor && GameUtil.random(1000) >= testedActor.boundsTop)
        {
            monster.addFloatingText(0, false);
            return;
        }
        if (hostileHit)
        {
            if (Item.equipped[Item.weaponSlot] != null)
            {
                Item.equipped[Item.weaponSlot].addExp(1);
            }
            if (monster.kind == 3)
            {
                ++BattleScene.cheatLevel;
            }
            monster.idleTimer = 3;
            if (monster.kind != 3)
            {
                if (monster.variant != 2 && monster.variant != 3)
                {
                    if (monster.variant == 4)
                    {
                        if (GameUtil.random(10) < 3)
                        {
                            monster.attacking = true;
                            monster.frameIndex = 0;
                            monster.idleTimer = 5;
                        }
                    }
                    else if (monster.variant == 5 && GameUtil.random(10) < 5)
                    {
                        monster.attacking = true;
                        monster.frameIndex = 0;
                        monster.idleTimer = 5;
                    }
                }
                monster.facing = (byte)(testedActor.facing ^ 0x1);
                monster.setMode(4);
            }
            if (!monster.attacking)
            {
                if (BattleScene.player.comboStep == 2)
                {
                    monster.stepOffsets = new short[] {8, 5, 3, 2, 0, 0, 0 };
                }
                else
                {
                    monster.stepOffsets = new short[6];
                }
            }
            else
            {
                monster.stepOffsets = new short[] {2, 2, 2, 0, 0, 0, 0 };
            }
        }
        else
        {
            monster.idleTimer = 6;
            monster.stepOffsets = new short[] {4, 3, 2, 0, 0, 0, 0 };
            heroAttacking = true;
            attackTimer = 0;
            monster.facing = (byte)(testedActor.facing ^ 0x1);
            monster.setMode(4);
        }
        monster.canAct = false;
        int power = (short)-(testedActor.boundsLeft - monster.bonusArmor);
        if (power >= 0)
        {
            power = -1;
        }
        final int roll = GameUtil.random(1000);
        boolean crit = false;
        if (roll < testedActor.boundsRight)
        {
            power *= 2;
            crit = true;
            if (hostileHit)
            {
                BattleScene.runTremor(1, 6, 2);
            }
        }
        if (!monster.attacking)
        {
            monster.changeHp(power);
            int floatOffset = 0;
            if (hostileHit)
            {
                floatOffset = -BattleScene.player.level * 2;
            }
            monster.addFloatingText(power + floatOffset, crit);
        }
    }

    private void stepActor(final int damageValue, final Enemy monster)
    {
        if (monster.equals(BattleScene.player))
        {
            if (!GameUtil.enabled)
            {
                return;
            }
            heroAttacking = true;
            attackTimer = 0;
        }
        else
        {
            BattleScene.activeMonster = monster;
            BattleScene.activeTimer = 0;
        }
        if (monster.paused)
        {
            return;
        }
        if (monster.kind != 3)
        {
            monster.setMode(4);
        }
        else
        {
            ++BattleScene.cheatLevel;
        }
        monster.idleTimer = 3;
        monster.canAct = false;
        int power = (short)-(damageValue - monster.bonusArmor);
        if (power >= 0)
        {
            power = -1;
        }
        monster.changeHp(power);
        monster.addFloatingText(power, false);
    }

    public void spawnAttack(final Enemy monster, final int eventCode)
    {
        switch (eventCode)
        {
            case 1:
            case 3:
            {
                final Actor actor = new Actor(this);
                actor.frameLoops = 15;
                if (eventCode == 1)
                {
                    initProjectile(actor, monster, eventCode, 1);
                    actor.idleAnim = (byte)((BattleScene.player.posX - actor.posX << 8) / 10 >> 8);
                    actor.walkAnim = (byte)((BattleScene.player.posY - actor.posY << 8) / 10 >> 8);
                }
                else
                {
                    initProjectile(actor, monster, eventCode, 5);
                    actor.idleAnim = (byte)((BattleScene.player.posX - actor.posX << 8) / 5 >> 8);
                    actor.walkAnim = (byte)((BattleScene.player.posY - actor.posY << 8) / 5 >> 8);
                }
                BattleScene.monsters2.addElement(actor);
                break;
            }
            case 2:
            case 4:
            {
                final Actor actor = new Actor(this);
                actor.hitboxRight = (short)eventCode;
                actor.setPosition(BattleScene.player.posX, BattleScene.player.posY);
                if (eventCode == 2)
                {
                    (actor.sprite = ImageManager.getSprite(String.valueOf(String.valueOf(SkillEffect.skillPaths[3])).concat(".sprite"), SkillEffect.skillPaths[3]))
                            .setFrame(6);
                }
                else
                {
                    (actor.sprite = ImageManager.getSprite(String.valueOf(String.valueOf(SkillEffect.skillPaths[0])).concat(".sprite"), SkillEffect.skillPaths[0]))
                            .setFrame(28);
                }
                actor.spriteWidth = 10;
                actor.spriteHeight = 10;
                actor.controlled = true;
                actor.pendingState = 0;
                actor.boundsLeft = monster.boundsLeft;
                actor.boundsRight = monster.boundsRight;
                actor.boundsTop = monster.boundsTop;
                BattleScene.monsters2.addElement(actor);
                break;
            }

            case 10:
            {
                BattleScene.effectSprite = ImageManager.getSprite(String.valueOf(String.valueOf(SkillEffect.skillPaths[3]))
                        .concat(".sprite"), SkillEffect.skillPaths[3]);
                BattleScene.effectSprite.setFrame(10);
                for (int c = 30, i = 0; i < c; ++i)
                {
                    final Actor actor = new Actor(this);
                    actor.hitboxRight = (short)eventCode;
                    actor.setPosition(BattleScene.strength + 12 + GameUtil.random(BattleScene.fireWidth - 12),
                            BattleScene.agility + 12 + GameUtil.random(BattleScene.wisdom - 12));
                    (actor.sprite = ImageManager.getSprite(String.valueOf(String.valueOf(SkillEffect.skillPaths[3]))
                            .concat(".sprite"), SkillEffect.skillPaths[3]))
                            .setFrame(6);
                    actor.sprite.speed = 2;
                    actor.visible = false;
                    actor.boundsTop = (short)(i % 10 * 5 + GameUtil.random(10));
                    actor.spriteWidth = 10;
                    actor.spriteHeight = 10;
                    actor.boundsLeft = (short)(BattleScene.difficulty2 + BattleScene.player.bonusArmor);
                    actor.controlled = true;
                    actor.pendingState = 0;
                    BattleScene.monsters2.addElement(actor);
                }
                break;
            }
        }
        // codes 50-59: a row of shots around the player, direction given by the last digit
        if (eventCode >= 50 && eventCode < 60)
        {
            final int dir = eventCode % 50;
            int count = 4;
            if (dir >= 4)
            {
                count = 8;
            }
            for (int j = 0; j < count; ++j)
            {
                int spawnX = BattleScene.player.posX;
                int spawnY = BattleScene.player.posY;
                if (j >= 4)
                {
                    if (dir == 4)
                    {
                        spawnX = BattleScene.player.posX + 82 - 35 * (j % 4 + 1);
                    }
                    else if (dir == 5)
                    {
                        spawnX = BattleScene.player.posX - 17;
                        spawnY = BattleScene.player.posY - 82 + 35 * (j % 4 + 1);
                    }
                    else if (dir == 6)
                    {
                        spawnX = BattleScene.player.posX + 82 - 35 * (j % 4 + 1);
                        spawnY = BattleScene.player.posY - 17;
                    }
                }
                else if (dir == 0)
                {
                    spawnY = BattleScene.player.posY + 82 - 35 * (j + 1);
                }
                else if (dir == 1)
                {
                    spawnX = BattleScene.player.posX;
                    spawnY = BattleScene.player.posY - 82 + 35 * (j + 1);
                }
                else if (dir == 2)
                {
                    spawnX = BattleScene.player.posX + 82 - 35 * (j + 1);
                    spawnY = BattleScene.player.posY;
                }
                else if (dir == 3)
                {
                    spawnX = BattleScene.player.posX - 82 + 35 * (j + 1);
                    spawnY = BattleScene.player.posY;
                }
                else if (dir == 4)
                {
                    spawnY = BattleScene.player.posY - 82 + 35 * (j % 4 + 1);
                }
                else if (dir == 5)
                {
                    spawnX = BattleScene.player.posX + 17;
                    spawnY = BattleScene.player.posY + 82 - 35 * (j % 4 + 1);
                }
                else if (dir == 6)
                {
                    spawnX = BattleScene.player.posX - 82 + 35 * (j % 4 + 1);
                    spawnY = BattleScene.player.posY + 17;
                }
                final Actor actor = new Actor(this);
                (actor.sprite = ImageManager.getSprite(String.valueOf(String.valueOf(SkillEffect.skillPaths[3]))
                        .concat(".sprite"), SkillEffect.skillPaths[3]))
                        .setFrame(6);
                actor.setPosition(spawnX, spawnY);
                actor.frameLoops = (byte)(j % 4 * 8);
                initShot(actor, monster, eventCode);
                BattleScene.monsters2.addElement(actor);
            }
        }
        BattleScene.dirty = true;
    }

    private void initShot(final Actor shot, final Enemy source, final int type)
    {
        shot.hitboxRight = (short)type;
        shot.boundsLeft = source.boundsLeft;
        shot.boundsRight = source.boundsRight;
        shot.boundsTop = source.boundsTop;
    }

    private void initProjectile(final Actor shot, final Enemy source, final int type, final int frame)
    {
        shot.setPosition(source.posX, source.posY);
        (shot.sprite = ImageManager.getSprite(String.valueOf(String.valueOf(SkillEffect.skillPaths[3]))
                .concat(".sprite"), SkillEffect.skillPaths[3]))
                .setFrame(frame);
        shot.facing = source.facing;
        shot.hitboxRight = (short)type;
        shot.spriteWidth = 10;
        shot.spriteHeight = 10;
        shot.boundsLeft = source.boundsLeft;
        shot.boundsRight = source.boundsRight;
        shot.boundsTop = source.boundsTop;
    }

    public void addEffect(final SkillEffect skillEffect)
    {
        effects.addElement(skillEffect);
        BattleScene.dirty = true;
    }

    public void updateAi(final Enemy enemy, final int hitstop, final int leashX, final int leashY)
    {
        if (enemy.state == 4)
        {
            if (hitstop == 1)
            {
                enemy.stunDuration = 0;
                enemy.attackDelay = 0;
            }
            else if (enemy.attackDelay < hitstop * 4 + 2)
            {
                enemy.attackDelay = (byte)GameUtil.randomRange(hitstop * 4 + 2, hitstop * 5 + 5);
            }
            return;
        }
        if (enemy.state == 5)
        {
            return;
        }
        if (hitstop != 0 && hitstop != 10)
        {
            if (!player.hidden && !enemy.isFarFrom(player.posX, player.posY, enemy.hitboxWidth, enemy.hitboxHeight))
            {
                ++enemy.attackDelay;
                int strike = 0;
                if (Math.abs(player.posX - enemy.posX) < enemy.leashX && Math.abs(player.posY - player.spriteHeight / 2 - (enemy.posY - enemy.spriteHeight / 2)) < enemy.spriteHeight / 2 + 2)
                {
                    if (enemy.posX - player.posX <= 0)
                    {
                        enemy.facing = 3;
                    }
                    else if (enemy.posX - player.posX > 0)
                    {
                        enemy.facing = 2;
                    }
                    if (enemy.attackDelay >= Enemy.hitStunLimit)
                    {
                        strike = 1;
                    }
                }
                else if (Math.abs(player.posY - player.spriteHeight / 2 - (enemy.posY - enemy.spriteHeight / 2)) < enemy.leashY && Math.abs(player.posX - enemy.posX) < enemy.spriteWidth / 2 + 2)
                {
                    if (enemy.posY - player.posY <= 0)
                    {
                        enemy.facing = 1;
                    }
                    else if (enemy.posY - player.posY > 0)
                    {
                        enemy.facing = 0;
                    }
                    if (enemy.attackDelay >= Enemy.hitStunLimit)
                    {
                        strike = 1;
                    }
                }
                enemy.frameIndex = 0;
                if (strike != 0)
                {
                    enemy.setMode(2);
                    enemy.attackDelay = 0;
                    enemy.stunDuration = 0;
                }
                else if (enemy.stunDuration > 20)
                {
                    chaseTarget(enemy, leashX, leashY, 15 + enemy.variant);
                }
                ++enemy.stunDuration;
            }
            else
            {
                attackHero(enemy);
            }
        }
    }

    private void chaseTarget(final Enemy enemy, final int targetX, final int targetY, final int turnDelay)
    {
        if (enemy.stunDuration > 100)
        {
            enemy.stunDuration = 0;
            enemy.endAttack(false);
            return;
        }
        enemy.attackDelay = Enemy.hitStunLimit;
        if (enemy.state != 1)
        {
            enemy.setMode(1);
            enemy.charging = true;
        }
        else if (!enemy.charging)
        {
            enemy.stunDuration = 0;
            enemy.endAttack(false);
            return;
        }
        // move along x when the vertical gap dominates or is already closed
        int horizontal = 0;
        if (Math.abs(enemy.posY - player.posY) - enemy.spriteHeight > Math.abs(enemy.posX - player.posX) - enemy.spriteWidth || Math.abs(enemy.posY - player.posY) < enemy.spriteHeight)
        {
            horizontal = 1;
        }
        if (horizontal != 0 && enemy.posX - targetX <= -enemy.spriteWidth / 2 + 2)
        {
            enemy.facing = 3;
        }
        else if (horizontal != 0 && enemy.posX - targetX > enemy.spriteWidth / 2 - 2)
        {
            enemy.facing = 2;
        }
        else if (enemy.posY - targetY <= -enemy.spriteHeight / 2 + 2)
        {
            enemy.facing = 1;
        }
        else if (enemy.posY - targetY > enemy.spriteHeight / 2 - 2)
        {
            enemy.facing = 0;
        }
        else
        {
            enemy.endAttack(false);
        }
        if (turnDelay != 0 && enemy.facing != enemy.lastFacing)
        {
            final byte previous = enemy.lastFacing;
            enemy.lastFacing = enemy.facing;
            enemy.facing = previous;
            enemy.stunDuration = (short)turnDelay;
            enemy.endAttack(false);
        }
    }

    public void attackHero(final Enemy enemy)
    {
        enemy.stunDuration = 0;
        ++enemy.frameIndex;
        enemy.attackDelay = Enemy.hitStunLimit;
        if (GameUtil.intersects(enemy.posX, enemy.posY, 1, 1, enemy.homeX - tileSize / 2, enemy.homeY - tileSize / 2, tileSize, tileSize))
        {
            if (enemy.state != 1 && enemy.frameIndex >= 20)
            {
                if (GameUtil.randomRange(0, 100) > 50)
                {
                    return;
                }
                enemy.frameIndex = 0;
                brightness = (byte)GameUtil.randomRange(6, 10);
                enemy.setDirection(GameUtil.randomRange(0, 3));
            }
            else if (enemy.frameIndex >= brightness || !enemy.charging)
            {
                enemy.endAttack(false);
            }
        }
        else if (enemy.frameIndex >= 10)
        {
            enemy.returning = true;
            enemy.state = 1;
            enemy.walkTo(enemy.homeX, enemy.homeY);
        }
    }

    public void updateShooterAi(final Enemy enemy, final int level)
    {
        if (enemy.state == 4)
        {
            if (level == 1)
            {
                enemy.stunDuration = 0;
                enemy.attackDelay = 0;
            }
            else
            {
                enemy.attackDelay = (byte)GameUtil.randomRange(level * 3 + 2, level * 4 + 5);
            }
            return;
        }
        if (enemy.state == 3)
        {
            if (enemy.sprite.getFrame() == 2)
            {
                spawnAttack(enemy, enemy.attackType);
            }
            return;
        }
        if (enemy.state == 2)
        {
            if (enemy.attackDelay == 0)
            {
                spawnAttack(enemy, enemy.attackType);
            }
            ++enemy.attackDelay;
            return;
        }
        if (enemy.state == 5)
        {
            return;
        }
        if (level != 0 && level != 10)
        {
            if (!player.hidden && !enemy.isFarFrom(player.posX, player.posY, enemy.hitboxWidth, enemy.hitboxHeight))
            {
                if (enemy.isFarFrom(player.posX, player.posY, enemy.leashX, enemy.leashY) && !enemy.fleeing)
                {
                    if (enemy.stunDuration > 10)
                    {
                        chaseTarget(enemy, player.posX, player.posY, 0);
                    }
                    else
                    {
                        ++enemy.stunDuration;
                    }
                }
                else
                {
                    if (enemy.attackDelay < Enemy.hitStunLimit)
                    {
                        ++enemy.attackDelay;
                        return;
                    }
                    int n2 = 1;
                    int n3 = 1;
                    final int n4 = enemy.posX - player.posX;
                    final int n5 = enemy.posY - player.posY;
                    int dir;
                    if (Math.abs(n4) >= Math.abs(n5))
                    {
                        if (n4 > 0)
                        {
                            dir = 2;
                        }
                        else
                        {
                            dir = 3;
                        }
                    }
                    else if (n5 > 0)
                    {
                        dir = 0;
                    }
                    else
                    {
                        dir = 1;
                    }
                    if (!enemy.isFarFrom(player.posX, player.posY, 50, 50) && GameUtil.random(100) < 30 * level)
                    {
                        enemy.attackDelay = 20;
                        enemy.setDirection(dir ^ 0x1);
                        n2 = 0;
                        enemy.retreating = true;
                    }
                    if (n2 != 0)
                    {
                        enemy.attackDelay = 0;
                        enemy.stunDuration = 0;
                        enemy.facing = (byte)dir;
                        if (level > 2)
                        {
                            enemy.fleeing = true;
                        }
                        if (enemy.attackType != 1 && enemy.attackType != 3)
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
        if (enemy.state == 5)
        {
            return;
        }
        if (enemy.attackDelay < enemy.stunFrame)
        {
            if (enemy.state != 2)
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

    public void dispatchAction(final Enemy enemy, final int n)
    {
        if (!BattleScene.effectsOn)
        {
            return;
        }
        switch (n)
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

    private static void resetBattle()
    {
        BattleScene.tileMap = null;
        BattleScene.damageTable = null;
        BattleScene.currentSpell = null;
        BattleScene.bossAiLevel = 0;
        BattleScene.effectsOn = true;
        BattleScene.cheatLevel = 0;
        BattleScene.difficulty3 = 0;
    }

    private void updateMonster(final Enemy enemy)
    {
        if (enemy.state != 0 && enemy.state != 1)
        {
            if (enemy.state != 3)
            {
                if (enemy.state == 2)
                {
                    final int size = monsters2.size();
                    int n = 0;
                    for (int i = 0; i < size; ++i)
                    {
                        if (((Actor)monsters2.elementAt(i)).hitboxRight >= 50)
                        {
                            ++n;
                        }
                    }
                    if (n == 0)
                    {
                        enemy.endAttack(true);
                    }
                }
                else if (enemy.state == 5)
                {
                    if (GameCanvas.starburstActive)
                    {
                        return;
                    }
                    if (battleOver)
                    {
                        return;
                    }
                    BattleScene.battleActive = true;
                    if (enemy.phase == 0)
                    {
                        if (BattleScene.effectQueues == null)
                        {
                            spawnParticles(enemy.posX, enemy.posY - enemy.sprite.getHeight() / 2);
                        }
                        if (BattleScene.effectQueues[0].size() == 0)
                        {
                            enemy.phase = 1;
                            BattleScene.effectQueues = null;
                        }
                    }
                    else
                    {
                        removeActor(enemy);
                        battleOver = true;
                        resetBattle();
                    }
                }
            }
        }
        else
        {
            battleOver = false;
            if (enemy.hp <= 0)
            {
                GameCanvas.startStarburst(enemy.posX - camera.getScrollX(), enemy.posY - camera.getScrollY() - enemy.sprite.getHeight() / 2);
                enemy.state = 5;
                BattleScene.effectQueues = null;
                BattleScene.battleActive = false;
                BattleScene.player.endAttack(true);
                enemy.phase = 0;
                enemy.setAction(0);
                return;
            }
            if (enemy.phase == 0)
            {
                if (enemy.isFarFrom(player.posX, player.posY, enemy.leashX, enemy.leashY) && !enemy.fleeing)
                {
                    if (enemy.stunDuration > 10)
                    {
                        chaseTarget(enemy, player.posX, player.posY, 8);
                        if (!enemy.charging)
                        {
                            enemy.fleeing = true;
                        }
                    }
                    else
                    {
                        ++enemy.stunDuration;
                    }
                }
                else
                {
                    if (enemy.attackDelay < Enemy.hitStunLimit)
                    {
                        ++enemy.attackDelay;
                        return;
                    }
                    int n2 = 1;
                    int n3 = 1;
                    final int n4 = enemy.posX - player.posX;
                    final int n5 = enemy.posY - player.posY;
                    int dir;
                    if (Math.abs(n4) >= Math.abs(n5))
                    {
                        if (n4 > 0)
                        {
                            dir = 2;
                        }
                        else
                        {
                            dir = 3;
                        }
                    }
                    else if (n5 > 0)
                    {
                        dir = 0;
                    }
                    else
                    {
                        dir = 1;
                    }
                    if (!enemy.isFarFrom(player.posX, player.posY, 50, 50) && GameUtil.random(100) < 10)
                    {
                        enemy.attackDelay = 30;
                        enemy.setDirection(dir ^ 0x1);
                        n2 = 0;
                    }
                    if (n2 != 0)
                    {
                        enemy.attackDelay = 0;
                        enemy.stunDuration = 0;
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
            else if (enemy.phase == 1)
            {}
        }
    }

    static
    {
        BattleScene.monsters2 = new Vector();
        BattleScene.effects = new Vector();
        BattleScene.items = new Vector();
        BattleScene.soundOn = true;
        BattleScene.autoSave = true;
        BattleScene.active = true;
        BattleScene.effectQueues = null;
        BattleScene.strength = 0;
        BattleScene.agility = 0;
        BattleScene.fireWidth = 0;
        BattleScene.wisdom = 0;
        BattleScene.difficulty2 = 0;
        BattleScene.tileSize = 64;
        BattleScene.brightness = 0;
        BattleScene.effectsOn = true;
    }
}
