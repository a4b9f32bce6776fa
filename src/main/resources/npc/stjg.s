# Push-stone zone: runs when the hero steps onto a push-stone's target and when he steps off it (map.isPlayerTouch).
main:
	if map.isPlayerTouch() goto in
	main.return()
	end
in:
	main.say("&：地上有个方形的凹槽，像是放石头的。", -1, 0)
	main.return()
	end
