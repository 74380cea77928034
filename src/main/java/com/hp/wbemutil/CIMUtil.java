package com.hp.wbemutil;

import com.hp.mx.core.wmiproxymanager.MpoCIMOMProfiles_t;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.snia.wbem.cim.CIMException;
import org.snia.wbem.cim.CIMInstance;
import org.snia.wbem.cim.CIMNameSpace;
import org.snia.wbem.cim.CIMObjectPath;
import org.snia.wbem.cim.CIMProperty;
import org.snia.wbem.cim.CIMValue;
import org.snia.wbem.cim.UnsignedInt16;
import org.snia.wbem.client.CIMClient;
import org.snia.wbem.client.CIMOMHandle;

public class CIMUtil implements MpoCIMOMProfiles_t {

  public static final int CIM_UNKNOWN = -1;
  public static final int CIM_BLOCK_SERVER = 15;
  public static final int CIM_SWITCH = 5;
  private static final String[] asProfiles = {"ARRAY","SWITCH"};

  public static final int GOOD = 1;
  public static final int MINOR = 2;
  public static final int UNKNOWN = 3;
  public static final int UNREACHABLE = 4;
  public final static String UNITTEST = "UNITTEST";

  /**
   * When running unit tests, the fixture replaces the CIMOMHandle created
   * in connect()
   */
  private static CIMOMHandle fixture;

  /**
   * Used by unit tests to mimic the connection to a CIMOM, rather than connecting to a live CIMOM.
   * 
   * @param ch CIMOMHandle fixture
   */
  public static void setFixture(CIMOMHandle ch)
  {
    fixture = ch;
  }
  
  /**
   * Connects to the CIMOM, trying the other protocol if the first attempt fails
   * for a reason other than access denied.
   * 
   * @return The CIM client which we connect with
   */
  public static CIMOMHandle connect(String host, String port, String namespace, String user, String pass)
    throws CIMException

  {
    /**
     * if this is a unit test
     */
    if ( fixture != null ) {
      return fixture;
    }
    CIMOMHandle client;
    boolean bSSL = true;
    
    /**
     * Will use what was provided in the port first, but if it fails the other protocol will be
     * attempted.
     */
    port = port.trim();
    if(port.equals("5989"))
      bSSL = true;
    else if(port.equals("5988"))
      bSSL = false;
    
    /**
     * If the first protocol fails with access denied (i.e. password invalid) the exception is rethrown.
     * If this is a different exception, though, like connectionRefused, then we try the second 
     * protocol.
     */
    try{
      client =  connect(host,port,namespace,user,pass,bSSL);
    }
    catch(CIMException ce)
    {
      if("CIM_ERR_ACCESS_DENIED".equals(ce.getID()))
        throw ce;
      //Try the other protocol
      bSSL = !bSSL;
      client = connect(host,port,namespace,user,pass,bSSL);
    }
    return client;
  }
 
  /**
   * This method provides the Wbem connect, but does an extra check to see if the user
   * is authorized to list devices under a namespaces found under the interop Namespace
   * 
   * @return The CIMOMHandle which we connect with
   */

  public static CIMOMHandle connectWithAuthorizationCheck(String host, String port, String namespace, String user, String pass)
    throws CIMException {
    CIMOMHandle client = null;

    /*
     * First, use the non-authorized method to connect to the CIMOM.
     */
    try
    {
      client = connect(host, port, namespace, user, pass);
    }
    catch (CIMException ce)
    {
      throw ce;
    }

    /*
     * Now check the authorization. The idea is to check to see if we can enumerate instances
     * from a device namespaces found under a default interop namespace
     * Fail if you cannot enumerate any instances.
     */
    String[] authNameSpaces;
    try
    {
      authNameSpaces = getAuthorizedNamespaces(host, port, namespace, user, pass);
    }
    catch ( Exception e )
    {
      client.close();
      String msg = "Unexpected Exception while checking authorization";
      throw new CIMException("CIM_ERR_FAILED", msg, e.toString());
    }

    if ( authNameSpaces.length <= 0 )
    {
      String msg = "CIMUtil::connectWithAuthorizationCheck() successfully connected to the CIMOM but failed Authorized Check for all Device Namespaces " +
                   "under interopschema namespace=" + namespace + " for host=" + host +
                   " port=" + port + " user=" + user + " password=******";

      client.close();
      throw new CIMException("CIM_ERR_ACCESS_DENIED", msg);
    }
    return (client);
  }

  /**
   * Connects to the CIMOM over https or http.
   *
   * @return The CIM client which we connect with
   */
  public static CIMOMHandle connect(String host, String port, String namespace, String user, String pass,
                                    boolean ssl)
      throws CIMException

  {
    CIMNameSpace cNameSpace;
    if(ssl) {
        cNameSpace = new CIMNameSpace(getCimNamespaceUrl("https", host, port),
            namespace);
    } else {
        cNameSpace = new CIMNameSpace(getCimNamespaceUrl("http", host, port),
            namespace);
    }

    CIMClient cc = new CIMClient( cNameSpace, user, pass, 2);
    cc.setTimeout( 60000 );
    // use a dummy always existing operation to check if the CIMOM is alive
    try {
      cc.enumerateClassNames(new CIMObjectPath("CIM_ComputerSystem"), false);
    } catch (CIMException ce) {
      cc.close();
      throw ce;
    }
    return cc;
  }
  
  public static String getCimNamespaceUrl(String ip, String port)
  {
      return getCimNamespaceUrl("http", ip, port);
  }
  
  public static String getCimNamespaceUrl(String protocol, String ip, String port)
  {
    return protocol+"://"+ip+":"+port+"/cimom";
  }

  public static int getStatus(CIMException ce)
  {
    if(ce.getID().equals("CIM_ERR_ACCESS_DENIED"))
      return MINOR;
    else
      return UNREACHABLE;
  }

  public static int getStatus(CIMOMHandle cimClient, String interopNamespace)
  {
    int status = UNKNOWN;
    if(cimClient == null)
      return status;

    //Now lets test our connection, if its good we report GOOD status
    try {
      cimClient.enumerateInstanceNames(new CIMObjectPath("CIM_ObjectManager", interopNamespace));
      status = GOOD;
    } catch (CIMException ce) {
      status = getStatus(ce);
    }
    return status;
  }
  public static List getDevices(CIMOMHandle cimClient) throws CIMException
  {
    ArrayList list = new ArrayList();
    List regProfiles = getRegisteredProfiles(cimClient);

    //We have all of the registered profiles. Use the RegisteredName
    //of the RegisteredProfile to figure out whether this is an array or switch profile.
    //Next, use associators of CIM_ElementConformsToProfile to
    //get the listed ComputerSystems.

    Iterator i = regProfiles.iterator();
    CIMObjectPath pRegProfile;
    while ( i.hasNext() )
    {
      pRegProfile = (CIMObjectPath)(i.next());
      System.out.println("CIMUtil.getDevices: Found this RegisteredProfile:\n" + pRegProfile);
      
      CIMInstance oRegProfile;
      try{
        oRegProfile = cimClient.getInstance( pRegProfile, false, false, false, null );
      }
      catch(CIMException ce){
        ce.printStackTrace();
        continue;
      }
      String regName = (String) getValue(oRegProfile,"RegisteredName");
      regName = regName.toUpperCase();
      System.out.println("CIMUtil.getDevices: Found this RegisteredName in RegisteredProfile--"+regName);
      for(int j=0;j<asProfiles.length;j++)
      {
        if(regName.endsWith(asProfiles[j]))
        {
          List managedElements = getManagedElements(cimClient, pRegProfile);
          System.out.println("CIMUtil.getDevices: Found this many ManagedElements: " + managedElements.size());
          list.addAll(managedElements);
        }
      }
    }
    return list;
  }
  
  public static CIMObjectPath getTopLevelProduct( CIMOMHandle cimClient, CIMObjectPath pComputerSystem )
  {
    CIMObjectPath pProduct = null;
    
    Enumeration eProduct = getProductEnumeration(cimClient, pComputerSystem);
    //If we found multiple products, loop through them and find the top most
    //product. That is the root of the aggegation of all products used to construct
    //this array. Otherwise, simply set the top level product to the only product
    //we found.
    if(eProduct != null)
    {
      while(eProduct.hasMoreElements())
      {
        pProduct = (CIMObjectPath)eProduct.nextElement();
        try
        {
          eProduct = associatorNames( cimClient, pProduct, "CIM_ProductParentChild",
                                              "CIM_Product", null, "Parent" );
        }catch(CIMException ce){
          //If the provider does not support this association, then the top most product
          //is the only product we have; treat it as such and break out of the loop.
          if(ce.getID().equals("CIM_ERR_NOT_SUPPORTED"))
            break;
          System.err.println( "CIMUtil.getTopLevelProduct: Exception getting CIM_ProductParentChild relationship" );
          ce.printStackTrace();
          break;
        }
      }
    }
    return pProduct;
  }
  
  public static Enumeration getProductEnumeration(CIMOMHandle cimClient, CIMObjectPath pComputerSystem)
  {
    Enumeration eProduct = null;
    try
    {
      Enumeration ePhysicalPackage = associatorNames(cimClient, pComputerSystem, "CIM_ComputerSystemPackage", "CIM_PhysicalPackage", null, null);

      if ( !ePhysicalPackage.hasMoreElements() )
      {
        System.err.println( "CIMUtil.getProductEnumeration:  NO Physical Packages found; unable to reach 'Product' for Array " + pComputerSystem );
      }

      //Phsical packages found, but are there Product(s) for these physical packages?
      while ( ePhysicalPackage.hasMoreElements() )
      {
          CIMObjectPath pPhysicalPackage = (CIMObjectPath) ePhysicalPackage.nextElement();
        /*
         * first try to get the Products which are directly associated with the Physical Package
         * via this association
         */
        eProduct = associatorNames( cimClient, pPhysicalPackage, "CIM_ProductPhysicalComponent", "CIM_Product", null, "GroupComponent" );

        //If no Products were found via the CIM_ProductPhysicalComponent association, check for CIM_PackageDependency
        if ( !eProduct.hasMoreElements() )
        {
          Enumeration eProduct2 = associatorNames(cimClient, pPhysicalPackage,"CIM_PackageDependency","CIM_Product", null, null);
          if(!eProduct2.hasMoreElements())
            System.err.println( "CIMUtil.getProductEnumeration: NO Products from enumeration for device " + pComputerSystem );
          else
            eProduct = eProduct2;
        }

        //Only the first physical package is used; return what we have to the caller
        break;
      }

    }catch( CIMException ce ){
      ce.printStackTrace();
    }

    return eProduct;
  }
  
  /**
   * Return the top level ComputerSystem objects, i.e. those which have no parent
   * CIM_ComputerSystem.
   * 
   * @param cimClient
   * @return a List of CIMObjectPaths
   */
  public static List getTopLevelComputerSystems(CIMOMHandle cimClient)
  {
    ArrayList pDevices = new ArrayList();
    try {
      Enumeration eComputerSystem = cimClient.enumerateInstanceNames(new CIMObjectPath("CIM_ComputerSystem"));
      while ( eComputerSystem.hasMoreElements() ) {
        boolean bException = false;
        CIMObjectPath pComputerSystem = (CIMObjectPath)eComputerSystem.nextElement();
        Enumeration eParentCS = null;
        try{
          //Is there a parent ComputerSystem above this one?
          eParentCS = associatorNames(cimClient, pComputerSystem,"CIM_ComponentCS","CIM_ComputerSystem",null,"GroupComponent");
        }catch(CIMException ce){
          bException = true;
        }
        //Is there a parent ComputerSystem? If not this is the top level system
        if(bException || !eParentCS.hasMoreElements()){
          pDevices.add(pComputerSystem);
        }
      }
    } catch ( CIMException ce) {
      ce.printStackTrace();
    }
    
    return pDevices;
  }
  
  public static int getDeviceType(CIMInstance device)
  {
    int devType = CIM_UNKNOWN;
    ArrayList vDedicated = getArrayListProperty(device, "Dedicated");
    Iterator iDedicated = vDedicated.iterator();
    while ( (iDedicated != null) && (iDedicated.hasNext()) ) {
      UnsignedInt16 uiDedicated = (UnsignedInt16)iDedicated.next();
      if ( uiDedicated.intValue() == CIM_BLOCK_SERVER ) {
        devType = CIM_BLOCK_SERVER;
        break;
      }
      if(uiDedicated.intValue() == CIM_SWITCH )
      {
        devType = CIM_SWITCH;
        break;
      }
    }
    
    return devType;
  }
  
  public static List getAllNamespaces(CIMOMHandle cimClient, String interopNamespace)
  {
    List namespaces = new ArrayList();
    try {
      Enumeration eObjectManager = cimClient.enumerateInstanceNames(new CIMObjectPath("CIM_ObjectManager", interopNamespace));

      if ( !eObjectManager.hasMoreElements() ) {
        return namespaces;
      }
      CIMObjectPath pObjectManager = (CIMObjectPath)eObjectManager.nextElement();
      if ( eObjectManager.hasMoreElements() ) {
        return namespaces;
      }
      Enumeration eNamespace = associatorNames(cimClient, pObjectManager, "CIM_NamespaceInManager", "CIM_Namespace", null, null);
      if ( !eNamespace.hasMoreElements() ) {
        System.err.println(" Error: No Namespaces found in " + pObjectManager);
        return namespaces;
      }
      ArrayList vNS = new ArrayList();
      CIMObjectPath pNamespace = null;
      CIMInstance oNamespace = null;
      String sName = null;
      while ( eNamespace.hasMoreElements() ) {
        pNamespace = (CIMObjectPath)eNamespace.nextElement();
        oNamespace = cimClient.getInstance(pNamespace, false, false, false, null);
        sName = (String)getValue(oNamespace, "Name");
        vNS.add(sName);
      }
      namespaces = vNS;
    } catch (CIMException ce) {
      ce.printStackTrace();
    }
    return namespaces;
  }


  /**
   * Looks for subnamespaces to the passed in namespace and adds them to an array to be returned.
   * 
   * @param cimClient
   * @return string array of the child namespaces, or the interop namespace itself if it is the only one
   */
  public static String[] getChildNameSpaces(CIMClient cimClient, String interopNamespace)throws Exception
  {
    ArrayList alAllNameSpaces = new ArrayList();
    String[] saChildNameSpaces = new String[0];
    try
    {
      Enumeration eObjectManager = cimClient.enumerateInstanceNames(new CIMObjectPath("CIM_ObjectManager", interopNamespace));

      if ( !eObjectManager.hasMoreElements() )
      {
        return (saChildNameSpaces);
      }
      CIMObjectPath pObjectManager = (CIMObjectPath)eObjectManager.nextElement();

      if ( eObjectManager.hasMoreElements() )
      {
        return (saChildNameSpaces);
      }

      Enumeration eNamespace = associatorNames(cimClient, pObjectManager, "CIM_NamespaceInManager", "CIM_Namespace", null, null);

      if ( !eNamespace.hasMoreElements() )
      {
        System.err.println(" Error: No Namespaces found in " + pObjectManager);
        return (saChildNameSpaces);
      }

      ArrayList vNS = new ArrayList();
      CIMObjectPath pNamespace = null;
      CIMInstance oNamespace = null;
      String sName = null;
      int cnt = 0;

      while ( eNamespace.hasMoreElements() )
      {
        pNamespace = (CIMObjectPath)eNamespace.nextElement();
        oNamespace = cimClient.getInstance(pNamespace, false, false, false, null);
        sName = (String)getValue(oNamespace, "Name");
        alAllNameSpaces.add(sName);
        if(sName.equals(interopNamespace)) continue;
        vNS.add(sName);
        cnt++;
      }
      if(cnt == 0 && alAllNameSpaces.size() == 1 && ((String)alAllNameSpaces.get(0)).equals(interopNamespace))
      {
        saChildNameSpaces = new String[1];
        saChildNameSpaces[0] = (String)alAllNameSpaces.get(0);
        return(saChildNameSpaces);
      }

      if(cnt > 0)
      {
        saChildNameSpaces = new String[cnt];
        saChildNameSpaces = (String[])vNS.toArray(saChildNameSpaces);
      }
    }
    catch(Exception e)
    {
      System.err.println("Exception in CIMUtil.getAllChildNamespaces() with namespace: "+cimClient.getNameSpace());
      throw e;
    }

    return (saChildNameSpaces);
  }
  
  public static List getManagedElements(CIMOMHandle cimClient, CIMObjectPath regProfile)
    throws CIMException {
    return getManagedElements(cimClient,regProfile,false);
  }
  
  public static List getManagedElements(CIMOMHandle cimClient, CIMObjectPath regProfile, boolean isHba)
    throws CIMException {
    ArrayList computerSystems = new ArrayList();
    Enumeration eComputerSystem = null;
    //No need to connect to the class ComputerSystem for all CIMoms; connect based on
    //the RegisteredProfile we are currently processing
    eComputerSystem = associatorNames( cimClient, regProfile,
                                                  "CIM_ElementConformsToProfile",
                                                  "CIM_ComputerSystem", null, null );
    while ( eComputerSystem.hasMoreElements() ) {
      CIMObjectPath pComputerSystem = (CIMObjectPath)eComputerSystem.nextElement();
      //Only return devices which have a managed element which is a Port Controller
      //to filter out Arrays which are managed by an HBA device
      if(isHba)
      {
        Enumeration eControllers = associatorNames(cimClient, pComputerSystem, "CIM_SystemDevice", "CIM_PortController", null, null);
        if(eControllers.hasMoreElements())
          computerSystems.add(pComputerSystem);
      }
      else
        computerSystems.add(pComputerSystem);  
    }

    return computerSystems;
  }
  
  public static List getRegisteredProfiles(CIMOMHandle cimClient)
    throws CIMException
  {
    ArrayList regProfiles = new ArrayList();
    Enumeration eAllRegisteredProfiles = null;
    Enumeration eRegisteredSubProfiles = null;

    //First I want to gather all registered profiles within the current cimom,
    //then I want to gather all registered subprofiles within the current cimom.
    eAllRegisteredProfiles = cimClient.enumerateInstanceNames(new CIMObjectPath("CIM_RegisteredProfile"));
    try{
      eRegisteredSubProfiles = cimClient.enumerateInstanceNames(new CIMObjectPath("CIM_RegisteredSubprofile"));
    }catch(CIMException e){
        //if there are simply no subprofile instances, don't treat this scenario as an exception
    }
    //Keep every registered profile that is not also listed as a subprofile.
    while ( (eAllRegisteredProfiles != null) && (eAllRegisteredProfiles.hasMoreElements()) ) {
      CIMObjectPath pRegisteredProfile = (CIMObjectPath)eAllRegisteredProfiles.nextElement();
      regProfiles.add(pRegisteredProfile);
    }

    //NOW we loop through the subprofiles for this cimom, and see if we also
    //found any of them in the list of RegisteredProfiles. If so, we do NOT
    //want to process them.
    while ( (eRegisteredSubProfiles != null) && (eRegisteredSubProfiles.hasMoreElements()) ) {
      CIMObjectPath pRegisteredSubProfile = (CIMObjectPath)eRegisteredSubProfiles.nextElement();
      if(regProfiles.contains(pRegisteredSubProfile)) regProfiles.remove(pRegisteredSubProfile);
    }
    return regProfiles;
  }
  
  public static ArrayList getArrayListProperty(CIMInstance inst, String prop)
  {
    CIMProperty instProp = inst.getProperty(prop);
    if(instProp != null)
    {
      CIMValue instVal = instProp.getValue();
      if(instVal != null)
        return (ArrayList)instVal.getValue();
    }

    System.err.println("CIMUtil.getArrayListProperty: Cannot find property " + prop + " in " + inst.getClassName());
    return new ArrayList();
  }
  
  public static Object getValue(CIMInstance inst, String prop)
  {
    CIMProperty tmpProp=null;
    CIMValue tmpVal=null;

    tmpProp=inst.getProperty(prop);
    if(tmpProp == null)
      return null;

    tmpVal=tmpProp.getValue();
    if(tmpVal == null)
      return null;
    
    return tmpVal.getValue();
  }
  
  
  /**
   * Return whether the user-supplied credentials was authorized
   * to read the given device namespace.
   *
   * @param cimClient		Connected client object, as returned via CIMUtil::connect()
   * 
   * @return true = authorized
   *          false = not authorized
   * 
   * Exceptions: Failures, other than authorization failure.
   */
  public static boolean isAuthorized( CIMClient cimClient, String sDeviceNameSpace )
      throws CIMException, Exception
  {
    /* 1) Save the original namespace
     * 2) Switch the current connection to point to the device namespace
     * 3) Do a someGetOrEnumerate()
     *    (the sDeviceNameSpace must be in the authorized name spaces)
     *    (we success if the Get or enumerate Succeeds)
     * 4) On failure, switch the connection back to the original namespace
     */
    CIMNameSpace originalNameSpace = cimClient.getNameSpace();

    String protocol = originalNameSpace.getProtocol();
    String host = originalNameSpace.getHost();
    int port = originalNameSpace.getPortNumber();
    CIMNameSpace cNameSpace = new CIMNameSpace(protocol+"://"+host+":"+port,sDeviceNameSpace);

    cimClient.setNameSpace(cNameSpace);

    try
    {
      CIMObjectPath opath = new CIMObjectPath("CIM_ComputerSystem");
      String[] propertyList = new String[1];
      propertyList[0] = "Name";
      cimClient.enumerateInstances(opath, false, false, false, false, propertyList);
      return ( true );                      // return authorized
    }
    catch (CIMException ce)
    {
      cimClient.setNameSpace(originalNameSpace);
      if ( ce.getID().equals("CIM_ERR_ACCESS_DENIED") )
      {
        return (false);                     // return NOT authorized
      }
      ce.printStackTrace();
      throw (ce);                           // rethrow other CIMException
    } 
    catch (Exception e)
    {
      cimClient.setNameSpace(originalNameSpace);
      e.printStackTrace();
      throw (e);                            // rethrow other Exception
    }
  }



  /**
   * Return whether the user-supplied credentials was authorized
   * to connect to a WBEM server.
   *
   * @param cimClient               Connected client object, as returned via CIMUtil::connect()
   * @return true = authorized
   *          false = not authorized
   */
  public static boolean isAuthorized(CIMClient cimClient)
    throws CIMException, Exception {
    // Test authorization by making some calls that will require authentication.
    // If auth fails, then exit
    // If something else goes, throw an exception.
    try
    {
      CIMObjectPath      opath = new CIMObjectPath("CIM_ComputerSystem");
      // enumerate instance names only to reduce network traffic
      Enumeration        e = cimClient.enumerateInstanceNames(opath);

      // loop thru enumerated objectPaths to find the first valid one..
      CIMInstance inst;
      while ( e.hasMoreElements() )
      {
        CIMObjectPath objectPath = (CIMObjectPath)e.nextElement();
        inst = cimClient.getInstance( objectPath, false, false, false, null );
        if ( inst != null )
        {
          return (true);                      // return authorized
        }
      }
      return (false);                         // return not authorized (no exception thrown)

    }
    catch (CIMException ce)
    {
      if ( ce.getID().equals("CIM_ERR_ACCESS_DENIED") )
      {
        return (false);                     // return NOT authorized
      }
      ce.printStackTrace();
      throw (ce);                           // rethrow other CIMException
    }
    catch (Exception e)
    {
      e.printStackTrace();
      throw (e);                            // throw everything else
    }

  }

  
  
  /**
   * This should return the list of namespaces under the interop namespace which
   * are 'device namespaces' and which the current user is allowed to read.
   * 
   * @param host
   * @param port
   * @param iopnamespace
   * @param user
   * @param password
   * @return array of the device namespaces which the user is authorized to query
   */
  public static String[] getAuthorizedNamespaces(String host, String port, String iopnamespace, String user,
                                                 String password)
      throws Exception {
      String[] saAuthNameSpaces = new String[0];
  
      try {
        /*
         * connect to the CIMOM; saAuthNameSpaces should contain
         * the child namespaces which have devices we can see (i.e. authorized)
         */
        CIMClient client = null;

        /*
         * First, use the non-authorized method to connect to the CIMOM.
         */
        try
        {
          client = (CIMClient)connect( host, port, iopnamespace, user, password );
        }
        catch ( CIMException ce ) {
          /*
           * If the user gives us a bad password, then this results in
           * a CIMException with an ID of CIM_ERR_ACCESS_DENIED. In that case
           * return an empty list instead of logging further failures.
           */
          if ( "CIM_ERR_ACCESS_DENIED".equals(ce.getID()) )
            return(saAuthNameSpaces);
          throw (ce);
        }
        catch (Exception e) {
          throw (e);
        }
  
        /*
         * Get only the children of the interop namespace
         */
        String[] device_namespaces = null;
        try{
          device_namespaces = getChildNameSpaces(client, iopnamespace);
        }
        catch (Exception e) {
          client.close();
          throw (e);
        }
  
        ArrayList alAuthNameSpaces = new ArrayList();
  
        /*
         * We now must test each device namespace we find to see if the current user is
         * authorized to this device namespace.
         */
        for ( int i=0; i< device_namespaces.length; i++) {
          try
          {
            if ( isAuthorized(client, device_namespaces[i]) )
              /*
               * add the authorized device namespace to our list.
               */
              alAuthNameSpaces.add(device_namespaces[i]);
          }
          catch(Exception e) {}
        }
        client.close();
        /*
         * Have ArrayList copy to a string array
         */
        if ( alAuthNameSpaces.size() > 0 )
        {
          saAuthNameSpaces = new String[alAuthNameSpaces.size()];
          saAuthNameSpaces = (String[]) alAuthNameSpaces.toArray(saAuthNameSpaces);
        }
      }
      catch (Exception e) {
        throw (e);
      }
  
      return(saAuthNameSpaces);
    }


/**
 * Test driver that prints the namespaces and authorization found for the given credentials.
 */
    public static void TestCredentials(String host, String port, String iopnamespace, String user,
                                       String password, boolean show_password) {
        /*
         * display passed in credentials
         */
        System.out.println( "\n\nChecking Authorization for: \n  host: " + host  + "\n" +
                            "  port: " + port + "\n" +
                            "  namespace: " + iopnamespace + "\n" +
                            "  user: " + user );
        if ( show_password )
          System.out.println("  password: " + password + "\n\n");
        else
          System.out.println("  password: ********\n\n");
        
        CIMClient client = null;
        try {
          String[] device_namespaces;
          /*
           * Create the CIMClient  (No auth when doing this)
           */
          try {
            System.out.println("Creating connection to CIMOM...");
            client = (CIMClient)connect( host, port, iopnamespace, user, password );
            System.out.println("  Success.\n\n");
          }
          catch (Exception e) {
            System.out.println("Exception creating connection.");
            e.printStackTrace();
            return;
          }                                          
  
          /*
           * Get all device namespaces that are children of the interop namespace.
           */
          try {
            System.out.println("Retrieving child namespaces under " + iopnamespace + ".....");
            device_namespaces = getChildNameSpaces(client, iopnamespace);
            System.out.println("  Success.\n");
          }
          catch (Exception e) {
            System.out.println("Exception retrieving Namespaces.");
            e.printStackTrace();
            return;
          }
          System.out.println("  Found the following device namespaces under parent namespace \"" + iopnamespace + "\":");
          for (int i=0; i<device_namespaces.length; i++)
            System.out.println("    " + device_namespaces[i]);
          System.out.println("\n");
          
          System.out.println("Checking Authorization using current credentials...");
          String[] authDeviceNameSpaces = getAuthorizedNamespaces(host,port, iopnamespace, user, password);
          System.out.println("  AUTHORIZED  for the following device namespaces:");
          for (int i=0; i<authDeviceNameSpaces.length; i++)
          {
            System.out.println("   " + authDeviceNameSpaces[i]);
          }

        }
        catch (Exception e) {
          System.out.println("Unexpected Exception encountered.");
          e.printStackTrace();
        }
        
        
        try {
          System.out.println("\n\n\nTESTING connectWithAuthorizationCheck ...\n\n\n");
          client = (CIMClient)connectWithAuthorizationCheck( host, port, iopnamespace, user, password );
          System.out.println("SUCCESS on connectWithAuthorizationCheck()");
        }
        catch(CIMException e)
        {
          System.out.println("Exception encountered in CIMUtil::connectWithAuthorizationCheck.");
          e.printStackTrace();
        }
       
      }


  /**
   * Issue an Associator on the path, and return the enumeration.
   * If the associator is not supported, pull it off of the existing instance
   * 
   * @param client
   * @param path
   * @param assocClass
   * @param resultClass
   * @param role
   * @param resultRole
   * @return an Enumeration of associator objects
   * 
   * @exception CIMException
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
    Enumeration eDestObject = null;
    try{
      eDestObject = client.associatorNames(path, assocClass, resultClass, role, resultRole);
    }
    catch(CIMException ce)
    {
      if ( ce.getID().equals( "CIM_ERR_NOT_SUPPORTED" ) )
      {
        eDestObject = CIMClientSub.associatorNames(client, path, assocClass, resultClass, role, resultRole);
      }
      else
      {
        throw(ce);
      }
    }
    return eDestObject;
  }


  /**
   * Remove every profile whose RegisteredName does not contain one of the good profile names.
   * 
   * @param profiles
   */
  public static void filterProfiles(CIMOMHandle client, List profiles, Set goodProfiles)
      throws CIMException {
    HashSet toDelete = new HashSet();
    
    for ( Iterator iProfiles = profiles.iterator(); iProfiles.hasNext(); ) {
      CIMObjectPath cop = (CIMObjectPath) iProfiles.next();
      CIMInstance ci = client.getInstance(cop, false, false, false, null);
      String name = ci.getProperty("RegisteredName").getValue().toString();
      if (!profileMatches(name, goodProfiles)) {
        toDelete.add(cop);
      }
    }

    profiles.removeAll(toDelete);
  }

  private static boolean profileMatches(String name, Set profiles)
  {
    for ( Iterator i = profiles.iterator(); i.hasNext(); )
    {
      String profile = (String) i.next();
      if (name.indexOf(profile) != -1)
        return true;
    }
    
    return false;
  }

  public static final HashSet SUPPORTED_SMI_PROFILES = new HashSet();

  static {
    CIMUtil.SUPPORTED_SMI_PROFILES.add("FC HBA");
    CIMUtil.SUPPORTED_SMI_PROFILES.add("Array");
    CIMUtil.SUPPORTED_SMI_PROFILES.add("Storage Library");
    CIMUtil.SUPPORTED_SMI_PROFILES.add("Switch");
  }
}
