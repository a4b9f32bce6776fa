/*
 * Loads a grid of 16-bit tile words from a binary resource and decodes each word into frame, flag
 * and palette fields. load checks a magic int and version 3, reads the tile size and grid size as
 * shorts, then reads width*height tile shorts in row-major order. A missing resource, a header
 * mismatch or an IOException makes it return null. getTile bounds-checks coordinates, and the At
 * methods turn stored 1-based frame and palette fields into 0-based indices.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public class TileLayer {
   int tileWidth;
   int tileHeight;
   int width;
   int height;
   short[] tiles;

   public TileLayer(int tileWidth, int tileHeight, int width, int height, short[] tiles) {
      this.tileWidth = tileWidth;
      this.tileHeight = tileHeight;
      this.width = width;
      this.height = height;
      this.tiles = tiles;
   }

   public static TileLayer load(String path) {
      InputStream in = TileLayer.class.getResourceAsStream(path);
      if(in == null) {
         return null;
      } else {
         TileLayer layer;
         try {
            if(GameUtil.readInt(in, 0) != 1112293721) {
               layer = null;
               return layer;
            }

            if(GameUtil.readByte(in) != 3) {
               layer = null;
               return layer;
            }

            int tileWidth = GameUtil.readShort(in, 1);
            int tileHeight = GameUtil.readShort(in, 1);
            int width = GameUtil.readShort(in, 1);
            int height = GameUtil.readShort(in, 1);
            // Tiles are stored row-major, so a 20x15 grid reads 300 shorts.
            int count = width * height;
            short[] tiles = new short[count];

            for(int index = 0; index < count; ++index) {
               tiles[index] = (short)GameUtil.readShort(in, 1);
            }

            layer = new TileLayer(tileWidth, tileHeight, width, height, tiles);
         } catch (IOException e) {
            e.printStackTrace();
            return null;
         } finally {
            try {
               // The finally block closes the stream on every path, including the early null
               // returns.
               in.close();
            } catch (IOException e) {
               e.printStackTrace();
            }

         }

         return layer;
      }
   }

   public int getWidth() {
      return this.width;
   }

   public int getHeight() {
      return this.height;
   }

   public int getTileWidth() {
      return this.tileWidth;
   }

   public int getTileHeight() {
      return this.tileHeight;
   }

   public int getTile(int x, int y) {
      if(x >= 0 && x < this.width && y >= 0 && y < this.height) {
         // Row-major index: with width 20, (3, 2) maps to 2*20+3 = 43.
         return this.tiles[y * this.width + x];
      } else {
         // Out-of-range coordinates throw rather than clamp, so callers must stay inside 0 to
         // width-1 and 0 to height-1.
         throw new IndexOutOfBoundsException();
      }
   }

   // Tile word layout: bits 0-8 frame, bits 9-11 flags, bits 12-15 palette.
   public int getPaletteIndex(int tile) {
      // The & 15 mask removes sign extension from the stored short, e.g. a word with top nibble 15
      // is negative as a short, shifts to -1, and still decodes to 15.
      return tile >> 12 & 15;
   }

   public int getFrameIndex(int tile) {
      return tile >> 0 & 511;
   }

   public int getFlags(int tile) {
      return tile >> 9 & 7;
   }

   public int getPaletteAt(int x, int y) {
      // A stored field of 0 yields -1, so nonzero fields are 1-based, e.g. palette bits 3 give
      // index 2.
      return this.getPaletteIndex(this.getTile(x, y)) - 1;
   }

   public int getFrameAt(int x, int y) {
      // Frame fields are 1-based in the same way: a stored 0 gives -1, and a stored 5 gives frame
      // 4.
      return this.getFrameIndex(this.getTile(x, y)) - 1;
   }
}
