# scripts for ScriptTest; handler "t" is the test's listener
order:
    t.put3(1, "two", true)
    end
result:
    t.put2(1, t.keep(5))
    end
wait:
    if t.wait() == 4 goto four
    t.put(0)
    end
four:
    t.put(4)
    end
branch:
    if t.plus(1, 1) != 2 goto bad
    if t.yes() goto good
bad:
    t.put(0)
    end
good:
    t.put(1)
    goto done
    t.put(2)
done:
    end
loop:
    t.put(3)
    goto loop
call:
    t.put(1)
    temp.toScript("/script/sub.s")
    t.put(3)
