# scripts the game tests run in a started game (handlers map, main, ...)
# the hp of an enemy that is not on the map is 0: label 30 is set to 1
hp:
	if map.getNowEnemyHp(3) == 0 goto none
	end
none:
	map.setLabel(30, 1)
	end
# mission 7: three slimes (#) and any monsters (*, the count in the text is 12)
mission:
	map.addMission(7, "试炼", "")
	map.updateMissionInfo(7, "试炼|无|消灭史莱姆#101/03，任意魔物*0/12")
	end
# the weapon taken off (main.doffEquip: 0 the weapon slot)
doff:
	main.doffEquip(0)
	end
