# Return-to-town scroll (physic effect 11: Item.useItem -> BattleScene.returnToMap): back to the town square.
main:
	temp.loadMapScript("/map/town.s")
	end
