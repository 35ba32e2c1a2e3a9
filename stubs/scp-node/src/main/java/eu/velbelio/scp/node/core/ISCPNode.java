package eu.velbelio.scp.node.core;

/**
 * Stand-in for the node host's node API, which this project does not hold: what an app service
 * calls on the node that runs it.
 */
public interface ISCPNode {
	String getId();

	boolean isAlive();

	/**
	 * Returns what the network holds under the key, or null when nothing is found within the
	 * timeout.
	 */
	Object getContent(String key, int timeoutMillis);

	void saveContent(String key, Object value);
}
