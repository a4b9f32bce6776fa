package unnamed;

import java.util.Vector;

/**
 * An NPC that walks through a waypoint route, or performs idle tasks like blinking.
 */
public class RoutedActor extends Actor {
   /** Whether the actor is flying (BattleScene.setFlyMode); monsters ignore it while it flies. */
   public boolean inFlight = false;
   /** Script that receives this actor's interaction messages. */
   public Script listener;
   /** Resource name used to lazily attach a listener. */
   public String resourceName = "";
   /** Optional script enabled after a route completes. */
   private Script reservedScript;
   /** Whether walking should automatically update direction frames. */
   private boolean followsDirection = true;
   /** Parsed route steps currently being executed. */
   private String[] routeSequence;
   /** Current route step index. */
   private byte routeIndex;
   /** Route execution phase. */
   private byte routeStage;
   /** Direction to face when the route completes. */
   private byte returnDirection;
   /** Movement direction of the current route step. */
   private byte lastDirection;
   /** Home X coordinate. */
   public short homeX;
   /** Home Y coordinate. */
   public short homeY;
   /** Whether this actor follows a patrol route. */
   public boolean patrolling;
   /** Patrol entries: each route string followed by the route indexes reachable from it. */
   public Vector patrolRoutes;
   /** Pause timers for each patrol route; negative values also walk the route back. */
   public byte[] patrolPauses;
   /** Countdown before the next patrol decision. */
   private byte patrolTimer;
   /** Current patrol route index. */
   private byte patrolRouteIndex;
   /** Whether the current patrol route is executing in reverse. */
   private boolean patrolReversed = true;
   /** Overlay animation played on the actor. */
   public Sprite overlay;
   /** Speed applied to the overlay animation after each cycle. */
   public byte overlaySpeed;
   /** Remaining overlay cycles. */
   public byte overlayCount;
   /** Temporary movement completion flag. */
   private boolean finished;
   /** Whether the actor is currently blinking. */
   public boolean blinking;
   /** Frame shown during a wait cycle. */
   public byte waitAction;
   /** Current wait ticks. */
   public byte waitCount;
   /** Wait ticks before resuming idle. */
   public byte waitLimit;
   /** Whether the actor stays hidden once blinking ends. */
   public boolean keepBlinking;
   /** Current blink tick. */
   public byte blinkCount;
   /** Number of blink ticks. */
   public byte blinkLimit = 10;
   /** Whether the actor turns to face its target. */
   public boolean waitingForTarget;
   /** Spawn-in animation drawn under a rising monster (Enemy.startRising). */
   public Sprite riseSprite;
   /** Animation drawn above the actor while idle. */
   public Sprite markSprite;
   public short riseOffset;
   public boolean active;
   /** Vertical draw offset taken from the control. */
   public short scrollOffset = 0;

   /**
    * Creates a routed actor for the level scene.
    *
    * @param game scene that owns this actor
    */
   public RoutedActor(BattleScene game) {
      super(game);
      this.actorKind = 1;
   }

   /**
    * Updates the current behavior mode.
    *
    * @param mode new behavior mode
    */
   public void setMode(int mode) {
      this.mode = (byte)mode;
   }

   /**
    * Initializes an overlay animation.
    *
    * @param sprite animation to draw on the actor
    * @param speed animation speed applied after each cycle
    * @param count cycles to repeat after the first, or -1 to loop
    */
   public void setOverlay(Sprite sprite, int speed, int count) {
      this.overlay = sprite;
      // overlayCount is count + 1 and is only decremented while positive. Example: count 2 allows
      // three finished cycles before the overlay is cleared. Count -1 gives 0, which never
      // decrements, so the overlay loops.
      this.overlayCount = (byte)(count + 1);
      if (this.overlay != null) {
         this.overlaySpeed = (byte)speed;
         // The first cycle runs at speed 0; overlaySpeed is applied only after a cycle finishes.
         this.overlay.speed = 0;
      }

   }

   /**
    * Advances and renders the overlay animation.
    *
    * @param x actor draw X coordinate
    * @param y actor draw Y coordinate
    */
   public void updateOverlay(int x, int y) {
      // overlay must be non-null; drawAt checks this before calling.
      this.overlay.update();
      if (this.hasDrawDepth) {
         this.overlay.draw(x, y - this.scrollOffset, this.drawDepth);
      } else {
         this.overlay.draw(x, y - this.scrollOffset, y);
      }

      if (this.overlay.isFinished()) {
         this.overlay.speed = this.overlaySpeed;
         if (this.overlayCount > 0) {
            this.overlayCount = (byte) (this.overlayCount - 1);
            if (this.overlayCount <= 0) {
               this.overlay = null;
               this.overlayCount = -1;
            }
         }
      }

   }

   /**
    * Draws the actor and its overlays, skipping alternate ticks while blinking.
    *
    * @param x screen X coordinate
    * @param y screen Y coordinate
    */
   public void drawAt(int x, int y) {
      if (this.blinking) {
         if (this.blinkCount > this.blinkLimit) {
            // With keepBlinking, the actor stays hidden after the limit and blinking is never
            // cleared here.
            if (this.keepBlinking) {
               return;
            }
            
            this.blinking = false;
         }

         ++this.blinkCount;
         // blinkCount rises on every draw, and odd counts skip drawing. Example: blinkLimit 10
         // hides the actor on calls 1, 3, ..., 11. On call 12 the count of 11 exceeds the limit,
         // blinking ends, and that call draws.
         if (this.blinkCount % 2 == 1) {
            return;
         }
      }

      super.drawAt(x, y);
      if (this.sprite != null) {
         this.scrollOffset = (short)this.sprite.getHeight();
      }

      if (this.overlay != null) {
         this.updateOverlay(x, y);
      } else if (this.mode == 0 && BattleScene.pendingScript != this && this.markSprite != null) {
         this.markSprite.update();
         this.markSprite.draw(x, y - this.scrollOffset - 5, y);
      }

   }

   /**
    * Advances route, patrol, blink, and wait state.
    */
   public void tick() {
      super.tick();
      // Modes: 0 is idle and patrol, 1 walks through the scene, 10 waits, 30 follows a route and
      // 40 slides in the facing direction. Any other mode runs only Actor.tick.
      switch(this.mode) {
      case 0:
         this.moving = false;
         this.cycleRoute();
         break;
      case 1:
         this.startMove();
         this.chooseDirection(this.targetX, this.targetY);
         break;
      case 10:
         this.waitTick();
         break;
      case 30:
         this.moving = true;
         this.followRoute();
         break;
      case 40:
         this.moving = true;
         this.slideStep();
      }

   }

   /**
    * Moves the actor one step in its facing direction without going through the scene.
    */
   private void slideStep() {
      // Unlike startMove, this changes pixel coordinates directly, without moveEntity.
      switch(this.facing) {
      case 0:
         this.setAction(6);
         this.pixelY -= this.speedY;
         break;
      case 1:
         this.setAction(4);
         this.pixelY += this.speedY;
         break;
      case 2:
         this.setAction(5);
         this.pixelX -= this.speedX;
         break;
      case 3:
         this.setAction(7);
         this.pixelX += this.speedX;
      }

      this.chooseDirection(this.targetX, this.targetY);
      // The move-wait script is released as soon as waitingForTarget is false. That includes the
      // first tick if it was never set.
      if (!this.waitingForTarget && BattleScene.moveWaitScript != null) {
         BattleScene.moveWaitScript.setActive(true);
         BattleScene.moveWaitScript = null;
      }

   }

   /**
    * Processes temporary wait, idle, and forced movement cycles.
    */
   private void waitTick() {
      if (this.finished) {
         // The sprite step is rewound by one on every tick until beginWait clears finished.
         this.sprite.setStep(this.sprite.getStep() - 1);
      } else if (this.waitCount >= this.waitLimit) {
         this.setAction(this.waitAction);
         if (this.sprite.isReady()) {
            if (this.waitLimit <= 0) {
               // Once the wait frame is ready, waitLimit decides how the wait ends. -100 sets
               // finished. Zero or another negative value returns to mode 0 with action
               // -waitLimit, so -2 shows action 2. A positive value shows the facing idle frame
               // and counts waitLimit ticks before replaying.
               if (this.waitLimit == -100) {
                  this.sprite.setStep(this.sprite.getStep() - 1);
                  this.finished = true;
               } else {
                  this.setAction(-this.waitLimit);
                  this.mode = 0;
                  this.sprite.pendingCount = 1;
               }

               this.waitLimit = 0;
            } else if (this.waitLimit > 0) {
               // Idle frames by facing: 1 (down) uses action 0, 0 (up) uses 2, 2 (left) uses 1 and
               // 3 (right) uses 3. The matching walk frames are these plus 4.
               if (this.facing == 1) {
                  this.setAction(0);
               } else if (this.facing == 0) {
                  this.setAction(2);
               } else if (this.facing == 2) {
                  this.setAction(1);
               } else if (this.facing == 3) {
                  this.setAction(3);
               }

               this.waitCount = 0;
            }
         }
      } else {
         ++this.waitCount;
      }

   }

   /**
    * Moves the actor one step in its facing direction through the scene.
    */
   private void startMove() {
      switch(this.facing) {
      case 0:
         this.setAction(6);
         this.game.moveEntity(this, 0, -this.speedY, false);
         // If moving is still false after the main step and slideDirection is set, a perpendicular
         // step is also tried: toward 2 means left and 0 means up, otherwise right or down.
         if (!this.moving && this.slideDirection != -1) {
            this.setAction(this.slideDirection == 2 ? 5 : 7);
            this.game.moveEntity(this, this.slideDirection == 2 ? -this.speedX : this.speedX, 0, false);
         }
         break;
      case 1:
         this.setAction(4);
         this.game.moveEntity(this, 0, this.speedY, false);
         if (!this.moving && this.slideDirection != -1) {
            this.setAction(this.slideDirection == 2 ? 5 : 7);
            this.game.moveEntity(this, this.slideDirection == 2 ? -this.speedX : this.speedX, 0, false);
         }
         break;
      case 2:
         this.setAction(5);
         this.game.moveEntity(this, -this.speedX, 0, false);
         if (!this.moving && this.slideDirection != -1) {
            this.setAction(this.slideDirection == 0 ? 6 : 4);
            this.game.moveEntity(this, 0, this.slideDirection == 0 ? -this.speedY : this.speedY, false);
         }
         break;
      case 3:
         this.setAction(7);
         this.game.moveEntity(this, this.speedX, 0, false);
         if (!this.moving && this.slideDirection != -1) {
            this.setAction(this.slideDirection == 0 ? 6 : 4);
            this.game.moveEntity(this, 0, this.slideDirection == 0 ? -this.speedY : this.speedY, false);
         }
      }

   }

   /**
    * Handles automatic patrol route selection.
    */
   public void cycleRoute() {
      if (this.waitLimit > 0) {
         // This test uses > where waitTick uses >=, so here the wait frame replays one tick later.
         if (this.waitCount > this.waitLimit) {
            this.setAction(this.waitAction);
            if (this.sprite.isReady()) {
               if (this.facing == 1) {
                  this.setAction(0);
               } else if (this.facing == 0) {
                  this.setAction(2);
               } else if (this.facing == 2) {
                  this.setAction(1);
               } else if (this.facing == 3) {
                  this.setAction(3);
               }

               this.waitCount = 0;
            }
         } else {
            ++this.waitCount;
         }
      }

      if (this.patrolling) {
         // The timer only counts down in mode 0, because setRoute switches to mode 30. The pause
         // therefore counts idle ticks after a route ends, not walking time.
         --this.patrolTimer;
         if (this.patrolTimer <= 0) {
            byte[] nextRoutes = (byte[])this.patrolRoutes.elementAt(this.patrolRouteIndex * 2 + 1);
            if (nextRoutes.length > 0) {
               byte next = nextRoutes[GameUtil.random(nextRoutes.length)];
               // Drawing the current index falls through to the reverse-or-advance rules below
               // instead of restarting the same route.
               if (next != this.patrolRouteIndex) {
                  this.patrolRouteIndex = next;
                  this.setRoute((String)this.patrolRoutes.elementAt(this.patrolRouteIndex * 2), -1);
                  this.patrolTimer = (byte)Math.abs(this.patrolPauses[this.patrolRouteIndex]);
                  this.patrolReversed = false;
                  return;
               }
            }

            // A negative pause walks the route back before moving on. patrolReversed starts true,
            // so no reversal happens until a route has been walked forward once.
            if (this.patrolPauses[this.patrolRouteIndex] < 0 && !this.patrolReversed) {
               String route = (String)this.patrolRoutes.elementAt(this.patrolRouteIndex * 2);
               StringBuffer reversed = new StringBuffer();

               // Walk the steps backwards with each direction flipped.
               for(int i = route.length() - 1; i >= 0; i -= 2) {
                  char step = route.charAt(i - 1);
                  switch(step) {
                  case 'D':
                  case 'd':
                     step = 'U';
                     break;
                  case 'L':
                  case 'l':
                     step = 'R';
                     break;
                  case 'R':
                  case 'r':
                     step = 'L';
                     break;
                  case 'U':
                  case 'u':
                     step = 'D';
                     break;
                  }

                  reversed.append(step);
                  reversed.append(route.charAt(i));
               }

               this.setRoute(reversed.toString(), -1);
               this.patrolTimer = (byte)Math.abs(this.patrolPauses[this.patrolRouteIndex]);
               this.patrolReversed = true;
            } else {
               ++this.patrolRouteIndex;
               if (this.patrolRouteIndex >= this.patrolPauses.length) {
                  this.patrolRouteIndex = 0;
               }

               this.setRoute((String)this.patrolRoutes.elementAt(this.patrolRouteIndex * 2), -1);
               this.patrolTimer = (byte)Math.abs(this.patrolPauses[this.patrolRouteIndex]);
               this.patrolReversed = false;
            }
         }
      }

   }

   /**
    * Advances the parsed route by instant turns and smooth movement phases.
    */
   public void followRoute() {
      if (this.routeStage == 1) {
         if (this.routeIndex >= this.routeSequence.length) {
            // At the end of the route the actor faces returnDirection, goes idle and re-enables
            // the trigger that startRoute disabled. Player control is restored for actorKind 3
            // only when such a trigger is held.
            this.facing = this.returnDirection;
            this.returnToIdle(true);
            if (this.reservedScript != null) {
               this.reservedScript.setActive(true);
               if (this.actorKind == 3) {
                  BattleScene.playerControl = this.game.savedPlayerControl;
               }
            }

            this.routeSequence = null;
            return;
         }

         char dir = this.routeSequence[this.routeIndex].charAt(0);
         int steps = this.routeSequence[this.routeIndex].charAt(1) - 48;
         // A bad digit leaves routeIndex where it is, so the same message repeats every tick until
         // the route is replaced.
         if (steps < 0 || steps > 9) {
            GameCanvas.showMessage(new StringBuffer().append("routeLogic step wrong:").append(this.routeSequence[this.routeIndex]).toString());
            return;
         }

         // Merge consecutive steps in the same direction.
         for(int next = this.routeIndex + 1; next < this.routeSequence.length && this.routeSequence[next].charAt(0) == dir; ++next) {
            steps += this.routeSequence[next].charAt(1) - 48;
            ++this.routeIndex;
         }

         switch(dir) {
         case 'D':
         case 'd':
            // A zero count only turns the actor to the idle frame; the next step runs on the
            // following tick.
            if (steps == 0) {
               if (this.followsDirection) {
                  this.setAction(0);
               }

               ++this.routeIndex;
            } else {
               // With followsDirection false, the walk frame is the opposite direction's and
               // facing is left unchanged. Example: a 'D' step shows action 6 while moving down.
               if (this.followsDirection) {
                  this.setAction(4);
                  this.facing = 1;
               } else {
                  this.setAction(6);
               }

               this.setTarget(this.pixelX, this.pixelY + steps * 16);
               this.routeStage = 2;
            }
            break;
         case 'L':
         case 'l':
            if (steps == 0) {
               if (this.followsDirection) {
                  this.setAction(1);
               }

               ++this.routeIndex;
            } else {
               if (this.followsDirection) {
                  this.setAction(5);
                  this.facing = 2;
               } else {
                  this.setAction(7);
               }

               this.setTarget(this.pixelX - steps * 16, this.pixelY);
               this.routeStage = 2;
            }
            break;
         case 'R':
         case 'r':
            if (steps == 0) {
               if (this.followsDirection) {
                  this.setAction(3);
               }

               ++this.routeIndex;
            } else {
               if (this.followsDirection) {
                  this.setAction(7);
                  this.facing = 3;
               } else {
                  this.setAction(5);
               }

               this.setTarget(this.pixelX + steps * 16, this.pixelY);
               this.routeStage = 2;
            }
            break;
         case 'U':
         case 'u':
            if (steps == 0) {
               if (this.followsDirection) {
                  this.setAction(2);
               }

               ++this.routeIndex;
            } else {
               if (this.followsDirection) {
                  this.setAction(6);
                  this.facing = 0;
               } else {
                  this.setAction(4);
               }

               this.setTarget(this.pixelX, this.pixelY - steps * 16);
               this.routeStage = 2;
            }
            break;
         default:
            GameCanvas.showMessage(new StringBuffer().append("routeLogic dir wrong:").append(this.routeSequence[this.routeIndex]).toString());
         }

         this.lastDirection = this.facing;
      } else if (this.routeStage == 2) {
         // The route's direction is restored each tick, undoing the turn toward the player made
         // below while stopped.
         this.facing = this.lastDirection;
         short oldX = this.pixelX;
         short oldY = this.pixelY;
         // Each axis moves by its speed but is clamped to the target, so it never overshoots.
         // Example: x 30, target 32 and speed 4 end at 32.
         if (this.pixelX < this.targetX) {
            this.pixelX = (short)Math.min(this.pixelX + this.speedX, this.targetX);
         } else if (this.pixelX > this.targetX) {
            this.pixelX = (short)Math.max(this.pixelX - this.speedX, this.targetX);
         }

         if (this.pixelY < this.targetY) {
            this.pixelY = (short)Math.min(this.targetY, this.pixelY + this.speedY);
         } else if (this.pixelY > this.targetY) {
            this.pixelY = (short)Math.max(this.targetY, this.pixelY - this.speedY);
         }

         if (this.patrolling) {
            boolean stopped = false;
            if (BattleScene.pendingScript == this) {
               // facing ^ 1 swaps 0 with 1 and 2 with 3, giving the direction opposite to the
               // player's facing.
               this.facing = (byte)(BattleScene.player.facing ^ 1);
               stopped = true;
            }

            if (!this.game.player.inFlight && BattleScene.overlaps(this, this.game.player)) {
               stopped = true;
            } else {
               this.returnDirection = this.facing;
               if (this.facing == 1) {
                  this.setAction(4);
               } else if (this.facing == 0) {
                  this.setAction(6);
               } else if (this.facing == 2) {
                  this.setAction(5);
               } else if (this.facing == 3) {
                  this.setAction(7);
               }
            }

            // Stopping puts the actor back at its previous position but keeps the target, so the
            // step resumes on a later tick when nothing blocks it.
            if (stopped) {
               this.pixelX = oldX;
               this.pixelY = oldY;
               if (this.facing == 1) {
                  this.setAction(0);
               } else if (this.facing == 0) {
                  this.setAction(2);
               } else if (this.facing == 2) {
                  this.setAction(1);
               } else if (this.facing == 3) {
                  this.setAction(3);
               }
            }
         }

         if (this.pixelX == this.targetX && this.pixelY == this.targetY) {
            ++this.routeIndex;
            this.routeStage = 1;
         }
      }

   }

   /**
    * Sets the interaction script.
    *
    * @param listener listener to store
    */
   public void setListener(Script listener) {
      this.listener = listener;
   }

   /**
    * Sets the interaction script resource name loaded lazily.
    *
    * @param resourceName script resource name
    */
   public void setResourceName(String resourceName) {
      this.resourceName = resourceName;
   }

   /**
    * Sends this actor's interaction string to its listener.
    *
    * @param message interaction string
    * @return true when a script accepted the string
    */
   public boolean deliverMessage(String message) {
      // A null result from loadScript leaves listener null, so the load is tried again on the next
      // message.
      if (this.listener == null && this.resourceName != null && !this.resourceName.equals("")) {
         this.setListener(ImageManager.loadScript(this.resourceName));
      }

      if (this.listener != null) {
         this.listener.start(message);
         return true;
      } else {
         return false;
      }
   }

/**
 * Sets the active route.
 *
 * @param doneTrigger trigger disabled during the route and enabled after it
 * @param route route text
 * @param direction return direction, or -1 to keep current direction
 * @param useTrigger whether to enable a trigger when complete
 * @param autoSetDirection whether walking changes the direction frame
 */
   public void startRoute(Script doneTrigger, String route, int direction, boolean useTrigger, boolean autoSetDirection) {
      this.followsDirection = autoSetDirection;
      this.setRoute(route, direction);
      if (useTrigger) {
         this.reservedScript = doneTrigger;
         // doneTrigger must be non-null when useTrigger is true. It stays disabled until
         // followRoute reaches the end of the route.
         this.reservedScript.setActive(false);
      } else {
         this.reservedScript = null;
      }

   }

   /**
    * Adds an entry to the patrol list.
    *
    * @param route route text
    * @param timer pause before next patrol route
    * @param list route indexes reachable from this entry
    */
   public void addRouteEntry(String route, int timer, byte[] list) {
      if (this.patrolRoutes == null) {
         this.patrolRoutes = new Vector();
         this.patrolPauses = new byte[0];
         // The first entry's pause also seeds the countdown. The sign is kept only in
         // patrolPauses, where a negative value means walk back.
         this.patrolTimer = (byte)Math.abs(timer);
      }

      this.patrolling = true;
      this.patrolRoutes.addElement(route);
      this.patrolRoutes.addElement(list);
      byte[] oldPauses = this.patrolPauses;
      // patrolPauses grows by one per entry and always has patrolRoutes.size() / 2 elements. Entry
      // i's route is at 2*i and its reachable list at 2*i + 1.
      this.patrolPauses = new byte[this.patrolRoutes.size() / 2];
      System.arraycopy(oldPauses, 0, this.patrolPauses, 0, oldPauses.length);
      // The byte cast wraps timers outside -128..127.
      this.patrolPauses[this.patrolPauses.length - 1] = (byte)timer;
   }

   /**
    * Parses route text into two-character instructions.
    *
    * @param route route text
    * @param returnDirection return direction, or -1 to keep current direction
    */
   private void setRoute(String route, int returnDirection) {
      int length = route.length();
      // Each step is a direction letter plus a digit, so odd-length text is rejected and the
      // current route and mode stay as they were. Example: "U2R3" splits into "U2" and "R3".
      if (length % 2 != 0) {
         GameCanvas.showMessage(new StringBuffer().append("setRoute wrong:").append(route).toString());
      } else {
         int count = length / 2;
         this.routeSequence = new String[count];

         for(int i = 0; i < count; ++i) {
            this.routeSequence[i] = route.substring(i * 2, i * 2 + 2);
         }

         this.routeIndex = 0;
         this.routeStage = 1;
         // -1 keeps the facing the actor has when the route starts.
         if (returnDirection == -1) {
            this.returnDirection = this.facing;
         } else {
            this.returnDirection = (byte)returnDirection;
         }

         this.setMode(30);
      }

   }

   /**
    * Chooses the frame direction needed to face the target point.
    *
    * @param targetX target X coordinate
    * @param targetY target Y coordinate
    */
   public void chooseDirection(int targetX, int targetY) {
      if (this.waitingForTarget) {
         // Horizontal distance is checked first, with a dead zone of half the hit box. Example:
         // with hitWidth 16 the actor turns right when the target is 8 px or more to the right,
         // and left when it is more than 8 px to the left. Inside both dead zones the target
         // counts as reached.
         if (this.pixelX - targetX <= -(this.hitWidth / 2)) {
            this.facing = 3;
         } else if (this.pixelX - targetX > this.hitWidth / 2) {
            this.facing = 2;
         } else if (this.pixelY - targetY <= -(this.hitHeight / 2)) {
            this.facing = 1;
         } else if (this.pixelY - targetY > this.hitHeight / 2) {
            this.facing = 0;
         } else {
            this.waitingForTarget = false;
            this.returnToIdle(true);
         }

         // When not moving, the actor returns to idle on every call, even if the target is not
         // reached.
         if (!this.moving) {
            this.returnToIdle(true);
         }
      }

   }

   /**
    * Returns from facing mode to the active idle frame.
    *
    * @param force whether to force idle mode
    */
   public void returnToIdle(boolean force) {
      // Only modes 1 and 8 return to idle unless forced. Clearing waitLimit also stops the
      // periodic wait frame in cycleRoute.
      if (this.mode == 1 || force || this.mode == 8) {
         this.setMode(0);
         if (this.facing == 1) {
            this.setAction(0);
         } else if (this.facing == 0) {
            this.setAction(2);
         } else if (this.facing == 2) {
            this.setAction(1);
         } else if (this.facing == 3) {
            this.setAction(3);
         }

         this.waitLimit = 0;
      }

   }

   /**
    * Sets the facing direction and starts walking.
    *
    * @param direction direction constant
    */
   public void setDirection(int direction) {
      this.facing = (byte)direction;
      this.setMode(1);
   }

   /**
    * Sets movement speed without turning the actor.
    *
    * @param x horizontal speed
    * @param y vertical speed
    */
   public void setSpeed(int x, int y) {
      this.speedX = (byte)x;
      this.speedY = (byte)y;
   }

   /**
    * Starts a forced movement/wait cycle.
    *
    * @param mode behavior mode
    * @param exitAt frame to show while waiting
    * @param delay pending count given to the control, at least 1
    * @param repeat wait repetitions before exiting
    */
   public void beginWait(int mode, int exitAt, int delay, int repeat) {
      // Delays of 0 or below become 1.
      if (delay <= 0) {
         delay = 1;
      }

      this.waitLimit = (byte)repeat;
      this.waitAction = (byte)exitAt;
      // Starting waitCount at waitLimit makes waitTick show the wait frame on the first tick.
      this.waitCount = this.waitLimit;
      this.finished = false;
      this.sprite.pendingCount = (byte)delay;
      this.setAction(this.waitAction);
      this.setMode(mode);
   }

   /**
    * Sets the idle overlay animation if none is set, or clears it.
    *
    * @param sprite animation or null
    */
   public void setMarkSprite(Sprite sprite) {
      // An existing mark is only replaced after it has been cleared with null.
      if (this.markSprite == null || sprite == null) {
         this.markSprite = sprite;
      }

   }

   /**
    * Safely sets the owned scene control frame.
    *
    * @param action frame to set
    */
   public void setAction(int action) {
      // Actions at or past getActionCount() are ignored, so a sprite with fewer actions keeps its
      // current one.
      if (action >= this.sprite.getActionCount()) {
         return;
      }
      this.sprite.setAction(action);
   }

   /**
    * Starts a blink animation.
    *
    * @param count number of blink ticks
    * @param stayHidden whether the actor stays hidden after blinking
    */
   public void startBlink(int count, boolean stayHidden) {
      this.blinking = true;
      this.keepBlinking = stayHidden;
      this.blinkLimit = (byte)count;
      this.blinkCount = 0;
   }
}
