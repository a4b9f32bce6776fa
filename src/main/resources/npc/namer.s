# Town NPC 2, the traveller: names the hero and lends the wings.
# main.initRename opens the name form; the script waits until it closes. "&" in a line shows the hero's name.
# map.tempCanFly(true): key 1 flies (and lands) where the map allows it (map.mapCanFly).
# main.return(): gives the hero back to the player (BattleScene.resetState: mode 1, the talking NPC released).
main:
	main.say("旅人：初次见面，你叫什么名字？", -1, 0)
	main.initRename()
	main.say("&：我叫&。", -1, 0)
	main.say("旅人：&，这对翅膀借给你，在野外按1键就能飞。", -1, 0)
	map.tempCanFly(true)
	main.return()
	end
