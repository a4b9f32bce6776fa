# The field's crate (a map object of class 3 in field.obj, tile 5,8; its parameters: this script): it stays shut until
# the hero comes up against it wielding the iron hammer (weapon 2, sold in the town's shop); then it runs here once.
# Label 22: 1 = emptied.
main:
	map.setBldgAction(0, 1, 1)
	if map.getLabel(22) == 1 goto empty
	map.setLabel(22, 1)
	main.addProp(2, 1, 2)
	main.say("&：铁锤砸开了木箱，得到了两瓶红药水！", -1, 0)
	main.return()
	end
empty:
	main.say("&：木箱是空的。", -1, 0)
	main.return()
	end
