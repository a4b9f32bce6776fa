# SaveLoadTest: changes made in play, the save to slot 0 (as the system page's save) and the title, a fresh game.
change:
	main.addMoney(345)
	main.addProp(2, 1, 3)
	map.setLabel(7, 42)
	map.addMission(5, "除妖", "打败野外的怪物")
	end
save:
	map.saveRMS(0)
	main.toMenu("/gamess/menu.s")
	end
fresh:
	main.initGame()
	end
event:
	map.saveEvent(3, 10)
	temp.loadMapScript("/map/town.s")
	map.loadEvent()
	end
