package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A NinePatch object. Can be stretched to any size.
 */
public class NinePatch {
   /** Drawing style: 0 image frame, 1 bordered, 2 beveled. */
   public byte kind = 0;
   /** Corner image id. */
   private short slot;
   /** Edge piece image ids. */
   private short[] pieces;
   
   /** Indexes into pieces, pieceMetrics and cornerSize. */
   public static byte LEFT = 1;
   public static byte TOP = 0;
   public static byte RIGHT = 1;
   public static byte BOTTOM = 0;
   public static byte WIDTH = 0;
   public static byte HEIGHT = 1;
   public static byte OFFSET = 2;
   /** Corner image width and height. */
   public short[] cornerSize;
   /** X coordinate of the top-left corner image. */
   private short leftX;
   /** Y coordinate of the top-left corner image. */
   private short topY;
   /** X coordinate of the bottom-left corner image. */
   private short innerLeftX;
   /** Y coordinate of the bottom-left corner image. */
   private short innerBottomY;
   /** X coordinate of the top-right corner image. */
   private short innerRightX;
   /** Y coordinate of the top-right corner image. */
   private short innerTopY;
   /** X coordinate of the bottom-right corner image. */
   private short rightX;
   /** Y coordinate of the bottom-right corner image. */
   private short bottomY;
   /** Width, height and offset of each edge piece. */
   public short[][] pieceMetrics;
   /** Number of left-border repetitions to fill the area. */
   private short leftRepeats;
   /** Number of top-border repetitions to fill the area. */
   private short topRepeats;
   /** Number of bottom-border repetitions to fill the area. */
   private short bottomRepeats;
   /** Number of right-border repetitions to fill the area. */
   private short rightRepeats;
   /** Selected background index, or -1 for no fill. */
   public byte imageIndex = 0;
   /** Background fill colors for the image frame style. */
   public int[] imageIds;
   /** Fixed thickness for the non-image styles. */
   private byte borderCount;
   /** Stroke colors for the outline styles. */
   private int[] borderColors = new int[2];
   /** Fill color for the simple styles. */
   private int fillColor;

   /** Create an empty nine-patch. */
   public NinePatch() {
   }

   /**
    * Create a copy of a nine-patch. 
    * @param original NinePatch to copy.
    */
   public NinePatch(NinePatch original) {
      if (original.kind == 0) {
         this.kind = 0;
         this.slot = original.slot;
         this.pieces = original.pieces;
         this.cornerSize = original.cornerSize;
         this.pieceMetrics = original.pieceMetrics;
         this.imageIndex = original.imageIndex;
      } else if (original.kind == 1) {
         this.kind = 1;
         this.borderCount = original.borderCount;
         this.borderColors = original.borderColors;
         this.imageIndex = original.imageIndex;
         this.fillColor = original.fillColor;
      } else if (original.kind == 2) {
         this.kind = 2;
         this.borderCount = original.borderCount;
         this.borderColors = original.borderColors;
         this.imageIndex = original.imageIndex;
         this.fillColor = original.fillColor;
      }
      this.imageIds = original.imageIds;
   }

   /**
    * Load a nine-patch resource.
    * @param patchSlot Corner image id.
    * @param piecesIn Edge piece image ids.
    * @param capsIn Offsets of the edge pieces, or null.
    * @param imagesIn Background fill colors.
    */
   public NinePatch(int patchSlot, short[] piecesIn, byte[] capsIn, int[] imagesIn) { 
      this.load(patchSlot, piecesIn, capsIn, imagesIn);
   }

   /**
    * Copies the image frame of another nine-patch with new background colors.
    */
   public void copyFrom(NinePatch other, int[] ids) {
      this.kind = 0;
      this.slot = other.slot;
      this.pieces = other.pieces;
      this.cornerSize = other.cornerSize;
      this.pieceMetrics = other.pieceMetrics;
      this.imageIds = ids;
   }

   /**
    * Load a nine-patch resource.
    * @param patchSlot Corner image id.
    * @param piecesIn Edge piece image ids.
    * @param capsIn Offsets of the edge pieces, or null.
    * @param imagesIn Background fill colors.
    */
   public void load(int patchSlot, short[] piecesIn, byte[] capsIn, int[] imagesIn) {
      this.kind = 0;
      this.slot = (short)patchSlot;
      this.pieces = piecesIn;
      this.cornerSize = new short[] { (short)ImageManager.getImageWidth(patchSlot), (short)ImageManager.getImageHeight(patchSlot) };
      this.pieceMetrics = new short[2][3];
      for (int edge = 0; edge < 2; edge++) {
         this.pieceMetrics[edge][0] = (short)ImageManager.getImageWidth(piecesIn[edge]);
         this.pieceMetrics[edge][1] = (short)ImageManager.getImageHeight(piecesIn[edge]);
         if (capsIn != null) this.pieceMetrics[edge][2] = capsIn[edge];
      }
      this.imageIds = imagesIn;
   }

   /**
    * Draw a framed patch.
    * @param render The canvas rendering object.
    * @param screenX X coordinate of the upper left corner.
    * @param screenY Y coordinate of the upper left corner.
    * @param borderWidth Width of the nine-patch.
    * @param borderHeight Height of the nine-patch.
    * @param tag Draw priority.
    */
   public void drawFrame(Graphics render, int screenX, int screenY, int borderWidth, int borderHeight, int tag) {
      layout(screenX, screenY,borderWidth, borderHeight);
      drawBackground(render, screenX,screenY, borderWidth, borderHeight, tag);
      drawRepeats(render, screenX,screenY, borderWidth, borderHeight, tag);
      drawEdges(render, tag);
   }

   /**
    * Fills the patch interior when a background exists.
    */
   private void drawBackground(Graphics render, int screenX, int screenY, int borderWidth, int borderHeight, int tag) {
      if (this.imageIds == null || this.imageIndex == -1) {
         return;
      }
      ImageManager.queueTyped((byte) 1, screenX + this.pieceMetrics[LEFT][OFFSET] + this.pieceMetrics[LEFT][WIDTH], 
            screenY + this.pieceMetrics[TOP][OFFSET] + this.pieceMetrics[TOP][HEIGHT], 
            borderWidth - this.pieceMetrics[LEFT][WIDTH] - this.pieceMetrics[LEFT][OFFSET] - this.pieceMetrics[RIGHT][WIDTH] - this.pieceMetrics[RIGHT][OFFSET], 
            borderHeight - this.pieceMetrics[TOP][HEIGHT] - this.pieceMetrics[TOP][OFFSET] - this.pieceMetrics[BOTTOM][HEIGHT] - this.pieceMetrics[BOTTOM][OFFSET], 
            true, 20, this.imageIds[this.imageIndex], tag);
   }

   /**
    * Draw the four corners of the frame.
    * @param render Canvas drawing object.
    * @param tag Draw priority.
    */
   private void drawEdges(Graphics render, int tag) {
      ImageManager.queueImageAligned(this.slot, this.leftX,  this.topY,  20, 0, tag);
      ImageManager.queueImageAligned(this.slot, this.innerLeftX, this.innerBottomY,  20, 1,tag);
      ImageManager.queueImageAligned(this.slot, this.innerRightX, this.innerTopY,  20, 2,tag);
      ImageManager.queueImageAligned(this.slot, this.rightX, this.bottomY,  20, 3,tag);
   }


   /**
    * Draw the repeating sections of the nine-patch.
    * @param render The canvas rendering object.
    * @param baseX X coordinate of the upper left corner.
    * @param baseY Y coordinate of the upper left corner.
    * @param borderWidth Width of the nine-patch.
    * @param borderHeight Height of the nine-patch.
    * @param tag Draw priority.
    */
   private void drawRepeats(Graphics render,int baseX, int baseY, int borderWidth, int borderHeight, int tag) {
      int x = baseX;
      int y = baseY;
      // Draw left side.
      x += this.pieceMetrics[LEFT][OFFSET];
      y += this.cornerSize[HEIGHT];
      for (int counter = 0; counter < this.leftRepeats; counter++) {
         ImageManager.queueImageAligned(this.pieces[LEFT], x, y,  20, 0, tag);
         y += this.pieceMetrics[LEFT][HEIGHT];
      }
      ImageManager.queueImageRegion(this.pieces[LEFT], x, y,  0, 0, this.pieceMetrics[LEFT][WIDTH], this.innerBottomY - y,  20, 0, tag);
      // Draw top.
      x = baseX;
      y = baseY;
      y +=  this.pieceMetrics[TOP][OFFSET];
      x += this.cornerSize[WIDTH];
      for (int counter = 0; counter < this.topRepeats; counter++) {
         ImageManager.queueImageAligned(this.pieces[TOP], x, y,  20, 0, tag);
         x += this.pieceMetrics[TOP][WIDTH];
      }
      ImageManager.queueImageRegion(this.pieces[TOP], x, y,  0, 0, this.innerRightX - x, this.pieceMetrics[TOP][HEIGHT],  20, 0, tag);
      // Draw bottom.
      y = baseY;
      x = baseX;
      y -= this.pieceMetrics[BOTTOM][OFFSET];
      x += this.cornerSize[WIDTH];
      for (int counter = 0; counter < this.bottomRepeats; counter++) {
         ImageManager.queueImageAligned(this.pieces[BOTTOM], x, y + borderHeight - this.pieceMetrics[BOTTOM][HEIGHT], 
               20 , 1 ,tag);
         x += this.pieceMetrics[BOTTOM][WIDTH];
      }
      ImageManager.queueImageRegion(this.pieces[BOTTOM], x, y + borderHeight - this.pieceMetrics[BOTTOM][HEIGHT],  0, 0, this.rightX - x,
            this.pieceMetrics[BOTTOM][HEIGHT],  20, 1, tag);
      // Draw the right.
      x = baseX;
      y = baseY;
      x -= this.pieceMetrics[RIGHT][OFFSET];
      y += this.cornerSize[HEIGHT];
      for (int counter = 0; counter < this.rightRepeats; counter++) {
         ImageManager.queueImageAligned(this.pieces[RIGHT], x + borderWidth - this.pieceMetrics[RIGHT][WIDTH], y,
               20, 2, tag);
         y += this.pieceMetrics[RIGHT][HEIGHT];
      }
      ImageManager.queueImageRegion(this.pieces[RIGHT], x + borderWidth - this.pieceMetrics[RIGHT][WIDTH], y, 0,
            0, this.pieceMetrics[RIGHT][WIDTH], this.bottomY - y, 20, 2, tag);
   }
   /**
    * Calculate the corner positions and edge repetitions of the nine-patch.
    * @param layoutX X coordinate of the nine-patch.
    * @param layoutY Y coordinate of the nine-patch.
    * @param patchWidth Width of the nine-patch.
    * @param patchHeight Height of the nine-patch.
    */
   private void layout(int layoutX, int layoutY, int patchWidth, int patchHeight) {
      // Set upper left corner.
      this.leftX = (short)layoutX;
      this.topY = (short)layoutY;
      // Set lower left corner.
      this.innerLeftX = (short)layoutX;
      this.innerBottomY = (short)(layoutY + patchHeight - this.cornerSize[HEIGHT]);
      // Set upper right corner
      this.innerRightX = (short)(layoutX + patchWidth - this.cornerSize[WIDTH]);
      this.innerTopY = (short)(layoutY);
      // Set lower right corner.
      this.rightX = (short)(layoutX + patchWidth - this.cornerSize[WIDTH]);
      this.bottomY = (short)(layoutY + patchHeight - this.cornerSize[HEIGHT]);
      // Calculate number of repetitions of the sides.
      this.leftRepeats = (short)((patchHeight - this.cornerSize[HEIGHT] - this.cornerSize[HEIGHT]) / this.pieceMetrics[LEFT][HEIGHT]);
      this.topRepeats = (short)((patchWidth - this.cornerSize[WIDTH] - this.cornerSize[WIDTH]) / this.pieceMetrics[TOP][WIDTH]);
      this.bottomRepeats = (short)((patchWidth - this.cornerSize[WIDTH] - this.cornerSize[WIDTH]) / this.pieceMetrics[BOTTOM][WIDTH]);
      this.rightRepeats = (short)((patchHeight - this.cornerSize[HEIGHT] - this.cornerSize[HEIGHT]) / this.pieceMetrics[RIGHT][HEIGHT]);
   }


   /**
    * Draws a bordered patch.
    * @param render The canvas rendering object.
    * @param x X coordinate of the nine-patch.
    * @param y Y coordinate of the nine-patch.
    * @param nineWidth Width of the nine-patch.
    * @param nineHeight Height of the nine-patch.
    * @param tag Draw priority.
    */
   public void drawBordered(Graphics render,int x, int y, int nineWidth, int nineHeight, int tag) {
      render.setClip(x, y, nineWidth + 1, nineHeight + 1);
      if (this.imageIndex != -1) {
         ImageManager.queueTyped((byte) 1, x + this.borderCount, y + this.borderCount,
               nineWidth - this.borderCount, nineHeight - this.borderCount, true, 20, this.fillColor,tag);
      }
      for (int counter = 0; counter < this.borderCount; counter++) {
         ImageManager.queueTyped((byte) 1, x + counter, y + counter,
               nineWidth - 1 - counter * 2, nineHeight - 1- counter * 2, false, 20, this.borderColors[counter],tag);
      }
   }
   /**
    * Draws a beveled patch.
    * @param render The canvas rendering object.
    * @param x X coordinate of the nine-patch.
    * @param y Y coordinate of the nine-patch.
    * @param nineWidth Width of the nine-patch.
    * @param nineHeight Height of the nine-patch.
    * @param tag Draw priority.
    */
   public void drawBeveled(Graphics render, int x, int y, int nineWidth, int nineHeight, int tag) {
      if (this.imageIndex != -1) {
         ImageManager.queueTyped((byte) 1, x + 1, y + 1, nineWidth - 2, nineHeight - 2,
               true, 20, this.fillColor, tag);
      }
      ImageManager.queueTyped((byte) 1, x, y + 1, nineWidth, nineHeight - 2,
            false, 20, this.borderColors[0], tag);
      ImageManager.queueTyped((byte) 1, x + 1, y, nineWidth - 2, nineHeight,
            false, 20, this.borderColors[1], tag);
   }



   /**
    * Draws the patch with the default priority.
    */
   public void drawWithDefault(Graphics render, int x, int y, int nineWidth, int nineHeight) {
      this.drawByKind(render, x, y, nineWidth, nineHeight, 2000);
   }

   /**
    * Draw by nine-patch kind.
    * @param render The canvas rendering object.
    * @param x X coordinate of the nine-patch.
    * @param y Y coordinate of the nine-patch.
    * @param borderWidth Width of the nine-patch.
    * @param borderHeight Height of the nine-patch.
    * @param tag Draw priority.
    */
   public void drawByKind(Graphics render, int x, int y, int borderWidth, int borderHeight, int tag) {
      switch (this.kind) {
      case 0:
         this.drawFrame(render, x, y, borderWidth, borderHeight, tag);
         break;
      case 1:
         this.drawBordered(render, x, y, borderWidth, borderHeight, tag);
         break;
      case 2:
         this.drawBeveled(render, x, y, borderWidth, borderHeight, tag);
         break;
      }
   }

   /**
    * Draws the patch with another background index without changing the permanent one.
    */
   public void drawAsImage(Graphics render, int x, int y, int nineWidth, int nineHeight, int imageIndex) {
      byte oldImage = this.imageIndex;
      this.imageIndex = (byte)imageIndex;
      this.drawWithDefault(render,  x, y, nineWidth, nineHeight);
      this.imageIndex = (byte) oldImage;
   }
}
