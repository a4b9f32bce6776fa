# Town map script. Entered through temp.loadMapScript("/map/town.s") (menu.s newGame, /map/totown.s):
# loads the map, places the hero at the square, adds the NPCs, shows the map, then returns to the caller,
# which may move the hero to its own entry point (map.setPlayerTo(tileX, tileY, false)).
main:
	map.loadMap("/map/town.map")
	map.setPlayerTo(9, 12, false)
	# NPC: map.addNpc(id, sheet, png, talk script, tileX, tileY, facing 0 down 1 left 2 up 3 right)
	map.addNpc(1, "/npc1.sprite", "/npc1.png", "/npc/elder.s", 9, 7, 0)
	# a villager who strolls 3 tiles right and back: map.addNpcSaunter(id, route, pause ticks (< 0: walk it back reversed), next route indices..., count)
	map.addNpc(2, "/npc1.sprite", "/npc1.png", "/npc/villager.s", 14, 12, 3)
	map.addNpcSaunter(2, "R3", -30, 0, 1)
	# the traveller names the hero and lends the wings (/npc/namer.s); no flying in the town
	map.addNpc(3, "/npc1.sprite", "/npc1.png", "/npc/namer.s", 11, 12, 1)
	map.mapCanFly(false)
	# the coachman opens the big map (/npc/coachman.s)
	map.addNpc(4, "/npc1.sprite", "/npc1.png", "/npc/coachman.s", 5, 12, 3)
	# the shopkeeper (/npc/shop.s) opens the shop
	map.addNpc(5, "/npc1.sprite", "/npc1.png", "/npc/shop.s", 4, 15, 2)
	# the hunter (/npc/hunter.s) gives mission 6; map.setMissionNpc(mission, npc) puts its marker over him
	map.addNpc(6, "/npc1.sprite", "/npc1.png", "/npc/hunter.s", 15, 6, 0)
	map.setMissionNpc(6, 6)
	map.showMapName("村庄")
	map.setControl(true)
	main.showMap()
	temp.toScript("/npc/opening.s")	# new game only: the opening scene (guarded by label 99)
	temp.returnScript()
	end
