# Field map script. Entered through temp.loadMapScript("/map/field.s") (/map/tofield.s, the town's east gate).
# Enemies: map.addEnemy(...) lines go between loadMap and showMap.
main:
	map.loadMap("/map/field.map")
	# flying allowed; the wave battle at the end of the road (/map/waves.s); burning ground (hurts while
	# walked on) in the north-east corner, fire rain down the east side (map.addFire(damage, x1, y1, x2, y2))
	map.mapCanFly(true)
	map.addScriptTile("/map/waves.s", 11, 10)
	# the boss in the south-east corner: row 19 there (cols 10-18) runs /map/boss.s
	map.addMoreScript("/map/boss.s", 10, 19, 18, 19)
	map.addFireArea(1, "/skill4.sprite", "/skill4.png", 16, 1, 18, 2, 9, 0)
	map.setContinuance(16, 1, 18, 2)
	map.addFire(3, 16, 1, 18, 9)
	map.setPlayerTo(4, 10, false)
	# Enemies: map.addEnemy(enemyId, tag, tileX, tileY, facing, rise out of the ground)
	map.addEnemy(1, 1, 9, 12, 2, false)
	map.addEnemy(1, 2, 12, 4, 1, true)
	map.addEnemy(2, 3, 15, 15, 2, true)
	# skills on the quick keys 7 (index 0) and * (index 1): map.addPlayerSkill(index, skillId)
	map.addPlayerSkill(0, 1)
	map.addPlayerSkill(1, 2)
	# mechanisms: chest (2,7), crate (5,8) that opens to weapon 2 (/npc/crate.s), push-stone (2,16) -> (2,19),
	# stone gate (8..9,18) (/map/mechanisms.s)
	temp.toScript("/map/mechanisms.s")
	map.showMapName("野外")
	map.setControl(true)
	main.showMap()
	temp.returnScript()
	end
