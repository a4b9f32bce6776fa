package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A NinePatch object. Can be stretched to any size.
 */
public class NinePatch {
   /** Drawing style: 0 image frame, 1 bordered, 2 beveled. */
   public byte kind = 0;
   /** Corner image id. */
   private short cornerId;
   /** Edge piece image ids. */
   private short[] pieces;
   
   /** Indexes into pieces, pieceMetrics and cornerSize. */
   public static byte LEFT = 1;
   /**
    * TOP and BOTTOM share index 0, and LEFT and RIGHT share index 1. The two horizontal edges
    * therefore use one piece image and metrics row, and the two vertical edges use the other. load
    * reads only pieces[0] and pieces[1].
    */
   public static byte TOP = 0;
   public static byte RIGHT = 1;
   public static byte BOTTOM = 0;
   /**
    * WIDTH and HEIGHT index both cornerSize and each pieceMetrics row, while OFFSET applies only
    * to pieceMetrics.
    */
   public static byte WIDTH = 0;
   public static byte HEIGHT = 1;
   public static byte OFFSET = 2;
   /** Corner image width and height. */
   public short[] cornerSize;
   /** X coordinate of the top-left corner image. */
   private short topLeftX;
   /** Y coordinate of the top-left corner image. */
   private short topLeftY;
   /** X coordinate of the bottom-left corner image. */
   private short bottomLeftX;
   /** Y coordinate of the bottom-left corner image. */
   private short bottomLeftY;
   /** X coordinate of the top-right corner image. */
   private short topRightX;
   /** Y coordinate of the top-right corner image. */
   private short topRightY;
   /** X coordinate of the bottom-right corner image. */
   private short bottomRightX;
   /** Y coordinate of the bottom-right corner image. */
   private short bottomRightY;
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
   public byte backgroundIndex = 0;
   /** Background fill colors for the image frame style. */
   public int[] backgroundColors;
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
      // Arrays are shared by reference, not cloned, so changing an element of pieces,
      // pieceMetrics, cornerSize or borderColors through either object affects both. Corner
      // positions and repeat counts are not copied, because layout recomputes them on every
      // drawFrame.
      if (original.kind == 0) {
         this.kind = 0;
         this.cornerId = original.cornerId;
         this.pieces = original.pieces;
         this.cornerSize = original.cornerSize;
         this.pieceMetrics = original.pieceMetrics;
         this.backgroundIndex = original.backgroundIndex;
      } else if (original.kind == 1) {
         this.kind = 1;
         this.borderCount = original.borderCount;
         this.borderColors = original.borderColors;
         this.backgroundIndex = original.backgroundIndex;
         this.fillColor = original.fillColor;
      } else if (original.kind == 2) {
         this.kind = 2;
         this.borderCount = original.borderCount;
         this.borderColors = original.borderColors;
         this.backgroundIndex = original.backgroundIndex;
         this.fillColor = original.fillColor;
      }
      this.backgroundColors = original.backgroundColors;
   }

   /**
    * Load a nine-patch resource.
    * @param cornerId Corner image id.
    * @param pieces Edge piece image ids.
    * @param offsets Offsets of the edge pieces, or null.
    * @param colors Background fill colors.
    */
   public NinePatch(int cornerId, short[] pieces, byte[] offsets, int[] colors) { 
      this.load(cornerId, pieces, offsets, colors);
   }

   /**
    * Copies the image frame of another nine-patch with new background colors.
    */
   public void copyFrom(NinePatch other, int[] colors) {
      // backgroundIndex is not copied, so this object keeps its own value.
      this.kind = 0;
      this.cornerId = other.cornerId;
      this.pieces = other.pieces;
      this.cornerSize = other.cornerSize;
      this.pieceMetrics = other.pieceMetrics;
      this.backgroundColors = colors;
   }

   /**
    * Load a nine-patch resource.
    * @param cornerId Corner image id.
    * @param pieces Edge piece image ids.
    * @param offsets Offsets of the edge pieces, or null.
    * @param colors Background fill colors.
    */
   public void load(int cornerId, short[] pieces, byte[] offsets, int[] colors) {
      this.kind = 0;
      this.cornerId = (short)cornerId;
      this.pieces = pieces;
      // All four corners are laid out with this one size, taken from the corner image.
      this.cornerSize = new short[] { (short)ImageManager.getImageWidth(cornerId), (short)ImageManager.getImageHeight(cornerId) };
      this.pieceMetrics = new short[2][3];
      for (int edge = 0; edge < 2; edge++) {
         this.pieceMetrics[edge][0] = (short)ImageManager.getImageWidth(pieces[edge]);
         this.pieceMetrics[edge][1] = (short)ImageManager.getImageHeight(pieces[edge]);
         // With null offsets, the offset slot keeps the array default of 0.
         if (offsets != null) this.pieceMetrics[edge][2] = offsets[edge];
      }
      this.backgroundColors = colors;
   }

   /**
    * Draw a framed patch.
    * @param render The canvas rendering object.
    * @param screenX X coordinate of the upper left corner.
    * @param screenY Y coordinate of the upper left corner.
    * @param borderWidth Width of the nine-patch.
    * @param borderHeight Height of the nine-patch.
    * @param layer Draw priority.
    */
   public void drawFrame(Graphics render, int screenX, int screenY, int borderWidth, int borderHeight, int layer) {
      // layout must run first because drawRepeats and drawEdges read the corner positions and
      // repeat counts it stores. Skipping it would leave values from the previous call's size.
      layout(screenX, screenY,borderWidth, borderHeight);
      drawBackground(render, screenX,screenY, borderWidth, borderHeight, layer);
      drawRepeats(render, screenX,screenY, borderWidth, borderHeight, layer);
      drawEdges(render, layer);
   }

   /**
    * Fills the patch interior when a background exists.
    */
   private void drawBackground(Graphics render, int screenX, int screenY, int borderWidth, int borderHeight, int layer) {
      if (this.backgroundColors == null || this.backgroundIndex == -1) {
         return;
      }
      // The fill sits inside the edge pieces, not the corners. Example: screenX 10 with edge
      // offset 2 and width 6 on each side, and borderWidth 100, gives x 18 and width 100 - 8 - 8 =
      // 84. backgroundIndex must be a valid index into backgroundColors.
      ImageManager.queueTyped((byte) 1, screenX + this.pieceMetrics[LEFT][OFFSET] + this.pieceMetrics[LEFT][WIDTH], 
            screenY + this.pieceMetrics[TOP][OFFSET] + this.pieceMetrics[TOP][HEIGHT], 
            borderWidth - this.pieceMetrics[LEFT][WIDTH] - this.pieceMetrics[LEFT][OFFSET] - this.pieceMetrics[RIGHT][WIDTH] - this.pieceMetrics[RIGHT][OFFSET], 
            borderHeight - this.pieceMetrics[TOP][HEIGHT] - this.pieceMetrics[TOP][OFFSET] - this.pieceMetrics[BOTTOM][HEIGHT] - this.pieceMetrics[BOTTOM][OFFSET], 
            true, 20, this.backgroundColors[this.backgroundIndex], layer);
   }

   /**
    * Draw the four corners of the frame.
    * @param render Canvas drawing object.
    * @param layer Draw priority.
    */
   private void drawEdges(Graphics render, int layer) {
      // One corner image serves all four corners, and each call passes a different value from 0 to
      // 3 in the argument after 20.
      ImageManager.queueImageAligned(this.cornerId, this.topLeftX,  this.topLeftY,  20, 0, layer);
      ImageManager.queueImageAligned(this.cornerId, this.bottomLeftX, this.bottomLeftY,  20, 1,layer);
      ImageManager.queueImageAligned(this.cornerId, this.topRightX, this.topRightY,  20, 2,layer);
      ImageManager.queueImageAligned(this.cornerId, this.bottomRightX, this.bottomRightY,  20, 3,layer);
   }


   /**
    * Draw the repeating sections of the nine-patch.
    * @param render The canvas rendering object.
    * @param baseX X coordinate of the upper left corner.
    * @param baseY Y coordinate of the upper left corner.
    * @param borderWidth Width of the nine-patch.
    * @param borderHeight Height of the nine-patch.
    * @param layer Draw priority.
    */
   private void drawRepeats(Graphics render,int baseX, int baseY, int borderWidth, int borderHeight, int layer) {
      int x = baseX;
      int y = baseY;
      // Draw left side.
      x += this.pieceMetrics[LEFT][OFFSET];
      y += this.cornerSize[HEIGHT];
      for (int counter = 0; counter < this.leftRepeats; counter++) {
         ImageManager.queueImageAligned(this.pieces[LEFT], x, y,  20, 0, layer);
         y += this.pieceMetrics[LEFT][HEIGHT];
      }
      // The last tile is a partial region clipped to end where the bottom-left corner starts.
      // Example: patch height 100, corner height 8 and piece height 10 give 8 whole tiles ending
      // at y+88. This region then covers the remaining 4 px up to bottomLeftY at y+92. Its height
      // is 0 when the whole tiles fit exactly.
      ImageManager.queueImageRegion(this.pieces[LEFT], x, y,  0, 0, this.pieceMetrics[LEFT][WIDTH], this.bottomLeftY - y,  20, 0, layer);
      // Draw top.
      x = baseX;
      y = baseY;
      y +=  this.pieceMetrics[TOP][OFFSET];
      x += this.cornerSize[WIDTH];
      for (int counter = 0; counter < this.topRepeats; counter++) {
         ImageManager.queueImageAligned(this.pieces[TOP], x, y,  20, 0, layer);
         x += this.pieceMetrics[TOP][WIDTH];
      }
      ImageManager.queueImageRegion(this.pieces[TOP], x, y,  0, 0, this.topRightX - x, this.pieceMetrics[TOP][HEIGHT],  20, 0, layer);
      // Draw bottom.
      y = baseY;
      x = baseX;
      // The bottom offset is subtracted, moving the strip up from the outer edge, just as the top
      // offset moves the top strip down.
      y -= this.pieceMetrics[BOTTOM][OFFSET];
      x += this.cornerSize[WIDTH];
      for (int counter = 0; counter < this.bottomRepeats; counter++) {
         ImageManager.queueImageAligned(this.pieces[BOTTOM], x, y + borderHeight - this.pieceMetrics[BOTTOM][HEIGHT], 
               20 , 1 ,layer);
         x += this.pieceMetrics[BOTTOM][WIDTH];
      }
      ImageManager.queueImageRegion(this.pieces[BOTTOM], x, y + borderHeight - this.pieceMetrics[BOTTOM][HEIGHT],  0, 0, this.bottomRightX - x,
            this.pieceMetrics[BOTTOM][HEIGHT],  20, 1, layer);
      // Draw the right.
      x = baseX;
      y = baseY;
      // The right offset likewise moves the right strip inward from the outer edge.
      x -= this.pieceMetrics[RIGHT][OFFSET];
      y += this.cornerSize[HEIGHT];
      for (int counter = 0; counter < this.rightRepeats; counter++) {
         ImageManager.queueImageAligned(this.pieces[RIGHT], x + borderWidth - this.pieceMetrics[RIGHT][WIDTH], y,
               20, 2, layer);
         y += this.pieceMetrics[RIGHT][HEIGHT];
      }
      ImageManager.queueImageRegion(this.pieces[RIGHT], x + borderWidth - this.pieceMetrics[RIGHT][WIDTH], y, 0,
            0, this.pieceMetrics[RIGHT][WIDTH], this.bottomRightY - y, 20, 2, layer);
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
      this.topLeftX = (short)layoutX;
      this.topLeftY = (short)layoutY;
      // Set lower left corner.
      this.bottomLeftX = (short)layoutX;
      this.bottomLeftY = (short)(layoutY + patchHeight - this.cornerSize[HEIGHT]);
      // Set upper right corner
      this.topRightX = (short)(layoutX + patchWidth - this.cornerSize[WIDTH]);
      this.topRightY = (short)(layoutY);
      // Set lower right corner.
      this.bottomRightX = (short)(layoutX + patchWidth - this.cornerSize[WIDTH]);
      this.bottomRightY = (short)(layoutY + patchHeight - this.cornerSize[HEIGHT]);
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
    * @param layer Draw priority.
    */
   public void drawBordered(Graphics render,int x, int y, int nineWidth, int nineHeight, int layer) {
      render.setClip(x, y, nineWidth + 1, nineHeight + 1);
      if (this.backgroundIndex != -1) {
         ImageManager.queueTyped((byte) 1, x + this.borderCount, y + this.borderCount,
               nineWidth - this.borderCount, nineHeight - this.borderCount, true, 20, this.fillColor,layer);
      }
      // Each ring is inset one more pixel on every side. Example: x 0, nineWidth 50 and
      // borderCount 2 give rings at x 0 width 49 and x 1 width 47, and the fill at x 2 width 48.
      // borderCount must not exceed borderColors.length, which the field initializer sets to 2.
      for (int counter = 0; counter < this.borderCount; counter++) {
         ImageManager.queueTyped((byte) 1, x + counter, y + counter,
               nineWidth - 1 - counter * 2, nineHeight - 1- counter * 2, false, 20, this.borderColors[counter],layer);
      }
   }
   /**
    * Draws a beveled patch.
    * @param render The canvas rendering object.
    * @param x X coordinate of the nine-patch.
    * @param y Y coordinate of the nine-patch.
    * @param nineWidth Width of the nine-patch.
    * @param nineHeight Height of the nine-patch.
    * @param layer Draw priority.
    */
   public void drawBeveled(Graphics render, int x, int y, int nineWidth, int nineHeight, int layer) {
      // Here backgroundIndex only switches the fill on or off: -1 skips it, and any other value
      // uses fillColor.
      if (this.backgroundIndex != -1) {
         ImageManager.queueTyped((byte) 1, x + 1, y + 1, nineWidth - 2, nineHeight - 2,
               true, 20, this.fillColor, layer);
      }
      // The two rectangles cross. The first spans the full width but starts 1 px lower and is 2 px
      // shorter. The second spans the full height but is inset 1 px on each side. Neither covers
      // the four corner points of the box. The colors are always borderColors[0] and [1], whatever
      // borderCount is.
      ImageManager.queueTyped((byte) 1, x, y + 1, nineWidth, nineHeight - 2,
            false, 20, this.borderColors[0], layer);
      ImageManager.queueTyped((byte) 1, x + 1, y, nineWidth - 2, nineHeight,
            false, 20, this.borderColors[1], layer);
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
    * @param layer Draw priority.
    */
   public void drawByKind(Graphics render, int x, int y, int borderWidth, int borderHeight, int layer) {
      // Kinds other than 0, 1 and 2 draw nothing.
      switch (this.kind) {
      case 0:
         this.drawFrame(render, x, y, borderWidth, borderHeight, layer);
         break;
      case 1:
         this.drawBordered(render, x, y, borderWidth, borderHeight, layer);
         break;
      case 2:
         this.drawBeveled(render, x, y, borderWidth, borderHeight, layer);
         break;
      }
   }

   /**
    * Draws the patch with another background index without changing the permanent one.
    */
   public void drawWithBackground(Graphics render, int x, int y, int nineWidth, int nineHeight, int backgroundIndex) {
      byte oldBackground = this.backgroundIndex;
      // The byte cast wraps values outside -128..127. The previous index is put back after the
      // draw, so the stored index is unchanged once this returns.
      this.backgroundIndex = (byte)backgroundIndex;
      this.drawWithDefault(render,  x, y, nineWidth, nineHeight);
      this.backgroundIndex = oldBackground;
   }
}
