# Event cell of the field's west gate (field.evt): back to the town, in front of its east gate.
main:
	temp.loadMapScript("/map/town.s")
	map.setPlayerTo(15, 10, false)
	end
