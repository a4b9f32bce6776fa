/*
 * Handles script commands that call other scripts and return from them, using two parallel stacks
 * shared by all instances. loadMapScript and toScript read a script name from the calling script,
 * load that script, pause the caller and start the new one with main. returnScript pops the latest
 * caller and resumes it. loadMapScript also records the name in currentScript.
 */
package unnamed;

import java.util.Vector;

public class ScriptBridge implements ScriptListener {

    public static String currentScript = "";

    private static Vector callerStack = new Vector();
    private static Vector calleeStack = new Vector();

    public void pushScript(Script caller, String scriptName) {
        Script newScript = ImageManager.loadScript(scriptName);
        caller.setActive(false);
        callerStack.addElement(caller);
        calleeStack.addElement(newScript);
        newScript.start("main");
    }

    /**
     * Returns null when nothing was pushed; otherwise it also drops the callee entry at the same
     * index.
     */
    public Script popScript() {
        int size = callerStack.size();
        if (size < 1) return null;
        Script caller = (Script)callerStack.elementAt(size - 1);
        callerStack.removeElementAt(size - 1);
        calleeStack.removeElementAt(size - 1);
        return caller;
    }

    public static void clearStacks() {
        callerStack.removeAllElements();
        calleeStack.removeAllElements();
    }

    public void handleCommand(Script script, String command) {
        System.out.println("temp callApi:" + command);
        if (command.equals("loadMapScript")) {
            String name = script.readString();
            currentScript = name;
            pushScript(script, name);
        } else if (command.equals("toScript")) {
            String name = script.readString();
            pushScript(script, name);
        } else if (command.equals("returnScript")) {
            Script popped = popScript();
            if (popped != null) popped.setActive(true);
        }
    }
}
