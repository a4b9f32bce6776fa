/*
 * Wraps a Sprite with a pixel position, hitbox, combat values and a movement target, owned by a
 * BattleScene. tick advances the sprite's animation and, once the current animation finishes,
 * switches to any queued action. Drawing goes through the sprite, either with the actor's own
 * depth and vertical offset or with a depth the caller supplies.
 */
package unnamed;

public class Actor {
   public short pixelX;
   public short pixelY;
   public short hitWidth;
   public short hitHeight;
   public short id;
   public byte facing;
   public byte mode;
   public byte slideDirection = -1;
   public short targetX;
   public short targetY;
   public BattleScene game;
   public Sprite sprite;
   public byte actorKind;
   public short attack;
   public short hitChance;
   public short critChance;
   public boolean moving;
   public boolean mirrored;
   public boolean visible = true;
   public byte speedX = 6;
   public byte speedY = 6;
   public boolean hasDrawDepth;
   public short drawDepth = -1;
   /**
    * -1 means no action is queued; tick applies a queued action and then resets this to -1.
    */
   public byte queuedAction = -1;
   public byte frameLoops;
   public byte yOffset;

   public Actor(BattleScene scene) {
      this.game = scene;
   }

   public void setPosition(int x, int y) {
      this.pixelX = (short)x;
      this.pixelY = (short)y;
   }

   public void setTarget(int x, int y) {
      this.targetX = (short)x;
      this.targetY = (short)y;
   }

   /**
    * Integer division maps pixels to 16-pixel tiles, e.g. pixelX 37 gives tile 2; Java division
    * truncates toward zero, so pixelX -5 also gives tile 0.
    */
   public int getTileX() {
      return this.pixelX / 16;
   }

   public int getTileY() {
      return this.pixelY / 16;
   }

   public int getCurrentAction() {
      return this.sprite.getAction();
   }

   /**
    * Values at or past the sprite's action count are rejected with a console message and leave the
    * current action unchanged.
    */
   public void setAction(int action) {
      if(action >= this.sprite.getActionCount()) {
         System.out.println("\u52a8\u4f5c\u8bbe\u7f6e\u9519\u8bef  " + this + " " + action);
      } else {
         this.sprite.setAction(action);
      }
   }

   public void tick() {
      if(this.sprite != null) {
         this.sprite.update();
         // The queued action waits until the current animation reports finished, and clearing the
         // queue makes sure it is applied once.
         if(this.queuedAction != -1 && this.sprite.isFinished()) {
            this.sprite.setAction(this.queuedAction);
            this.queuedAction = -1;
         }
      }

   }

   public void drawAt(int x, int y) {
      if(this.sprite != null) {
         // With hasDrawDepth set, drawDepth picks the draw layer; in both cases yOffset shifts the
         // sprite vertically.
         if(this.hasDrawDepth) {
            this.sprite.draw(x, y + this.yOffset, this.drawDepth);
         } else {
            this.sprite.draw(x, y + this.yOffset);
         }
      }

   }

   /**
    * Unlike drawAt, this ignores yOffset and hasDrawDepth and uses the caller's depth.
    */
   public void draw(int x, int y, int depth) {
      if(this.sprite != null) {
         this.sprite.draw(x, y, depth);
      }

   }
}
