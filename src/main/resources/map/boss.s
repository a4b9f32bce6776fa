# The field's boss, the wolf king (enemy 3, kind 3), in the south-east corner. Row 19 there (cols 10-18,
# map.addMoreScript in /map/field.s) runs main. It rises in black bars (map.setBlackScreen(lock, on, height, speed)
# waits for them), the view goes to it and back (map.setViewToEnemy(enemy id, wait), map.setViewToPlayer(wait)), and it
# stands still (map.setRunBoss(false)) until map.bossCartoon(enemy id, AI 1) wakes it; map.setBossAiLevel(1) mixes wide
# volleys into its shots. map.getEnemyHp(enemy id, 0): once it is dead this script runs at fight0, where its chest
# (map.addBossBox(id, sheet, png, pixelX, feetY)) opens and drops the money (map.addBossMoney, in four parts) and loot
# by chance: map.addBossPhysic / addBossWeapon / addBossRecovery(item id, chance in 1000, count). Label 23: 1 = beaten.
main:
	map.delectScriptTile("/map/boss.s")
	if map.getLabel(23) == 1 goto gone
	map.setRunBoss(false)
	map.addEnemy(3, 9, 12, 21, 0, false)
	map.setBlackScreen(true, true, 40, 4)
	map.setViewToEnemy(3, true)
	main.sayUp("狼王：嗷——！谁敢闯进我的领地！", -1, 0)
	map.bossCartoon(3, 1)
	map.setViewToPlayer(true)
	map.setBlackScreen(true, false, 40, 4)
	map.setBossAiLevel(1)
	map.getEnemyHp(3, 0)
gone:
	main.return()
	end
fight0:
	map.setLabel(23, 1)
	map.addBossMoney(200)
	map.addBossPhysic(1, 1000, 1)
	map.addBossWeapon(4, 300, 1)
	map.addBossRecovery(1, 500, 1)
	map.addBossBox(30, "/box.sprite", "/box.png", 200, 320)
	main.say("&：狼王倒下了，留下了一只宝箱！", -1, 0)
	end
