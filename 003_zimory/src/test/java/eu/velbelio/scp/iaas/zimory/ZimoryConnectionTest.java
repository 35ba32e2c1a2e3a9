/*
 * Integration tests of ZimoryConnection, ZimoryDeployment and ZimoryAPICaller against the HTTPS
 * deployment server that ZimoryServer starts once for the whole class. Each test gets a fresh
 * connection with the client.p12 key and a new deployment of 2 CPUs and 1024 MB, deleted again
 * afterwards. The server gives a deployment id n the VNC port 5900 + n and the internal IP
 * 10.0.0.n, which the assertions rebuild.
 */
package eu.velbelio.scp.iaas.zimory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URL;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpsServer;

import zimory.server.ZimoryServer;

public class ZimoryConnectionTest {

	private static HttpsServer server;
	private ZimoryConnection connection;
	private ZimoryDeployment deployment;

	@BeforeClass
	public static void startServer() throws Exception {
		// One server serves all tests; it binds port 443 on the loopback address, so that port
		// must be free.
		server = ZimoryServer.start("/api/");
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	private static ZimoryConnection connect(URL keyStore) throws Exception {
		return new ZimoryConnection("localhost", "api/", keyStore, "zimory", 1, 4);
	}

	@Before
	public void createDeployment() throws Exception {
		connection = connect(ZimoryServer.class.getResource("/client.p12"));
		deployment = connection.createDeployment(2, 1024);
	}

	@After
	public void deleteDeployment() throws Exception {
		// Where a test already deleted the deployment, this second delete returns false, which is
		// not checked.
		connection.deleteDeployment(deployment.getId());
	}

	@Test
	public void connectsAndReadsVersion() throws Exception {
		assertTrue(connection.canConnect());
		assertEquals("Zimory API stand-in 1.0", connection.getVersion());
	}

	@Test
	public void createdDeploymentIsFoundByName() {
		// The name must be SCP followed by a date and time in yyyy-MM-dd HH:mm:ss form; the
		// failure message shows the actual name.
		assertTrue(deployment.getName(), deployment.getName().matches("SCP \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertEquals(Integer.valueOf(2), deployment.getCpuCount());
		assertEquals(Integer.valueOf(1024), deployment.getMemory());
		assertEquals(ZimoryDeploymentState.STOPPED, deployment.getState());
	}

	@Test
	public void getDeploymentParsesEveryField() throws Exception {
		ZimoryDeployment found = connection.getDeployment(deployment.getId());
		assertEquals(deployment.getName(), found.getName());
		// For id 3 the server's vncUri carries vncport=5903, which is what the parsed port must
		// equal.
		assertEquals(Integer.valueOf(5900 + deployment.getId()), found.getVncPort());
		assertEquals(8, found.getVncPassword().length());
		assertEquals("10.0.0." + deployment.getId(), found.getInternalIP());
		assertEquals(ZimoryDeploymentState.STOPPED, connection.getDeploymentState(deployment.getId()));
	}

	@Test
	public void startsAndStops() throws Exception {
		assertTrue(connection.startDeployment(deployment.getId()));
		// startDeployment only calls the server; the local object keeps its old state until
		// update() reads it again.
		deployment.update();
		assertEquals(ZimoryDeploymentState.RUNNING, deployment.getState());
		// stop() and start() on the deployment act through its own connection and are checked
		// against a fresh state query.
		assertTrue(deployment.stop());
		assertEquals(ZimoryDeploymentState.STOPPED, connection.getDeploymentState(deployment.getId()));
		assertTrue(deployment.start());
		assertTrue(connection.stopDeployment(deployment.getId()));
		deployment.update();
		assertEquals(ZimoryDeploymentState.STOPPED, deployment.getState());
	}

	@Test
	public void deletedDeploymentIsGone() throws Exception {
		assertTrue(connection.deleteDeployment(deployment.getId()));
		assertNull(connection.getDeployment(deployment.getId()));
		// After deletion each call on the id fails softly: delete and start give false, lookups
		// give null.
		assertFalse(connection.deleteDeployment(deployment.getId()));
		assertFalse(connection.startDeployment(deployment.getId()));
		assertNull(connection.getDeploymentState(deployment.getId()));
		try {
			// update() on a gone deployment must throw ZimoryException and leave the last known
			// state, STOPPED, in place.
			deployment.update();
			fail("updated a deleted deployment");
		} catch (ZimoryException e) {
			assertEquals(ZimoryDeploymentState.STOPPED, deployment.getState());
		}
	}

	@Test
	public void modificationKeepsTheConnectionsNetwork() throws Exception {
		// After changing to 4 CPUs and 2048 MB the internal IP is still expected, so the
		// modification must keep the connection's network on the deployment.
		assertTrue(new ZimoryAPICaller(connection).modifyDeployment(deployment.getId(), 4, 2048));
		ZimoryDeployment modified = connection.getDeployment(deployment.getId());
		assertEquals(Integer.valueOf(2048), modified.getMemory());
		assertEquals("10.0.0." + deployment.getId(), modified.getInternalIP());
	}

	@Test(expected = ZimoryException.class)
	public void deploymentListIsNoDeployment() throws Exception {
		// getDeployments answers with the whole list element; building one deployment from it must
		// throw ZimoryException.
		new ZimoryDeployment(connection, new ZimoryAPICaller(connection).getDeployments());
	}

	@Test
	public void wrongKeyOrUntrustedServerCannotConnect() throws Exception {
		// stranger.p12 holds a key the server does not trust, and canConnect must report false
		// rather than throw.
		assertFalse(connect(getClass().getResource("/stranger.p12")).canConnect());
		// Without the trust store property the server's certificate is expected to be refused;
		// restoring it in finally keeps later tests connecting.
		String trustStore = System.clearProperty("javax.net.ssl.trustStore");
		try {
			assertFalse(connection.canConnect());
		} finally {
			System.setProperty("javax.net.ssl.trustStore", trustStore);
		}
	}
}
