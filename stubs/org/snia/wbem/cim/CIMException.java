// Stand-in for the WBEM client's CIMException: an error named by its CIM ID string.
package org.snia.wbem.cim;

public class CIMException extends Exception {

  private final String id;

  public CIMException(String id, String msg) {
    super(msg);
    this.id = id;
  }

  public CIMException(String id, String msg, String detail) {
    this(id, msg + ": " + detail);
  }

  public String getID() {
    return id;
  }

  public String toString() {
    return id + ": " + getMessage();
  }
}
