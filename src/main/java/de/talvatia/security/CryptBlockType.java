/*
 * Names the block modes, whose codes sit in the high nibble of a format byte. MASK 0xF0 isolates
 * that nibble, and getEnum maps a masked code back to its constant, or to null for an unknown
 * code.
 */
package de.talvatia.security;

import de.talvatia.common.INumberedEnumeration;

import java.util.Map;
import java.util.TreeMap;

public enum CryptBlockType implements INumberedEnumeration {
  /**
   * MASK is also a map entry, so getEnum(0xF0) returns MASK.
   */
  ECB(0x00), CBC(0x10), CTR(0x20), MASK(0xF0);

  private static int lastNumVal = 0;
  private int numVal;

  private static Map<Integer,CryptBlockType> map = new TreeMap<Integer, CryptBlockType>();
  static {
    for (CryptBlockType i : CryptBlockType.values()) {
      map.put(i.getNumVal(), i);
    }
  }

  CryptBlockType () {
    this.numVal = incLastNumVal();
  }

  CryptBlockType (int numberValue) {
    this.numVal = numberValue;
    setLastNumVal(numberValue);
  }

  private static void setLastNumVal(int numberValue) {
    lastNumVal = numberValue;
  }

  private static int incLastNumVal() {
    return ++lastNumVal;
  }

  @Override
  public int getNumVal() {
    return numVal;
  }

  public static CryptBlockType getEnum(int n) {
    return map.get(n);
  }
}
