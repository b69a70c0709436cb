/*
 * Holds a per-instance number plus a counter and a TreeMap of enumeration members shared across
 * instances.
 */
package de.talvatia.common;

import java.util.Map;
import java.util.TreeMap;

public class NumberedEnumerationHandler {

    private int numVal;

    private static int lastNumVal = 0;

    private static Map<Integer, INumberedEnumeration> map = new TreeMap<>();

}
