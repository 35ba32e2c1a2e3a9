/*
 * End-to-end tests of the monitor over HTTP on a fresh port. POSTed bodies are a ping, a node
 * report or a message, the last two as JSON. GET / returns the nodes sorted by fullId, recent
 * messages and the IaaS flag, while paths that begin with a node's fullId are forwarded to that
 * node.
 */
package eu.velbelio.scp.monitor;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;

import org.eclipse.jetty.server.Server;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class MonitorTest {

	private int port;
	private Server monitor;

	@Before
	public void startMonitor() throws Exception {
		// Binding port 0 and closing again picks a free port for the monitor's config.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// the Zimory keys point at a stand-in that is not running
		File config = File.createTempFile("monitor", ".conf");
		Files.writeString(config.toPath(), "MonitorPort: " + port + "\nZimoryServer: localhost\nZimoryAPIPath: /api/\n"
				+ "ZimoryCertPath: client.p12\nZimoryCertPass: zimory\n");
		monitor = Monitor.start(config.getPath());
	}

	@After
	public void stopMonitor() throws Exception {
		monitor.stop();
	}

	/**
	 * The body is sent only when given and the answer read as UTF-8; a status of 400 or more makes
	 * getInputStream throw, failing the test.
	 */
	private String request(String method, String path, String body) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
		con.setRequestMethod(method);
		if (body != null) {
			con.setDoOutput(true);
			con.getOutputStream().write(body.getBytes(UTF_8));
		}
		return new String(con.getInputStream().readAllBytes(), UTF_8);
	}

	/**
	 * Builds a report with each field the monitor echoes back; only fullId, port and cpuLoad vary.
	 */
	private static String node(String fullId, int port, double cpuLoad) {
		return "{\"fullId\":\"" + fullId + "\",\"address\":\"localhost\",\"port\":" + port
				+ ",\"cpuCores\":4,\"cpuSpeed\":2400,\"cpuModel\":\"x86\",\"cpuLoad\":" + cpuLoad
				+ ",\"memTotal\":8000,\"memUsed\":3000,\"memFree\":5000,\"diskTotal\":500000,\"diskFree\":200000,"
				+ "\"location\":\"lab\",\"virtualized\":true,\"deploymentId\":3,\"singleNode\":false,"
				+ "\"appRoles\":{\"chat\":{\"server\":\"RUNNING\"}}}";
	}

	/**
	 * A message names only its type and the two full ids; the monitor adds the time.
	 */
	private static String message(String type, String from, String to) {
		return "{\"msgType\":\"" + type + "\",\"fullStringIdFrom\":\"" + from + "\",\"fullStringIdTo\":\"" + to + "\"}";
	}

	@Test
	public void listensOnConfiguredPortWithoutIaas() throws Exception {
		assertEquals("{\"nodes\":[],\"messages\":[],\"config\":{\"IaaS\":false}}", request("GET", "/", null));
	}

	@Test
	public void nodeReportRegistersAndUpdates() throws Exception {
		// A body of ping is answered with pong; a body that is not JSON must be ignored without
		// breaking later reads.
		assertEquals("pong", request("POST", "/", "ping"));
		request("POST", "/", node("n1", 7000, 0.5));
		// A second report with the same fullId replaces the first, so only one n1 is listed, with
		// cpuLoad 0.75.
		request("POST", "/", node("n1", 7000, 0.75));
		request("POST", "/", "not json");
		String data = request("GET", "/", null);
		assertTrue(data, data.startsWith("{\"nodes\":[{\"lastKnownTime\":"));
		assertTrue(data, data.contains("\"address\":\"127.0.0.1\",\"port\":7000,\"cpuCores\":4,\"cpuSpeed\":2400,"
				+ "\"cpuModel\":\"x86\",\"cpuLoad\":0.75,\"memTotal\":8000,\"memUsed\":3000,\"memFree\":5000,"
				+ "\"diskTotal\":500000,\"diskFree\":200000,\"location\":\"lab\",\"virtualized\":true,"
				+ "\"deploymentId\":3,\"singleNode\":false,\"appRoles\":{\"chat\":{\"server\":\"RUNNING\"}},"
				+ "\"fullId\":\"n1\"}],\"messages\":[]"));
	}

	@Test
	public void nodesAreSortedByFullId() throws Exception {
		request("POST", "/", node("n3", 7003, 0));
		request("POST", "/", node("n1", 7001, 0));
		request("POST", "/", node("n2", 7002, 0));
		String data = request("GET", "/", null);
		// Posted as n3, n1, n2, yet listed as n1, n2, n3.
		assertTrue(data, data.indexOf("\"n1\"") < data.indexOf("\"n2\"") && data.indexOf("\"n2\"") < data.indexOf("\"n3\""));
	}

	@Test
	public void messagesAreFilteredMappedAndNotRepeated() throws Exception {
		request("POST", "/", node("n1", 7001, 0));
		request("POST", "/", node("n3", 7003, 0));
		// GossipInfoMessage and R2RAnswerMessage are expected to be dropped, and the second
		// identical AppMessage is not listed again.
		request("POST", "/", message("GossipInfoMessage", "n1", "n3"));
		request("POST", "/", message("R2RAnswerMessage", "n1", "n3"));
		request("POST", "/", message("AppMessage", "n1", "n3"));
		request("POST", "/", message("AppMessage", "n1", "n3"));
		// unknown ids: n2 lies between n1 and n3, n9 lies past the last node and wraps to the first
		request("POST", "/", message("Lookup", "n2", "n9"));
		// The unknown sender n4 lies past n3 and wraps to n1, while the target Broadcast is kept
		// as it is.
		request("POST", "/", message("Hello", "n4", "Broadcast"));
		String data = request("GET", "/", null);
		String messages = data.substring(data.indexOf("\"messages\":"), data.indexOf(",\"config\""));
		// Each time is a 13-digit number, replaced by # so the comparison does not depend on the
		// clock.
		assertEquals("\"messages\":[{\"from\":\"n1\",\"to\":\"n3\",\"type\":\"AppMessage\",\"currentTime\":"
				+ "#},{\"from\":\"n1\",\"to\":\"n1\",\"type\":\"Lookup\",\"currentTime\":#},"
				+ "{\"from\":\"n1\",\"to\":\"Broadcast\",\"type\":\"Hello\",\"currentTime\":#}]",
				messages.replaceAll("\\d{13}", "#"));
	}

	@Test
	public void messagesAndNodesExpire() throws Exception {
		request("POST", "/", node("n1", 7001, 0));
		request("POST", "/", message("AppMessage", "n1", "n1"));
		// After 2.1 s the message has expired but n1 is still listed; about 8 s later the node is
		// gone as well.
		Thread.sleep(2100);
		String data = request("GET", "/", null);
		assertTrue(data, data.contains("\"n1\"") && data.contains("\"messages\":[]"));
		Thread.sleep(8000);
		assertTrue(request("GET", "/", null).startsWith("{\"nodes\":[],"));
	}

	@Test
	public void requestsAreForwardedToTheNode() throws Exception {
		// An HTTP server on a free loopback port that answers with the method, URI and body it
		// receives, playing the node's web server.
		HttpServer node = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		node.createContext("/", exchange -> {
			byte[] answer = (exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
					+ new String(exchange.getRequestBody().readAllBytes(), UTF_8)).getBytes(UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		node.start();
		try {
			// forwarded to the address the report came from, not to the one it names
			request("POST", "/", node("n1", node.getAddress().getPort() - 1000, 0).replace("localhost", "127.0.0.2"));
			// The /n1/node prefix is stripped, so /n1/node/res/app.js arrives as /res/app.js,
			// while /n1/app/chat keeps /app/chat; a GET has no body, hence the trailing space.
			assertEquals("GET /res/app.js ", request("GET", "/n1/node/res/app.js", null));
			assertEquals("POST /app/chat from=a", request("POST", "/n1/app/chat", "from=a"));
			// An unknown id gets this text with a status below 400, since request does not throw.
			assertEquals("Requested node was not found.", request("GET", "/n2/app/chat", null));
		} finally {
			node.stop(0);
		}
	}
}
