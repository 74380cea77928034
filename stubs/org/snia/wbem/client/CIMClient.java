// Stand-in for the WBEM client's CIMClient. Each operation is one HTTP(S) POST to
// protocol://host:port/cimom with Basic authentication, carrying a serialized
// Object[] {namespace, operation, path, arguments}; the stand-in CIMOM in
// stubs/cimom answers with the serialized result or CIMException.
package org.snia.wbem.client;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.snia.wbem.cim.CIMException;
import org.snia.wbem.cim.CIMInstance;
import org.snia.wbem.cim.CIMNameSpace;
import org.snia.wbem.cim.CIMObjectPath;

public class CIMClient implements CIMOMHandle {

  private CIMNameSpace nameSpace;
  private final String user;
  private final String password;
  private int timeout;
  private boolean closed;

  public CIMClient(CIMNameSpace nameSpace, String user, String password, int version) {
    this.nameSpace = nameSpace;
    this.user = user;
    this.password = password;
  }

  public void setTimeout(int millis) {
    timeout = millis;
  }

  public CIMNameSpace getNameSpace() {
    return nameSpace;
  }

  public void setNameSpace(CIMNameSpace nameSpace) {
    this.nameSpace = nameSpace;
  }

  public Enumeration enumerateClassNames(CIMObjectPath path, boolean deep) throws CIMException {
    return Collections.enumeration((List) call(path, "enumerateClassNames", new Object[] {deep}));
  }

  public Enumeration enumerateInstanceNames(CIMObjectPath path) throws CIMException {
    return Collections.enumeration((List) call(path, "enumerateInstanceNames", null));
  }

  public Enumeration enumerateInstances(CIMObjectPath path, boolean deep, boolean localOnly,
                                        boolean includeQualifiers, boolean includeClassOrigin,
                                        String[] propertyList) throws CIMException {
    // Only propertyList reaches the server: deep, localOnly, includeQualifiers and
    // includeClassOrigin are dropped in this stub, unlike the WBEM client, which sends them with
    // the request.
    return Collections.enumeration((List) call(path, "enumerateInstances", propertyList));
  }

  public CIMInstance getInstance(CIMObjectPath path, boolean localOnly, boolean includeQualifiers,
                                 boolean includeClassOrigin, String[] propertyList) throws CIMException {
    // localOnly, includeQualifiers and includeClassOrigin are likewise dropped here.
    return (CIMInstance) call(path, "getInstance", propertyList);
  }

  public Enumeration associatorNames(CIMObjectPath path, String assocClass, String resultClass,
                                     String role, String resultRole) throws CIMException {
    return Collections.enumeration((List) call(path, "associatorNames",
        new Object[] {assocClass, resultClass, role, resultRole}));
  }

  /** Ends this client; an operation after it fails. */
  public void close() {
    closed = true;
  }

  /** Sends one operation in the path's namespace, or the current one, and returns its result. */
  private Object call(CIMObjectPath path, String operation, Object[] args) throws CIMException {
    String ns = path.getNameSpace() != null ? path.getNameSpace() : nameSpace.getNameSpace();
    if ( closed )
      throw new CIMException("CIM_ERR_FAILED", "The client is closed");
    String url = nameSpace.getProtocol() + "://" + nameSpace.getHost() + ":" + nameSpace.getPortNumber() + "/cimom";
    Object result;
    try {
      HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
      conn.setConnectTimeout(timeout);
      conn.setReadTimeout(timeout);
      conn.setDoOutput(true);
      conn.setRequestProperty("Authorization",
          "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes("UTF-8")));
      ObjectOutputStream out = new ObjectOutputStream(conn.getOutputStream());
      out.writeObject(new Object[] {ns, operation, path, args});
      out.close();
      result = new ObjectInputStream(conn.getInputStream()).readObject();
    } catch (Exception e) {
      throw new CIMException("CIM_ERR_FAILED", "No answer from the CIMOM at " + url, e.toString());
    }
    if ( result instanceof CIMException )
      throw (CIMException) result;
    return result;
  }
}
