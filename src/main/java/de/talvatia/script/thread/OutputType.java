/*
 * Maps the prefix at the start of a script output line to the kind of instruction it carries, with
 * STANDARD as the plain-text case.
 */
package de.talvatia.script.thread;

public enum OutputType {
	PROGRESS("#progress="),
	TASK("#task="),
	STANDARD(""),
	SET("#set "),
	SETINDEX("#setindex "),
	INPUT("#input"),
	ERROR("#error="),
	CONSOLE("#console="),
	OPEN("#open="),
	CONFIRM("#confirm="),
	GLOBAL_VAR("#var ");

	private final String text;

	private OutputType(final String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return text;
	}

	/**
	 * Tests the prefixes in a fixed order and never tests STANDARD, whose empty prefix would match
	 * any line, so STANDARD only serves as the fallback. Example: "#progress=40" gives PROGRESS,
	 * and "#setindex 2" gives SETINDEX because "#set " needs a space right after "set".
	 */
	public static OutputType getOutputType(String formattedLine) {
		if (formattedLine.startsWith(PROGRESS.toString())) {
			return PROGRESS;
		} else if (formattedLine.startsWith(TASK.toString())) {
			return TASK;
		} else if (formattedLine.startsWith(SET.toString())) {
			return SET;
		} else if (formattedLine.startsWith(SETINDEX.toString())) {
			return SETINDEX;
		} else if (formattedLine.startsWith(INPUT.toString())) {
			return INPUT;
		} else if (formattedLine.startsWith(ERROR.toString())) {
			return ERROR;
		} else if (formattedLine.startsWith(CONSOLE.toString())) {
			return CONSOLE;
		} else if (formattedLine.startsWith(OPEN.toString())) {
			return OPEN;
		} else if (formattedLine.startsWith(CONFIRM.toString())) {
			return CONFIRM;
		} else if (formattedLine.startsWith(GLOBAL_VAR.toString())) {
			return GLOBAL_VAR;
		} else {
			return STANDARD;
		}
	}
}
