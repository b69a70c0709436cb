/*
 * Marks access modes as numbered enumerations, which lets AccessControl compare their numbers.
 */
package de.talvatia.access;

import de.talvatia.common.INumberedEnumeration;

public interface IAccessMode extends INumberedEnumeration{

}
