/*
 * Keeps up to MAX_SCRIPTS Script objects in a fixed slot array, plus a table of named command
 * listeners, behind one lazily created instance. getOrCreate reuses a script by name, or puts a
 * new one into the first empty slot and records that slot in the script. updateAll ticks occupied
 * slots in index order. dispatch routes a named command's arguments to its listener.
 */
package unnamed;

import java.util.Hashtable;

public final class ScriptManager {
    static ScriptManager instance;
    public static int MAX_SCRIPTS = 100;
    Hashtable handlers;
    /**
     * Allocated only by the constructor, so the static lookups here need getInstance() to have run
     * first.
     */
    public static Script[] scripts;

    private ScriptManager() {
        scripts = new Script[MAX_SCRIPTS];
        handlers = new Hashtable();
    }

    public static ScriptManager getInstance() {
        if (instance == null) instance = new ScriptManager();
        return instance;
    }

    public void register(ScriptListener listener, String name) {
        handlers.put(name, listener);
    }

    public void dispatch(Script script, String name, String args) {
        ScriptListener listener = (ScriptListener)handlers.get(name);
        if (listener != null) listener.handleCommand(script, args);
    }

    public void updateAll() {
        for (int i = 0; i < MAX_SCRIPTS; i++) {
            if (scripts[i] != null) scripts[i].tick();
        }
    }

    public static int findScriptIndex(String name) {
        for (int i = 0; i < MAX_SCRIPTS; i++)
            if (scripts[i] != null && scripts[i].name != null && scripts[i].name.equals(name))
                return i;
        return -1;
    }

    public static void releaseOthers(Script exclude) {
        int len = scripts.length;
        for (int i = 0; i < len; i++) {
            if (exclude.slot != i) scripts[i] = null;
        }
    }

    public static void clearAll() {
        int len = scripts.length;
        for (int i = 0; i < len; i++) scripts[i] = null;
    }

    public int findFreeSlot() {
        for (int i = 0; i < MAX_SCRIPTS; i++)
            if (scripts[i] == null) return i;
        return -1;
    }

    /**
     * Returns null, after a console message, when all slots are taken.
     */
    public Script getOrCreate(String name) {
        int idx = findScriptIndex(name);
        if (idx >= 0) return scripts[idx];
        int free = findFreeSlot();
        if (free == -1) {
            System.out.println("---   脚本数量上限");
            return null;
        }
        scripts[free] = new Script();
        scripts[free].slot = (byte)free;
        scripts[free].setName(name);
        return scripts[free];
    }
}
