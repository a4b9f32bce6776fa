# Town NPC 2 (a villager strolling by the houses).
main:
	main.say("村民：今天天气真好。听说野外有怪物出没。", -1, 0)
	main.return()
	end
