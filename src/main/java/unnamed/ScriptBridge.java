package unnamed;

import java.util.Vector;

public class ScriptBridge implements ScriptListener {

    public static String currentScript = "";

    private static Vector scriptStack = new Vector();
    private static Vector callerStack = new Vector();

    public void pushScript(Script caller, String scriptName) {
        Script newScript = ImageManager.loadScript(scriptName);
        caller.setActive(false);
        scriptStack.addElement(caller);
        callerStack.addElement(newScript);
        newScript.start("main");
    }

    public Script popScript() {
        int size = scriptStack.size();
        if (size < 1) return null;
        Script script = (Script)scriptStack.elementAt(size - 1);
        scriptStack.removeElementAt(size - 1);
        callerStack.removeElementAt(size - 1);
        return script;
    }

    public static void clearStacks() {
        scriptStack.removeAllElements();
        callerStack.removeAllElements();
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
