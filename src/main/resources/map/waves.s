# Wave battle on the field. The script tile at the end of the road (map.addScriptTile in /map/field.s)
# starts it. A wave comes out of the ground in the site once no monster is left on the map; after the last wave
# BattleScene.endBattle runs this script at `over`. map.setRepetition(waves) comes first: it clears the wave list.
# map.setRepetitionId(enemyId, count, ..., pairs): one wave.
main:
	map.delectScriptTile("/map/waves.s")
	map.setRepetition(2)
	map.setRepetitionSite(12, 14, 17, 17)
	map.setRepetitionId(1, 2, 1)
	map.setRepetitionId(1, 1, 2, 1, 2)
	main.say("&：路的尽头有魔物的气息……打倒野外的魔物后，它们会一波一波地出现！", -1, 0)
	main.return()
	end
over:
	if map.getRepetitionWin() goto win
	end
win:
	main.say("&：魔物都被打退了！", -1, 0)
	end
