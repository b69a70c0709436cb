package de.talvatia.application;

/**
 * Entry of the high level queue: what happened and, where the type needs it, its data
 * (a report, a list of firmwares, a script's control value).
 */
public class Message {

	public enum MessageType {
		CONNECTED, DISCONNECTED, REPORT, FIRMWARE_UPDATE, SET_CONTROL_VALUE, SET_COMBOBOX_INDEX
	}

	private final MessageType type;
	private final Object      data;

	public Message(MessageType type) {
		this(type, null);
	}

	public Message(MessageType type, Object data) {
		this.type = type;
		this.data = data;
	}

	public MessageType getType() {
		return type;
	}

	public Object getData() {
		return data;
	}

	@Override
	public String toString() {
		return "Message " + type + (data != null ? " (" + data.getClass().getSimpleName() + ")" : "");
	}
}
