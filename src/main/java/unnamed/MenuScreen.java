/*
 * Runs the title and main menu as a byte state machine driven by a Script. The constructor runs
 * the script's "init" label, and confirming a choice runs "main" or "newGame"; the script calls
 * back through handleCommand to read the selection, set the entry count, change state, or set the
 * text and URLs. The states are 1, the start animation with a blinking prompt; 2, the main menu;
 * 3, the three save slots; 4, a text page; 5 and 6, confirm panels; 7, a full-screen page that
 * launches exitUrl or quits; and 8, volume. While no slide is running, update reads keys for the
 * current state. paint both advances animations and queues drawing, and changeState keeps the old
 * state in prevState so both panels are drawn while slideX moves them.
 */
package unnamed;

import basic.BeginMidlet;

import javax.microedition.lcdui.Graphics;

public class MenuScreen extends Scene implements ScriptListener {
   /**
    * State 0 is set only by resetToTitle and is not handled by update; loadResources starts at 2,
    * and the script can write any value through setState or initState.
    */
   private byte state;
   /**
    * Frame counter for state 1: input is accepted once it passes 6, and the prompt blinks from its
    * value.
    */
   byte animTimer = 0;
   /**
    * Set only by the script's setMenuNum; selectedIndex wraps within 0 to menuCount-1.
    */
   short menuCount;
   private byte selectedIndex;
   /**
    * Save-slot cursor for state 3, wrapping over slots 0 to 2.
    */
   private byte cursor;
   private Script script;
   public static String scriptPath;
   private String text;
   /**
    * Horizontal panel shift during a transition: a forward slide moves it toward -screenWidth, and
    * a backward slide moves it back to 0.
    */
   private short slideX;
   private boolean sliding;
   private boolean slideBack;
   /**
    * The panel being slid away; paint keeps drawing it until the slide ends, when it is reset to
    * 0.
    */
   private byte prevState;
   private byte slideSpeed;
   private String moreUrl;
   private String exitUrl = "http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel";
   private Sprite mainSprite;
   private NinePatch normalFrame;
   private NinePatch selectedFrame;
   private NinePatch panelImage;
   private Sprite volumeSprite;
   private Sprite volumeKnob;
   private Sprite startSprite;
   /**
    * Offset of the main sprite while it slides in after the start animation; it starts at one
    * screen width and shrinks to 0.
    */
   private short slideOffset;
   private short slideVelocity;
   public static short fadeImageId;
   public static short fadeX;
   public static short fadeY;
   public static boolean initialized;
   public static boolean fadeActive;
   public final int panelHeight;

   /**
    * runScript loads the script from scriptPath when none is loaded, so scriptPath must be
    * assigned before a MenuScreen is built.
    */
   public MenuScreen(int width, int height) {
      super(width, height);
      this.panelHeight = 120;
      this.runScript("init");
      initialized = true;
      fadeY = 5;
   }

   /**
    * Returns to the main menu with no script loaded, so the next runScript reloads it; it also
    * creates the sprites and nine-patch frames that paint uses.
    */
   public void loadResources() {
      this.selectedIndex = 0;
      this.cursor = 0;
      this.state = 2;
      this.script = null;
      this.slideX = 0;
      this.mainSprite = ImageManager.getSprite("/mainmenu.sprite", "/mainmenu.png");
      this.startSprite = ImageManager.getSprite("/start.sprite", "/start.png");
      this.normalFrame = new NinePatch();
      this.normalFrame.load(141, new short[]{142, 143}, null, new int[]{10053171});
      this.selectedFrame = new NinePatch();
      this.selectedFrame.load(161, new short[]{164, 165}, null, new int[]{13806435});
      this.panelImage = new NinePatch();
      this.panelImage.load(152, new short[]{153, 154}, null, new int[]{10053171});
      this.animTimer = 0;
   }

   public void update() {
      if(!this.sliding) {
         switch(this.state) {
         case 1:
            // Starts the exit from the start screen: startSprite switches to action 1, and the
            // main sprite is placed one screen width to the right, moving at a third of the width
            // per frame.
            if(this.animTimer > 6 && GameCanvas.isMenuKeyFree()) {
               this.startSprite.setAction(1);
               this.slideOffset = (short)GameCanvas.screenWidth;
               this.slideVelocity = (short)(GameCanvas.screenWidth / 3);
               this.animTimer = 0;
            }
            break;
         case 2:
            // One key mask steps forward and wraps, e.g. with 4 entries index 3 goes to 0; the
            // main sprite's action follows the index.
            if(GameCanvas.consumeKey(16896)) {
               if(this.selectedIndex < this.menuCount - 1) {
                  ++this.selectedIndex;
               } else {
                  this.selectedIndex = 0;
               }

               this.mainSprite.setAction(this.selectedIndex);
            } else if(GameCanvas.consumeKey(8200)) {
               if(this.selectedIndex > 0) {
                  --this.selectedIndex;
               } else {
                  this.selectedIndex = (byte)(this.menuCount - 1);
               }

               this.mainSprite.setAction(this.selectedIndex);
            } else if(GameCanvas.consumeKey(393280)) {
               // The script's "main" label handles the choice and can read it back through
               // getSelect.
               this.runScript("main");
               if(this.selectedIndex == 0) ;
            }
            break;
         case 3:
            // While GameScene's popup is open it gets the input: option 0 loads the save at cursor
            // and resets to the title, and option 1 runs "newGame"; both confirm paths and the
            // cancel key end with openMenu(null, 0).
            if(GameScene.menuOpen) {
               GameScene.handleMenuScroll();
               if(GameCanvas.consumeKey(393280)) {
                  if(GameScene.menuAction == 0) {
                     if(GameScene.menuIndex == 0) {
                        GameCanvas.map.loadGame(this.cursor);
                        this.resetToTitle();
                     }

                     if(GameScene.menuIndex == 1) {
                        this.runScript("newGame");
                     }

                     GameScene.openMenu(null, 0);
                  }
               } else if(GameCanvas.consumeKey(524288)) {
                  GameScene.openMenu(null, 0);
               }
            } else if(GameCanvas.consumeKey(16896)) {
               if(this.cursor < 2) {
                  ++this.cursor;
               } else {
                  this.cursor = 0;
               }
            } else if(GameCanvas.consumeKey(8200)) {
               if(this.cursor > 0) {
                  --this.cursor;
               } else {
                  this.cursor = 2;
               }
            } else if(GameCanvas.consumeKey(393280)) {
               // An empty summary marks an unused slot, which starts a new game directly; a used
               // slot opens a three-item popup instead.
               if(BattleScene.slotSummaries[this.cursor].equals("")) {
                  this.runScript("newGame");
               } else {
                  GameScene.openMenu(new int[]{12, 13, 1}, 0);
               }
            } else if(GameCanvas.consumeKey(524288)) {
               // back=true makes the slide run in reverse, toward the main menu.
               this.changeState(2, true);
            }
            break;
         case 4:
            if(GameCanvas.consumeKey(524288)) {
               this.changeState(2, true);
            }
            break;
         case 5:
            if(GameCanvas.consumeKey(262144)) {
               this.changeState(2, true);
            } else if(GameCanvas.consumeKey(524288)) {
               this.changeState(7, false);
            }
            break;
         case 6:
            if(GameCanvas.consumeKey(262144)) {
               BeginMidlet.requestLaunch(this.moreUrl, true);
            } else if(GameCanvas.consumeKey(524288)) {
               this.changeState(2, true);
            }
            break;
         case 7:
            if(GameCanvas.consumeKey(262144)) {
               BeginMidlet.requestLaunch(this.exitUrl, true);
            } else if(GameCanvas.consumeKey(524288)) {
               BeginMidlet.requestQuit();
            }
            break;
         case 8:
            // isKeyHeld acts on every frame the key is down, so volume moves by 5 per frame and is
            // clamped to 0 to 100, e.g. 98 becomes 100.
            if(GameCanvas.isKeyHeld(65664)) {
               GameCanvas.musicVolume += 5;
               if(GameCanvas.musicVolume > 100) {
                  GameCanvas.musicVolume = 100;
               }

               GameCanvas.setMusicVolume(GameCanvas.musicVolume);
            } else if(GameCanvas.isKeyHeld(32800)) {
               GameCanvas.musicVolume -= 5;
               if(GameCanvas.musicVolume < 0) {
                  GameCanvas.musicVolume = 0;
               }

               GameCanvas.setMusicVolume(GameCanvas.musicVolume);
            } else if(GameCanvas.consumeKey(524288)) {
               this.changeState(2, true);
            }
         }

      }
   }

   /**
    * The script is loaded lazily, so a call after resetToTitle or loadResources reloads it from
    * scriptPath before starting the label.
    */
   public void runScript(String label) {
      if(this.script == null) {
         this.script = ImageManager.loadScript(scriptPath);
      }

      this.script.start(label);
   }

   /**
    * Drops the script and main sprite and sets state 0, then notifies the scene manager, clears
    * the fade cache and resets three image slots.
    */
   public void resetToTitle() {
      this.script = null;
      this.mainSprite = null;
      sceneManager.onEvent(screenId, 0, 0, "");
      this.state = 0;
      GameCanvas.clearFadeCache();
      ImageManager.resetImageSlot(118);
      ImageManager.resetImageSlot(50);
      ImageManager.resetImageSlot(60);
   }

   public void tickScene() {}

   public void onEnter(Graphics graphics) {}

   /**
    * Besides queuing the drawing, paint advances animations, slide positions and the state-1
    * timer, so all of these move once per painted frame.
    */
   public void paint(Graphics graphics) {
      if(this.state == 1) {
         // Until startSprite reaches its last frame it keeps animating; after that the timer runs,
         // and state changes to 2 if action 1 has ended.
         if(this.startSprite.getFrameIndex() != this.startSprite.getLength() - 1) {
            this.startSprite.update();
            if(this.startSprite.getAction() == 1) {
               // With a 240-pixel screen the offset starts at 240 with velocity 80, and velocity
               // drops by 16 per frame: 160, 96, 48, 16, 0.
               this.slideOffset -= this.slideVelocity;
               this.slideVelocity -= GameCanvas.screenWidth / 15;
            }
         } else {
            ++this.animTimer;
            // Wrapping from 100 back to 10 keeps the timer above the thresholds of 6 and 2, and
            // keeps the byte below its limit of 127.
            if(this.animTimer > 100) {
               this.animTimer = 10;
            }

            if(this.startSprite.getAction() == 1) {
               this.state = 2;
            }
         }

         ImageManager.queueImage(89, 0, 0, 0);
         this.startSprite.draw(-3, 160, 2000);
         if(this.startSprite.getAction() == 1) {
            this.mainSprite.draw(GameCanvas.screenWidth / 2 + this.slideX + this.slideOffset, GameCanvas.screenHeight / 2, 2000);
         }

         // Blinking prompt drawn with a one-pixel black outline
         if(this.animTimer > 2 && this.animTimer % 10 > 1) {
            // The prompt shows while animTimer mod 10 is 2 to 9, so it blinks off two frames in
            // ten, e.g. shown at 15 and hidden at 20 and 21.
            int bottomMargin = 13;
            String prompt = "\u6309\u4efb\u610f\u952e\u8fdb\u5165\u6e38\u620f";
            ImageManager.queueText(prompt, GameCanvas.screenWidth / 2 - 1, GameCanvas.screenHeight - bottomMargin, 33, 0, 2000);
            ImageManager.queueText(prompt, GameCanvas.screenWidth / 2, GameCanvas.screenHeight - bottomMargin - 1, 33, 0, 2000);
            ImageManager.queueText(prompt, GameCanvas.screenWidth / 2 + 1, GameCanvas.screenHeight - bottomMargin, 33, 0, 2000);
            ImageManager.queueText(prompt, GameCanvas.screenWidth / 2, GameCanvas.screenHeight - bottomMargin + 1, 33, 0, 2000);
            ImageManager.queueText(prompt, GameCanvas.screenWidth / 2, GameCanvas.screenHeight - bottomMargin, 33, 16777215, 2000);
         }
      } else {
         // The slide-in continues in later states: velocity drops by 10 while above 20, a negative
         // velocity is reset to 10, and the offset is clamped to 0 once it is no longer positive.
         if(this.slideOffset > 0) {
            this.slideOffset -= this.slideVelocity;
            if(this.slideVelocity > 20) {
               this.slideVelocity -= 10;
            } else if(this.slideVelocity < 0) {
               this.slideVelocity = 10;
            }
         } else {
            this.slideOffset = 0;
         }

         ImageManager.queueImage(89, 0, 0, 0);
         // The step grows by 10 each frame, so the slide moves 10, 20, 30 pixels and so on; on a
         // 240-pixel screen the forward slide passes -240 on its seventh frame (total 280) and is
         // clamped there.
         if(this.sliding) {
            this.slideX += (this.slideBack?this.slideSpeed:-this.slideSpeed);
            this.slideSpeed += 10;
            if(this.slideBack) {
               if(this.slideX >= 0) {
                  this.slideX = 0;
                  this.sliding = false;
                  this.prevState = 0;
               }
            } else if(this.slideX < -GameCanvas.screenWidth) {
               this.slideX = (short)(-GameCanvas.screenWidth);
               this.sliding = false;
               this.prevState = 0;
            }
         }

         // The 176-pixel panel is centred; while sliding it sits one screen width to the right of
         // slideX, so it comes in as the main sprite goes out.
         int left = (GameCanvas.screenWidth - 176) / 2;
         int top = 56;
         int panelX = left;
         if(this.sliding) {
            panelX = left + this.slideX + GameCanvas.screenWidth;
         }

         if(this.state == 2 || this.sliding) {
            // The main sprite animates only when it is idle and fully slid in, but it is still
            // drawn during slides.
            if(!this.sliding && this.slideOffset == 0) {
               this.mainSprite.update();
            }

            this.mainSprite.draw(GameCanvas.screenWidth / 2 + this.slideX + this.slideOffset, GameCanvas.screenHeight / 2, 2000);
         }

         int boxHeight = 208;
         // Each panel draws when it is the current state or the one sliding away, so both are
         // visible during a transition.
         if(this.state == 3 || this.prevState == 3) {
            this.panelImage.drawWithDefault(graphics, panelX, top, 176, boxHeight);

            for(int slot = 0; slot < 3; ++slot) {
               int slotX = panelX + 11;
               // The slots stack 61 pixels apart, e.g. with top 56 they start at y 70, 131 and
               // 192; the selected slot uses a frame 5 pixels wider, shifted 2 pixels left.
               int slotY = top + 14 + slot * 61;
               if(this.cursor == slot) {
                  this.selectedFrame.drawWithDefault(graphics, slotX - 2, slotY, 159, 59);
               } else {
                  this.normalFrame.drawWithDefault(graphics, slotX, slotY, 154, 59);
               }

               if(BattleScene.slotSummaries[slot].equals("")) {
                  ImageManager.queueText("\u65b0\u6e38\u620f", slotX + 77, slotY + 20, 17, 16777215, 2000);
               } else {
                  GameUtil.drawText(BattleScene.slotSummaries[slot], slotX + 77, slotY + 8, 150, 17, 16777215);
               }
            }

            GameScene.paintMenuItems(graphics);
            ImageManager.queueImage(144, 2, GameCanvas.screenHeight - 2, 36);
            ImageManager.queueImage(145, GameCanvas.screenWidth - 2, GameCanvas.screenHeight - 2, 40);
         }

         if(this.state == 4 || this.prevState == 4) {
            this.panelImage.drawWithDefault(graphics, panelX, top, 176, boxHeight);
            GameUtil.drawWrappedText(this.text, panelX + 5, top + 5, 166, 200, 20, 16777215);
            this.drawShadowText("\u8fd4\u56de", panelX + 176 - 8, top + boxHeight - 5, 40, 16777215, 2000, 0);
         }

         if(this.state == 6 || this.prevState == 6) {
            this.panelImage.drawWithDefault(graphics, panelX, top, 176, boxHeight);
            GameUtil.drawWrappedText("\u662f\u5426\u8fde\u63a5\u7f51\u5740/n\u9000\u51fa\u6e38\u620f", 88 + panelX, GameCanvas.screenHeight / 2, GameCanvas.screenWidth, GameCanvas.screenHeight, 33, 16777215);
            this.drawShadowText("\u786e\u5b9a", 5 + panelX, top + boxHeight - 5, 36, 16777215, 2000, 0);
            this.drawShadowText("\u8fd4\u56de", 171 + panelX, top + boxHeight - 5, 40, 16777215, 2000, 0);
         }

         if(this.state == 8 || this.prevState == 8) {
            this.panelImage.drawWithDefault(graphics, panelX, top, 176, boxHeight);
            ImageManager.queueText("\u97f3\u91cf\u63a7\u5236", panelX + 88, top + 8, 17, 16777062, 2000);
            GameScene.paintVolumeBar(panelX + 25, GameCanvas.screenHeight / 2 - 20);
            if(this.volumeSprite == null) {
               this.volumeSprite = ImageManager.getSprite("/ui/yljt.sprite", "/ui/yljt.png");
               this.volumeKnob = ImageManager.copySprite(this.volumeSprite);
            }

            this.volumeSprite.setAction(0);
            this.volumeSprite.update();
            this.volumeSprite.draw(panelX + 15, GameCanvas.screenHeight / 2, 2000);
            this.volumeKnob.setAction(1);
            this.volumeKnob.update();
            this.volumeKnob.draw(panelX + 160, GameCanvas.screenHeight / 2, 2000);
            this.drawShadowText("\u8fd4\u56de", 176 + panelX - 5, top + boxHeight - 5, 40, 16777215, 2000, 0);
         }

         if(this.state == 5 || this.prevState == 5) {
            this.panelImage.drawWithDefault(graphics, panelX, top, 176, boxHeight);
            this.drawShadowText("\u786e\u5b9a\u9000\u51fa", 88 + panelX, GameCanvas.screenHeight / 2, 33, 16777215, 2000, 0);
            this.drawShadowText("\u5426", 5 + panelX, top + boxHeight - 5, 36, 16777215, 2000, 0);
            this.drawShadowText("\u662f", 171 + panelX, top + boxHeight - 5, 40, 16777215, 2000, 0);
         }

         // Unlike the panels, state 7 draws only as the current state; offsetX slides its text and
         // labels in with the transition.
         if(this.state == 7) {
            int offsetX = 0;
            if(this.sliding) {
               offsetX = this.slideX + GameCanvas.screenWidth;
            }

            ImageManager.queueTyped((byte)1, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, true, 0, 0, 2000);
            ImageManager.queueImage(4, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 + 40, 33);
            GameUtil.drawText("\u66f4\u591a\u7cbe\u5f69\u6e38\u620f/n\u5c3d\u5728\u6e38\u620f\u9891\u9053/nwap.gamesite.example", GameCanvas.screenWidth / 2 + offsetX, GameCanvas.screenHeight / 2 - GameCanvas.fontHeight * 2, GameCanvas.screenWidth, 17, 16777215);
            this.drawShadowText("\u786e\u8ba4", 5 + offsetX, GameCanvas.screenHeight - 5, 36, 16777215, 2000, 0);
            this.drawShadowText("\u9000\u51fa", GameCanvas.screenWidth - 5 + offsetX, GameCanvas.screenHeight - 5, 40, 16777215, 2000, 0);
         }

      }
   }

   /**
    * Script commands are matched by name, and unknown names are ignored; arguments are read from,
    * and results pushed to, the calling script in the order each branch uses.
    */
   public void handleCommand(Script caller, String command) {
      if(command.equals("setMore")) {
         // setMore reads a flag and then a URL; if the flag is set, the confirm panel of state 6
         // is shown, and otherwise the URL is launched at once.
         boolean confirm = caller.readBoolean();
         this.moreUrl = caller.readString();
         if(confirm) {
            this.changeState(6, false);
         } else {
            BeginMidlet.requestLaunch(this.moreUrl, true);
         }
      } else if(command.equals("getSelect")) {
         caller.pushInt(this.selectedIndex);
      } else if(command.equals("clearMenu")) {
         this.resetToTitle();
      } else if(command.equals("setState")) {
         this.changeState(caller.readInt(), false);
      } else if(command.equals("getState")) {
         caller.pushInt(this.state);
      } else if(command.equals("setMenuNum")) {
         this.menuCount = (short)caller.readInt();
      } else if(command.equals("setText")) {
         // The state changes before the string is read, but both happen in this call, so the next
         // paint already has the text.
         this.changeState(4, false);
         this.text = caller.readString();
      } else if(command.equals("isChuMo")) {
         caller.pushBoolean(false);
      } else if(command.equals("setExitUrl")) {
         this.exitUrl = caller.readString();
      } else if(command.equals("initState")) {
         // Unlike setState, initState sets the state with no slide and leaves prevState alone.
         this.state = (byte)caller.readInt();
      }

   }

   // Starts a sliding transition from the current panel to the given state.
   private void changeState(int newState, boolean back) {
      // prevState keeps the old panel drawn during the slide; slideSpeed restarts at 10 for each
      // transition.
      this.prevState = this.state;
      this.state = (byte)newState;
      this.slideBack = back;
      this.sliding = true;
      this.slideSpeed = 10;
   }

   // Draws the text with a shadow copy one pixel to the right.
   private void drawShadowText(String label, int x, int y, int anchor, int color, int depth, int shadowColor) {
      ImageManager.queueText(label, x + 1, y, anchor, shadowColor, depth);
      ImageManager.queueText(label, x, y, anchor, color, depth);
   }
}
