package unnamed;
import java.util.Vector;

public class BattleScene extends Scene implements RegionCheck, ScriptListener {
	public static TileMap camera;
	private static byte cameraMode;

	public static Actor actorArray[];
	public static Enemy player;
    public static Vector npcList = new Vector();
    private static Vector actors = new Vector();
    public static Vector monsters = new Vector();
    private static Vector cartoonList = new Vector();
    private static Vector cache = new Vector();
    public static Vector items = new Vector();
   
    private static Script currentDialog;
    private static Script nextScript;
    public static Script cartoonRequester;
    
    private static String pendingMapName;
    public static boolean battleActive;
    public static boolean autoPlay = true;
    public static boolean boxesReady;
    
    public static boolean debugMode; // debug模式
    public static boolean editMode; // 地编模式
    public static boolean defeatPending;
    private static Vector triggers = new Vector();
    private static byte difficulty;
    private static short[] blockBounds = null;

    static String touchScriptPath = "/npc/touch.s";// 触摸事件唯一回调脚本的路径

    //相机坐标
    static short cameraX;
    static short cameraY;
    
    //相机目标坐标
    static short cameraTargetY;
    static short cameraTargetX;
    
    public static boolean battleMode; //是否在战斗状态
    public static short bannerOffsets[]={13,10,3,9};
	public static boolean soundOn = true; //是否播放音效
	public static boolean flyAllowed = true; //是否允许飞
	
	public static boolean allowSave;
	public boolean isBlocked;
	public static boolean musicOn = true; //是否开启音乐
	public static boolean canExit = true;
	public static boolean paused = false; //暂停游戏标志
	public static String backMap; //滞留地图
	// 正常地图
	public static String backMapKsox;
	public static short backPlayerX;
	public static short backPlayerY;
	public static byte backPlayerDir;

	public static boolean loaded;
	public static boolean continuanceActive;
	boolean dirty2;
	
	public static Vector alerts=new Vector();
	public static Vector bankItems=new Vector();
	static Vector flags = new Vector(); // 标记
	
	private static byte difficultyLevel=0;
	
	public static int frameCount2=0;
	
	public static boolean autoSave=true;   //自动存档
	
	public static Enemy focusActor; // 输入焦点
    public static boolean dirtyMap; // 未保存地图
    public static boolean active = true;

    private static byte bonusLevel;
    public byte[] bossPhysicLevels; // boss
    public static byte[] keyCodes = new byte[4];// 按键码
    public static byte[] keyCodes2 = new byte[4];
    
    public static int playTime; //游戏历时

    public static DataStream eventRecord=null; // 记录已触发过的事件集合
    public static String saveName; //存档名称
    public static String mapTitle="地图"; //地图名称
    public static byte[] boxLabels=new byte[100]; // box标签
	public static short[] buffTimes=new short[100];// 剧情标志管理
    
    private static void writeMaps(DataStream os) {
		try {
		
			for (int i = 0; i < Item.equipped.length; i++)
				if (Item.equipped[i] == null)
					os.writeByte(0);
				else {
					os.writeByte(1);

					os.writeByte(Item.equipped[i].category);
					os.writeShort(Item.equipped[i].id);
					os.writeByte(Item.equipped[i].refined);

					os.writeByte(Item.equipped[i].level);
					if (Item.equipped[i].category == 0) {
						for (int j = 0; j < Item.equipped[i].stats.length; j++)
							os.writeShort(Item.equipped[i].stats[j]);
						for (int j = 0; j < Item.equipped[i].gems.length; j++)
							os.writeByte(Item.equipped[i].gems[j]);
						os.writeShort(Item.equipped[i].exp[0]);
					} else if (Item.equipped[i].category == 1)
						os.writeShort(Item.equipped[i].armor);
				}

			os.writeByte(Item.capacityStep);
			int len = Item.bag.length;
			os.writeShort(len);
			for (int i = 0; i < len; i++) {
				if (Item.bag[i] == null)
					os.writeByte(0);
				else {
					os.writeByte(1);

					os.writeByte(Item.bag[i].category);
					os.writeShort(Item.bag[i].id);

					if (Item.bag[i].category == 4)
						os.writeInt(Item.bag[i].amount);
					else
						os.writeInt(Item.bag[i].refined);

					 os.writeByte(Item.bag[i].level);
					if (Item.bag[i].category == 0) {
						for (int j = 0; j < Item.bag[i].stats.length; j++)
							os.writeShort(Item.bag[i].stats[j]);
						for (int j = 0; j < Item.bag[i].gems.length; j++)
							os.writeByte(Item.bag[i].gems[j]);
						os.writeShort(Item.bag[i].exp[0]);
					} else if (Item.bag[i].category == 1)
						os.writeShort(Item.bag[i].armor);
					os.writeByte(Item.bag[i].count);
				}
			}
			//写入金币总数
			os. writeInt(Item.goldTotal);

			os. writeInt(Item.partialGold); // 散金额
		} catch (Exception e) {
		}	
	}

	private void readMaps(DataStream is) {
		try {

			Item.equipped = new Item[2];
			for (int i = 0; i < Item.equipped.length; i++)
				if (is.readByte() == 1) {
					//type，id，refine
					Item.equipped[i] = Item.create(is.readByte(),
							is.readShort(), is.readByte());

					Item.equipped[i].level = is.readByte();
					if (Item.equipped[i].category == 0) {
						for (int j = 0; j < Item.equipped[i].stats.length; j++)
							Item.equipped[i].stats[j] = is.readShort();
						for (int j = 0; j < Item.equipped[i].gems.length; j++)
							Item.equipped[i].gems[j] = is.readByte();
						Item.equipped[i].exp[0] = is.readShort();
					} else if (Item.equipped[i].category == 1)
						Item.equipped[i].armor = is.readShort();
				}

			Item.capacityStep = is.readByte();
			Item.capacity += Item.capacityStep;
			Item.bag = new Item[Item.capacity];
			short length = is.readShort();
			for (int i = 0; i < length; i++) {
				if (is.readByte() == 1) {
					Item.bag[i] = Item.create(is.readByte(),
							is.readShort(), is.readInt());

					Item.bag[i].level = is.readByte();

					if (Item.bag[i].category == 0) {
						for (int j = 0; j < Item.bag[i].stats.length; j++)
							Item.bag[i].stats[j] = is.readShort();
						for (int j = 0; j < Item.bag[i].gems.length; j++)
							Item.bag[i].gems[j] = is.readByte();
						Item.bag[i].exp[0] = is.readShort();
					} else if (Item.bag[i].category == 1)
						Item.bag[i].armor = is.readShort();
					Item.bag[i].count = is.readByte();
				}
			}
			 //读取金币部分
			 Item.goldTotal = is.readInt();

			 Item.partialGold = is.readInt(); //散金额
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private static void restoreFromRecord(DataStream os) {
		try {
			
			os.writeBoolean(canExit);
			os.writeString(saveName);
			os.writeString(mapTitle);
			os.writeShort(cameraX);		// 坐标
			os.writeShort(cameraY);
			os.writeShort(cameraTargetY);
			os.writeShort(cameraTargetX);
			
			os.writeShort(player.pixelX); // 保存轴坐标
			os.writeShort(player.pixelY);
			os.writeByte(player.lastAction);
			
			os.writeBoolean(player.blocked);//有遮挡
			saveEventRecord(os);		 
			writeTiles(os);
			writeAll(os);
			os.writeBoolean(allowSave);
			os.writeBoolean(musicOn);
			os.writeBoolean(autoPlay);
			os.writeBoolean(GameScene.canArchive);
			for (int i = 0; i < keyCodes.length; i++) {
				os.writeByte(keyCodes[i]); // 操作控制键
				os.writeByte(keyCodes2[i]);
			}
			os.writeBoolean(boxesReady);
			os.writeBoolean(debugMode);
			os.writeBoolean(editMode);
			os.writeBoolean(defeatPending);
			os.writeInt(playTime);
			os.writeBoolean(paused);
			if (paused) { // 暂停游戏
				os.writeString(backMap);
				os.writeString(backMapKsox);
				os.writeShort(backPlayerX);
				os.writeShort(backPlayerY);
				os.writeByte(backPlayerDir);
			}
			} catch (Exception e) {
				e.printStackTrace();
			}
		
	}
	
	private static  void saveEventRecord(DataStream os){
		
		try {
			os.writeString(player.playerName);		
			os.writeShort(player.level);
			os.writeInt(player.experience);
			os.writeShort(player.hp);
			os.writeShort(player.attack);
			os.writeShort(player.mp);
			os.writeShort(player.defense);
			
			os.writeShort(player.bonusHp);
			os.writeShort(player.bonusDamage);
			os.writeShort(player.bonusArmor);
			
			os.writeShort(player.bonusAttack);
			os.writeShort(player.bonusMp);
			os.writeShort(player.bonusSpeed);
			os.writeShort(player.strength);
			os.writeShort(player.spirit);
			os.writeShort(player.endurance);
			os.writeShort(player.luck);
			os.writeShort(player.dexterity);
			for (int i = 0; i < player.equipment.length; i++)
				os.writeByte(player.equipment[i]);
			os.writeString(player.bodySprite.offsetY);
		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}
	
	private void readHeroState(DataStream is) {
		try {
			
			player.playerName = is.readString();
			player.level = is.readShort();
			player.experience = is.readInt();
			player.hp = is.readShort();
			player.attack = is.readShort();
			player.mp = is.readShort();
			player.defense = is.readShort();
			
			player.bonusHp = is.readShort();
			player.bonusDamage = is.readShort();
			player.bonusArmor = is.readShort();
			
			player.bonusAttack = is.readShort();
			player.bonusMp = is.readShort();
			player.bonusSpeed = is.readShort();
			player.strength = is.readShort(); 	
			player.spirit = is.readShort(); 
			player.endurance = is.readShort(); 
			player.luck = is.readShort(); 
			player.dexterity = is.readShort(); // 敏捷
			for (int i = 0; i < player.equipment.length; i++)
				player.setEquip(i, is.readByte());
			String spriteName = is.readString();
			if (ImageManager.indexOfResource(spriteName) != player.bodySprite.imageId) // 图片替换
				{
				ImageManager.resetImageSlot(player.bodySprite.imageId);
				ImageManager.resetImageSlot(player.weaponSprite.imageId);
				ImageManager.unmarkImageUsed(player.bodySprite.imageId);
				ImageManager.unmarkImageUsed(player.weaponSprite.imageId);
				player.setBodySprite(ImageManager.getSpriteFlagged("/sword.sprite", 
						spriteName, GameUtil.flagged));				
				if (spriteName.equals("sword")) // 武斗者切换图
					player.weaponSprite.imageId = 20;
				else
					player.weaponSprite.imageId = (short) (20 + (spriteName.charAt(spriteName
							.length() - 1) - '0'));
				if (GameUtil.flagged)
					ImageManager.splitImage(player.weaponSprite.imageId, player.weaponSprite.variant);
				else
					ImageManager.markImageUsed(player.weaponSprite.imageId);
				player.setAction(4);
				player.setAction(player.sprite.getFrame());

			}
	
		} catch (Exception e) {

		}
	}

	private static void writeAll(DataStream os) {
		writeNpcs(os);
		writeActors(os);
		writeMobs(os);
		writeEvents(os);
		writeWaypoints(os);
	}

	private static void writeWaypoints(DataStream os) {
		try {

			int size = cartoonList.size();
			os.writeShort(size);
			for (int i = 0; i < size; i++) {
				Actor  actor = (Actor) cartoonList.elementAt(i);
				os.writeShort(actor.pixelX );
				os.writeShort(actor.pixelY );
				os.writeByte(actor.id);
			}
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	private static void writeActors(DataStream os) {
		try {
			int size = monsters.size();
			os.writeShort(size);
			for (int i = 0; i < size; i++) {
				Enemy actor = (Enemy) monsters
						.elementAt(i);
				os.writeBoolean(actor.removed);
				if (!actor.removed) {
					os.writeShort(actor.id);
					os.writeByte(actor.pendingAction);
					os.writeByte(actor.lastAction);//最后行为
					os.writeShort(actor.originX);
					os.writeShort(actor.originY);
					os.writeByte(actor.sprite.getFrame());
					os.writeByte(actor.deathFrame); // 消失帧
					os.writeByte(actor.ambushFrame); // 入场帧
					os.writeByte(actor.stunFrame);
					os.writeByte(actor.rangedSkillId);
					os.writeByte(actor.charges);
				}
			}

		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	public static void writeEvents(DataStream os) {
		try {
           os.writeString(touchScriptPath);
		   
		   int size=triggers.size();
		   os.writeShort(size/4);
		   for (int i = 0; i < size; i+=4) {
			   os.writeString((String) triggers.elementAt(i));
			   os.writeShort(((Integer) triggers.elementAt(i+1)).intValue());
			   os.writeShort (((Integer) triggers.elementAt(i+2)).intValue());
			   os.writeString((String) triggers.elementAt(i+3));
		   }
		} catch (Exception e) {
			e.printStackTrace();
		}
	 
	}

	private  static void writeNpcs(DataStream os) {
		try {
			

			int size = npcList.size();
			os.writeShort(size);
			for (int i = 0; i < size; i++) {
				RoutedActor  npc = (RoutedActor) npcList.elementAt(i);
				os.writeShort(npc.id);
				os.writeString(npc.resourceName);
				os.writeString(npc.sprite.offsetX);
				os.writeString(npc.sprite.offsetY);	
				os.writeByte(npc.sprite.getFrame());
				os.writeByte(npc.lastAction);
				if(npc.hasRoute==true){   //有路线
					os.writeShort(npc.originX);
				    os.writeShort(npc.originY );		    
				}
				else {
					 os.writeShort(npc.pixelX );
					 os.writeShort(npc.pixelY);
				}		
				os.writeByte(npc.exitDirection);//移动方向
				os.writeByte( npc.waitLimit);//等待时间
				os.writeByte( npc.idleAnim);//静止动画
				os.writeByte( npc.walkAnim); //移动动画
				os.writeBoolean(npc.hasRoute); //是否路线
				if(npc.hasRoute ){
					// 存命令表的length
					int tableSize = npc.routeDelays.length;
					os.writeByte(tableSize);
					for (int j = 0; j < tableSize; ++j) {
						os.writeString((String) npc.routeTable.elementAt(j*2));
						os.writeByte(npc.routeDelays[j]);

						byte[] cmdData2 = (byte[]) npc.routeTable.elementAt(j*2+1);
						int cmdDataLength = cmdData2.length;
						os.writeByte(cmdDataLength);
						for (int k = 0; k < cmdDataLength; k++) {
							os.writeByte(cmdData2[k]);
						}
					}
					
				}
				os.writeBoolean(npc.hidden);//是否隐藏				
				os.writeShort(npc.pendingState);				
				
			}		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void writeMobs(DataStream os) {
		try {
			int size = actors.size();
			os.writeShort(size);
			for (int i = 0; i < size; i++) {
				BossBox  mob = (BossBox) actors.elementAt(i);
				os.writeBoolean (mob.removed);
				if(mob.removed==false ){
					os.writeShort(mob.id);//id
					os.writeByte(mob.direction);
					os.writeString(mob.name );//名称					
					os.writeShort(mob.pixelX);
					os.writeShort(mob.pixelY);
					os.writeShort(mob.targetX);
					os.writeShort(mob.targetY);
					os.writeString(mob.sprite.offsetX);
					os.writeString(mob.sprite.offsetY );
					os.writeByte(mob.getAction());   //doaction 
					os.writeShort(mob.pendingState);				
				} 	
			}		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void readAll(DataStream stream) {
		readNpcs(stream);
		readActors(stream);
		readMobs(stream);
		readEvents(stream); // 读取记录触发标志
		clearMemoryState(stream);
	}

	// Replays the entries held in eventRecord; the stream argument is not read
	private void clearMemoryState(DataStream stream) {
		try {
			short count;
			int type;
			short x;
			short y;
			count = eventRecord.readShort();
			for (int i = 0; i < count; i++) {
				x = eventRecord.readShort();
				y = eventRecord.readShort();
				type = (int) eventRecord.readByte();
				applyRecordEntry(type, y, x);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void readActors(DataStream is) {
		try {
			short  count = is.readShort(); // 获取actor个数
			for (int i = 0; i < count; i++) {
				if (is.readBoolean() == false) {
					Enemy actor = new Enemy (this);
					actor.removed = false;
                    actor.loadEnemy(is.readShort());					
					actor.pendingAction = is.readByte();
				    actor.lastAction=is.readByte();
					actor.originX = is.readShort();
					actor.originY = is.readShort();
					
					actor.placeAt(actor.originX, actor.originY);
					byte b1 = is.readByte();
					if (  actor.kind != 1 && actor.kind != 2 )
						actor.setAction(b1);
					else
						actor.setActive (true);
					//设置出现行为
					actor.setTrigger(is.readByte(), is.readByte(), is.readByte());					
					actor.setRangedSkill(is.readByte() );
					actor.charges= is.readByte();
					addMonster(actor);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	private void readEvents(DataStream is) {
		try {
			touchScriptPath = is.readString();
			short es = is.readShort();
			for (int i = 0; i < es; i++) {
				addTrigger(is.readString(), is.readShort(),is.readShort(), is.readString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void readNpcs(DataStream is) {
		try {
			short tmp = is.readShort(); // 配置npc数量
			int k; 
			int access; 
			for (int i = 0; i < tmp; i++) {
				RoutedActor npc = new RoutedActor (this);// npc
				npc.id = is.readShort(); // id 
				npc.resourceName = is.readString();//字符
				npc.sprite =ImageManager.getSprite (is.readString(), is.readString());
				npc.sprite.setFrame(is.readByte()) ; // 动画帧
				npc.lastAction = is.readByte();
				npc.hitboxLeft = 20;
				npc.hitboxTop = 10;
				short x=is.readShort();
				short y=is.readShort();
				npc.originX = (short) x;
				npc.originY = (short) y;
				npc.placeAt (x, y);
				npc.exitDirection = is.readByte();
				npc.waitLimit = is.readByte();
				npc.idleAnim = is.readByte();
				npc.walkAnim = is.readByte();

				if (is.readBoolean() == true) {
					npc.returnToIdle(true);
					byte iteme = is.readByte();
					for (int j = 0; j < iteme; j++) {
						// 存命令表.加数据,存命令表长度
						String cmd = is.readString(); // 加命令集
						byte delay = is.readByte(); // 加等待延时
						byte[] cmdData = new byte[is.readByte()]; // 加cmd命令数组
						for (k = 0; k < cmdData.length; ++k) {
							access = is.readByte();
							cmdData[k] = (byte) access;
						}
					   // 加入命令集
						npc.addRouteEntry(cmd, delay, cmdData);
					}
				}
				npc.hidden =is.readBoolean ();          //是否隐藏
				npc.pendingState =is.readShort()  ;  //剧情编号
				if (npc.pendingState != -1) 
					npc.hasState = true;//剧情标志
				addSelectedItem(npc);
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void readMobs(DataStream dis) {
		try {
			short count = dis.readShort(); // 怪等配置个数
			for (int i = 0; i < count; i++) {
				if  ( (dis.readBoolean())==false ){
					BossBox mob = new BossBox (this,dis.readShort());
					mob.removed=false;                       //未被移除
					mob.direction=dis.readByte();            //方向                        
					mob.name=dis.readString();               //名字
					 mob.placeAt ( dis.readShort(),dis.readShort());
					mob.targetX=dis.readShort();
					mob.targetY =dis.readShort();
					
					mob.sprite =ImageManager.getSprite  (dis.readString(),dis.readString());

					mob.setAction (dis.readByte());
					short[] hitbox = mob.sprite.getHitbox();
					mob.hitboxLeft = hitbox[2];
					mob.hitboxTop = hitbox[3];
					mob.pendingState=dis.readShort();         //状态标志
				    if (mob.pendingState!= -1)  
				    	mob.hasState=true;//剧情标志
				    addEffect(mob);					
				}		
			}
		} catch (Exception e) {
			
			e.printStackTrace();
		}
	}
	
	private static void writeTiles(DataStream os) {
		try {
			int len = buffTimes.length;
			os.writeShort(len);
			for (int i = 0; i < len; i++) {
				os.writeShort(buffTimes[i]);
			}
			len = boxLabels.length; // boxLabels的长度为100
			os.writeShort(len);
			for (int i = 0; i < len; i++) {
				os.writeByte(boxLabels[i]);
			}
			int size = alerts.size();
			os.writeByte(size);
			for (int i = 0; i < size; i++) {
				Alert alert = (Alert) alerts.elementAt(i);
				os.writeByte(alert.type);
				os.writeShort(alert.posX );
				os.writeShort(alert.posY);
				os.writeShort(alert.duration);
				os.writeByte(alert.lineCount);
				os.writeByte(alert.shapeCount);
				os.writeByte(alert.speed);
				os.writeShort(alert.timeLimit);
				os.writeByte(alert.fontSize);
				os.writeShort(alert.colorValue);
				if (alert.lineCount > 0) {
					for (int j = 0; j < alert.lineCount; ++j) {
						os.writeByte(alert.lineBytes[j].length);
						for (int k = 0; k < alert.lineBytes[j].length; ++k) {
							os.writeByte(alert.lineBytes[j][k]);
						}
						os.writeByte(alert.lineStyles[j]);
						os.writeByte(alert.lineColors[j]);
					}
				}
				if (alert.shapeCount > 0) {
					for (int j = 0; j < alert.shapeCount; ++j) {
						os.writeByte(alert.shapeX[j]);
						os.writeByte(alert.shapeY[j]);
						os.writeByte(alert.shapeType[j]);
					}
				}
			}
			size = bankItems.size();
			os.writeByte(size);
			for (int i = 0; i < size; i++) {
				os.writeByte(((Integer) bankItems.elementAt(i))
						.intValue());

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void initHero() {
		Enemy hero = new Enemy(this);
		hero.hitboxTop =  10;
		hero.hitboxLeft = 20;
		hero.sprite = ImageManager.getSprite("/actor1.sprite", "/actor1.png");
		
		hero.setBodySprite( ImageManager.getSpriteFlagged("/sword.sprite", "sword2_0",  GameUtil.flagged));
		hero.setEffectSprite( ImageManager.getSpriteFlagged("/effect.sprite", "effect",  GameUtil.flagged));				

		hero.waitTick();
		setPlayerSprite(hero);
	}
}
