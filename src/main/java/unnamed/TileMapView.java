/*
 * Draws layer 0 of a tile map through an off-screen image used as a wrapping ring buffer slightly
 * larger than the screen. setClip and allocBuffer size the view and the buffer, and setFocus moves
 * the view in map pixels. updateViewport repaints only newly exposed tiles, or all of them on the
 * first call or after a large jump. paint copies the buffer out in up to four pieces split at the
 * wrap point.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMapView
{

   public TileMapView(TileMap tilemap)
    {
        map = tilemap;
        reset();
    }


    public void setDirty(boolean flag)
    {
        dirty = flag;
    }

    //先设定一个参考点
    public void setFocus(int focusX, int focusY)
    {
        viewX = focusX ;
        viewY = focusY ;
       
    }


//设置显示区域
    public void setClip(int left, int top, int width, int height)
    {
        clipX = left;
        clipY = top;
        clipW = width;
        clipH = height;
    }

    /**
     * Sizes the buffer in whole tiles with at least one spare column and row. A 176-pixel screen
     * with 16-pixel tiles gives 176 / 16 + 1 = 12 columns, and a 180-pixel one gives 11 + 1 + 1 =
     * 13. Needs tile sizes from reset().
     */
    public void allocBuffer(int screenWidth, int screenHeight)
    {
        //确定屏幕可以容纳多少个地图方块(宽)
        tilesAcross = screenWidth / tileWidth + 1;
        if(screenWidth % tileWidth != 0)
            tilesAcross++;
        tilesDown = screenHeight / tileHeight + 1;
        if(screenHeight % tileHeight != 0)
            tilesDown++;
        bufferWidth = tilesAcross * tileWidth; //整个可见区域宽
        bufferHeight = tilesDown * tileHeight; //整个可见区域高
        buffer = Image.createImage(bufferWidth, bufferHeight);
        bufferGraphics = buffer.getGraphics();
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
    }

    public void updateViewport()
    {
    	  int newCol = viewX / tileWidth;//计算x坐标是第几格
          int newRow = viewY / tileHeight;//计算y坐标是第几格
          int lastCol = lastX / tileWidth;
          int lastRow = lastY / tileHeight;
          
          if(newCol == cachedCol && newRow == cachedRow)
          {
              lastX = viewX;
              lastY = viewY;
              return;
          } 

        //首次绘制，或移动超过缓冲区能容纳的格数时整体重绘
        if(cachedCol == -1 && cachedRow == -1 || Math.abs(newCol - lastCol) >= tilesAcross || Math.abs(newRow - lastRow) >= tilesDown)
        {
            repaintRegion(newCol, newRow, newCol + tilesAcross, newRow + tilesDown);
        }
        else
        {
            //否则只重绘新露出的列和行
            int minCol = viewX >= lastX ? lastCol : newCol;
            int minRow = viewY >= lastY ? lastRow : newRow;
            int maxCol = (newCol + lastCol) - minCol;
            int maxRow = (newRow + lastRow) - minRow;
            // Column strip example: moving right from column 5 to 6 with 12 across gives minCol 5,
            // maxCol 6, colStart 17 and colEnd 18, so only column 17, the new right edge, is
            // redrawn. Moving left from 6 to 5 redraws column 5.
            int colStart = lastX < viewX ? minCol + tilesAcross : minCol;
            int colEnd = (colStart - minCol) + maxCol;
            if(colStart == colEnd)
            {
                if(viewX > lastX)
                {
                    colStart--;
                }
                else if(viewX < lastX)
                {
                    colEnd++;
                }
            }
            int rowTop = lastY <= viewY ? maxRow : minRow;
            repaintRegion(colStart, rowTop, colEnd, rowTop + tilesDown);//重绘列

            // Row strip, built the same way vertically; it spans columns maxCol to minCol +
            // tilesAcross, which leaves out the column the strip above already drew.
            int rowStart = lastY < viewY ? minRow + tilesDown : minRow;
            int rowEnd = lastY < viewY ? maxRow + tilesDown : maxRow;
            if(rowStart == rowEnd)
            {
                if(viewY > lastY)
                {
                    rowStart--;
                }
                else if(viewY < lastY)
                {
                    rowEnd++;
                }
            }
            repaintRegion(maxCol, rowStart, minCol + tilesAcross, rowEnd);//重绘行
        }
        cachedCol = newCol;
        cachedRow = newRow;
        
        lastX = viewX;
        lastY = viewY;
        
        
    }

    //把指定格子范围重绘到缓冲区
    public void repaintRegion(int xTileStart, int yTileStart, int xTileEnd, int yTileEnd)
    {
    	// Clamps the range to the map. Each tile lands at its position modulo the buffer size, so
    	// column 13 in a 12-column buffer of 16-pixel tiles lands at 13 * 16 % 192 = 16.
    	if(xTileStart < 0) xTileStart = 0;
    	if(yTileStart < 0) yTileStart = 0;
        if(xTileEnd > mapWidth) xTileEnd = mapWidth;
        if(yTileEnd > mapHeight) yTileEnd = mapHeight;
        if(xTileStart == xTileEnd || yTileStart == yTileEnd)
            return;

        for(int i = xTileStart; i < xTileEnd; i++)
            for(int j = yTileStart; j < yTileEnd; j++)
            {
                int destX = i * tileWidth  % bufferWidth;
                int destY = j * tileHeight % bufferHeight;
                TileLayer layer = map.getLayer(0);
                int tileW = layer.getTileWidth();
                int tileH = layer.getTileHeight();
                int tile = layer.getTile(i, j);
                int palette = layer.getPaletteIndex(tile);
             	// Each cell is cleared to black first, so a tile with palette 0 or no tileset
             	// stays empty.
             	bufferGraphics.setColor(0);
                bufferGraphics.setClip(destX, destY, tileW, tileH);
                bufferGraphics.fillRect(destX, destY, tileW, tileH);
                bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
                // Palette values and frame numbers are both 1-based, hence the two minus ones.
                if(palette > 0)
                {
                    SpriteSheet tileset = map.getTileset(palette - 1);
                    int frame = layer.getFrameIndex(tile) - 1;
                    int transform = layer.getFlags(tile);
                    if(tileset != null)
                        tileset.drawFrame(bufferGraphics, destX, destY, frame, transform);
                }
            }
    }

    public void paint(Graphics g)
    {
    	
        // Splits the buffer at the view's offset within it. With bufferWidth 192 and viewX 200,
        // imgX is 8, so screen columns 0 to 183 show buffer columns 8 to 191 and columns 184 to
        // 191 show buffer columns 0 to 7; rows split the same way.
        int imgX = viewX % bufferWidth;
        int imgY = viewY % bufferHeight;
        int imgOX = bufferWidth - imgX;
        int imgOW = bufferWidth - imgOX;
        int imgOY = bufferHeight - imgY;
        int imgOH = bufferHeight - imgOY;
        paintRegion(g, 0, 0, imgOX, imgOY, -imgX, -imgY);
        paintRegion(g, imgOX, 0, imgOW, imgOY, imgOX, -imgY);
        paintRegion(g, 0, imgOY, imgOX, imgOH, -imgX, imgOY);
        paintRegion(g, imgOX, imgOY, imgOW, imgOH, imgOX, imgOY);
    }

    /**
     * Intersects the screen rectangle with the view clip, draws the whole buffer at ofx, ofy
     * limited to that area, and then restores the caller's clip; an empty intersection draws
     * nothing.
     */
    public void paintRegion(Graphics g, int sx, int sy, int sw, int sh, int ofx, int ofy)
    {
        if(sx < clipX)
        {
            sw = sw - clipX + sx;
            sx = clipX;
        }
        if(sy < clipY)
        {
            sh = sh - clipY + sy;
            sy = clipY;
        }
        if(sx + sw > clipX + clipW)
            sw = clipX + clipW - sx;
        if(sy + sh > clipY + clipH)
            sh = clipY + clipH - sy;
        if(sw <= 0 || sh <= 0)
            return;
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(sx, sy, sw, sh);
          g.drawImage(buffer, ofx, ofy, Graphics.LEFT | Graphics.TOP);
        g.setClip(cx, cy, cw, ch);
        
    }

    /**
     * Reads sizes from layer 0 and sets the cached tile to -1, so the next updateViewport repaints
     * the whole buffer.
     */
    public void reset()
    {
        mapWidth = map.getLayer(0).getWidth();
        mapHeight = map.getLayer(0).getHeight();
        tileWidth = map.getLayer(0).getTileWidth();
        tileHeight = map.getLayer(0).getTileHeight();
        cachedCol = -1;
        cachedRow = -1;
        lastX = -1;
        lastY = -1;
    }
    
    int viewX;
    int viewY;						//视口坐标，单位像素
    int lastX;
    int lastY;
    int cachedCol;
    int cachedRow;
    int bufferWidth;
    int bufferHeight;
    int tilesAcross;
    int tilesDown;
    Image buffer;
    Graphics bufferGraphics;
    int clipX;
    int clipY;
    int clipW;
    int clipH;
    TileMap  map;
    int tileWidth;
    int tileHeight;
    int mapWidth;
    int mapHeight;
    boolean dirty;
}
