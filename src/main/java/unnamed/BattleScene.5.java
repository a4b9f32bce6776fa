package unnamed;
import java.util.Vector;

public class BattleScene extends Scene
  implements RegionCheck, ScriptListener
{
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
  public static Script cartoonRequester;
  private static short boxId;
  public static boolean battleActive;
  public static boolean boxesReady;
  public static boolean editMode;
  private static Vector triggers = new Vector();

  static short cameraX;
  static short cameraTargetX;
  public static boolean soundOn = true;
  public static boolean flyAllowed = true;

  public static Vector messages = new Vector();
  public static SkillEffect activeFormation;
  public static short pendingTargetId;
  public static boolean canFight = true;
  public static boolean dirty;
  public static boolean paused = false;
  public static boolean loaded;

  boolean dirty2;
  public static Vector alerts = new Vector();
  public static Vector bankItems = new Vector();
  public static boolean autoSave = true;

  public static short abortPercent;

  public static short enemyIndex = 0;
  public static short enemyNum = -1;
  public static short bldgTargetX = 0;
  public static short bldgTargetY = 0;
  public static boolean inSafeZone;

  private boolean handleSceneCommand(Script paramScript, String paramString)
  {
    int i3;
    // a separate if: "addNpc" also runs through the chain below and ends in its final else
    if (paramString.equals("addNpc")) {
      i3 = paramScript.readInt();
      int i4 = paramScript.readInt();
      int i6 = paramScript.readInt();
      String str1 = paramScript.readString();
      String str4 = paramScript.readString();
      String str6 = paramScript.readString();
      int i7 = paramScript.readInt();
      // tile to pixel: 16-pixel tiles, x at the tile centre, y at its bottom edge
      addNpc(i7, i6 * 16 + 8, (i4 + 1) * 16, str1, str6, str4, i3);
    }
    if (paramString.equals("addTSNpc")) {
      i3 = paramScript.readInt();
      int i5 = paramScript.readInt();
      int i8 = paramScript.readInt();
      int i9 = paramScript.readInt();
      String str2 = paramScript.readString();
      String str5 = paramScript.readString();
      String str7 = paramScript.readString();
      int i10 = paramScript.readInt();
      RoutedActor localRoutedActor3 = new RoutedActor(this);
      localRoutedActor3.id = (short)i10;
      localRoutedActor3.setPosition(i9, i8);
      localRoutedActor3.setResourceName(str2);
      localRoutedActor3.sprite = ImageManager.getSpriteFlagged(str7, str5, GameUtil.spriteFlag);
      short[] arrayOfShort3 = localRoutedActor3.sprite.getCollisionBox();
      localRoutedActor3.collisionWidth = arrayOfShort3[2];
      localRoutedActor3.collisionHeight = arrayOfShort3[3];
      localRoutedActor3.setAction(i5);
      if (i3 != i8) {
        localRoutedActor3.layerFixed = true;
        localRoutedActor3.layer = ((short)i3);
      }
      addSelectedItem(localRoutedActor3);
    } else if (paramString.equals("removeNpc")) {
      i3 = paramScript.readInt();
      Actor localActor1 = findSpriteById(i3, npcList);
      if (localActor1 != null)
        removeActor(localActor1);
    } else if (paramString.equals("getNpcId")) {
      paramScript.pushInt(pendingTargetId);
    } else if (paramString.equals("setNpcAction")) {
      i3 = paramScript.readInt();
      int i5 = paramScript.readInt();
      RoutedActor localRoutedActor1 = (RoutedActor)findSpriteById(i5, npcList);
      if (localRoutedActor1 == null) {
        GameCanvas.showMessage(new StringBuffer("setNpcAction wrong:").append(i5).toString());
      } else {
        localRoutedActor1.setAction(i3);
        localRoutedActor1.setMode(0);
      }
    }
    else if (paramString.equals("setNpcCartoon")) {
      i3 = paramScript.readInt();
      int i5 = paramScript.readInt();
      int i7 = paramScript.readInt();
      int i9 = paramScript.readInt();
      RoutedActor localRoutedActor2 = (RoutedActor)findSpriteById(i9, npcList);
      if (localRoutedActor2 == null)
        GameCanvas.showMessage(new StringBuffer("setNpcCartoon wrong:").append(i9).toString());
      else
        localRoutedActor2.beginWait(10, i7, i5, i3);
    }
    else if (paramString.equals("setNpcFree")) {
      i3 = paramScript.readInt();
      int i5 = paramScript.readInt();
      int i7 = paramScript.readInt();
      RoutedActor localRoutedActor4 = (RoutedActor)findSpriteById(i7, npcList);
      if (localRoutedActor4 == null)
        GameCanvas.showMessage(new StringBuffer("setNpcCartoon wrong:").append(i7).toString());
      else
        localRoutedActor4.beginWait(0, i5, 1, i3);
    }
    else if (paramString.equals("setNpcRoute")) {
      i3 = paramScript.readInt();
      boolean bool3 = paramScript.readBoolean();
      String str9 = paramScript.readString();
      int i6 = paramScript.readInt();
      RoutedActor localRoutedActor8 = (RoutedActor)findSpriteById(i6, npcList);
      if (localRoutedActor8 == null)
        GameCanvas.showMessage(new StringBuffer("setNpcRoute wrong:").append(i6).toString());
      else
        localRoutedActor8.startRoute(paramScript, str9, i3,  bool3, true);
    }
    else if (paramString.equals("setNpcAthwartR")) {
      i3 = paramScript.readInt();
      boolean bool2 = paramScript.readBoolean();
      String str8 = paramScript.readString();
      int i5 = paramScript.readInt();
      RoutedActor localRoutedActor6 = (RoutedActor)findSpriteById(i5, npcList);
      if (localRoutedActor6 == null)
        GameCanvas.showMessage(new StringBuffer("setNpcRoute wrong:").append(i5).toString());
      else
        localRoutedActor6.startRoute(paramScript, str8, i3,  bool2, false);
    }
    else if (paramString.equals("addNpcSaunter")) {
      i3 = paramScript.readInt();
      byte[] arrayOfByte = new byte[i3];
      for (int i4 = 0; i4 < i3; i4++)
        arrayOfByte[i4] = ((byte)paramScript.readInt());
      int i4 = paramScript.readInt();
      String node1 = paramScript.readString();
      int i8 = paramScript.readInt();
      RoutedActor localRoutedActor7 = (RoutedActor)findSpriteById(i8, npcList);
      if (localRoutedActor7 == null)
        GameCanvas.showMessage(new StringBuffer("setNpcSaunter wrong:").append(i8).toString());
      else
        localRoutedActor7.addRouteEntry(node1, i4, arrayOfByte);
    }
    else if (paramString.equals("addNpcEffect")) {
      i3 = paramScript.readInt();
      int i5 = paramScript.readInt();
      RoutedActor localEnemy = null;
      if (i5 == 0)
        localEnemy = player;
      else
        localEnemy = (RoutedActor)findSpriteById(i5, npcList);
      if (localEnemy != null)
        queueEffect(0, 12, localEnemy, i3);
    }
    else if (paramString.equals("setNpcCue")) {
      boolean bool5 = paramScript.readBoolean();
      i3 = paramScript.readInt();
      RoutedActor localRoutedActor5 = (RoutedActor)findSpriteById(paramScript.readInt(), npcList);
      if (localRoutedActor5 != null) {
        if (bool5)
          localRoutedActor5.setIdleTarget(null);
        else {
          localRoutedActor5.setIdleTarget(ImageManager.getSprite("/tanhao.sprite", "/tanhao.png"));
          localRoutedActor5.setAction(i3);
        }
      }
    }
    else if (paramString.equals("npcPlaySkill")) {
      i3 = paramScript.readInt();
      int i5 = paramScript.readInt();
      RoutedActor localRoutedActor5 = (RoutedActor)findSpriteById(i5, npcList);
      if (localRoutedActor5 == null)
        GameCanvas.showMessage(new StringBuffer("normalNpcVector id null:").append(i5).toString());
      else {
        activeFormation = new SkillEffect(this, localRoutedActor5);
        activeFormation.applySkill(i3);
        addEffect(activeFormation);
      }
    } else if (paramString.equals("setNpcSite")) {
      i3 = paramScript.readInt();
      int i5 = paramScript.readInt();
      RoutedActor localRoutedActor5 = (RoutedActor)findSpriteById(paramScript.readInt(), npcList);
      if (localRoutedActor5 != null)
        localRoutedActor5.setPosition(i5 * 16 + 8, (i3 + 1) * 16);
    }
    else if (paramString.equals("setNpcSiteDir")) {
      i3 = paramScript.readInt();
      int i5 = paramScript.readInt();
      int i7 = paramScript.readInt();
      RoutedActor localRoutedActor5 = (RoutedActor)findSpriteById(paramScript.readInt(), npcList);
      if (localRoutedActor5 != null) {
        localRoutedActor5.setPosition(i7 * 16 + 8, (i5 + 1) * 16);
        localRoutedActor5.lastAction = (byte)i3;
        localRoutedActor5.returnToIdle(true);
      }
    }
    else if (paramString.equals("setNpcAlive")) {
      boolean bool4 = paramScript.readBoolean();
      RoutedActor localRoutedActor3 = (RoutedActor)findSpriteById(paramScript.readInt(), npcList);
      if (localRoutedActor3 != null)
        localRoutedActor3.visible = bool4;
    }
    else if (paramString.equals("setNpcLook")) {
      i3 = paramScript.readInt();
      int i5 = paramScript.readInt();
      int i7 = paramScript.readInt();
      setLook(i7, i5, i3);
    } else if (paramString.equals("closeNpcLook")) {
      i3 = paramScript.readInt();
      RoutedActor localRoutedActor3 = (RoutedActor)findSpriteById(i3, npcList);
      if (localRoutedActor3 == null)
        GameCanvas.showMessage(new StringBuffer("closeNpcLook id wrong:").append(i3).toString());
      else
        localRoutedActor3.setPursuit(null, 0, -1);
    } else if (paramString.equals("setNpcFlash")) {
      boolean bool1 = paramScript.readBoolean();
      i3 = paramScript.readInt();
      int i5 = paramScript.readInt();
      RoutedActor localRoutedActor1 = (RoutedActor)findSpriteById(i5, npcList);
      if (localRoutedActor1 == null)
        GameCanvas.showMessage(new StringBuffer("setNpcAction wrong:").append(i5).toString());
      else
        localRoutedActor1.startBlink(i3, bool1);
    }
    else if (paramString.equals("setNpcSpeed")) {
      i3 = paramScript.readInt();
      int i5 = paramScript.readInt();
      int i7 = paramScript.readInt();
      RoutedActor localRoutedActor3 = (RoutedActor)findSpriteById(i7, npcList);
      if (localRoutedActor3 == null)
        GameCanvas.showMessage(new StringBuffer("setNpcSpeed id wrong:").append(i7).toString());
      else {
        localRoutedActor3.idleAnim = (byte)i5;
        localRoutedActor3.walkAnim = (byte)i3;
      }
    }
    else if (paramString.equals("setNpcDir")) {
      i3 = paramScript.readInt();
      int i5 = paramScript.readInt();
      RoutedActor localRoutedActor3 = (RoutedActor)findSpriteById(i5, npcList);
      if (localRoutedActor3 == null)
        GameCanvas.showMessage(new StringBuffer("setNpcDir wrong:").append(i5).toString());
      else {
        localRoutedActor3.lastAction = (byte)i3;
        localRoutedActor3.returnToIdle(true);
      }
    }
    else if (paramString.equals("setNpcLayout")) {
      i3 = paramScript.readInt();
      RoutedActor localRoutedActor3 = (RoutedActor)findSpriteById(paramScript.readInt(), npcList);
      if (localRoutedActor3 != null) {
        localRoutedActor3.layerFixed = true;
        localRoutedActor3.layer = ((short)i3);
      }
    }
    else if (paramString.equals("setNpcCollision")) {
      i3 = paramScript.readInt();
      int i5 = paramScript.readInt();
      RoutedActor localRoutedActor3 = (RoutedActor)findSpriteById(paramScript.readInt(), npcList);
      if (localRoutedActor3 != null) {
        localRoutedActor3.collisionWidth = ((short)i5);
        localRoutedActor3.collisionHeight = ((short)i3);
      }
    }
    else if (paramString.equals("addBox")) {
      i3 = paramScript.readInt();
      int i4 = paramScript.readInt();
      String s1 = paramScript.readString();
      int i5 = paramScript.readInt();

      addBuilding(0, i5, BossBox.spriteFiles[0], BossBox.imageFiles[0], s1, i4 * 16 + 8, (i3 + 1) * 16, 0, (i3 + 1) * 16);
    }
    else if (paramString.equals("openBox")) {
      i3 = paramScript.readInt();
      int i5 = paramScript.readInt();
      setBoxLabel(i5, i3);
      BossBox localBossBox2 = (BossBox)findSpriteById(i5, actors);
      if (localBossBox2 != null)
      {
        if (i3 == 1)
          localBossBox2.setAction(1);
        else if (i3 == 2)
          removeBuilding(localBossBox2);
      }
      else
        GameCanvas.showMessage(new StringBuffer("openBox :").append(i5).append("没有找到").toString()); 
    }
    else if (paramString.equals("getBoxId")) {
      paramScript.pushInt(boxId);
    } else if (paramString.equals("addBldg")) {
      i3 = paramScript.readInt();
      int i5 = paramScript.readInt();
      int i7 = paramScript.readInt();
      int i9 = paramScript.readInt();
      String node2 = paramScript.readString();
      String str3 = paramScript.readString();
      String str10 = paramScript.readString();
      int i11 = paramScript.readInt();
      int i12 = paramScript.readInt();
      addBuilding(i12, i11, str10, str3, node2, i9, i7, i5, i3);
    }
    else if (paramString.equals("addFireArea")) {
      i3 = paramScript.readInt();
      int i5 = paramScript.readInt();
      int i6 = paramScript.readInt();
      int i8 = paramScript.readInt();
      int i10 = paramScript.readInt();
      int i11 = paramScript.readInt();
      String str11 = paramScript.readString();
      String str12 = paramScript.readString();
      int i13 = paramScript.readInt();
      int i14 = i8 + 1 - i11;
      int i15 = i6 + 1 - i10;
      int i16 = 0;
      for (int i17 = 0; i17 < i15; i17++) {
        for (int i18 = 0; i18 < i14; i18++) {
          int i19 = (i11 + i18) * 16 + 8;
          int i20 = (i10 + i17 + 1) * 16;
          if (i3 == -1)
            i16 = i20;
          else
            i16 = i3;
          addBuilding(3, i13, str12, str11, "", i19, i20, i5, i16);
        }
      }
    } else if (paramString.equals("addTempCartoon")) {
      i3 = paramScript.readInt();
      int i5 = paramScript.readInt();
      int i6 = paramScript.readInt();
      int i8 = paramScript.readInt();
      int i9 = paramScript.readInt();
      String s4 = paramScript.readString();
      String s5 = paramScript.readString();
      addBuilding(6, i5, s5, s4, "", i8, i6, i9, i3);
    } else if (paramString.equals("setBldgTarget")) {
      boolean bool1 = paramScript.readBoolean();
      i3 = paramScript.readInt();
      int i5 = paramScript.readInt();
      int i6 = paramScript.readInt();
      BossBox localBossBox1 = (BossBox)findSpriteById(paramScript.readInt(), actors);
      if (localBossBox1 != null) {
        localBossBox1.state = 5;
        localBossBox1.targetX = ((short)i6);
        localBossBox1.targetY = ((short)i5);
        localBossBox1.speedX = ((byte)i3);
        localBossBox1.speedY = ((byte)i3);
        if (!bool1) {
          paramScript.setRunning(false);
          cartoonRequester = paramScript;
        } else {
          cartoonRequester = null;
        }
      }
    }
    else if (paramString.equals("setBldgAction")) {
      i3 = paramScript.readInt();
      int i5 = paramScript.readInt();
      int i6 = paramScript.readInt();
      for (int i7 = actors.size() - 1; i7 >= 0; i7--) {
        BossBox localBossBox3 = (BossBox)actors.elementAt(i7);
        if (localBossBox3.id == i6)
        {
          localBossBox3.setAction(i5);
          localBossBox3.actionLoop = ((byte)i3);
        }
      }
    }
    else if (paramString.equals("setBuntBldg")) {
      i3 = paramScript.readInt();
      int i5 = paramScript.readInt();
      BossBox localBossBox1 = (BossBox)findSpriteById(paramScript.readInt(), actors);
      if (localBossBox1 != null) {
        localBossBox1.state = 8;
        bldgTargetX = localBossBox1.posX;
        bldgTargetY = localBossBox1.posY;
        localBossBox1.targetX = ((short)i5);
        localBossBox1.targetY = ((short)i3);
      }
    }
    else if (paramString.equals("setBldgCollision")) {
      BossBox localBossBox1 = (BossBox)findSpriteById(paramScript.readInt(), actors);
      if (localBossBox1 != null) {
        short[] arrayOfShort1 = localBossBox1.sprite.getCollisionBox();
        localBossBox1.collisionWidth = arrayOfShort1[2];
        localBossBox1.collisionHeight = arrayOfShort1[3];
      }
    }
    else if (paramString.equals("removeBldg")) {
      i3 = paramScript.readInt();
      for (int i5 = actors.size() - 1; i5 >= 0; i5--) {
        BossBox localBossBox2 = (BossBox)actors.elementAt(i5);
        if (localBossBox2.id == i3)
          removeBuilding(localBossBox2);
      }
    } else if (paramString.equals("isPlayerTouch"))
      paramScript.pushBoolean(inSafeZone);
    else {
      return false;
    }
    return true;
  }
  private boolean handleMissionCommand(Script paramScript, String paramString) {
    Object localObject3;
    int i1;
    if (paramString.equals("addMission")) {
      String s1 = paramScript.readString();
      String s3 = paramScript.readString();
      int i3 = paramScript.readInt();

      addMission(i3, s3, s1);
    } else if (paramString.equals("removeMission")) {
      i1 = paramScript.readInt();
      int i2 = alerts.size();
      for (int i3 = 0; i3 < i2; i3++) {
        localObject3 = (Alert)alerts.elementAt(i3);
        if (((Alert)localObject3).id == i1) {
          if (((Alert)localObject3).npcId != 0) {
            RoutedActor localRoutedActor2 = (RoutedActor)findSpriteById(((Alert)localObject3).npcId, npcList);
            if (localRoutedActor2 != null)
              localRoutedActor2.setIdleTarget(null);
          }
          alerts.removeElementAt(i3);
          return true;
        }
      }
    } else if (paramString.equals("missionIsOver")) {
      i1 = paramScript.readInt();

      paramScript.pushBoolean(isAlertOver(findAlert(i1)));
    } else if (paramString.equals("setMissionState")) {
      i1 = paramScript.readInt();
      int i2 = paramScript.readInt();

      Alert localAlert = findAlert(i2);
      if (localAlert != null)
        localAlert.state = ((byte)i1);
      else
        System.out.println(new StringBuffer("任务已删除  ").append(i2).toString());
    } else if (paramString.equals("updateMissionInfo")) {
      String s1 = paramScript.readString();

      i1 = paramScript.readInt();

      Alert localAlert = findAlert(i1);
      if (localAlert != null) {
        localAlert.state = 2;

        if (localAlert.npcId != 0) {
          localObject3 = (RoutedActor)findSpriteById(localAlert.npcId, npcList);
          if (localObject3 != null) {
            ((RoutedActor)localObject3).setIdleTarget(null);
          }

          localAlert.npcId = 0;
        }
        String[] localObject1 = GameUtil.split(s1, '|');
        if (localObject1.length == 1) {
          localAlert.description = s1;
        } else if (localObject1.length == 2) {
          localAlert.title = localObject1[0];
          localAlert.description = localObject1[1];
        } else if (localObject1.length == 3) {
          localAlert.title = localObject1[0];
          if (localObject1[1].equals("无"))
            localAlert.target = "";
          else if (localObject1[1].startsWith("ID"))
            localAlert.npcId = (byte)Integer.parseInt(localObject1[1].substring(2));
          else
            localAlert.target = localObject1[1];
          localAlert.description = localObject1[2];
        } else {
          localAlert.title = localObject1[0];
          if (localObject1[1].equals("无"))
            localAlert.target = "";
          else if (localObject1[1].startsWith("ID"))
            localAlert.npcId = (byte)Integer.parseInt(localObject1[1].substring(2, localObject1[1].length()));
          else
            localAlert.target = localObject1[1];
          localAlert.description = localObject1[2];
          localAlert.script = localObject1[3];
        }

        localAlert.propCount = 0;
        localAlert.enemyCount = 0;
        localAlert.enemyGroups = ((byte[][])null);
        localAlert.enemyGoals = null;

        localAlert.enemyKills = null;
        localAlert.propIds = null;
        localAlert.propGoals = null;
        localAlert.propHeld = null;
        // markers in the text: '#' enemy group and count, '@' prop and count, '*' repeated task
        String node1 = localAlert.description;
        int i3 = ((String)node1).length();
        for (int i4 = 0; i4 < i3 - 4; i4++) {
          if ((((String)node1).charAt(i4) == 35) || (((String)node1).charAt(i4) == 64)) {
            if (((String)node1).charAt(i4) == 35)
            {
              int i5 = Integer.parseInt(((String)node1).substring(i4 + 1, i4 + 2));
              byte[] arrayOfByte = new byte[i5];
              for (int i6 = 0; i6 < i5; i6++) {
                arrayOfByte[i6] = ((byte)Integer.parseInt(((String)node1).substring(i4 + 2 + i6 * 2, i4 + 4 + i6 * 2)));
              }
              addMissionPattern(localAlert, arrayOfByte, Integer.parseInt(((String)node1).substring(i4 + 3 + i5 * 2, i4 + 5 + i5 * 2)));

              i4 += 5 + i5 * 2;

              localAlert.state = 1;
            }
            else if (((String)node1).charAt(i4) == 64)
            {
              addMissionMarker(localAlert, Integer.parseInt(((String)node1).substring(i4 + 1, i4 + 3)), Integer.parseInt(((String)node1).substring(i4 + 4, i4 + 6)));

              i4 += 6;

              localAlert.state = 1;
            }
          }
          else if (((String)node1).charAt(i4) == 42) {
            int i5 = getRepetitionCount();
            addMissionPattern(localAlert, new byte[] { 0 }, i5);
            i4 += 6;
            localAlert.state = 1;
          }
        }
      } else {
        System.out.println(new StringBuffer("任务已删除  ").append(i1).toString());
      }
    } else if (paramString.equals("setOnlyMission")) {
      i1 = paramScript.readInt();
      bankItems.addElement(new Integer(i1));
    } else if (paramString.equals("addMissionEnemy")) {
      String s2 = paramScript.readString();
      int i4 = paramScript.readInt();
      i1 = paramScript.readInt();

      int i5 = paramScript.readInt();
      Alert localAlert = findAlert(i5);
      if (localAlert != null) {
        addMissionPattern(localAlert, new byte[] { (byte)i1 }, i4);
        localAlert.script = s2;
      }
    } else if (paramString.equals("addMissionProp")) {
      String s2 = paramScript.readString();
      int i2 = paramScript.readInt();
      i1 = paramScript.readInt();

      int i3 = paramScript.readInt();
      Alert localAlert = findAlert(i3);
      if (localAlert != null) {
        addMissionMarker(localAlert, i1, i2);
        localAlert.script = s2;
      }
    } else if (paramString.equals("setMissionNpc")) {
      i1 = paramScript.readInt();
      int i2 = paramScript.readInt();
      Alert localAlert = findAlert(i2);
      if (localAlert != null) {
        RoutedActor localRoutedActor1 = (RoutedActor)findSpriteById(localAlert.npcId, npcList);
        if (localRoutedActor1 != null) {
          localRoutedActor1.setIdleTarget(null);
        }
        localAlert.npcId = ((byte)i1);
      } else {
        int i3 = bankItems.size();
        for (int i4 = 0; i4 < i3; i4++) {
          if (((Integer)bankItems.elementAt(i4)).intValue() == i2)
            return true;
        }
        Alert localAlert1 = new Alert();
        localAlert1.id = ((byte)i2);
        localAlert1.npcId = ((byte)i1);
        alerts.addElement(localAlert1);
      }
    } else if (paramString.equals("setMissionScript")) {
      String s1 = paramScript.readString();
      i1 = paramScript.readInt();
      Alert localAlert = findAlert(i1);
      if (localAlert != null) {
        localAlert.script = s1;
      }
    } else {
      return false;
    }
    return true;
  }
}
