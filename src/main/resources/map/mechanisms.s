# Field mechanisms, called from /map/field.s between loadMap and showMap: temp.toScript("/map/mechanisms.s").
# Chest: map.addBox(box id, script, tileX, tileY); box label (getBoxLabel) 0 closed, 1 open, 2 gone: an open chest is
# added open. Buildings: map.addBldg(state, id, sheet, png, script, pixelX, feetY, action, depth (= feetY: none)).
# Push-stone: state 3 (inert) turned into 8 by map.setBuntBldg(id, targetX, targetY); its script (/npc/stone.s) runs
# when it reaches the target, /npc/stjg.s when the hero steps onto the target and off it. Label 19: 1 = stone placed.
# Crate (5,8): state 2 runs /npc/crate.s when the hero's weapon 2 meets it; label 22: 1 = emptied, built open (state 3).
main:
	map.addBox(19, "/npc/chest.s", 2, 7)
	if map.getLabel(22) == 1 goto emptied
	map.addBldg(2, 22, "/box.sprite", "/box.png", "/npc/crate.s", 88, 144, 0, 144)
	goto stone
emptied:
	map.addBldg(3, 22, "/box.sprite", "/box.png", "", 88, 144, 1, 144)
stone:
	if map.getLabel(19) == 1 goto placed
	map.addBldg(3, 20, "/box.sprite", "/box.png", "/npc/stone.s", 40, 272, 2, 272)
	map.setBuntBldg(20, 40, 312)
	map.addBldg(3, 21, "/box.sprite", "/box.png", "", 144, 304, 3, 304)
	temp.returnScript()
	end
placed:
	map.addBldg(3, 20, "/box.sprite", "/box.png", "", 40, 312, 2, 312)
	map.addBldg(3, 21, "/box.sprite", "/box.png", "", 176, 304, 4, 304)
	temp.returnScript()
	end
