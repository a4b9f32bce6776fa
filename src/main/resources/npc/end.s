# Countdown over (map.setWantTime): BattleScene.update runs this script at main.
main:
	map.toMapCue("时间到！")
	end
