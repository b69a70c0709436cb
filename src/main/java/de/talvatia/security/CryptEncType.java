/*
 * Names the encryption types, whose codes sit in the low nibble of a format byte. MASK 0x0F
 * isolates that nibble, and getEnum turns a masked code back into a constant, or null when none
 * matches.
 */
package de.talvatia.security;

import de.talvatia.common.INumberedEnumeration;

import java.util.Map;
import java.util.TreeMap;

public enum CryptEncType implements INumberedEnumeration {
  /**
   * Codes 0x02 to 0x0E match no constant, so decoding them yields null.
   */
  PLAIN(0x00), AES(0x01), MASK(0x0F);

  private static int lastNumVal = 0;
  private int numVal;

  private static Map<Integer,CryptEncType> map = new TreeMap<Integer, CryptEncType>();
  static {
    for (CryptEncType i : CryptEncType.values()) {
      map.put(i.getNumVal(), i);
    }
  }

  CryptEncType () {
    this.numVal = incLastNumVal();
  }

  CryptEncType (int numberValue) {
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

  public static CryptEncType getEnum(int n) {
    return map.get(n);
  }
}
