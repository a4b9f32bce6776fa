# Title menu: start, help, volume, more games, exit (one mainmenu.sprite action each).
init:
	menu.setMenuNum(5)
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
	end
