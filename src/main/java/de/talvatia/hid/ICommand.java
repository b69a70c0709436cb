/*
 * Numbered enumeration of commands that looks up a constant by ordinal.
 */
package de.talvatia.hid;

import de.talvatia.common.INumberedEnumeration;

public interface ICommand extends INumberedEnumeration {
	public ICommand getEnum(int ordinal);

	public String name();
}
