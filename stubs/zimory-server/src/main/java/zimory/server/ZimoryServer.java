package zimory.server;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

/**
 * Plain stand-in for the Zimory cloud's deployment API, an outside server that this project does
 * not hold. It serves HTTPS on 127.0.0.1 port 443 with the key in server.p12 and requires a client
 * certificate that trust.p12 holds. Deployments are kept in memory. Argument: the API path, such
 * as /api/.
 */
public class ZimoryServer implements HttpHandler {

	private static final char[] PASSWORD = "zimory".toCharArray();

	private final String apiPath;
	private final Map<Integer, Deployment> deployments = new TreeMap<>();
	private int nextId = 1;

	public ZimoryServer(String apiPath) {
		this.apiPath = apiPath;
	}

	public static void main(String[] args) throws Exception {
		start(args[0]);
		System.out.println("Zimory API stand-in listening on https://127.0.0.1" + args[0]);
	}

	public static HttpsServer start(String apiPath) throws Exception {
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore("server.p12"), PASSWORD);
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(keyStore("trust.p12"));
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), trust.getTrustManagers(), null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl) {
			@Override
			public void configure(HttpsParameters params) {
				SSLParameters parameters = ssl.getDefaultSSLParameters();
				parameters.setNeedClientAuth(true);
				params.setSSLParameters(parameters);
			}
		});
		server.createContext(apiPath, new ZimoryServer(apiPath));
		server.start();
		return server;
	}

	private static KeyStore keyStore(String resource) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = ZimoryServer.class.getResourceAsStream("/" + resource)) {
			store.load(in, PASSWORD);
		}
		return store;
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String[] path = exchange.getRequestURI().getPath().substring(apiPath.length()).split("/");
		int status = 200;
		String answer = "";
		try {
			if (path[0].isEmpty() && path.length == 1 && method.equals("GET")) {
				answer = "Zimory API stand-in 1.0";
			} else if (!path[0].equals("deployments") || path.length > 3) {
				status = 404;
			} else if (path.length == 1 && method.equals("GET")) {
				StringBuilder list = new StringBuilder("<deployments>");
				for (Deployment deployment : deployments.values()) {
					list.append(deployment.toXml());
				}
				answer = list.append("</deployments>").toString();
			} else if (path.length == 1 && method.equals("POST")) {
				Element info = readBody(exchange);
				Deployment deployment = new Deployment(nextId++, text(info, "name"), number(info, "memoryMb"),
						number(info, "virtualCPUs"), number(info, "networkId"));
				deployments.put(deployment.id, deployment);
			} else if (path.length == 1) {
				status = 405;
			} else {
				Deployment deployment = deployments.get(Integer.parseInt(path[1]));
				String action = path.length == 3 ? method + " " + path[2] : method;
				if (deployment == null) {
					status = 404;
				} else if (action.equals("GET")) {
					answer = deployment.toXml();
				} else if (action.equals("DELETE")) {
					deployments.remove(deployment.id);
				} else if (action.equals("POST start")) {
					deployment.state = "RUNNING";
				} else if (action.equals("POST stop")) {
					deployment.state = "STOPPED";
				} else if (action.equals("POST modify")) {
					Element info = readBody(exchange);
					deployment.memSize = number(info, "memoryMb");
					deployment.cpuNumber = number(info, "virtualCPUs");
					deployment.networkId = number(info, "networkId");
				} else {
					status = 404;
				}
			}
		} catch (Exception e) {
			// an id or a body that cannot be read
			status = 400;
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", answer.startsWith("<") ? "application/xml" : "text/plain");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	private static Element readBody(HttpExchange exchange) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(exchange.getRequestBody())
				.getDocumentElement();
	}

	private static String text(Element element, String tag) {
		return element.getElementsByTagName(tag).item(0).getTextContent();
	}

	private static int number(Element element, String tag) {
		return Integer.parseInt(text(element, tag).trim());
	}

	private static class Deployment {
		final int id;
		final String name;
		int networkId;
		final String vncPassword = UUID.randomUUID().toString().substring(0, 8);
		int memSize;
		int cpuNumber;
		String state = "STOPPED";

		Deployment(int id, String name, int memSize, int cpuNumber, int networkId) {
			this.id = id;
			this.name = name;
			this.memSize = memSize;
			this.cpuNumber = cpuNumber;
			this.networkId = networkId;
		}

		String toXml() {
			return "<deployment id=\"" + id + "\"><name>" + name.replace("&", "&amp;").replace("<", "&lt;")
					+ "</name><memSize>" + memSize + "</memSize><cpuNumber>" + cpuNumber + "</cpuNumber><state>"
					+ state + "</state><vncUri>vnc?deployment=" + id + "&amp;vncport=" + (5900 + id)
					+ "</vncUri><vncPassword>" + vncPassword + "</vncPassword><NICs><NIC><networkId>" + networkId
					+ "</networkId><internalIpV4>10.0.0." + id + "</internalIpV4></NIC></NICs></deployment>";
		}
	}
}
