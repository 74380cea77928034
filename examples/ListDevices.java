import java.util.Iterator;

import com.hp.wbemutil.CIMUtil;
import org.snia.wbem.client.CIMOMHandle;
import org.snia.wbem.cim.CIMException;
import org.snia.wbem.cim.CIMObjectPath;

/**
 * Lists the arrays and switches a CIMOM registers, with their types and top-level products.
 * Run: java -cp target/classes examples/ListDevices.java host port namespace user password
 */
public class ListDevices {
  public static void main(String[] args) throws Exception {
    String host = args[0], port = args[1], namespace = args[2], user = args[3], password = args[4];
    CIMUtil.TestCredentials(host, port, namespace, user, password, false);

    CIMOMHandle client = CIMUtil.connect(host, port, namespace, user, password);
    System.out.println("Status: " + CIMUtil.getStatus(client, namespace));
    for ( Iterator i = CIMUtil.getDevices(client).iterator(); i.hasNext(); ) {
      CIMObjectPath device = (CIMObjectPath) i.next();
      try {
        System.out.println(device + "\n  type: "
            + CIMUtil.getDeviceType(client.getInstance(device, false, false, false, null))
            + "\n  top-level product: " + CIMUtil.getTopLevelProduct(client, device));
      } catch (CIMException ce) {
        System.out.println(device + "\n  not readable: " + ce.getID());
      }
    }
  }
}
