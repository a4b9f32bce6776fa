# The field's push-stone (building 20, /map/mechanisms.s) reached its target: the stone gate (building 21) slides open;
# map.setBldgTarget(id, x, y, speed, false) waits until it arrives.
main:
	map.setLabel(19, 1)
	main.say("&：石头落进了凹槽，旁边的石门动了起来……", -1, 0)
	map.setBldgTarget(21, 176, 304, 1, false)
	map.setBldgAction(21, 4, 0)
	map.setBldgCollision(21)
	main.say("&：石门打开了。", -1, 0)
	main.return()
	end
