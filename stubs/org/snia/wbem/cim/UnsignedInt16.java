// Stand-in for the WBEM client's uint16 value.
package org.snia.wbem.cim;

import java.io.Serializable;

public class UnsignedInt16 implements Serializable {

  private final int value;

  public UnsignedInt16(int value) {
    this.value = value;
  }

  public int intValue() {
    return value;
  }

  public String toString() {
    return String.valueOf(value);
  }
}
