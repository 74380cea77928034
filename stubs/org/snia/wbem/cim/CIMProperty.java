// Stand-in for the WBEM client's CIMProperty: a named value.
package org.snia.wbem.cim;

import java.io.Serializable;

public class CIMProperty implements Serializable {

  private final String name;
  private final CIMValue value;

  public CIMProperty(String name, CIMValue value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public CIMValue getValue() {
    return value;
  }
}
