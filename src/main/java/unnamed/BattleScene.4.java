package unnamed;
import java.util.Vector;

public class BattleScene extends BaseScreen implements RegionCheck, ScriptListener {
	public static TileMap camera;
	public static byte cameraSpeed = 10;
	public static Enemy player;
	private static Vector targets = new Vector();
	public static Vector monsters = new Vector();
	private static Vector monsters2 = new Vector();
	public static Vector items = new Vector();
	private static Script pendingScript;
	public static Script activeScript2;
	public static Script cartoonRequester;
	public static boolean battleActive;
	public static boolean autoPlay = true;
	static String touchScriptPath = "/npc/touch.s";
	public static boolean soundOn = true;
	public boolean terminate;
	public static SkillEffect formation;
	public static boolean musicOn = true;
	public static boolean canFight = true;
	public static boolean dirty;
	public static boolean paused = false;
	public static boolean loaded;
	boolean suspended;
	private static boolean isInitialized = true;
	public static boolean autoSave = true;
	public static short abortPercent;
	public static short enemyIndex = 0;
	public static short enemyNum = -1;
	public static short playerHpLimit = -1;
	public static Enemy focusActor;
	public short bossMoney;
	public byte[] bossPhysicLevels;
	public byte[] bossWeaponLevels;
	public byte[] bossRecoveryLevels;
	public short[] bossPhysicIds;
	public short[] bossWeaponIds;
	public short[] bossRecoveryIds;
	private static String backMapState = "";
	private static byte fightCode = -1;
	public static boolean effectsOn = true;
	public static byte bossAiLevel;
	static Enemy activeMonster;
	public static byte difficultyLevel;
	public static boolean drawHud = true;

	// Runs a player-related script command; returns false when the command is not a player command.
	private boolean handlePlayerCommand(Script cmdParams, String cmdKey){
		if (cmdKey.equals("initPlayer")) {
			player.waitTick();
		} else if(cmdKey.equals("drawPlaerState")) {
			drawHud = cmdParams.readBoolean();
		} else if (cmdKey.equals("setPlayerCartoon")) {
			int arg1 = cmdParams.readInt();
			int arg2 = cmdParams.readInt();
			int arg3 = cmdParams.readInt();
			player.playCartoon(10, arg3, arg2, arg1);
		} else if (cmdKey.equals("getPlayerDirAction")) {

			int step = 1;
			int idx = cmdParams.readInt();
			if (idx == 8) {
				step = 3;
			}

			if (player.facing == 1) {
				cmdParams.pushInt(idx);
			} else if (player.facing == 0) {
				cmdParams.pushInt(idx + step * 2);
			} else if (player.facing == 2) {
				cmdParams.pushInt(idx + step * 1);
			} else if (player.facing == 3) {
				cmdParams.pushInt(idx + step * 3);
			}
		} else if (cmdKey.equals("setControl")) {
			if (!cmdParams.readBoolean()) {
				battleActive = false;
				player.refreshSprite(false);
			} else {
				battleActive = true;
				setEnemyDrawAt(1);
				startMap(player, cmdParams, false);
			}
		} else if (cmdKey.equals("setPlayerTo")) {

			boolean fromTown = cmdParams.readBoolean();
			int arg1 = cmdParams.readInt();
			centerCameraOn(cmdParams.readInt(), arg1);
			if(!fromTown) centerCamera();
		} else if (cmdKey.equals("getPlayerMapX")) {
			cmdParams.pushInt(player.getTileX());
		} else if (cmdKey.equals("getPlayerMapY")) {
			cmdParams.pushInt(player.getTileY());
		} else if (cmdKey.equals("getPlayerX")) {
			cmdParams.pushInt(player.pixelX);
		} else if (cmdKey.equals("getPlayerY")) {
			cmdParams.pushInt(player.pixelY);
		} else if (cmdKey.equals("setPlayerAction")) {
			int idx = cmdParams.readInt();
			player.setAction(idx);
			player.setMode(0);
		} else if (cmdKey.equals("setPlayerAlive")) {
			((Enemy) player).alive = cmdParams.readBoolean();
		} else if (cmdKey.equals("setPlayerRoute")) {
			int d = cmdParams.readInt();
			boolean obstacles = cmdParams.readBoolean();

			String routeName = cmdParams.readString();
			terminate = battleActive;
			battleActive = false;
			player.startRoute(cmdParams, routeName, d, obstacles, true);
		} else if (cmdKey.equals("setPlayerAthwartR")) {
			int d = cmdParams.readInt();
			boolean obstacles = cmdParams.readBoolean();

			String routeName = cmdParams.readString();
			terminate = battleActive;
			battleActive = false;
			player.startRoute(cmdParams, routeName, d, obstacles, false);
		} else if (cmdKey.equals("setPlayerLook")) {
			int instanceIndex = cmdParams.readInt();
			setLookAt(0, cmdParams.readInt(),
					instanceIndex);
		} else if (cmdKey.equals("closePlayerLook")) {
			if (player != null) {
				player.setLook(null, 0, -1);
			}
		} else if (cmdKey.equals("movePlayerTo")) {
		} else if(cmdKey.equals("setPlayerSpeed")){
			int arg1 = cmdParams.readInt();
			int arg2 = cmdParams.readInt();
			player.setSpeed(arg2, arg1);
		} else if (cmdKey.equals("playSkill")) {
			int skillId = cmdParams.readInt();
			player.setMode(3);
			formation = new SkillEffect(this, player);
			formation.applySkill(skillId);
			if (formation.duration == 0) {
				player.frameIndex = 0;
			} else {
				player.frameIndex = 4;
			}

		} else if (cmdKey.equals("addExp")) {
			player.gainExp(cmdParams.readInt());
		} else if (cmdKey.equals("upgrade")) {
			int arg1 = cmdParams.readInt();
			for (int i = 0; i < arg1; i++)
				player.levelUp();
			player.dying = true;
		} else if (cmdKey.equals("revertHp")) {
			int ratio = cmdParams.readInt();
			player.changeHp(player.maxHp * ratio / 100);
		} else if (cmdKey.equals("revertMp")) {
			int ratio = cmdParams.readInt();
			player.changeMp(player.maxMp * ratio / 100);
		} else if (cmdKey.equals("hpIsFull")) {
			cmdParams.pushBoolean(player.hp == player.maxHp);
		} else if (cmdKey.equals("mpIsFull")) {
			cmdParams.pushBoolean(player.mp == player.maxMp);
		} else if (cmdKey.equals("setInvincibility")) {
			player.invincibility = (short) cmdParams.readInt();
		} else if (cmdKey.equals("addAttribute")) {
			int arg1 = cmdParams.readInt();
			player.addStrength(arg1);
			player.addEndurance(arg1);
			player.addFocus(arg1);
			player.addSpirit(arg1);
		} else if (cmdKey.equals("addForce")) {
			int arg1 = cmdParams.readInt();
			player.addEndurance(arg1);
		} else if (cmdKey.equals("addCelerity")) {
			int arg1 = cmdParams.readInt();
			player.addFocus(arg1);
		} else if (cmdKey.equals("addStamina")) {
			int arg1 = cmdParams.readInt();
			player.addStrength(arg1);
		} else if (cmdKey.equals("addPlayerSkill")) {
			int arg1 = cmdParams.readInt();
			player.equipIds[cmdParams.readInt()] = (byte) arg1;
		} else if (cmdKey.equals("getPlayerHp")) {
			backMapState = cmdParams.text;
			fightCode++;
			playerHpLimit = (short) cmdParams.readInt();
		} else if (cmdKey.equals("setPlayerDir")) {
			player.facing = (byte) cmdParams.readInt();
			player.refreshSprite(true);
		} else if (cmdKey.equals("setPlayerInv")) {

			player.paused = cmdParams.readBoolean();
		} else if (cmdKey.equals("isMinusMp")) {
			isInitialized = cmdParams.readBoolean();
		} else if (cmdKey.equals("searchWay")) {
			int arg1 = cmdParams.readInt();
			int arg2 = cmdParams.readInt();
			player.waitingForTarget = true;
			player.findPath(arg2, arg1);
			player.setMode(40);
			cmdParams.setWaiting(false);
			activeScript2 = cmdParams;
		} else if (cmdKey.equals("setCanAttack")) {
			autoPlay = cmdParams.readBoolean();
		} else if (cmdKey.equals("setMultiple")) {
			Enemy.difficultyScale = (byte) cmdParams.readInt();
		} else if (cmdKey.equals("addPlayerAttribute")) {
			player.dexterity += (short) cmdParams.readInt();
		} else if (cmdKey.equals("getKillEnemy")) {
			cmdParams.pushInt(difficultyLevel);
		} else if (cmdKey.equals("getPlayerLevel")) {
			cmdParams.pushInt(player.level);
		} else if (cmdKey.equals("setPlayerLevel")) {
			player.levelUpTo(cmdParams.readInt());
		} else {
			return false;
		}
		return true;
	}

	// Runs an enemy-related script command; returns false when the command is not an enemy command.
	private boolean handleEnemyCommand(Script cmdParams, String cmdKey){
		if (cmdKey.equals("addEnemy")) {
			if (paused)
				return true;
			boolean arg1 = cmdParams.readBoolean();
			int count = cmdParams.readInt();
			int side = cmdParams.readInt();
			int areaType = cmdParams.readInt();
			int tileY = cmdParams.readInt();
			addEnemy(cmdParams.readInt(), tileY, areaType, side, count,
					arg1);
		} else if (cmdKey.equals("addMoreEnemy")) {
			if (paused)
				return true;
			boolean arg1 = cmdParams.readBoolean();
			int count = cmdParams.readInt();
			int side = cmdParams.readInt();
			int repeat = cmdParams.readInt();
			for (int i = 0; i < repeat; i++) {
				int arg4 = cmdParams.readInt();
				int arg3 = cmdParams.readInt();
				int areaCode = cmdParams.readInt();
				addEnemy(side, count, areaCode, arg3, arg4,
						arg1);
			}
		} else if (cmdKey.equals("removeEnemy")) {
			int arg1 = cmdParams.readInt();
			int size = monsters.size();
			Actor msprite;
			Object removed = null;
			for (int i = size - 1; i >= 0; i--) {
				msprite = (Actor) monsters.elementAt(i);
				if (msprite.hitboxRight == arg1) {
					removeActor(msprite);
				}
			}
		} else if (cmdKey.equals("setEnemyCartoon")) {
			int arg1 = cmdParams.readInt();
			int arg2 = cmdParams.readInt();
			int arg3 = cmdParams.readInt();
			int arg4 = cmdParams.readInt();
			for (int i = monsters.size() - 1; i >= 0; i--) {
				Enemy enemy = (Enemy) monsters.elementAt(i);
				if (enemy.pendingAction == arg4)
					enemy.playCartoon(10, arg3, arg2, arg1);
			}
		} else if(cmdKey.equals("setEnemyAction")) {
			int arg1 =  cmdParams.readInt();
			int cmdIndex =  cmdParams.readInt();
				Enemy npc =  (Enemy) findSpriteById(cmdIndex, monsters);
				if (npc == null) {
					GameCanvas.showMessage("setEnemyAction wrong:"+ cmdIndex);
				} else {
					npc.setAction(arg1);
					npc.setMode(0);
				}

		} else if (cmdKey.equals("setEnemyRoute")) {
			int d = cmdParams.readInt();
			boolean obstacles = cmdParams.readBoolean();
			String routePath = cmdParams.readString();
			int cmdIndex = cmdParams.readInt();
			Enemy target = findEnemy(cmdIndex);
			if (target == null) {
				GameCanvas.showMessage("setEnemyRoute wrong:" + cmdIndex);
			} else {
				target.startRoute(cmdParams, routePath, d, obstacles, true);
			}
		} else if (cmdKey.equals("setEnemySpeed")) {
			int arg1 = cmdParams.readInt();
			int arg2 = cmdParams.readInt();
			int arg3 = cmdParams.readInt();
			Enemy target = findEnemy(arg3);
			if (target == null) {
				GameCanvas.showMessage("setNpcSpeed id wrong:" + arg3);
			} else {
				target.speedX = (byte) arg2;
				target.speedY = (byte) arg1;
			}
		} else if(cmdKey.equals("setEnemyDir")) {
			int arg1  = cmdParams.readInt();
			int arg2 = cmdParams.readInt();
			Enemy target = findEnemy(arg2);
			if (target == null) {
				GameCanvas.showMessage("setEnemyDir wrong:" + arg2);
			} else {
				target.facing = (byte) arg1;
				target.refreshSprite(true);
			}
		} else if(cmdKey.equals("setMissionEnemy")) {
			int cartoon = cmdParams.readInt();
			int cmdIndex = cmdParams.readInt();
			Enemy target =  findEnemy(cmdIndex);
			if (target == null) {
				GameCanvas.showMessage("setEnemy wrong:" + cmdIndex);
			} else 
				target.setRangedSkill(cartoon);
		} else if(cmdKey.equals("setRevivalEnemy")) {
			int arg1 = cmdParams.readInt();
			int arg2 = cmdParams.readInt();
			Enemy target = findEnemy(arg2);
			if (target == null) {
				GameCanvas.showMessage("setEnemy wrong:" + arg2);
			} else 
				target.charges = (byte) arg1;
		} else if(cmdKey.equals("addBossBox")) {
			int arg1 = cmdParams.readInt();
			int arg2 = cmdParams.readInt();
			String arg3 = cmdParams.readString();
			String arg4 =  cmdParams.readString();
			int arg5 = cmdParams.readInt();
			BossBox sprite = new BossBox(this,arg5);
			sprite.setPosition(arg2, arg1);
			sprite.kind = 4;
			sprite.sprite = ImageManager.getSprite(arg4, arg3);
			short[] bounds = sprite.sprite.getBounds();
			sprite.width = bounds[2];
			sprite.height = bounds[3];
			sprite.stage = 1;
			addEffect(sprite);
		} else if(cmdKey.equals("addBossMoney")) {
			bossMoney = (short) cmdParams.readInt();
		} else if(cmdKey.equals("addBossPhysic")) {
			int size = cmdParams.readInt();
			bossPhysicIds = new short[size];
			bossPhysicLevels = new byte[size];
			for (int i = 0; i < size; i++) {
				bossPhysicIds[i] = (short) cmdParams.readInt();
				bossPhysicLevels[i] = (byte) cmdParams.readInt();
			}
		} else if(cmdKey.equals("addBossWeapon")) {
			int size = cmdParams.readInt();
			bossWeaponLevels = new byte[size];
			bossWeaponIds = new short[size];
			for (int i = 0; i < size; i++) {
				bossWeaponIds[i] = (short) cmdParams.readInt();
				bossWeaponLevels[i] = (byte) cmdParams.readInt();
			}
		} else if(cmdKey.equals("addBossRecovery")) {
			int size = cmdParams.readInt();
			bossRecoveryLevels = new byte[size];
			bossRecoveryIds = new short[size];
			for (int i = 0; i < size; i++) {
				bossRecoveryIds[i] = (short) cmdParams.readInt();
				bossRecoveryLevels[i] = (byte) cmdParams.readInt();
			}
		}
		else if(cmdKey.equals("enemyPlaySkill")) {
			int arg1 = cmdParams.readInt();
			int arg2= cmdParams.readInt();
			Enemy msprite =  (Enemy) findSpriteById(arg2, monsters);
			if (msprite == null) {
				GameCanvas.showMessage("enemyVector id null:" + arg2);
			} else {
				msprite.setMode(3);
				formation = new SkillEffect(this, msprite);
				formation.applySkill(arg1);
				addEffect(formation);
			}

		} else if(cmdKey.equals("setEnemyAi")) {
			int aiLevel = cmdParams.readInt();
			for(int i = monsters.size() - 1; i >= 0; --i) {
				Enemy npc = (Enemy)monsters.elementAt(i);
				npc.variant = (byte) aiLevel;
			}
		} else if(cmdKey.equals("setEnemySite")) {
			int arg1 = cmdParams.readInt();
			int arg2 = cmdParams.readInt();
			int arg3 = cmdParams.readInt();
			Enemy target = findEnemy(arg3);
			if (target == null) {
				GameCanvas.showMessage("setEnemy wrong:" + arg3);
			} else 
				target.setPosition(arg2 * 16 + 8, (arg1 + 1) * 16);
		} else if(cmdKey.equals("setEnemyLook")) {
			int count = cmdParams.readInt();
			int side = cmdParams.readInt();
			setEnemyLookAt(cmdParams.readInt(), side, count);
		} else if(cmdKey.equals("closeEnemyLook")) {
			int cmdIndex = cmdParams.readInt();
			Enemy target = findEnemy(cmdIndex);
			if (target == null) {
				GameCanvas.showMessage("setEnemy wrong:" + cmdIndex);
			} else {
				target.setLook(null, 0, -1);
			}
		} else if(cmdKey.equals("isHaveEnemy")) {
			int cmdIndex = cmdParams.readInt();
			Actor target = findEnemy(cmdIndex);
			if (target == null) {
				cmdParams.pushBoolean(false);
				GameCanvas.showMessage("setEnemy wrong:" + cmdIndex);
			} else {
				cmdParams.pushBoolean(true);
			}
		} else if(cmdKey.equals("hideEnemy")) {
			musicOn = false;
			dirty=true;

		} else if(cmdKey.equals("showEnemy")) {
			musicOn = true;
			dirty=true;
		} else if(cmdKey.equals("setLoadEnemy")) {
			canFight = cmdParams.readBoolean();
		} else if (cmdKey.equals("getEnemyHp")) {
			backMapState = cmdParams.text;
			fightCode += 1;
			abortPercent = (short) cmdParams.readInt();
			enemyIndex = (short) cmdParams.readInt();
			if (enemyIndex > 0) {
				focusActor = (Enemy) findSpriteById(enemyIndex, monsters);
			} else {
				focusActor = findEnemy(-enemyIndex);
			}

			if (focusActor != null) {
				focusActor.minHp = (short) (focusActor.maxHp
						* abortPercent / 100);
			}
		} else if(cmdKey.equals("getNowEnemyHp")) {
			short enemyId = (short) cmdParams.readInt();
			Enemy msprite = null;
			if (enemyId > 0) {
				msprite = (Enemy) findSpriteById(enemyId, monsters);
			} else {
				msprite = findEnemy(-enemyId);
			}
			cmdParams.pushInt(msprite.hp
					* 100 / msprite.maxHp);

			if (msprite == null) {
				GameCanvas.showMessage("enemyVector id null:" + enemyId);
			}
		} else if(cmdKey.equals("getNowEnemyNum")) {
			cmdParams.pushInt(monsters.size());
		} else if (cmdKey.equals("getEnemyNum")) {
			backMapState = cmdParams.text;
			fightCode += 1;
			enemyNum = (short) cmdParams.readInt();

			enemyIndex = (short) cmdParams.readInt();
			if (enemyNum < 0) {
				enemyNum = 0;
			}
		} else if(cmdKey.equals("clearFightCount")) {
			fightCode = -1;
		} else if(cmdKey.equals("minusEnemyHp")) {
			int percent = cmdParams.readInt();
			int size;
			if (percent == 100) {
				monsters.removeAllElements();
				rebuildRenderList(musicOn);
				return true;
			}

			size = monsters.size();
			Enemy sprt;
			for (int i = 0; i < size; i++) {
				sprt = (Enemy) monsters.elementAt(i);
				if (sprt == null) {
					continue;
				}
				if(!isSpriteAreaClear(sprt))
					sprt.changeHp(-sprt.maxHp * percent / 100);
			}

		} else if(cmdKey.equals("addEnemyHp")) {
			int arg1 = cmdParams.readInt();
			int arg2 = cmdParams.readInt();
			Enemy msprite =  (Enemy) findSpriteById(arg2, monsters);
			if (msprite == null) {
				GameCanvas.showMessage("enemyVector id null:" + arg2);
			} else {
				msprite.changeHp(msprite.maxHp * arg1
						/ 100);
			}
		} else if(cmdKey.equals("addEnemyAttack")) {
			int arg1= cmdParams.readInt();
			int arg2 = cmdParams.readInt();
			Enemy msprite =  (Enemy) findSpriteById(arg2, monsters);
			if (msprite == null) {
				GameCanvas.showMessage("enemyVector id null:" + arg2);
			} else {
				msprite.attackPower += msprite.attackPower * arg1 / 100;
			}
	
		} else if(cmdKey.equals("setEnemyInv")) {
			int cmdIndex = cmdParams.readInt();
			Enemy p;
			p = (Enemy) findSpriteById(cmdIndex, monsters);
			if (p == null) {
				GameCanvas.showMessage("enemyVector id null:" + cmdIndex);
			} else {
				p.paused = cmdParams.readBoolean();
			}
		} else if(cmdKey.equals("revivalTime")) {
			Enemy.cooldownLimit = (short) cmdParams.readInt();
		} else if(cmdKey.equals("setMachinery")) {
			int arg1 = cmdParams.readInt();
			int arg2 = cmdParams.readInt();
			int arg3 = cmdParams.readInt();
			int arg4 = cmdParams.readInt();
			Enemy target = findEnemy(arg4);
			if (target == null) {
				GameCanvas.showMessage("setEnemy wrong:" + arg4);
			} else 
				target.setTrigger(arg3, arg2, arg1);

		} else if(cmdKey.equals("setBossState")) {
			int arg1 = cmdParams.readInt();
			int arg2 = cmdParams.readInt();
			int cmdIndex = cmdParams.readInt();
			Enemy sprt = (Enemy) findSpriteById(cmdIndex, monsters);
			sprt.bossPhase = (byte) arg2;
			sprt.cartoonId = (byte) arg1;
		} else if(cmdKey.equals("setBossAiLevel")) {
			bossAiLevel = (byte) cmdParams.readInt();
			activeMonster = null;
		} else if(cmdKey.equals("setRunBoss")) {
			effectsOn = cmdParams.readBoolean();
		} else if(cmdKey.equals("clearEnemy")) {
			int type = cmdParams.readInt();
			int size = monsters.size() - 1;
			Enemy msprite;
			for (int i = size; i >= 0; i--) {
				msprite = (Enemy) monsters.elementAt(i);
				if (msprite.kind==type) {
					monsters.removeElementAt(i);
				}
			}
			if (type == 2) {
				monsters2.removeAllElements();
			}
			dirty = true;
		} else if(cmdKey.equals("bossCartoon")) {
			int arg1 = cmdParams.readInt();
			int cmdIndex = cmdParams.readInt();
			Enemy sprt =  (Enemy) findSpriteById(cmdIndex, monsters);
				if (sprt != null) {
					sprt.cartoonId = (byte) arg1;
					sprt.bossPhase = (byte) 0;
					cartoonRequester = cmdParams;
					cmdParams.setWaiting(false);
					autoSave = true;
					effectsOn=true;
				}
		} else if(cmdKey.equals("setEnemyMoveTo")) {
			int cartoon = cmdParams.readInt();
			int count = cmdParams.readInt();
			int cmdIndex = cmdParams.readInt();
				Enemy target =  findEnemy(cmdIndex);
				if (target == null) {
					GameCanvas.showMessage("setEnemy wrong:" + cmdIndex);
				} else {
					target.waitingForTarget = true;
					target.findPath(count, cartoon);
					target.setMode(40);
					cmdParams.setWaiting(false);
					activeScript2 = cmdParams;
				}
		}else {
			return false;
		}
		return true;
	}
}
