package eu.velbelio.scp.node.core;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;

/**
 * Plain stand-in for the node host, which this project does not hold. It loads one app service by
 * its class name, hands it a LocalNode and passes it every HTTP request as a UI request.
 * Arguments: service class name, HTTP port, store file.
 */
public class NodeHost extends AbstractHandler {

	private final IAppService service;
	private final ISCPNode node;

	public NodeHost(IAppService service, ISCPNode node) {
		this.service = service;
		this.node = node;
	}

	@Override
	public void handle(String target, Request baseRequest, HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		response.setContentType("text/html;charset=utf-8");
		response.getWriter().write(service.handleUI(node, target, request.getParameterMap()));
		baseRequest.setHandled(true);
	}

	public static void main(String[] args) throws Exception {
		IAppService service = (IAppService) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		int port = Integer.parseInt(args[1]);
		LocalNode node = new LocalNode("localhost:" + port, new File(args[2]));
		Server server = new Server(port);
		server.setHandler(new NodeHost(service, node));
		server.setStopAtShutdown(true);
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			node.shutdown();
			service.stop();
		}));
		service.start(node);
		server.start();
		server.join();
	}
}
