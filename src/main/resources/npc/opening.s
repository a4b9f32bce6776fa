# Opening scene of a new game. /map/town.s calls it after main.showMap(): temp.toScript("/npc/opening.s").
# Label 99 marks it seen (initGame clears the labels, so every new game plays it once). Every waiting call resumes
# this script when its effect ends; the scene ends with the keys back to the player.
main:
	if map.getLabel(99) != 0 goto done
	map.setLabel(99, 1)
	map.mapToning(0)                       # tile image offset applied at load step 10; 0 = the map as drawn
	map.setControl(false)
	main.subtitles(false, "很久以前，这个村庄一直很平静……")   # waits for the scrolling text; 0 skips
	main.toEffect(0)                       # dot columns open onto the map; waits
	map.setBlackScreen(true, true, 40, 4)  # letterbox bars close in; waits
	map.drawSun()
	map.setCameraSpeed(3)
	map.setMapView(19, 10, true)           # pan to the east gate; waits
	map.tremorScreen(1, 16)
	map.playFlash("FFFFFF", 6)
	map.cycleTremor(1, 2, 8)
	map.drawStar()
	map.drawSnow()
	map.toMapCue("东门外传来一声巨响！")
	map.setViewToNpc(1, true)              # pan to the elder; waits
	# talk box: sheet, png, texts 0..n-1 (text 0 unused: pages are texts 1-3, actions 0-4), n; waits; 0 skips
	main.setStart("/talk.sprite", "talk", "长老", "长老：孩子，你感觉到了吗？", "东边的野外出现了怪物。", "去看看吧，路上小心！", 4)
	map.addEnemy(1, 1, 17, 3, 0, true)
	map.setViewToEnemy(1, true)            # pan to the monster; waits
	main.toCue("怪物从地下钻了出来！")       # waits 2 s (fire closes it after 0.5 s)
	map.removeEnemy(1)
	map.setViewToPlayer(true)              # back to the hero; waits
	# talk box from action 6 to the sheet's last (one page: text 1); waits; no skipping
	main.setOver("/talk.sprite", "talk", "勇者", "勇者：我这就出发！", 2)
	map.setNowCamera()                     # camera (and hero) bounds = the view now
	map.setBlackScreen(true, false, 40, 4) # bars open; waits
	map.setCamera(0, 0, 15, 20)            # bounds = tiles x 0-14: the view slides to the west edge
	map.setWantTime(3)                     # 3 s countdown, then /npc/end.s
	main.toHint("出了东门就是野外", 3000, 500, false)   # waits 3 s (fire closes it after 0.5 s)
	map.setOldCamera()                     # bounds = the whole map again
	map.setCameraSpeed(10)
	map.addArrow(19, 10, 0)
	map.addArrowXY(264, 176, 0)
	map.setHintSite(19, 10)
	map.setDesignation("获得称号：", "见习勇者")   # fire closes it (after 20 frames) and gives the keys back
	map.setTeachKey("8", false)            # waits for the down key (its icon under the hero)
	map.setControl(true)
done:
	temp.returnScript()
	end
