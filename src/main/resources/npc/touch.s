# Touch triggers (map.addTouchScript(label, x1, y1, x2, y2) runs this file at label when the hero steps on a cell).
main:
	end
