/*
 * Non-error status events, each a code with its text. Their codes (0, and -500 down to -800) fall
 * outside the ranges for which ScpiEventQueue.add sets ESR bits.
 */
package de.talvatia.scpi;

public enum SCPIEventType implements ISCPIEventType {
	NO_EVENT(0, "No error"),
	POWER_ON(-500, "Power on"),
	USER_REQUEST(-600, "User request"),
	REQUEST_CONTROL(-700, "Request control"),
	OPERATION_COMPLETE(-800, "Operation complete");

	protected final int number;
	protected final String description;

	SCPIEventType(int number, String description) {
		this.number = number;
		this.description = description;
	}

	@Override
	public int getNumber() {
		return number;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public String getResultString() {
		// NO_EVENT renders as 0,"No error".
		return number + ",\"" + description + "\"";
	}

}
