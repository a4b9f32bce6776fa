/*
 * Runs the in-game menu screen with these pages: status and bag, level-up points, mission list,
 * system menu (save, load, help, volume, quit), a script-driven note page that can send an SMS,
 * and a shop. sceneState picks which page handleInput and paint serve. The enter methods and
 * openShop build each page's cell and button coordinates, and subState, selIndex and listIndex
 * track the cursor within that page. Popup state is static, so handleMenuScroll and paintMenuItems
 * serve every page. Scripts drive the notes through handleCommand, and a worker thread sends the
 * SMS and leaves its result for tickScene to poll.
 */
package unnamed;

import basic.BeginMidlet;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class GameScene extends Scene implements Runnable, CommandListener, ScriptListener {
  /**
   * Set by paint once an exit has been reported; while true, update, tickScene and paint return at
   * once. init clears it.
   */
  public static boolean paused = false;
  /**
   * Reason code passed to the scene manager when the scene closes; only setExitReason writes it.
   */
  public static byte exitReason;
  /**
   * When false, choosing the save entry shows a cue instead of opening the save popup.
   */
  public static boolean canArchive = true;
  
  public static boolean dialogOpen = false;
  /**
   * Top-left corner of the centred panel, set by layout; nearly every drawn coordinate in this
   * class is offset from it, so layout must run before any enter method.
   */
  public static short originX;
  public static short originY;
  private static short panelWidth;
  private static short panelHeight;
  /**
   * Selected tab of the tab bar, 0 to mainCount - 1; tab n opens page n + 1 through changeState.
   */
  private byte mainIndex;
  private byte mainCount = 5;
  /**
   * True while the cursor is on the tab bar rather than inside a page; resetSelection returns
   * focus here.
   */
  private boolean mainFocus;
  /**
   * False when the scene was opened without the tab bar, as by openShop or a script's initNote.
   * Back keys then close the scene instead of returning to the tabs, and resetSelection does
   * nothing.
   */
  public static boolean menuActive = true;
  
  /**
   * Current page: 1 status, 2 level up, 3 missions, 4 system menu, 5 notes, 12 shop, 20 name form,
   * 100 closing. The start value 101 has no page, so nothing is drawn for it.
   */
  public static byte sceneState = 101;
  
  /**
   * System menu mode: 0 while choosing among the five entries, 1 while inside the chosen one.
   */
  public static byte noteSelectMode = 0;
  
  private NinePatch selectFrame;
  private Sprite selectSprite;
  private Sprite buyEquipSprite;
  private NinePatch panelFrame;
  private NinePatch itemFrame;
  public static NinePatch boxFrame;
  public NinePatch listFrame;
  public NinePatch listFrameSelected;
  private boolean[] arrowHeld;
  private NinePatch descFrame;
  /**
   * Screen positions of selectable cells, rebuilt by each enter method. Row 0 holds fixed slots,
   * save slots or shop stock; row 1 holds the visible bag cells, indexed from the first visible
   * bag row.
   */
  private short[][] slotXs;
  private short[][] slotYs;
  /**
   * Positions of labelled rows; their count and meaning differ per page, so each paint method
   * indexes them by the layout its matching enter method built.
   */
  private short[] buttonXs;
  private short[] buttonYs;
  /**
   * Points assigned on the level-up page, kept as a negative number: statPoints + pendingDelta is
   * what is still free, e.g. 5 points with 3 assigned shows 2.
   */
  public short pendingDelta;
  /**
   * Pending stat changes drawn beside current values. The level-up page uses four entries
   * (stamina, spirit, force, celerity). The status and shop pages use seven, where index 6 marks
   * that previewItemStats has already added the selected item.
   */
  public short[] statDeltas;
  private short selIndex;
  /**
   * Area of the page holding the cursor. On the status page 0 is the slot row and 2 the bag grid;
   * in the shop 2 is the bag and 3 the stock; in the system menu it is the entered entry; -1
   * highlights nothing.
   */
  private byte subState;
  /**
   * First bag row shown; visible bag indices start at scrollRow * columns.
   */
  private byte scrollRow = 0;
  private byte columns = 6;
  private byte rows = 3;
  /**
   * Item under the cursor, refreshed by the paint methods each frame, so the input handlers act on
   * the value from the last paint.
   */
  private Item selectedItem;
  /**
   * Description text used when no item is selected; cursor moves clear it so the next paint can
   * set a new one.
   */
  private String hintText;
  /**
   * Pixel offset of scrolling description text; scrollDelay counts down a pause and scrollForward
   * gives the direction.
   */
  private short textScroll;
  private byte scrollDelay;
  private boolean scrollForward;
  private String descText;
  private String lastDescText;
  /**
   * Equipment slot that waits for a bag item, or -1. While it is not -1, only bag items whose
   * category equals equipCategory can be picked.
   */
  private short pendingSlot = -1;
  private short equipCategory;
  
  /**
   * What the open popup acts on; handleInput branches on it together with menuIndex. 100 marks the
   * shortcut slot chooser.
   */
  public static short menuAction;
  public static boolean menuOpen;
  private boolean popupOpen;
  /**
   * Kind and index handed to BattleScene.assignSlot when the shortcut chooser is confirmed.
   */
  private byte shortcutKind;
  private byte shortcutIndex;
  /**
   * Highlighted row of whichever popup or note option list is open; it is shared across pages.
   */
  public static byte menuIndex;
  /**
   * Label index of each popup row; row i is cut from image 170 at menuKeys[i] * 13.
   */
  private static int[] menuKeys;
  private static NinePatch menuFrame;
  /**
   * Popup geometry: centre x, top y, width, height.
   */
  private static short[] menuBounds = new short[4];
  private Enemy player;
  
  private static GameCanvas canvas;
  /**
   * One-frame offsets for the cursor nudge (shakeX, shakeY) and the grid scroll (slideY). Input
   * sets them and the paint methods zero them after drawing.
   */
  private byte shakeX;
  private byte shakeY;
  private byte slideY;
  private Item[] shopItems;
  
  private static String sharedMessage;
  private static NinePatch tipFrame;
  /**
   * While true, a message box covers the page and normal input is skipped until key mask 393280
   * closes it.
   */
  public static boolean cueVisible;
  /**
   * If set when the cue closes, this script is resumed and the field cleared.
   */
  Script activeDialog;
  /**
   * While true, animTick counts paints, and the cursor frame shows only when animTick % 3 is 0.
   * Otherwise animTick stays 0 and the cursor is always drawn.
   */
  public static boolean animating;
  
  private byte animTick;
  
  /**
   * Set when a page is entered from a tab. A back press then returns to the tabs instead of
   * closing the scene.
   */
  public boolean pendingBack;
  
  /**
   * Set when an overwrite is confirmed. The save then runs at the start of the next input pass,
   * after a paint has shown the saving cue.
   */
  private boolean archivePending;
  
  public byte blinkTick;
  
  public static boolean painted;
  
  /**
   * Two anchor points on the panel's bottom edge, built by layout.
   */
  public static short[][] buttonRects;
  /**
   * Frames a direction key has been held; the action fires on the first frame and on every frame
   * from the tenth on.
   */
  public byte repeatCount;
  /**
   * When false, grid movement and the grid's back key are ignored.
   */
  public static boolean inputReady = true;
  public static boolean repaintNeeded = true;
  private TextField nameField;
  private Command confirmCommand;
  private Command cancelCommand;
  /**
   * Cursor in the two rows of seven shop cells, 0 to 13.
   */
  short shopCursor;
  Sprite bodyFigure;
  Sprite effectFigure;
  public static byte selectedNote = 0;
  /**
   * Maps a note list row to the note id passed to openNote.
   */
  public static byte[] noteOrder;
  /**
   * -1 while the note list is shown; setNoteInfo sets it to the open note, which switches the page
   * to that note's options.
   */
  public static byte noteState = -1;
  /**
   * Page to return to when a note closes: 5 goes back to the note list, -1 closes the scene, and
   * any other value becomes sceneState.
   */
  public static byte returnState = 0;
  /**
   * Script paused while this scene serves it, resumed when the scene closes.
   */
  public static Script scriptCallback;
  
  /**
   * Rows of whichever list the page shows: mission titles, system menu entries or note titles.
   */
  Vector noteTitles = new Vector();
  
  /**
   * Script that runs note and SMS logic. It is loaded on demand from /gamess/sms.s or handed over
   * by a sendSms command, and it receives the send result.
   */
  public static Script smsConnectionTask;
  
  public static boolean revivalOn;

  Mission currentMission;

  private String noteText;
  /**
   * Missions with a non-empty title, kept in the same order as noteTitles on the mission page.
   */
  public Vector missionList = new Vector();
  
  private static byte listIndex;
  /**
   * Quantity in the shop popup: from 1 up to the stack count when selling, up to 99 when buying.
   */
  public byte buyCount;
  
  /**
   * Lit quantity arrow: 0 none, 1 decrease, 2 increase.
   */
  public byte arrowDir;
  
  private String smsAddress;
  private String smsBody;
  Item buyEquip;
  public boolean buyNoteFlag;
 
  /**
   * True from the start of run until tickScene has passed the result to the script; while the
   * result is pending, handleInput returns at once.
   */
  public static boolean smsSending;
  public boolean returnSendPending;
  /**
   * Option labels and per-option texts of the open note, set from '|'-separated strings by script
   * commands; noteMoney holds the script's amount split into digits.
   */
  public String[] noteOptions;
  public String[] noteInfos;
  public byte[] noteMoney;
  
  /**
   * -1 while pending, 1 when the message was sent and the connection closed, 0 on any failure. The
   * send thread writes it and tickScene reads it.
   */
  public byte smsResult = -1;
  
  public static Thread smsThread;
  
  /**
   * Equipment failure box; tipLines holds its text lines.
   */
  boolean tipVisible;
  Vector tipLines;
  
  /**
   * Item detail box. It shares tipLines with the failure box, but here the list mixes Integer
   * requirement marks with strings.
   */
  boolean detailVisible;
  /**
   * Icon frames for the detailed item's first two learned skills.
   */
  byte[] skillIcons;
  Item detailItem;
	

	/**
	 * Keeps the canvas in a static field, so the last constructed scene's canvas is shared by all
	 * instances.
	 */
	public GameScene(int width, int height, GameCanvas canvas) {
		super(width, height);
		skillIcons = new byte[2];

		GameScene.canvas = canvas;
	}

	/**
	 * Centres a panel of the given size in the view and anchors two points on its bottom edge, the
	 * second 156 pixels right. E.g. a 176 by 208 view with a 176 by 200 panel gives origin (0, 4)
	 * and anchor y 4 + 200 - 20 = 184.
	 */
	public void layout(int width, int height) {
		panelWidth = (short) width;
		panelHeight = (short) height;
		originX = (short) ((viewWidth - width) / 2);
		originY = (short) ((viewHeight - height) / 2);

		buttonRects = new short[2][2];

		buttonRects[0][0] = originX;
		buttonRects[0][1] = (short) (originY + panelHeight - 20);
		buttonRects[1][0] = (short) (originX + 156);
		buttonRects[1][1] = (short) (originY + panelHeight - 20);
	}

	/**
	 * Resets the tab cursor to the first of five tabs and unpauses. Phase 0 keeps update from
	 * reading input until onEnter sets phase 1. The player is cached from BattleScene here, so a
	 * later replacement is seen only after init runs again.
	 */
	public void init() {
		player = BattleScene.player;
		
		mainIndex = 0;
		mainFocus = true;
		mainCount = 5;
		
		setPhase(0);
		
		animating = false;
		
		returnState = 0;
		
		paused = false;
		
		repaintNeeded = true;
	}

	/**
	 * Loads the frames every page draws with. descFrame is a recoloured copy of panelFrame and
	 * menuFrame is built from it, so panelFrame must be loaded first.
	 */
	public void createSprites() {
		boxFrame = new NinePatch();
		boxFrame.load(132, new short[] { 134, 136 }, new byte[] { 1, 1 }, new int[] { 16764057, 9977904, 13395507 });
		
		panelFrame = new NinePatch();
		panelFrame.load(152, new short[] { 153, 154 }, null, new int[] { 10053171, 10902350 });
		
		listFrame = new NinePatch();
		listFrame.load(133, new short[] { 135, 137 }, null, new int[] { 16764057 });
		
		itemFrame = new NinePatch();
		itemFrame.load(141, new short[] { 142, 143 }, null, new int[] { 10053171, 16764057 });
		
		selectFrame = new NinePatch();
		selectFrame.load(161, new short[] { 164, 165 }, null, new int[] { 13806435 });
		
		descFrame = new NinePatch();
		descFrame.copyFrom(panelFrame, new int[] { 9977904 });
		
		tipFrame = new NinePatch();
		tipFrame.load(149, new short[] { 150, 151 }, null, new int[] { 9977904 });
		
		menuFrame = new NinePatch(panelFrame);
	}

	/**
	 * Reads input only in phase 1, unpaused, while BattleScene grants player control. Afterwards
	 * repaintNeeded stays true on the start page and while closing. On other pages it stays true
	 * only while the note page shows a cue or notification.
	 */
	public void update() {
		repaintNeeded = true;
		
		if (paused || phase != 1) {
			return;
		}
		
		if (!BattleScene.playerControl) {
			return;
		}
		
		handleInput();
		
		if (sceneState == 101 || sceneState == 100) {
			return;
		}
		
		if (sceneState != 5 || (!cueVisible && !GameCanvas.notifyActive)) {
			repaintNeeded = false;
		} else {
			repaintNeeded = true;
		}
	}

	/**
	 * Handles one frame of key input, with checks in order. A pending SMS result blocks
	 * everything; a scheduled save runs before any key is read; and while a cue or notification is
	 * up, only its close key is read.
	 */
	public void handleInput() {
		if (smsSending && smsResult == -1) {
			return ;
		}
		
		if (archivePending) {
			BattleScene.saveGame(selIndex);
			
			archivePending = false;
			
			showCue("存档成功");
			
			return ;
		}
		
		if (!cueVisible && !GameCanvas.notifyActive) {
			
			switch (phase) {
			case 1:
				// On the tab bar, mask 32800 steps the tab down and 65664 up, wrapping, and the
				// page switches at once. E.g. stepping down from tab 0 gives tab 4 and page 5.
				// Mask 148032 moves focus into the page.
				if (mainFocus && menuActive) {
					if (GameCanvas.consumeKey(32800)) {
						mainIndex--;
						
						if (mainIndex < 0) {
							mainIndex = (byte) (mainCount - 1);
						}
						
						changeState(mainIndex + 1);
					}
					else if (GameCanvas.consumeKey(65664)) {
						mainIndex++;
						
						if (mainIndex >= mainCount) {
							mainIndex = 0;
						}
						
						changeState(mainIndex + 1);
					}
					else if (GameCanvas.consumeKey(524288)) {
						setExitReason(0);
					}
					else if (GameCanvas.consumeKey(148032)) {
						mainFocus = false;
						
						listIndex = 0;
						
						// Entering a page sets where its cursor starts: status on the slot row,
						// level up on point editing, missions on the first mission.
						switch (sceneState) {
						case 1:
							subState = 0;
							break;
						case 2:
							subState = 1;
							break;
						case 3:
							showMission(0);
							break;
						default:
							break;
						}
					}
					return ;
				}
				
				switch (sceneState) { 
				case 1:
					// While the detail or failure box is up, the only key read is the one that
					// closes it.
					if (tipVisible || detailVisible) {
						if (GameCanvas.consumeKey(655424)) {
							clearDetail();
							clearTips();
						}
					} else if (menuOpen || popupOpen) {
						handleMenuScroll();
						
						if (GameCanvas.consumeKey(131136)) {
							// Shortcut chooser: assigns row menuIndex to the skill or item
							// remembered by openShortcutPopup.
							if (menuAction == 100) {
								BattleScene.assignSlot(menuIndex, shortcutKind, shortcutIndex);
								
								popupOpen = false;
							} else if (menuIndex == 0) {
								if (menuAction == 0) {
									// When canEquip accepts the item, the previously equipped item
									// takes its bag cell. The figure sprites are recopied so the
									// portrait shows the new gear, and statDeltas is cleared to
									// drop the preview.
									Item previous = Item.equipped[Item.weaponSlot];
									
									if (Item.canEquip(player, Item.weaponSlot, selectedItem)) {
										Item.bag[selIndex] = previous;
										
										bodyFigure = ImageManager.copySprite(player.bodySprite);
										effectFigure = ImageManager.copySprite(player.effectSprite);
										
										statDeltas = new short[7];
									} else {
										showEquipFailure(selectedItem);
									}
								} else if (menuAction == 1) {
									Item previous = Item.equipped[Item.weaponSlot ^ 1];
									
									if (Item.canEquip(player, Item.weaponSlot ^ 1, selectedItem)) {
										Item.bag[selIndex] = previous;
										
										statDeltas = new short[7];
									} else {
										showEquipFailure(selectedItem);
									}
								} else if (menuAction == 2) {
									// After a successful use, one entry is removed at selIndex and
									// a shortcut slot pointing at the item is cleared once its
									// count is zero or less. Effect type 11 also closes the scene.
									if (Item.useItem(player, selectedItem)) {
										if (selectedItem.effectType == 11) {
											setExitReason(0);
										}
										
										Item.removeAt(selIndex);
										
										for (int i = 0; i < BattleScene.slotItems.length; i++) {
											if (BattleScene.slotItems[i] == selectedItem) {
												if (BattleScene.slotItems[i].count <= 0) {
													BattleScene.slotItems[i] = null;
												}
												
												break;
											}
										}
										
										selectedItem = null;
									}
								} else if (menuAction == 50) {
									// The chooser was opened from skill slots 2 and 3, so it
									// receives skill index 0 or 1.
									openShortcutPopup(2, selIndex - 2);
								} else if (menuAction == 3) {
									if (selectedItem.effectType == 21) {
										dropItem(selectedItem);
										
										Item.removeAt(selIndex);
										
										selectedItem = null;
									}
								} else if (menuAction == 20) {
									showItemDetail(selectedItem);
								} else {
									dropItem(selectedItem);
									
									Item.removeAt(selIndex);
									
									selectedItem = null;
								}
							} else if (menuIndex == 1) {
								if (menuAction == 2) {
									openShortcutPopup(1, selIndex);
								} else if (menuAction == 0 || menuAction == 1) {
									showItemDetail(selectedItem);
								}
							} else if (menuIndex == 2) {
								// Row 2 drops the item, except effect type 22, which shows a cue
								// instead.
								if (menuAction == 2 || menuAction == 0 || menuAction == 1) {
									if (selectedItem.effectType == 22) {
										showCue("该物品不可丢弃");
									} else {
										dropItem(selectedItem);
										
										Item.removeAt(selIndex);
										
										selectedItem = null;
									}
								}
							}
							
							// Any confirm closes the popup menu. A shortcut chooser opened just
							// above keeps popupOpen, so it becomes the only open popup.
							openMenu(null, 0);
						} else if (GameCanvas.consumeKey(524288)) {
							openMenu(null, 0);
							
							popupOpen = false;
						}
					} else {
						handleGridInput();
					}
					
					break;
				case 2:
					
					// A confirm tip is up. Tip kind 0 commits the assigned points and clears the
					// pending values, kind 1 gives them up by closing the scene, and the back key
					// only hides the tip.
					if (GameCanvas.tipActive) {
						if (GameCanvas.consumeKey(262144) || GameCanvas.consumeKey(131136)) {
							if (GameCanvas.tipKind == 0) {
								player.statPoints += pendingDelta;
								
								player.addStamina(statDeltas[0]);
								player.addSpirit(statDeltas[1]);
								player.addForce(statDeltas[2]);
								player.addCelerity(statDeltas[3]);
								
								pendingDelta = 0;
								
								statDeltas = new short[4];
							} else if (GameCanvas.tipKind == 1) {
								setExitReason(0);
							}
							
							GameCanvas.hideTip(false);
						} else {
							if (GameCanvas.consumeKey(524288)) {
								GameCanvas.hideTip(false);
							}
						}
					} else {
						// Mask 8200 moves to the previous stat row, or from the first row back to
						// the tabs. Mask 16896 first leaves the level-up prompt (subState 0) when
						// points are free; otherwise it moves down, stopping at row 3.
						if (GameCanvas.consumeKey(8200)) {
							if (selIndex > 0) {
								selIndex--;
							}
							else {
								resetSelection();
							}
						}
						else if (GameCanvas.consumeKey(16896)) {
							if (subState == 0 && player.statPoints > 0) {
								subState = 1;
							}
							else if (selIndex < 3) {
								selIndex++;
							}
						}
						else if (GameCanvas.isKeyHeld(32800)) {
							// Mask 32800 moves one free point into the selected stat while any
							// remain. E.g. with 3 points, pendingDelta goes 0, -1, -2, -3 and then
							// stops. The arrow image stays hidden while the key is held.
							repeatCount++;
							
							if (repeatCount == 1 || repeatCount >= 10) {
								if (subState == 1) {
									if (pendingDelta > -player.statPoints) {
										pendingDelta--;
										
										statDeltas[selIndex]++;
									}
									
									arrowHeld[0] = true;
								}
							} else {
								return;
							}
						} else if (GameCanvas.isKeyHeld(65664)) {
							// Mask 65664 takes a point back. The check on statDeltas[selIndex]
							// keeps a stat from going below its committed value.
							repeatCount++;
							
							if (repeatCount == 1 || repeatCount >= 10) {
								if (subState == 1) {
									if (pendingDelta < player.statPoints - 1 && statDeltas[selIndex] > 0) {
										pendingDelta++;
										
										statDeltas[selIndex]--;
									}
									
									arrowHeld[1] = true;
								}
							} else {
								return;
							}
						} else if (GameCanvas.consumeKey(262144) || GameCanvas.consumeKey(131136)) {
							// Confirm on the prompt opens note 8 through the SMS script; with
							// points assigned, it asks for confirmation first.
							if (subState == 0) {
								openNote(8, sceneState);
							} else if (pendingDelta != 0) {
								GameCanvas.showTip("确定这样加点吗？", 0);
							}
						} else if (GameCanvas.consumeKey(524288)) {
							if (pendingDelta != 0) {
								GameCanvas.showTip("是否放弃已修改属性", 1);
							} else {
								resetSelection();
							}
						} else {
							// With no key down, arrows are released and the repeat count restarts.
							for (int i = 0; i < arrowHeld.length; i++) {
								arrowHeld[i] = false;
							}
              
							repeatCount = 0;
						}
					}
					
					break;
				case 3:
					// Moving up from the first mission returns to the tabs, and moving down past
					// the last wraps to the first. Each move reloads the mission text.
					if (GameCanvas.consumeKey(8200)) {
						listIndex--;
						
						if (listIndex < 0) {
							listIndex = 0;
							resetSelection();
							
							break;
						}
						
						showMission(listIndex);
					}
					else if (GameCanvas.consumeKey(16896)) {
						listIndex++;
						
						if (listIndex > noteTitles.size() - 1) {
							listIndex = 0;
						}
						
						showMission(listIndex);
					}
					else if (GameCanvas.consumeKey(131136)) {
					} else if (GameCanvas.consumeKey(524290)) {
						// Back closes the scene unless the page was entered from a tab, in which
						// case it returns to the tabs.
						if (!pendingBack) {
							setExitReason(0);
						} else {
							resetSelection();
						}
					}
					
					break;
				case 5:
					handleNoteInput();
					break;
				case 4:
					if (menuOpen) {
						handleMenuScroll();
						
						if (GameCanvas.consumeKey(131136)) {
							// Load clears all running scripts before loading the slot and tells
							// the scene manager on success. Save writes an empty slot at once; for
							// a used slot it asks to overwrite, and the confirm below then
							// schedules the save.
							if (menuIndex == 0) {
								if (menuAction == 0) {
									ScriptManager.clearAll();
									
									if (GameCanvas.map.loadGame(selIndex)) {
										sceneManager.onEvent(screenId, 0, 0, "");
									}
								} else if (menuAction == 1) {
									if (BattleScene.slotSummaries[selIndex].equals("")) {
										BattleScene.saveGame(selIndex);
									} else {
										GameCanvas.showTip("是否覆盖存档", 0);
									}
								}
							}
							
							openMenu(null, 0);
						} else if (GameCanvas.consumeKey(524288)) {
							openMenu(null, 0);
						}
						
						break;
					}
					
					// Tip confirm: subState 4 is the quit entry and closes the scene with reason
					// 1. Any other tip here is the overwrite question, so a cue is shown and the
					// save is scheduled.
					if (GameCanvas.tipActive) {
						if (GameCanvas.consumeKey(262144) || GameCanvas.consumeKey(131136)) {
							if (subState == 4) {
								setExitReason(1);
							} else {
								showCue("存档中...");
								
								archivePending = true;
							}
							
							GameCanvas.hideTip(false);
						} else if (GameCanvas.consumeKey(524288)) {
							GameCanvas.hideTip(false);
							
							if (subState == 4) {
								noteSelectMode = 0;
							}
						}
					} else if (GameCanvas.consumeKey(8200)) {
						// In the entry list, mask 8200 moves up, returning to the tabs from the
						// top or wrapping to the last entry when there is no tab bar. In save or
						// load it cycles the three slots; on the volume entry it raises volume by
						// 5, up to 100.
						if (noteSelectMode == 0) {
							listIndex--;
							
							if (listIndex < 0) {
								if (menuActive) {
									resetSelection();
								} else {
									listIndex = (byte)(noteTitles.size() - 1);
								}
							}
						}
						else if (subState == 0 || subState == 1) {
							selIndex--;
							
							if (selIndex < 0) {
								selIndex = (short)(slotXs[0].length - 1);
							}
						} else if (subState == 3) {
							GameCanvas.musicVolume += 5;
							
							if (GameCanvas.musicVolume > 100) {
								GameCanvas.musicVolume = 100;
							}
							
							GameCanvas.setMusicVolume(GameCanvas.musicVolume);
						}
					} else if (GameCanvas.consumeKey(16896)) {
						// The opposite key: down the list with wrap, forward through the slots, or
						// volume down by 5, to no lower than 0.
						if (noteSelectMode == 0) {
							listIndex++;
							
							if (listIndex > noteTitles.size() - 1) {
								listIndex = 0;
							}
						}
						else if (subState == 0 || subState == 1) {
							selIndex++;
							
							if (selIndex > slotXs[0].length - 1) {
								selIndex = 0;
							}
						} else if (subState == 3) {
							GameCanvas.musicVolume -= 5;
							
							if (GameCanvas.musicVolume < 0) {
								GameCanvas.musicVolume = 0;
							}
							
							GameCanvas.setMusicVolume(GameCanvas.musicVolume);
						}
					} else if (GameCanvas.consumeKey(65664)) {
						// Inside the volume entry, masks 65664 and 32800 also step the volume by 5
						// within 0 to 100.
						if (noteSelectMode == 1 && subState == 3) {
							GameCanvas.musicVolume += 5;
							
							if (GameCanvas.musicVolume > 100) {
								GameCanvas.musicVolume = 100;
							}
							
							GameCanvas.setMusicVolume(GameCanvas.musicVolume);
						}
					} else if (GameCanvas.consumeKey(32800)) {
						if (noteSelectMode == 1 && subState == 3) {
							GameCanvas.musicVolume -= 5;
							
							if (GameCanvas.musicVolume < 0) {
								GameCanvas.musicVolume = 0;
							}
							
							GameCanvas.setMusicVolume(GameCanvas.musicVolume);
						}
					} else if (GameCanvas.consumeKey(262144) || GameCanvas.consumeKey(131136)) {
						// Confirm in the list enters the entry, whose index becomes subState; quit
						// asks first. In save it opens the save popup (action 1) when saving is
						// allowed. In load it opens the load popup (action 0) only for a used
						// slot.
						if (noteSelectMode == 0) {
							noteSelectMode = 1;
							
							subState = listIndex;
							
							if (subState == 4) {
								GameCanvas.showTip("确认返回主菜单", 0);
							}
						} else if (subState == 0) {
							if (canArchive) {
								openMenu(new int[]{0, 1}, 1);
							} else {
								showCue("剧情中不可存档");
							}
						} else if (subState == 1) {
							if (BattleScene.slotSummaries[selIndex].equals("")) {
								showCue("没有存档");
							} else {
								openMenu(new int[]{0, 1}, 0);
							}
						}
					} else if (GameCanvas.consumeKey(524288)) {
						// Back in the list returns to the tabs, or without them closes with reason
						// 4; inside an entry it returns to the list.
						if (noteSelectMode == 0) {
							if (menuActive) {
								resetSelection();
							} else {
								setExitReason(4);
							}
						} else {
							noteSelectMode = 0;
						}
					}
					
					break;
				case 12:
					if (menuOpen) {
						// The quantity popup (action 0 sells, 1 buys) uses held-key repeat. Mask
						// 32800 lowers buyCount to no less than 1; 65664 raises it up to the stack
						// when selling or 99 when buying.
						if (menuAction == 0 || menuAction == 1) {
							if (GameCanvas.isKeyHeld(32800)) {
								repeatCount++;
								
								if (repeatCount == 1 || repeatCount >= 10) {
									arrowDir = 1;
									
									if (buyCount > 1) {
										buyCount--;
									}
								} else {
									return;
								}
							} else if (GameCanvas.isKeyHeld(65664)) {
								repeatCount++;
								
								if (repeatCount == 1 || repeatCount >= 10) {
									arrowDir = 2;
									
									if (menuAction == 0) {
										if (buyCount < selectedItem.count) {
											buyCount++;
										}
									} else if (menuAction == 1) {
										if (buyCount < 99) {
											buyCount++;
										}
									}
								} else {
									return;
								}
							} else {
								arrowDir = 0;
								repeatCount = 0;
							}
						}
						
						handleMenuScroll();

						if (GameCanvas.consumeKey(131136)) {
							// Selling pays sellPrice times the quantity and calls removeAt once
							// per unit, unless the item is marked depleted.
							if (menuAction == 0 ) {
								if (menuIndex == 0) {
									if (!selectedItem.depleted) {
										Item.addGold(selectedItem.sellPrice * buyCount);
										
										for (int i = 0; i < buyCount; i++) {
											Item.removeAt(selIndex);
										}
										
										for (int i = 0; i < BattleScene.slotItems.length; i++) {
											if (BattleScene.slotItems[i] == selectedItem) {
												if (BattleScene.slotItems[i].count <= 0) {
													BattleScene.slotItems[i] = null;
												}
												
												break;
											}
										}
										
										selectedItem = null;
									} else {
										showCue("该物品不可出售");
									}
								}
							} else if (menuAction == 1) {
								if (menuIndex == 0) {
									// Buying checks the full price first, then adds copies one at
									// a time and charges each copy only after it fits. A full bag
									// stops the loop, so buying 5 at 20 with room for 3 costs 60.
									if (Item.goldTotal >= selectedItem.amount * buyCount) {
										for (int i = 0; i < buyCount; i++) {
											if (!Item.addCopyToBag(selectedItem)) {
												showCue("物品栏已满");
												
												break;
											}
											
											Item.addGold(-selectedItem.amount);
										}
									} else {
										showCue("金钱不够");
									}
								}
							}
							
							// The quantity resets for the next popup whether or not the trade went
							// through.
							buyCount = 1;
							
							openMenu(null, 0);
						} else if (GameCanvas.consumeKey(524288)) {
							buyCount = 1;
							
							openMenu(null, 0);
						}
					} else {
						handleGridInput();
					}
					
					break;
				default:
					
					break;
				}
				break;
			default:
				break;
			}
			return ;
		}
		
		// With a notification up only the idle check runs. Otherwise mask 393280 closes the cue
		// and resumes the script waiting on it.
		if (GameCanvas.notifyActive) {
			GameCanvas.checkIdleTimeout();
		} else if (GameCanvas.consumeKey(393280)) {
			cueVisible = false;
			
			if (activeDialog != null) {
				activeDialog.setActive(true);
				
				activeDialog = null;
			}
		}
	}
	
	/**
	 * Makes mission index current and builds noteText from its description by replacing progress
	 * markers. A negative index is treated as 0, and an index past the list leaves the previous
	 * text and mission in place.
	 */
	private void showMission(int index) {
		if (index < 0) {
			index = 0;
		}
		
		if (index >= missionList.size()) {
			return;
		}
		
		currentMission = (Mission)missionList.elementAt(index);
		
		GameUtil.storyText = "";
		
		// Replaces the '#', '@' and '*' markers in the mission text with the current progress values
		StringBuffer text = new StringBuffer(currentMission.description);
		System.out.println(currentMission.description);
		int len = text.length();
		
		// Scanning from the end keeps every position still to be visited valid, since each
		// replacement only changes text at or after j.
		for (int j = len - 1; j >= 0; j--) {
			// '#' is followed by a one-digit key count, a two-digit rule key, any further key
			// digits, a separator and a two-digit target. E.g. "#105/08" with rule 5 at progress
			// 3: the count and key are removed, "3" is inserted and the target is reparsed, giving
			// "3/8".
			if (text.charAt(j) == '#') {
				text.deleteCharAt(j);
				
				if (j + 1 < len) {
					int keyCount = Integer.parseInt(new StringBuffer().append("").append(text.charAt(j)).toString());
					
					text.deleteCharAt(j);
					
					int ruleKey = Integer.parseInt(new StringBuffer().append("").append(text.charAt(j)).append(text.charAt(j + 1)).toString());
					
					text.delete(j, j + keyCount * 2);
					
					int targetAt = 0;
					
					for (int t = 0; t < currentMission.ruleCount; t++) {
						if (currentMission.ruleKeys[t][0] == ruleKey) {
							text.insert(j, new StringBuffer().append("").append(currentMission.ruleProgress[t]).toString());
							
							targetAt = currentMission.ruleProgress[t] / 10 > 0 ? 3 : 2;
							
							break;
						}
					}
					
					int target = Integer.parseInt(new StringBuffer().append("").append(text.charAt(j + targetAt)).append(text.charAt(j + targetAt + 1)).toString());
					
					text.delete(j + targetAt, j + targetAt + 2);
					
					text.insert(j + targetAt, target);
				}
			}
			
			// '@' is followed by a two-digit item id, a separator and a two-digit target, and the
			// id becomes that item's progress. E.g. "@12/05" with 4 collected becomes "4/5".
			if (text.charAt(j) == '@') {
				text.deleteCharAt(j);
				
				if (j + 1 < len) {
					int itemId = Integer.parseInt(new StringBuffer().append("").append(text.charAt(j)).append(text.charAt(j + 1)).toString());
					int targetAt = 0;
					
					for (int t = 0; t < currentMission.itemCount; t++) {
						if (currentMission.itemIds[t] == itemId) {
							text.delete(j, j + 2);
							text.insert(j, new StringBuffer().append("").append(currentMission.itemProgress[t]).toString());
							
							targetAt = currentMission.itemProgress[t] / 10 > 0 ? 3 : 2;
							
							break;
						}
					}
					
					int target = Integer.parseInt(new StringBuffer().append("").append(text.charAt(j + targetAt)).append(text.charAt(j + targetAt + 1)).toString());
					
					text.delete(j + targetAt, j + targetAt + 2);
					text.insert(j + targetAt, target);
				}
			}
			
			// '*' replaces the one character after it with the progress of the rule whose first
			// key is 0. E.g. "*x/03" with progress 7 becomes "7/3".
			if (text.charAt(j) == '*') {
				text.deleteCharAt(j);
				
				if (j + 1 < len) {
					int targetAt = 2;
					
					for (int t = 0; t < currentMission.ruleCount; t++) {
						if (currentMission.ruleKeys[t][0] == 0) {
							text.delete(j, j + 1);
							text.insert(j, new StringBuffer().append("").append(currentMission.ruleProgress[t]).toString());
							
							targetAt = currentMission.ruleProgress[t] / 10 > 0 ? 3 : 2;
							
							break;
						}
					}
					
					int target = Integer.parseInt(new StringBuffer().append("").append(text.charAt(j + targetAt)).append(text.charAt(j + targetAt + 1)).toString());
					
					text.delete(j + targetAt, j + targetAt + 2);
					text.insert(j + targetAt, target);
				}
			}
		}
		
		noteText = text.toString();
	}
	
	
	/**
	 * Enters the page for tab state 1 to 5. Setting subState or listIndex to -1 overrides the
	 * enter method's start so nothing is highlighted until focus moves in. Missions and system
	 * menu set pendingBack so back returns to the tabs; the note page starts the script's init
	 * function and records itself as the return page.
	 */
	private void changeState(int state) {
		switch (state) {
		case 1: 
			enterStatus();
			subState = -1;
			
			break;
		case 2: 
			enterLevelUp();
			subState = -1;
			
			break;
		case 3: 
			enterMissions();
			pendingBack = true;
			
			listIndex = -1;
			
			break;
		case 4: 
			enterSystemMenu(true);
			pendingBack = true;
			
			listIndex = -1;
			
			break;
		case 5: 
			sendSmsTask("init");
			
			menuIndex = 0;
			listIndex = -1;
			
			noteState = -1;
			
			returnState = sceneState;
			
			pendingBack = true;
			
			break;
		default:
			break;
		}
	}
	
	/**
	 * In the list (noteState -1), masks 8200 and 16896 move over the titles, leaving to the tabs
	 * from the top; inside a note they cycle its options. Confirm opens the note noteOrder gives
	 * for the row, back goes through handleBack, and mask 262144 inside a note starts the script's
	 * send function.
	 */
	private void handleNoteInput() {
		if (GameCanvas.consumeKey(8200)) {
			if (noteState == -1) {
				listIndex--;
				
				if (listIndex < 0) {
					listIndex = 0;
					
					resetSelection();
				}
			} else if (noteOptions != null) {
				menuIndex--;
				
				if (menuIndex < 0) {
					menuIndex = (byte)(noteOptions.length - 1);
				}
			}
		}
		else if (GameCanvas.consumeKey(16896)) {
			if (noteState == -1) {
				listIndex++;
				
				if (listIndex > noteTitles.size() - 1) {
					listIndex = 0;
				}
			} else if (noteOptions != null) {
				menuIndex++;
				
				if (menuIndex > noteOptions.length - 1) {
					menuIndex = 0;
				}
			}
		}
		else if (GameCanvas.consumeKey(131136)) {
			if (noteState == -1) {
				selectedNote = noteOrder[listIndex];
				
				openNote(selectedNote, sceneState);
			}
		} else if (GameCanvas.consumeKey(524288)) {
			handleBack();
		}
		else if (GameCanvas.consumeKey(262144)) {
			if (noteState != -1) {
				sendSmsTask("send");
			}
		}
	}
	
	/**
	 * Places the item at the slotOffsets entry for the player's facing. If that spot is not
	 * walkable, it tries the other entries 0 to 2, each with a random offset from randomRange(-5,
	 * 5), and stops at the first walkable one, otherwise keeping the last one tried. The item is
	 * then registered as dropped and removed from any shortcut slot.
	 */
	public static void dropItem(Item item) {
		int x = BattleScene.slotOffsets[BattleScene.player.facing][0];
		int y = BattleScene.slotOffsets[BattleScene.player.facing][1];
		
		if (!BattleScene.isTileWalkable(x, y)) {
			for (int p = 0; p < 3; p++) {
				if (p != BattleScene.player.facing) {
					x = BattleScene.slotOffsets[p][0] + GameUtil.randomRange(-5, 5);
					y = BattleScene.slotOffsets[p][1] + GameUtil.randomRange(-5, 5);
					
					if (BattleScene.isTileWalkable(x, y)) {
						break;
					}
				}
			}
		}
		
		item.setPosition(x, y);
		
		item.targetX = (short)x;
		item.targetY = (short)y;
		
		BattleScene.addDroppedItem(item);
		
		BattleScene.notifyItemChanged(item, false);
		
		for (int p = 0; p < BattleScene.slotItems.length; p++) {
			if (BattleScene.slotItems[p] == item) {
				BattleScene.slotItems[p] = null;
				
				break;
			}
		}
	}
	
	/**
	 * In the list, the first back after entering from a tab returns to the tabs; otherwise the
	 * waiting script resumes and the scene closes with reason 5. Inside a note, return state 5
	 * goes back to the list, -1 closes the same way, and any other value switches to that page.
	 */
	private void handleBack() {
		if (noteState == -1) {
			if (pendingBack) {
				resetSelection();

				pendingBack = false;
			} else {
				if (scriptCallback != null) {
					scriptCallback.setActive(true);

					scriptCallback = null;
				}
				
				setExitReason(5);
			}
		} else {
			if (returnState == 5) {
				noteState = -1;
			} else if (returnState == -1) {
				if (scriptCallback != null) {
					scriptCallback.setActive(true);

					scriptCallback = null;
				}

				setExitReason(5);
			} else {
				sceneState = returnState;
			}
		}
	}
	
	/**
	 * Returns focus to the tab bar and clears the page cursor; without the tab bar it changes
	 * nothing.
	 */
	public void resetSelection() {
		if (menuActive) {
			mainFocus = true;
			
			subState = -1;
			selIndex = 0;
			
			listIndex = -1;
		}
	}
	
	/**
	 * Moves the popup highlight over menuKeys with wrap-around; the shortcut chooser sets menuKeys
	 * to four entries so it wraps over its four rows.
	 */
	public static void handleMenuScroll() {
		if (GameCanvas.consumeKey(8200)) {
			menuIndex = (byte) (menuIndex - 1);
			
			if (menuIndex < 0) {
				menuIndex = (byte)(menuKeys.length - 1);
			}
		}
		else if (GameCanvas.consumeKey(16896)) {
			menuIndex = (byte) (menuIndex + 1);
			
			if (menuIndex >= menuKeys.length) {
				menuIndex = 0;
			}
		}
	}
	
	/**
	 * Moves the cursor over the status slots, the bag grid and the shop stock. Each direction acts
	 * on the first held frame and then on every frame from the tenth. Each move clears statDeltas
	 * so the next paint previews the newly selected item.
	 */
	private void handleGridInput() {
		if (GameCanvas.isKeyHeld(8200)) {
			if (!inputReady) {
				return ;
			}
			
			repeatCount++;
			
			if (repeatCount == 1 || repeatCount >= 10) {
				// Bag up: from the top row it leaves to the slot row (status, only with no slot
				// waiting) or to the stock (shop). Otherwise it moves one row up and scrolls past
				// the first visible row, e.g. with 6 columns, 19 at scrollRow 3 becomes 13, below
				// 18, so scrollRow drops to 2.
				if (subState == 2) {
					if (selIndex < columns) {
						if (sceneState == 1) {
							if (pendingSlot == -1) {
								subState = 0;
								selIndex = 0;
							}
						} else if (sceneState == 12) {
							subState = 3;
						}
					} else {
						selIndex = (short)(selIndex - columns);
						
						if (selIndex < scrollRow * columns) {
							scrollRow--;
							
							slideY = -10;
						} else {
							shakeY = 10;
						}
					}
					
					statDeltas = new short[7];
				} else if (subState == 0) {
					// Slots 0 and 1 hold equipment, 2 and 3 skills, and 4 the shop icon. Up from 2
					// or 3 reaches 0 or 1, and up from 0, 1 or 4 returns to the tabs.
					if (selIndex == 4) {
						resetSelection();
					} else {
						selIndex -= 2;
						
						if (selIndex < 0) {
							resetSelection();
						}
					}
					
					hintText = null;
				} else if (subState == 3) {
					// Stock is two rows of seven, so up moves back 7 only from the second row.
					if (shopCursor >= 7) {
						shopCursor -= 7;
					}
					
					statDeltas = new short[7];
				}
			} else {
				return;
			}
		} else if (GameCanvas.isKeyHeld(16896)) {
			if (!inputReady) {
				return ;
			}
			
			repeatCount++;
			
			if (repeatCount == 1 || repeatCount >= 10) {
				// Down in the slot row: 1 goes to 3, 4 to 0, 0 to 2, and 2 or 3 drop into the bag
				// at cell 0.
				if (subState == 0) {
					if (selIndex == 1) {
						selIndex = 3;
					} else {
						if (selIndex == 4) {
							selIndex = 0;
						} else {
							if (selIndex == 0) {
								selIndex = 2;
							} else {
								subState = 2;
								selIndex = 0;
							}
						}
					}
					
					hintText = null;
				} else if (subState == 2) {
					// Bag down: past the last cell it wraps to the top row at the next column, or
					// to the last cell when that column is past the row's end. E.g. capacity 30, 6
					// columns: 27 gives 33 and wraps to 33 % 6 + 1 = 4; 29 gives 35 % 6 + 1 = 6,
					// so it stays at 29.
					selIndex = (short)(selIndex + columns);
					
					if (selIndex > Item.capacity - 1) {
						selIndex = (short)(selIndex % columns + 1);
						
						if (selIndex > columns - 1) {
							selIndex = (short)(Item.capacity - 1);
						} else {
							scrollRow = 0;
						}
					} else {
						if (selIndex >= (rows + scrollRow) * columns) {
							scrollRow++;
							
							slideY = 10;
						} else {
							shakeY = -10;
						}
					}
					
					statDeltas = new short[7];
				} else if (subState == 3) {
					// Down from the stock's second row moves the cursor into the bag with
					// shopCursor back at 0, keeping the bag index.
					shopCursor += 7;
					
					if (shopCursor > 13) {
						shopCursor = 0;
						
						subState = 2;
					}
					
					statDeltas = new short[7];
				}
			}
			else {
				return;
			}
		} else if (GameCanvas.isKeyHeld(32800)) {
			if (!inputReady) {
				return ;
			}
			
			repeatCount++;
			
			if (repeatCount == 1 || repeatCount >= 10) {
				// Left in the slot row: 0 wraps to 4, and 4 steps to 3 but is turned back to 4, so
				// it stays; other slots move one back.
				if (subState == 0) {
					selIndex--;
					
					if (selIndex < 0) {
						selIndex = 4;
					} else if (selIndex == 3) {
						selIndex = 4;
					}
					
					hintText = null;
				} else if (subState == 2) {
					// Bag left stops at cell 0. Leaving the first column of the top visible row
					// into a hidden row scrolls up.
					selIndex--;
					
					if (selIndex < 0) {
						selIndex = 0;
					} else {
						if (selIndex < scrollRow * columns && selIndex % columns == columns - 1) {
							scrollRow--;
							
							slideY = -10;
						} else {
							shakeX = 10;
						}
					}
					
					statDeltas = new short[7];
				} else if (subState == 3) {
					// Stock left stops at cell 0.
					shopCursor--;
					
					if (shopCursor < 0) {
						shopCursor = 0;
					}
					
					statDeltas = new short[7];
				}
			} else {
				return;
			}
		} else if (GameCanvas.isKeyHeld(65664)) {
			if (!inputReady) {
				return ;
			}
			
			repeatCount++;
			
			if (repeatCount == 1 || repeatCount >= 10) {
				// Right in the slot row stops at 3: from 3 the step to 4 is turned back, and from
				// 4 the result is clamped to 4.
				if (subState == 0) {
					selIndex++;
					
					if (selIndex > 4) {
						selIndex = 4;
					} else if (selIndex == 4) {
						selIndex = 3;
					}
					
					hintText = null;
				} else if (subState == 2) {
					// Bag right stops at the last cell. Entering the first column of a row below
					// the visible ones scrolls down.
					selIndex++;
					
					if (selIndex > Item.capacity - 1) {
						selIndex = (short)(Item.capacity - 1);
					} else {
						if (selIndex >= (rows + scrollRow) * columns && selIndex % columns == 0) {
							scrollRow = (byte)(scrollRow + 1);
							
							slideY = 10;
						} else {
							shakeX = -10;
						}
					}
					
					statDeltas = new short[7];
				} else if (subState == 3) {
					// Stock right stops at cell 13.
					shopCursor++;
					
					if (shopCursor > 13) {
						shopCursor = 13;
					}
					
					statDeltas = new short[7];
				}
			} else {
				return;
			}
		}
		else if (GameCanvas.consumeKey(393280)) {
			// Confirm on the slot row opens the detail popup for a filled equipment slot, the
			// shortcut popup for a filled skill slot, or note 3 for slot 4.
			if (subState == 0) {
				if (selIndex < 2) {
					if (selectedItem != null) {
						openMenu(new int[]{14, 1}, 20);
					}
				} else if (selIndex < 4) {
					if (player.skillSlots[selIndex - 2] != 0) {
						openMenu(new int[]{5, 1}, 50);
					}
				} else {
					openNote(3, sceneState);
				}
			} else if (subState == 2) {
				// Only categories 0, 1 and 2 can be sold, and the quantity starts at the full
				// stack.
				if (sceneState == 12) {
					if (selectedItem != null) {
						if (selectedItem.category == 2 || selectedItem.category == 0 || selectedItem.category == 1) {
							openMenu(new int[]{7, 1}, 0);
							
							buyCount = selectedItem.count > 0 ? selectedItem.count : (byte)1;
						}
					}
				} else {
					// A waiting slot takes only an item of equipCategory. On success the cursor
					// returns to that slot; when the requirements fail, the failure box is shown.
					if (pendingSlot != -1) {
						if (selectedItem != null && selectedItem.category == equipCategory) {
							statDeltas = new short[7];
								
							Item previous = Item.equipped[pendingSlot];
							
							if (Item.canEquip(player, pendingSlot, selectedItem)) {
								Item.bag[selIndex] = previous;
								
								selIndex = pendingSlot;
								pendingSlot = -1;
								subState = 0;
								effectFigure = ImageManager.copySprite(player.effectSprite);	
								
								statDeltas = new short[7];
							} else {
								showEquipFailure(selectedItem);
							}
						}
					} else if (selectedItem != null) {
						// Category 2 gets a four-row use popup (action 2) unless its effect type
						// is 13. Categories 0 and 1 get the equip popup with the category as
						// action. Category 5 opens note 2, 6 the mission page, and 3 a drop popup
						// unless its effect type is 22.
						if (selectedItem.category == 2) {
							if (selectedItem.effectType == 13) {
								openMenu(new int[]{10, 1}, selectedItem.effectType);
							} else {
								openMenu(new int[]{4, 5, 10, 1}, 2);
							}
						} else if (selectedItem.category != 0 && selectedItem.category != 1) {
							if (selectedItem.category == 5) {
								openNote(2, sceneState);
							} else if (selectedItem.category == 6) {
								enterMissions();
								
								pendingBack = true;
							} else if (selectedItem.category == 3 && selectedItem.effectType != 22) {
								openMenu(new int[]{10, 1}, selectedItem.category);
							}
						} else {
							openMenu(new int[]{3, 14, 10, 1}, selectedItem.category);
						}
					}
				}
			} else if (subState == 3) {
				// Buying needs an item with a non-zero sellPrice. It clears the fields a script
				// reads about a pending purchase and opens the quantity popup with action 1.
				if (selectedItem != null && selectedItem.sellPrice != 0) {
					buyNoteFlag = false;
					buyEquip = null;
					
					openMenu(new int[]{6, 1}, 1);
					
					buyCount = 1;
				}
			}
		} else if (GameCanvas.consumeKey(524288)) {
			if (!inputReady) {
				return ;
			}
			
			// Back closes a shop with reason 12, leaves a waiting slot and returns the cursor to
			// it, or otherwise returns to the tabs.
			if (sceneState == 12) {
				setExitReason(12);
			} else if (pendingSlot == -1) {
				resetSelection();
			} else {
				if (pendingSlot != -1) {
					selIndex = pendingSlot;
					
					pendingSlot = -1;
					subState = 0;
					statDeltas = new short[7];
				}
			}
		} else {
			repeatCount = 0;
		}
	}

	/**
	 * Clears per-visit state so the next visit starts with no cue, layout, selection or missions
	 * left over. showCue(null) sets cueVisible, which is why it is reset afterwards.
	 * resetSelection runs while menuActive still has its old value.
	 */
	public void clearState() {
		pendingSlot = -1;
		animating = false;
		
		smsConnectionTask = null;
		lastDescText = null;
		
		showCue(null);
		
		activeDialog = null;
		cueVisible = false;
		
		slotXs = null;
		slotYs = null;
		buttonXs = null;
		buttonYs = null;
		buyEquip = null;
		pendingBack = false;
		painted = false;
		selectedItem = null;
		
		missionList.removeAllElements();
		
		resetSelection();
		
		menuActive = true;
		smsConnectionTask = null;
	}
	
	/**
	 * Marks the scene as closing; the next paint pauses it and reports reason to the scene
	 * manager.
	 */
	public void setExitReason(int reason) {
		exitReason = (byte)reason;
		sceneState = 100;
		
		repaintNeeded = true;
	}

	/**
	 * On the note page, passes the send result to the waiting script: true for 1, false for 0. It
	 * then resumes the script and forgets the thread. A returnSend command is deferred to here so
	 * the script's main function starts from the frame loop.
	 */
	public void tickScene() {
		if (paused) {
			return ;
		}
		
		switch (sceneState) {
		case 5: 
			if (returnSendPending) {
				returnSendPending = false;
				
				sendSmsTask("main");
			}
			
			if (smsSending) {
				if (smsResult != -1) {
					if (smsResult == 1) {
						smsConnectionTask.pushBoolean(true);
					} else {
						smsConnectionTask.pushBoolean(false);
					}
					
					smsConnectionTask.setActive(true);
					
					smsSending = false;
					smsThread = null;
				}
			}
			
			break;
		default: 
			break;
		}
	}

	/**
	 * Phase 1 is the only phase in which update reads input.
	 */
	public void onEnter(Graphics graphics) {
		phase = 1;
	}

	/**
	 * Draws the current page, then the cue over it, and reports a pending exit only after both are
	 * drawn.
	 */
	public void paint(Graphics graphics) {
		if (paused) {
			return ;
		}
		
		painted = true;
		
		if (animating) {
			animTick++;
		} else {
			animTick = 0;
		}
		
		switch (sceneState) {
		case 1: 
			paintStatus(graphics);
			break;
		case 2: 
			paintLevelUp(graphics);
			break;
		case 3: 
			paintMissions(graphics);
			break;
		case 4: 
			paintSystemMenu(graphics);
			break;
		case 5: 
			paintNoteList(graphics);
			break;
		case 12:
			paintShop(graphics);
			break;
		default:
			break;
		}
		
		if (cueVisible) {
			// The cue box spans the panel width just above its vertical middle.
			tipFrame.drawWithDefault(graphics, originX, originY + panelHeight / 2 - 24, panelWidth, GameCanvas.fontHeight + 10);
			
			ImageManager.queueText(sharedMessage, originX + panelWidth / 2, originY + panelHeight / 2 - 20, 17, 16777215, 2000);
		}
		
		if (sceneState == 100) {
			paused = true;
			
			sceneManager.onEvent(screenId, exitReason, 0, "");
		}
	}

	/**
	 * Pauses the calling script and shows a form whose field starts with the player's name,
	 * holding at most 4 characters. Command types 4 and 2 are MIDP's OK and BACK. frameCount is
	 * zeroed so commandAction can ignore commands for the first frames, and sceneState 20 has no
	 * page to draw or handle meanwhile.
	 */
	public void showNameInput(Script callback) {
	    if (callback != null) {
	      callback.setActive(false);
	      scriptCallback = callback;
	    }
	    
	    GameCanvas.frameCount = 0;
	    
	    sceneState = 20;
	    
	    Form form = new Form("起名字");
	    
	    nameField = new TextField("姓名", BattleScene.player.name, 4, 0);
	    
	    confirmCommand = new Command("确定", 4, 1);
	    cancelCommand = new Command("取消", 2, 1);
	    
	    form.append(nameField);
	    
	    form.addCommand(confirmCommand);
	    form.addCommand(cancelCommand);
	    
	    form.setCommandListener(this);
	    
	    Display.getDisplay(BeginMidlet.getInstance()).setCurrent(form);
	}
	  
	  /**
	   * Ignores commands until more than 10 frames have passed. Both commands restore the game
	   * canvas, resume the waiting script and close with reason 0; only the confirm label stores
	   * the trimmed name, and only when it is not blank.
	   */
	  public void commandAction(Command command, Displayable displayable)
	  {    
	    if (GameCanvas.frameCount > 10) {
	      if (command.getLabel().equals("确定")) {
	        if (!nameField.getString().trim().equals("")) {
	          BattleScene.player.name = nameField.getString().trim();
	        }
	        Display.getDisplay(BeginMidlet.getInstance()).setCurrent(GameCanvas.getInstance());
	        nameField = null;
	        
	        if (scriptCallback != null) {
	          scriptCallback.setActive(true);
	          
	          scriptCallback = null;
	        }
	        setExitReason(0);
	      }
	      else if (command.getLabel().equals("取消"))
	      {
	        Display.getDisplay(BeginMidlet.getInstance()).setCurrent(GameCanvas.getInstance());
	        nameField = null;
	        
	        if (scriptCallback != null) {
	          scriptCallback.setActive(true);
	          
	          scriptCallback = null;
	        }
	        setExitReason(0);
	      }
	    }
	  }



	/**
	 * Draws the stock above a two-row bag view, stat previews, price and gold. Along the way it
	 * sets selectedItem to whatever the cursor is on, which the next input pass acts on.
	 */
	private void paintShop(Graphics graphics) {
		paintBackground(graphics);
		
		int shopTop = 8;
		
		int bagTop = 85;
		
		itemFrame.drawWithBackground(graphics, originX + 10, originY + shopTop, 157, 73, 1);

		panelFrame.drawWithDefault(graphics, originX + 15, originY + shopTop + 5, 146, 47);
		
		itemFrame.drawWithBackground(graphics, originX + 10, originY + bagTop, 157, 104, 1);
		
		panelFrame.drawWithDefault(graphics, originX + 18, originY + bagTop + 5, 140, 46);
		
		// Buttons 1 and 2 are the price and gold rows, labelled from rows 10 and 11 of image 168;
		// buttons 4 to 9 are the six stat rows.
		for (int i = 1; i < 3; i++) {
			ImageManager.queueTyped((byte)1, buttonXs[i], buttonYs[i], 65, 10, true, 20, 7811629, 2000);

			ImageManager.queueShape(168, buttonXs[i], buttonYs[i] - 5, 0, (i + 9) * 13, 25, 13, 20);
		}
		
		for (int i = 4; i < buttonXs.length; i++) {
			ImageManager.queueTyped((byte)1, buttonXs[i], buttonYs[i], 65, 10, true, 20, 7811629, 2000);
			
			ImageManager.queueShape(168, buttonXs[i], buttonYs[i] - 5, 0, (i - 4) * 13, 25, 13, 20);
		}
		
		// The scroll bar shows the cursor's bag row out of capacity / columns rows.
		paintProgressBar(originX + 144, originY + bagTop + 9, 24, selIndex / (columns), Item.capacity / (columns));
		
		for (int i = 0; i < 14; i++) {
			ImageManager.queueImage(156, slotXs[0][i], slotYs[0][i], 20);
		}
		
		for (int i = 0; i < shopItems.length; i++) {
			if (subState == 3) {
				if (shopCursor == i) {
					selectedItem = shopItems[i];
					
					if (animTick % 3 == 0) {
						ImageManager.queueImage(157, slotXs[0][i] - 1 + shakeX, slotYs[0][i] - 1 + shakeY, 20);
					}
					
					previewItemStats(selectedItem);
				}
			}
			
			if (shopItems[i] != null) {
				shopItems[i].draw(slotXs[0][i] + 10, slotYs[0][i] + 18, 2000);
			}
		}
		
		// Each number is drawn in style 2 below its current value, 1 above it and 0 unchanged.
		// statDeltas[1] pairs with attack and [2] with bonusDamage because previewItemStats puts
		// an item's stats[0] and magicAttack there.
		GameUtil.drawNumber(statDeltas[0] < 0 ? 2 : statDeltas[0] == 0 ? 0 : 1,
				new StringBuffer().append("").append(player.hp + statDeltas[0]).toString(),
				buttonXs[4] + 58, buttonYs[4] - 1, 2000);
    
		GameUtil.drawNumber(statDeltas[3] < 0 ? 2 : statDeltas[3] == 0 ? 0 : 1,
				new StringBuffer().append("").append(player.mp + statDeltas[3]).toString(),
				buttonXs[5] + 58, buttonYs[5] - 1, 2000);
		
		GameUtil.drawNumber(statDeltas[1] < 0 ? 2 : statDeltas[1] == 0 ? 0 : 1,
				new StringBuffer().append("").append(player.attack + statDeltas[1]).toString(),
				buttonXs[6] + 58, buttonYs[6] - 1, 2000);
		
		GameUtil.drawNumber(statDeltas[2] < 0 ? 2 : statDeltas[2] == 0 ? 0 : 1,
				new StringBuffer().append("").append(player.bonusDamage + statDeltas[2]).toString(),
				buttonXs[7] + 58, buttonYs[7] - 1, 2000);
		
		GameUtil.drawNumber(statDeltas[4] < 0 ? 2 : statDeltas[4] == 0 ? 0 : 1,
				new StringBuffer().append("").append(player.bonusArmor + statDeltas[4]).toString(),
				buttonXs[8] + 58, buttonYs[8] - 1, 2000);

		GameUtil.drawNumber(statDeltas[5] < 0 ? 2 : statDeltas[5] == 0 ? 0 : 1,
		new StringBuffer().append("").append(player.dodge + statDeltas[5]).toString(),
		buttonXs[9] + 58, buttonYs[9] - 1, 2000);
		
		// During a scroll frame, a strip is drawn under the second visible bag row.
		if (slideY != 0) {
			for (int i = 12; i < 18; i++) {
				ImageManager.queueShape(156, 25 + i % (columns) * 19 + originX, 83 + i / (columns) * 19 + originY, 0, 0, 40, 10, 20);
			}
		}
		
		// Cells past capacity draw the closed image; rows below the first are raised by |slideY|
		// during a scroll.
		for (int i = 0; i < slotXs[1].length; i++)
		{
			if (i < Item.capacity) {
				ImageManager.queueImage(156, slotXs[1][i], slotYs[1][i] + (i / (columns) == 0 ? 0 : -Math.abs(slideY)), 20);
			} else {
				ImageManager.queueImage(155, slotXs[1][i], slotYs[1][i], 20);
			}
		}
		
		// Only two bag rows are shown: from scrollRow * 6, twelve indices at most, capped at
		// capacity.
		int end = Math.min(Item.capacity, (columns) * 2 + (columns) * scrollRow);
		
		for (int i = (columns) * scrollRow; i < end; i++) {
			if (subState == 2) {
				if (selIndex == i) {
					selectedItem = Item.bag[i];
					
					if (animTick % 3 == 0) {
						ImageManager.queueImage(157, slotXs[1][i - (columns) * scrollRow] - 1 + shakeX, slotYs[1][i - (columns) * scrollRow] - 1 + shakeY, 20);
					}
				}
			}
			
			if (Item.bag[i] == null) {
				continue;
			}
			
			int raise = 0;
			
			// The selected item is drawn one pixel higher; at bag index 0, a selected category 5
			// item shows its next sprite action.
			if (selectedItem == Item.bag[i]) {
				if (selectedItem.category == 5) {
					if (i == 0) {
						Item.bag[i].setAction(Item.bag[i].spriteIndex + 1);
					}
				}
				
				raise = -1;
			} else if (i == 0) {
				Item.bag[i].setAction(Item.bag[i].spriteIndex);
			}
			
			int itemX = slotXs[1][i - (columns) * scrollRow] + 10;
			int itemY = slotYs[1][i - (columns) * scrollRow] + 18 + slideY + raise;
			
			Item.bag[i].draw(itemX, itemY, 2000);
			
			if (Item.bag[i].count > 1) {
				GameUtil.drawNumber(0, new StringBuffer().append("").append(Item.bag[i].count).toString(), itemX + 10, itemY - 5, 2000);
			}
		}
		
		if (selectedItem != null) {
			// While browsing the stock the price shown is the buy amount, otherwise the sell
			// price, times the quantity.
			GameUtil.drawNumber(0, (subState == 3) ? new StringBuffer().append("").append(selectedItem.amount * buyCount).toString() : new StringBuffer().append("").append(selectedItem.sellPrice * buyCount).toString(), buttonXs[1] + 65, buttonYs[1] - 1, 2000);
		}
		
		GameUtil.drawNumber(0, new StringBuffer().append("").append(Item.goldTotal).toString(), buttonXs[2] + 65, buttonYs[2] - 1, 2000);
		
		// The offsets last one frame, so each key step animates only once.
		if (shakeX != 0) {
			shakeX = 0;
		}
		
		if (shakeY != 0) {
			shakeY = 0;
		}
		if (slideY != 0) {
			slideY = 0;
		}
		
		ImageManager.queueShape(146, buttonXs[0], buttonYs[0], 0, 0, 35, 15, 20);
		ImageManager.queueShape(146, buttonXs[3], buttonYs[3], 0, 15, 35, 15, 20);
		
		paintDescription(graphics);
		
		paintMenuItems(graphics);
		
		if (menuOpen) {
			// The quantity box sits under the popup, and arrowDir picks which arrow uses the lit
			// frame.
			if (menuAction == 0 || menuAction == 1) {
				menuFrame.drawWithDefault(graphics, menuBounds[0] - menuBounds[2] / 2, menuBounds[1] + menuBounds[3] + 3, menuBounds[2], GameCanvas.fontHeight + 4);
				
				ImageManager.queueText(new StringBuffer().append("").append(buyCount).toString(), menuBounds[0], menuBounds[1] + menuBounds[3] + 5, 17, 16777215, 2000);
				
				ImageManager.queueShape(128, menuBounds[0] - menuBounds[2] / 2 + 10, menuBounds[1] + menuBounds[3] + 2 + GameCanvas.fontHeight / 2, arrowDir == 1 ? 6 : 0, 0, 3, 5, 20);
				
				ImageManager.queueShape(128, menuBounds[0] + menuBounds[2] / 2 - 13, menuBounds[1] + menuBounds[3] + 2 + GameCanvas.fontHeight / 2, arrowDir == 2 ? 9 : 3, 0, 3, 5, 20);
			}
		}
  }
	
	/**
	 * Adds the selected item's stats to statDeltas once per selection, first subtracting the worn
	 * item in the same slot for categories 0 and 1. It reads selectedItem, not its argument. E.g.
	 * worn attack 10 and selected 14 make statDeltas[1] 4. Index 6 records that the item was
	 * added; a null selection zeroes everything.
	 */
	private void previewItemStats(Item item)
	  {
	    if (selectedItem != null) {
	      if (statDeltas[6] == 0) {
	        if (selectedItem.category == 0) {
	          if (Item.equipped[Item.weaponSlot] != null) {
	            statDeltas[1] -= Item.equipped[Item.weaponSlot].stats[0];
	            statDeltas[2] -= Item.equipped[Item.weaponSlot].magicAttack;
	          }
	        } else if (selectedItem.category == 1) {
	          if (Item.equipped[(Item.weaponSlot ^ 0x1)] != null) {
	            statDeltas[4] -= Item.equipped[(Item.weaponSlot ^ 0x1)].armor;
	            statDeltas[5] -= Item.equipped[(Item.weaponSlot ^ 0x1)].dodgeBonus;
	          }
	        }
	        statDeltas[1] += selectedItem.stats[0];
	        statDeltas[2] += selectedItem.magicAttack;
	        statDeltas[4] += selectedItem.armor;
	        statDeltas[5] += selectedItem.dodgeBonus;
      
	        statDeltas[6] = 1;
	      }
	    } else if (statDeltas[6] != 0) {
	      statDeltas[6] = 0;
      
	      statDeltas[0] = 0;
	      statDeltas[3] = 0;
	      statDeltas[1] = 0;
	      statDeltas[2] = 0;
	      statDeltas[4] = 0;
	      statDeltas[5] = 0;
	    }
	  }
  
	/**
	 * Shows the selected item's description, or hintText when nothing is selected, in a box along
	 * the panel bottom. Text at least 133 pixels wide (boxWidth - 9) scrolls inside the clip;
	 * shorter text is centred.
	 */
	private void paintDescription(Graphics graphics)
	{
	if (selectedItem != null) {
			descText = selectedItem.describe();
      
			hintText = null;
		} else {
			descText = hintText;
		}
    
		ImageManager.queueImage(144, originX + 3, originY + panelHeight - 4, 36);
		ImageManager.queueImage(145, originX + panelWidth - 3, originY + panelHeight - 4, 40);

		int boxX = 17;
		int boxY = originY + panelHeight - 10;
		int boxWidth = 142;
		int boxHeight = 25;
    
		this.descFrame.drawWithDefault(graphics, originX + boxX, boxY, boxWidth, boxHeight);
    
		if (descText != null) {
			int textWidth = GameCanvas.font.stringWidth(descText);
      
			// A new text starts scrolling after a 15-frame pause.
			if (!descText.equals(this.lastDescText)) {
				this.textScroll = 0;
        
				this.scrollForward = false;
        
				this.lastDescText = descText;
        
				if (textWidth >= boxWidth - 9) {
					this.scrollDelay = 15;
				} else {
					this.scrollDelay = -1;
				}
			}
      
			// Text wider than the box scrolls back and forth with a pause at each end
			if (this.scrollDelay >= 0) {
				// At 0 the text moves one pixel per frame. E.g. a 200-pixel text moves left until
				// textScroll is below 130 - 200 = -70, pauses, then moves right until it passes 0.
				if (this.scrollDelay == 0) {
					this.textScroll = (short)(this.textScroll + (this.scrollForward ? 1 : -1));
          
					this.scrollDelay = 0;
				} else {
					this.scrollDelay -= 1;
				}
        
				if (this.textScroll < 130 - textWidth) {
					if (!this.scrollForward) {
						this.scrollForward = true;
            
						this.scrollDelay = 15;
					}
				} else if ((this.textScroll > 0) && (this.scrollForward)) {
					this.scrollForward = false;
          
					this.scrollDelay = 15;
				}
        
				ImageManager.queueTextClipped(descText,
						originX + boxX + 4 + this.textScroll, boxY + 4,
						originX + boxX + 4, boxY + 4, boxWidth - 9, boxHeight,
						20, 16777215, 2000);
			} else {
				ImageManager.queueTextClipped(descText,
						originX + (panelWidth >> 1) + this.textScroll, boxY + 4,
						originX + boxX + 4, boxY + 4, boxWidth - 9, boxHeight,
						17, 16777215, 2000);
			}
		}
	}
  
  /**
   * In mode 0 it draws the five entries. In mode 1 it draws the entered one: three slot boxes with
   * their summaries for save and load, the key help text, the volume bar, or only the confirm tip
   * for quit.
   */
  private void paintSystemMenu(Graphics graphics) {
    paintBackground(graphics);
    
    if (noteSelectMode == 0) {
      paintOptionList(graphics, originY);
    } else {
      this.listFrame.drawWithDefault(graphics, originX + 13, originY + 6, 151, panelHeight - 12);
      
      if ((this.subState != 0) && (this.subState != 1)) {
        if (this.subState == 2) {
          GameUtil.drawWrappedText("按键控制/n移动：/n方向键上、下、左、右或数字键2、8、4、6/n对话、选定或攻击：/n确定键或数字键5/n游戏菜单：/n左软键/n系统菜单：/n右软键", originX + 13 + 5, originY + 6 + 5, 151, panelHeight - 12, 20, 16777215);
        } else if (this.subState == 3) {
          paintVolumeBar(originX + 25, originY + 70);
        } else if (this.subState == 4) {
          painted = true;
        }
      } else {
        GameUtil.drawGradientBox(originX + 60, originY + 12, 56, 17, new int[] { 13395507, 13395507 }, 9977904);
        
        // The heading shows row subState (0 or 1) of image 172.
        ImageManager.queueShape(172, originX + 65, originY + 15, 0, 11 * this.subState, 47, 11, 20);
        
        for (int i = 0; i < slotXs[0].length; i++) {
          if (selIndex == i) {
            this.selectFrame.drawWithDefault(graphics, slotXs[0][i] - 2, slotYs[0][i] - 1, 138, 50);
          } else {
            this.itemFrame.drawWithDefault(graphics, slotXs[0][i], slotYs[0][i], 134, 48);
          }
          
          GameUtil.drawText(BattleScene.slotSummaries[i], originX + (panelWidth >> 1), slotYs[0][i] + 3, 140, 17, 16777215);
        }
      }
      
      paintMenuItems(graphics);
      
      GameCanvas.drawTip(graphics);
    }
    ImageManager.queueImage(144, originX + 3, originY + panelHeight - 4, 36);
    ImageManager.queueImage(145, originX + panelWidth - 3, originY + panelHeight - 4, 40);
  }
  
  /**
   * Draws volume 0 to 100 as a bar up to 110 pixels wide and a three-digit number, e.g. 45 fills
   * 49 pixels and prints "045". boxFrame is loaded here if createSprites has not run.
   */
  public static void paintVolumeBar(int x, int y) {
    if (boxFrame == null) {
      boxFrame = new NinePatch();
      boxFrame.load(132, new short[] { 134, 136 }, new byte[] { 1, 1 }, new int[] { 16764057, 9977904, 13395507 });
    }
    
    boxFrame.drawWithBackground(null, x, y, 124, 26, 2);
    
    if (GameCanvas.musicVolume > 0) {
      ImageManager.queueTyped((byte)1, x + 7, y + 7, GameCanvas.musicVolume * 110 / 100, 12, true, 20, 6697728, 2000);
    }
    
    String zeros = GameCanvas.musicVolume == 100 ? "" : GameCanvas.musicVolume >= 10 ? "0" : "00";
    
    GameUtil.drawNumber(0, new StringBuffer().append(zeros).append(GameCanvas.musicVolume).toString(), x + 55, y + 9, ImageManager.numberGlyphWidth, ImageManager.numberGlyphHeight, 2000);
  }
  
  /**
   * Draws the portrait, stat rows, equipment and skill slots and three bag rows. It also sets
   * selectedItem and hintText from what the cursor is on.
   */
  private void paintStatus(Graphics graphics) {
    paintBackground(graphics);
    
    boxFrame.drawWithDefault(graphics, originX + 15, originY + 6, 146, 113);
    
    listFrame.drawWithDefault(graphics, originX + 15, originY + 121, 146, 68);
    
    bodyFigure.setAction(0);
    effectFigure.setAction(0);
    
    bodyFigure.update();
    effectFigure.update();
    
    bodyFigure.draw(originX + 55, originY + 55, 2000);
    effectFigure.draw(originX + 55, originY + 55, 2000);
    
    paintProgressBar(originX + 146, originY + 129, 40, selIndex / (columns), Item.capacity / (columns));
    
    for (int i = 0; i < buttonXs.length; i++) {
      ImageManager.queueTyped((byte)1, buttonXs[i], buttonYs[i], 60, 7, true, 20, 10053171, 2000);
      
      ImageManager.queueShape(168, buttonXs[i] + 3, buttonYs[i] - 7, 0, 13 * i, 25, 13, 20);
    }
    
    for (int i = 0; i < slotXs[0].length; i++)
    {
      // Slots 0 and 1 show equipped items; a waiting slot stays highlighted while the cursor is in
      // the bag.
      if (i < 2) {
        if ((subState == 0 && selIndex == i) || (pendingSlot == i))
        {
          selectedItem = Item.equipped[i];
          
          selectSprite.setAction(1);
          selectSprite.update();
          selectSprite.draw(slotXs[0][i] + 11, slotYs[0][i] + 12, 2000);
        } else {
          ImageManager.queueImage(167, slotXs[0][i], slotYs[0][i], 20);
        }
        
        if (Item.equipped[i] != null) {
          Item.equipped[i].draw(slotXs[0][i] + 11, slotYs[0][i] + 19, 2000);
        }
      } else if (i != 4) {
        if (subState == 0 && selIndex == i) {
          selectSprite.setAction(0);
          selectSprite.update();
          selectSprite.draw(slotXs[0][i] + 13, slotYs[0][i] + 14, 2000);
          
          selectedItem = null;
          
          // The skill hint is entry 7 of that skill's data, loaded only while no hint is set, so
          // once per cursor move.
          if ((hintText == null) && (this.player.skillSlots[(i - 2)] != 0)) {
            hintText = SkillEffect.loadSkillData(this.player.skillSlots[(i - 2)])[7];
          }
        } else {
          ImageManager.queueImage(127, slotXs[0][i], slotYs[0][i], 20);
        }
        
        if (this.player.skillSlots[(i - 2)] != 0) {
          SkillEffect.skillSprite.setAction(this.player.skillIcons[(i - 2)]);
          SkillEffect.skillSprite.draw(slotXs[0][i] + 13, slotYs[0][i] + 24, 2000);
        }
      } else {
        if (this.subState == 0 && selIndex == i) {
          buyEquipSprite.setAction(1);
          
          if (hintText == null) {
            hintText = "购买神兵利器";
          }
          
          selectedItem = null;
        } else {
          buyEquipSprite.setAction(0);
        }
        buyEquipSprite.update();
        
        buyEquipSprite.draw(slotXs[0][i] + 12, slotYs[0][i] + 30, 2000);
      }
    }
    
    // During a scroll frame, a strip is drawn below the visible rows, using the closed image while
    // a slot is waiting.
    if (slideY != 0) {
      int slideStart = 18;
      
      if (pendingSlot == -1) {
        for (int cell = slideStart; cell < slideStart + columns; cell++)
          ImageManager.queueShape(156, 25 + cell % (columns) * 19 + originX, 116 + cell / (columns) * 19 + originY, 0, 0, 40, 10, 20);
      } else {
        for (int cell = slideStart; cell < slideStart + columns; cell++) {
          ImageManager.queueShape(155, 25 + cell % (columns) * 19 + originX, 116 + cell / (columns) * 19 + originY, 0, 0, 20, 10, 20);
        }
      }
    }
    
    int first = (columns) * scrollRow;
    int end = (columns) * rows + (columns) * scrollRow;
    
    byte disabled;
    // Grid cells are drawn disabled past the bag capacity or, while choosing gear for a slot, for items of another category
    for (int i = first; i < end; i++) {
      disabled = 0;
      
      if (i >= Item.capacity) {
        disabled = 1;
      } else if (pendingSlot != -1) {
        if (Item.bag[i] != null) {
          if (Item.bag[i].category != equipCategory) {
            disabled = 1;
          }
          
        }
        else {
          disabled = 1;
        }
        
      }
      
      if (disabled != 0) {
        ImageManager.queueImage(155, slotXs[1][(i - first)], slotYs[1][(i - first)] + ((i - first) / (columns) == 0 ? 0 : -Math.abs(slideY)), 20);
      } else {
        ImageManager.queueImage(156, slotXs[1][(i - first)], slotYs[1][(i - first)] + ((i - first) / (columns) == 0 ? 0 : -Math.abs(slideY)), 20);
      }
    }
    
    end = Math.min(Item.capacity, (columns) * rows + (columns) * scrollRow);
    
    for (int i = (columns) * scrollRow; i < end; i++) {
      byte topRow = scrollRow;
      
      // With no slot waiting, the bag cursor blinks on animTick % 3 and previews the item under
      // it.
      if ((subState == 2) && (pendingSlot == -1)) {
        if (selIndex == i) {
          selectedItem = Item.bag[i];
          
          if (animTick % 3 == 0) {
            ImageManager.queueImage(157, slotXs[1][(i - (columns) * topRow)] - 1 + shakeX, slotYs[1][(i - (columns) * topRow)] - 1 + shakeY, 20);
          }
          
          previewItemStats(selectedItem);
        }
      }
      
      // While a slot waits, the cursor blinks on animTick % 2, two pixels wider, and previews only
      // items of the waiting category.
      if ((pendingSlot != -1) &&
        (selIndex == i)) {
        if (pendingSlot != -1) {
          selectedItem = Item.bag[i];
          
          if (selectedItem != null) {
            if (selectedItem.category == equipCategory) {
              previewItemStats(selectedItem);
            }
          }
        }
        if (animTick % 2 == 0) {
          ImageManager.queueImage(157, slotXs[1][(i - (columns) * topRow)] - 2 + shakeX, slotYs[1][(i - (columns) * topRow)] - 2 + shakeY, 20);
        }
        
      }
      
      if (Item.bag[i] != null) {
        int 
        raise = 0;
        if (selectedItem == Item.bag[i]) {
          if (selectedItem.category == 5) {
            if (i == 0) {
              Item.bag[i].setAction(Item.bag[i].spriteIndex + 1);
            }
          }
          raise = -1;
        } else if (i == 0) {
          Item.bag[i].setAction(Item.bag[i].spriteIndex);
        }
        
        int itemX = slotXs[1][(i - (columns) * topRow)] + 10;
        int itemY = slotYs[1][(i - (columns) * topRow)] + 18 + slideY + raise;
        
        Item.bag[i].draw(itemX, itemY, 2000);
        
        if (Item.bag[i].count > 1) {
          GameUtil.drawNumber(0, new StringBuffer().append("").append(Item.bag[i].count).toString(), itemX + 10, itemY - 5, 2000);
        }
      }
    }
    
    if (shakeX != 0) {
      shakeX = 0;
    }
    
    if (shakeY != 0) {
      shakeY = 0;
    }
    
    if (slideY != 0) {
      slideY = 0;
    }
    
    // stat walks the six rows; the statDeltas index is picked to match previewItemStats, so mp
    // reads 3 and attack reads 1.
    byte stat = 0;
    GameUtil.drawNumber(statDeltas[stat] < 0 ? 2 : statDeltas[stat] == 0 ? 0 : 1,
      new StringBuffer().append("").append(player.hp + statDeltas[stat]).toString(),
      buttonXs[stat] + 58, buttonYs[stat] - 1, 2000);
    stat = 1;
    
    GameUtil.drawNumber(statDeltas[3] < 0 ? 2 : statDeltas[3] == 0 ? 0 : 1,
      new StringBuffer().append("").append(player.mp + statDeltas[3]).toString(),
      buttonXs[stat] + 58, buttonYs[stat] - 1, 2000);
    stat = (byte)(stat + 1);
    
    GameUtil.drawNumber(statDeltas[1] < 0 ? 2 : statDeltas[1] == 0 ? 0 : 1,
      new StringBuffer().append("").append(player.attack + statDeltas[1]).toString(),
      buttonXs[stat] + 58, buttonYs[stat] - 1, 2000);
    stat = (byte)(stat + 1);
    
    GameUtil.drawNumber(statDeltas[2] < 0 ? 2 : statDeltas[2] == 0 ? 0 : 1,
      new StringBuffer().append("").append(player.bonusDamage + statDeltas[2]).toString(),
      buttonXs[stat] + 58, buttonYs[stat] - 1, 2000);
    stat = (byte)(stat + 1);
    
    GameUtil.drawNumber(statDeltas[stat] < 0 ? 2 : statDeltas[stat] == 0 ? 0 : 1,
      new StringBuffer().append("").append(player.bonusArmor + statDeltas[stat]).toString(),
      buttonXs[stat] + 58, buttonYs[stat] - 1, 2000);
    stat = (byte)(stat + 1);
    
    GameUtil.drawNumber(statDeltas[stat] < 0 ? 2 : statDeltas[stat] == 0 ? 0 : 1,
      new StringBuffer().append("").append(player.dodge + statDeltas[stat]).toString(),
      buttonXs[stat] + 58, buttonYs[stat] - 1, 2000);
    
    paintDescription(graphics);
    
    paintMenuItems(graphics);
    
    paintDetail(graphics);
    
    paintTips(graphics);
    
    // The shortcut chooser draws four numbered rows 15 pixels apart with the highlight on
    // menuIndex.
    if (popupOpen)
    {
      menuFrame.drawWithDefault(graphics, menuBounds[0] - menuBounds[2] / 2, menuBounds[1], menuBounds[2], menuBounds[3]);
      
      ImageManager.queueTyped((byte)1, menuBounds[0] - 5, menuBounds[1] + 5 + 15 * menuIndex, 10, 12, true, 20, 13545078, 2000);
      
      for (int i = 0; i < 4; i++) {
        ImageManager.queueShape(171, menuBounds[0] - 4, menuBounds[1] + 6 + 15 * i, i * 8, 0, 8, 10, 20);
      }
    }
  }

  /**
   * Buttons 1 to 3 show level, experience and experience to the next level; 4 the free points; 5
   * to 8 stamina, spirit, force and celerity with pending additions. 9 to 12 are arrow pads, and
   * the selected row's pads carry arrows hidden while their key is held.
   */
  private void paintLevelUp(Graphics graphics) {
    paintBackground(graphics);
    
    boxFrame.drawWithDefault(graphics, originX + 10, originY + 6, 157, 84);
    
    this.panelFrame.drawWithBackground(graphics, originX + 10, originY + 92, 157, 100, 1);
    
    this.bodyFigure.setAction(0);
    this.effectFigure.setAction(0);
    
    this.bodyFigure.update();
    this.effectFigure.update();
    
    this.bodyFigure.draw(this.buttonXs[0], this.buttonYs[0], 2000);
    this.effectFigure.draw(this.buttonXs[0], this.buttonYs[0], 2000);
    
    if (this.subState == 0) {
      ImageManager.queueImage(147, originX + 136, originY + 103, 20);
      
      this.hintText = "点击确定提升等级";
    } else {
      this.hintText = "";
    }
    
    for (int i = 1; i < this.buttonXs.length; i++) {
      if (i < 4) {
        ImageManager.queueTyped((byte)1, this.buttonXs[i], this.buttonYs[i], 80, 10, true, 20, 10053171, 2000);
        
        ImageManager.queueImageRegion(169, this.buttonXs[i] + 5, this.buttonYs[i] - 6, 0, (i - 1) * 13, 37, 13, 20, 0, 2000);
      } else if ((i > 4) && (i < 9)) {
        ImageManager.queueTyped((byte)1, this.buttonXs[i], this.buttonYs[i], 83, 10, true, 20, 9977904, 2000);
        
        ImageManager.queueImageRegion(168, this.buttonXs[i] + 14, this.buttonYs[i] - 4, 0, (i + 1) * 13, 25, 13, 20, 0, 2000);
      } else if (i == 4) {
        ImageManager.queueTyped((byte)1, this.buttonXs[i], this.buttonYs[i], 138, 10, true, 20, 9977904, 2000);
        
        ImageManager.queueImageRegion(168, this.buttonXs[i] + 14, this.buttonYs[i] - 4, 0, 156, 25, 13, 20, 0, 2000);
      } else {
        ImageManager.queueImage(119, this.buttonXs[i], this.buttonYs[i], 20);
        
        // The hint names what the selected stat raises, and only shows once focus is inside the
        // page and editing.
        if ((!this.mainFocus) && (this.subState != 0) && (i - 9 == selIndex)) {
          switch (selIndex) {
          case 0: 
            this.hintText = "增加生命，点击确定修改属性";
            
            break;
          case 1: 
            this.hintText = "增加魔法，点击确定修改属性";
            
            break;
          case 2: 
            this.hintText = "增加攻击力，点击确定修改属性";
            
            break;
          case 3: 
            this.hintText = "增加命中和闪避，点击确定修改属性";
            
            break;
          default:
            break;
          }
          
          if (!this.arrowHeld[0]) {
            ImageManager.queueImage(124, this.buttonXs[i] + 4, this.buttonYs[i] + 2, 20);
          }
          
          if (!this.arrowHeld[1]) {
            ImageManager.queueImage(125, this.buttonXs[i] + 23, this.buttonYs[i] + 2, 20);
          }
        }
      }
    }
    
    GameUtil.drawNumber(0, new StringBuffer().append("").append(player.level).toString(), buttonXs[1] + 75, buttonYs[1] - 3, 2000);
		
		GameUtil.drawNumber(0, new StringBuffer().append("").append(player.experience).toString(), buttonXs[2] + 75, buttonYs[2] - 3, 2000);
		
		GameUtil.drawNumber(0, new StringBuffer().append("").append(player.getExpToNextLevel()).toString(), buttonXs[3] + 75, buttonYs[3] - 3, 2000);
    
		GameUtil.drawNumber(0, new StringBuffer()
        .append("").append(player.statPoints + pendingDelta).toString(), buttonXs[4] + 130, buttonYs[4], 2000);
    
		GameUtil.drawNumber(statDeltas[0] == 0 ? 0 : 1, new StringBuffer()
        .append("").append(player.stamina + statDeltas[0]).toString(), buttonXs[5] + 70, buttonYs[5], 2000);
    
		GameUtil.drawNumber(statDeltas[1] == 0 ? 0 : 1, new StringBuffer()
        .append("").append(player.spirit + statDeltas[1]).toString(), buttonXs[6] + 70, buttonYs[6], 2000);
    
		GameUtil.drawNumber(statDeltas[2] == 0 ? 0 : 1, new StringBuffer()
        .append("").append(player.force + statDeltas[2]).toString(), buttonXs[7] + 70, buttonYs[7], 2000);
    
		GameUtil.drawNumber(statDeltas[3] == 0 ? 0 : 1, new StringBuffer()
        .append("").append(player.celerity + statDeltas[3]).toString(), buttonXs[8] + 70, buttonYs[8], 2000);
    
    paintDescription(graphics);
    
    GameCanvas.drawTip(graphics);
  }
  
  /**
   * Draws the popup with one 20-pixel row per key and a highlight on menuIndex; menuFrame is
   * created here if it was never loaded.
   */
  public static void paintMenuItems(Graphics graphics) {
    if (menuOpen) {
      if (menuFrame == null) {
        menuFrame = new NinePatch();
        
        menuFrame.load(152, new short[] { 153, 154 }, null, new int[] { 10053171 });
      }
      
      menuFrame.drawWithDefault(graphics, menuBounds[0] - menuBounds[2] / 2, menuBounds[1], menuBounds[2], menuBounds[3]);
      
      ImageManager.queueTyped((byte)1, menuBounds[0] - 23, menuBounds[1] + 4 + 20 * menuIndex, 46, 20, true, 20, 16770974, 2000);
      
      for (int i = 0; i < menuKeys.length; i++) {
        ImageManager.queueShape(170, menuBounds[0] - 19, menuBounds[1] + 6 + 20 * i, 0, menuKeys[i] * 13, 37, 13, 20);
      }
    }
  }
  
  public void paintBackground(Graphics graphics)
  {
    paintFrame(graphics, originY, panelHeight);
	}

	/**
	 * Draws the panel and, with the tab bar on, five tabs 35 pixels apart: inactive tabs first,
	 * the panel over them, then the active tab on top. With focus on the bar, image 121 labels the
	 * active tab and two side arrows shift by one pixel as blinkTick advances every third battle
	 * frame.
	 */
	public void paintFrame(Graphics graphics, int top, int height)
	{
		int tabLeft = 13;
		int tabStep = 35;
		int labelImage = 120;
		int arrowX;
		if (menuActive) {
			if (mainFocus) {
				if (BattleScene.frameCount % 3 == 0) {
					blinkTick = (byte)(blinkTick + 1);
				}
				labelImage = 121;
				arrowX = originX + (this.blinkTick % 2 == 0 ? 1 : -1);				
				ImageManager.queueImage(126, arrowX, top - 2, 36);
				ImageManager.queueImageAligned(126, originX + panelWidth + (this.blinkTick % 2 == 0 ? -1 : 1) - 1, top - 2, 40, 2, 2000);
			}
			for (int n = 0; n < this.mainIndex; n++) {
				ImageManager.queueImage(163, originX + tabLeft + tabStep * n, top, 36);
				ImageManager.queueShape(120, originX + tabLeft + 8 + tabStep * n, top, 0, 11 * n, 23, 11, 36);
			}
      
			for (int n = this.mainCount - 1; n > this.mainIndex; n--) {
				ImageManager.queueImage(163, originX + tabLeft + tabStep * n, top, 36);
				ImageManager.queueShape(120, originX + tabLeft + 8 + tabStep * n, top, 0, 11 * n, 23, 11, 36);
			}
		}
    
		panelFrame.drawWithDefault(graphics, originX, top, panelWidth, height);
    
		if (menuActive) {
			ImageManager.queueImage(162, originX + tabLeft + tabStep * this.mainIndex, top + 3, 36);
			ImageManager.queueShape(labelImage, originX + tabLeft + 8 + tabStep * this.mainIndex, top, 0, 11 * this.mainIndex, 23, 11, 36);
		}
	}

	/**
	 * Sorts the bag and lays out five slots, a 6 by 3 bag grid with 19-pixel cells and six stat
	 * rows 15 pixels apart. It loads the slot and shop icon sprites and copies the player's figure
	 * for the portrait.
	 */
	public void enterStatus() {
		sceneState = 1;
		selIndex = 0;
		subState = 2;
		scrollRow = 0;
		
		Item.sortBag();
		
		rows = 3;
		statDeltas = new short[7];
		
		slotXs = new short[2][];
		slotYs = new short[2][];
		slotXs[0] = new short[] { 29, 61, 26, 59, 45 };
		slotYs[0] = new short[] { 56, 56, 84, 84, 20 };
		
		for (int i = 0; i < slotXs[0].length; i++) {
			slotXs[0][i] += originX;
			slotYs[0][i] += originY;
		}
		
		slotXs[1] = new short[rows * 6];
		slotYs[1] = new short[rows * 6];
		
		for (int i = 0; i < slotXs[1].length; i++) {
			slotXs[1][i] = (short) (25 + i % columns * 19 + originX);
			slotYs[1][i] = (short) (126 + i / columns * 19 + originY);
		}
		
		buttonXs = new short[6];
		buttonYs = new short[6];
		
		for (int i = 0; i < buttonXs.length; i++) {
			buttonXs[i] = (short) (originX + 95);
			buttonYs[i] = (short) (originY + 24 + i * 15);
		}
		
		selectSprite = ImageManager.getSprite("/ui/jwxk.sprite", "/ui/jwxk.png");
		buyEquipSprite = ImageManager.getSprite("/ui/jfbx.sprite", "/ui/jfbx.png");
		
		bodyFigure = ImageManager.copySprite(player.bodySprite);
		effectFigure = ImageManager.copySprite(player.effectSprite);
	}

	/**
	 * Uses the four-entry statDeltas and a fixed layout shifted up 8 pixels from the origin.
	 */
	public void enterLevelUp() {
		selectedItem = null;
		sceneState = 2;
		pendingDelta = 0;
		selIndex = 0;
		subState = 1;
		statDeltas = new short[4];
		arrowHeld = new boolean[2];
		
		buttonXs = new short[] { 45, 75, 75, 75, 19, 19, 19, 19, 19, 117, 117, 117, 117 };
		buttonYs = new short[] { 72, 31, 53, 74, 112, 132, 148, 163, 178, 131, 146, 161, 176 };
		
		for (int i = 0; i < buttonXs.length; i++) {
			buttonXs[i] += originX;
			buttonYs[i] += originY - 8;
		}
		
		bodyFigure = ImageManager.copySprite(player.bodySprite);
		effectFigure = ImageManager.copySprite(player.effectSprite);
	}

	/**
	 * returnState is copied after sceneState is set, so it is 5 and back from a note returns to
	 * the list.
	 */
	public void enterNotes(boolean active) {
		sceneState = 5;
		menuActive = active;
		menuIndex = 0;
		listIndex = 0;
		noteState = -1;
		returnState = sceneState;
	}

	/**
	 * Rebuilds the mission list from BattleScene.missions, skipping missions with an empty title.
	 */
	public void enterMissions() {
		sceneState = 3;
		currentMission = null;
		listIndex = 0;
		noteText = "";
		
		noteTitles.removeAllElements();
		missionList.removeAllElements();
		
		int size = BattleScene.missions.size();
		
		for (int i = 0; i < size; i++) {
			Mission mission = (Mission) BattleScene.missions.elementAt(i);
			
			if (!mission.title.equals("")) {
				noteTitles.addElement(mission.title);
				missionList.addElement(mission);
			}
		}
	}

	/**
	 * Lists mission titles and scrolls once the selected row's bottom passes 59 pixels. E.g. with
	 * a 12-pixel font, row 4 ends at 80, so the list moves up 62 - 80 = -18.
	 */
	private void paintMissions(Graphics graphics) {
		paintBackground(graphics);
		
		listFrame.drawWithDefault(graphics, originX + 10, originY + 10, 156, 72);
		panelFrame.drawWithBackground(graphics, originX + 10, originY + 90, 156, 95, 1);
		
		int size = noteTitles.size();
		short offset = 0;
		short bottom = (short) ((listIndex + 1) * (GameCanvas.fontHeight + 4));
		
		if (bottom > 59) {
			offset = (short) (62 - bottom);
		}
		
		for (int i = 0; i < size; i++) {
			int x = originX + 22;
			int y = originY + 15 + i * (GameCanvas.fontHeight + 4) + offset;
			
			if (listIndex == i) {
				ImageManager.queueTyped((byte) 1, x, y, 120, 20, true, 20, 10053171, 2000);
			}
			
			String title = (String) noteTitles.elementAt(i);
			
			ImageManager.queueTextClipped(title, x + 4, y + 3, originX + 10, originY + 16, 156, 59, 0, 10842687, 2000);
			ImageManager.queueTextClipped(title, x + 4, y + 3, originX + 10, originY + 16, 156, 59, 0, 16777215, 2000);
		}
		
		paintProgressBar(originX + 146, originY + 18, 40, listIndex, size);
		
		int x = originX + 21;
		int y = originY + 95;
		int lineHeight = GameCanvas.fontHeight + 3;
		
		ImageManager.queueText("任务说明", x, y, 20, 16777215, 2000);
		
		GameUtil.drawWrappedText(noteText, x, y + lineHeight, panelWidth - 40, 85 - lineHeight, 20, 16777215);
		
		ImageManager.queueImage(144, originX + 3, originY + panelHeight - 4, 36);
		ImageManager.queueImage(145, originX + panelWidth - 3, originY + panelHeight - 4, 40);
	}

	/**
	 * Draws a vertical bar of the given height with a thumb for pos out of total; nothing is drawn
	 * when total is 0 or less. E.g. height 40, total 5, pos 2 gives top 16 and size 39 / 5 = 7. At
	 * the last position the thumb stretches to the bottom, 39 - 32 = 7.
	 */
	private void paintProgressBar(int x, int y, int height, int pos, int total) {
		if (total <= 0) {
			return;
		}
		
		if (pos < 0) {
			pos = 0;
		}
		
		ImageManager.queueImage(122, x, y, 20);
		ImageManager.queueImageAligned(122, x, y + height + 7, 20, 1, 2000);
		
		ImageManager.queueTyped((byte) 1, x, y + 6, 9, height + 1, true, 20, 9977904, 2000);
		ImageManager.queueTyped((byte) 1, x, y + 6, 9, height + 1, false, 20, 3939840, 2000);
		
		int thumbTop = height * pos / total;
		int thumbSize = (height - 1) / total;
		
		if (pos + 1 == total) {
			thumbSize = height - 1 - thumbTop;
		}
		
		ImageManager.queueTyped((byte) 1, x + 1, y + 7 + thumbTop, 7, thumbSize, true, 20, 16764057, 2000);
		ImageManager.queueTyped((byte) 1, x + 1, y + 7 + thumbTop, 7, thumbSize, false, 20, 13282681, 2000);
		ImageManager.queueTyped((byte) 1, x + 1, y + 7 + thumbTop, 1, 1, true, 20, 11176015, 2000);
		ImageManager.queueTyped((byte) 1, x + 8, y + 7 + thumbTop, 1, 1, true, 20, 11176015, 2000);
		ImageManager.queueTyped((byte) 1, x + 1, y + 7 + thumbTop + thumbSize, 1, 1, true, 20, 11176015, 2000);
		ImageManager.queueTyped((byte) 1, x + 8, y + 7 + thumbTop + thumbSize, 1, 1, true, 20, 11176015, 2000);
	}

	/**
	 * The frame grows around the centre when the list needs more height. In the list view it draws
	 * the titles. In a note it draws the options, the text for menuIndex and the two soft key
	 * labels. While a cue or notification is up it draws nothing and asks for another repaint.
	 */
	private void paintNoteList(Graphics graphics) {
		if (!cueVisible && !GameCanvas.notifyActive) {
			int needed = (GameCanvas.fontHeight + 6) * noteTitles.size() + 20;
			int top = originY;
			int height = panelHeight;
			
			// The frame grows around the centre when the list does not fit
			if (needed > panelHeight) {
				top = originY - (needed - panelHeight) / 2;
				height = needed;
			}
			
			paintFrame(graphics, top, height);
			
			if (noteState == -1) {
				paintOptionList(graphics, top);
				
				ImageManager.queueImage(144, originX + 3, originY + panelHeight - 4, 36);
				ImageManager.queueImage(145, originX + panelWidth - 3, originY + panelHeight - 4, 40);
			} else {
				painted = true;
				
				int y = 15;
				int rest = 165;
				
				if (noteOptions != null) {
					for (int i = 0; i < noteOptions.length; i++) {
						int shift = 0;
						
						if (menuIndex == i) {
							shift = -1;
							
							selectFrame.drawWithDefault(graphics, originX + 15 - 2, originY + y - 1, 150, GameCanvas.fontHeight + 4);
						} else {
							itemFrame.drawWithDefault(graphics, originX + 15, originY + y, 146, GameCanvas.fontHeight + 4);
						}
						
						ImageManager.queueText(noteOptions[i], originX + panelWidth / 2, originY + y + 2 + shift, 17, 16777215, 2000);
						
						y += GameCanvas.fontHeight + 10;
						rest -= GameCanvas.fontHeight + 10;
					}
				}
				
				itemFrame.drawWithDefault(graphics, originX + 15, originY + y, 146, rest);
				
				// menuIndex also picks the text when the note has no options, in which case it is
				// 0.
				GameUtil.drawWrappedText(noteInfos[menuIndex], originX + 21, originY + y + 6, panelWidth - 40, rest - 12, 20, 16777215);
				
				ImageManager.queueText("点播", originX + 5, originY + panelHeight - 5 + 1, 36, 0, 2000);
				ImageManager.queueText("点播", originX + 5, originY + panelHeight - 5, 36, 16711680, 2000);
				ImageManager.queueText("返回", originX + panelWidth - 5 + 1, originY + panelHeight - 5 + 1, 40, 0, 2000);
				ImageManager.queueText("返回", originX + panelWidth - 5, originY + panelHeight - 5, 40, 16777215, 2000);
			}
			
			return;
		}
		
		repaintNeeded = true;
	}

	/**
	 * Rows are 6 pixels taller than the font; the selected row uses listFrameSelected in the
	 * system menu and boxFrame elsewhere.
	 */
	private void paintOptionList(Graphics graphics, int top) {
		int size = noteTitles.size();
		
		for (int i = 0; i < size; i++) {
			int x = originX + 11;
			int y = 14 + i * (GameCanvas.fontHeight + 6) + top;
			
			if (listIndex == i) {
				if (sceneState == 4) {
					listFrameSelected.drawWithDefault(graphics, x - 2, y, 159, GameCanvas.fontHeight + 5);
				} else {
					boxFrame.drawWithBackground(graphics, x - 2, y, 159, GameCanvas.fontHeight + 5, 1);
				}
			} else {
				panelFrame.drawWithBackground(graphics, x, y, 154, GameCanvas.fontHeight + 4, 1);
			}
			
			ImageManager.queueText((String) noteTitles.elementAt(i), GameCanvas.screenWidth / 2, y + 2, 17, 16777062, 2000);
		}
	}

	/**
	 * Loads the SMS script once and starts the named function in it.
	 */
	public static void sendSmsTask(String function) {
		if (smsConnectionTask == null) {
			smsConnectionTask = ImageManager.loadScript("/gamess/sms.s");
		}
		
		smsConnectionTask.start(function);
	}

	/**
	 * Builds three save slot positions 51 pixels apart and the five entry titles, and loads the
	 * tab and label images ahead of drawing.
	 */
	public void enterSystemMenu(boolean active) {
		sceneState = 4;
		selIndex = 0;
		subState = 0;
		menuActive = active;
		
		slotXs = new short[1][];
		slotYs = new short[1][];
		slotXs[0] = new short[3];
		slotYs[0] = new short[3];
		
		for (int i = 0; i < slotXs[0].length; i++) {
			slotXs[0][i] = (short) (originX + 22);
			slotYs[0][i] = (short) (35 + i * 51 + originY);
		}
		
		noteTitles.removeAllElements();
		
		String[] items = { "储存档案", "读取档案", "游戏帮助", "调整音量", "退出游戏" };
		
		for (int i = 0; i < items.length; i++) {
			noteTitles.addElement(items[i]);
		}
		
		listIndex = 0;
		noteSelectMode = 0;
		
		listFrameSelected = new NinePatch(158, new short[] { 159, 160 }, null, new int[] { 9977904 });
		
		ImageManager.getImageById(162);
		ImageManager.getImageById(163);
		ImageManager.getImageById(169);
	}

	/**
	 * Builds a shop from item tables: ids come from column 0 and levels from column 2, and ids
	 * with level in minLevel to maxLevel inclusive are kept. Type 0 reads weapons, 1 recovery, 2
	 * physic, and 5 weapons then recovery; other types give an empty stock. Each table is loaded
	 * once and cached in Item.
	 */
	public void openShop(int type, int minLevel, int maxLevel) {
		selIndex = 0;
		shopCursor = 0;
		this.subState = 2;
		menuActive = false;
		scrollRow = 0;
		rows = 2;
		buyCount = 1;
		
		Vector ids = new Vector();
		int weaponCount = 0;
		
		switch (type) {
		case 0:
			{
				if (Item.weaponDb == null) {
					Item.weaponDb = ImageManager.getModel("/gamedb/weapon.db");
				}
				
				String[] idColumn = Item.weaponDb.readColumn(0);
				String[] levelColumn = Item.weaponDb.readColumn(2);
				
				for (int i = 0; i < idColumn.length; i++) {
					int level = Integer.parseInt(levelColumn[i]);
					
					if (level >= minLevel && level <= maxLevel) {
						ids.addElement(idColumn[i]);
					}
				}
				
				break;
			}
		case 1:
			{
				if (Item.recoveryDb == null) {
					Item.recoveryDb = ImageManager.getModel("/gamedb/recovery.db");
				}
				
				String[] idColumn = Item.recoveryDb.readColumn(0);
				String[] levelColumn = Item.recoveryDb.readColumn(2);
				
				for (int i = 0; i < idColumn.length; i++) {
					int level = Integer.parseInt(levelColumn[i]);
					
					if (level >= minLevel && level <= maxLevel) {
						ids.addElement(idColumn[i]);
					}
				}
				
				break;
			}
		case 2:
			{
				if (Item.physicDb == null) {
					Item.physicDb = ImageManager.getModel("/gamedb/physic.db");
				}
				
				String[] idColumn = Item.physicDb.readColumn(0);
				String[] levelColumn = Item.physicDb.readColumn(2);
				
				for (int i = 0; i < idColumn.length; i++) {
					int level = Integer.parseInt(levelColumn[i]);
					
					if (level >= minLevel && level <= maxLevel) {
						ids.addElement(idColumn[i]);
					}
				}
				
				break;
			}
		case 5:
			{
				if (Item.weaponDb == null) {
					Item.weaponDb = ImageManager.getModel("/gamedb/weapon.db");
				}
				
				String[] idColumn = Item.weaponDb.readColumn(0);
				String[] levelColumn = Item.weaponDb.readColumn(2);
				
				for (int i = 0; i < idColumn.length; i++) {
					int level = Integer.parseInt(levelColumn[i]);
					
					if (level >= minLevel && level <= maxLevel) {
						ids.addElement(idColumn[i]);
					}
				}
				
				weaponCount = ids.size();
				
				if (Item.recoveryDb == null) {
					Item.recoveryDb = ImageManager.getModel("/gamedb/recovery.db");
				}
				
				String[] recoveryIds = Item.recoveryDb.readColumn(0);
				String[] recoveryLevels = Item.recoveryDb.readColumn(2);
				
				for (int i = 0; i < recoveryIds.length; i++) {
					int level = Integer.parseInt(recoveryLevels[i]);
					
					if (level >= minLevel && level <= maxLevel) {
						ids.addElement(recoveryIds[i]);
					}
				}
				
				break;
			}
		default:
			break;
		}
		
		// kind passes the table type to Item.create; only a type 5 shop changes it, to 0 for
		// weapons and 1 for recovery.
		int kind = type;
		
		shopItems = new Item[14];
		
		// At most 14 items fit the two rows of seven; later ids are left out.
		for (int i = 0; i < 14 && i < ids.size(); i++) {
			// A mixed shop lists the weapons first, then the recovery items
			if (type == 5) {
				if (i < weaponCount) {
					kind = 0;
				} else {
					kind = 1;
				}
			}
			
			shopItems[i] = Item.create(kind, Integer.parseInt((String) ids.elementAt(i)), 0);
		}
		
		statDeltas = new short[7];
		sceneState = 12;
		
		// Stock cells sit in two rows of seven and the bag view in two rows of six, 19 pixels
		// apart.
		slotXs = new short[2][];
		slotYs = new short[2][];
		slotXs[0] = new short[14];
		slotYs[0] = new short[14];
		slotXs[1] = new short[12];
		slotYs[1] = new short[12];
		
		for (int i = 0; i < slotXs[0].length; i++) {
			slotXs[0][i] = (short) (21 + i % 7 * 19 + originX);
			slotYs[0][i] = (short) (17 + i / 7 * 19 + originY);
		}
		
		for (int i = 0; i < slotXs[1].length; i++) {
			slotXs[1][i] = (short) (25 + i % 6 * 19 + originX);
			slotYs[1][i] = (short) (94 + i / 6 * 19 + originY);
		}
		
		buttonXs = new short[] { 6, 14, 96, 6, 19, 19, 19, 93, 93, 93 };
		buttonYs = new short[] { 4, 67, 67, 81, 143, 159, 175, 143, 159, 175 };
		
		for (int i = 0; i < buttonXs.length; i++) {
			buttonXs[i] += originX;
			buttonYs[i] += originY;
		}
		
		ImageManager.getImageById(168);
		ImageManager.getImageById(122);
		ImageManager.getImageById(146);
		ImageManager.getImageById(156);
		ImageManager.getImageById(157);
	}

	/**
	 * Opens a popup with the given row labels and action, centred on the panel, 52 pixels wide and
	 * 20 per row plus 8; null closes it. E.g. two rows give height 48, placed 24 above the panel
	 * middle.
	 */
	public static void openMenu(int[] keys, int action) {
		animating = false;
		
		if (keys != null) {
			ImageManager.getImageById(170);
			
			menuAction = (short) action;
			menuIndex = 0;
			menuOpen = true;
			menuKeys = keys;
			
			menuBounds[0] = (short) (originX + panelWidth / 2);
			menuBounds[2] = 52;
			menuBounds[3] = (short) (20 * menuKeys.length + 8);
			menuBounds[1] = (short) (originY + panelHeight / 2 - menuBounds[3] / 2);
		} else {
			menuOpen = false;
		}
	}

	/**
	 * Opens the four-row slot chooser, 20 by 68 pixels; menuAction 100 makes handleInput assign
	 * the slot on confirm.
	 */
	public void openShortcutPopup(int kind, int index) {
		popupOpen = true;
		shortcutKind = (byte) kind;
		shortcutIndex = (byte) index;
		
		menuAction = 100;
		menuIndex = 0;
		menuKeys = new int[4];
		
		ImageManager.getImageById(171);
		
		if (menuFrame == null) {
			menuFrame = new NinePatch(panelFrame);
		}
		
		menuBounds[0] = (short) (originX + panelWidth / 2);
		menuBounds[2] = 20;
		menuBounds[3] = 68;
		menuBounds[1] = (short) (originY + panelHeight / 2 - menuBounds[3] / 2);
	}
  
	/**
	 * A null text still turns the cue on.
	 */
	public static void showCue(String text) {
		sharedMessage = text;
		
		cueVisible = true;
	}

	/**
	 * Runs a named script command; each reads its arguments from the script in a fixed order and
	 * some push a reply.
	 */
	public void handleCommand(Script script, String command) {
		if (command.equals("setNoteOption")) {
			int count = script.readInt();
			
			noteOrder = new byte[count];
			
			noteTitles.removeAllElements();
			
			// Reads count id and title pairs; noteOrder fills from index 0 in the order read.
			for (int i = count - 1; i >= 0; i--) {
				noteOrder[count - i - 1] = (byte) script.readInt();
				
				noteTitles.addElement(script.readString());
			}
			
			sceneState = 5;
		} else if (command.equals("initNote")) {
			// Opens the scene without the tab bar straight into a note. It brings the scene to the
			// front, clears held keys, reads the return page and note id, and pauses the script
			// until the note closes.
			init();
			
			menuActive = false;
			
			GameCanvas.bringToFront(this);
			GameCanvas.keyState = 0;
			
			returnState = (byte) script.readInt();
			listIndex = (byte) script.readInt();
			
			openNote(listIndex, returnState);
			
			scriptCallback = script;
			script.setActive(false);
		} else if (command.equals("getSelect")) {
			script.pushInt(selectedNote);
		} else if (command.equals("getNoteState")) {
			script.pushInt(noteState);
		} else if (command.equals("getNoteSelect")) {
			script.pushInt(menuIndex);
		} else if (command.equals("setNoteInfo")) {
			String infos = script.readString();
			String options = script.readString();
			
			if (options.equals("")) {
				noteOptions = null;
			} else {
				noteOptions = GameUtil.split(options, '|');
			}
			
			noteInfos = GameUtil.split(infos, '|');
			
			int money = script.readInt();
			
			// The price is kept as one or two digits
			noteMoney = new byte[money / 10 + 1];
			
			// E.g. 15 gives two entries, 1 and 5, and 7 gives one entry, 7.
			if (noteMoney.length == 1) {
				noteMoney[0] = (byte) (money % 10);
			} else {
				noteMoney[0] = (byte) (money / 10);
				noteMoney[1] = (byte) (money % 10);
			}
			
			noteState = selectedNote;
			sceneState = 5;
		} else if (command.equals("updateInfo")) {
			String infos = script.readString();
			String options = script.readString();
			
			if (options.equals("")) {
				noteOptions = null;
			} else {
				noteOptions = GameUtil.split(options, '|');
			}
			
			noteInfos = GameUtil.split(infos, '|');
		} else if (command.equals("setCue")) {
			// The first boolean is read and dropped. The cue is hidden only once an SMS result
			// exists, and the text is shown as a notification.
			script.readBoolean();
			
			if (smsResult != -1) {
				cueVisible = false;
			}
			
			GameCanvas.pushNotify(script.readString(), 2000, 200);
		} else if (command.equals("sendSms")) {
			// Pauses the script and keeps it as the SMS task; it reads the body and then the
			// address, starts the send thread and shows a sending cue.
			script.setActive(false);
			
			smsConnectionTask = script;
			
			smsBody = script.readString();
			smsAddress = script.readString();
			
			sendSms();
			
			showCue("发送中...");
		} else if (command.equals("return")) {
			handleBack();
		} else if (command.equals("setRevival")) {
			revivalOn = script.readBoolean();
			
			if (revivalOn) {
				player.returnToIdle(true);
				player.idleTimer = 20;
			}
		} else if (command.equals("getIsBuyNote")) {
			script.pushBoolean(buyNoteFlag);
		} else if (command.equals("addBuyEquip")) {
			// When the bag has no room, the item is dropped on the map instead.
			if (buyEquip != null && !Item.addToBag(buyEquip)) {
				dropItem(buyEquip);
			}
		} else if (command.equals("getBuyEquipName")) {
			if (buyEquip != null) {
				script.pushString(buyEquip.itemName);
			}
		} else if (command.equals("setReturnState")) {
			returnState = (byte) script.readInt();
		} else if (command.equals("getReturnState")) {
			script.pushInt(returnState);
		} else if (command.equals("getNoteMoney")) {
			// Pushes the amount digit at menuIndex, so the option index picks the tens or units
			// digit.
			script.pushInt(noteMoney[menuIndex]);
		} else if (command.equals("returnSend")) {
			returnSendPending = true;
		}
	}

	/**
	 * Starts the script's main function; the script reads the note with getSelect.
	 */
	public static void openNote(int note, int returnTo) {
		returnState = (byte) returnTo;
		selectedNote = (byte) note;
		menuIndex = 0;
		
		sendSmsTask("main");
	}

	/**
	 * Clears the result to pending before the thread starts, so tickScene cannot pick up an old
	 * value.
	 */
	public void sendSms() {
		smsResult = -1;
		
		smsThread = new Thread(this);
		smsThread.start();
	}

	public void run() {
		smsSending = true;
		
		MessageConnection connection;
		
		try {
			String url;
			
			if (this.smsAddress.startsWith("sms://")) {
				url = this.smsAddress;
			} else {
				url = new StringBuffer().append("sms://").append(this.smsAddress).toString();
			}
			
			connection = (MessageConnection) Connector.open(url);
			
			TextMessage message = (TextMessage) connection.newMessage("text");
			
			if (connection.newMessage("text") == null || !(connection instanceof MessageConnection)) {
				smsResult = 0;
				return;
			}
			
			message.setAddress(url);
			message.setPayloadText(smsBody);
			
			connection.send(message);
		} catch (IOException e) {
			smsResult = 0;
			return;
		} catch (Throwable e) {
			smsResult = 0;
			return;
		}
		
		if (connection != null) {
			try {
				connection.close();
			} catch (Exception e) {
				smsResult = 0;
				return;
			}
			
			smsResult = 1;
			return;
		}
		
		smsResult = 0;
	}

	/**
	 * Fills the failure box with a title and the unmet requirement. requireType 1 to 4 each name
	 * one stat; 5 names two, chosen by category, both with the same requireValue.
	 */
	public void showEquipFailure(Item item) {
		if (item == null) {
			return;
		}
		
		tipVisible = true;
		
		if (tipLines == null) {
			tipLines = new Vector();
		}
		
		tipLines.removeAllElements();
		tipLines.addElement("无法装备");
		
		switch (item.requireType) {
		case 1:
			tipLines.addElement(new StringBuffer().append("力量需求：").append(item.requireValue).toString());
			break;
		case 2:
			tipLines.addElement(new StringBuffer().append("敏捷需求：").append(item.requireValue).toString());
			break;
		case 3:
			tipLines.addElement(new StringBuffer().append("体力需求：").append(item.requireValue).toString());
			break;
		case 4:
			tipLines.addElement(new StringBuffer().append("精力需求：").append(item.requireValue).toString());
			break;
		case 5:
			if (item.category == 1) {
				tipLines.addElement(new StringBuffer().append("精力需求：").append(item.requireValue).toString());
				tipLines.addElement(new StringBuffer().append("敏捷需求：").append(item.requireValue).toString());
				break;
			}
			
			tipLines.addElement(new StringBuffer().append("力量需求：").append(item.requireValue).toString());
			tipLines.addElement(new StringBuffer().append("体力需求：").append(item.requireValue).toString());
			break;
		default:
			break;
		}
	}

	/**
	 * The box grows upward from the panel middle by one font line per text line.
	 */
	public void paintTips(Graphics graphics) {
		if (tipVisible) {
			int size = tipLines.size();
			int top = originY + panelHeight / 2 - GameCanvas.fontHeight * size - 15;
			
			tipFrame.drawWithDefault(graphics, originX, top, panelWidth, (GameCanvas.fontHeight + 1) * size + 12);
			
			for (int i = 0; i < size; i++) {
				ImageManager.queueText((String) tipLines.elementAt(i), GameCanvas.screenWidth / 2, top + 4 + (GameCanvas.fontHeight + 1) * i, 17, 16777215, 2000);
			}
		}
	}

	public void clearTips() {
		tipLines = null;
		tipVisible = false;
	}

	/**
	 * For category 0 it lists level, attack, magic attack and a fourth line from hpBonus, and
	 * reads icon frames from entry 12 of each learned skill's data; other categories list armor
	 * and dodge. Requirements follow as an Integer mark and a text line; with none, a met mark and
	 * a no-requirement line.
	 */
	public void showItemDetail(Item item) {
		if (item == null) {
			return;
		}
		
		detailVisible = true;
		this.detailItem = item;
		
		if (tipLines == null) {
			tipLines = new Vector();
		}
		
		tipLines.removeAllElements();
		
		if (item.category == 0) {
			tipLines.addElement(new StringBuffer().append("等级：").append(item.level).toString());
			tipLines.addElement(new StringBuffer().append("攻击力：").append(item.stats[0]).toString());
			tipLines.addElement(new StringBuffer().append("魔法攻击力：").append(item.magicAttack).toString());
			tipLines.addElement(new StringBuffer().append("暴击：").append(item.hpBonus).toString());
			
			for (int i = 0; i < item.learnedSkills.length; i++) {
				if (item.learnedSkills[i] != 0) {
					String[] data = SkillEffect.loadSkillData(item.learnedSkills[i]);
					
					skillIcons[i] = (byte) Integer.parseInt(data[12]);
				}
			}
		} else {
			tipLines.addElement(new StringBuffer().append("防御力：").append(item.armor).toString());
			tipLines.addElement(new StringBuffer().append("闪避：").append(item.dodgeBonus).toString());
		}
		
		// Each requirement line follows an Integer telling whether the player meets it
		switch (item.requireType) {
		case 1:
			addRequirementMark(player.force);
			tipLines.addElement(new StringBuffer().append("力量需求：").append(item.requireValue).toString());
			break;
		case 2:
			addRequirementMark(player.celerity);
			tipLines.addElement(new StringBuffer().append("敏捷需求：").append(item.requireValue).toString());
			break;
		case 3:
			addRequirementMark(player.stamina);
			tipLines.addElement(new StringBuffer().append("体力需求：").append(item.requireValue).toString());
			break;
		case 4:
			addRequirementMark(player.spirit);
			tipLines.addElement(new StringBuffer().append("精力需求：").append(item.requireValue).toString());
			break;
		case 5:
			if (item.category == 1) {
				addRequirementMark(player.spirit);
				tipLines.addElement(new StringBuffer().append("精力需求：").append(item.requireValue).toString());
				
				addRequirementMark(player.celerity);
				tipLines.addElement(new StringBuffer().append("敏捷需求：").append(item.requireValue).toString());
				break;
			}
			
			addRequirementMark(player.force);
			tipLines.addElement(new StringBuffer().append("力量需求：").append(item.requireValue).toString());
			
			addRequirementMark(player.stamina);
			tipLines.addElement(new StringBuffer().append("体力需求：").append(item.requireValue).toString());
			break;
		default:
			tipLines.addElement(new Integer(1));
			tipLines.addElement("需求：无");
			break;
		}
	}

	/**
	 * Adds 1 when value meets detailItem's requirement, else 0; paintDetail colours the next line
	 * red on 0.
	 */
	private void addRequirementMark(short value) {
		if (value >= detailItem.requireValue) {
			tipLines.addElement(new Integer(1));
		} else {
			tipLines.addElement(new Integer(0));
		}
	}

	public void clearDetail() {
		tipLines = null;
		detailVisible = false;
		detailItem = null;
	}

	/**
	 * Header lines (4 for category 0, 2 for category 1) draw straight. After them each mark sits
	 * at an even index and is skipped, so each requirement takes one row. E.g. one requirement on
	 * a weapon gives six entries: the mark at 4 is read and the text at 5 goes to row (5 - 4) / 2
	 * + 4 = 4.
	 */
	public void paintDetail(Graphics graphics) {
		if (detailVisible) {
			tipFrame.drawWithDefault(graphics, originX + 5, originY + 12, panelWidth - 10, panelHeight - 24);
			
			int x = originX + 25;
			int y = originY + 36;
			int firstRequirement = 4;
			
			if (detailItem.category == 1) {
				x = GameCanvas.screenWidth / 2;
				firstRequirement = 2;
			} else {
				ImageManager.queueGeometry(0, originX + 45, originY + 26, panelWidth - 70, 4, 6, 6, false, 20, 795706, 2000);
				// The experience bar fills exp[0] out of exp[level + 1], with the index capped at
				// 5.
				ImageManager.queueGeometry(0, originX + 45, originY + 26, (panelWidth - 70) * detailItem.exp[0] / detailItem.exp[Math.min(detailItem.level + 1, 5)], 4, 6, 6,
						true, 20, 13037303, 2000);
				
				GameUtil.drawNumber(0, new StringBuffer().append("").append(detailItem.exp[0]).append("/")
						.append(detailItem.exp[Math.min(detailItem.level + 1, 5)]).toString(), originX + panelWidth - 35, originY + 22, 2000);
				
				ImageManager.queueImage(127, originX + 36, originY + 36, 20);
				ImageManager.queueImage(127, originX + 36 + 80, originY + 36, 20);
				
				for (int i = 0; i < detailItem.learnedSkills.length; i++) {
					if (detailItem.learnedSkills[i] != 0) {
						SkillEffect.skillSprite.setAction(skillIcons[i]);
						SkillEffect.skillSprite.draw(originX + 50 + 80 * i, originY + 60, 2000);
					}
				}
			}
			
			detailItem.draw(x, y, 2000);
			
			int size = tipLines.size();
			
			for (int i = 0; i < size; i++) {
				int color = 16777215;
				
				// A requirement mark is consumed here and colours the line after it
				if (i >= firstRequirement && i != size - 1 && i % 2 == 0) {
					try {
						if (((Integer) tipLines.elementAt(i)).intValue() == 0) {
							color = 16711680;
						}
					} catch (Exception e) {
						System.out.println(new StringBuffer().append("equip  ").append(tipLines.elementAt(i)).toString());
					}
					
					i++;
				}
				
				ImageManager.queueText((String) tipLines.elementAt(i), GameCanvas.screenWidth / 2,
						originY + 72 + (GameCanvas.fontHeight + 1) * (i >= firstRequirement ? (i - firstRequirement) / 2 + firstRequirement : i), 17, color, 2000);
			}
		}
	}
}
