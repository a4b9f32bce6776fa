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

    public SpriteSheet(int imageId2, int frameWidth2, int frameHeight2, int columns2, int rows2, SpriteFrame[] frames2) {
        this.imageId = imageId2;
        this.frameWidth = frameWidth2;
        this.frameHeight = frameHeight2;
        this.columns = columns2;
        this.rows = rows2;
        this.frames = frames2;
        this.order = new int[frames2.length];
        resetOrder();
    }

    public static SpriteSheet load(String resourcePath) {
        InputStream reader = SpriteSheet.class.getResourceAsStream(resourcePath);
        if (reader == null) {
            return null;
        }
        SpriteSheet result = null;
        try {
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
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
                return result;
            } else {
                int version = GameUtil.readByte(reader);
                if (version != 1) {
                    try {
                        reader.close();
                    } catch (IOException e3) {
                        e3.printStackTrace();
                    }
                    return result;
                }
                int sheetFrameWidth = GameUtil.readShort(reader, 1);
                int sheetFrameHeight = GameUtil.readShort(reader, 1);
                int sheetColumns = GameUtil.readShort(reader, 1);
                int sheetRows = GameUtil.readShort(reader, 1);
                int frameCount = GameUtil.readInt(reader, 1);
                SpriteFrame[] frames2 = new SpriteFrame[frameCount];
                for (int i = 0; i < frameCount; i++) {
                    int flags = GameUtil.readByte(reader);
                    int duration = GameUtil.readByte(reader);
                    int offsetX = GameUtil.readByte(reader);
                    int offsetY = GameUtil.readByte(reader);
                    int layer = GameUtil.readByte(reader);
                    int dataCount = GameUtil.readByte(reader);
                    int[] zData = null;
                    if (dataCount != 0) {
                        zData = new int[dataCount];
                        for (int j = 0; j < dataCount; j++) {
                            zData[j] = GameUtil.readInt(reader, 1);
                        }
                    }
                    frames2[i] = new SpriteFrame(flags, duration, offsetX, offsetY, layer, zData);
                }
                result = new SpriteSheet(imgId, sheetFrameWidth, sheetFrameHeight, sheetColumns, sheetRows, frames2);
                try {
                    reader.close();
                } catch (IOException e4) {
                    e4.printStackTrace();
                }
                return result;
            }
        } catch (IOException e5) {
            e5.printStackTrace();
            try {
                reader.close();
            } catch (IOException e6) {
                e6.printStackTrace();
            }
            return result;
        } catch (Throwable th) {
            try {
                reader.close();
            } catch (IOException e7) {
                e7.printStackTrace();
            }
            throw th;
        }
    }

    public void resetOrder() {
        for (int i = 0; i < this.order.length; i++) {
            this.order[i] = i;
        }
    }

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
        int frameIndex2 = frameIndex;
        if (frameIndex2 <= this.order.length - 1 && frameIndex2 >= 0) {
            int frameValue = this.order[frameIndex2];
            int srcX = (frameValue % this.columns) * this.frameWidth;
            int srcY = (frameValue / this.columns) * this.frameHeight;
            if (g != null) {
                if (TileMap.alphaEnabled) {
                    ImageManager.drawImageRegion(g, ImageManager.getFrameImage(this.imageId, frameValue, colorShift, false), x, y, 0, 0, this.frameWidth, this.frameHeight, 20, colorShift, false);
                } else {
                    ImageManager.drawQueuedImage(g, this.imageId, x, y, srcX, srcY, this.frameWidth, this.frameHeight, 20, colorShift);
                }
            } else if (TileMap.alphaEnabled) {
                ImageManager.queueImageFrame(this.imageId, x, y, frameValue, this.frameWidth, this.frameHeight, 20, colorShift, y + this.frames[frameValue].duration * this.frameHeight, false);
            } else {
                ImageManager.queueImageRegion(this.imageId, x, y, srcX, srcY, this.frameWidth, this.frameHeight, 20, colorShift, y + this.frames[frameValue].duration * this.frameHeight);
            }
        }
    }

    public void release() {
        ImageManager.resetImageSlot(this.imageId);
    }
}
