package eu.velbelio.scp.node.core;

import java.util.Map;

/**
 * Stand-in for the node host's app service API, which this project does not hold: what a host
 * calls on the service it runs.
 */
public interface IAppService {
	void start(ISCPNode node);

	void stop();

	String handleUI(ISCPNode node, String target, Map<String, String[]> properties);
}
