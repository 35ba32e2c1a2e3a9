/*
 * Contract for a chat service on an SCP node: start it, then render its web pages.
 */
package chatapp;

import eu.velbelio.scp.node.core.IAppService;
import eu.velbelio.scp.node.core.ISCPNode;

import java.util.Map;

public interface ChatappService extends IAppService {
	void start(ISCPNode node);
	String handleUI(ISCPNode node, String target, Map<String,String[]> properties);
}
