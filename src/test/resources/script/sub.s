main:
    t.put(2)
    temp.returnScript()
