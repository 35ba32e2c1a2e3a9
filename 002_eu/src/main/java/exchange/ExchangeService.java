/*
 * Contract for an app service: start it on a node, then render its UI.
 */
package exchange;

import eu.velbelio.scp.node.core.IAppService;
import eu.velbelio.scp.node.core.ISCPNode;

import java.util.Map;

public interface ExchangeService extends IAppService {

	public void start(ISCPNode node);

	public String handleUI(ISCPNode node, String target, Map<String, String[]> properties);
}
