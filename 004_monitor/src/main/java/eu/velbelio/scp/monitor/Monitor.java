package eu.velbelio.scp.monitor;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jetty.server.Server;

/**
 * Starts the monitor: reads the config file named by the first argument, then serves
 * NodeInfoHandler on the configured MonitorPort.
 */
public class Monitor {

	public static void main(String[] args) throws Exception {
		start(args[0]).join();
	}

	public static Server start(String configFile) throws Exception {
		Configuration.readConfigurationString(Files.readString(Path.of(configFile)));
		Server server = new Server(Configuration.MONITOR_PORT);
		server.setHandler(new NodeInfoHandler());
		server.start();
		return server;
	}
}
