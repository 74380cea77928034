// Stand-in for the WBEM client's CIMOMHandle: the operations CIMUtil calls on a CIMOM.
package org.snia.wbem.client;

import java.util.Enumeration;

import org.snia.wbem.cim.CIMException;
import org.snia.wbem.cim.CIMInstance;
import org.snia.wbem.cim.CIMObjectPath;

public interface CIMOMHandle {

  Enumeration enumerateInstanceNames(CIMObjectPath path) throws CIMException;

  CIMInstance getInstance(CIMObjectPath path, boolean localOnly, boolean includeQualifiers,
                          boolean includeClassOrigin, String[] propertyList) throws CIMException;

  Enumeration associatorNames(CIMObjectPath path, String assocClass, String resultClass,
                              String role, String resultRole) throws CIMException;

  void close();
}
