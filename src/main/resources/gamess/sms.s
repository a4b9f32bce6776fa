# SMS purchases: the "note" pages of GameScene. note.getSelect() is the page GameScene opened:
# 1 revival on death, 2 bag rows (bag item), 3 weapon (status page), 8 level (SHOP tab list, level-up page).
# The address is a placeholder: sms:// is the billing stand-in, every unpaid send fails.
# init: the offers listed on the in-game menu's fifth tab (SHOP), shown last pair first
init:
	note.setNoteOption("扩充物品栏", 2, "神兵利器", 3, "提升等级", 8, 3)
	end

main:
	if note.getSelect() == 1 goto revival
	if note.getSelect() == 2 goto bag
	if note.getSelect() == 3 goto weapon
	note.setNoteInfo(2, "", "提升一级/n价格：2元（一条短信）")
	end
revival:
	note.setNoteInfo(2, "", "原地复活，生命魔法全满/n价格：2元（一条短信）")
	end
bag:
	note.setNoteInfo(2, "", "物品栏增加一行/n价格：2元（一条短信）")
	end
weapon:
	note.setNoteInfo(2, "", "获得铁剑/n价格：2元（一条短信）")
	end

send:
	if note.sendSms("00000", "BUY") goto paid
	note.setCue("发送失败，未购买", false)
	end
paid:
	if note.getNoteState() == 1 goto paidRevival
	if note.getNoteState() == 2 goto paidBag
	if note.getNoteState() == 3 goto paidWeapon
	map.upgrade(1)
	goto done
paidRevival:
	note.setRevival(true)
	goto done
paidBag:
	main.addGameNum(1)
	goto done
paidWeapon:
	main.addEquip(0, 1, 0, 1)
done:
	note.setCue("购买成功", true)
	note.return()
	end
