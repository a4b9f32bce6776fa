main:
    bm.setPlaces("Town,60,100,Forest,180,220")
    map.setLabel(3, main.toBigMap())
    end
