# Town NPC 5, the shopkeeper: main.toBuyMenu(type, minLevel, maxLevel, keepOpen) opens the shop on the
# rows of /gamedb/*.db whose level (column 2) is within minLevel..maxLevel; type 5 = weapon.db then recovery.db, 2 = physic.db.
# keepOpen false: the script waits until the shop closes (right soft key: report 1701, result 12), then goes on.
main:
	main.toSelectSay("店主：欢迎光临！要买些什么？", "武器防具,药品")
	if main.getSelect() == 1 goto physic
	main.toBuyMenu(5, 1, 2, false)
	goto bye
physic:
	main.toBuyMenu(2, 1, 1, false)
bye:
	main.say("店主：欢迎再来！", -1, 0)
	main.return()
	end
