package com.hp.wbemutil;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.snia.wbem.cim.CIMException;
import org.snia.wbem.cim.CIMInstance;
import org.snia.wbem.cim.CIMObjectPath;
import org.snia.wbem.cim.CIMProperty;
import org.snia.wbem.client.CIMOMHandle;

/**
 * Client-side associatorNames, for CIMOMs which answer it with CIM_ERR_NOT_SUPPORTED.
 */
public class CIMClientSub {

  /**
   * Pull the associators off of the association instances themselves: every instance
   * of assocClass in the namespace of path which references path (in role, if given)
   * gives the object paths in its other references (in resultRole, if given) which
   * are of resultClass or one of its subclasses (if given).
   *
   * @return an Enumeration of CIMObjectPaths, each given once
   */
  public static Enumeration associatorNames(
      CIMOMHandle client,
      CIMObjectPath path,
      String assocClass,
      String resultClass,
      String role,
      String resultRole)
    throws CIMException
  {
    Vector vResult = new Vector();
    HashMap hmOfResultClass = new HashMap();  // namespace -> the instance names of resultClass there
    Enumeration eAssoc = client.enumerateInstanceNames(new CIMObjectPath(assocClass, path.getNameSpace()));
    while ( eAssoc.hasMoreElements() )
    {
      CIMInstance oAssoc = client.getInstance((CIMObjectPath)eAssoc.nextElement(), false, false, false, null);
      CIMProperty pFrom = null;
      for ( Iterator i = oAssoc.getProperties().iterator(); i.hasNext(); )
      {
        CIMProperty prop = (CIMProperty)i.next();
        if ( path.equals(prop.getValue().getValue()) && (role == null || role.equalsIgnoreCase(prop.getName())) )
          pFrom = prop;
      }
      for ( Iterator i = oAssoc.getProperties().iterator(); pFrom != null && i.hasNext(); )
      {
        CIMProperty prop = (CIMProperty)i.next();
        Object value = prop.getValue().getValue();
        if ( prop == pFrom || !(value instanceof CIMObjectPath) || vResult.contains(value)
             || (resultRole != null && !resultRole.equalsIgnoreCase(prop.getName())) )
          continue;
        CIMObjectPath pResult = (CIMObjectPath)value;
        if ( resultClass != null )
        {
          //The CIMOM lists the instances of resultClass and its subclasses; is this one of them?
          List lOfResultClass = (List)hmOfResultClass.get(pResult.getNameSpace());
          if ( lOfResultClass == null )
          {
            lOfResultClass = Collections.list(client.enumerateInstanceNames(new CIMObjectPath(resultClass, pResult.getNameSpace())));
            hmOfResultClass.put(pResult.getNameSpace(), lOfResultClass);
          }
          if ( !lOfResultClass.contains(pResult) )
            continue;
        }
        vResult.add(pResult);
      }
    }
    return vResult.elements();
  }
}
