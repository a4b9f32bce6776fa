# Event cell of the town's east gate (town.evt): go to the field.
main:
	temp.loadMapScript("/map/field.s")
	end
