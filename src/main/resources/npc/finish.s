# Mission finish labels: BattleScene.finishTask runs this file at the label named in the mission's finish field
# (a finish field ending in ".s" runs that script at main instead). It runs beside the game: no keys taken.
# mission 6 (/npc/hunter.s): the slimes are dead -> the amulet (dropped by the wolf, more often while wanted)
m6a:
	map.updateMissionInfo(6, "猎人的护身符|无|史莱姆已消灭。从野狼那里夺回护身符@01/01。|m6b")
	map.toMapCue("史莱姆已消灭，去找野狼夺回护身符！")
	end
# the amulet found -> back to the hunter (ID06: the "?" over him)
m6b:
	map.updateMissionInfo(6, "猎人的护身符|ID06|护身符找到了，回村子交给猎人。")
	map.toMapCue("任务完成，回村子找猎人吧！")
	end
