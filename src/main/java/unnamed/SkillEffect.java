/*
 * Plays a skill's visual effect in battle. applySkill reads the skill's row from the skill
 * database and builds its frame list, then setupEffect parses the row's key=value settings and
 * creates and places one Actor per part according to the numeric mode. While active, update runs
 * once per tick: it applies the mode's per-tick motion, counts down each part's start delay, steps
 * each part through its frames, starts screen shakes, and removes parts whose sequence and
 * duration are over. Once every part is gone, the optional effect sprite plays before active is
 * cleared; paint draws that sprite and, when depthSorted is false, the parts. Modes 29 and 30
 * share static anchor fields, so mode 30 uses the spot chosen by the most recent mode 29 setup.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public class SkillEffect {
	
	/**
	 * Sprite sheet base paths; the "spx" and "effspx" settings index into this array, and
	 * ".sprite" is appended for the layout file.
	 */
	public static String[] skillPaths = {"/skill","/skill2","/skill3","/skill4","/skill12"};
	public static Sprite skillSprite = ImageManager.getSprite("/skill_tb.sprite", "/skill_tb.png");
	
	/**
	 * Set by applySkill and cleared by update when the last stage ends; update does nothing while
	 * it is false, and paint then draws only effectSprite.
	 */
	public boolean active;
	public byte skillId;
	public String name;
	public byte kind;
	public byte cost;
	public byte range;
	public short damage;
	public short mpCost;
	public String effectText;
	public byte iconId;
	public byte activeTimeout = 100;
	public short cooldown;
	public static Database skillDb;
	public byte mode;
	/**
	 * Action ids each part plays in order; frameIndex holds each part's current position in this
	 * list.
	 */
	public byte[] frames;
	/**
	 * Second action list, filled only for modes 13, 17, 18, 19 and 25 from the second '|' group of
	 * the frame column; only those modes read it.
	 */
	private byte[] altFrames;
	/**
	 * One Actor per part, count entries; a null slot means that part has ended, and update counts
	 * null slots as finished.
	 */
	public Actor[] sprites;
	public byte[] frameIndex;
	public byte count = 1;
	/**
	 * Ticks left before each part starts; while non-zero the part stays hidden and is neither
	 * ticked nor moved.
	 */
	public byte[] delays;
	public Sprite effectSprite;
	public byte speed;
	private byte shakeMode = 0;
	public byte direction;
	/**
	 * Compared against tick: a part that runs out of frames loops from its first frame until tick
	 * passes this value; zero means every part plays once.
	 */
	public short duration;
	/**
	 * Updates since the effect started; incremented at the start of each update call.
	 */
	public byte tick;
	/**
	 * When true, paint skips the parts and draws only effectSprite; mode 26 forces it false.
	 */
	public boolean depthSorted = true;
	public RoutedActor caster;
	/**
	 * Static anchor for modes 29 and 30, shared by every instance: mode 29 writes offsetY, baseX
	 * and baseY, and mode 30 reads them.
	 */
	private static byte offsetY;
	private static short baseX;
	private static short baseY;
	/**
	 * Per-part angle in degrees, used by the orbiting and radial modes.
	 */
	private short[] angles;
	/**
	 * Minimum random radius in modes 14, 16 and 17, and the radius of the delayed second ring in
	 * mode 22.
	 */
	private short spread;
	/**
	 * Radius from the "r" setting; mode 12 shrinks it and mode 22 grows it by 3 each tick, and
	 * mode 21 adds each ring's step to it.
	 */
	private short spanRadius;
	/**
	 * Columns in the mode 6 and 19 grid, kept so update can respawn parts in the same layout.
	 */
	private byte rowCount;
	/**
	 * Fixed pivot captured at setup for modes 12 to 17, so later motion around it ignores caster
	 * movement.
	 */
	private short centerX;
	private short centerY;
	public byte[] effectArgs;
	/**
	 * Number of stacked copies of each base part in modes 17 to 19, derived from the caster's
	 * height on screen.
	 */
	private byte tiers;
	public static Hashtable cache = new Hashtable();
	public BattleScene game;
	/**
	 * Settings parsed by setupEffect and set to null at its end, so getParam returns its default
	 * after setup.
	 */
	Hashtable params;
	
	/**
	 * Only stores references; applySkill must run before update or paint, because it builds
	 * sprites, frames and delays.
	 */
	public SkillEffect(BattleScene game, RoutedActor player) {
		this.game = game;
		this.caster = player;
	}

	/**
	 * Loads the skill table once into the static skillDb, then returns the row keyed by the id as
	 * a decimal string; applySkill reads columns 1 to 12 of it.
	 */
	public static String[] loadSkillData(int skillId) {
		if (skillDb == null) {
			skillDb = ImageManager.getModel("/gamedb/skill.db");
		}
		return skillDb.findRow(""+skillId);
	}
	
	/**
	 * Fills the fields from the row (1 name, 2 kind, 3 cost, 4 range, 5 damage, 6 mpCost, 7 text,
	 * 8 mode, 9 frame lists, 10 settings, 11 cooldown, 12 icon), then calls setupEffect, which
	 * needs frames already built because it assigns frames[0] to every part.
	 */
	public void applySkill(int skillId) {
		active = true;
		this.skillId = (byte)skillId;
		String[] skillProps = loadSkillData(skillId);
		name = skillProps[1];
		kind = (byte)Integer.parseInt(skillProps[2]);
		cost = (byte)Integer.parseInt(skillProps[3]);
		range = (byte)Integer.parseInt(skillProps[4]);
		damage = (short)Integer.parseInt(skillProps[5]);
		mpCost = (short)Integer.parseInt(skillProps[6]);
		effectText = skillProps[7];
		mode = (byte)Integer.parseInt(skillProps[8]);
		String[] directionFrames = GameUtil.split(skillProps[9], '|');
		// These modes need two '|' groups in the frame column, the first for frames and the second
		// for altFrames; a single group makes the second split index out of range.
		if (mode==13||mode==17||mode==18||mode==19||mode==25) {
			String[] frameNumbers = GameUtil.split(directionFrames[0],',');
			frames = new byte[frameNumbers.length];
			for (int j = 0; j < frameNumbers.length; j++) {
				frames[j] = (byte)Integer.parseInt(frameNumbers[j]);
			}
			frameNumbers = GameUtil.split(directionFrames[1],',');
			altFrames = new byte[frameNumbers.length];
			for (int j = 0; j < frameNumbers.length; j++) {
				altFrames[j] = (byte)Integer.parseInt(frameNumbers[j]);
			}
		} else {
			// A single group serves every facing; otherwise the group is picked by facing modulo
			// the group count, so four groups and facing 2 give the third group.
			String[] frameNumbers =GameUtil.split(directionFrames[(directionFrames.length==1?0:caster.facing%directionFrames.length)],',');
			frames = new byte[0];
			for (int j = 0; j < frameNumbers.length; j++) {
				// "frame*repeats" appends the frame several times
				int star = frameNumbers[j].indexOf("*");
				// For example "3*2,5" yields frames {3,3,5}; the array is regrown by one byte for
				// each appended frame.
				if (star!=-1) {
					int frame = Integer.parseInt(frameNumbers[j].substring(0,star));
					int repeats = Integer.parseInt(frameNumbers[j].substring(star+1,frameNumbers[j].length()));
					for (int k = 0; k < repeats; k++) {
						byte[] grown = new byte[frames.length+1];
						System.arraycopy(frames,0,grown,0,frames.length);
						grown[grown.length-1] = (byte)frame;
						frames = grown;
					}
					continue;
				}
				byte[] grown = new byte[frames.length+1];
				System.arraycopy(frames,0,grown,0,frames.length);
				grown[grown.length-1] = (byte)Integer.parseInt(frameNumbers[j]);
				frames = grown;
			}					
		}
		iconId = (byte)Integer.parseInt(skillProps[12]);
		// The cooldown column is doubled, so a stored 15 becomes 30.
		cooldown = (short)(Integer.parseInt(skillProps[11])*2);
		setupEffect(mode, skillProps[10]);
	}

	/**
	 * Settings are comma-separated "key=value" pairs; entries without '=' are skipped and keys are
	 * trimmed, but the value must be a bare integer or Integer.valueOf throws. The mode parameter
	 * shadows the field, and the branches that test this.mode rely on applySkill having stored the
	 * same value.
	 */
	public void setupEffect(int mode, String settings) {
		params = new Hashtable();
		String[] args = GameUtil.split(settings,',');
		for (int j = 0; j < args.length; j++) {
			int eq = args[j].indexOf("=");
			if (eq==-1)
				continue;
			String key = args[j].substring(0, eq);
			Integer value = Integer.valueOf(args[j].substring(eq+1,args[j].length()));
			key = key.trim();
			params.put(key, value);
		}
		int spriteIdx = getParam("spx", 0);
		count = (byte)getParam("num",1);
		if (mode==17||mode==18||mode==19) {
			// Stacked tiers grow with the caster's y: at pixelY 106, (106-26+60)/80+1 = 2 tiers,
			// so num=4 becomes 8 parts, the first 4 being the base tier.
			tiers = (byte)(((caster.pixelY-26+60)/80+1));
			count *= tiers;
		}
		// "t" defaults to 1, meaning depth sorted, so paint leaves the parts alone.
		depthSorted = getParam("t",1)==1;
		speed = (byte)getParam("s",0);
		shakeMode = (byte)getParam("tre",0);
		direction = (byte)getParam("d",0);
		duration = (short)getParam("time",0);
		spanRadius = (short)getParam("r",0);
		// Every part starts hidden and motionless; each mode below sets its position, speed and
		// start delay.
		sprites = new Actor[count];
		for (int j = 0; j < count; j++) {
			sprites[j] = new Actor(game);
			sprites[j].actorKind = 7;
			sprites[j].sprite = ImageManager.getSpriteFlagged(skillPaths[spriteIdx]+".sprite",skillPaths[spriteIdx],GameUtil.spriteFlag);
			// Mode 25 picks frames or altFrames at random per part; modes 17 to 19 give the base
			// tier (the first count/tiers parts) frames and the stacked tiers altFrames.
			if (this.mode == 25) {
				if (GameUtil.random(2)<1)
					sprites[j].setAction(frames[0]);
				else
					sprites[j].setAction(altFrames[0]);
			} else if (mode==17||mode==18||mode==19) { 
				if (j<count/tiers)
					sprites[j].setAction(frames[0]);
				else
					sprites[j].setAction(altFrames[0]);
			} else
				sprites[j].setAction(frames[0]);
			sprites[j].sprite.visible = false;
			sprites[j].speedX = 0;
			sprites[j].speedY = 0;
		}
		frameIndex = new byte[count];
		delays = new byte[count];
		// "effspx" of -1 (the default) means no closing effect sprite; when one is set it starts
		// hidden on action "effact" (default 5) until removeSprite reveals it or update plays it
		// at the end.
		byte effectIdx = (byte)getParam("effspx", -1);
		effectArgs = new byte[2];
		effectArgs[0] = (byte)getParam("ea1", -1);
		effectArgs[1] = (byte)getParam("ea2", -1);
		if (effectIdx != -1) {
			effectSprite = ImageManager.getSprite(skillPaths[effectIdx]+".sprite",skillPaths[effectIdx]);
			effectSprite.setAction(getParam("effact", 5));
			effectSprite.visible = false;
		}
		// Places the parts by mode; a mode with no case here leaves every part where the Actor
		// constructor put it.
		switch (mode) {
		case 1:
			// Facing 0 and 1 offset vertically (0 above the caster, 1 below), 2 and 3 horizontally
			// (2 left, 3 right); the same mapping is used in every case below.
			if (caster.facing < 2) {
				sprites[0].setPosition(caster.pixelX, caster.pixelY+(caster.facing==0?-40:36));
			} else {
				sprites[0].setPosition(caster.pixelX+(caster.facing==2?-40:40), caster.pixelY);
			}
			break;
		case 2:
		// A single projectile moving speed pixels per tick in the facing direction; mode 7 starts
		// 20 pixels further out sideways.
		case 7:
			if (caster.facing == 1) {
				sprites[0].speedY = speed;
			} else if (caster.facing == 0) {
				sprites[0].speedY = (byte)-speed;
			} else if (caster.facing == 2) {
				sprites[0].speedX = (byte)-speed;
			} else if (caster.facing == 3) {
				sprites[0].speedX = speed;
			}
			int xOffs = 0;
			if (mode==7)
				xOffs = 20;
			if (caster.facing < 2) {
				sprites[0].setPosition(caster.pixelX, caster.pixelY+(caster.facing==0?-40:36));
			} else {
				sprites[0].setPosition(caster.pixelX+(caster.facing==2?-30-xOffs:30+xOffs), caster.pixelY);
			}
			break;
		case 3:{
			// Parts spread across the screen bottom and rise. With width 240 and count 4, spacing
			// is 60, and the y term gives offsets 0, -16, -32 and 0 for j = 0 to 3.
			int spacing = GameCanvas.screenWidth/count;
			for (int j =0; j < count; j++) {
				int jitter = GameUtil.randomRange(-5,5);
				sprites[j].setPosition(20+spacing*j+jitter+BattleScene.camera.getScrollX(), GameCanvas.screenHeight+BattleScene.camera.getScrollY()+(j<=count/2?-j:j+1-count)*16);
				sprites[j].speedY = (byte)-speed;
			}
			}break;
		case 4:
			// Evenly spaced starting angles, e.g. count 6 gives 0, 60, ... 300; update orbits them
			// around the caster.
			angles = new short[count];
			for (int j =0; j < count; j++) {
				angles[j] = (short)(j*(360/count));
			}
			break;
		case 5: {
			int speedX = 0;
			int speedY = 0;
			// Every part starts at the same point with the same velocity, and part j waits i*j
			// ticks, producing a stream.
			int delayStep = getParam("i", 10);
			if (caster.facing == 1) {
				speedY = speed;
			} else if (caster.facing == 0) {
				speedY = -speed;
			} else if (caster.facing == 2) {
				speedX = -speed;
			} else if (caster.facing == 3) {
				speedX = speed;
			}
			int originX = 0;
			int originY = 0;
			if (caster.facing == 1) {
				originX = caster.pixelX;
				originY = caster.pixelY+10;
			} else if (caster.facing == 0) {
				originX = caster.pixelX;
				originY = caster.pixelY-caster.hitHeight*2;
			} else if (caster.facing == 2) {
				originX = caster.pixelX-caster.hitWidth;
				originY = caster.pixelY-5;
			} else if (caster.facing == 3) {
				originX = caster.pixelX+caster.hitWidth;
				originY = caster.pixelY-5;
			}
			for (int j =0; j < count; j++) {
				sprites[j].setPosition(originX, originY);
				sprites[j].speedX = (byte)speedX;
				sprites[j].speedY = (byte)speedY;
				delays[j] += delayStep*j;
			}
			}break;
		case 6:
		case 19:
			// For mode 19 only the base tier is placed here; update keeps the stacked tiers above
			// their base parts.
			int effectCount = count;
			if (this.mode==19) {
				effectCount /= tiers;
			}
			// Grid with rowCount columns from GameUtil.sqrt of the part count; each point gets the
			// same jitter on both axes.
			rowCount = (byte)GameUtil.sqrt(effectCount);
			for (int j =0; j < effectCount; j++) {
				int jitter = GameUtil.randomRange(-40,40);
				sprites[j].setPosition(60+(GameCanvas.screenWidth-60)/rowCount*(j%rowCount)+jitter+BattleScene.camera.getScrollX(), 60+(GameCanvas.screenHeight-60)/rowCount*(j/rowCount)+jitter+BattleScene.camera.getScrollY());
				// A point inside the 50 by 50 box around the caster (x-25 to x+25, y-40 to y+10)
				// is pushed 50 pixels down.
				if (ImageManager.intersects(sprites[j].pixelX,sprites[j].pixelY,1,1,caster.pixelX-25,caster.pixelY-40,50,50))
					sprites[j].pixelY+=50; 
				delays[j] += GameUtil.randomRange(0,8);
			}
			break;
		case 8:
		case 18: {
			// A line of parts 30 pixels apart stepping away from the caster; part j waits i*j
			// ticks, so the line extends outward over time.
			int delayStep = getParam("i", 5);
			int spacing = 30;
			int originX = 0;
			int originY = 0;
			if (caster.facing == 1) {
				originX = caster.pixelX;
				originY = caster.pixelY+20;
			} else if (caster.facing == 0) {
				originX = caster.pixelX;
				originY = caster.pixelY-25;
			} else if (caster.facing == 2) {
				originX = caster.pixelX-32;
				originY = caster.pixelY-5;
			} else if (caster.facing == 3) {
				originX = caster.pixelX+32;
				originY = caster.pixelY-5;
			}
			int lineCount = count;
			if (this.mode==18) {
				lineCount /= tiers;
			}
			for (int j =0; j < lineCount; j++) {
				if (caster.facing == 1) {
					sprites[j].setPosition(originX, originY+spacing*j);
				} else if (caster.facing == 0) {
					sprites[j].setPosition(originX, originY-spacing*j);
				} else if (caster.facing == 2) {
					sprites[j].setPosition(originX-spacing*j, originY);
				} else if (caster.facing == 3) {
					sprites[j].setPosition(originX+spacing*j, originY);
				}
				delays[j] += delayStep*j;
			}
			}break;
		case 9:
		case 25:
			// Grid of landing targets; each part starts half a screen above its target and falls
			// until it reaches targetY in update.
			int gridSize = GameUtil.sqrt(count);
			int cellW = GameCanvas.screenWidth/gridSize;
			int cellH = GameCanvas.screenHeight/gridSize;
			// Nonzero direction shifts the grid against the drift: direction 1 with width 240
			// starts it 80 pixels left.
			int startX = -direction*GameCanvas.screenWidth*1/3;
			for (int j = 0; j < count; j++) {
				sprites[j].targetX = (short)(startX+cellW/2+(j%gridSize)*cellW+GameUtil.randomRange(-cellW/2,cellW/2)+BattleScene.camera.getScrollX());
				sprites[j].targetY = (short)(cellH/2+(j/gridSize)*cellH+GameUtil.randomRange(-cellH/3,cellH/3)+BattleScene.camera.getScrollY());
				sprites[j].setPosition(sprites[j].targetX,sprites[j].targetY-GameCanvas.screenHeight/2);
				if (direction != 0) {
					// Horizontal drift is applied only when direction is nonzero.
					sprites[j].speedX = (byte)(direction*(GameUtil.random(20)+speed)/2);
				}
				sprites[j].speedY = (byte)(GameUtil.random(15)+speed);
				delays[j] += (j%3+1)*GameUtil.randomRange(3,10);
			}
			break;
		case 10:
			// Collects up to count live, visible, non-mode-5 enemies lying on the caster's facing
			// side; ahead is reset after each accepted enemy.
			boolean ahead = false;
			int[] aimX = new int[count];
			int[] aimY = new int[count];
			int aimCount = 0;
			if (BattleScene.enemiesShown) {
				for (int j = 0; j < BattleScene.monsters.size(); j++) {
					Enemy m = (Enemy)BattleScene.monsters.elementAt(j);
					if (m==null||m.deathState!=0
							||m.mode==5||BattleScene.isOffScreen(m))
						continue;
					if (caster.facing == 1) {
						if (m.pixelY>=caster.pixelY) {
							ahead = true;
						}
					} else if (caster.facing == 0) {
						if (m.pixelY<=caster.pixelY) {
							ahead = true;
						}
					} else if (caster.facing == 2) {
						if (m.pixelX<caster.pixelX) {
							ahead = true;
						}
					} else if (caster.facing == 3) {
						if (m.pixelX>=caster.pixelX) {
							ahead = true;
						}
					}
					if (!ahead) continue;
					aimX[aimCount] = m.pixelX;
					aimY[aimCount] = m.pixelY+1;
					aimCount++;
					if (aimCount >= count)
						break;
					ahead = false;
				}
			}
			// With no enemy found, one point 30 or 40 pixels ahead of the caster becomes the first
			// target.
			if (aimCount==0) {
				if (caster.facing == 1) {
					aimX[aimCount] = caster.pixelX;
					aimY[aimCount] = caster.pixelY+30;
				} else if (caster.facing == 0) {
					aimX[aimCount] = caster.pixelX;
					aimY[aimCount] = caster.pixelY-30;
				} else if (caster.facing == 2) {
					aimX[aimCount] = caster.pixelX-40;
					aimY[aimCount] = caster.pixelY;
				} else if (caster.facing == 3) {
					aimX[aimCount] = caster.pixelX+40;
					aimY[aimCount] = caster.pixelY;
				}
			}
			for (int j =0; j < count; j++) {
				sprites[j].setPosition(aimX[j], aimY[j]);
				// Every part starts after the same 3-tick delay, unlike the += used by the modes
				// that stagger parts.
				delays[j] = (byte)(3);
			}
			break;
		case 12:
		case 13: {
			angles = new short[count];
			// Degrees are converted to a scale of fullTurn units per turn before GameUtil.cosine
			// and sine, whose results are divided by 1000; for example 90 degrees becomes 250.
			int fullTurn = 1000; 
			for (int j =0; j < count; j++) {
				// Angles start at -180, so count 4 gives -180, -90, 0 and 90; each part waits 3
				// ticks more than the previous one.
				angles[j] = (short)(j*(360/count)-180);
				int angle = fullTurn*angles[j]/360;
				int dx = GameUtil.cosine(angle)*spanRadius/1000;
				int dy = GameUtil.sine(angle)*spanRadius/1000;
				sprites[j].setPosition(caster.pixelX+dx, caster.pixelY+dy);
				delays[j] = (byte) (j*3);
			}
			// The pivot is captured here, so mode 12's later spiral stays centred where the cast
			// began.
			centerX = caster.pixelX;
			centerY = caster.pixelY;
			}break;
		case 14: 
		case 16: 
		case 17: 
			int pointCount = count;
			if (this.mode==17) {
				pointCount /= tiers;
			}
			angles = new short[pointCount];
			spanRadius = (short)getParam("r", 80);
			int inFront = getParam("isd", 0);
			centerX = caster.pixelX;
			centerY = caster.pixelY;
			// A nonzero "isd" moves the centre one radius plus the caster's size ahead and lets
			// points come within 1 pixel of it; otherwise a 20-pixel minimum keeps points off the
			// caster.
			if (inFront!=0) {
				int gap = 10;
				if (caster.facing == 1) {
					centerY += spanRadius;
				} else if (caster.facing == 0) {
					centerY -= spanRadius+caster.sprite.getHeight()+gap*2;
				} else if (caster.facing == 2) {
					centerX -= spanRadius+caster.hitWidth+gap;
					centerY -= 16;
				} else if (caster.facing == 3) {
					centerX += spanRadius+caster.hitWidth+gap;
					centerY -= 16;
				}
				spread = 1;
			} else {
				spread = 20;
			}
			for (int j =0; j < pointCount; j++) {
				angles[j] = (short)(j*(360/pointCount));
				int angle = 1000*angles[j]/360;
				// dx and dy use separate random radii, so points scatter around the circle rather
				// than sitting on it.
				int dx = GameUtil.cosine(angle)*GameUtil.randomRange(spread, spanRadius)/1000;
				int dy = GameUtil.sine(angle)*GameUtil.randomRange(spread, spanRadius)/1000;
				sprites[j].setPosition(centerX+dx, centerY+dy);
				// Mode 16 parts start 80 pixels above their resting point and fall to targetY.
				if (this.mode==16) {
					sprites[j].setPosition(centerX+dx, (centerY+dy)-80);
					sprites[j].targetY = (short)(centerY+dy);
					sprites[j].speedY = (byte)(GameUtil.random(10)+speed);
				}
			}
			break;
		case 15:{
			// Direction 1 makes columns entering from the top and bottom and moving vertically;
			// otherwise rows enter from left and right. Even parts start 30 pixels before the top
			// or left edge moving forward, odd parts past the bottom or right edge moving back.
			int half = count/2;
			int edgeX = 0;
			int edgeY = 0;
			centerX = 0;
			centerY = 0;
			int spacing = 0;
			if (direction == 1) {
				spacing = GameCanvas.screenWidth/half;
			} else {
				spacing = GameCanvas.screenHeight/half;
			}
			for (int j = 0; j < count; j++) {
				edgeX = 0;
				edgeY = 0;
				if (j % 2 == 0) {
					edgeX = -30;
					edgeY = -30;
					if (direction == 1) {
						sprites[j].speedY = speed;
					} else {
						sprites[j].speedX = speed;
					}
				} else {
					edgeX = GameCanvas.screenWidth+30;
					edgeY = GameCanvas.screenHeight+30;
					if (direction == 1) {
						sprites[j].speedY = (byte)-speed;
					} else {
						sprites[j].speedX = (byte)-speed;
					}
				}
				sprites[j].setPosition((direction == 1?(30+spacing*j): edgeX+BattleScene.camera.getScrollX()), (direction == 1?edgeY:30+spacing*j+BattleScene.camera.getScrollY()));
				delays[j] = (byte)(2);
			}
			} break;
		case 20: {
			int originX = 0;
			int originY = 0;
			// startAngle is where the fan of chain heads begins on the facing side.
			int startAngle = 0;
			if (caster.facing == 1) {
				originX = caster.pixelX;
				originY = caster.pixelY+20;
				startAngle = 270;
			} else if (caster.facing == 0) {
				originX = caster.pixelX;
				originY = caster.pixelY-caster.hitHeight*2;
				startAngle = 90;
			} else if (caster.facing == 2) {
				originX = caster.pixelX-caster.hitWidth/2-20;
				originY = caster.pixelY-5;
				startAngle = 180;
			} else if (caster.facing == 3) {
				originX = caster.pixelX+caster.hitWidth/2+20;
				originY = caster.pixelY-5;
				startAngle = 0;
			}
			// Parts form chains of frames.length each, part j playing frames[j % length]. fromEnd
			// makes the head start first: count 6 and length 3 give delays 2, 1, 0 for parts 0 to
			// 2, so the head is the last part of each chain.
			int fromEnd = count-1;
			for (int j = 0; j < count; j++,fromEnd--) {
				sprites[j].setAction(frames[j%frames.length]);
				sprites[j].setPosition(originX, originY);
				delays[j] = (byte)(fromEnd%frames.length*1);
			}
			// One angle per chain, spread over 180 degrees past startAngle: two chains from
			// startAngle 0 get 60 and 120 degrees, and each head aims 60 pixels out at that angle.
			angles = new short[count/frames.length];
			for (int j = 0; j < count/frames.length; j++) {
				angles[j] = (short)(startAngle+(j+1)*(180/(count/frames.length+1)));
				if (angles[j] >= 360)
					angles[j] -= 360; 
				int angle = 1000*angles[j]/360;
				int dx = GameUtil.cosine(angle)*60/1000;
				int dy = GameUtil.sine(angle)*60/1000;
				sprites[j*frames.length+frames.length-1].targetX = (short)(sprites[j*frames.length+frames.length-1].pixelX+dx);
				sprites[j*frames.length+frames.length-1].targetY = (short)(sprites[j*frames.length+frames.length-1].pixelY+dy);
			}
			}break;
		case 21: {
			// Concentric rings: "cnum" rings, ring n holding "cn" parts and adding "rn" to the
			// radius; the last ring defaults to the remaining parts. With count 12, cnum 2, c1 4,
			// r1 30 and r 0, ring one has 4 parts at 30 and ring two 8 at 60.
			int ringCount = getParam("cnum", 1);
			int ringSize = count;
			int radiusStep = 0;
			int placed = 0;
			for (int j =0; j < ringCount; j++) {
				if (j==ringCount-1) {
					ringSize = count-placed;
				}
				ringSize = getParam("c"+(j+1), ringSize);
				radiusStep = getParam("r"+(j+1), radiusStep);
				angles = new short[ringSize];
				for (int i =0; i < ringSize; i++) {
					angles[i] = (short)(i*(360/ringSize));
				}
				spanRadius+=radiusStep;
				for (int i = 0; i < ringSize; i++) {
					int angle = 1000*angles[i]/360;
					int dx = GameUtil.cosine(angle)*spanRadius/1000;
					int dy = GameUtil.sine(angle)*spanRadius/1000;
					sprites[i+placed].setPosition(caster.pixelX+dx, caster.pixelY+dy);
					delays[i+placed] = (byte)(j*5);
				}
				placed+=ringSize;
			}
			} break;
		case 22: {
			// Two counter-rotating rings: the first half orbits at spanRadius at once, the second
			// half waits 15 ticks and orbits at spread.
			spread = spanRadius;
			angles = new short[count];
			int half = count/2;
			for (int j =0; j < half; j++) {
				angles[j] = (short)(j*(360/half));
			}
			for (int j = half; j < count; j++) {
				angles[j] = (short)((j-half)*(360/half));
				delays[j] = 15;
			}
			}break;
		case 23: {
			int spacing = 30;
			// speed here is a 60-pixel step applied on each loop in update; direction 0 starts at
			// the screen top, direction 1 at the bottom. Two rows 30 pixels apart vertically, the
			// second delayed 4 ticks.
			if (direction==0) {
				speed = 60;
			} else {
				speed = -60;
			}
			int startY = GameCanvas.screenHeight*direction;
			for (int j =0; j < count/2; j++) {
				sprites[j].setPosition(40+spacing*(j)+BattleScene.camera.getScrollX(), startY+BattleScene.camera.getScrollY()-10);
			}
			for (int j = count/2; j < count; j++) {
				sprites[j].setPosition(40+spacing*(j-count/2)+BattleScene.camera.getScrollX(), startY+BattleScene.camera.getScrollY()-40);
				delays[j] = 4;
			}
			}break;
		case 26: {
			depthSorted = false;
			// Parts fan out in four arms: j%4 picks the arm and j/4 the distance. With direction 1
			// the arms form a cross, otherwise diagonals; part 5 with direction 1 sits 50 pixels
			// below the caster. Each step outward waits i more ticks.
			int delayStep = getParam("i", 1);
			for (int j =0; j < count; j++) {
				if (direction==1) {
					if (j%4<2) {
						sprites[j].setPosition(caster.pixelX+(j%4==0?30+20*(j/4):0), caster.pixelY+(j%4==0?0:30+20*(j/4)));
					} else {
						sprites[j].setPosition(caster.pixelX+(j%4==2?-30-20*(j/4):0), caster.pixelY+(j%4==2?0:-30-20*(j/4)));
					}
				} else {
					if (j%4<2) {
						sprites[j].setPosition(caster.pixelX+25+20*(j/4), caster.pixelY-5+(j%4==0?1:-1)*(25+20*(j/4)));
					} else {
						sprites[j].setPosition(caster.pixelX-25-20*(j/4), caster.pixelY-5+(j%4==2?-1:1)*(25+20*(j/4)));
					}
				}
				delays[j] = (byte)((j/4)*delayStep);
			}
			}break;
		case 27: {
			// The first half rises from below the screen and the second half falls from above, at
			// the same column spacing.
			int half = count/2;
			int spacing = GameCanvas.screenWidth/half;
			for (int j =0; j < half; j++) {
				int jitter = GameUtil.randomRange(-5,5);
				sprites[j].setPosition(20+spacing*j+jitter+BattleScene.camera.getScrollX(), GameCanvas.screenHeight+BattleScene.camera.getScrollY()+60+(j<=half/2?-j:j+1-half)*16);
				sprites[j].speedY = (byte)-speed;
			}
			for (int j = half; j < count; j++) {
				int jitter = GameUtil.randomRange(-5,5);
				sprites[j].setPosition(20+spacing*(j-half)+jitter+BattleScene.camera.getScrollX(), BattleScene.camera.getScrollY()-60+((j-half)<=half/2?(j-half):-(j+1-half*2))*16);
				sprites[j].speedY = speed;
			}			
			}break;
		case 28: {
			// A jittered grid of spots, then the first spots are replaced by up to count live
			// visible enemy positions; part j waits 4*j more ticks.
			int columns = GameUtil.sqrt(count);
			int columnW = GameCanvas.screenWidth/columns;
			int rowH = GameCanvas.screenHeight/(columns+1);
			int[] spotX = new int[count];
			int[] spotY = new int[count];
			for (int j =0; j < count; j++) {
				spotX[j] = columnW/2+(j%columns)*columnW+GameUtil.randomRange(-columnW/3,columnW/3)+BattleScene.camera.getScrollX();
				spotY[j] = rowH+(rowH*(j/columns))+GameUtil.randomRange(-rowH/3,rowH/3)+BattleScene.camera.getScrollY();
			}
			int aimed = 0;
			if (BattleScene.enemiesShown) {
				for (int j = 0; j < BattleScene.monsters.size(); j++) {
					Enemy m = (Enemy)BattleScene.monsters.elementAt(j);
					if (m==null||m.deathState!=0
							||m.mode==5||BattleScene.isOffScreen(m))
						continue;
					spotX[aimed] = m.pixelX;
					spotY[aimed] = m.pixelY+1;
					aimed++;
					if (aimed >= count)
						break;
				}
			}
			for (int j =0; j < count; j++) {
				sprites[j].setPosition(spotX[j], spotY[j]);
				delays[j] += j*4;
			}
			} break;
		 case 29: {
			 int spacing = 40;
			 // Anchors on the battle player and a random height, stored in statics for a following
			 // mode 30 setup; parts form rows of 4, 40 pixels apart and 60 pixels between rows.
			 baseX = BattleScene.player.pixelX;
			 baseY = BattleScene.player.pixelY;
			 offsetY = (byte)GameUtil.randomRange(60,120);
			for (int j =0; j < count; j++) {
				sprites[j].setPosition(baseX-60+spacing*(j%4), baseY-offsetY+(j/4)*60);
			}
			} break;
		  case 30: {
			 // Reuses the static anchor from the last mode 29 setup; the second half shares the
			 // first half's spots but starts 4 ticks later.
			 int spacing = 30;
			 speed = 60;
			for (int j =0; j < count/2; j++) {
				sprites[j].setPosition(baseX-60+spacing*j, baseY-offsetY);
			}
			for (int j = count/2; j < count; j++) {
				sprites[j].setPosition(baseX-60+spacing*(j-count/2), baseY-offsetY);
				delays[j] = 4;
			}
			} break;	
		  case 31: {
				sprites[0].setPosition(caster.pixelX, caster.pixelY-40);
				} break;	
		   case 32: {
			int speedX = 0;
			int speedY = 0;
			// Three lanes fanning out from the facing side: the lanes' sideways speeds are -2, 0
			// and 2, and each group of three parts waits i ticks more than the previous group, so
			// i=10 gives parts 3 to 5 a delay of 10.
			int delayStep = getParam("i", 10);
			if (caster.facing == 1) {
				speedY = speed;
			} else if (caster.facing == 0) {
				speedY = -speed;
			} else if (caster.facing == 2) {
				speedX = -speed;
			} else if (caster.facing == 3) {
				speedX = speed;
			}
			int originX = 0;
			int originY = 0;
			if (caster.facing == 1) {
				originX = caster.pixelX-15;
				originY = caster.pixelY+10;
			} else if (caster.facing == 0) {
				originX = caster.pixelX-15;
				originY = caster.pixelY-caster.hitHeight*2;
			} else if (caster.facing == 2) {
				originX = caster.pixelX-caster.hitWidth;
				originY = caster.pixelY-15;
			} else if (caster.facing == 3) {
				originX = caster.pixelX+caster.hitWidth;
				originY = caster.pixelY-15;
			}
			byte group = 0;
			for (int j =0; j < count; j++) {
				byte lane = (byte)(j%3);
				if (caster.facing < 2) {
					sprites[j].setPosition(originX+15*lane, originY);
					sprites[j].speedX = (byte)(-2+(lane)*2);
					sprites[j].speedY = (byte)speedY;
				} else {
					if (caster.facing == 3) {
						sprites[j].setPosition(originX+(lane==1?20:0), originY+lane*10);
					} else {
						sprites[j].setPosition(originX+(lane==1?-20:0), originY+lane*10);
					}
					sprites[j].speedX = (byte)speedX;
					sprites[j].speedY = (byte)(-2+(lane)*2);
				}
				delays[j] += delayStep*group;
				if ((j+1)%3==0)
					group++;
			}
			}break;
		}
		// Dropping params means getParam calls after setup fall back to their defaults.
		params.clear();
		params = null;
	}
	
	/**
	 * Runs the mode's per-tick motion first, then advances each part (delay, movement, frames,
	 * shakes, removal), and finally handles the end stage once every part is counted finished.
	 */
	public void update() {
		if (active == false)
			return;
		tick++;
		switch (mode) {
		case 1:{
			// Shakes the screen while the single part is 6 frames before the end of its action.
			if (sprites[0]!=null&&sprites[0].sprite.getFrameIndex()==
					sprites[0].sprite.getLength()-6)
				BattleScene.startShake(1, 4, 2);
				}break;
		case 7:
			if (sprites[0]!=null) {
				// pulls nearby enemies toward the effect
				for (int k = 0; k < BattleScene.monsters.size(); k++) {
					Enemy m = (Enemy)BattleScene.monsters.elementAt(k);
					// Pulls enemies inside a square of half-width spanRadius around the part; the
					// -20 on both sides of the y test cancels out. Enemies in mode 4 are skipped,
					// and pulled enemies have their chase and attack timers reset.
					if (m.mode!=4&&m.pixelX<sprites[0].pixelX+spanRadius&&m.pixelX>sprites[0].pixelX-spanRadius
							&&m.pixelY-20>sprites[0].pixelY-20-spanRadius&&m.pixelY-20<sprites[0].pixelY-20+spanRadius) {
						m.chaseTimer = 0;
						m.attackDelay = 0;
						m.returnToIdle(false);
						if (m.pixelX>sprites[0].pixelX+10) {
							// Moves 6 pixels per axis per tick, with a 10-pixel dead zone so
							// enemies stop near the centre instead of jittering.
							game.moveEntity(m, -6, 0, false);
						} else if (m.pixelX<sprites[0].pixelX-10) {
							game.moveEntity(m, 6, 0, false);
						}
						if (m.pixelY>sprites[0].pixelY+10) {
							game.moveEntity(m, 0, -6, false);
						} else if (m.pixelY<sprites[0].pixelY-10) {
							game.moveEntity(m, 0, 6, false);
						}
					}
				}
			}
			break;
		case 10: {
			// A single white flash on the first tick only.
			if (tick==1)
				BattleScene.startFlash(1, 0xFFFFFF);
			} break;
		case 26: {
			if (tick==1)
				BattleScene.startShake(1, 3, 1);
			}break;
		case 12: 
			// Parts hold at their ring until tick reaches duration, then spiral around the
			// captured centre while the radius shrinks 3 pixels per tick.
			if (tick==duration) {
				BattleScene.startShake(0x2, 1, 0);
			}
			if (tick>duration) {
				for (int j = 0; j < count; j++) {
					if (sprites[j]!=null&&frameIndex[j]!=frames.length-1) {
						int angle = 1000*this.angles[j]/360;
						int dx = GameUtil.cosine(angle)*spanRadius/1000;
						int dy = GameUtil.sine(angle)*spanRadius/1000;
						sprites[j].setPosition(centerX+dx, centerY+dy);
						this.angles[j]+=speed;
						// Wrapping depends on the sign of speed, keeping angles within 0 to 360 in
						// either rotation direction.
						if (speed > 0) {
							if (this.angles[j] >= 360)
								this.angles[j] -= 360; 
						} else {
							if (this.angles[j] <= 0)
								this.angles[j] += 360; 
						}
					}
				}
				spanRadius-=3;
			}
			break;
		case 15:
			for (int j = 0; j < count; j++) {
				if (sprites[j]!=null) {
					// A random sideways jolt of 0 to 5 pixels, reversing sign every tick, so parts
					// wobble while travelling.
					byte wobble = (byte)GameUtil.random(6);
					if (direction == 1) {
						if (tick%2==0)
							sprites[j].speedX = wobble;
						else
							sprites[j].speedX = (byte)-wobble;
					} else {
						if (tick%2==0)
							sprites[j].speedY = wobble;
						else 
							sprites[j].speedY = (byte)-wobble;
					}
				}
			}
			break;
		case 4: 
			for (int j = 0; j < count; j++) {
				if (sprites[j]!=null&&frameIndex[j]!=frames.length-1) {
					int angle = 1000*this.angles[j]/360;
					int dx = GameUtil.cosine(angle)*spanRadius/1000;
					int dy = GameUtil.sine(angle)*spanRadius/1000;
					// Unlike mode 12, the orbit centre is the caster's live position, so the ring
					// follows the caster.
					sprites[j].setPosition(caster.pixelX+dx, caster.pixelY+dy);
					this.angles[j]+=speed;
					if (speed > 0) {
						if (this.angles[j] >= 360)
							this.angles[j] -= 360; 
					} else {
						if (this.angles[j] <= 0)
							this.angles[j] += 360; 
					}
				}
			}
			break;
		case 17:
		case 18:
		case 19:
			// Stacked tiers copy their base part: tier two sits 26 pixels above the matching base
			// part, and each later tier 80 pixels above the part one tier lower. Copying the delay
			// makes a stack appear together; with count 8 and 2 tiers, parts 4 to 7 follow parts 0
			// to 3.
			for (int j = count/tiers; j < count*2/tiers; j++) {
				if (sprites[j]!=null) {
					sprites[j].setPosition(sprites[j-count/tiers].pixelX, sprites[j-count/tiers].pixelY-26);
					delays[j] = delays[j-count/tiers];
				}
			}
			for (int j = count*2/tiers; j < count; j++) {
				if (sprites[j]!=null) {
					sprites[j].setPosition(sprites[j-count/tiers].pixelX, sprites[j-count/tiers].pixelY-80);
					delays[j] = delays[j-count/tiers];
				}
			}
			break;
		case 20:
			for (int j = 0; j < count/frames.length; j++) {
				if (sprites[j*frames.length+frames.length-1]!=null) {
					// Each chain head closes a fifth of the remaining distance per tick; once both
					// speeds fall to 5 or less it retargets the first on-screen enemy.
					sprites[j*frames.length+frames.length-1].speedX = (byte)((sprites[j*frames.length+frames.length-1].targetX-sprites[j*frames.length+frames.length-1].pixelX)/5);
					sprites[j*frames.length+frames.length-1].speedY = (byte)((sprites[j*frames.length+frames.length-1].targetY-sprites[j*frames.length+frames.length-1].pixelY)/5);
					if (Math.abs(sprites[j*frames.length+frames.length-1].speedX)<=5&&Math.abs(sprites[j*frames.length+frames.length-1].speedY)<=5) {
						for (int k = 0; k < BattleScene.monsters.size(); k++) {
							Enemy m = (Enemy)BattleScene.monsters.elementAt(k);
							if (m==null||BattleScene.isOffScreen(m))
								continue;
							sprites[j*frames.length+frames.length-1].targetX = m.pixelX;
							sprites[j*frames.length+frames.length-1].targetY = m.pixelY;
							break;
						}
					}
				}
			}
			break;
		case 22:
			// The second ring's radius grows only after its delay has run out.
			if (delays[count/2]==0)
				spread+=3;
			for (int j = 0; j < count; j++) {
				if (sprites[j]!=null&&frameIndex[j]!=frames.length-1) {
					short useRadius = spanRadius;
					int vel = speed;
					if (j>=count/2) {
						if (delays[j] == 0) {
							useRadius = spread;
							vel = -speed+5;
						} else {
							// Every second-half part shares the same delay, so once one is still
							// waiting the rest are too.
							break;
						}
					}
					int angle = 1000*this.angles[j]/360;
					int dx = GameUtil.cosine(angle)*useRadius/1000;
					int dy = GameUtil.sine(angle)*useRadius/1000;
					sprites[j].setPosition(caster.pixelX+dx, caster.pixelY+dy);
					this.angles[j]+=vel;
					if (vel > 0) {
						if (this.angles[j] >= 360)
							this.angles[j] -= 360; 
					} else {
						if (this.angles[j] <= 0)
							this.angles[j] += 360; 
					}
				}
			}
			spanRadius+=3;
			break;
		}
		// Counts parts that are done: null slots, plus mode 13 parts parked in this pass.
		int finished = 0;
		for (int j = 0; j < count; j++) {
			if (sprites[j]==null) {
				finished++;
				continue;
			}
			if (delays[j] != 0) {
				delays[j]--;
				sprites[j].sprite.visible = false;
				continue;
			}
			sprites[j].tick();
			sprites[j].sprite.visible = true;
			// Movement is applied after the Actor tick, using speeds set by setup or by the mode
			// code above.
			sprites[j].pixelX += sprites[j].speedX;
			sprites[j].pixelY += sprites[j].speedY;
			if (mode == 20) {
				// Followers step onto the next part's position and are removed once it is gone; a
				// head is removed once its speed is zero, which means it is within 5 pixels of its
				// target.
				if (j%frames.length!=frames.length-1) {
					if (sprites[j+1]==null) {
						sprites[j] = null;
					} else {
						sprites[j].setPosition(sprites[j+1].pixelX, sprites[j+1].pixelY);
					}
				} else {
					if (sprites[j].speedX==0&&sprites[j].speedY==0) {
						sprites[j] = null;
					}
				}
				continue;
			} else if (mode == 16) {
				// Mode 16 cycle: falling on the first frame until targetY, then the impact frame;
				// when the impact action ends the part is lifted half a screen and falls again
				// until tick passes duration.
				if (frameIndex[j]==0) {
					if (sprites[j].pixelY>=sprites[j].targetY) {
						frameIndex[j]++;
						sprites[j].setAction(frames[frameIndex[j]]);
						sprites[j].speedY = 0;
					}
					continue;
				} else {
					if (sprites[j].sprite.isFinished()) {
						if (tick <= duration) {
							frameIndex[j]--;
							sprites[j].pixelY = (short)(sprites[j].targetY-GameCanvas.screenHeight/2);
							sprites[j].setAction(frames[frameIndex[j]]);
							sprites[j].speedY = (byte)(GameUtil.random(10)+speed);
						} else {
							removeSprite(j);
						}
					}
					continue;
				}
			} else if (mode==9||mode==25) {
				// Modes 9 and 25 land like mode 16 but shake on landing, and each new drop
				// retargets within 20 pixels of the previous spot; mode 25 picks frames or
				// altFrames at random.
				if (frameIndex[j]==0) {
					if (sprites[j].pixelY>=sprites[j].targetY) {
						BattleScene.startShake(shakeMode, 2, 0);
						frameIndex[j]++;
						sprites[j].setAction(frames[frameIndex[j]]);
						if (mode==25&&GameUtil.random(2)<1)
							sprites[j].setAction(altFrames[frameIndex[j]]);
						sprites[j].speedX = 0;
						sprites[j].speedY = 0;
					}
				} else if (sprites[j].sprite.isFinished()) {
					if (tick > duration) {
						removeSprite(j);
					} else {
						frameIndex[j]--;
						sprites[j].targetX += GameUtil.randomRange(-20,20);
						sprites[j].targetY += GameUtil.randomRange(-20,20);
						sprites[j].setPosition(sprites[j].targetX, sprites[j].targetY-GameCanvas.screenHeight/2);
						sprites[j].setAction(frames[frameIndex[j]]);
						if (mode==25&&GameUtil.random(2)<1)
							sprites[j].setAction(altFrames[frameIndex[j]]);
						if (direction != 0) {
							sprites[j].speedX = (byte)(direction*(GameUtil.random(10)+speed)/2);
						}
						sprites[j].speedY = (byte)(GameUtil.random(15)+speed);
					}
				}
				continue;
			} else if (mode==12) {
				// Before duration a mode 12 part loops its second frame; after it, the generic
				// path below runs.
				if (tick<duration) {
					if (sprites[j].sprite.isFinished()) {
						frameIndex[j] = 1;
						sprites[j].setAction(frames[frameIndex[j]]);
					}
					continue;
				}
			}
			// Per-mode shakes while a part is on its early or late animation frames.
			if (mode==23||mode==30) {
				if (sprites[j].sprite.getFrameIndex() < 3) {
					BattleScene.startShake(1, 2, 0);
				}
			} else if (mode==21) {
				if (frameIndex[j]==0) {
					BattleScene.startShake(1, 2, 1);
				}
			} else if (mode==10) {
				if (sprites[j].sprite.getFrameIndex() < 2) {
					BattleScene.startShake(1, 2, 0);
				}
			} else if (mode==28) {
				if (frameIndex[j]==1&&sprites[j].sprite.getFrameIndex() < 2) {
					BattleScene.startShake(1, 4, 0);
				}
			} else if (mode==6) {
				if (sprites[j].sprite.getFrameIndex() > 2) {
					BattleScene.startShake(1, 2, 0);
				}
			}
			// When an action ends the part moves to its next frame; the shake is skipped for modes
			// 2 and 12, and mode 2 instead shakes on reaching its last frame.
			if (sprites[j].sprite.isFinished()) {
				if (!(mode==2 || mode==12))
					BattleScene.startShake(shakeMode, 2, 0);
				frameIndex[j]++;
				if (frameIndex[j] < frames.length) {
					if (mode==2&&frameIndex[j]==frames.length-1)
						BattleScene.startShake(shakeMode, 2, 0);
					sprites[j].setAction(frames[frameIndex[j]]);
				} else {
					if (mode == 13) {
						// Mode 13 parts are parked with the maximum delay instead of being
						// removed, so the second stage can reuse them.
						delays[j] = Byte.MAX_VALUE;
						finished++;
						continue;
					}
					// Past the end of frames a part is removed unless duration is set and not yet
					// passed; in that case it restarts, and some modes move it to a new spot
					// first.
					if (duration==0 || tick > duration) {
						removeSprite(j);
					} else {
						frameIndex[j]=0;
						sprites[j].setAction(frames[frameIndex[j]]);
						if (mode == 30||mode==23) {
							sprites[j].pixelY += speed;
						} else if (mode == 14) {
							int angle = 1000*this.angles[j]/360;
							int dx = GameUtil.cosine(angle)*GameUtil.randomRange(spread, spanRadius)/1000;
							int dy = GameUtil.sine(angle)*GameUtil.randomRange(spread, spanRadius)/1000;
							sprites[j].setPosition(centerX+dx, centerY+dy);
						} else if (mode == 6) {
							int jitter = GameUtil.randomRange(-40,40);
							sprites[j].setPosition(60+(GameCanvas.screenWidth-60)/rowCount*(j%rowCount)+jitter+BattleScene.camera.getScrollX(), 60+(GameCanvas.screenHeight-60)/rowCount*(j/rowCount)+jitter+BattleScene.camera.getScrollY());
						} else if (mode == 19) {
							if (j>=count/tiers) {
								// Stacked mode 19 parts only restart their action, since the
								// per-tick copy keeps them over their base part.
								sprites[j].setAction(altFrames[0]);
							} else {
								int jitter = GameUtil.randomRange(-40,40);
								sprites[j].setPosition(60+(GameCanvas.screenWidth-60)/rowCount*(j%rowCount)+jitter+BattleScene.camera.getScrollX(), 60+(GameCanvas.screenHeight-60)/rowCount*(j/rowCount)+jitter+BattleScene.camera.getScrollY());
							}
						}						
					}
				}
			}
			
		}
		if (finished >= count) {
			// Mode 13 second stage: each visible enemy, up to count, gets a part restarted on
			// altFrames at its position, and the other parts are removed. Setting frames to
			// altFrames makes this run only once, and the effect ends at once when no enemy is
			// visible.
			if (mode == 13&&frames!=altFrames) {
				// second stage: replay on each enemy with the alternate frames
				int placed = 0;
				frames=altFrames;

				for (int k = 0; k < BattleScene.monsters.size() && placed < count; k++) {
					Enemy m = (Enemy)BattleScene.monsters.elementAt(k);
					if (m==null||BattleScene.isOffScreen(m))
						continue;
					frameIndex[placed] = 0;
					delays[placed] = 0;
					sprites[placed].setPosition(m.pixelX, m.pixelY);
					sprites[placed].sprite.setAction(frames[0]);
					placed++;
				}
				for (int j = placed; j < count; j++) {
					removeSprite(j);
				}
				if (placed==0)
					active = false;	
				return;
			} else if (effectSprite!=null) {
				effectSprite.update();
				if (effectSprite.isFinished()) {
					BattleScene.startShake(0, 2, 0);
					active = false;
				}
			} else {
				BattleScene.startShake(0, 2, 0);
				active = false;				
			}
		}
	}
	
	/**
	 * effectSprite is drawn on every call, even after active is cleared; removeSprite sets its
	 * visible flag in modes 1 and 12.
	 */
	public void paint(Graphics g) {
		if (effectSprite!=null) {
			effectSprite.draw();
		}
		if (active == false||depthSorted)
			return;
		// Part world positions are turned into screen positions by subtracting the camera scroll.
		for(int i = 0; i < count; i++) {
			if (sprites[i]!=null)
				sprites[i].draw(sprites[i].pixelX-BattleScene.camera.getScrollX(), sprites[i].pixelY-BattleScene.camera.getScrollY(), 1998);
		}
	}

	/**
	 * Returns the parsed setting for name, or defaultVal when it is absent or params has already
	 * been cleared.
	 */
	public int getParam(String name, int defaultVal) {
		if (params != null) {
			Object val = params.get(name);
			if (val != null)
				defaultVal = ((Integer)val).intValue();
		}
		return defaultVal;
	}

	/**
	 * Only mode 32 parts vanish when hit; any other mode ignores the call.
	 */
	public void onPartHit(int index) {
		switch (mode) {
		case 32:
				removeSprite(index);
			 break;
		}
	}
	
	/**
	 * Calling this on an empty slot does nothing. In mode 1, and in mode 12 for part 0 (which also
	 * shakes), the closing sprite is shown at the removed part's screen position, 30 pixels lower
	 * in mode 12.
	 */
	public void removeSprite(int index) {
		if (sprites[index]!=null) {
			if (mode == 1) {
				if (effectSprite!=null) {
					effectSprite.setPosition(sprites[index].pixelX-BattleScene.camera.getScrollX(),sprites[index].pixelY-BattleScene.camera.getScrollY());
					effectSprite.visible = true;
				}
			} else if (mode == 12 &&index==0) {
				if (effectSprite!=null) {
					BattleScene.startShake(shakeMode, 4, 0);
					effectSprite.setPosition(sprites[index].pixelX-BattleScene.camera.getScrollX(),sprites[index].pixelY-BattleScene.camera.getScrollY()+30);
					effectSprite.visible = true;
				}
			}
			sprites[index].sprite = null;
			sprites[index] = null;
		}
	}
	
}
