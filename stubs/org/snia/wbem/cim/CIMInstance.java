// Stand-in for the WBEM client's CIMInstance: a class name and its properties.
package org.snia.wbem.cim;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Vector;

public class CIMInstance implements Serializable {

  private final String className;
  private final Vector properties;

  public CIMInstance(String className, Vector properties) {
    this.className = className;
    this.properties = properties;
  }

  public String getClassName() {
    return className;
  }

  public Vector getProperties() {
    return properties;
  }

  /** CIM names compare case-insensitively. */
  public CIMProperty getProperty(String name) {
    for ( Iterator i = properties.iterator(); i.hasNext(); ) {
      CIMProperty p = (CIMProperty) i.next();
      if ( p.getName().equalsIgnoreCase(name) )
        return p;
    }
    return null;
  }
}
