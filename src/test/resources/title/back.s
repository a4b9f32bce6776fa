# TitleMenuTest: from the map, save in slot 1 and go back to the title (as the in-game system menu would)
save:
	map.saveRMS(1)
title:
	main.toMenu("/gamess/menu.s")
	end
