/*
 * Reads a binary resource that lists image entries, each holding a horizontal offset, a size and
 * an image path. loadEntries checks a 32-bit magic value and a version byte, reads a short entry
 * count, then reads that many records of three shorts and a string. A name starting with "./" is
 * resolved from the resource root and any other name is resolved under TileMap.mapDir. A null
 * path, a missing resource, a header mismatch or an IOException makes it return null.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public class ImageEntry {
   short offsetX;
   public short width;
   public short height;
   public String imagePath;

   public ImageEntry(int offsetX, int width, int height, String imagePath) {
      this.offsetX = (short)offsetX;
      this.width = (short)width;
      this.height = (short)height;
      this.imagePath = imagePath;
   }

   public static ImageEntry[] loadEntries(String path) {
      if(path == null) {
         return null;
      } else {
         InputStream in = ImageEntry.class.getResourceAsStream(path);
         if(in == null) {
            return null;
         } else {
            ImageEntry[] entries;
            try {
               // The header is a fixed magic int followed by version 1; a mismatch returns null
               // instead of throwing.
               if(GameUtil.readInt(in, 0) != 1111840325) {
                  entries = null;
                  return entries;
               }

               if(GameUtil.readByte(in) != 1) {
                  entries = null;
                  return entries;
               }

               // The array is sized from the count read here, so a truncated file fails with an
               // IOException partway through the loop and the method returns null.
               int count = GameUtil.readShort(in, 1);
               entries = new ImageEntry[count];

               for(int index = 0; index < count; ++index) {
                  int offsetX = GameUtil.readShort(in, 1);
                  int width = GameUtil.readShort(in, 1);
                  int height = GameUtil.readShort(in, 1);
                  String name = GameUtil.readString(in, 0);
                  String fullPath;
                  // "./" marks a path relative to the resource root instead of the map folder
                  if(name.startsWith("./")) {
                     // substring(1) drops only the dot and keeps the slash, so "./a.png" becomes
                     // "/a.png"; a plain "a.png" is prefixed with the map folder instead.
                     fullPath = name.substring(1);
                  } else {
                     fullPath = TileMap.mapDir + name;
                  }

                  entries[index] = new ImageEntry(offsetX, width, height, fullPath);
               }
            } catch (IOException e) {
               e.printStackTrace();
               return null;
            } finally {
               // The finally block closes the stream on every path, including the early null
               // returns for a bad header.
               try {
                  in.close();
               } catch (IOException e) {
                  e.printStackTrace();
               }

            }

            return entries;
         }
      }
   }
}
