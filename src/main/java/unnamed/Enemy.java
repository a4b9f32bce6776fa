/*
 * Runs one combat actor, used both for enemies loaded from the enemy table and, through
 * loadHeroStats, for the hero. Kind 0 is the field default and takes the hero paths: a revival
 * prompt, combo attacks and skill casting. Each frame, tick first lets tickDefeat run the death
 * and revival states, then updates timers, sprite layers and any pending level-up, and dispatches
 * on mode to one animation handler (attack, hit, skill, death, rise, push). drawAt renders the
 * layered sprites, transient effects and floating numbers, and dropLoot grants experience and
 * spawns items once a non-hero death animation ends.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class Enemy extends RoutedActor
{

    /**
     * When set, takeHit plays the guard reaction with hitSprite and a frameIndex-driven knockback;
     * it is cleared when that hit animation finishes.
     */
    public boolean parrying;
    /**
     * 0 while alive, 1 while dying or blinking (tickDefeat counts deathTimer; drawAt skips odd
     * ticks), 2 once gone (not drawn, only waiting for a possible revival).
     */
    public byte deathState = 0;
    /**
     * Ticks spent in the current deathState; reset to 0 on every change of state.
     */
    public short deathTimer;
    /**
     * Revivals left in deathState 2; a value of 10 is never decremented, so it never runs out.
     */
    public byte revivals;
    /**
     * Shared number of ticks an actor stays in deathState 2 before it can revive.
     */
    public static short revivalDelay = 200;
    public boolean invincible;
    /**
     * Counts down once per tick; while it is positive, or the actor is in flight, canAct stays
     * false.
     */
    public int idleTimer;
    public Sprite bodySprite;
    public Sprite effectSprite;
    /**
     * Recomputed at the start of every tick from idleTimer and inFlight; castSkill also forces it
     * false.
     */
    public boolean canAct;
    public byte kind = 0;

    public static byte attackInterval = 30;
    public short chaseTimer = 20;
    /**
     * For kinds 1 and 2, performAttack advances one extra frame when attackDelay / weight is 0,
     * i.e. only when attackDelay is below weight; with the defaults 20 / 7 = 2, so no extra frame.
     */
    public byte attackDelay = 20;
    public boolean retreating;
    public boolean fleeing;
    public byte lastFacing;
    public byte spawnPhase;
    public byte frameIndex;
    /**
     * Hero combo stage 0..2; it is added to the base attack action and wraps through % 3 in
     * performAttack.
     */
    public byte comboStep;

    /**
     * Reset in loadEnemy to column 25 times 16 on both axes; the attack ranges below are set per
     * kind.
     */
    public short aggroRangeX = 100;
    public short aggroRangeY = 100;
    public short attackRangeX = 70;
    public short attackRangeY = 70;
    /**
     * Ones digit of column 23; tier holds its tens digit, so 23 gives variant 3 and tier 2.
     */
    public byte variant;

    public byte tier;
    /**
     * Divisor for attackDelay in performAttack; it must stay nonzero.
     */
    public byte weight = 7;
    /**
     * deathFrame, ambushFrame and stunFrame are action ids that setMachineryFrames fills for kind
     * 4; the rest pose uses deathFrame and the attack uses ambushFrame.
     */
    public byte deathFrame;
    public byte ambushFrame;
    public byte stunFrame;

    /**
     * Placeholder name; loadEnemy and loadHeroStats both overwrite it from their table row.
     */
    public String name = "\u7279\u6960\u79d1\u65af";
    public short level = 1;
    public int experience;


    public short maxHp;
    public short maxMp;
    public short hp;
    public short mp;

    /**
     * Floor applied by changeHp after clamping, so a positive minHp keeps hp from reaching zero
     * through changeHp.
     */
    public short minHp;

    public short bonusDamage;
    public short bonusArmor;

    public short dodge;
    public short statPoints;

    public short stamina;
    public short spirit;
    public short force;
    public short celerity;
    /**
     * floatingTexts, textOffsets and textHighlight are parallel: entry i's string, its vertical
     * offset and its style. Every add or remove must resize all three together.
     */
    public Vector floatingTexts;
    public int[] textOffsets;
    public byte textLimit;
    public boolean[] textHighlight;
    public short goldAmount;
    /**
     * potionIds and potionChances pair by index; each chance is compared with a roll from
     * GameUtil.random(1000) after the reward multipliers are applied.
     */
    public byte[] potionIds;
    public byte weaponId;
    public byte recoveryId;
    public short missionItemId;
    public short goldChance;
    public short[] potionChances;
    public short weaponChance;
    public short recoveryChance;
    public short missionItemChance;


    /**
     * Hard level ceiling for levelUp, checkLevelUp and the experience cap in gainExp; levelCap
     * adds a lower ceiling only when it is nonzero.
     */
    public static short maxLevel = 99;
    public static short levelCap = 0;
    /**
     * skillSlots, skillIcons and skillCooldowns are parallel two-entry arrays that only
     * setSkillSlot keeps filled.
     */
    public byte[] skillSlots = new byte[2];
    public byte[] skillIcons = new byte[2];
    public short[] skillCooldowns = new short[2];

    public byte tag;
    public Sprite levelUpSprite;
    public byte levelUpGlow;

    public Sprite markerSprite;

    /**
     * -1 means no fixed drop; setMissionItemDrop stores an item id here, and dropLoot then drops
     * only that item instead of the random tables.
     */
    public byte missionItemDrop = -1;
    public Sprite flySprite;
    public Sprite hitSprite;

    public static Database enemyDb;

    /**
     * Per-frame knockback distances that takeHit indexes by frame number. They start as seven
     * zeros, so a hit moves nothing until they are filled.
     */
    public short[] stepOffsets = new short[ 7 ];
    /**
     * Set by checkLevelUp; tick turns it into mode 7 and the level-up sprite, and drawAt clears it
     * while that sprite plays.
     */
    public boolean leveledUp;

    /**
     * Starts facing 1; loadEnemy or loadHeroStats must run before the actor is ticked, since tick
     * and drawAt use sprite and the stats.
     */
    public Enemy( BattleScene scene )
    {
        super( scene );
        facing = 1;

    }

    /**
     * Fills the actor from the enemy table row whose key is id; each numeric column is parsed and
     * narrowed to the field's type. Drop lists are comma lists, and for the weapon and recovery
     * columns one random index is drawn per pair, so the id and its chance stay matched.
     */
    public void loadEnemy( int id )
    {
        actorKind = 5;

        this.id = ( short )id;
        speedX = 4;
        speedY = 4;
        // The table is opened once and shared by every enemy through the static field; unlike
        // loadHeroStats, it is not closed after reading.
        if ( enemyDb == null )
        {
            enemyDb = ImageManager.getModel( "/gamedb/enemy.db" );
        }

        //敌人数据库读取
        String[] row = enemyDb.findRow( id + "" );

        level = ( short )Integer.parseInt( row[1] );
        name = row[2];
        maxHp = ( short )Integer.parseInt( row[3] );
        hp = maxHp;
        attack = ( short )Integer.parseInt( row[4] );
        bonusArmor = ( short )Integer.parseInt( row[5] );
        hitChance = ( short )Integer.parseInt( row[6] );
        dodge = ( short )Integer.parseInt( row[7] );
        critChance = ( short )Integer.parseInt( row[8] );


        // Columns 9 and 10 pair potion ids with chances by position; the chance list needs at
        // least as many entries as the id list, or the loop reads past its end.
        String[] parts = GameUtil.split( row[9], ',' );
        String[] chances = GameUtil.split( row[10], ',' );
        potionIds = new byte[ parts.length ];
        potionChances = new short[ parts.length ];
        for ( int i = 0; i < potionIds.length; i++ )
        {
            potionIds[i] = ( byte )Integer.parseInt( parts[i] );
            potionChances[i] = ( short )Integer.parseInt( chances[i] );
        }


        // The same pick indexes both the id list in column 11 and the chance list in column 12.
        // For example, "3,5" with "100,50" and pick 1 gives weapon 5 with chance 50.
        parts = GameUtil.split( row[11], ',' );
        int pick =
                GameUtil.random( parts.length );
        weaponId = ( byte )Integer.parseInt( parts[pick] );
        parts = GameUtil.split( row[12], ',' );
        weaponChance =
                ( short )Integer.parseInt( parts[pick] );

        parts = GameUtil.split( row[13], ',' );
        pick = GameUtil.random( parts.length );
        recoveryId = ( byte )Integer.parseInt( parts[pick] );
        parts = GameUtil.split( row[14], ',' );
        recoveryChance = ( short )Integer.parseInt( parts[pick] );


        // A random mission item is chosen from column 15, but column 16 holds a single chance
        // shared by every choice.
        parts = GameUtil.split( row[15], ',' );
        missionItemId = ( short )Integer.parseInt( parts[GameUtil.random( parts.length )] );
        missionItemChance = ( short )Integer.parseInt( row[16] );

        goldAmount = ( short )Integer.parseInt( row[17] );
        goldChance = ( short )Integer.parseInt( row[18] );

        experience = ( short )Integer.parseInt( row[19] );
        kind = ( byte )Integer.parseInt( row[20] );

        // Columns 21 and 22 name the sprite's data and image resources.
        sprite =
                ImageManager
                        .getSpriteFlagged( row[21], row[22], GameUtil.spriteFlag );

        variant = ( byte )( Integer.parseInt( row[23] ) % 10 );
        tier = ( byte )( Integer.parseInt( row[23] ) / 10 );
        speedX = ( byte )Integer.parseInt( row[24] );
        speedY = ( byte )Integer.parseInt( row[24] );

        // Column 25 is measured in 16-pixel tiles, so a value of 5 gives an aggro range of 80
        // pixels on each axis.
        int sizeInTiles = Integer.parseInt( row[25] );
        aggroRangeX = ( short )( sizeInTiles * 16 );
        aggroRangeY = ( short )( sizeInTiles * 16 );


        // Kinds other than 1 to 4 keep the default hit box and the 70 by 70 attack range; kind 3
        // changes them only for variants 1 and 2.
        switch ( kind )
        {
            default:
                break;
            case 1:
                hitWidth = 20;
                hitHeight = 10;
                attackRangeX = 40;
                attackRangeY = 30;
                break;
            case 2:
                hitWidth = 20;
                hitHeight = 10;
                attackRangeX = 70;
                attackRangeY = 70;
                break;
            case 3:
                if ( variant == 1 )
                {
                    hitWidth = 40;
                    hitHeight = 20;
                    attackRangeX = 80;
                    attackRangeY = 60;
                }
                else if ( variant == 2 )
                {
                    hitWidth = 40;
                    hitHeight = 20;
                    attackRangeX = 50;
                    attackRangeY = 30;
                }
                break;
            case 4:
                hitWidth = 20;
                hitHeight = 10;
                // Kind 4 is given one revival; the revival branch of tickDefeat only decrements it
                // for this kind and does not reset the actor.
                revivals = 1;
                break;
        }


        // The parsed armor value is halved with integer division, so 25 in the table becomes 12.
        bonusArmor /= 2;

    }

    /**
     * An action id beyond what the sprite defines is printed and ignored rather than forwarded.
     * Otherwise the base sprite and the optional body and effect layers all switch together, so
     * they stay on the same animation.
     */
    public void setAction( int actionId )
    {


        if ( ( sprite ) == null )
        {
            return;
        }
        if ( actionId >= sprite.getActionCount() )
        {
            System.out.println( this.id + " playeraction  " + actionId );
            return;
        }
        super.setAction( actionId );
        if ( bodySprite != null )
        {
            bodySprite.setAction( actionId );
        }
        if ( effectSprite != null )
        {
            effectSprite.setAction( actionId );
        }
    }

    /**
     * Per-frame update; the order matters. Death handling runs first and can stop the frame,
     * canAct is settled before any handler reads it, the level-up check runs before super.tick,
     * and the mode handlers run last so they see the updated sprite frame.
     */
    public void tick()
    {


        // While tickDefeat returns true, the actor neither moves nor animates this frame.
        if ( tickDefeat() )
        {
            return;
        }


        if ( idleTimer > 0 || ( this ).inFlight )
        {
            idleTimer--;
            canAct = false;
        }
        else
        {
            canAct = true;
        }

        if ( ( this ).bodySprite != null )
        {
            bodySprite.update();
        }
        if ( ( this ).effectSprite != null )
        {
            effectSprite.update();
        }

        // A pending level-up starts only when the actor is not casting (mode 3) and not already in
        // mode 7. It freezes player control and enemy movement until drawAt sees the level-up
        // sprite finish.
        if ( ( this ).leveledUp )
        {
            if ( mode != 3 && mode != 7 )
            {


                mode = 7;

                levelUpSprite = ImageManager.getSprite( "/shengji.sprite", "/shengji.png" );
                levelUpGlow = -2;


                // The level-up pose, action 25, is only used on the ground; in flight the current
                // action is kept.
                if ( !( this ).inFlight )
                    setAction( 25 );


                BattleScene.playerControl = false;
                BattleScene.enemiesRun = false;
            }
        }
        super.tick();

        // The flight rise moves 8 pixels per tick. Starting from 0, yOffset reaches -32 on the
        // fourth tick, passes the -31 limit and resets, ending the flight.
        if ( flying )
        {
            yOffset -= 8;
            if ( ( yOffset ) < -31 )
            {
                yOffset = 0;
                returnToIdle( true );
                flying = false;
                flySprite = null;
            }
        }

        // Modes 0, 1, 7 and unknown modes need no per-tick handler; 7 is advanced by drawAt.
        switch ( mode )
        {
            case 0:
            case 1:
            case 7:
            default:
                break;
            case 5:
                playDeath();
                break;
            case 4:
                takeHit();
                break;
            case 3:
                castSkill();
                break;
            case 2:
                performAttack();
                break;
            case 6:
                riseFromGround();
                break;

            case 8:
                pushStep();
                break;
        }
    }

    /**
     * Returns true when tick should stop for this frame. deathState 1 blinks through the death,
     * and for kind 0 it also waits for the revival prompt. deathState 2 holds the actor until
     * revivalDelay has passed and a revival remains.
     */
    private boolean tickDefeat()
    {
        if ( deathState == 1 )
        {
            if ( kind == 0 )
            {
                // While the prop menu is shown, the dying hero is frozen entirely, and deathTimer
                // does not advance.
                if ( GameCanvas.containsWidget( GameCanvas.propMenu ) )
                    return true;
                // The revival prompt waits for key bit 18, which accepts it, enables revival and
                // removes one type 2 / id 13 item (the one playDeath counted), or for bit 19,
                // which declines it. Any other input keeps the hero frozen.
                if ( GameCanvas.tipActive )
                {
                    if ( GameCanvas.consumeKey( 1 << 18 ) )
                    {
                        GameScene.revivalOn = true;
                        GameCanvas.hideTip( true );
                        returnToIdle( true );
                        Item.removeByType( 2, 13 );

                        reviveUsed = true;
                    }
                    else if ( GameCanvas.consumeKey( 1 << 19 ) )
                    {
                        GameCanvas.hideTip( true );
                    }
                    else
                    {
                        return true;
                    }
                }
            }

            deathTimer++;
            if ( kind == 0 )
            {

                // The failure notice is pushed only on the first tick of a death without revival.
                if ( !GameScene.revivalOn && deathTimer == 1 )
                {

                    GameCanvas.pushNotify( "游戏失败", 1000, 500 );
                }
                // After 20 ticks the hero's death sequence ends: the menu opens unless revival was
                // chosen, deathState returns to 0, and idleTimer blocks actions for 10 ticks.
                if ( deathTimer > 20 )
                {
                    if ( !GameScene.revivalOn )
                    {

                        GameCanvas.showMenu();
                    }
                    BattleScene.active = true;
                    idleTimer = 10;
                    deathState = 0;

                    return true;
                }
            }
            else
            {
                // Non-hero actors blink for 11 ticks, then vanish into deathState 2; the kill is
                // counted for every kind except 4.
                if ( ( deathTimer > 10 ) )
                {
                    deathState = 2;

                    if ( kind != 4 )
                    {
                        BattleScene.countKill();
                    }

                    deathTimer = 0;
                }
            }

            // On the first ticks of a revival, hp and mp are refilled and skill effect 3 is
            // started once if no skill is active. Returning false lets the rest of tick run, while
            // idleTimer 20 keeps canAct false.
            if ( kind == 0 && GameScene.revivalOn )
            {
                if ( deathTimer <= 1 )
                {
                    hp = maxHp;
                    mp = maxMp;
                    if ( game.activeSkill == null )
                    {
                        game.
                                activeSkill =
                                new SkillEffect( game, this );
                        game.activeSkill
                                .applySkill( 3 );
                        game
                                .addEffect( game.activeSkill );
                    }
                }

                idleTimer = 20;
                return false;
            }

            return true;
        }
        else if ( deathState == 2 )
        {
            // Revival needs both deathTimer above revivalDelay and at least one revival left;
            // otherwise the timer keeps counting.
            if ( ( deathTimer > revivalDelay ) && ( revivals > 0 ) )
            {
                if ( this.revivals != 10 )
                    this.revivals--;
                if ( this.kind != 4 )
                {
                    hp = maxHp;
                    // The revived actor goes back to its home point facing 1 and enters mode 6, so
                    // riseFromGround plays it out of the ground.
                    pixelX = homeX;
                    pixelY = homeY;
                    facing = 1;
                    this.mode = 6;
                    this.startRising( ImageManager.getSprite( "/cxdh.sprite", "/cxdh.png" ) );


                    this.deathState = 0;
                    this.deathTimer = 0;
                }
            }
            else
            {
                deathTimer++;
            }


            // deathState 2 always stops tick, so an actor awaiting revival does nothing else.
            return true;
        }
        return false;
    }


    /**
     * Mode 8 moves one pixel per tick in the facing direction without the fourth moveEntity flag:
     * facing 0 moves -y, 1 moves +y, 2 moves -x and 3 moves +x, each with its own action from 34
     * to 37.
     */
    private void pushStep()
    {
        switch ( this.facing )
        {
            case 0:
                setAction( 36 );
                game.moveEntity( this, 0, -1, false );
                break;
            case 1:
                setAction( 34 );
                game.moveEntity( this, 0, 1, false );
                break;
            case 2:
                setAction( 35 );
                game.moveEntity( this, -1, 0, false );
                break;
            case 3:
                setAction( 37 );
                game.moveEntity( this, 1, 0, false );
                break;
        }
    }

    /**
     * Holds the rise while the player's hit box overlaps this actor's box at homeY, unless the
     * player is in flight, so the actor does not emerge inside the player. Each tick it sets
     * idleTimer to 1 to keep canAct false.
     */
    private void riseFromGround()
    {
        if ( ( !game.player.inFlight ) )
        {
            if ( ImageManager.intersects( this.pixelX - this.hitWidth / 2, this.homeY - this.hitHeight, this.hitWidth, this.hitHeight,
                    game.player.pixelX - game.player.hitWidth / 2, game.player.pixelY - game.player.hitHeight, game.player.hitWidth, game.player.hitHeight ) )

            {
                return;
            }
        }
        this.idleTimer = 1;

        // Once the rise sprite is past frame 4, the body moves up by one fifth of the sprite
        // height per tick and active is cleared so drawAt shows it. For a height of 40, pixelY
        // starts 40 below homeY (see startRising) and climbs 8 pixels per tick for 5 ticks,
        // clamped to homeY.
        if ( ( riseSprite ) != null )
        {
            this.riseSprite.update();
            if ( ( riseSprite ).isFinished() )
            {
                // When the rise sprite ends, the clips set by startRising and drawAt are removed
                // so the whole body draws again.
                returnToIdle( true );
                this.sprite.setClip( null );
                if ( ( bodySprite ) != null )
                    bodySprite.setClip( null );
                riseSprite = null;
            }
            else if ( ( ( riseSprite ).getFrameIndex() > 4 ) )
            {
                if ( this.sprite != null )
                {

                    this.active = false;
                    this.riseOffset = ( short )( this.riseOffset + this.sprite.getHeight() / 5 );
                    this.pixelY = ( short )( this.pixelY - this.sprite.getHeight() / 5 );
                    if ( this.pixelY <= this.homeY )
                    {
                        this.pixelY = this.homeY;
                        this.riseOffset = ( short )this.sprite.getHeight();

                    }
                }
            }
        }
    }

    /**
     * Mode 5 handler. Kind 3 does nothing here, and kind 4 shows its last action. Others slide
     * away from their facing by 6, 4, 3, 2, 0 and 0 pixels on frames 0 to 5 (15 pixels in all),
     * with later frames using the last entry. Kind 0 uses action 24; others use 16 to 19 by
     * facing.
     */
    private void playDeath()
    {
        if ( kind == 3 )
        {

            return;
        }


        if ( kind == 4 )

            setAction( sprite.getActionCount() - 1 );
        else
        {

            int[] move = {6, 4, 3, 2, 0, 0};

            int frame = sprite.getFrameIndex();
            if ( frame >= move.length )
            {
                frame = 5;
            }
            if ( ( facing ) == 1 )
            {
                setAction( kind == 0 ? 24 : 16 );
                game.moveEntity( this, 0, -move[frame], true );
            }
            else if ( ( facing ) == 0 )

            {
                setAction( kind == 0 ? 24 : 18 );
                game.moveEntity( this, 0, move[frame], true );
            }
            else if ( ( facing ) == 2 )

            {
                setAction( kind == 0 ? 24 : 17 );
                game.moveEntity( this, move[frame], 0, true );
            }
            else if ( ( facing ) == 3 )
            {
                setAction( kind == 0 ? 24 : 19 );
                game.moveEntity( this, -move[frame], 0, true );
            }

        }
        // When the death animation ends, non-hero actors drop loot at once and start blinking. The
        // hero instead gets the revival prompt, if a battle is active and a type 2 / id 13 item is
        // held, or else the prop menu and note.
        if ( sprite.isFinished() )
        {
            deathTimer = 0;
            if ( kind != 0 )
            {
                deathState = 1;
                dropLoot();
            }
            else
            {
                GameScene.revivalOn = false;
                this.reviveUsed = false;
                if ( BattleScene.active && ( Item.countOf( 2, 13 ) > 0 ) )
                {

                    GameCanvas.showTip( "是否使用“重生十字章”复活主角", 0 );
                }
                else
                {
                    GameCanvas.openPropMenu();
                    GameScene.menuActive = false;
                    GameScene.openNote( 1, -1 );
                }
                deathState = 1;
            }
        }
    }


    /**
     * Grants experience to game.player, then spawns the drops at this actor's position. Each item
     * gets a random landing offset, and it falls back to the actor's own spot when the offset tile
     * is not walkable. Chances are out of 1000 and scaled by Item.dropMultiple and rewardMultiple.
     */
    public void dropLoot()
    {
        // Demo mode gives no rewards at all.
        if ( BattleScene.demoMode )
            return;
        if ( experience != 0 )
        {
            int gained = experience;
            // Experience drops by 5% for each level the player is above this actor, with a minimum
            // of 1. For example, 40 experience at levels 14 against 10 gives 40 * 80 / 100 = 32; a
            // gap of 20 or more levels gives 1.
            if ( game.player.level > level )
            {
                gained =
                        Math.max( experience *
                                ( 100 - ( game.player.level - level ) * 5 ) / 100, 1 );
            }
            // In flight, the player gets a tenth, at least 1, so 32 becomes 3.
            if ( game.player.inFlight )
            {
                gained = ( gained / 10 == 0 ? 1 : gained / 10 );
            }
            // The same scaled amount is granted and reported; the message is skipped once the
            // player is at maxLevel.
            game.player.gainExp( gained * Item.expMultiple * rewardMultiple );
            if ( game.player.level < maxLevel )
            {

                BattleScene.addMessage( "获得经验:" + ( gained *
                        Item.expMultiple * rewardMultiple ) );
            }
        }
        // Kind 3 gives experience only, never items.
        if ( kind == 3 )
        {
            return;
        }

        // A fixed mission drop replaces every random roll; values below -1 drop nothing.
        if ( missionItemDrop != -1 )
        {
            if ( missionItemDrop >= 0 )
            {

                Item item = Item.create( 3, missionItemDrop, 0 );
                item.setPosition( pixelX, pixelY );
                item.speedY = 3;
                item.targetX =
                        ( short )( pixelX +
                                GameUtil.randomRange( 6, 12 ) );
                item.targetY =
                        ( short )( pixelY +
                                GameUtil.randomRange( 6, 12 ) );
                item.dirty = true;
                if ( !( BattleScene.isTileWalkable( item.targetX, item.targetY ) ) )
                {
                    item.targetX = pixelX;
                    item.targetY = pixelY;
                }
                BattleScene.addDroppedItem( item );
            }
            return;
        }
        Item item = new Item();

        int roll = GameUtil.random( 1000 );
        roll = GameUtil.random( 1000 );
        // If any mission lists this actor's missionItemId among its items, the drop chance gains
        // 29 times the base chance. A base of 10 becomes 10 + 290 = 300 out of 1000.
        int questBonus = 0;
        for ( int idx = 0; ( idx ) < ( BattleScene.missions ).size() ; idx++ )
        {


            Mission mission = ( Mission )( BattleScene.missions ).elementAt( idx );
            if ( ( mission ).itemCount > 0 )
            {
                for ( int k = 0; k < ( mission ).itemCount; k++ )
                {
                    if ( ( mission ).itemIds[k] == missionItemId )
                    {
                        questBonus = 29 * missionItemChance;

                        break;
                    }
                }
            }
        }
        // A missionItemId of 0 means this actor has no mission item.
        if ( ( missionItemId != 0 ) && roll < missionItemChance + questBonus )
        {

            Item missionItem = Item.create( 3, missionItemId, 0 );
            missionItem.setPosition( pixelX, pixelY );
            missionItem.speedY = 3;
            missionItem.targetX =
                    ( short )( pixelX +
                            GameUtil.randomRange( 6, 12 ) );
            missionItem.targetY =
                    ( short )( pixelY +
                            GameUtil.randomRange( 6, 12 ) );
            if ( !( game.isTileWalkable( missionItem.targetX, missionItem.targetY ) ) )
            {
                missionItem.targetX = pixelX;
                missionItem.targetY = pixelY;
            }
            if ( ( missionItemDrop ) != -1 )
                missionItem.dirty = true;
            BattleScene.addDroppedItem( missionItem );
        }

        // In flight, the player gets only experience and mission items.
        if ( ( game.player.inFlight ) )
            return;

        int k = GameUtil.random( 1000 );

        // Each potion is rolled separately, so several different potions can drop from one kill.
        if ( potionIds != null )
        {
            for ( k = 0; k < potionIds.length; k++ )
            {
                roll = GameUtil.random( 1000 );

                if ( ( roll < potionChances[k] * Item.dropMultiple * rewardMultiple ) )
                {
                    Item potion = Item.create( 2, potionIds[k], 0 );
                    potion.setPosition( pixelX, pixelY );
                    potion.speedY = 2;
                    potion.targetX =
                            ( short )( pixelX -
                                    GameUtil.randomRange( -8, 8 ) );
                    potion.targetY =
                            ( short )( pixelY +
                                    GameUtil.randomRange( 6, 10 ) );
                    if ( !( game.isTileWalkable( potion.targetX, potion.targetY ) ) )
                    {
                        potion.targetX = pixelX;
                        potion.targetY = pixelY;
                    }
                    BattleScene.addDroppedItem( potion );
                }
            }
        }
        // Wave battles skip gold, weapons and recovery items.
        if ( BattleScene.inWaveBattle )
        {
            return;
        }

        roll = GameUtil.random( 1000 );
        // For example, goldChance 200 with both multipliers at 1 drops gold when the roll is below
        // 200 of 1000.
        if ( roll < goldChance *
                Item.dropMultiple * rewardMultiple )
        {

            // The third argument carries the gold amount, scaled by Item.moneyMultiple and
            // rewardMultiple.
            Item gold = Item.create( 4, 0, goldAmount *
                    Item.moneyMultiple * rewardMultiple );
            gold.setPosition( pixelX, pixelY );
            gold.speedY = 2;
            gold.targetX = ( short )( pixelX + GameUtil.randomRange( -8, 8 ) );
            gold.targetY =
                    ( short )( pixelY +
                            GameUtil.randomRange( 1, 5 ) );
            if ( !( game.isTileWalkable( gold.targetX, gold.targetY ) ) )
            {
                gold.targetX = pixelX;
                gold.targetY = pixelY;
            }
            BattleScene.addDroppedItem( gold );
        }


        roll = GameUtil.random( 1000 );
        if ( weaponId != 0 &&
                roll < weaponChance * Item.dropMultiple * rewardMultiple )
        {

            Item weapon = Item.create( 0, weaponId, 0 );
            weapon.setPosition( pixelX, pixelY );
            weapon.speedY = 3;
            weapon.targetX =
                    ( short )( pixelX -
                            GameUtil.randomRange( 4, 12 ) );
            weapon.targetY =
                    ( short )( pixelY +
                            GameUtil.randomRange( 10, 14 ) );
            if ( !( ( game.isTileWalkable( weapon.targetX, weapon.targetY ) ) ) )
            {
                weapon.targetX = pixelX;
                weapon.targetY = pixelY;
            }
            BattleScene.addDroppedItem( weapon );
        }


        roll = GameUtil.random( 1000 );
        if ( ( recoveryId != 0 ) &&
                ( roll < recoveryChance * Item.dropMultiple * rewardMultiple ) )
        {

            // Unlike the other drops, the recovery item gets a third argument of
            // GameUtil.random(2).
            Item recovery =
                    Item.create( 1, recoveryId, GameUtil.random( 2 ) );
            recovery.setPosition( pixelX, pixelY );
            recovery.speedY = 3;
            recovery.targetX =
                    ( short )( pixelX + GameUtil.randomRange( 0, 6 ) );
            recovery.targetY =
                    ( short )( pixelY +
                            GameUtil.randomRange( 2, 8 ) );
            if ( !( ( game.isTileWalkable( recovery.targetX, recovery.targetY ) ) ) )
            {
                recovery.targetX = pixelX;
                recovery.targetY = pixelY;
            }
            BattleScene.addDroppedItem( recovery );
        }
    }

    /**
     * Draws the actor and its effects at screen point (x, y). The early returns while dying, and
     * the one when the level-up ends or is cut off, also skip the floating numbers for that frame.
     */
    public void drawAt( int x, int y )
    {
        // A dying actor is hidden on odd deathTimer ticks to blink; a vanished one (state 2) is
        // never drawn.
        if ( ( deathState ) == 1 )
        {
            if ( deathTimer % 2 == 1 )
            {
                return;
            }
        }
        else if ( ( deathState ) == 2 )

            return;

        // During a rise, the body sprites are clipped at a line that moves down with riseOffset,
        // so only the part above ground shows. The rise effect is drawn at the home point,
        // adjusted for the camera scroll.
        if ( ( riseSprite ) != null )
        {
            this.sprite.setClip( new short[]{0, 0, 0,
                    ( short )( y - 3 -
                            this.sprite.getHeight() +
                            riseOffset )} );
            if ( ( bodySprite ) != null )
            {

                bodySprite.setClip( new short[]{0, 0, 0,
                        ( short )( y - 3 -
                                this.sprite.getHeight() +
                                riseOffset )} );
            }
            riseSprite.draw( x, homeY -
                    game.camera.getScrollY() + 10, 0 );
        }
        // For the hero facing 0 outside level-up, the body and effect layers get a depth one lower
        // than the base sprite.
        int offset = 0;
        if ( ( kind == 0 ) && ( facing ) == 0 && mode != 7 )
        {

            offset = -1;
        }
        else if ( ( kind ) == 3 )
        {

        }
        // The body is drawn only while active is false; startRising sets it, and riseFromGround
        // clears it after frame 4 of the rise.
        if ( !( active ) )
        {

            super.drawAt( x, y );
            if ( ( bodySprite ) != null )
            {

                if ( hasDrawDepth )
                    bodySprite.draw( x, y + yOffset,
                            drawDepth + offset );
                else
                {

                    bodySprite.draw( x, y + yOffset, y + offset );
                }
            }
            // The effect layer is hidden while flying.
            if ( ( !( flying ) ) && ( effectSprite ) != null )
            {
                effectSprite.draw( x, y, y + offset );
            }
        }
        if ( flySprite != null )
        {
            flySprite.update();
            flySprite.draw( x, y );
        }

        // The hit effect is drawn at half the sprite height above the feet and dropped once it
        // finishes.
        if ( hitSprite != null )
        {
            hitSprite.update();
            hitSprite.draw( x, y - 1 * sprite.getHeight() / 2, y );
            if ( hitSprite.isFinished() )
                hitSprite = null;
        }


        // The marker shows only on a living actor.
        if ( ( deathState ) == 0 )
            if ( ( markerSprite ) != null )
            {
                markerSprite.update();
                markerSprite.draw( x, y - scrollOffset - 2, y );
            }

        // The level-up effect belongs to mode 7; if the mode has changed, it is discarded. When it
        // finishes, it restores player control and enemy movement that tick had frozen.
        if ( ( levelUpSprite ) != null )
        {
            if ( mode != 7 )
            {
                levelUpSprite = null;
                return;
            }
            leveledUp = false;
            levelUpSprite.update();
            if ( ( levelUpSprite ).isFinished() )
            {
                returnToIdle( true );
                levelUpSprite = null;
                BattleScene.playerControl = true;
                BattleScene.enemiesRun = true;
                return;
            }

            // The glow grows by 4 per frame from sprite frame 3 to 6 and shrinks by 4 after frame
            // 6, starting from -2. The light columns appear only while the glow is at least 2.
            if ( ( levelUpSprite ).getFrameIndex() > 6 )
            {

                levelUpGlow = ( byte )( levelUpGlow - 4 );
            }
            else if ( ( levelUpSprite ).getFrameIndex() >= 3 )
            {
                levelUpGlow = ( byte )( levelUpGlow + 4 );
                if ( ( !( inFlight ) ) && bodySprite != null )
                {

                    bodySprite.setAction( 25 );
                }
            }
            int drawY = y - 1;
            if ( inFlight )
            {
                drawY += 3;
            }
            if ( ( levelUpGlow ) >= 2 )
            {
                // Six screen-tall columns, each narrower and lighter than the one before (width
                // glow + 10 down to glow + 1), are layered to form the level-up beam.
                ImageManager.queueTyped( ( byte )1, x, y - 4,
                        levelUpGlow + 10, GameCanvas.screenHeight, false, 33, 0x315fff, drawY - 1 );
                ImageManager.queueTyped( ( byte )1, x, y - 4,
                        levelUpGlow + 8, GameCanvas.screenHeight, false, 33, 0x318eff, drawY - 1 );
                ImageManager.queueTyped( ( byte )1, x, y - 4,
                        levelUpGlow + 6, GameCanvas.screenHeight, false, 33, 0x41b3ff, drawY - 1 );
                ImageManager.queueTyped( ( byte )1, x, y - 4,
                        levelUpGlow + 4, GameCanvas.screenHeight, false, 33, 0x51d8ff, drawY - 1 );
                ImageManager.queueTyped( ( byte )1, x, y - 4,
                        levelUpGlow + 2, GameCanvas.screenHeight, false, 33, 0x91ffff, drawY - 1 );
                ImageManager.queueTyped( ( byte )1, x, y - 4,
                        levelUpGlow + 1, GameCanvas.screenHeight, true, 33, 0xffffff, drawY - 1 );
            }
            levelUpSprite.draw( x, drawY );
        }

        // During flight, a three-layer column is drawn whose width and height come from the tables
        // by flyFrame. The first step is 40 pixels tall and the later ones are screen tall.
        if ( flying )
        {
            short[] flashWidths = {16, 32, 16, 8, 2};
            short[] flashHeights =
                    {
                            40, ( short )GameCanvas.screenHeight, ( short )GameCanvas.screenHeight, ( short )GameCanvas.screenHeight, ( short )GameCanvas.screenHeight
                    };
            short dx = flashWidths[flyFrame];
            short dy = flashHeights[flyFrame];
            if ( ( flyFrame ) < 5 )
            {
                flyFrame = ( byte )( flyFrame + 1 );
            }


            ImageManager.queueTyped( ( byte )1, x, y - 8,
                    dx + 8, dy, true, 33, 0xde00de, y );
            ImageManager.queueTyped( ( byte )1, x, y - 8,
                    dx + 4, dy, true, 33, 0x6b0063, y );
            ImageManager.queueTyped( ( byte )1, x, y - 8, dx,
                    dy, true, 33, 0x101410, y );
        }

        drawFloatingTexts( x, y );

    }


    /**
     * Draws the damage or heal numbers. Each one rises 2 pixels per draw from offset 0 and is
     * drawn while its offset is above textLimit (-13), so it shows at 0, -2 … -12. That is 7 draws
     * before it is removed. Offsets of -9 and below switch to the second style.
     */
    private void drawFloatingTexts( int x, int y )
    {

        if ( ( floatingTexts ) != null )
        {
            if ( ( floatingTexts ).size() == 0 )
            {
                floatingTexts = null;
            }
            else
            {


                for ( int i = 0; i < ( floatingTexts ).size() ; i++ )
                {

                    if ( ( textOffsets[i] ) > textLimit )
                    {

                        // A "0" entry is drawn as an image strip instead of digits; highlighted
                        // entries use the larger 16 by 21 digit set and others the 13 by 16 set.
                        if ( ( ( String )( floatingTexts ).elementAt( i ) ).equals( "0" ) )
                        {
                            if ( ( textOffsets[i] ) > -9 )
                                ImageManager.queueImageRegion( 86, x - 10, y + textOffsets[i] - 80, 0, 0, 37, 16, 20, 0, 2000 );
                            else
                            {
                                ImageManager.queueImageRegion( 86, x - 10, y + textOffsets[i] - 80, 0, 16, 37, 16, 20, 0, 2000 );
                            }
                            textOffsets[i] -= 2;
                        }
                        else if ( textHighlight[i] )
                        {
                            if ( ( textOffsets[i] ) > -9 )
                                GameUtil.drawNumber( 5, ( String )( floatingTexts ).elementAt( i ), x - 10, y + textOffsets[i] - 80, 16, 21, 2000 );
                            else
                                GameUtil.drawNumber( 6, ( String )( floatingTexts ).elementAt( i ), x - 10, y + textOffsets[i] - 80, 16, 21, 2000 );
                            textOffsets[i] -= 2;
                        }
                        else
                        {
                            if ( ( textOffsets[i] ) > -9 )
                                GameUtil.drawNumber( 3, ( String )( floatingTexts ).elementAt( i ), x, y + textOffsets[i] - 60, 13, 16, 2000 );
                            else
                                GameUtil.drawNumber( 4, ( String )( floatingTexts ).elementAt( i ), x, y + textOffsets[i] - 60, 13, 16, 2000 );
                            textOffsets[i] -= 2;
                        }
                    }
                    else
                    {
                        ( floatingTexts ).removeElementAt( i );
                        // Removing an entry shrinks both parallel arrays around index i, and i--
                        // makes the loop revisit the entry that moved into that slot.
                        int[] oldOffsets = textOffsets;
                        textOffsets = new int[ textOffsets.length - 1];
                        System.arraycopy( oldOffsets, 0, textOffsets, 0, i );
                        System.arraycopy( oldOffsets, i + 1, textOffsets, i,
                                textOffsets.length );


                        boolean[] oldHighlight =
                                textHighlight;
                        textHighlight =
                                new boolean[ textHighlight.length - 1];
                        System.arraycopy( oldHighlight, 0, textHighlight, 0,
                                i );
                        System.arraycopy( oldHighlight, i + 1, textHighlight, i,
                                textHighlight.length );

                        i--;
                    }
                }


            }
        }
    }

    /**
     * Set when the player accepts the revival prompt; cleared when the hero's death animation
     * ends.
     */
    boolean reviveUsed = false;
    /**
     * Shared multiplier applied to experience, drop chances and gold for every actor.
     */
    public static byte rewardMultiple = 1;

    /**
     * Mode 4 handler. Kinds 3 and 4 have no reaction and go straight to death or mode 0. Others
     * play a hit action by facing and are pushed opposite to it by stepOffsets, indexed by the
     * current frame. When the animation ends, the actor dies if hp is 0 or less, or returns to
     * idle.
     */
    private void takeHit()
    {
        if ( kind == 4 || kind == 3 )
        {
            if ( ( hp ) <= 0 )
                mode = 5;
            else
                setMode( 0 );

            return;
        }
        if ( parrying )
        {

            if ( hitSprite == null )
            {

                hitSprite = ImageManager.getSprite( "/gdg.sprite", "gdg" );
            }

            // On the first guard frame, the sprite's hold is set to 3; frameIndex then counts up
            // to 5 and indexes stepOffsets instead of the sprite frame.
            if ( frameIndex == 0 )
            {

                sprite.hold = 3;
            }

            if ( ( frameIndex ) < 5 )
            {
                frameIndex = ( byte )( frameIndex + 1 );
            }


            if ( facing == 1 )
            {
                sprite.setAction( 20 );
                if ( bodySprite != null )
                    bodySprite.setAction( 20 );
                game.moveEntity( this, 0, -stepOffsets[frameIndex], true );
            }
            else if ( facing == 0 )

            {

                sprite.setAction( 22 );
                if ( bodySprite != null )
                    bodySprite.setAction( 22 );
                game.moveEntity( this, 0, stepOffsets[frameIndex], true );
            }
            else if ( facing == 2 )

            {

                sprite.setAction( 21 );
                if ( bodySprite != null )
                    bodySprite.setAction( 21 );
                game.moveEntity( this, stepOffsets[frameIndex], 0, true );
            }
            else if ( facing == 3 )

            {

                sprite.setAction( 23 );
                if ( bodySprite != null )
                    bodySprite.setAction( 23 );
                game.moveEntity( this, -stepOffsets[frameIndex], 0, true );
            }

        }
        else
        {


            // Without a guard, the hero uses actions 20 to 23 and other kinds 12 to 15. The
            // knockback index is the sprite's own frame, so stepOffsets must cover every frame of
            // these actions.
            if ( ( facing ) == 1 )
            {

                setAction( kind == 0 ? 20 : 12 );

                game.moveEntity( this, 0,
                        -stepOffsets[sprite.getFrameIndex()], true );
            }
            else if ( ( facing ) == 0 )
            {
                setAction( kind == 0 ? 22 : 14 );
                game.moveEntity( this, 0,
                        stepOffsets[sprite.getFrameIndex()], true );
            }
            else if ( ( facing ) == 2 )
            {

                setAction( kind == 0 ? 21 : 13 );
                game.moveEntity( this,
                        stepOffsets[sprite.getFrameIndex()], 0, true
                );
            }
            else if ( ( facing ) == 3 )
            {
                setAction( kind == 0 ? 23 : 15 );
                game.moveEntity(
                        this,
                        -stepOffsets[sprite.getFrameIndex()],
                        0, true
                );
            }

        }
        if ( sprite.isFinished() )
        {

            frameIndex = 0;
            parrying = false;
            if ( ( hp ) <= 0 )
            {

                mode = 5;
                chaseTimer = 0;

            }
            else
            {
                returnToIdle( true );
                if ( kind == 0 )
                {
                }
            }
        }

    }

    /**
     * Mode 2 handler. The hero's action is a base per facing (8, 14, 11, 17) plus comboStep; other
     * kinds use 8 to 11 and kind 4 its ambushFrame. On combo step 2, the hero lunges 3, 2 and 1
     * pixels over the first three frames, 6 in all.
     */
    private void performAttack()
    {

        if ( kind != 4 )
        {
            if ( facing == 1 )
            {
                setAction( kind ==
                        0 ? 8 + comboStep : 8 );

                if ( comboStep == 2 )
                {
                    int[] move = {3, 2, 1, 0, 0, 0, 0, 0};
                    game.moveEntity( this, 0,
                            move[sprite.getFrameIndex()], false
                    );
                }
            }
            else if ( facing == 0 )
            {

                setAction( kind ==
                        0 ? 14 + comboStep : 10 );

                if ( comboStep == 2 )
                {
                    int[] move = {-3, -2, -1, 0, 0, 0, 0, 0};
                    game.moveEntity( this, 0,
                            move[sprite.getFrameIndex()], false
                    );
                }
            }
            else if ( facing == 2 )
            {
                setAction( kind ==
                        0 ? 11 + comboStep : 9 );

                if ( comboStep == 2 )
                {
                    int[] move = {-3, -2, -1, 0, 0, 0, 0, 0};
                    game.moveEntity( this, move[sprite.getFrameIndex()], 0,
                            false
                    );
                }
            }
            else if ( facing == 3 )
            {
                setAction( kind ==
                        0 ? 17 + comboStep : 11 );

                if ( comboStep == 2 )
                {
                    int[] move = {3, 2, 1, 0, 0, 0, 0, 0};
                    game.moveEntity( this, move[sprite.getFrameIndex()], 0,
                            false
                    );
                }
            }
        }
        else
        {
            setAction( ambushFrame );
        }


        // Kind 3 only gets the end-of-attack handling for variant 2; other variants just keep
        // playing the attack action.
        if ( kind == 3 )
        {
            if ( variant != 2 )
            {
                return;
            }
        }


        // On frame 1 of the third combo step, the hero shakes the screen, with the first
        // startShake argument set to 2 when facing 0 or 1 and to 1 otherwise.
        if ( kind == 0 )
        {
            if ( ( comboStep ) == 2 && sprite.getFrameIndex() == 1 )
            {
                if ( facing < 2 )
                {
                    BattleScene.startShake( 2, 2, 1 );
                }
                else
                {
                    BattleScene.startShake( 1, 2, 1 );
                }
            }
        }
        if ( kind == 1 ||
                kind == 2 )
        {
            if ( ( ( attackDelay ) / ( weight ) == 0 ) )
            {
                sprite.advanceFrames( 1 );
                if ( ( bodySprite ) != null )
                {
                    bodySprite.advanceFrames( 1 );
                }
                if ( ( effectSprite ) != null )
                {
                    effectSprite.advanceFrames( 1 );
                }
            }
        }

        // The attack ends when the sprite finishes, or for combo step 0 when the frameIndex field
        // (not the sprite frame) reaches two frames before the end. At that point, the hero chains
        // to the next combo step, with 2 wrapping to 0. Other kinds return to idle, and kind 4
        // goes back to its rest pose in mode 0.
        if ( ( sprite.isFinished() ) || ( comboStep == 0 &&
                ( frameIndex >= sprite.getLength() - 2 ) ) )
        {


            if ( kind == 0 &&
                    ( frameIndex >= sprite.getLength() - 2 ) )
            {
                frameIndex = 0;
                comboStep = ( byte )( ( comboStep + 1 ) % 3 );
                if ( facing == 1 )
                {
                    setAction( 8 + comboStep );
                }
                else if ( facing == 0 )
                {
                    setAction( 14 + comboStep );
                }
                else if ( facing == 2 )
                {
                    setAction( 11 + comboStep );
                }
                else if ( facing == 3 )
                {
                    setAction( 17 + comboStep );
                }
            }
            else
            {


                if ( ( kind != 4 ) )
                    returnToIdle( true );
                else
                {
                    setAction( deathFrame );
                    setMode( 0 );
                }
                comboStep = 0;
                frameIndex = 0;
            }
        }
    }

    /**
     * Mode 3 handler. For the hero, frameIndex is a phase counter. Phases 0 and 4 pick cast
     * actions 26 to 29 plus the phase by facing, so 26/28/27/29 for phase 0 and 30/32/31/33 for
     * phase 4. Each finished animation advances the phase.
     */
    private void castSkill()
    {

        if ( kind == 3 )
            return;


        if ( kind == 0 )
        {


            if ( frameIndex == 0 || frameIndex == 4 )
            {


                if ( facing == 1 )
                {
                    setAction( 26 + frameIndex );
                }
                else if ( facing == 0 )
                {
                    setAction( 28 + frameIndex );
                }
                else if ( facing == 2 )
                {
                    setAction( 27 + frameIndex );
                }
                else if ( facing == 3 )
                {
                    setAction( 29 + frameIndex );
                }
            }
        }
        else
        {


            if ( ( facing ) == 1 )
            {
                setAction( 8 );
            }
            else if ( ( facing ) == 0 )

            {
                setAction( 10 );
            }
            else if ( ( facing ) == 2 )

            {
                setAction( 9 );
            }
            else if ( ( facing ) == 3 )
            {
                setAction( 11 );
            }
        }

        // Keeps the actor from acting for as long as the cast runs.
        idleTimer = 1;
        canAct = false;


        if ( sprite.isFinished() )
        {

            // After the phase 0 cast ends, the hero switches to the first attack action and
            // releases game.activeSkill. Phase 1 ends the cast, and phase 4 releases the skill
            // effect again.
            if ( frameIndex == 0 )
            {

                if ( facing == 1 )
                    setAction( 8 );
                else if ( facing == 0 )
                    setAction( 14 );
                else if ( facing == 2 )
                    setAction( 11 );
                else if ( facing == 3 )
                    setAction( 17 );
                game.addEffect( game.activeSkill );

            }
            else if ( frameIndex == 1 )
            {


                returnToIdle( true );

            }
            else if ( frameIndex == 4 )
            {

                game.addEffect( game.activeSkill );
            }


            frameIndex = ( byte )( frameIndex + 1 );

        }
    }

    public void setBodySprite( Sprite animation )
    {
        bodySprite = animation;
    }

    public void setEffectSprite( Sprite animation )
    {
        effectSprite = animation;
    }

    /**
     * Facing 0 or 1 checks whether the two hit boxes overlap on x; facing 2 or 3 checks their
     * vertical centers, taken as pixelY - hitHeight / 2. Two 20-wide boxes are in range when their
     * x positions differ by 20 or less.
     */
    public boolean inRangeOf( Actor other )
    {
        if ( facing < 2 )
            return
                    Math.abs( other.pixelX - pixelX ) <= hitWidth / 2 +
                            other.hitWidth / 2;


        return
                Math.abs( other.pixelY -
                        other.hitHeight / 2 - ( pixelY -
                        hitHeight / 2 ) ) <= hitHeight / 2 +
                        other.hitHeight / 2;
    }

    /**
     * True when the point is more than dx away on x, or more than dy from this actor's vertical
     * center.
     */
    public boolean isFarFrom( int x, int y, int dx, int dy )
    {
        return
                Math.abs( x - pixelX ) > dx
                        || Math.abs( y - ( pixelY - hitHeight / 2 ) ) > dy;
    }


    /**
     * The sum is clamped to 0..maxHp and then raised to minHp. The compound assignment narrows to
     * short, so a sum outside the short range wraps before it is clamped.
     */
    public void changeHp( int delta )
    {
        hp += delta;
        if ( hp < 0 )
        {
            hp = 0;
        }
        else if ( hp > maxHp )
        {
            hp = maxHp;
        }
        hp = ( short )Math.max( ( minHp ), hp );
    }


    /**
     * Same clamping as changeHp but without a floor.
     */
    public void changeMp( int delta )
    {
        mp += delta;
        if ( mp < 0 )
        {
            mp = 0;
        }
        else if ( mp > maxMp )
        {
            mp = maxMp;
        }
    }

    public int getAttackPower()
    {
        return bonusDamage + attack;
    }

    /**
     * Resets the actor to a level 1 hero from row 1 of the actor table. The table is closed and
     * the model cache cleared right after reading, and with GameUtil.superEnabled, fixed high hp,
     * mp and attack replace the table values.
     */
    public void loadHeroStats()
    {

        actorKind = 3;
        id = 1;
        level = 1;
        experience = 0;
        bonusDamage = 0;
        bonusArmor = 0;
        statPoints = 0;
        stamina = 0;
        spirit = 0;


        Database db = ImageManager.getModel( "/gamedb/actor.db" );
        String[] row = db.findRow( id + "" );
        db.close();
        ImageManager.clearModelCache();


        maxHp = ( short )Integer.parseInt( row[1] );
        hp = maxHp;
        maxMp = ( short )Integer.parseInt( row[2] );
        mp = maxMp;
        attack = ( short )Integer.parseInt( row[3] );
        dodge = ( short )Integer.parseInt( row[4] );
        hitChance = ( short )Integer.parseInt( row[5] );
        critChance = ( short )Integer.parseInt( row[6] );
        force = ( short )Integer.parseInt( row[7] );
        celerity = ( short )Integer.parseInt( row[8] );
        stamina = ( short )Integer.parseInt( row[9] );
        spirit = ( short )Integer.parseInt( row[10] );
        name = row[11];

        if ( GameUtil.superEnabled )
        {

            maxHp = 2000;
            hp = maxHp;
            maxMp = 1000;
            mp = maxMp;
            attack = 500;
        }
    }

    /**
     * Total experience is capped at the requirement for level maxLevel + 1, which is 100 * 100 * 5
     * = 50000 with maxLevel 99. Then as many levels are taken as the experience allows.
     */
    public void gainExp( int amount )
    {

        experience += amount;

        experience = Math.min( experience,
                ( maxLevel + 1 ) * ( maxLevel + 1 ) * 5 );

        checkLevelUp();
    }

    /**
     * The next level costs (level + 1)^2 * 5, and experience must strictly exceed it. At level 1
     * the cost is 20, so 20 is not enough but 21 levels up and leaves 1. The recursion takes
     * several levels in one call, and leveledUp is set afterwards so tick starts the level-up
     * effect.
     */
    public void checkLevelUp()
    {

        if ( level >= maxLevel || level >= levelCap && levelCap != 0 )
        {

            return;
        }

        int needed = ( level + 1 ) * ( level + 1 ) * 5;


        if ( experience > needed )
        {
            experience -= needed;

            levelUp();
            checkLevelUp();
            leveledUp = true;
        }
    }


    /**
     * Each level adds 1 force, 1 stamina and 3 stat points, plus attack level / 10 + 1 and max hp
     * 4 + level / 10. Celerity and spirit go through their adders, which also raise hit, dodge and
     * max mp. hp and mp are then refilled.
     */
    public void levelUp()
    {
        if ( level >= maxLevel )
        {
            return;
        }


        force++;
        attack += level / 10 + 1;
        stamina++;
        maxHp += 4 + level / 10;
        addCelerity( 1 );
        addSpirit( 1 );
        statPoints += 3;


        level++;
        hp = maxHp;
        mp = maxMp;
    }


    /**
     * Each spirit point adds 5 max mp, and mp is rescaled to keep its ratio, rounded down. With
     * max mp going from 50 to 55 and mp 25: 55 * 25 * 100 / 5000 = 27. The old maximum must be
     * nonzero, since it is the divisor.
     */
    public void addSpirit( int amount )
    {

        spirit += amount;

        short oldMaxMp = maxMp;
        maxMp += amount * 5;

        mp =
                ( short )( maxMp * mp * 100 /
                        ( oldMaxMp * 100 ) );
    }


    /**
     * Every third celerity point gives +1 hit and +1 dodge. step counts how many multiples of 3
     * the new total crosses; from 1 with 5 added, (1 + 5) / 3 = 2 for crossing 3 and 6.
     */
    public void addCelerity( int amount )
    {

        int step = ( celerity % 3 + amount ) / 3;
        celerity += amount;

        hitChance += step;
        dodge += step;
    }

    public void addForce( int amount )
    {
        force += amount;
        attack += amount;
    }


    /**
     * Each stamina point adds 4 max hp, and hp is rescaled in proportion to the old maximum, which
     * must be nonzero.
     */
    public void addStamina( int amount )
    {
        stamina += amount;

        short oldMaxHp = maxHp;
        maxHp += 4 * amount;

        hp = ( short )( maxHp * hp * 100 / ( oldMaxHp * 100 ) );
    }


    public int getExpToNextLevel()
    {
        return ( level + 1 ) * ( level + 1 ) * 5;
    }

    /**
     * Calls levelUp once per missing level and stops at maxLevel; hp and mp end full, and no
     * level-up effect is triggered.
     */
    public void levelUpTo( int level )
    {
        for ( int i = this.level; i < level; i++ )
        {
            if ( this.level < maxLevel )
            {
                levelUp();
            }
        }
    }

    /**
     * Queues a number above the actor at offset 0. Positive amounts get a "+", and others are
     * stored as their absolute value, so 0 becomes "0", which drawFloatingTexts shows as an image.
     * All three parallel arrays grow by one entry.
     */
    public void addFloatingText( int amount, boolean isPercent )
    {
        if ( floatingTexts == null )
        {
            floatingTexts = new Vector();
            textOffsets = new int[0];
            textHighlight = new boolean[0];
        }
        if ( amount > 0 )
        {
            floatingTexts.addElement( "+" + amount );
        }
        else
        {
            floatingTexts.addElement( "" + Math.abs( amount ) );
        }
        int[] oldOffsets = textOffsets;

        textOffsets = new int[ textOffsets.length + 1];
        System.arraycopy( oldOffsets, 0, textOffsets, 0, oldOffsets.length );


        boolean[] oldHighlight =
                textHighlight;

        textHighlight = new boolean[ textHighlight.length + 1];
        System.arraycopy( oldHighlight, 0, textHighlight, 0, oldHighlight.length );
        textHighlight[ oldHighlight.length] = isPercent;

        if ( ( textHighlight[ oldHighlight.length] ) )
            textLimit = -10 - 3;
        else
            textLimit = -10 - 3;
    }

    /**
     * Only kind 4 accepts these frames; it then shows its rest pose (the death frame) in mode 0.
     */
    public void setMachineryFrames( int death, int ambush, int stun )
    {
        if ( ( kind ) == 4 )
        {
            deathFrame = ( byte )death;
            ambushFrame = ( byte )ambush;
            stunFrame = ( byte )stun;
            sprite.setAction( deathFrame );
            mode = 0;
        }
    }

    /**
     * Starts a rise out of the ground. active hides the body, and pixelY is pushed down by the
     * sprite height so riseFromGround can lift it back to homeY. Both sprites are clipped at the
     * ground line on screen.
     */
    public void startRising( Sprite grabbed )
    {
        riseSprite = grabbed;

        active = true;
        if ( this.sprite != null )
        {

            this.sprite.setAction( 0 );

            riseOffset = 0;
            this.pixelY += this.sprite.getHeight();

            this.sprite.setClip(
                    new short[]{
                            0, 0, 0,
                            ( short )( this.pixelY -
                                    game.camera.getScrollY() -
                                    this.sprite.getHeight() )
                    }
            );
            if ( ( bodySprite ) != null )
            {
                this.bodySprite.setAction( bodySprite.getActionCount() - 1 );
                this.bodySprite.setClip(
                        new short[]{
                                0, 0, 0,
                                ( short )( this.pixelY -
                                        game.camera.getScrollY() -
                                        this.sprite.getHeight() )
                        }
                );
            }
        }
    }

    /**
     * -1 leaves any previous setting alone; another id fixes the drop for dropLoot and shows the
     * marker sprite over the actor.
     */
    public void setMissionItemDrop( int skillId )
    {
        if ( skillId == -1 )
        {
            return;
        }
        missionItemDrop = ( byte )skillId;
        markerSprite = ImageManager.getSprite( "/djts.sprite", "/djts.png" );
    }


    /**
     * Fills or clears one of the two skill slots. An occupied slot first releases the image slot
     * of its old skill's effect. A nonzero id then loads the new effect sprite, icon (column 12)
     * and cooldown (column 11 doubled), and 0 clears all three arrays.
     */
    public void setSkillSlot( int index, int itemId )
    {
        if ( ( skillSlots )[index] != 0 )
        {


            String[] skillRow =
                    SkillEffect.loadSkillData( skillSlots[index] );


            Hashtable values = new Hashtable();
            // Column 10 holds comma-separated name=value settings, and only "spx" is used, as an
            // index into SkillEffect.skillPaths with 0 as default. "spx=3" selects path 3; only
            // the name is trimmed, so the value must be bare digits or valueOf throws
            // NumberFormatException.
            String[] settings =
                    GameUtil.split( skillRow[10], ',' );
            int skillIndex = 0;
            for ( int k = 0; k < settings.length; k++ )
            {

                int eq = settings[k].indexOf( "=" );
                if ( eq != -1 )
                {


                    String name = settings[k].substring( 0, eq );


                    Integer value = Integer
                            .valueOf( settings[k]
                                    .substring( eq + 1, settings[k].length() ) );


                    values.put( name.trim(), value );
                }
            }


            Object spx = values.get( "spx" );
            if ( spx != null )
            {
                skillIndex = ( ( Integer )spx ).intValue();
            }
            ImageManager
                    .resetImageSlot( ImageManager
                            .indexOfResource( SkillEffect.skillPaths[skillIndex] ) );
        }

        if ( itemId != 0 )
        {


            ( skillSlots )[index] = ( byte )itemId;


            String[] skillRow =
                    SkillEffect.loadSkillData( skillSlots[index] );


            Hashtable values = new Hashtable();
            String[] settings =
                    GameUtil.split( skillRow[10], ',' );
            int skillIndex = 0;
            for ( int k = 0; k < settings.length; k++ )
            {

                int eq = settings[k].indexOf( "=" );
                if ( eq != -1 )
                {


                    String name = settings[k].substring( 0, eq );


                    Integer value = Integer
                            .valueOf( settings[k]
                                    .substring( eq + 1, settings[k].length() ) );


                    values.put( name.trim(), value );
                }
            }


            Object spx = values.get( "spx" );
            if ( spx != null )
            {
                skillIndex = ( ( Integer )spx ).intValue();
            }
            ImageManager
                    .getSpriteFlagged( SkillEffect.skillPaths[skillIndex]
                            + ".sprite", SkillEffect.skillPaths[skillIndex], GameUtil.spriteFlag );


            skillIcons[index] =
                    ( byte )Integer.parseInt( skillRow[12] );
            skillCooldowns[index] =
                    ( short )( Integer.parseInt( skillRow[11] ) * 2 );
        }

        else
        {
            ( skillSlots )[index] = 0;
            skillIcons[index] = 0;
            skillCooldowns[index] = 0;
        }
    }

    /**
     * While set, tick raises yOffset each frame until the flight ends, and drawAt hides the effect
     * layer and draws the flight column.
     */
    public boolean flying;
    /**
     * Step into drawAt's flight-column tables; startFlying resets it to 0, and each draw advances
     * it while it is below 5.
     */
    public byte flyFrame;

    /**
     * Starts the flight animation, reusing the non-hero attack actions 8 to 11 by facing; tick
     * ends the flight after the rise passes -31.
     */
    public void startFlying()
    {

        flying = true;
        flyFrame = 0;
        flySprite = ImageManager.getSprite( "/flyd.sprite", "flya" );

        switch ( facing )
        {
            default:
                break;
            case 1:
                setAction( 8 );
                break;
            case 0:
                setAction( 10 );
                break;
            case 2:
                setAction( 9 );
                break;
            case 3:
                setAction( 11 );
                break;
        }
    }


}
