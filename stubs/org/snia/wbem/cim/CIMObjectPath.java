// Stand-in for the WBEM client's CIMObjectPath: a class name, an optional namespace
// and the key values that name one instance. Two paths are equal when their class
// names (case-insensitively) and key values are.
package org.snia.wbem.cim;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class CIMObjectPath implements Serializable {

  private final String className;
  private final String nameSpace;
  private final LinkedHashMap keys = new LinkedHashMap();

  public CIMObjectPath(String className) {
    this(className, null);
  }

  public CIMObjectPath(String className, String nameSpace) {
    this.className = className;
    this.nameSpace = nameSpace;
  }

  public String getObjectName() {
    return className;
  }

  public String getNameSpace() {
    return nameSpace;
  }

  /** Adds a key value: a String, or a CIMObjectPath for a reference. */
  public void addKey(String name, Object value) {
    keys.put(name, value);
  }

  public boolean equals(Object o) {
    return o instanceof CIMObjectPath && className.equalsIgnoreCase(((CIMObjectPath) o).className)
        && keys.equals(((CIMObjectPath) o).keys);
  }

  public int hashCode() {
    return className.toLowerCase().hashCode() ^ keys.hashCode();
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    if ( nameSpace != null )
      sb.append(nameSpace).append(':');
    sb.append(className);
    char sep = '.';
    for ( Iterator i = keys.entrySet().iterator(); i.hasNext(); sep = ',' ) {
      Map.Entry key = (Map.Entry) i.next();
      sb.append(sep).append(key.getKey()).append("=\"").append(key.getValue()).append('"');
    }
    return sb.toString();
  }
}
