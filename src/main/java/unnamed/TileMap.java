/*
 * Loads a tile map from a property file in numbered stages, then draws a scrollable, clipped view
 * of it. load records the path and directory and reads the properties. loadSection must then be
 * called with indexes 0 to 4 in order, because later stages use the tile counts, directory and
 * tilesets set by earlier ones. paint draws the static TileMapView cache, shared by every
 * instance, and then paintLayers draws layers 1 and up over it, with frameIndex choosing which of
 * the two runs on a given frame.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class TileMap {

	/**
	 * Set by load and shared by all instances; stages 2 and 3 put it directly in front of layer
	 * and object file names.
	 */
	public static String mapDir;
	public static String mapPath;
	/**
	 * Screen position of the view's top-left corner, used by paint for both the clip and the first
	 * tile's position.
	 */
	short viewX;
	short viewY;
	/**
	 * Pixel size, set in stage 4 as the tile count times 16; a count of 2048 gives 32768, which
	 * does not fit in a short and wraps to a negative value.
	 */
	public short mapWidth;
	public short mapHeight;
	/**
	 * Passed to setDirty when buildCache creates the cache.
	 */
	public static boolean bufferEnabled = false;
	protected int tileCols;
	protected int tileRows;
	/**
	 * Pixel offset of the view into the map, kept in range by setScroll.
	 */
	public int scrollX;
	public int scrollY;
	protected int viewWidth;
	protected int viewHeight;

	protected TileLayer[] layers;

	protected SpriteSheet[] tilesets;

	protected ImageEntry[] objects;

	RegionCheck listener;
	/**
	 * Chooses in offsetGids between building transformed tile images and resetting the image slot.
	 */
	public static boolean alphaEnabled = false;

	public void setListener(RegionCheck listener) {
		this.listener = listener;
	}

	public ImageEntry[] getObjects() {
		return objects;
	}

	public int getLayerCount() {
		return layers.length;
	}

	/**
	 * The clip is the smaller of screen and map size on each axis, and the buffer is always full
	 * screen size. For a 240x320 screen and a 160x480 map, the clip is 160x320.
	 */
	public static void buildCache(TileMap map) {
		cache = new TileMapView(map);
		cache.setDirty(bufferEnabled);
		cache.setClip(
						0,
						0,
						Math.min(GameCanvas.screenWidth, map.mapWidth),
						Math.min(GameCanvas.screenHeight, map.mapHeight)
		);
		cache.allocBuffer(GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	/**
	 * Needs the cache to exist already; stage 4 calls buildCache first if it does not.
	 */
	public static void resetCache(TileMap map) {
		cache.setClip(
						0,
						0,
						Math.min(GameCanvas.screenWidth, map.mapWidth),
						Math.min(GameCanvas.screenHeight, map.mapHeight)
		);
		cache.reset();
	}

	ConfigReader props;
	boolean loaded;

	/**
	 * The directory is the part before the last slash, with no trailing slash, so "/maps/a.txt"
	 * gives "/maps". "a.txt" and "/a.txt" both give an empty string. Names joined to it must
	 * therefore start with their own slash.
	 */
	public boolean load(String filename) {
		mapPath = filename;
		int slash = filename.lastIndexOf('/');
		String dir = null;
		if (slash < 1) {
			dir = "";
		} else {
			dir = filename.substring(0, slash);
		}
		mapDir = dir;
		props = new ConfigReader();
		loaded = props.loadResource(filename);
		return loaded;
	}

	int counter = 0;

	/**
	 * Each index loads one stage and returns false, usually after showing a message, if the map
	 * was not loaded or the stage fails.
	 */
	public boolean loadSection(int index) {
		String objectName;
		String eventName;
		ImageEntry[] objects;
		int x;
		int y;
		int w;
		int h;
		String name;
		int id;
		if (!loaded) {
			return false;
		}
		switch (index) {

			case 0:
				//加载基本信息
				String value = props.getString("NAME", null);
				if (value == null) {
					GameCanvas.showMessage("\u627e\u4e0d\u5230\u5730\u56fe\u540d\u79f0\u5b57\u6bb5:" + mapPath);
					return false;
				}
				//地图大小
				int mapSizeX = 0, mapSizeY = 0;

				// "20,15" gives 20 columns and 15 rows, and a single value leaves rows at 0; a
				// value that is not a number makes parseInt throw NumberFormatException.
				value = props.getString("SIZE", null);
				if (value != null) {
					String[] vals = GameUtil.split(value, ',');
					if (vals != null) {
						mapSizeX = Integer.parseInt(vals[0]);
						if (vals.length > 1)
							mapSizeY = Integer.parseInt(vals[1]);
					} else {
						GameCanvas.showMessage("\u89e3\u6790\u5730\u56fe\u5927\u5c0f\u5b57\u6bb5\u51fa\u9519:" + mapPath);
						return false;
					}
				} else {
					GameCanvas.showMessage("\u627e\u4e0d\u5230\u5730\u56fe\u5927\u5c0f\u5b57\u6bb5:" + mapPath);
					return false;
				}

				tileCols = mapSizeX;
				tileRows = mapSizeY;
				return true;
			case 1:
				//加载图块
				value = props.getString("TILESET", null);
				if (value == null) {
					GameCanvas.showMessage("\u627e\u4e0d\u5230\u56fe\u5757\u96c6\u5b57\u6bb5:" + mapPath);
					return false;
				}
				
				String[] vals = GameUtil.split(value, ',');
				if (vals == null) {
					GameCanvas.showMessage("\u89e3\u6790\u56fe\u5757\u96c6\u5b57\u6bb5\u51fa\u9519:" + mapPath);
					return false;
				}
				// Each entry is loaded from "/map" plus the entry. The field is replaced only
				// after every entry loads, so a failure keeps the earlier tilesets.
				SpriteSheet[] tilesets = new SpriteSheet[vals.length];
				
				for (int i = 0; i < vals.length; i++) {
					tilesets[i] = SpriteSheet.load("/map" + vals[i]);
					if (tilesets[i] == null) {
						GameCanvas.showMessage("\u4e0d\u80fd\u52a0\u8f7d\u56fe\u5757\u96c6:" + mapPath + "," + "/map" + vals[i]);
						return false;
					}
				}
				this.tilesets = tilesets;
				return true;
			case 2:
				//加载图层
				value = props.getString("LAYER", null);
				if (value == null) {
					GameCanvas.showMessage("\u627e\u4e0d\u5230\u56fe\u5c42\u5b57\u6bb5:" + mapPath);
					return false;
				}
				vals = GameUtil.split(value, ',');
				if (vals == null) {
					GameCanvas.showMessage("\u89e3\u6790\u56fe\u5c42\u5b57\u6bb5\u51fa\u9519:" + mapPath);
					return false;
				}
				// Layer files are read relative to the map's directory, and the field is replaced
				// only if all of them load.
				TileLayer[] layers = new TileLayer[vals.length];
				for (int i = 0; i < vals.length; i++) {
					layers[i] = TileLayer.load(mapDir + vals[i]);
					if (layers[i] == null) {
						GameCanvas.showMessage("\u4e0d\u80fd\u52a0\u8f7d\u56fe\u5c42:" + mapPath + "," + mapDir + vals[i]);
						return false;
					}
				}
				this.layers = layers;
				return true;
			case 3:
				//加载对象
				objectName = props.getString("OBJECT", null);
				if (objectName == null) {
					GameCanvas.showMessage("\u627e\u4e0d\u5230\u4e8b\u4ef6\u5b57\u6bb5:" + mapPath);
					return false;
				}
				eventName = props.getString("EVENT", null);
				if (eventName == null) {
					GameCanvas.showMessage("\u627e\u4e0d\u5230\u4e8b\u4ef6\u5b57\u6bb5:" + mapPath);
					return false;
				}
				// Entries come from the EVENT file. The OBJECT file is then read as a filter, and
				// its absence is accepted.
				objects = ImageEntry.loadEntries(mapDir + eventName);
				//掩码加载对象信息
				InputStream mask = getClass().getResourceAsStream(mapDir
								+ objectName);
				if (mask != null) {
					try {
						// Layout is an int header, a byte that must be 1, a short record count,
						// then per record a byte x, byte y, short w, short h, a string and an int
						// id.
						int magic = GameUtil.readInt(mask, 0);
						if (magic != 1112490570) {
							return false;
						}
						int version = GameUtil.readByte(mask);
						if (version != 1) {
							return false;
						}
						int count = GameUtil.readShort(mask, 1);
						for (int i = 0; i < count; i++) {
							x = GameUtil.readByte(mask);
							y = GameUtil.readByte(mask);
							w = GameUtil.readShort(mask, 1);
							h = GameUtil.readShort(mask, 1);
							name = GameUtil.readString(mask, 0);
							id = GameUtil.readInt(mask, 1);

							// The listener must be set with setListener before this stage whenever
							// the mask file exists. One rejected record fails the stage and leaves
							// the old objects in place.
							if (!listener.test(x, y, w, h, name, id)) { //符合掩码才加载
								return false;
							}
						}
					} catch (IOException ex) {
						GameCanvas.showMessage("\u5bf9\u8c61\u52a0\u8f7d\u51fa\u9519:" + mapPath + "," + mapDir
										+ objectName);
					} finally {
						try {
							// The finally block runs on every exit, including the early returns
							// inside the try, so the stream is always closed.
							mask.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				this.objects = objects;
				return true;
			case 4:
				//绘制到缓冲区
				mapWidth = (short) (tileCols * 16);
				mapHeight = (short) (tileRows * 16);
				// Built once and reused across maps. Each load resets it to the new map's size,
				// and release drops it so the next load builds a new one.
				if (cache == null) {
					buildCache(this);
				}
				resetCache(this);
				return true;
			default:
				// Any index past the last stage clears loaded, so later calls to loadSection
				// return false until load is called again.
				loaded = false;
				return true;
		}
	}

	public void update() {
	}

	public byte frameIndex = 0;

	public void paint(Graphics g) {
		//计算需要绘制的单元
		int cellCol = scrollX / 16;
		int cellRow = scrollY / 16;
		int cellEndCol = (scrollX + viewWidth) / 16;
		int cellEndRow = (scrollY + viewHeight) / 16;

		cellCol = Math.max(0, cellCol);
		cellCol = Math.min(tileCols - 1, cellCol);
		cellEndCol = Math.max(0, cellEndCol);
		cellEndCol = Math.min(tileCols - 1, cellEndCol);
		cellRow = Math.max(0, cellRow);
		cellRow = Math.min(tileRows - 1, cellRow);
		cellEndRow = Math.max(0, cellEndRow);
		cellEndRow = Math.min(tileRows - 1, cellEndRow);

		// Continuing the example, startX is viewX + 32 - 40 = viewX - 8, so the first column is
		// partly left of the view and the clip hides that part.
		int startX = viewX + cellCol * 16 - scrollX;
		int startY = viewY + cellRow * 16 - scrollY;

		g.clipRect(viewX, viewY, viewWidth, viewHeight); //裁切绘制区域

		if (cache != null) {

			cache.setDirty(false);
			cache.setFocus(getScrollX(), getScrollY());
			cache.updateViewport();
			// frameIndex is not changed here. Modulo 3, a value of 0 draws both cache and layers,
			// 2 draws only the cache, and 1 draws only the layers.
			if (frameIndex % 3 == 0 || frameIndex % 3 == 2)
				cache.paint(g);

		}

				paintLayers(g, startX, startY, cellCol, cellRow, cellEndCol,
                cellEndRow);//动态绘制部分

	}

	/**
	 * Layer 0 is not drawn here. Each tile value is split into a palette index (0 means empty,
	 * otherwise tileset index plus one), a one-based frame index and transform flags.
	 */
	public void paintLayers(Graphics g, int startX, int startY, int cellCol,
													int cellRow, int cellEndCol, int cellEndRow) {
		//绘制动态层(底)
		TileLayer layer;
		int layerIndex = 0;
		int tileHeight = 0;
		int tileWidth = 0;
		int destY = 0;
		int destX = 0;
		int tileValue = 0;
		int tileIndex = 0;

		int frame = 0;
		int transform = 0;

		SpriteSheet tileset = null;
		SpriteFrame frameRef = null;

		if (layers == null) {
			return;
		}
		int layerCount = layers.length;
		int col, row;
		for (layerIndex = 1; layerIndex < layerCount; ++layerIndex) {
			layer = getLayer(layerIndex);
			tileWidth = layer.getTileWidth();
			tileHeight = layer.getTileHeight();

			destX = startX;
			destY = startY;
			for (row = cellRow; row <= cellEndRow; ++row) {
				for (col = cellCol; col <= cellEndCol; ++col) {
					tileValue = layer.getTile(col, row);
					tileIndex = layer.getPaletteIndex(tileValue);
					if (tileIndex == 0) {
						// destX still moves on skipped tiles so later columns stay aligned.
						destX += tileWidth;
						continue;
					}
					tileset = getTileset(tileIndex - 1);
					if (tileset == null) {
						destX += tileWidth;
						continue;
					}
					frame = layer.getFrameIndex(tileValue) - 1;
					transform = layer.getFlags(tileValue);
					frameRef = tileset.getFrame(frame);
					if (frameRef != null) {
						frameRef.getDuration(); //动画延时
						if (frameIndex % 3 == 0 || frameIndex % 3 == 1)
							tileset.drawFrame(null, destX, destY, frame, transform);
					}
					destX += tileWidth;
				}
				// Each row starts back at the left edge, one tile height lower.
				destX = startX;
				destY += tileHeight;
			}
		}

	}

	public int getTileCols() {
		return tileCols;
	}

	public int getTileRows() {
		return tileRows;
	}

	public TileLayer getLayer(int index) {
		if (index < 0 || index > layers.length) {
			throw new IndexOutOfBoundsException();
		}
		return layers[index];
	}

	public SpriteSheet getTileset(int index) {
        // Returns null when tilesets are not loaded or the index is past the last one.
        return tilesets != null && index <= tilesets.length - 1 ? tilesets[index] : null;
	}

	public SpriteFrame getTileAt(int layerIndex, int col, int row) {
		if (layerIndex < 0 || layerIndex > layers.length) {
			throw new IndexOutOfBoundsException();
		}
		TileLayer layer = layers[layerIndex];
		// Unlike paintLayers, the palette and frame values are used as zero-based, and negative
		// values mean no tile.
		int paletteIndex = layer.getPaletteAt(col, row);
		SpriteSheet tileset;
		SpriteFrame frame;
		if (paletteIndex >= 0) {
			tileset = getTileset(paletteIndex);
			if (tileset == null) {
				return null;
			}
			paletteIndex = layer.getFrameAt(col, row);
			if (paletteIndex >= 0) {
				frame = tileset.getFrame(paletteIndex);
			} else {
				frame = null;
			}
		} else {
			frame = null;
		}
		return frame;
	}

	/**
	 * With mapWidth 320 and viewWidth 240, a request for 100 becomes 80. When the map is narrower
	 * than the view, the offset stays at 0.
	 */
	public void setScroll(int scrollX, int scrollY) {
		if (scrollX < 0) {
			this.scrollX = 0;
		} else if (scrollX + viewWidth > mapWidth) {
			this.scrollX = mapWidth - viewWidth;
			if (this.scrollX < 0) {
				this.scrollX = 0;
			}
		} else {
			this.scrollX = scrollX;
		}

		if (scrollY < 0) {
			this.scrollY = 0;
		} else if (scrollY + viewHeight > mapHeight) {
			this.scrollY = mapHeight - viewHeight;
			if (this.scrollY < 0) {
				this.scrollY = 0;
			}
		} else {
			this.scrollY = scrollY;
		}
	}

	/**
	 * Negative sizes become 0; sizes larger than the map are kept as given.
	 */
	public void setViewSize(int width, int height) {
		if (width < 0) {
			viewWidth = 0;
		} else if (width > mapWidth) {
			viewWidth = width;
		} else {
			viewWidth = width;
		}
		if (height < 0) {
			viewHeight = 0;
		} else if (height > mapHeight) {
			viewHeight = height;
		} else {
			viewHeight = height;
		}
	}

	/**
	 * Goes through setScroll, so the result is clamped the same way.
	 */
	public void scrollBy(int incX, int incY) {
		setScroll(scrollX + incX, scrollY + incY);
	}

	public int getScrollX() {
		return scrollX;
	}

	public int getScrollY() {
		return scrollY;
	}

	/**
	 * Shifts each tileset's image id by delta. With alphaEnabled, paintAlphaTiles reads layers, so
	 * stage 2 must have finished first.
	 */
	public void offsetGids(int delta) {
		if (tilesets == null) {
			return;
		}
		int i, count = tilesets.length;
		for (i = 0; i < count; ++i) {
			tilesets[i].imageId += delta;
			if (alphaEnabled) {
				ImageManager.splitImage(tilesets[i].imageId, 16);
				paintAlphaTiles(tilesets[i].imageId);
			} else {
				ImageManager.resetImageSlot(tilesets[i].imageId);
			}
		}
	}

	/**
	 * Also clears the static cache, which every instance shares.
	 */
	public void release() {
		cache = null;
		if (tilesets != null) {
			int i, count;
			count = tilesets.length;
			for (i = 0; i < count; ++i) {
				tilesets[i].release();
			}
		}
		tilesets = null;
		layers = null;
		objects = null;
	}

	/**
	 * Scans every tile of every layer, including layer 0. For tiles whose tileset uses this image
	 * and that have nonzero flags, it calls ImageManager.getFrameImage with the mapped frame and
	 * those flags, and discards the result.
	 */
	public void paintAlphaTiles(int imgIndex) {
		int l, layerCount = layers.length;
		int ty;
		TileLayer layer;
		int tx, tileValue, tileIndex;
		int transform, frame;
		SpriteFrame frameRef;
		SpriteSheet tileset;

		for (l = 0; l < layerCount; ++l) {
			layer = layers[l];
			for (tx = 0; tx < layer.width; ++tx) {
				for (ty = 0; ty < layer.height; ++ty) {
					tileValue = layer.getTile(tx, ty);
					tileIndex = layer.getPaletteIndex(tileValue);
					if (tileIndex == 0) {
						continue;
					}
					tileset = getTileset(tileIndex - 1);
					if (tileset == null || tileset.imageId != imgIndex) {
						continue;
					}
					frame = layer.getFrameIndex(tileValue) - 1;
					transform = layer.getFlags(tileValue);
					frameRef = tileset.getFrame(frame);
					if (frameRef != null) {
						// 如果帧引用(tile引用)不为空 并且变形值不为0
						if (transform != 0) {
							// Keeps the frame inside the tileset's order table before looking it
							// up.
							if (frame <= tileset.order.length - 1 && frame >= 0) {
								ImageManager.getFrameImage(imgIndex, tileset.order[frame],
												transform, false);
							}
						}
					}
				}
			}
		}
	}

	public static TileMapView cache;
}
