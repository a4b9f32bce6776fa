/*
 * Stand-in for WMA (JSR 120) javax.wireless.messaging.Message, which no registry serves.
 * Only the members the game calls.
 */
package javax.wireless.messaging;

public interface Message {

	void setAddress(String address);

	String getAddress();
}
