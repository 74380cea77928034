// Stand-in CIMOM: a device's WBEM server is not rebuilt here. This small server loads a
// repository from a text file (format in README.md, sample in stubs/sample-repository.txt)
// and answers the stand-in CIMClient over HTTP, computing each answer from the repository.
package cimom;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.snia.wbem.cim.CIMException;
import org.snia.wbem.cim.CIMInstance;
import org.snia.wbem.cim.CIMObjectPath;
import org.snia.wbem.cim.CIMProperty;
import org.snia.wbem.cim.CIMValue;
import org.snia.wbem.cim.UnsignedInt16;

public class StandInCIMOM implements HttpHandler {

  private final HashMap classes = new HashMap();     // lower-case name -> {name, superclass}
  private final HashMap namespaces = new HashMap();  // namespace -> ArrayList of {CIMObjectPath, CIMInstance}
  private final HashSet noAssociators = new HashSet();
  private final HashMap passwords = new HashMap();
  private final HashMap grants = new HashMap();      // user -> List of the namespaces that user may read

  public StandInCIMOM(String repositoryFile) throws IOException {
    BufferedReader in = new BufferedReader(new FileReader(repositoryFile));
    HashMap labels = new HashMap();
    CIMObjectPath path = null;
    Vector props = null;
    int lineNo = 0;
    try {
      for ( String line; (line = in.readLine()) != null; ) {
        lineNo++;
        String[] w = line.trim().split("\\s+", 3);
        String[] rest = w.length < 3 ? new String[0] : w[2].split("\\s+");
        if ( w[0].equals("") || w[0].startsWith("#") )
          continue;
        if ( w[0].equals("class") ) {
          if ( rest.length > 0 )
            classOf(rest[0]);
          classes.put(w[1].toLowerCase(), new String[] {w[1], rest.length > 0 ? rest[0] : null});
        } else if ( w[0].equals("namespace") ) {
          namespaces.put(w[1], new ArrayList());
        } else if ( w[0].equals("noassociators") ) {
          noAssociators.add(w[1]);
        } else if ( w[0].equals("user") ) {
          passwords.put(w[1], rest[0]);
          grants.put(w[1], Arrays.asList(rest).subList(1, rest.length));
        } else if ( w[0].equals("instance") ) {
          path = new CIMObjectPath(classOf(rest[0])[0], w[1]);
          props = new Vector();
          entries(w[1]).add(new Object[] {path, new CIMInstance(path.getObjectName(), props)});
          if ( rest.length > 1 )
            labels.put(rest[1], path);
        } else {
          Object value = w[2];
          if ( w[0].equals("uint16[]") ) {
            ArrayList values = new ArrayList();
            for ( int i = 0; i < rest.length; i++ )
              values.add(new UnsignedInt16(Integer.parseInt(rest[i])));
            value = values;
          } else if ( w[0].equals("ref") ) {
            value = labels.get(w[2]);
            if ( value == null )
              throw new IOException("no instance labelled " + w[2] + " above");
          } else if ( !w[0].equals("key") && !w[0].equals("string") ) {
            throw new IOException("unknown line kind " + w[0]);
          }
          if ( w[0].equals("key") || w[0].equals("ref") )
            path.addKey(w[1], value);
          props.add(new CIMProperty(w[1], new CIMValue(value)));
        }
      }
    } catch (Exception e) {
      throw new IOException(repositoryFile + ":" + lineNo + ": " + e, e);
    } finally {
      in.close();
    }
  }

  /** Serves the repository on the loopback interface; port 0 takes a free port. */
  public static HttpServer start(String repositoryFile, int port) throws IOException {
    // drop, within a second or two, a connection that sends no HTTP request (such as a TLS handshake)
    System.setProperty("sun.net.httpserver.maxReqTime", "1");
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", new StandInCIMOM(repositoryFile));
    server.start();
    return server;
  }

  /** Usage: StandInCIMOM repositoryFile port */
  public static void main(String[] args) throws IOException {
    HttpServer server = start(args[0], Integer.parseInt(args[1]));
    System.out.println("Stand-in CIMOM serving " + args[0] + " on http://localhost:" + server.getAddress().getPort());
  }

  public void handle(HttpExchange exchange) throws IOException {
    Object result;
    try {
      // Requests and answers are Java-serialized objects here, unlike a WBEM CIMOM, which
      // exchanges CIM-XML documents over HTTP, so only the stub CIMClient can talk to this server.
      Object[] request = (Object[]) new ObjectInputStream(exchange.getRequestBody()).readObject();
      result = answer(exchange.getRequestHeaders().getFirst("Authorization"), (String) request[0],
                      (String) request[1], (CIMObjectPath) request[2], (Object[]) request[3]);
    } catch (CIMException ce) {
      result = ce;
    } catch (Exception e) {
      result = new CIMException("CIM_ERR_FAILED", e.toString());
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(bytes);
    out.writeObject(result);
    out.close();
    exchange.sendResponseHeaders(200, bytes.size());
    exchange.getResponseBody().write(bytes.toByteArray());
    exchange.close();
  }

  private Object answer(String authorization, String ns, String operation, CIMObjectPath path, Object[] args)
      throws Exception {
    String[] credentials = authorization == null ? new String[] {"", ""}
        : new String(Base64.getDecoder().decode(authorization.substring("Basic ".length())), "UTF-8").split(":", 2);
    if ( !credentials[1].equals(passwords.get(credentials[0])) )
      throw new CIMException("CIM_ERR_ACCESS_DENIED", "Wrong user name or password");
    ArrayList entries = entries(ns);
    if ( !((List) grants.get(credentials[0])).contains(ns) )
      throw new CIMException("CIM_ERR_ACCESS_DENIED", credentials[0] + " may not read " + ns);
    String className = classOf(path.getObjectName())[0];

    ArrayList result = new ArrayList();
    // Classes are one global set shared by all namespaces in this stub, unlike a CIMOM, where each
    // namespace has its own schema; enumerateClassNames can therefore name a class in a namespace
    // that never declared it.
    if ( operation.equals("enumerateClassNames") ) {
      boolean deep = ((Boolean) args[0]).booleanValue();
      for ( Iterator i = classes.values().iterator(); i.hasNext(); ) {
        String[] c = (String[]) i.next();
        if ( c[1] != null && (deep ? isA(c[1], className) : c[1].equalsIgnoreCase(className)) )
          result.add(new CIMObjectPath(c[0], ns));
      }
      return result;
    }
    if ( operation.equals("associatorNames") )
      return associatorNames(ns, entries, path, (String) args[0], (String) args[1], (String) args[2], (String) args[3]);

    for ( Iterator i = entries.iterator(); i.hasNext(); ) {
      Object[] entry = (Object[]) i.next();
      CIMObjectPath p = (CIMObjectPath) entry[0];
      // deep and localOnly are ignored here because they are never sent. Every instance of the
      // class or a subclass comes back with all stored properties, or only the propertyList
      // subset, unlike a CIMOM, which honours those flags.
      if ( operation.equals("getInstance") ? p.equals(path) : isA(p.getObjectName(), className) )
        result.add(operation.equals("enumerateInstanceNames") ? p : select((CIMInstance) entry[1], (String[]) args));
    }
    if ( !operation.equals("getInstance") )
      return result;
    if ( result.isEmpty() )
      throw new CIMException("CIM_ERR_NOT_FOUND", path + " is not in " + ns);
    return result.get(0);
  }

  /**
   * The paths that the instances of assocClass (or a subclass) reference beside path (in role),
   * in resultRole and of resultClass (or a subclass), each given once.
   */
  private ArrayList associatorNames(String ns, ArrayList entries, CIMObjectPath path, String assocClass,
                                    String resultClass, String role, String resultRole) throws CIMException {
    if ( noAssociators.contains(ns) )
      throw new CIMException("CIM_ERR_NOT_SUPPORTED", "associatorNames is not supported in " + ns);
    classOf(assocClass);
    if ( resultClass != null )
      classOf(resultClass);
    ArrayList result = new ArrayList();
    for ( Iterator i = entries.iterator(); i.hasNext(); ) {
      Object[] entry = (Object[]) i.next();
      if ( !isA(((CIMObjectPath) entry[0]).getObjectName(), assocClass) )
        continue;
      Vector props = ((CIMInstance) entry[1]).getProperties();
      CIMProperty from = null;
      for ( Iterator j = props.iterator(); j.hasNext(); ) {
        CIMProperty p = (CIMProperty) j.next();
        if ( path.equals(p.getValue().getValue()) && (role == null || role.equalsIgnoreCase(p.getName())) )
          from = p;
      }
      for ( Iterator j = props.iterator(); from != null && j.hasNext(); ) {
        CIMProperty p = (CIMProperty) j.next();
        Object value = p.getValue().getValue();
        if ( p != from && value instanceof CIMObjectPath
             && (resultRole == null || resultRole.equalsIgnoreCase(p.getName()))
             && (resultClass == null || isA(((CIMObjectPath) value).getObjectName(), resultClass))
             && !result.contains(value) )
          result.add(value);
      }
    }
    return result;
  }

  private CIMInstance select(CIMInstance instance, String[] propertyList) {
    if ( propertyList == null )
      return instance;
    Vector props = new Vector();
    for ( int i = 0; i < propertyList.length; i++ )
      if ( instance.getProperty(propertyList[i]) != null )
        props.add(instance.getProperty(propertyList[i]));
    return new CIMInstance(instance.getClassName(), props);
  }

  private String[] classOf(String name) throws CIMException {
    String[] c = (String[]) classes.get(name.toLowerCase());
    if ( c == null )
      throw new CIMException("CIM_ERR_INVALID_CLASS", name + " is not declared");
    return c;
  }

  private ArrayList entries(String ns) throws CIMException {
    ArrayList entries = (ArrayList) namespaces.get(ns);
    if ( entries == null )
      throw new CIMException("CIM_ERR_INVALID_NAMESPACE", ns + " is not a namespace");
    return entries;
  }

  private boolean isA(String className, String ancestor) {
    for ( String c = className; c != null; c = ((String[]) classes.get(c.toLowerCase()))[1] )
      if ( c.equalsIgnoreCase(ancestor) )
        return true;
    return false;
  }
}
