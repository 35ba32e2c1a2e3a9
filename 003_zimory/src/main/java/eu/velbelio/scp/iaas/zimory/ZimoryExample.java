package eu.velbelio.scp.iaas.zimory;

import java.io.File;

/**
 * Example: creates a deployment, starts, stops and deletes it. Arguments: API server, API path,
 * client key store (PKCS12), its password. The server's certificate must be trusted, for instance
 * through -Djavax.net.ssl.trustStore.
 */
public class ZimoryExample {

	public static void main(String[] args) throws Exception {
		ZimoryConnection connection = new ZimoryConnection(args[0], args[1], new File(args[2]).toURI().toURL(),
				args[3], 1, 1);
		System.out.println("Can connect: " + connection.canConnect());
		System.out.println("Version: " + connection.getVersion());

		ZimoryDeployment deployment = connection.createDeployment(2, 1024);
		System.out.println("Created deployment " + deployment.getId() + ": " + deployment + ", "
				+ deployment.getCpuCount() + " CPUs, " + deployment.getMemory() + " MB, " + deployment.getState());

		connection.startDeployment(deployment.getId());
		deployment.update();
		System.out.println("After start: " + deployment.getState() + ", VNC port " + deployment.getVncPort()
				+ ", internal IP " + deployment.getInternalIP());

		connection.stopDeployment(deployment.getId());
		System.out.println("After stop: " + connection.getDeploymentState(deployment.getId()));

		System.out.println("Deleted: " + connection.deleteDeployment(deployment.getId()));
		System.out.println("Found after delete: " + connection.getDeployment(deployment.getId()));
	}
}
