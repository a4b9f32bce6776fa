# The field's chest (box 19, /map/mechanisms.s): bumped, it runs here with map.getBoxId() = its id. Opens once (box label 1).
main:
	if map.getBoxLabel(map.getBoxId()) == 1 goto empty
	map.openBox(map.getBoxId(), 1)
	main.addProp(2, 13, 1)
	main.say("&：打开宝箱，得到了重生十字章！", -1, 0)
	main.return()
	end
empty:
	main.say("&：宝箱是空的。", -1, 0)
	main.return()
	end
