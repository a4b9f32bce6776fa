# Town NPC 1 (the elder): a question, answered by the choice (0 = first option).
# An NPC or event script ends with main.return(): it gives the keys back to the hero (the bump took them).
main:
	main.toSelectSay("长老：年轻人，你要出村去野外吗？", "是,否")
	if main.getSelect() == 0 goto yes
	main.say("长老：那就在村里多走走吧。", -1, 0)
	main.return()
	end
yes:
	main.say("长老：出口在村子东边，路上小心！", -1, 0)
	main.return()
	end
