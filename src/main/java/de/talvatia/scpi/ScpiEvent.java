/*
 * Queueable event that wraps an event type with optional detail text and date, taking its number
 * and description from the wrapped type.
 */
package de.talvatia.scpi;

import java.util.Date;

public class ScpiEvent implements ISCPIEventType {
	public final ISCPIEventType type;
	public final String info;
	public final Date date;

	public ScpiEvent(ISCPIEventType type) {
		this(type, null, null);
	}

	public ScpiEvent(ISCPIEventType type, String info) {
		this(type, info, null);
	}

	public ScpiEvent(ISCPIEventType type, String info, Date date) {
		this.type = type;
		this.info = info;
		this.date = date;
	}

	@Override
	public int getNumber() {
		return type.getNumber();
	}

	@Override
	public String getDescription() {
		return type.getDescription();
	}

	@Override
	public String getResultString() {
		// UNDEFINED_HEADER with info "FOO" gives -113,"Undefined header;FOO". A date appends ";"
		// plus date.toString(), but only when info is non-empty.
		return getNumber() + ",\"" + getDescription() + ((info != null && info.length() > 0) ? ";" + info + (date != null ? ";" + date.toString() : "") : "") + "\"";
	}
}
