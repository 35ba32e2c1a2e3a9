/*
 * Starts the HTTPS deployment server and a monitor whose config names it along with the client
 * key, appliance and network, then reads the monitor's JSON at / and expects its config block to
 * report IaaS as true.
 */
package eu.velbelio.scp.monitor;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;

import org.eclipse.jetty.server.Server;
import org.junit.Test;

import com.sun.net.httpserver.HttpsServer;

import zimory.server.ZimoryServer;

public class IaasFlagTest {

	@Test
	public void iaasIsTrueWhenTheZimoryApiAnswers() throws Exception {
		HttpsServer zimory = ZimoryServer.start("/api/");
		int port;
		// Opening and closing a socket on port 0 yields a port the system reports as free, which
		// the config then names.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		File config = File.createTempFile("monitor", ".conf");
		Files.writeString(config.toPath(), "MonitorPort: " + port + "\nZimoryServer: localhost\nZimoryAPIPath: /api/\n"
				+ "ZimoryCertPath: client.p12\nZimoryCertPass: zimory\nZimoryAppliance: 1\nZimoryNetwork: 1\n");
		Server monitor = Monitor.start(config.getPath());
		try {
			String data = new String(new URL("http://localhost:" + port + "/").openStream().readAllBytes(), UTF_8);
			assertTrue(data, data.endsWith("\"config\":{\"IaaS\":true}}"));
		} finally {
			monitor.stop();
			zimory.stop(0);
		}
	}
}
