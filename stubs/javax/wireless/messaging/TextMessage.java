/*
 * Stand-in for WMA (JSR 120) javax.wireless.messaging.TextMessage, which no registry serves.
 * Only the members the game calls.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {

	void setPayloadText(String text);

	String getPayloadText();
}
