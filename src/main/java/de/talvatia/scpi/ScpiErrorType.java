/*
 * Standard SCPI error codes with their texts, grouped by hundreds: -1xx command errors, -2xx
 * execution errors, -3xx device-specific errors and -4xx query errors. The group decides which ESR
 * bit ScpiEventQueue.add sets. For example, -113 sets bit 5 (32), -222 sets bit 4 (16), -400 sets
 * bit 2 (4), and -3xx codes set none. ScpiEvent wraps a constant to attach detail text.
 */
package de.talvatia.scpi;

public enum ScpiErrorType implements ISCPIEventType {
	COMMAND_ERROR(-100, "Command error"),
	DATATYPE_RROR(-104, "Data type error"),
	PARAMETER_NOT_ALLOWED(-108, "Parameter not allowed"),
	MISSING_PARAMETER(-109, "Missing parameter"),
	COMMAND_HEADER_ERROR(-110, "Command header error"),
	UNDEFINED_HEADER(-113, "Undefined header"),
	UNEXPECTED_NUMBER_OF_PARAMS(-115, "Unexpected number of parameters"),
	NUMERIC_DATA_ERROR(-120, "Numeric data error"),
	INVALID_CHAR_IN_NUMBER(-121, "Invalid character in number"),
	TOO_MANY_DIGITS(-124, "Too many digits"),
	NUMERIC_DATA_NOT_ALLOWED(-128, "Numeric data not allowed"),
	CHAR_DATA_ERROR(-140, "Character data error"),
	INVALID_CHAR_DATA(-141, "Invalid character data"),
	CHAR_NOT_ALLOWED(-148, "Character data not allowed"),
	STRING_DATA_ERROR(-150, "String data error"),
	INVALID_STRING_DATA(-151, "Invalid string data"),
	STRING_DATA_NOT_ALLOWED(-158, "String data not allowed"),
	BLOCK_DATA_ERROR(-160, "Block data error"),
	INVALID_BLOCK_DATA(-161, "Invalid block data"),
	BLOCK_DATA_NOT_ALLOWED(-168, "Block data not allowed"),
	/**
	 * -200 falls in the execution group, because add tests for numbers <= -200 and > -300.
	 */
	EXECUTION_ERROR(-200, "Execution error"),
	INVALID_WHILE_IN_LOCAL(-201, "Invalid while in local"),
	COMMAND_PROTECTED(-203, "Command protected"),
	TRIGGER_ERROR(-210, "Trigger error"),
	ARM_IGNORED(-212, "Arm ignored"),
	INIT_IGNORED(-213, "Init ignored"),
	PARAMETER_ERROR(-220, "Parameter error"),
	SETTINGS_CONFLICT(-221, "Settings conflict"),
	DATA_OUT_OF_RANGE(-222, "Data out of range"),
	ILLEGAL_PARAMETER_VALUE(-224, "Illegal parameter value"),
	INVALID_VERSION(-233, "Invalid version"),
	HARDWARE_ERROR(-240, "Hardware error"),
	HARDWARE_MISSING(-241, "Hardware missing"),
	DEVICE_SPECIFIC_ERROR(-300, "Device-specific error"),
	SYSTEM_ERROR(-310, "System error"),
	SELF_TEST_FAILED(-330, "Self-test failed"),
	/**
	 * QUEUE_OVERFLOW is in the -3xx group, so adding it sets no ESR bit.
	 */
	QUEUE_OVERFLOW(-350, "Queue overflow"),
	COMMUNICATION_ERROR(-360, "Communication error"),
	TIMEOUT_ERROR(-365, "Time out error"),
	/**
	 * -400 is the only query code; adding it sets bit 2.
	 */
	QUERY_ERROR(-400, "Query error");

	/**
	 * The code's range, not the constant itself, selects the ESR bit.
	 */
	protected final int number;
	protected final String description;

	ScpiErrorType(int number, String description) {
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
		// UNDEFINED_HEADER renders as -113,"Undefined header".
		return number + ",\"" + description + "\"";
	}
}
