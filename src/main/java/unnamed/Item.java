/*
 * Models one inventory item loaded from a game database row, and keeps as static state the
 * player's bag, the two equipped slots and the gold counters. loadItem fills an item from the
 * table of its category, and addItem then places it: physic and mission items stack by count,
 * while gold goes to changeGold, which lays coins out as stacks of at most stackLimit plus one
 * partial stack tracked in partialGold. Weapons gain levels through addExp, upgradeTo or the
 * forging effects in useItem, and levelUp adds each level's attack increment and unlocks skills at
 * levels 2 and 5. canEquip checks attribute requirements and moves an item's bonuses onto the
 * hero, so what it adds must match what it later subtracts. sortBag compacts and reorders the bag
 * in place.
 */
package unnamed;

public class Item extends Actor {

    /**
     * Shared frame set; loadItem gives each item its own copy and shows the frame chosen by
     * spriteIndex.
     */
    public static Sprite goodsSprite = ImageManager.getSprite("/goods.sprite", "/goods.png");
    /**
     * 0 weapon, 1 recovery, 2 physic, 3 mission, 4 gold; 5 and 6 carry only a prefix text and a
     * fixed frame.
     */
    public byte category = 0; // category
    public byte spriteIndex;         // sprite frame index

    public byte mark;
    /**
     * Set by loadItem when sellPrice stays 0, which holds for mission, gold and categories 5 and
     * 6, since those branches never read a price.
     */
    public boolean depleted;
    public String itemName;      // 名称
    public short itemLevel;
    /**
     * useItem switches on this value; 8 to 16 have effects and any other value does nothing.
     */
    public short effectType;      // 使用效果

    /**
     * Selects which hero attribute canEquip compares with requireValue: 1 force, 2 celerity, 3
     * stamina, 4 spirit, 5 two of them depending on the slot, and any other value means no check.
     */
    public short requireType;
    public short requireValue;
    /**
     * Halved after loading for weapon, recovery and physic items; for gold it is the number of
     * coins in the stack.
     */
    public int amount;
    public short sellPrice;      // 卖出价格
    /**
     * For weapons, index 0 is the current attack and indexes 1 to 5 the attack added on reaching
     * that level, so stats[0] is a running sum.
     */
    public short[] stats = new short[6];
    /**
     * Index 0 holds the accumulated proficiency; index n is the amount needed to reach level n,
     * and a 0 entry blocks further gain.
     */
    public short[] exp = new short[6];
    /**
     * Filled from skillIds at levels 2 and 5; a 0 entry means no skill, and canEquip pushes both
     * entries into the hero's skill slots.
     */
    public byte[] learnedSkills = new byte[2];
    public short magicAttack;
    public byte level = 0;           // weapon level
    public byte refined;        // 是否是精加工
    public short hpBonus;
    public short dodgeBonus;
    public short armor;
    /**
     * Text placed before and after the main number in describe; weapon and recovery rows hold both
     * in one column separated by 'a'.
     */
    private String prefix = "";
    private String suffix = "";

    public short healAmount;
    public short manaAmount;
    /**
     * expandBag and reset grow the bag from this value rather than from bag.length, so it must
     * stay in step with the bag's size.
     */
    public static short capacity = 0;
    public static byte capacityStep = 6;
    /**
     * Starts at capacity plus capacityStep slots, which is 6 until reset replaces it.
     */
    public static Item[] bag = new Item[capacity + capacityStep];
    /**
     * The slot at weaponSlot holds the weapon whose learned skills and sprite are given to the
     * hero.
     */
    public static Item[] equipped = new Item[2];
    public static byte weaponSlot = 0;
    public static byte expMultiple = 1;
    public static byte moneyMultiple = 1;
    public static byte dropMultiple = 1;
    /** Whether new weapons are created at their maximum level */
    public static boolean equipMax = false;
    public static boolean autoPotion = false;
    /** Largest amount of gold held by one stack */
    public static int stackLimit = 99999;
    /** Total gold currently held */
    public static int goldTotal = 0;
    public static int maxGold = 999999;
    /** Amount held by the partial gold stack */
    public static int partialGold = 0;
    /**
     * Each database is loaded on first use by loadItem and kept for every later item.
     */
    public static Database weaponDb;
    public static Database physicDb;
    public static Database recoveryDb;
    public static Database missionDb;
    public String spritePath;
    /**
     * Two skill ids drawn at random when the weapon is loaded, one for each unlock level.
     */
    public byte[] skillIds;
    public boolean dirty;
    /**
     * Stack size; only physic and mission items grow it past 1, capped at 99 by addItem.
     */
    public byte count = 1;
    /**
     * When set, canEquip changes the slots without touching hero stats, and useItem skips the hp
     * and mp change of effects 8 to 10.
     */
    public static boolean bypass = false;

    /**
     * Starts with a fixed velocity and actor kind 4; data and sprite come only from loadItem, so a
     * bare Item has no sprite.
     */
    public Item() {
        super(null);
        this.speedX = 2;
        this.speedY = -3;
        this.actorKind = 4;
    }

    /**
     * Fills the fields from the row keyed by id in the database of the given category. Where a
     * cell holds several values separated by '/', grade picks one; for gold, grade is the coin
     * amount. Cells are read with Integer.parseInt, so a non-numeric cell throws
     * NumberFormatException.
     */
    public void loadItem(int category, int id, int grade) {
        this.category = (byte) category;
        this.id = (short) id;
        // addCopyToBag passes refined back to rebuild the same variant, and describe marks
        // recovery items as refined when it is 1.
        this.refined = (byte) grade;
        switch (this.category) {
            case 0: // weapon
                if (weaponDb == null) {
                    weaponDb = ImageManager.getModel("/gamedb/weapon.db");
                }
                String[] row = weaponDb.findRow(id + "");
                this.itemName = row[1];
                this.itemLevel = (short) Integer.parseInt(row[2]);
                this.effectType = (short) Integer.parseInt(row[3]);
                this.requireType = (short) Integer.parseInt(row[4]);
                this.requireValue = (short) Integer.parseInt(row[5]);
                String[] data = GameUtil.split(row[6], '/');
                int[] values;
                // A single value applies to every grade; otherwise weapons take the entry at grade
                // / 2, so grades 0 and 1 share the first entry and grades 2 and 3 the second.
                if (data.length == 1) {
                    this.amount = GameUtil.toIntArray(data)[0];
                } else {
                    this.amount = GameUtil.toIntArray(data)[grade / 2];
                }
                this.sellPrice = (short) Integer.parseInt(row[7]);
                for (int i = 0; i < this.stats.length; i++) {
                    data = GameUtil.split(row[8 + i], '/');
                    // Each stat is either a fixed number or, per grade, a "min,max" pair rolled
                    // with randomRange, so two weapons of the same id and grade can differ.
                    if (data.length == 1) {
                        this.stats[i] = (short) Integer.parseInt(data[0]);
                    } else {
                        values = GameUtil.toIntArray(GameUtil.split(data[grade], ','));
                        this.stats[i] = (short) GameUtil.randomRange(values[0], values[1]);
                    }
                }
                // Thresholds for levels 1 to 5 come from columns 14 to 18, and exp[0] stays 0 as
                // the running proficiency.
                for (int i = 1; i < this.exp.length; i++) {
                    this.exp[i] = (short) Integer.parseInt(row[14 + i - 1]);
                }
                this.hpBonus = (short) Integer.parseInt(row[19]);
                String[] affixes = GameUtil.split(row[20], 'a');
                this.prefix = affixes[0];
                this.suffix = affixes[1];
                this.spriteIndex = (byte) Integer.parseInt(row[21]);
                this.magicAttack = (short) Integer.parseInt(row[22]);
                this.spritePath = row[23];
                this.skillIds = new byte[2];
                data = GameUtil.split(row[24], ',');
                // One id is drawn from each comma-separated list; skillIds[0] unlocks at level 2
                // and skillIds[1] at level 5.
                this.skillIds[0] = (byte) Integer.parseInt(data[GameUtil.random(data.length)]);
                data = GameUtil.split(row[25], ',');
                this.skillIds[1] = (byte) Integer.parseInt(data[GameUtil.random(data.length)]);
                // New weapons start at level 1, so the level 1 increment is folded into the base
                // attack here instead of through levelUp.
                this.level = 1;
                this.stats[0] += this.stats[this.level];
                this.amount /= 2;
                break;
            case 1: // recovery
                if (recoveryDb == null) {
                    recoveryDb = ImageManager.getModel("/gamedb/recovery.db");
                }
                row = recoveryDb.findRow(id + "");
                this.itemName = row[1];
                this.itemLevel = (short) Integer.parseInt(row[2]);
                this.requireType = (short) Integer.parseInt(row[3]);
                this.requireValue = (short) Integer.parseInt(row[4]);
                data = GameUtil.split(row[5], '/');
                if (data.length == 1) {
                    this.amount = GameUtil.toIntArray(data)[0];
                } else {
                    // Recovery items index the amount list by grade directly, unlike weapons,
                    // which use grade / 2.
                    this.amount = GameUtil.toIntArray(data)[grade];
                }
                this.sellPrice = (short) Integer.parseInt(row[6]);
                this.dodgeBonus = (short) Integer.parseInt(row[7]);
                data = GameUtil.split(row[8], '/');
                if (data.length == 1) {
                    this.armor = (short) Integer.parseInt(data[0]);
                } else {
                    // Armor is either fixed or rolled from the grade's "min,max" pair, like weapon
                    // stats.
                    values = GameUtil.toIntArray(GameUtil.split(data[grade], ','));
                    this.armor = (short) GameUtil.randomRange(values[0], values[1]);
                }
                affixes = GameUtil.split(row[9], 'a');
                this.prefix = affixes[0];
                this.suffix = affixes[1];
                this.spriteIndex = (byte) Integer.parseInt(row[10]);
                this.amount /= 2;
                break;
            case 2: // physic
                if (physicDb == null) {
                    physicDb = ImageManager.getModel("/gamedb/physic.db");
                }
                row = physicDb.findRow(id + "");
                this.itemName = row[1];
                this.itemLevel = (short) Integer.parseInt(row[2]);
                this.effectType = (short) Integer.parseInt(row[3]);
                this.amount = Integer.parseInt(row[4]);
                this.sellPrice = (short) Integer.parseInt(row[5]);
                this.prefix = row[6];
                this.healAmount = (short) Integer.parseInt(row[7]);
                this.manaAmount = (short) Integer.parseInt(row[8]);
                this.spriteIndex = (byte) Integer.parseInt(row[9]);
                this.amount /= 2;
                break;
            case 3: // mission
                if (missionDb == null) {
                    missionDb = ImageManager.getModel("/gamedb/mission.db");
                }
                row = missionDb.findRow(id + "");
                this.itemName = row[1];
                this.effectType = (short) Integer.parseInt(row[2]);
                this.prefix = row[3];
                this.spriteIndex = (byte) Integer.parseInt(row[4]);
                break;
            case 4: // gold
                // The grade argument carries the coin count, so loadItem(4, 0, 500) makes a 500
                // coin stack; this amount is not halved.
                this.amount = grade;
                this.itemName = "金钱" + this.amount;
                this.prefix = "金钱";
                this.spriteIndex = 26;
                break;
            case 5:
                this.prefix = "可以增加物品栏数量";
                this.spriteIndex = 19;
                break;
            case 6:
                this.prefix = "任务信息";
                this.spriteIndex = 6;
        }
        if (this.sellPrice == 0) {
            this.depleted = true;
        }
        // The copy lets each item keep its own current frame, which is set from spriteIndex.
        this.sprite = ImageManager.copySprite(goodsSprite);
        this.setAction(this.spriteIndex);
    }

    /**
     * Only weapons below level 5 whose next threshold is non-zero gain proficiency. At most one
     * level is gained per call and the surplus carries over: at level 1 with exp[2] 100 and exp[0]
     * 90, adding 30 gives 120, which leaves 20 and reaches level 2.
     */
    public void addExp(int exp) {
        if (this.category != 0 || this.level == 5 || this.exp[this.level + 1] == 0) {
            return;
        }
        this.exp[0] += exp;
        if (this.exp[0] >= this.exp[this.level + 1]) {
            this.exp[0] -= this.exp[this.level + 1];
            this.levelUp();
            // At the top level the counter is cleared, so describe no longer shows proficiency.
            if (this.level == 5) {
                this.exp[0] = 0;
            }
        }
    }

    /**
     * Calls levelUp once per missing level; null and non-weapons are ignored, and levelUp's own
     * checks can make a call do nothing.
     */
    public static void upgradeTo(Item item, int level) {
        if (item != null) {
            if (item.category != 0) {
                return;
            }
            for (int i = item.level; i < level; i++) {
                item.levelUp();
            }
        }
    }

    /**
     * Refuses at level 5 or above and while the battle player has no hp; this reads
     * BattleScene.player, so that player must exist.
     */
    public void levelUp() {
        if (this.level >= 5 || BattleScene.player.hp <= 0) {
            return;
        }
        this.level++;
        // Adds the new level's increment: stats 30, 5, 6 give attack 35 at level 1, and reaching
        // level 2 adds 6 for 41.
        this.stats[0] += this.stats[this.level];
        boolean equipped = false;
        // Only the weapon in the active slot passes the increment to the player now; canEquip
        // later subtracts the whole stats[0], so the two stay matched.
        if (this.equals(Item.equipped[Item.weaponSlot])) {
            equipped = true;
            BattleScene.player.attack += this.stats[this.level];
        }
        String[] data = null;
        // Levels 2 and 5 unlock the first and second skill, and an equipped weapon also puts the
        // skill into the player's slot right away.
        if (this.level == 2) {
            this.learnedSkills[0] = this.skillIds[0];
            if (equipped) {
                BattleScene.player.setSkillSlot(0, this.learnedSkills[0]);
            }
            data = SkillEffect.loadSkillData(this.skillIds[0]);
        } else if (this.level == 5) {
            this.learnedSkills[1] = this.skillIds[1];
            if (equipped) {
                BattleScene.player.setSkillSlot(1, this.learnedSkills[1]);
            }
            data = SkillEffect.loadSkillData(this.skillIds[1]);
        }
        // Notifications appear only for the equipped weapon; the second field of the loaded skill
        // data is the text shown.
        if (equipped) {
            GameCanvas.pushNotify(this.itemName + "提升到" + this.level + "级", 2000, 500);
            if (data != null) {
                GameCanvas.pushNotify("获得技能：" + data[1], 2000, 500);
            }
        }
    }

    public static boolean addToBag(Item item) {
        return addItem(item, 0);
    }

    /**
     * Builds a fresh item from the same category, id and grade, then overwrites the rolled values
     * so the copy matches: weapons take level, learned skills and all stats, and recovery items
     * take armor. Both items share the same learnedSkills array by reference, and neither
     * proficiency nor count is carried over.
     */
    public static boolean addCopyToBag(Item item) {
        if (item == null) {
            return false;
        }
        Item copy = new Item();
        copy.loadItem(item.category, item.id, item.refined);
        if (item.category == 0) {
            copy.level = item.level;
            copy.learnedSkills = item.learnedSkills;
            for (int i = 0; i < copy.stats.length; i++) {
                copy.stats[i] = item.stats[i];
            }
        } else if (item.category == 1) {
            copy.armor = item.armor;
        }
        return addItem(copy, 0);
    }

    /**
     * A negative amount removes gold; the result is false when amount is 0 or when the total would
     * drop below zero.
     */
    public static boolean addGold(int amount) {
        return changeGold(amount, 0);
    }

    /**
     * Keeps goldTotal as the sum and lays it out in the bag as full stacks of stackLimit coins
     * plus at most one partial stack, whose size is kept in partialGold. Only type 0, the bag, is
     * handled.
     */
    private static boolean changeGold(int amount, int type) {
        if (amount == 0) {
            System.out.println("添加金钱为0");
            return false;
        }
        Item[] container = null;
        int currentGold = 0;
        int overflow = 0;
        switch (type) {
            case 0:
                container = bag;
                currentGold = goldTotal;
                overflow = partialGold;
        }

        // The total is checked and stored before any stack changes, so the return value depends
        // only on these checks and not on finding free slots.
        int newTotal = currentGold + amount;
        if (newTotal < 0) {
            System.out.println("金钱减少小于0");
            return false;
        }
        switch (type) {
            case 0:
                goldTotal = newTotal;
        }

        int absAmount = Math.abs(amount);
        // The amount is split into whole stacks and a signed rest, since Java's % keeps the sign
        // of amount: with stackLimit 99999, 250000 gives 2 stacks and 50002, and -150000 gives 1
        // stack and -50001.
        int fullStacks = absAmount / stackLimit;
        int remainder = amount % stackLimit;
        boolean updated = false;
        // The loop runs until both parts are placed or taken. overflow follows the partial stack's
        // size, and updated marks that overflow already names a stack made or split in this call,
        // so later steps keep it.
        for (int i = 0; i < container.length && (fullStacks != 0 || remainder != 0); i++) {
            if (amount > 0) {
                if (container[i] == null) {
                    if (fullStacks > 0) {
                        container[i] = new Item();
                        container[i].loadItem(4, 0, stackLimit);
                        fullStacks--;
                        if (fullStacks <= 0 && remainder == 0) {
                            overflow = 0;
                            break;
                        }
                    } else if (remainder > 0) {
                        // With no partial stack, the rest becomes a new partial stack in this
                        // empty slot.
                        if (overflow == 0) {
                            container[i] = new Item();
                            container[i].loadItem(4, 0, remainder);
                            overflow = remainder;
                            break;
                        } else if (remainder + overflow > stackLimit) {
                            int excess = remainder + overflow - stackLimit;
                            container[i] = new Item();
                            container[i].loadItem(4, 0, excess);
                            remainder = stackLimit - overflow;
                            overflow = excess;
                            updated = true;
                        }
                    }
                } else if (remainder > 0 && container[i].category == 4 && container[i].amount < stackLimit) {
                    container[i].amount += remainder;
                    if (container[i].amount >= stackLimit) {
                        remainder = container[i].amount - stackLimit;
                        container[i].amount = stackLimit;
                        if (!updated) {
                            overflow = 0;
                        }
                    } else {
                        overflow = container[i].amount;
                        remainder = 0;
                    }
                }
            } else {
                // Removal only touches gold stacks.
                if (container[i] == null || container[i].category != 4) {
                    continue;
                }
                if (container[i].amount == stackLimit) {
                    // Whole stacks are removed before the rest is taken.
                    if (fullStacks > 0) {
                        container[i] = null;
                        fullStacks--;
                        if (fullStacks <= 0 && remainder == 0) {
                            overflow = 0;
                            break;
                        }
                    } else if (remainder < 0) {
                        // With no partial stack, or a full one, the rest comes out of this full
                        // stack, which then becomes the partial stack.
                        if (overflow == 0 || overflow == stackLimit) {
                            container[i].amount += remainder;
                            overflow = container[i].amount;
                            remainder = 0;
                        } else if (remainder < -overflow) {
                            container[i].amount += remainder + overflow;
                            remainder = -overflow;
                            overflow = container[i].amount;
                            updated = true;
                        }
                    }
                } else {
                    // A partial stack absorbs the negative rest; if it drops to zero or below it
                    // is removed and the deficit moves on to the next gold stack.
                    container[i].amount += remainder;
                    if (container[i].amount <= 0) {
                        remainder = container[i].amount;
                        container[i] = null;
                        if (!updated) {
                            overflow = 0;
                        }
                    } else {
                        overflow = container[i].amount;
                        remainder = 0;
                    }
                }
            }
        }
        switch (type) {
            case 0:
                // Stores the tracked partial size for the next call.
                partialGold = overflow;
        }
        return true;
    }

    /**
     * Gold never takes a slot here directly; it goes through changeGold with location as its type.
     * Physic and mission items raise the count of the first matching stack below 99, and then the
     * passed object itself is not stored. Any other item takes the first empty slot, and false
     * means the bag is full.
     */
    private static boolean addItem(Item item, int location) {
        if (item == null) {
            return false;
        }
        if (item.category == 4) {
            return changeGold(item.amount, location);
        }
        Item[] target = null;
        switch (location) {
            case 0:
                target = bag;
        }

        // physic and mission items stack up to 99
        if (item.category == 2 || item.category == 3) {
            for (int i = 0; i < target.length; i++) {
                if (target[i] != null && target[i].category == item.category && target[i].id == item.id && target[i].count < 99) {
                    target[i].count++;
                    return true;
                }
            }
        }

        for (int i = 0; i < target.length; i++) {
            if (target[i] == null) {
                target[i] = item;
                return true;
            }
        }
        return false;
    }

    public static void removeAt(int index) {
        decreaseAt(bag, index, 0);
    }

    /**
     * Takes one unit from the slot and clears it when the count reaches 0; empty slots are
     * ignored. Gold stacks have count 1, so they go whole, their coins leave goldTotal, and
     * removing the partial stack also clears partialGold.
     */
    private static void decreaseAt(Item[] array, int index, int location) {
        if (array[index] == null) {
            return;
        }
        if (array[index].category == 4 && location == 0) {
            goldTotal -= array[index].amount;
            if (array[index].amount != stackLimit) {
                partialGold = 0;
            }
        }
        array[index].count--;
        if (array[index].count <= 0) {
            array[index] = null;
        }
    }

    /**
     * With equipMax set, weapons reach level 5 at once through levelUp, so its player checks apply
     * here too.
     */
    public static Item create(int category, int id, int grade) {
        Item item = new Item();
        item.loadItem(category, id, grade);
        if (equipMax && category == 0) {
            upgradeTo(item, 5);
        }
        return item;
    }

    /**
     * Takes one unit from the first matching slot only.
     */
    public static void removeByType(int category, int id) {
        for (int i = 0; i < bag.length; i++) {
            if (bag[i] != null && bag[i].category == category && bag[i].id == id) {
                Item.removeAt(i);
                break;
            }
        }
    }

    /**
     * Builds the display text by category: a level 2 weapon with attack 41 reads "2级", the name,
     * ':', prefix, 41 and suffix, followed by proficiency when exp[0] is not 0.
     */
    public String describe() {
        if (this.category == 0) {
            return (this.level == 0 ? "" : this.level + "级") + this.itemName + ":" + this.prefix + this.stats[0] + this.suffix + (this.exp[0] == 0 ? "" : ",熟练度" + this.exp[0]);
        }
        if (this.category == 1) {
            if (this.refined == 1) {
                return this.itemName + "（精）" + ":" + this.prefix + this.armor + this.suffix;
            }
            return this.itemName + ":" + this.prefix + this.armor + this.suffix;
        }
        if (this.category == 4) {
            return this.prefix + this.amount;
        }
        if (this.category == 5 || this.category == 6) {
            return this.prefix;
        }
        return this.itemName + ":" + this.prefix;
    }

    /**
     * Besides checking, this equips: once requirements pass, it removes the old item's bonuses
     * from the hero, stores item in the slot and adds the new bonuses. A null item empties the
     * slot with no requirement check. Type 5 tests spirit and celerity for slot 0, and force and
     * stamina for any other slot.
     */
    public static boolean canEquip(Enemy hero, int slot, Item item) {
        if (slot < 0 || slot > 2) {
            return false;
        }
        switch (item == null ? 0 : item.requireType) {
            case 1:
                if (hero.force < item.requireValue) {
                    return false;
                }
                break;
            case 2:
                if (hero.celerity < item.requireValue) {
                    return false;
                }
                break;
            case 3:
                if (hero.stamina < item.requireValue) {
                    return false;
                }
                break;
            case 4:
                if (hero.spirit < item.requireValue) {
                    return false;
                }
                break;
            case 5:
                if (slot == 0) {
                    if (hero.spirit < item.requireValue || hero.celerity < item.requireValue) {
                        return false;
                    }
                } else if (hero.force < item.requireValue || hero.stamina < item.requireValue) {
                    return false;
                }
        }
        // Bonuses are subtracted from the same fields they were added to, so an equipped item's
        // values may only change through levelUp, which updates the hero as well.
        if (equipped[slot] != null && !bypass) {
            hero.attack -= equipped[slot].stats[0];
            hero.bonusArmor -= equipped[slot].armor;
            hero.maxHp -= equipped[slot].hpBonus;
            hero.dodge -= equipped[slot].dodgeBonus;
            hero.bonusDamage -= equipped[slot].magicAttack;
            // Unequipping the weapon clears every skill slot.
            if (item == null && slot == weaponSlot) {
                for (int i = 0; i < hero.skillSlots.length; i++) {
                    hero.setSkillSlot(i, 0);
                }
            }
        }
        equipped[slot] = item;
        if (item != null && !bypass) {
            hero.attack += item.stats[0];
            hero.bonusArmor += item.armor;
            hero.maxHp += item.hpBonus;
            hero.dodge += item.dodgeBonus;
            hero.bonusDamage += item.magicAttack;
            if (slot == weaponSlot) {
                // Unlearned entries are 0, so the matching slots are cleared too.
                for (int i = 0; i < item.learnedSkills.length; i++) {
                    hero.setSkillSlot(i, item.learnedSkills[i]);
                }
                // The current action is saved and action 8 set while sprites may be swapped, and
                // the saved action is restored afterwards.
                int action = hero.getCurrentAction();
                hero.setAction(8);
                // The sword sprite and effect image are reloaded only when the weapon's image
                // differs from the one in use, and the old image slots are released first.
                if (ImageManager.indexOfResource(item.spritePath) != hero.bodySprite.resourceIndex) {
                    ImageManager.resetImageSlot(hero.bodySprite.resourceIndex);
                    ImageManager.resetImageSlot(hero.effectSprite.resourceIndex);
                    if (!hero.inFlight) {
                        hero.setBodySprite(ImageManager.getSpriteFlagged("/sword.sprite", item.spritePath, GameUtil.spriteFlag));
                    }
                    // the last digit of the sprite path picks the effect image
                    hero.effectSprite.resourceIndex = (short) (20 + (item.spritePath.charAt(item.spritePath.length() - 1) - 48));
                    // With spriteFlag set, the effect image is split into frames of frameSize;
                    // otherwise both images are loaded by id and by name.
                    if (GameUtil.spriteFlag) {
                        ImageManager.splitImage(hero.effectSprite.resourceIndex, hero.effectSprite.frameSize);
                    } else {
                        ImageManager.getImageById(hero.effectSprite.resourceIndex);
                        ImageManager.getImageByName(item.spritePath);
                    }
                }
                hero.setAction(action);
            }
        }
        return true;
    }

    /**
     * Applies the effect chosen by effectType to the hero. False means nothing happened and,
     * except for null, a reason was shown; true covers every other case, including unknown types.
     */
    public static boolean useItem(Enemy hero, Item item) {
        if (item == null) {
            System.out.println("使用空的物品");
            return false;
        }
        switch (item.effectType) {
            case 8:
            case 9:
            case 10:
                // Effects 8 to 10 change hp and mp together; the floating number shows mana for 8
                // and healing for 9 and 10.
                if (!bypass) {
                    hero.changeHp(item.healAmount);
                    hero.changeMp(item.manaAmount);
                    if (item.effectType == 9 || item.effectType == 10) {
                        hero.addFloatingText(item.healAmount, false);
                    } else if (item.effectType == 8) {
                        hero.addFloatingText(item.manaAmount, false);
                    }
                }
                break;
            case 11:
                // Effect 11 returns to the map only where GameScene.canArchive allows it and the
                // player is not in the village.
                if (!GameScene.canArchive || BattleScene.inVillage) {
                    GameCanvas.pushNotify("此地图无法使用回城卷轴", 2000, 200);
                    return false;
                }
                GameCanvas.map.returnToMap(true);
                break;
            case 12:
                // Effect 12 gambles: when random(100) is below 50 it heals by healAmount,
                // otherwise it hurts by the same amount.
                if (GameUtil.random(100) < 50) {
                    hero.changeHp(item.healAmount);
                    hero.addFloatingText(item.healAmount, false);
                } else {
                    hero.changeHp(-item.healAmount);
                    hero.addFloatingText(-item.healAmount, false);
                }
                break;
            case 13:
                GameScene.revivalOn = true;
                break;
            case 14:
                // Effect 14 forges the equipped weapon only below level 3, and effect 15 covers
                // levels 3 and 4; each raises exactly one level through levelUp.
                if (Item.equipped[Item.weaponSlot] != null) {
                    if (Item.equipped[Item.weaponSlot].level < 3) {
                        Item.equipped[Item.weaponSlot].levelUp();
                        break;
                    } else {
                        GameCanvas.pushNotify("请使用高级锻造石", 2000, 200);
                        return false;
                    }
                }
                GameCanvas.pushNotify("没有装备武器", 2000, 200);
                return false;
            case 15:
                if (Item.equipped[Item.weaponSlot] != null) {
                    if (Item.equipped[Item.weaponSlot].level >= 5) {
                        GameCanvas.pushNotify("当前武器已经满级", 2000, 200);
                        return false;
                    }
                    if (Item.equipped[Item.weaponSlot].level >= 3) {
                        Item.equipped[Item.weaponSlot].levelUp();
                        break;
                    } else {
                        GameCanvas.pushNotify("请使用初级锻造石", 2000, 200);
                        return false;
                    }
                }
                GameCanvas.pushNotify("没有装备武器", 2000, 200);
                return false;
            case 16:
                // Effect 16 flashes the screen white (0xFFFFFF) and makes every monster, except
                // kind 3 and those already in death state 1, drop loot and enter death state 1.
                BattleScene.startFlash(2, 16777215);
                int monsterCount = BattleScene.monsters.size();
                for (int i = 0; i < monsterCount; i++) {
                    Enemy monster = (Enemy) BattleScene.monsters.elementAt(i);
                    if (monster.kind != 3 && monster.deathState != 1) {
                        monster.dropLoot();
                        monster.deathState = 1;
                    }
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Sums counts across all matching slots, so several stacks of one id add up.
     */
    public static int countOf(int category, int id) {
        int total = 0;
        for (int i = 0; i < bag.length; i++) {
            if (bag[i] != null
                    && bag[i].category == category
                    && bag[i].id == id) {
                total += bag[i].count;
            }
        }
        return total;
    }

    /**
     * Grows capacity by 6 per slot and copies the old items to the front; the copy needs the new
     * capacity to be at least the old length.
     */
    public static void expandBag(int slots) {
        Item[] old = Item.bag;
        capacity += 6 * slots;
        Item.bag = new Item[capacity];
        System.arraycopy(old, 0, Item.bag, 0, old.length);
    }

    /**
     * capacity is raised by the new 18-slot step rather than set, so from 0 the bag becomes 18
     * slots. The equipped slots and gold counters are cleared too, but hero stats are not changed
     * here.
     */
    public static void reset() {
        capacityStep = 18;
        capacity += Item.capacityStep;
        bag = new Item[capacity];
        equipped = new Item[2];
        goldTotal = 0;
        partialGold = 0;
    }

    /**
     * Full means no null slot; stacks below their limit still count as occupied.
     */
    public static boolean isBagFull() {
        for (int i = 0; i < bag.length; i++) {
            if (bag[i] == null) {
                return false;
            }
        }
        return true;
    }

    public static int countEmpty() {
        int emptySlots = 0;
        for (int i = 0; i < bag.length; i++) {
            if (bag[i] == null) {
                emptySlots++;
            }
        }
        return emptySlots;
    }

    /**
     * Works in four passes: it packs items to the front, orders them by category from highest to
     * lowest, moves the gold stacks that then lead to the back of the packed run, and orders each
     * category run by ascending id. Each ordering pass stops at the first empty slot, which
     * packing makes the end of the items.
     */
    public static void sortBag() {
        int start = 0;
        int end = bag.length - 1;
        // move items to the front, filling empty slots
        for (; end >= start; end--) {
            if (bag[end] == null) {
                continue;
            }
            // Moves the item at end into the first gap before it; after the move the remaining
            // iterations only copy null into null.
            for (int i = start; i < end; i++) {
                if (bag[i] == null) {
                    bag[i] = bag[end];
                    bag[end] = null;
                }
            }
        }
        // order by category, highest first
        for (int i = start + 1; i < bag.length && bag[i] != null && bag[i - 1] != null; i++) {
            // Insertion sort: an item with a higher category than its neighbour is shifted left
            // past every lower category.
            if (bag[i].category <= bag[i - 1].category) {
                continue;
            }
            Item temp = bag[i];
            int j;
            for (j = i - 1; j > start - 1 && bag[j] != null && bag[j].category < temp.category; j--) {
                bag[j + 1] = bag[j];
            }
            bag[j + 1] = temp;
        }
        // move the leading gold stacks behind the other items
        int endIdx = start;
        // endIdx becomes the index of the first non-gold item, which equals the number of leading
        // gold stacks, and tempLen the number of items after them up to the first empty slot. If
        // the first item is not gold, nothing moves.
        int tempLen = start;
        boolean found = false;
        for (int i = start; i < bag.length; i++) {
            // On a full bag the scan stops at the last slot, so the item there keeps its place.
            if (bag[i] == null || i == bag.length - 1) {
                tempLen = i - endIdx;
                break;
            }
            if (found || bag[i].category == 4) {
                continue;
            }
            endIdx = i;
            if (i == start) {
                break;
            }
            found = true;
        }
        // Rotates the run: [G, G, M, P, W, empty] gives endIdx 2 and tempLen 3, and ends as [M, P,
        // W, G, G, empty].
        if (found) {
            Item[] temp = new Item[endIdx - start];
            for (int i = 0; i < temp.length; i++) {
                temp[i] = bag[i + start];
            }
            for (int i = 0; i < tempLen; i++) {
                bag[i + start] = bag[endIdx + i];
            }
            for (int i = 0; i < temp.length; i++) {
                bag[tempLen + i + start] = temp[i];
            }
        }
        // within a category, order by id
        for (int i = start + 1; i < bag.length && bag[i] != null && bag[i - 1] != null; i++) {
            // Only neighbours of the same category are compared, so each shift stops at a category
            // boundary and the category order holds.
            if (bag[i].category == bag[i - 1].category
                    && bag[i].id < bag[i - 1].id) {
                Item temp = bag[i];
                int j;
                for (j = i - 1; j > start - 1 && bag[j] != null
                        && bag[j].category == temp.category
                        && bag[j].id > temp.id; j--) {
                    bag[j + 1] = bag[j];
                }
                bag[j + 1] = temp;
            }
        }
    }
}
