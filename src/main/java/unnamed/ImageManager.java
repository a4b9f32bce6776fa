/*
 * Loads, caches and draws the game's images and related resources. Config readers, sprites and
 * models are cached in hashtables keyed by name, and each cache is cleared before a lookup when
 * free memory is under 50 KB. Images are loaded by resource index from plain PNGs, palette files
 * or packed archive entries, and kept in a per-index slot row that can also hold split frames and
 * their transformed copies. Drawing is deferred: the queue methods record each item into parallel
 * arrays at queueWriteIndex, and drawQueue sorts the items by layer, draws them shifted by the
 * camera view and then resets the queue. While caching is enabled, every image requested is
 * flagged, so the set can be collected with getUsedImageIds and loaded in one pass by
 * preloadImages.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageManager implements ResourceIds
{
	static Hashtable configCache = new Hashtable();
	static Hashtable spriteCache = new Hashtable();
	static Hashtable modelCache = new Hashtable();
	public static Random random = new Random();
	/**
	 * Copies the reference held in BattleScene.camera when this class initializes, so a later
	 * reassignment of that field is not seen here.
	 */
	public static TileMap viewPort = BattleScene.camera;
	/**
	 * One row per resource index. A row of length 10 is unsplit and loadImage uses only slot 0.
	 * splitImage and splitImageRegions replace the row with count*8 slots, a multiple of 8 and
	 * never 10, which is why length 10 marks an unsplit row.
	 */
	private static Image[][] imageCache = new Image[ResourceIds.resourcePaths.length][10];
	public static byte numberGlyphWidth = 7;
	public static byte numberGlyphHeight = 7;
	/**
	 * Next slot to fill in the parallel arrays below; addToQueue wraps it to 0 at 800.
	 */
	static int queueWriteIndex = 0;
	/**
	 * Slot indices in the order they were queued; sortQueue reorders the first queueCount entries
	 * by priority before drawing.
	 */
	public static int[] drawOrder = new int[800];
	public static short queueCount = 0;
    /**
     * Parallel per-slot arrays whose meaning depends on commandType: lines keep their end point in
     * width/height, frame items keep the frame index in clipX, and for frame items filled holds
     * the transformOnDraw flag.
     */
    static short[] clipX = new short[800];
    static short[] clipY = new short[800];
    static short[] clipWidth = new short[800];
    static short[] clipHeight = new short[800];
	static short[] posX = new short[800];
	static short[] posY = new short[800];
	static short[] width = new short[800];
	static short[] height = new short[800];
	static short[] arcWidth = new short[800];
	static short[] arcHeight = new short[800];
	static short[] priority = new short[800];
	static short[] imageId = new short[800];
	static int[] anchor = new int[800];
	static int[] frame = new int[800];
	static boolean[] filled = new boolean[800];
	static int[] color = new int[800];
	static String[] text = new String[800];
	static byte[] commandType = new byte[800];
	static int[][] blocks = new int[800][];
	/**
	 * Holds the last pixel block built by queueTyped for type 8; the block itself is also stored
	 * per slot in blocks.
	 */
	public static int[] pixels = null;
	private static DataInputStream resourceStream;
	private static String currentResource = "";
	/**
	 * Read position inside the current archive, measured in the same units as its offset table (0
	 * right after the header).
	 */
	private static int streamPosition = 0;
	/**
	 * Entry offset table per archive file name, filled the first time that file's header is read.
	 */
	private static Hashtable resourceOffsets = new Hashtable();
	private static boolean[] usedImageFlags = new boolean[ResourceIds.resourcePaths.length];
	public static boolean cacheEnabled;
	public static int[] rgbBuffer = null;

	/**
	 * On a miss, builds a ConfigReader, loads it and caches it under the name. Because of the
	 * memory check, a call made while memory is low always reloads.
	 */
	public static ConfigReader getConfig(String name)
	{
		if (Runtime.getRuntime().freeMemory() < 50 * 1024)
		{
			configCache.clear();
		}

		if (configCache.containsKey(name))
		{
			return (ConfigReader) configCache.get(name);
		}

		ConfigReader reader = new ConfigReader();
		reader.loadResource(name);
		configCache.put(name, reader);
		return reader;
	}

	/**
	 * Returns null when the ScriptManager throws, after the error message has been shown.
	 */
	public static Script loadScript(String name)
	{
		Script script = null;

		try
		{
			script = ScriptManager.getInstance().getOrCreate(name);
		}
		catch (Exception e)
		{
			GameCanvas.showMessage("载入脚本错误:" + name);
			e.printStackTrace();
		}

		return script;
  }

  /**
   * Re-fetches by sheet and png name, so the copy goes through the sprite cache like any other
   * request; a null source gives null.
   */
  public static Sprite copySprite(Sprite source)
  {
    Sprite copy = null;

    if (source != null)
    {
      copy = ImageManager.getSprite(source.sheetName, source.pngName);
    }

    return copy;
  }

  /**
   * Uses GameUtil.spriteFlag as the persistence flag.
   */
  public static Sprite getSprite(String sheetName, String pngName)
  {
    return ImageManager.getSpriteFlagged(sheetName, pngName, GameUtil.spriteFlag);
  }

	/**
	 * The cache is keyed by sheet name only. The cached sprite serves as a template: each hit
	 * builds a new Sprite from it and switches the png when the requested one differs.
	 */
	public static Sprite getSpriteFlagged(String sheetName, String pngName,
			boolean keepPersistent)
	{
		if (Runtime.getRuntime().freeMemory() < 50 * 1024)
		{
			spriteCache.clear();
		}

		Sprite sprite = null;

		if (spriteCache.containsKey(sheetName))
		{
			sprite = new Sprite((Sprite) spriteCache.get(sheetName));

			if (!sprite.pngName.equals(pngName))
			{
				sprite.setPng(pngName);
			}

			// Persistent sprites get their image cut into frameSize tiles. Non-persistent ones
			// restore an unsplit row if it was split earlier, and their png is flagged as used.
			if (keepPersistent)
      {
        sprite.keepLoaded = true;
        ImageManager.splitImage(sprite.resourceIndex, sprite.frameSize);
      }
      else
      {
        if (imageCache[sprite.resourceIndex].length != 10)
        {
          ImageManager.resetImageSlot(sprite.resourceIndex);
        }

        ImageManager.markResourceUsed(pngName);
      }
		}
		else
		{
			try
			{
				// If load throws, the message is shown and this partly loaded sprite is still
				// returned, but it is not cached.
				sprite = new Sprite();
				sprite.keepLoaded = keepPersistent;
				sprite.load(sheetName, pngName);

				if (!keepPersistent)
				{
					if (imageCache[sprite.resourceIndex].length != 10)
					{
						ImageManager.resetImageSlot(sprite.resourceIndex);
					}

					ImageManager.markResourceUsed(pngName);
				}

				spriteCache.put(sheetName, sprite);
			}
			catch (Exception e)
			{
				GameCanvas.showMessage("Resource getKSprite wrong sprite : "
						+ sheetName + " png:" + pngName);
				e.printStackTrace();
			}
		}

		return sprite;
	}

	/**
	 * A null path returns null, but only after the memory check has run. A failed load caches
	 * nothing, so the next call tries again.
	 */
	public static Database getModel(String path)
	{
		if (Runtime.getRuntime().freeMemory() < 50 * 1024)
		{
			modelCache.clear();
		}

		if (path == null)
		{
			return null;
		}

		if (modelCache.containsKey(path))
		{
			return (Database) modelCache.get(path);
		}

		Database model = null;

		try
		{
			model = Database.load(path);
			modelCache.put(path, model);
			return model;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	public static void clearModelCache()
	{
		modelCache.clear();
	}

	/**
	 * Fixed layer 2000 with no transform.
	 */
	public static void queueShape(int imageIndex, int x, int y, int srcX,
			int srcY, int srcWidth, int srcHeight, int anchorMode)
	{
		ImageManager.queueImageRegion(imageIndex, x, y, srcX, srcY, srcWidth, srcHeight,
				anchorMode, 0, 2000);
	}

	/**
	 * Reads the image's size through getImageById, so queueing an image loads it if needed.
	 */
	public static void queueImage(int imageIndex, int x, int y, int anchorMode)
	{
		ImageManager.queueImageRegion(imageIndex, x, y, 0, 0, ImageManager
				.getImageById(imageIndex).getWidth(), ImageManager.getImageById(imageIndex)
				.getHeight(), anchorMode, 0, 2000);
	}

	public static void queueImageAligned(int imageIndex, int x, int y,
			int anchorMode, int transform, int layer)
	{
		ImageManager.queueImageRegion(imageIndex, x, y, 0, 0, ImageManager
				.getImageById(imageIndex).getWidth(), ImageManager.getImageById(imageIndex)
				.getHeight(), anchorMode, transform, layer);
	}

	/**
	 * The end point travels in width and height, and the visibility test receives it in the size
	 * positions. Visibility is tested on the coordinates as given, before the camera offset that
	 * drawQueue subtracts.
	 */
	public static void queueLine(int x, int y, int endX, int endY,
			int anchorMode, int rgb, int layer)
	{
		if (ImageManager.isOnScreen(x, y, endX, endY, anchorMode))
		{
			commandType[queueWriteIndex] = 3;
			// Casting to short wraps coordinates outside -32768..32767.
			posX[queueWriteIndex] = (short) x;
			posY[queueWriteIndex] = (short) y;
			width[queueWriteIndex] = (short) endX;
			height[queueWriteIndex] = (short) endY;
			anchor[queueWriteIndex] = anchorMode;
			color[queueWriteIndex] = rgb;
			priority[queueWriteIndex] = (short) layer;
			ImageManager.addToQueue();
		}
	}

	public static void queueImageRegion(int imageIndex, int x, int y, int srcX,
			int srcY, int srcWidth, int srcHeight, int anchorMode, int transform, int layer)
	{
		if (ImageManager.isOnScreen(x, y, srcWidth, srcHeight, anchorMode))
		{
			ImageManager.imageId[queueWriteIndex] = (short) imageIndex;
			posX[queueWriteIndex] = (short) x;
			posY[queueWriteIndex] = (short) y;
			ImageManager.clipX[queueWriteIndex] = (short) srcX;
			ImageManager.clipY[queueWriteIndex] = (short) srcY;
			ImageManager.clipWidth[queueWriteIndex] = (short) srcWidth;
			clipHeight[queueWriteIndex] = (short) srcHeight;
			ImageManager.anchor[queueWriteIndex] = anchorMode;
			ImageManager.frame[queueWriteIndex] = transform;
			ImageManager.priority[queueWriteIndex] = (short) layer;
			commandType[queueWriteIndex] = 5;
			ImageManager.addToQueue();
		}
	}

	/**
	 * The frame index is stored in clipX; at draw time getFrameImage turns it, plus the transform,
	 * into an image slot.
	 */
	public static void queueImageFrame(int imageIndex, int x, int y, int frameIndex,
			int frameWidth, int frameHeight, int anchorMode, int transform, int layer, boolean transformOnDraw)
	{
		if (ImageManager.isOnScreen(x, y, frameWidth, frameHeight, anchorMode))
		{
			ImageManager.imageId[queueWriteIndex] = (short) imageIndex;
			posX[queueWriteIndex] = (short) x;
			posY[queueWriteIndex] = (short) y;
			ImageManager.clipX[queueWriteIndex] = (short) frameIndex;
			ImageManager.clipWidth[queueWriteIndex] = (short) frameWidth;
			clipHeight[queueWriteIndex] = (short) frameHeight;
			ImageManager.anchor[queueWriteIndex] = anchorMode;
			ImageManager.frame[queueWriteIndex] = transform;
			ImageManager.priority[queueWriteIndex] = (short) layer;
			commandType[queueWriteIndex] = 6;
			ImageManager.filled[queueWriteIndex] = transformOnDraw;
			ImageManager.addToQueue();
		}
	}

	public static void queueTyped(byte type, int x, int y, int w,
			int h, boolean fill, int anchorMode, int rgb, int layer)
	{
		if (ImageManager.isOnScreen(x, y, w, h, anchorMode))
		{
			commandType[queueWriteIndex] = type;
			posX[queueWriteIndex] = (short) x;
			posY[queueWriteIndex] = (short) y;
			width[queueWriteIndex] = (short) w;
			height[queueWriteIndex] = (short) h;
			ImageManager.anchor[queueWriteIndex] = anchorMode;
			ImageManager.color[queueWriteIndex] = rgb;
			ImageManager.filled[queueWriteIndex] = fill;
			ImageManager.priority[queueWriteIndex] = (short) layer;

			// type 8 draws a solid block of pixels via drawRGB
			if (type == 8)
			{
				// Allocates a fresh w*h block filled with rgb, for example 12 ints for w=4, h=3.
				// drawQueuedItem releases it after one draw.
				pixels = new int[w * h];
				int i = 0;
				while (i < pixels.length)
				{
					pixels[i] = rgb;
					i++;
				}

				blocks[queueWriteIndex] = pixels;
			}

			ImageManager.addToQueue();
		}
	}

	/**
	 * Text gets no visibility test. A zero clip size tells drawQueuedItem to leave the clip alone.
	 */
	public static void queueText(String str, int x, int y, int anchorMode,
			int rgb, int layer)
	{
		commandType[queueWriteIndex] = 4;
		text[queueWriteIndex] = str;
		posX[queueWriteIndex] = (short) x;
		posY[queueWriteIndex] = (short) y;
		clipX[queueWriteIndex] = 0;
		clipY[queueWriteIndex] = 0;
		clipWidth[queueWriteIndex] = 0;
		clipHeight[queueWriteIndex] = 0;
		anchor[queueWriteIndex] = anchorMode;
		color[queueWriteIndex] = rgb;
		priority[queueWriteIndex] = (short) layer;
		ImageManager.addToQueue();
	}

	/**
	 * The clip rectangle is applied in screen coordinates as given, without the camera offset that
	 * is applied to the text position.
	 */
	public static void queueTextClipped(String str, int x, int y,
			int clipLeft, int clipTop, int clipW, int clipH, int anchorMode, int rgb, int layer)
	{
		commandType[queueWriteIndex] = 4;
		text[queueWriteIndex] = str;
		posX[queueWriteIndex] = (short) x;
		posY[queueWriteIndex] = (short) y;
		ImageManager.clipX[queueWriteIndex] = (short) clipLeft;
		clipY[queueWriteIndex] = (short) clipTop;
		clipWidth[queueWriteIndex] = (short) clipW;
		clipHeight[queueWriteIndex] = (short) clipH;
		anchor[queueWriteIndex] = anchorMode;
		color[queueWriteIndex] = rgb;
		priority[queueWriteIndex] = (short) layer;
		ImageManager.addToQueue();
	}

	/**
	 * Type 0 is drawn as a round rectangle, with arcW/arcH as corner arcs. Type 2 is drawn as an
	 * arc, with arcW/arcH as start and sweep angles. Type 1 is a plain rectangle.
	 */
	public static void queueGeometry(int type, int x, int y, int w,
			int h, int arcW, int arcH, boolean fill, int anchorMode, int rgb,
			int layer)
	{
		if (ImageManager.isOnScreen(x, y, w, h, anchorMode))
		{
			commandType[queueWriteIndex] = (byte) type;
			posX[queueWriteIndex] = (short) x;
			posY[queueWriteIndex] = (short) y;
			width[queueWriteIndex] = (short) w;
			height[queueWriteIndex] = (short) h;
			ImageManager.arcWidth[queueWriteIndex] = (short) arcW;
			ImageManager.arcHeight[queueWriteIndex] = (short) arcH;
			ImageManager.filled[queueWriteIndex] = fill;
			ImageManager.anchor[queueWriteIndex] = anchorMode;
			ImageManager.color[queueWriteIndex] = rgb;
			ImageManager.priority[queueWriteIndex] = (short) layer;
			ImageManager.addToQueue();
		}
	}

  /**
   * The path has no extension; a leading slash and ".png" are added. Returns null on failure.
   */
  private static Image loadPng(String path)
	{
		Image image = null;

		try
		{
			image = Image.createImage(ImageManager.class.getResourceAsStream("/" + path + ".png"));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return image;
	}

	/**
	 * Reuses the open stream when it belongs to the same file. Otherwise it opens a new one,
	 * resets streamPosition to 0 and reads past the header, so later reads start at the first
	 * entry.
	 */
	private static void openResourceStream(String resourceName)
	{
		if ((resourceStream != null) && (currentResource.equals(resourceName)))
		{
			return;
		}

		resourceStream = new DataInputStream("a".getClass()
				.getResourceAsStream("/" + resourceName));
		currentResource = resourceName;
		streamPosition = 0;
		ImageManager.readResourceHeader(resourceStream);
	}

	/**
	 * Header layout: a byte entry count, a short total header size, then per entry a UTF name and
	 * an int offset. The first read of a file stores the offsets. Later reads skip headerSize - 3,
	 * the 3 being the count byte and size short already consumed. Returns the header size, or 0 on
	 * an I/O error.
	 */
	private static int readResourceHeader(DataInputStream stream)
	{
		String entryName = null;

		try
		{
			byte entryCount = stream.readByte();
			short headerSize = stream.readShort();

			if (!resourceOffsets.containsKey(currentResource))
			{
				int[] offsets = new int[entryCount];
				int i = 0;

				while (i < entryCount)
				{
					entryName = stream.readUTF();
					offsets[i] = stream.readInt();
					++i;
				}

				resourceOffsets.put(currentResource, offsets);
			}
			else
			{
				// offsets already known; skip the rest of the header
				stream.skip(headerSize - 3);
			}

			return headerSize;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return 0;
	}

	/**
	 * Descriptor fields: [1] index into resourceFiles, [2] entry index, [3] resource index of the
	 * base image. Entry i spans offsets[i-1] to offsets[i], and entry 0 spans 0 to offsets[0].
	 * With offsets {100, 250, 400}, entry 1 is 150 bytes starting at 100.
	 */
	private static Image loadPackedImage(String descriptor)
	{
		String[] parts = GameUtil.split(descriptor, '|');
		String fileName = ResourceIds.resourceFiles[Integer
				.parseInt(parts[1])];
		int entryIndex = Integer.parseInt(parts[2]);
		int baseIndex = Integer.parseInt(parts[3]);

		try
		{
			// Closing and reopening restarts reading just after the header with streamPosition 0,
			// so both later forward skips are measured from a known point.
			if (resourceStream != null)
			{
				resourceStream.close();
			}

			resourceStream = null;
			ImageManager.openResourceStream(fileName);
			int[] offsets = (int[]) resourceOffsets.get(currentResource);
			int entryLength;

			if ((entryIndex > 0) && (streamPosition < offsets[entryIndex - 1]))
			{
				resourceStream
						.skip(offsets[entryIndex - 1]
								- streamPosition);
			}

			if (entryIndex != 0)
			{
				entryLength = offsets[entryIndex]
						- offsets[entryIndex - 1];
			}
			else
			{
				entryLength = offsets[entryIndex];
			}

			String baseName = resourceStream.readUTF();
			int baseSize = resourceStream.readInt();
			byte[] palette = new byte[resourceStream.readInt()];
			resourceStream.readFully(palette);
			// The entry holds only the base name, size and palette, so its end offset becomes the
			// new position.
			streamPosition = offsets[entryIndex];

			String[] baseParts = GameUtil
					.split(ResourceIds.resourcePaths[baseIndex], '|');

			int baseEntry = Integer.parseInt(baseParts[2]);
			int baseLength;

			if (baseEntry != 0)
			{
				baseLength = offsets[baseEntry]
						- offsets[baseEntry - 1];
			}
			else
			{
				baseLength = offsets[baseEntry];
			}

			byte[] pngData = new byte[ResourceIds.pngHeader.length
					+ ResourceIds.pngTrailer.length + baseLength];

			// Skips only forward, to the base entry's start.
			if ((baseEntry > 0) && (streamPosition < offsets[baseEntry - 1]))
			{
				streamPosition = (int) (streamPosition + resourceStream
						.skip(offsets[baseEntry - 1]
								- streamPosition));
			}

			// Base bytes go between the shared PNG header and trailer; the header is copied in
			// afterwards, then the palette overwrites the same bytes loadPlteImage patches.
			resourceStream.readFully(pngData, ResourceIds.pngHeader.length,
					baseLength);
			resourceStream.close();
			resourceStream = null;
			System.arraycopy(ResourceIds.pngHeader, 0, pngData, 0,
					ResourceIds.pngHeader.length);
			System.arraycopy(ResourceIds.pngTrailer, 0, pngData,
					ResourceIds.pngHeader.length + baseLength, ResourceIds.pngTrailer.length);
			// palette data replaces the base image's palette at offset 41
			System.arraycopy(palette, 0, pngData, 41, palette.length);
			return Image.createImage(pngData, 0, pngData.length);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Same offset scheme as loadPackedImage, but the entry itself is the image data. The stream
	 * stays open unless closeAfter is set, so consecutive loads from one file continue from
	 * streamPosition. The skip only moves forward.
	 */
	private static Image loadStreamImage(String descriptor, boolean closeAfter)
	{
		String[] parts = GameUtil.split(descriptor, '|');
		String fileName = ResourceIds.resourceFiles[Integer
				.parseInt(parts[1])];
		int entryIndex = Integer.parseInt(parts[2]);

		try
		{
			ImageManager.openResourceStream(fileName);
			int[] offsets = (int[]) resourceOffsets.get(currentResource);
			int entryLength;

			if (entryIndex != 0)
			{
				entryLength = offsets[entryIndex]
						- offsets[entryIndex - 1];
			}
			else
			{
				entryLength = offsets[entryIndex];
			}

			byte[] pngData = new byte[ResourceIds.pngHeader.length
					+ ResourceIds.pngTrailer.length + entryLength];

			if ((entryIndex > 0) && (streamPosition < offsets[entryIndex - 1]))
			{
				resourceStream.skip(offsets[entryIndex - 1]
						- streamPosition);
			}

			// The entry data is placed between the shared PNG header and trailer to form a
			// complete PNG in memory.
			resourceStream.readFully(pngData, ResourceIds.pngHeader.length, entryLength);
			streamPosition = offsets[entryIndex];
			System.arraycopy(ResourceIds.pngHeader, 0, pngData, 0,
					ResourceIds.pngHeader.length);
			System.arraycopy(ResourceIds.pngTrailer, 0, pngData,
					ResourceIds.pngHeader.length + entryLength, ResourceIds.pngTrailer.length);
			Image image = Image.createImage(pngData, 0, pngData.length);
			
			if (closeAfter)
			{
				resourceStream.close();
				resourceStream = null;
			}

			return image;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Takes decimal id strings, as produced by getUsedImageIds, and sorts them ascending with an
	 * insertion sort, so ["12","3","7"] loads 3, 7, then 12. The stream is closed only after the
	 * last load, so the archive loads in between share one forward-moving stream. Finally the
	 * vector is emptied and usage tracking stops.
	 */
	public static void preloadImages(Vector ids)
	{
		int size = ids.size();
		short[] sorted = new short[size];
		int index = 0;

		while (index < size)
		{
			sorted[index] = (short) Integer.parseInt(ids.elementAt(
					index).toString());
			++index;
		}

		index = 1;

		while (index < size)
		{
			if (sorted[index] < sorted[index - 1])
			{
				short value = sorted[index];
				int j = index - 1;

				do
				{
					sorted[j + 1] = sorted[j];
				}
				while ((--j >= 0) && (value < sorted[j]));

				sorted[j + 1] = value;
			}

			++index;
		}

		index = 0;

		while (index < sorted.length)
		{
			ImageManager.loadImage(sorted[index],
					index == (sorted.length - 1));
			++index;
		}

		ids.removeAllElements();
		cacheEnabled = false;
	}

	/**
	 * Without a viewport no offset is applied. The queue is reset after drawing, so each queued
	 * item is drawn in exactly one frame.
	 */
	public static void drawQueue(Graphics graphics)
	{
		ImageManager.sortQueue();
		int offsetX = 0;
		int offsetY = 0;

		if (viewPort != null)
		{
			offsetX = viewPort.viewX;
			offsetY = viewPort.viewY;
		}

		int k = 0;

		while (k < queueCount)
		{
			ImageManager.drawQueuedItem(graphics, drawOrder[k], offsetX, offsetY);
			++k;
		}

		ImageManager.resetQueue();
	}

	/**
	 * The slot arrays are not cleared; the next frame overwrites them.
	 */
	private static void resetQueue()
	{
		queueWriteIndex = 0;
		queueCount = 0;
	}

	/**
	 * Skips empty sizes and negative source origins, and clamps the region to the image. For an
	 * image 64 wide, srcX 48 with srcWidth 32 becomes 16.
	 */
	public static void drawImageRegion(Graphics graphics, Image image, int x,
			int y, int srcX, int srcY, int srcWidth, int srcHeight, int anchorMode,
			int transform, boolean applyTransform)
	{
		if ((srcWidth > 0) && (srcHeight > 0) && (srcX >= 0) && (srcY >= 0))
		{
			if ((srcX + srcWidth) > image.getWidth())
			{
				srcWidth = image.getWidth() - srcX;
			}

			if ((srcY + srcHeight) > image.getHeight())
			{
				srcHeight = image.getHeight() - srcY;
			}

			// When false, the caller passes an image that getFrameImage has already transformed,
			// so drawing with 0 avoids applying the transform twice.
			if (!applyTransform)
			{
				transform = 0;
			}

			graphics.drawRegion(image, srcX, srcY, srcWidth, srcHeight, transform, x, y, anchorMode);
		}
	}

	public static void drawQueuedImage(Graphics graphics, int imageIndex, int x,
			int y, int srcX, int srcY, int srcWidth, int srcHeight, int anchorMode, int transform)
	{
		ImageManager.drawImageRegion(graphics, ImageManager.getImageById(imageIndex),
				x, y, srcX, srcY, srcWidth, srcHeight, anchorMode, transform, true);
	}

	/**
	 * Subtracts the camera offset from the stored position, then draws according to commandType.
	 * Types without a case, such as 7, draw nothing.
	 */
	public static void drawQueuedItem(Graphics graphics, int slot, int offsetX,
			int offsetY)
	{
		int drawY = posY[slot] - offsetY;
		int drawX = posX[slot] - offsetX;

		switch (commandType[slot])
		{
		case 0:
			// For every other anchor the stored y is taken as the bottom edge and moved up by the
			// height.
			if (anchor[slot] != 20)
			{
				drawY -= height[slot];
			}

			graphics.setColor(color[slot]);

			if (filled[slot])
			{
				graphics.fillRoundRect(drawX, drawY, width[slot], height[slot], arcWidth[slot], arcHeight[slot]);
			}
			else
			{
				graphics.drawRoundRect(drawX, drawY, width[slot], height[slot], arcWidth[slot], arcHeight[slot]);
			}

			break;
		case 1:
			// Only these three anchors are adjusted: 36 lifts by the height, 33 also centres
			// horizontally, and 17 only centres. Any other anchor draws from the top-left.
			if (anchor[slot] == 36)
			{
				drawY -= height[slot];
			}
			else if (anchor[slot] == 33)
			{
				drawY -= height[slot];
				drawX -= width[slot] / 2;
			}
			else if (anchor[slot] == 17)
			{
				drawX -= width[slot] / 2;
			}

			graphics.setColor(color[slot]);

			if (filled[slot])
			{
				graphics.fillRect(drawX, drawY, width[slot], height[slot]);
			}
			else
			{
				graphics.drawRect(drawX, drawY, width[slot], height[slot]);
			}

			break;
		case 2:
			if (anchor[slot] != 20)
			{
				drawY -= height[slot];
			}

			graphics.setColor(color[slot]);

			if (filled[slot])
			{
				graphics.fillArc(drawX, drawY, width[slot], height[slot], arcWidth[slot], arcHeight[slot]);
			}
			else
			{
				graphics.drawArc(drawX, drawY, width[slot], height[slot], arcWidth[slot], arcHeight[slot]);
			}

			break;
		case 3:
			graphics.setColor(color[slot]);
			// The end point needs its own camera offset, because only the start was shifted above.
			graphics.drawLine(drawX, drawY, width[slot] - offsetX,
					height[slot] - offsetY);
			break;
		case 4:
			// The current clip is saved and restored so that a per-text clip never leaks into
			// later items.
			int savedClipX = graphics.getClipX();
			int savedClipY = graphics.getClipY();
			int savedClipWidth = graphics.getClipWidth();
			int savedClipHeight = graphics.getClipHeight();

			if ((clipWidth[slot] != 0) && (clipHeight[slot] != 0))
			{
				graphics.setClip(clipX[slot], clipY[slot], clipWidth[slot],
						clipHeight[slot]);
			}

			graphics.setColor(color[slot]);
			graphics.drawString(text[slot], drawX, drawY,
					anchor[slot]);
			graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
			break;
		case 5:
			ImageManager.drawQueuedImage(graphics, imageId[slot], drawX, drawY, clipX[slot], clipY[slot], clipWidth[slot], clipHeight[slot], anchor[slot], frame[slot]);
			break;
		case 6:
			// transformOnDraw decides the route: either the raw frame, transformed by drawRegion,
			// or a cached pre-transformed copy drawn untransformed.
			Image frameImage = ImageManager.getFrameImage(imageId[slot], clipX[slot], frame[slot], filled[slot]);
			ImageManager.drawImageRegion(graphics, frameImage, drawX, drawY, 0, 0, clipWidth[slot], clipHeight[slot], anchor[slot], frame[slot], filled[slot]);
			break;
		case 8:
			if (anchor[slot] == 36)
			{
				drawY -= height[slot];
			}
			else if (anchor[slot] == 33)
			{
				drawY -= height[slot];
				drawX -= width[slot] / 2;
			}
			else if (anchor[slot] == 17)
			{
				drawX -= width[slot] / 2;
			}

			graphics.drawRGB(blocks[slot], 0, width[slot], drawX, drawY, width[slot], height[slot], true);
			// The block is released after drawing, so its memory lasts only one frame.
			blocks[slot] = null;
		}
	}

	/**
	 * Normalizes by stripping ".plte", ".png", a leading slash and surrounding spaces, so
	 * "/ui/icon.png" becomes "ui/icon". Returns the first entry that equals the name, or starts
	 * with it and has its first '|' right after it (a packed descriptor), or, when it does not
	 * start with the name, ends with "/" plus the name. Returns -1 when nothing matches.
	 */
	public static short indexOfResource(String path)
	{
		if (path.endsWith(".plte"))
		{
			path = path
					.substring(0, (path.length() - ".plte" .length()));
		}

		if (path.endsWith(".png"))
		{
			path = path.substring(0, path.length() - ".png" .length());
		}

		if (path.startsWith("/"))
		{
			path = path.substring("/" .length(), path.length());
		}

		String trimmed = path.trim();
		int i = 0;

		while (i < ResourceIds.resourcePaths.length)
		{
			if (ResourceIds.resourcePaths[i].equals(trimmed))
			{
				return (short) i;
			}

			if (ResourceIds.resourcePaths[i].startsWith(trimmed))
			{
				if (ResourceIds.resourcePaths[i].indexOf("|") == trimmed.length())
				{
					return (short) i;
				}
			}
			else if (ResourceIds.resourcePaths[i].endsWith("/" + trimmed))
			{
				return (short) i;
			}
			++i;
		}

		System.out.println("[Cant Find String in Array] " + trimmed + "len"
				+ trimmed.length());
		return -1;
	}

	public static Image getImageByName(String name)
	{
		return getImageById(indexOfResource(name));
	}

	/**
	 * Slot 0 of a row holds the loaded image: type 1 is a PNG, 2 a palette file, 4 an archive
	 * entry and 5 a packed palette entry. Any other type, or a failed load, leaves the slot null,
	 * so the next call tries again. After a split, slot 0 holds the first frame, and that is what
	 * this returns.
	 */
	public static Image loadImage(int index, boolean closeStream)
	{
		Image image = imageCache[index][0];

		if (image == null)
		{
			if (ResourceIds.resourceTypes[index] == 1)
			{
				imageCache[index][0] = loadPng(ResourceIds.resourcePaths[index]);
			}
			else if (ResourceIds.resourceTypes[index] == 2)
			{
				imageCache[index][0] = loadPlteImage(ResourceIds.resourcePaths[index]);
			}
			else if (ResourceIds.resourceTypes[index] == 4)
			{
				imageCache[index][0] = loadStreamImage(ResourceIds.resourcePaths[index], closeStream);
			}
			else if (ResourceIds.resourceTypes[index] == 5)
			{
				imageCache[index][0] = loadPackedImage(ResourceIds.resourcePaths[index]);
			}

			image = imageCache[index][0];
		}

		return image;
	}

	/**
	 * Starts a fresh set of usage flags.
	 */
	public static void enableCache()
	{
		cacheEnabled = true;
		usedImageFlags = new boolean[ResourceIds.resourcePaths.length];
	}

	public static void markResourceUsed(String path)
	{
		if (cacheEnabled)
		{
			ImageManager.markImageUsed(indexOfResource(path));
		}
	}

	public static void markImageUsed(int index)
	{
		if (cacheEnabled)
		{
			usedImageFlags[index] = true;
		}
	}

	/**
	 * Clears the flag even while caching is disabled.
	 */
	public static void unmarkImageUsed(int index)
	{
		usedImageFlags[index] = false;
	}

	/**
	 * Indices are stored as decimal strings, the form preloadImages parses back.
	 */
	public static Vector getUsedImageIds()
	{
		Vector ids = new Vector();
		int i = 0;

		while (i < usedImageFlags.length)
		{
			if (usedImageFlags[i])
			{
				ids.addElement(new StringBuffer().append("").append(i)
						.toString());
			}

			++i;
		}

		return ids;
	}

	/**
	 * Closes the archive stream after each load.
	 */
	public static Image getImageById(int index)
	{
		return ImageManager.loadImage(index, true);
	}

	/**
	 * The .plte file holds a UTF base image name, the base PNG's byte length, a palette length and
	 * the palette bytes. The base PNG is read in full and the palette bytes overwrite it at offset
	 * 41 before decoding.
	 */
	public static Image loadPlteImage(String path)
	{
		Image image = null;

		try
		{
			InputStream paletteIn = "a".getClass()
					.getResourceAsStream("/" + path + ".plte");

			DataInputStream dataIn = new DataInputStream(paletteIn);

			String baseName = dataIn.readUTF();
			int pngLength = dataIn.readInt();
			byte[] palette = new byte[dataIn.readInt()];
			dataIn.readFully(palette);
			paletteIn.close();

			InputStream pngIn = "a".getClass()
					.getResourceAsStream(
							"/" + ResourceIds.resourcePaths[indexOfResource(baseName)] + ".png");

			byte[] pngData = new byte[pngLength];
			new DataInputStream(pngIn).readFully(pngData);
			// palette data replaces the base image's palette at offset 41
			System.arraycopy(palette, 0, pngData, 41, palette.length);

			image = Image.createImage(pngData, 0,
					pngData.length);

			pngIn.close();
			pngIn = null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return image;
	}

	public static int getImageHeight(int index)
	{
		return ImageManager.getImageById(index).getHeight();
	}

	public static int getImageWidth(int index)
	{
		return ImageManager.getImageById(index).getWidth();
	}

	/**
	 * Drops every loaded image, split frame and transformed copy before asking for garbage
	 * collection.
	 */
	public static void clearImageCache()
	{
		imageCache = null;
		imageCache = new Image[ResourceIds.resourcePaths.length][10];
		System.gc();
	}

	/**
	 * Also discards the loaded whole image, so the next getImageById reloads it from the resource.
	 */
	public static void resetImageSlot(int index)
	{
		imageCache[index] = null;
		imageCache[index] = new Image[10];
	}

	/**
	 * Edges count as touching, so (0,0,10,10) and (10,0,5,5) intersect.
	 */
	public static boolean intersects(int x1, int y1, int w1, int h1,
			int x2, int y2, int w2, int h2)
	{
		return (x1 <= (x2 + w2)) && (x2 <= (x1 + w1)) && (y1 <= (y2 + h2))
				&& (y2 <= (y1 + h1));
	}

	/**
	 * Anchor 3 treats x,y as the centre, and anchor 36 treats y as the bottom edge. For anchor 36
	 * with y=100 and h=20, the box starts at y=80. Every other anchor treats x,y as the top-left
	 * corner.
	 */
	public static final boolean isOnScreen(int x, int y, int w,
			int h, int anchorMode)
	{
		short screenWidth = GameCanvas.screenWidth;
		short screenHeight = GameCanvas.screenHeight;
		int left = 0;
		int top = 0;

		switch (anchorMode)
		{
		case 3:
			y -= h / 2;
			x -= w / 2;
			break;
		case 36:
			y -= h;
			break;
		default:
		}

		return ImageManager.intersects(x, y, w, h, left, top, screenWidth, screenHeight);
	}

	/**
	 * drawOrder stops growing at 800 items, but queueWriteIndex still wraps, so later items
	 * overwrite slots from 0 without being added to the order.
	 */
	private static void addToQueue()
	{
		if (queueCount < 800)
		{
			drawOrder[queueCount++] = queueWriteIndex;
		}

		if (++queueWriteIndex == 800)
		{
			queueWriteIndex = 0;
		}
	}

	/**
	 * Insertion sort on priority. It is stable, so items on the same layer keep their queue order:
	 * priorities [5,2,5] draw the second item, then the first, then the third.
	 */
	public static void sortQueue()
	{
		int i = 1;

		while (i < queueCount)
		{
			if (priority[drawOrder[i]] < priority[drawOrder[(i - 1)]])
			{
				int entry = drawOrder[i];
				int k = i - 1;

				do
				{
					drawOrder[k + 1] = drawOrder[k];
				}
				while ((--k >= 0) && (priority[entry] < priority[drawOrder[k]]));

				drawOrder[k + 1] = entry;
			}

			++i;
		}
	}

	public static void clearConfigCache()
	{
		configCache.clear();
	}

	public static void clearSpriteCache()
	{
		spriteCache.clear();
	}

	/**
	 * A row with n = length/8 frames keeps frames at 0..n-1 and the copy of frame f under
	 * transform t at f + n*t. A row of 32 slots has n=4, so frame 2 with transform 5 lives at slot
	 * 22. Copies are built lazily and cached. If no copy can be built, the untransformed frame is
	 * returned.
	 */
	public static Image getFrameImage(int index, int frameIndex, int transform,
			boolean transformOnDraw)
	{
		if ((transformOnDraw) || (transform == 0))
		{
			return imageCache[index][frameIndex];
		}

		// slots are grouped by transform: frameIndex + framesPerTransform * transform
		int framesPerTransform = imageCache[index].length / 8;
		Image image = imageCache[index][(frameIndex + (framesPerTransform * transform))];

		if (image != null)
		{
			return image;
		}

		if (transform <= 7)
		{
			image = ImageManager.rotateImage(
					imageCache[index][frameIndex], transform);
		}

		if (image == null)
		{
			return imageCache[index][frameIndex];
		}

		imageCache[index][(frameIndex + (framesPerTransform * transform))] = image;
		return image;
	}

	public static Image rotateImage(Image source, int transform)
	{
		return Image.createImage(source, 0, 0, source.getWidth(), source.getHeight(), transform);
	}

	/**
	 * Cuts the image into square tiles in row-major order and drops any partial tiles at the right
	 * and bottom edges. A 100x64 image with size 32 gives 3 columns and 2 rows, so 6 tiles and 48
	 * slots, with tile 4 at (32,32). The whole image is fetched before its row is replaced.
	 */
	public static void splitImage(int index, int tileSize)
	{
		Image source = getImageById(index);
		int columns = source.getWidth() / tileSize;
		int tileCount = columns
				* (source.getHeight() / tileSize);

		imageCache[index] = new Image[tileCount * 8];

		int tile = 0;

		while (tile < tileCount)
		{
			int tileX = (tile % columns) * tileSize;
			int tileY = (tile / columns) * tileSize;
			imageCache[index][tile] = Image.createImage(source,
					tileX, tileY, tileSize, tileSize, 0);
			++tile;
		}
	}

	/**
	 * Only splits an unsplit row. Each region lists x, y, width and height, and the row gets 8
	 * slots per region for transformed copies.
	 */
	public static void splitImageRegions(int index, short[][] regions)
	{
		if (imageCache[index].length == 10)
		{
			Image source = getImageById(index);
			int count = regions.length;
			imageCache[index] = new Image[count * 8];

			int i = 0;

			while (i < count)
			{
				imageCache[index][i] = Image.createImage(source,
						regions[i][0], regions[i][1], regions[i][2], regions[i][3], 0);
				++i;
			}
		}
	}
}
