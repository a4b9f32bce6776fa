# Stands in for the hero killing every monster on the map (enemy ids 1 and 2).
main:
	map.removeEnemy(1)
	map.removeEnemy(2)
	end
