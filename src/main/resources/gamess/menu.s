# Title menu: start, help, volume, more games, exit (one mainmenu.sprite action each).
init:
	menu.setMenuNum(5)
	menu.initState(1)
	end
main:
	if menu.getSelect() == 0 goto slots
	if menu.getSelect() == 1 goto help
	if menu.getSelect() == 2 goto volume
	if menu.getSelect() == 3 goto more
	menu.setState(5)
	end
slots:
	menu.setState(3)
	end
help:
	menu.setText("方向键移动，5键或确认键攻击/n1键飞行，左软键打开物品栏/n右软键打开系统菜单")
	end
volume:
	menu.setState(8)
	end
more:
	menu.setMore("http://127.0.0.1/games", true)
	end
newGame:
	main.initGame()
	menu.clearMenu()
	# starting kit (in-game menu): wearEquip/addEquip(category, id, chance, level), addProp(category, id, count)
	main.wearEquip(0, 1, 0, 1)
	main.addEquip(0, 3, 0, 2)
	main.addEquip(0, 4, 0, 1)
	main.addEquip(1, 1, 0, 1)
	main.addProp(2, 1, 3)
	main.addProp(2, 2, 2)
	main.addProp(2, 3, 1)
	main.addProp(2, 4, 1)
	main.addProp(2, 5, 1)
	# bag entries without a table row (the id is not used): 5 offers a bag row (sms page 2), 6 opens the missions page
	main.addProp(5, 0, 1)
	main.addProp(6, 0, 1)
	main.addMoney(500)
	temp.loadMapScript("/map/town.s")
	end
