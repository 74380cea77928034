/*
 * Starts one StandInCIMOM server for the class on a free loopback port, loaded from the sample
 * repository, and runs CIMUtil's connection, status, profile, device, namespace and authorization
 * helpers against it. Expected values are paths built by the path and profile helpers.
 * CIMObjectPath.equals compares class names case-insensitively and key values, but not namespaces,
 * and list assertions also check order. Tests that need another repository write a temporary file,
 * start a second server on its own port and stop it in a finally block.
 */
package com.hp.wbemutil;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.snia.wbem.cim.CIMException;
import org.snia.wbem.cim.CIMNameSpace;
import org.snia.wbem.cim.CIMObjectPath;
import org.snia.wbem.client.CIMClient;
import org.snia.wbem.client.CIMOMHandle;

import com.sun.net.httpserver.HttpServer;

import cimom.StandInCIMOM;

/** Runs CIMUtil against the stand-in CIMOM serving stubs/sample-repository.txt. */
public class CIMUtilTest {

  /**
   * Relative path, resolved against the working directory, so the tests must run from the project
   * root; the server reads the file once, when it starts.
   */
  private static final String SAMPLE = "stubs/sample-repository.txt";
  /**
   * Expected device paths; because equals ignores the namespace, these match returned paths by
   * class name and Name key only.
   */
  private static final CIMObjectPath ARRAY = path("root/array", "SAMPLE_ArraySystem", "Name", "array-01");
  private static final CIMObjectPath SWITCH = path("root/switch", "SAMPLE_SwitchSystem", "Name", "switch-01");
  private static final CIMObjectPath HOST_1 = path("root/hba", "SAMPLE_HostSystem", "Name", "host-01");
  private static final CIMObjectPath HOST_2 = path("root/hba", "SAMPLE_HostSystem", "Name", "host-02");

  /**
   * Shared by every test; port holds the server's actual port as a String because CIMUtil.connect
   * takes the port as a String.
   */
  private static HttpServer cimom;
  private static String port;

  @BeforeClass
  public static void startCimom() throws Exception {
    // Port 0 lets the system pick a free port; the real one is read back from the server's
    // address.
    cimom = StandInCIMOM.start(SAMPLE, 0);
    port = String.valueOf(cimom.getAddress().getPort());
  }

  @AfterClass
  public static void stopCimom() {
    cimom.stop(0);
  }

  /**
   * Builds a path with one key; the namespace is stored in the path but plays no part in equality.
   */
  private static CIMObjectPath path(String namespace, String className, String key, String value) {
    CIMObjectPath p = new CIMObjectPath(className, namespace);
    p.addKey(key, value);
    return p;
  }

  private static CIMObjectPath profile(String id) {
    return path("interop", "CIM_RegisteredProfile", "InstanceID", "profile:" + id);
  }

  /**
   * Cast to CIMClient because some tests call its own methods, such as getNameSpace.
   */
  private static CIMClient connect(String namespace, String user, String pass) throws CIMException {
    return (CIMClient) CIMUtil.connect("localhost", port, namespace, user, pass, false);
  }

  @Test
  public void connectTriesTheOtherProtocolUnlessAccessIsDenied() throws Exception {
    // The class server speaks only plain HTTP, so an https attempt fails only once the server
    // drops the silent TLS handshake, which StandInCIMOM.start arranges within about a second; a
    // connect that succeeded in under 1000 ms would mean https was not tried first.
    long start = System.currentTimeMillis();
    assertNotNull(CIMUtil.connect("localhost", port, "interop", "admin", "adminpw"));
    assertTrue("https is tried first, and dropped", System.currentTimeMillis() - start >= 1000);

    // A second server on the fixed port 5988 checks that this port skips the https attempt and
    // answers quickly.
    HttpServer onHttpPort = StandInCIMOM.start(SAMPLE, 5988);
    try {
      start = System.currentTimeMillis();
      assertNotNull(CIMUtil.connect("localhost", "5988", "interop", "admin", "adminpw"));
      assertTrue("5988 goes straight to http", System.currentTimeMillis() - start < 1000);
      // With a wrong password the server answers CIM_ERR_ACCESS_DENIED, and connect must pass that
      // error on instead of retrying over the other protocol.
      try {
        CIMUtil.connect("localhost", "5988", "interop", "admin", "wrong");
        fail();
      } catch (CIMException ce) {
        assertEquals("CIM_ERR_ACCESS_DENIED", ce.getID());
      }
    } finally {
      onHttpPort.stop(0);
    }

    // setFixture is static state in CIMUtil: while it is set, connect hands back this handle
    // whatever host, port and credentials it is given, even an unreachable host.
    CIMOMHandle fixture = connect("interop", "admin", "adminpw");
    CIMUtil.setFixture(fixture);
    try {
      assertSame(fixture, CIMUtil.connect("nowhere", "1", "interop", "nobody", ""));
    } finally {
      // Cleared in finally so that later tests in the same JVM get real connections.
      CIMUtil.setFixture(null);
    }
  }

  @Test
  public void connectWithAuthorizationCheckNeedsOneReadableDeviceNamespace() throws Exception {
    // operator gets a handle; guest is expected to fail with CIM_ERR_ACCESS_DENIED instead of
    // getting one.
    assertNotNull(CIMUtil.connectWithAuthorizationCheck("localhost", port, "interop", "operator", "operatorpw"));
    try {
      CIMUtil.connectWithAuthorizationCheck("localhost", port, "interop", "guest", "guestpw");
      fail();
    } catch (CIMException ce) {
      assertEquals("CIM_ERR_ACCESS_DENIED", ce.getID());
    }
  }

  @Test
  public void getStatus() throws Exception {
    // One operator handle, different namespaces: interop is GOOD, root/switch MINOR, a namespace
    // absent from the repository UNREACHABLE, and a null handle UNKNOWN.
    CIMOMHandle operator = connect("interop", "operator", "operatorpw");
    assertEquals(CIMUtil.GOOD, CIMUtil.getStatus(operator, "interop"));
    assertEquals(CIMUtil.MINOR, CIMUtil.getStatus(operator, "root/switch"));
    assertEquals(CIMUtil.UNREACHABLE, CIMUtil.getStatus(operator, "root/nothing"));
    assertEquals(CIMUtil.UNKNOWN, CIMUtil.getStatus(null, "interop"));
  }

  @Test
  public void getDevicesListsArraysAndSwitchesOfProfilesNotSubprofiles() throws Exception {
    // Order matters: the array must come before the switch.
    assertEquals(Arrays.asList(ARRAY, SWITCH), CIMUtil.getDevices(connect("interop", "admin", "adminpw")));
  }

  @Test
  public void registeredProfilesLeaveOutSubprofilesAndFilterKeepsSupportedOnes() throws Exception {
    CIMOMHandle admin = connect("interop", "admin", "adminpw");
    List profiles = CIMUtil.getRegisteredProfiles(admin);
    assertEquals(Arrays.asList(profile("array"), profile("switch"), profile("hba"), profile("server")), profiles);
    // filterProfiles edits the list in place: after the call the same list has lost the server
    // profile and keeps the rest in their order.
    CIMUtil.filterProfiles(admin, profiles, CIMUtil.SUPPORTED_SMI_PROFILES);
    assertEquals(Arrays.asList(profile("array"), profile("switch"), profile("hba")), profiles);
  }

  @Test
  public void hbaFilterKeepsSystemsWithAPortController() throws Exception {
    CIMOMHandle admin = connect("interop", "admin", "adminpw");
    // The two-argument form returns both hosts that the hba profile manages; passing true keeps
    // only HOST_1.
    assertEquals(Arrays.asList(HOST_1, HOST_2), CIMUtil.getManagedElements(admin, profile("hba")));
    assertEquals(Arrays.asList(HOST_1), CIMUtil.getManagedElements(admin, profile("hba"), true));
  }

  @Test
  public void topLevelProductIsTheParentOfThePackagesProduct() throws Exception {
    CIMOMHandle admin = connect("interop", "admin", "adminpw");
    // Each expected product is built in its device's own namespace, though equality checks only
    // class and Name.
    assertEquals(path("root/array", "CIM_Product", "Name", "Array Rack"), CIMUtil.getTopLevelProduct(admin, ARRAY));
    assertEquals(path("root/switch", "CIM_Product", "Name", "Switch Chassis"), CIMUtil.getTopLevelProduct(admin, SWITCH));
  }

  @Test
  public void topLevelComputerSystemsLeaveOutSubSystems() throws Exception {
    // The client is bound to root/array, so the search runs there, and ARRAY is the only system
    // expected.
    assertEquals(Arrays.asList(ARRAY), CIMUtil.getTopLevelComputerSystems(connect("root/array", "admin", "adminpw")));
  }

  @Test
  public void getDeviceTypeReadsDedicated() throws Exception {
    CIMOMHandle admin = connect("interop", "admin", "adminpw");
    // getDeviceType takes the device instance itself, not its path; the host instance from
    // root/hba gives CIM_UNKNOWN.
    assertEquals(CIMUtil.CIM_BLOCK_SERVER, CIMUtil.getDeviceType(admin.getInstance(ARRAY, false, false, false, null)));
    assertEquals(CIMUtil.CIM_SWITCH, CIMUtil.getDeviceType(admin.getInstance(SWITCH, false, false, false, null)));
    assertEquals(CIMUtil.CIM_UNKNOWN, CIMUtil.getDeviceType(admin.getInstance(HOST_1, false, false, false, null)));
  }

  @Test
  public void namespacesUnderTheObjectManager() throws Exception {
    CIMClient admin = connect("interop", "admin", "adminpw");
    // getAllNamespaces puts the starting namespace interop first; getChildNameSpaces leaves it out
    // and returns an array, hence assertArrayEquals.
    assertEquals(Arrays.asList("interop", "root/array", "root/switch", "root/hba"), CIMUtil.getAllNamespaces(admin, "interop"));
    assertArrayEquals(new String[] {"root/array", "root/switch", "root/hba"}, CIMUtil.getChildNameSpaces(admin, "interop"));

    // The temp file is reused for two minimal repositories; a server reads it only when it starts,
    // so rewriting the file later does not affect a server that is already running.
    File onlyInterop = File.createTempFile("interop-only", ".txt");
    onlyInterop.deleteOnExit();
    // Only interop exists. The object manager OM is tied to the single namespace NS, named
    // interop, through one CIM_NamespaceInManager instance whose Antecedent and Dependent refs use
    // the labels given on the instance lines.
    Files.write(onlyInterop.toPath(), Arrays.asList("class CIM_ObjectManager", "class CIM_Namespace",
        "class CIM_NamespaceInManager", "class CIM_ComputerSystem", "namespace interop", "user admin adminpw interop",
        "instance interop CIM_ObjectManager OM", "key Name cimom", "instance interop CIM_Namespace NS", "key Name interop",
        "instance interop CIM_NamespaceInManager", "ref Antecedent OM", "ref Dependent NS"));
    HttpServer alone = StandInCIMOM.start(onlyInterop.getPath(), 0);
    try {
      CIMClient client = (CIMClient) CIMUtil.connect("localhost", String.valueOf(alone.getAddress().getPort()),
                                                     "interop", "admin", "adminpw", false);
      // When the manager's only namespace is the starting one, getChildNameSpaces returns that
      // namespace instead of an empty array.
      assertArrayEquals(new String[] {"interop"}, CIMUtil.getChildNameSpaces(client, "interop"));
    } finally {
      alone.stop(0);
    }

    // Neither CIM_Namespace nor CIM_NamespaceInManager is declared, so any request whose path
    // names them fails with CIM_ERR_INVALID_CLASS; getAuthorizedNamespaces must still return an
    // empty array instead of throwing.
    Files.write(onlyInterop.toPath(), Arrays.asList("class CIM_ObjectManager", "class CIM_ComputerSystem",
        "namespace interop", "user admin adminpw interop"));
    HttpServer noManager = StandInCIMOM.start(onlyInterop.getPath(), 0);
    try {
      assertEquals(0, CIMUtil.getAuthorizedNamespaces("localhost", String.valueOf(noManager.getAddress().getPort()),
                                                      "interop", "admin", "adminpw").length);
    } finally {
      noManager.stop(0);
    }
  }

  @Test
  public void authorizationFollowsTheUsersNamespaces() throws Exception {
    CIMClient operator = connect("interop", "operator", "operatorpw");
    // isAuthorized with a namespace argument must leave the client on its own namespace, which the
    // getNameSpace check that follows requires.
    assertFalse(CIMUtil.isAuthorized(operator, "root/switch"));
    assertEquals("interop", operator.getNameSpace().getNameSpace());
    assertTrue(CIMUtil.isAuthorized(operator, "root/array"));
    assertTrue(CIMUtil.isAuthorized(operator));
    assertArrayEquals(new String[] {"root/array"},
                      CIMUtil.getAuthorizedNamespaces("localhost", port, "interop", "operator", "operatorpw"));

    // Built directly with a wrong password; getCimNamespaceUrl gives the URL form that the
    // CIMNameSpace constructor takes. Each check below must answer false or an empty array rather
    // than throw.
    CIMClient badPassword = new CIMClient(new CIMNameSpace(CIMUtil.getCimNamespaceUrl("localhost", port), "root/array"),
                                          "operator", "wrong", 2);
    assertFalse(CIMUtil.isAuthorized(badPassword));
    assertFalse(CIMUtil.isAuthorized(badPassword, "root/array"));
    assertEquals(0, CIMUtil.getAuthorizedNamespaces("localhost", port, "interop", "operator", "wrong").length);
  }

  @Test
  public void testCredentialsPrintsChildAndAuthorizedNamespaces() {
    // Redirects System.out to capture the report that TestCredentials prints; autoflush, and
    // restoring the stream in finally, keep stdout usable for later tests even if the call throws.
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try {
      CIMUtil.TestCredentials("localhost", port, "interop", "operator", "operatorpw", false);
    } finally {
      System.setOut(out);
    }
    String text = printed.toString();
    // Exact layout: child namespaces go under the quoted starting namespace, indented four spaces;
    // authorized ones are indented three spaces and followed by a blank line.
    assertTrue(text, text.contains("\"interop\":\n    root/array\n    root/switch\n    root/hba\n"));
    assertTrue(text, text.contains("AUTHORIZED  for the following device namespaces:\n   root/array\n\n"));
    assertTrue(text, text.contains("SUCCESS on connectWithAuthorizationCheck()"));
  }

  @Test
  public void associatorsArePulledOffTheInstancesWhenNotSupported() throws Exception {
    // A copy of the sample that refuses associatorNames in interop, root/array and root/hba;
    // root/switch still answers it.
    File unsupported = File.createTempFile("no-associators", ".txt");
    unsupported.deleteOnExit();
    List lines = Files.readAllLines(Paths.get(SAMPLE));
    lines.addAll(Arrays.asList("noassociators interop", "noassociators root/array", "noassociators root/hba"));
    Files.write(unsupported.toPath(), lines);
    HttpServer fallback = StandInCIMOM.start(unsupported.getPath(), 0);
    try {
      CIMClient admin = connect("interop", "admin", "adminpw");
      String legacyPort = String.valueOf(fallback.getAddress().getPort());
      CIMClient legacy = (CIMClient) CIMUtil.connect("localhost", legacyPort, "interop", "admin", "adminpw", false);
      try {
        // Confirms that the refusing server really rejects associatorNames before the results are
        // compared.
        legacy.associatorNames(profile("hba"), "CIM_ElementConformsToProfile", null, null, null);
        fail();
      } catch (CIMException ce) {
        assertEquals("CIM_ERR_NOT_SUPPORTED", ce.getID());
      }
      // Each CIMUtil call must give the same result from the refusing server as from the normal
      // one, so it has to obtain associators another way when it gets CIM_ERR_NOT_SUPPORTED.
      assertEquals(CIMUtil.getDevices(admin), CIMUtil.getDevices(legacy));
      assertEquals(CIMUtil.getTopLevelProduct(admin, ARRAY), CIMUtil.getTopLevelProduct(legacy, ARRAY));
      assertEquals(CIMUtil.getManagedElements(admin, profile("hba"), true),
                   CIMUtil.getManagedElements(legacy, profile("hba"), true));
      assertArrayEquals(CIMUtil.getChildNameSpaces(admin, "interop"), CIMUtil.getChildNameSpaces(legacy, "interop"));
      // Both clients are bound to root/array, one on each server.
      assertEquals(CIMUtil.getTopLevelComputerSystems(connect("root/array", "admin", "adminpw")),
                   CIMUtil.getTopLevelComputerSystems(
                       CIMUtil.connect("localhost", legacyPort, "root/array", "admin", "adminpw", false)));
    } finally {
      fallback.stop(0);
    }
  }
}
