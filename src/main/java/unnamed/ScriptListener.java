/*
 * Callback through which a Script passes named commands to its host.
 */
package unnamed;

public interface ScriptListener {
   void handleCommand(Script script, String command);
}
