// Stand-in for the WBEM client's CIMNameSpace: the CIMOM's URL and a namespace in it.
package org.snia.wbem.cim;

import java.net.URI;

public class CIMNameSpace {

  private final URI url;
  private final String nameSpace;

  /** url: protocol://host:port, with or without a path. */
  public CIMNameSpace(String url, String nameSpace) {
    this.url = URI.create(url);
    this.nameSpace = nameSpace;
  }

  public String getProtocol() {
    return url.getScheme();
  }

  public String getHost() {
    return url.getHost();
  }

  public int getPortNumber() {
    return url.getPort();
  }

  public String getNameSpace() {
    return nameSpace;
  }

  public String toString() {
    return url + " " + nameSpace;
  }
}
