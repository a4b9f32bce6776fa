# Town NPC 6, the hunter: gives mission 6 and rewards it. /map/town.s marks him with map.setMissionNpc(6, 6)
# ("!" over him while the mission waits to be given, "?" once it is done). Label 18: 0 not asked, 1 accepted, 2 rewarded.
# map.updateMissionInfo(id, "title|target|description|finish"): target 无 = no NPC marker (IDnn = NPC nn shows it);
# in the description #<n><ids, 2 digits each>/<count, 2 digits> is a kill goal, @<item id, 2 digits>/<count, 2 digits>
# an item goal (/gamedb/mission.db); the missions page shows them as progress/count. When the goals are met, the
# finish label of /npc/finish.s runs (m6a: the slimes are dead, now the amulet; m6b: the amulet found, back to the hunter).
main:
	if map.getLabel(18) == 2 goto thanks
	if map.getLabel(18) == 1 goto asked
	main.toSelectSay("猎人：野外的史莱姆越来越多，野狼还叼走了我的护身符。能帮帮我吗？", "好的,以后再说")
	if main.getSelect() == 0 goto accept
	main.say("猎人：那我再等等吧。", -1, 0)
	main.return()
	end
accept:
	map.setLabel(18, 1)
	map.updateMissionInfo(6, "猎人的护身符|无|去东门外的野外消灭史莱姆#101/02|m6a")
	main.say("猎人：先去东门外的野外消灭两只史莱姆！", -1, 0)
	main.return()
	end
asked:
	if map.missionIsOver(6) goto reward
	main.say("猎人：事情办完了吗？菜单的任务页里写着还差多少。", -1, 0)
	main.return()
	end
reward:
	map.setLabel(18, 2)
	main.removeProp(3, 1, 1)
	map.removeMission(6)
	map.setOnlyMission(6)
	main.addMoney(300)
	map.addExp(60)
	main.addProp(2, 1, 3)
	main.say("猎人：这正是我的护身符！这些是给你的谢礼：300金钱、60点经验和3瓶红药水。", -1, 0)
	main.return()
	end
thanks:
	main.say("猎人：多亏了你，野外太平多了。", -1, 0)
	main.return()
	end
