/*
 * Holds constant tables indexed by image slot: resourcePaths gives each slot's file name and
 * resourceTypes gives its type at the same index. The other three arrays are left empty. Because
 * the fields of an interface are implicitly public static final, any class that implements
 * ResourceIds can read these tables by their bare names. An image's slot is simply its position in
 * resourcePaths, so both arrays must grow together.
 */
package unnamed;

/**
 * The image table. Slot i is one PNG at "/" + resourcePaths[i] + ".png" (type 1 for every slot; no .plte, no packs).
 * Slots 0-175 keep the numbers the code uses (img/blank fills the unused ones); images looked up by name
 * (ImageManager.indexOfResource) follow from 176. Add new images at the end.
 */
public interface ResourceIds
{
	/**
	 * An entry's position is its slot number, and each trailing comment gives the slot of the
	 * first entry on its row. For example, "bigmap" is the fourth entry on the row marked 200, so
	 * it is slot 203. Inserting or removing an entry before the end would shift every later slot.
	 * Repeated "img/blank" entries are allowed because only position matters. The table has 210
	 * entries, slots 0 to 209.
	 */
	String[] resourcePaths = {
		"img/blank", "img/blank", "img/blank", "img/blank", "img/moregames", "img/blank", "img/blank", "img/blank", // 0
		"img/blank", "img/blank", "img/blank", "img/blank", "img/blank", "img/blank", "img/blank", "img/blank", // 8
		"img/blank", "img/blank", "img/blank", "img/blank", "effect", "effect1", "effect2", "effect3", // 16
		"effect4", "img/hud_exp", "img/prompt_r", "effect7", "effect8", "effect9", "img/blank", "img/blank", // 24
		"img/hud_frame", "img/hud_hp", "img/prompt_bar", "img/blank", "img/font3", "img/font4", "img/font5", "img/font6", // 32
		"img/blank", "img/blank", "img/loading", "img/blank", "img/tutorial", "img/blank", "img/blank", "img/blank", // 40
		"img/key_left", "img/hud_frame2", "img/title50", "img/blank", "img/blank", "img/blank", "img/blank", "img/blank", // 48
		"img/blank", "img/blank", "img/font8", "img/blank", "img/title60", "img/blank", "img/blank", "img/blank", // 56
		"img/blank", "img/blank", "img/blank", "img/blank", "img/blank", "img/blank", "img/blank", "img/blank", // 64
		"img/blank", "img/blank", "img/blank", "img/blank", "img/blank", "img/blank", "img/blank", "img/blank", // 72
		"img/blank", "img/blank", "img/blank", "img/blank", "img/blank", "img/blank", "img/miss", "img/hud_mp", // 80
		"img/blank", "img/menu_bg", "img/blank", "img/blank", "img/key_right", "img/blank", "img/prompt_l", "img/blank", // 88
		"img/blank", "img/blank", "img/pre98", "img/blank", "img/blank", "img/blank", "img/blank", "img/snow0", // 96
		"img/snow1", "img/snow2", "img/blank", "img/blank", "img/sunlight", "img/blank", "img/blank", "img/blank", // 104
		"img/blank", "img/blank", "img/blank", "img/blank", "img/blank", "img/blank", "img/logo", "img/button", // 112
		"img/tabs", "img/tabs_on", "img/scroll", "img/ui123", "img/icon_a", "img/icon_b", "img/tab_arrow", "img/socket", // 120
		"img/arrows_tiny", "img/ui129", "img/key_captions", "img/ui131", "img/box_corner", "img/list_corner", "img/box_top", "img/list_top", // 128
		"img/box_left", "img/list_left", "img/font0", "img/font1", "img/font2", "img/item_corner", "img/item_top", "img/item_left", // 136
		"img/key_ok", "img/key_back", "img/buttons", "img/picture", "img/ui148", "img/tip_corner", "img/tip_top", "img/tip_left", // 144
		"img/panel_corner", "img/panel_top", "img/panel_left", "img/slot", "img/slot_bg", "img/cursor", "img/sel_corner", "img/sel_top", // 152
		"img/sel_left", "img/focus_corner", "img/tab_on", "img/tab_off", "img/focus_top", "img/focus_left", "img/ui166", "img/slot_pic", // 160
		"img/captions25", "img/captions37", "img/options", "img/digits", "img/captions47", "img/blank", "img/blank", "img/hit_flash", // 168
		"actor1", "flya", "sword2_0", "gdg", "xgg", "arrow", "csz", "cxdh", // 176
		"djts", "look", "shengji", "tanhao", "goods", "mainmenu", "start", "skill_tb", // 184
		"skill", "skill2", "skill3", "skill4", "skill12", "ui/next", "ui/jwxk", "ui/jfbx", // 192
		"ui/yljt", "logo_1", "box", "bigmap", "map/t0", "npc1", "enemy1", "enemy2", // 200
		"talk", // 208 (main.setStart / setOver talk box)
		"deco", // 209 (map decorations, BOBJ class 6)
	};

	/**
	 * Has one byte per entry of resourcePaths, 210 in all, so resourceTypes[i] describes
	 * resourcePaths[i]. The rows here hold 32 values rather than 8, and each row comment gives the
	 * slot of its first value. Adding a path without adding a type here leaves the two arrays
	 * different lengths.
	 */
	byte[] resourceTypes = {
		1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, // 0
		1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, // 32
		1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, // 64
		1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, // 96
		1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, // 128
		1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, // 160
		1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, // 192
		1, // 208
		1, // 209
	};

	/**
	 * Has zero length, so a loop over it runs no times and any index into it throws
	 * ArrayIndexOutOfBoundsException.
	 */
	String[] resourceFiles = {};

	/**
	 * Has zero length, like resourceFiles, so it contributes no bytes wherever it is copied or
	 * written.
	 */
	byte[] pngHeader = {};

	byte[] pngTrailer = {};
}
