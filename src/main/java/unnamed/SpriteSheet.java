/*
 * Loads a sprite sheet description from a resource and draws or queues its frames. load checks a
 * magic header and version 1. It then reads the frame size, the grid size and the frame records,
 * and binds the result to an image id registered with ImageManager for the same path. order maps a
 * frame index to a grid cell number and starts as the identity. drawFrame turns that cell number
 * into a source rectangle. It draws at once when given a Graphics and queues the work when g is
 * null. When TileMap.alphaEnabled is set it uses a per-frame image instead of a region of the
 * whole sheet.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class SpriteSheet {
    public int imageId;
    int frameWidth;
    int frameHeight;
    int columns;
    int rows;
    SpriteFrame[] frames;
    int[] order;

    public SpriteSheet(int imageId, int frameWidth, int frameHeight, int columns, int rows, SpriteFrame[] frames) {
        this.imageId = imageId;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.columns = columns;
        this.rows = rows;
        this.frames = frames;
        // order has one entry per frame and is filled with 0, 1, 2, … by resetOrder.
        this.order = new int[frames.length];
        resetOrder();
    }

    /**
     * Returns null for a missing resource, an unregistered image path, a wrong magic value, a
     * version other than 1 or an IOException; the stream is closed on every path.
     */
    public static SpriteSheet load(String resourcePath) {
        InputStream reader = SpriteSheet.class.getResourceAsStream(resourcePath);
        if (reader == null) {
            return null;
        }
        SpriteSheet result = null;
        try {
            // The image must already be known to ImageManager under this same path, or loading
            // stops with null.
            short imgId = ImageManager.indexOfResource(resourcePath);
            if (imgId == -1) {
                System.out.println(new StringBuffer().append("获取图片错误     ").append(resourcePath).toString());
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return result;
            } else if (GameUtil.readInt(reader, 0) != 1112753492) {
                // File header magic does not match
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return result;
            } else {
                int version = GameUtil.readByte(reader);
                if (version != 1) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return result;
                }
                // Header fields in order: frame width, frame height, columns and rows as shorts,
                // then the frame count as an int.
                int sheetFrameWidth = GameUtil.readShort(reader, 1);
                int sheetFrameHeight = GameUtil.readShort(reader, 1);
                int sheetColumns = GameUtil.readShort(reader, 1);
                int sheetRows = GameUtil.readShort(reader, 1);
                int frameCount = GameUtil.readInt(reader, 1);
                SpriteFrame[] frames = new SpriteFrame[frameCount];
                for (int i = 0; i < frameCount; i++) {
                    // Each record holds six bytes (flags, duration, offsets, layer, data count)
                    // followed by that many ints; a count of 0 leaves indices null.
                    int flags = GameUtil.readByte(reader);
                    int duration = GameUtil.readByte(reader);
                    int offsetX = GameUtil.readByte(reader);
                    int offsetY = GameUtil.readByte(reader);
                    int layer = GameUtil.readByte(reader);
                    int dataCount = GameUtil.readByte(reader);
                    int[] indices = null;
                    if (dataCount != 0) {
                        indices = new int[dataCount];
                        for (int j = 0; j < dataCount; j++) {
                            indices[j] = GameUtil.readInt(reader, 1);
                        }
                    }
                    frames[i] = new SpriteFrame(flags, duration, offsetX, offsetY, layer, indices);
                }
                result = new SpriteSheet(imgId, sheetFrameWidth, sheetFrameHeight, sheetColumns, sheetRows, frames);
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return result;
            }
        } catch (IOException e) {
            e.printStackTrace();
            try {
                reader.close();
            } catch (IOException closeError) {
                closeError.printStackTrace();
            }
            return result;
        } catch (Throwable th) {
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Any other throwable is rethrown after the stream is closed.
            throw th;
        }
    }

    public void resetOrder() {
        for (int i = 0; i < this.order.length; i++) {
            this.order[i] = i;
        }
    }

    /**
     * Returns null when there are no frames or the index is out of range.
     */
    public final SpriteFrame getFrame(int frameIndex) {
        if (this.frames == null) {
            return null;
        }
        if (frameIndex < 0 || frameIndex >= this.frames.length) {
            return null;
        }
        return this.frames[frameIndex];
    }

    public final void drawFrame(Graphics g, int x, int y, int frameIndex, int colorShift) {
        // Out-of-range indexes draw nothing.
        if (frameIndex <= this.order.length - 1 && frameIndex >= 0) {
            int frameValue = this.order[frameIndex];
            // With 4 columns and 16-pixel frames, cell 6 gives srcX = (6%4)*16 = 32 and srcY =
            // (6/4)*frameHeight = frameHeight.
            int srcX = (frameValue % this.columns) * this.frameWidth;
            int srcY = (frameValue / this.columns) * this.frameHeight;
            if (g != null) {
                // In alpha mode the per-frame image is drawn from its origin 0,0; otherwise the
                // sheet region at srcX,srcY is used. Anchor 20 is Graphics.TOP|LEFT.
                if (TileMap.alphaEnabled) {
                    ImageManager.drawImageRegion(g, ImageManager.getFrameImage(this.imageId, frameValue, colorShift, false), x, y, 0, 0, this.frameWidth, this.frameHeight, 20, colorShift, false);
                } else {
                    ImageManager.drawQueuedImage(g, this.imageId, x, y, srcX, srcY, this.frameWidth, this.frameHeight, 20, colorShift);
                }
            } else if (TileMap.alphaEnabled) {
                // The last value passed is y plus the frame's raw duration byte times frameHeight,
                // looked up by the mapped cell number frameValue rather than frameIndex.
                ImageManager.queueImageFrame(this.imageId, x, y, frameValue, this.frameWidth, this.frameHeight, 20, colorShift, y + this.frames[frameValue].duration * this.frameHeight, false);
            } else {
                ImageManager.queueImageRegion(this.imageId, x, y, srcX, srcY, this.frameWidth, this.frameHeight, 20, colorShift, y + this.frames[frameValue].duration * this.frameHeight);
            }
        }
    }

    public void release() {
        // Frees the image slot only; frames and order stay in this object.
        ImageManager.resetImageSlot(this.imageId);
    }
}
