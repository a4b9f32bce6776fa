package unnamed;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class BattleScene extends BaseScreen implements Drawable, Tickable {

	// Places a particle at a random spot above the view with a random fall speed.
	private static void resetParticle(int var0) {
		flakePositions[var0][0] = (short) (Math.abs(random.nextInt()) % (spawnRange * 3) - spawnRange);
		flakePositions[var0][1] = (short) (-Math.abs(random.nextInt()) % fallHeight);
		flakeSpeeds[var0] = (byte) (Math.abs(random.nextInt()) % 10 + maxSkill);
		dropTable[var0] = 0;
	}

	public static void saveToStore() {
	      DataStream var1 = new DataStream();
	      DataStream.clearStore("rms0");
	      var1.open("rms0", 6);

		try {
			int var2 = cooldowns.length;

			int var3;
			for(var3 = 0; var3 < var2; ++var3) {
				var1.write(cooldowns[var3]);
			}

			for(var3 = 0; var3 < chatLines.length; ++var3) {
				var1.write(chatLines[var3]);
			}

			var1.write(Item.capacity - Item.capacityStep);
			var1.writeInt(Item.stackLimit);
			var1.writeByte(Item.armorSlot);
			var1.writeByte(Item.shieldSlot);
			var1.writeByte(Item.bootSlot);
			var1.writeBoolean(Item.autoUse);
			var1.writeBoolean(Item.pauseFlag);
			var1.writeBoolean(canFly);
			var1.close();
		} catch (Exception var4) {
			;
		}

	}

	public static void loadFromStore() {
		DataStream var1 = new DataStream();
		if (var1.open("rms0", 1)) {
			try {
				int var2 = cooldowns.length;
				cooldowns = new short[var2];

				int var3;
				for(var3 = 0; var3 < var2; ++var3) {
					cooldowns[var3] = var1.readShort();
				}

				for(var3 = 0; var3 < chatLines.length; ++var3) {
					chatLines[var3] = var1.readString();
				}

				Item.capacity = var1.readShort();
				Item.stackLimit = var1.readInt();
				Item.armorSlot = var1.readByte();
				Item.shieldSlot = var1.readByte();
				Item.bootSlot = var1.readByte();
				Item.autoUse = var1.readBoolean();
				Item.pauseFlag = var1.readBoolean();
				canFly = var1.readBoolean();
				var1.close();
			} catch (Exception var4) {
				;
			}

		}
	}

	public static Camera camera;

	private static Vector actors;

	private static Vector cartoonList;

	private static Script currentDialog;

	private static Script nextScript;

	public static Script activeScript2;

	public static Script cartoonRequester;

	public static boolean boxesReady;

	public static boolean battleMode;

	public static boolean soundOn;

	public static boolean canFly;

	public static byte[] rawData;

	public static boolean paused;

	public static boolean loaded;

	public static boolean continuanceActive;

	boolean dirty2;

	public static Vector alerts;

	public static Vector bankItems;

	public static boolean autoSave;

	public static boolean busy;

	public static String[] chatLines;

	public static byte[] boxLabels;

	public static short[] buffTimes;

	public static short[] cooldowns;

	public static short[][] flakePositions;

	public static byte[] flakeSpeeds;

	public static short[] dropTable;

	public static byte maxSkill;

	public static byte moveDir;

	public static Random random;

	public static boolean drawSnowFlag;


	static {
		actors = new Vector();
		cartoonList = new Vector();
		soundOn = true;
		rawData = new byte[0];
		paused = false;
		alerts = new Vector();
		bankItems = new Vector();
		autoSave = true;

		chatLines = new String[] {"", "", "", ""};
		boxLabels = new byte[100];
		buffTimes = new short[100];
		cooldowns = new short[30];

		maxSkill = (byte)10;
		moveDir = (byte)-1;
		random = new Random();
	}

	private static void readLabels(DataStream var0) {
		try {
			short var1 = var0.readShort();
			buffTimes = new short[var1];

			int var2;
			for(var2 = 0; var2 < var1; ++var2) {
				buffTimes[var2] = var0.readShort();
			}

			var1 = var0.readShort();
			boxLabels = new byte[var1];

			for(var2 = 0; var2 < var1; ++var2) {
				boxLabels[var2] = var0.readByte();
			}

			alerts.removeAllElements();
			byte var5 = var0.readByte();

			int var3;
			for(var3 = 0; var3 < var5; ++var3) {
				Alert var6 = new Alert();
				var6.kind = var0.readByte();
				var6.x = var0.readString();
				var6.y = var0.readString();
				var6.radius = var0.readString();
				var6.stepCount = var0.readByte();
				var6.groupCount = var0.readByte();
				var6.flag = var0.readByte();
				var6.delay = var0.readString();
				var6.mode = var0.readByte();
				var6.duration = var0.readString();
				int var4;
				if (var6.stepCount > 0) {
					var6.frames = new byte[var6.stepCount][];
					var6.frameIds = new byte[var6.stepCount];
					var6.frameDelays = new byte[var6.stepCount];

					for(var4 = 0; var4 < var6.stepCount; ++var4) {
						var6.frames[var4] = new byte[var0.readByte()];

						for(int var7 = 0; var7 < var6.frames[var4].length; ++var7) {
							var6.frames[var4][var7] = var0.readByte();
						}

						var6.frameIds[var4] = var0.readByte();
						var6.frameDelays[var4] = var0.readByte();
					}
				}

				if (var6.groupCount > 0) {
					var6.groupX = new byte[var6.groupCount];
					var6.groupY = new byte[var6.groupCount];
					var6.groupZ = new byte[var6.groupCount];

					for(var4 = 0; var4 < var6.groupCount; ++var4) {
						var6.groupX[var4] = var0.readByte();
						var6.groupY[var4] = var0.readByte();
						var6.groupZ[var4] = var0.readByte();
					}
				}

				alerts.addElement(var6);
			}

			bankItems.removeAllElements();
			var5 = var0.readByte();

			for(var3 = 0; var3 < var5; ++var3) {
				bankItems.addElement(new Integer(var0.readByte()));
			}
		} catch (Exception var8) {
			var8.printStackTrace();
		}

	}

	public static void resetLabels() {
		boxLabels = new byte[100];
		buffTimes = new short[100];
	}

	public static int getLabel(int var0) {
		if (var0 >= buffTimes.length) {
			GameCanvas.showMessage(new StringBuffer().append("getLabel wrong:").append(var0).append(" >=").append(buffTimes.length).toString());
			return -1;
		} else {
			return buffTimes[var0];
		}
	}

	public static void setLabel(int var0, int var1) {
		if (var0 >= buffTimes.length) {
			GameCanvas.showMessage(new StringBuffer().append("setLabel wrong:").append(var0).append(" >=").append(buffTimes.length).toString());
		} else {
			buffTimes[var0] = (short)var1;
		}

	}

	public static int getSaveLabel(int var0) {
		if (var0 >= cooldowns.length) {
			GameCanvas.showMessage(new StringBuffer().append("getSaveLabel wrong:").append(var0).append(" >=").append(cooldowns.length).toString());
			return -1;
		} else {
			return cooldowns[var0];
		}
	}

	public static void setSaveLabel(int var0, int var1) {
		if (var0 >= cooldowns.length) {
			GameCanvas.showMessage(new StringBuffer().append("setSaveLabel wrong:").append(var0).append(" >=").append(cooldowns.length).toString());
		} else {
			cooldowns[var0] = (short)var1;
		}

	}

	public static int getBoxLabel(int var0) {
		if (var0 >= boxLabels.length) {
			GameCanvas.showMessage(new StringBuffer().append("getBoxLabel wrong:").append(var0).append(" >=").append(boxLabels.length).toString());
			return 0;
		} else {
			return boxLabels[var0];
		}
	}

	public static void setBoxLabel(int var0, int var1) {
		if (var0 >= boxLabels.length) {
			GameCanvas.showMessage(new StringBuffer().append("openBox wrong:").append(var0).append(" >=").append(boxLabels.length).toString());
		} else {
			boxLabels[var0] = (byte)var1;
		}

	}

	// Label commands: arguments are popped in reverse order, results are pushed back.
	private boolean handleScriptCommand(Script var1, String var2) {
		int var3;
		if (var2.equals("getBoxLabel")) {
			var1.pushInt(getBoxLabel(var1.popInt()));
		} else if (var2.equals("getLabel")) {
			var3 = var1.popInt();
			var1.pushInt(getLabel(var3));
			System.out.println(new StringBuffer().append("-----getLabel------  ").append(var3).append(" ").append(getLabel(var3)).toString());
		} else if (var2.equals("setLabel")) {
			int var4 = var1.popInt();
			var3 = var1.popInt();
			setLabel(var3, var4);
			System.out.println(new StringBuffer().append("-----setLabel------  ").append(var3).append(" ").append(var4).toString());
		} else if (var2.equals("getSaveLabel")) {
			var1.pushInt(getSaveLabel(var1.popInt()));
		} else if (var2.equals("setSaveLabel")) {
			var3 = var1.popInt();
			setSaveLabel(var1.popInt(), var3);
			saveToStore();
		} else {
			if (!var2.equals("setBoxLabel")) {
				return false;
			}

			var3 = var1.popInt();
			setBoxLabel(var1.popInt(), var3);
		}

		return true;
	}

	public static void initParticles() {
		flakePositions = new short[150][2];
		flakeSpeeds = new byte[150];
		dropTable = new short[150];

		for(int var0 = 0; var0 < 150; ++var0) {
			resetParticle(var0);
		}

	}

	// Falling particles move with their speed; once past the fall height they turn into
	// a short splash (negative counter) in world coordinates, then respawn.
	public static void clearSkillSprites() {
		for(int var0 = 0; var0 < 150; ++var0) {
			if (dropTable[var0] >= 0) {
				flakePositions[var0][1] += flakeSpeeds[var0];
				if (moveDir != 0) {
					flakePositions[var0][0] += moveDir * flakeSpeeds[var0] / 2;
				}

				dropTable[var0] += flakeSpeeds[var0];
				if (dropTable[var0] > fallHeight) {
					dropTable[var0] = -1;
					flakePositions[var0][1] += camera.getScrollY();
					flakePositions[var0][0] += camera.getScrollX();
				}
			} else if (--dropTable[var0] < -2) {
				resetParticle(var0);
			}
		}

	}

	public static short[] flakeX;

	public static short[] flakeY;

	public static byte[] flags2;

	public static short gridSize = 10;

	public static void moveSnow() {
		if (flakeX == null) {
			flakeX = new short[gridSize * gridSize];
			flakeY = new short[gridSize * gridSize];
			flags2 = new byte[gridSize * gridSize];
			int var0 = GameCanvas.screenWidth / gridSize;
			int var1 = GameCanvas.screenHeight / gridSize;

			int var2;
			for(var2 = 0; var2 < flakeX.length; ++var2) {
				flakeX[var2] = (short)(var2 % gridSize * var0);
				flakeY[var2] = (short)(var2 / gridSize * var1);
				if (var2 % 5 == 0) {
					flags2[var2] = (byte)GameUtil.randomInt(3);
				} else {
					flags2[var2] = (byte)GameUtil.randomInt(2);
				}
			}
		}

		for(int var3 = 0; var3 < flakeX.length; ++var3) {
			flakeX[var3] += 2 + GameUtil.randomInt(3);
			flakeY[var3] += 3 + flags2[var3] * 2;
			ImageManager.queueImage(103 + flags2[var3], flakeX[var3], flakeY[var3], 0);
			if (flakeX[var3] > GameCanvas.screenWidth) {
				flakeX[var3] -= GameCanvas.screenWidth + 20;
			}

			if (flakeY[var3] > GameCanvas.screenHeight) {
				flakeY[var3] -= GameCanvas.screenHeight + 20;
			}
		}

	}

	public static void resetSnow() {
		flakeX = null;
		flakeY = null;
		flags2 = null;
		drawSnowFlag = false;
	}

	public static void paintParticles(Graphics var0) {
		if (flakePositions == null) {
			initParticles();
		}

		for(int var1 = 0; var1 < 150; ++var1) {
			if (dropTable[var1] >= 0) {
				if (!isRectFree(flakePositions[var1][0] + camera.getScrollX(), flakePositions[var1][1] + camera.getScrollY(), 10, 10)) {
					for(int var2 = 0; var2 < 3; ++var2) {
						var0.setColor(13421772 - 2236962 * var2);
						var0.drawLine(flakePositions[var1][0] + var2 * moveDir, flakePositions[var1][1] + 2 * var2, flakePositions[var1][0] + (var2 + 1) * moveDir, flakePositions[var1][1] + 2 * (var2 + 1));
					}
				}
			} else if (!isRectFree(flakePositions[var1][0], flakePositions[var1][1], 10, 10)) {
				byte var3 = (byte)dropTable[var1];
				var0.setColor(8947848);
				var0.drawArc(flakePositions[var1][0] + var3 - camera.getScrollX(), flakePositions[var1][1] + 5 + var3 - camera.getScrollY(), -var3 * 2, -var3, 0, 360);
			}
		}

		clearSkillSprites();
	}
}
