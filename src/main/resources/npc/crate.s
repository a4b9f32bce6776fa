# The field's crate (built by /map/mechanisms.s at tile 5,8, id 22): it stays shut until the hero comes up against it
# wielding the iron hammer (weapon 2, sold in the town's shop); then it runs here once and stays open.
# Label 22: 1 = emptied (the crate is built open from then on).
main:
	map.setBldgAction(22, 1, 1)
	map.setLabel(22, 1)
	main.addProp(2, 1, 2)
	main.say("&：铁锤砸开了木箱，得到了两瓶红药水！", -1, 0)
	main.return()
	end
