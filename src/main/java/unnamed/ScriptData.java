/*
 * Holds a script's name, id and bytecode arrays, bound to its owning Script.
 */
package unnamed;

public class ScriptData {
    String scriptName;
    int scriptId;
    byte[][] bytecode;
    private final Script owner;

    public ScriptData(Script script) {
        owner = script;
    }
}
