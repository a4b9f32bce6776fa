/*
 * Callback for a typed event carrying two ids and optional text.
 */
package unnamed;

public interface EventHandler {
    void onEvent(int eventType, int targetId, int sourceId, String text);
}
