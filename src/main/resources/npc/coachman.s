# Town NPC 4 (the coachman): the big map. The chosen place's map loads; back (-1) returns to the town as it was.
main:
	main.say("车夫：要去哪里？", -1, 0)
	bm.setPlaces("村庄,70,120,野外,170,200")
	map.setLabel(90, main.toBigMap())
	if map.getLabel(90) == 0 goto town
	if map.getLabel(90) == 1 goto field
	main.showMap()
	main.return()
	end
town:
	temp.loadMapScript("/map/town.s")
	end
field:
	temp.loadMapScript("/map/field.s")
	end
