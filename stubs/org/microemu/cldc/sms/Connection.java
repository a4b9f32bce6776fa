/*
 * Billing stand-in: the "sms" protocol that MicroEmulator's Connector looks up as
 * org.microemu.cldc.sms.Connection. No message is ever sent anywhere. Every send fails
 * (the purchase stays unpaid) unless a test's own call has set paid to true.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation {

	/** Set only by a test's own call. */
	public static boolean paid;

	/** The last message handed to send, for tests to read. */
	public static TextMessage lastSent;

	private String url;

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
		Connection connection = new Connection();
		connection.url = name;
		return connection;
	}

	public Message newMessage(String type) {
		if (!TEXT_MESSAGE.equals(type)) {
			return null;
		}
		return new Text(url);
	}

	public void send(Message message) throws IOException {
		lastSent = (TextMessage) message;
		if (!paid) {
			throw new IOException("sms: not sent (billing stand-in)");
		}
	}

	public void close() throws IOException {
	}

	static class Text implements TextMessage {

		private String address;

		private String text;

		Text(String address) {
			this.address = address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public String getAddress() {
			return address;
		}

		public void setPayloadText(String text) {
			this.text = text;
		}

		public String getPayloadText() {
			return text;
		}
	}
}
