// Stand-in for the WBEM client's CIMValue: a string, an object path, or an array
// value held as a java.util.ArrayList.
package org.snia.wbem.cim;

import java.io.Serializable;

public class CIMValue implements Serializable {

  private final Object value;

  public CIMValue(Object value) {
    this.value = value;
  }

  public Object getValue() {
    return value;
  }

  public String toString() {
    return String.valueOf(value);
  }
}
