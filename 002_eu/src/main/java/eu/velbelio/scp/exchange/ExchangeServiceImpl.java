/*
 * Runs an exchange app service on a node. start launches a thread that polls the node for
 * "Exchange_data" content, and handleUI renders HTML pages. They share the bootphaseRunning flag:
 * while the thread polls, handleUI returns an error page. stop sets a flag that the thread checks
 * around each poll.
 */
package eu.velbelio.scp.exchange;

import eu.velbelio.scp.node.core.ISCPNode;

import exchange.ExchangeService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExchangeServiceImpl implements ExchangeService {

	private Map<Question, List<Answer>> qa;

	/**
	 * Starts true, so handleUI shows the booting page even before the thread runs; only the
	 * thread's finally block clears it.
	 */
	private boolean bootphaseRunning = true;
	private boolean stopRequested = false;

	public ExchangeServiceImpl() {
		qa = new HashMap<Question, List<Answer>>();
	}

    public void stop() {
		stopRequested = true;
	}

	@Override
	public void start(final ISCPNode node) {

		Runnable r = new Runnable() {

			@Override
			public void run() {
				try {

					log("Booting Exchange App Service. Trying to get existing data out of the network");

					// TODO: how to tell if something went wrong?
					bootphaseRunning = true;
					// The counter adds the full timeout even if a call returns early, so at most
					// 12 polls fit in the 60000 ms limit.
					int timeout = 5000;
					int waitingTimeSoFar = 0;

					int maxWaitingTime = 60000;

					// Poll the network for existing data until found, stopped or timed out
					while (waitingTimeSoFar < maxWaitingTime) {

						if (stopRequested || !node.isAlive())
							break;

						Object o = node.getContent("Exchange_data", timeout);

						waitingTimeSoFar += timeout;

						// A List result ends polling at once, and the finally block still clears
						// the booting flag.
						if (o != null && o instanceof List<?>) {
							return;
						}

						if (stopRequested || !node.isAlive())
							break;

						log("No result yet, trying again (waiting time so far: %d)", waitingTimeSoFar);
					}
				} finally {
					bootphaseRunning = false;
				}
			}
		};
		(new Thread(r)).start();
    }

	@Override
	public String handleUI(ISCPNode node, String target, Map<String, String[]> properties) {

		log("Echange Service handling UI...");

		if (bootphaseRunning) {
			log("Returning since still booting.");
			return getErrorSite("Exchange Service is still booting. Please wait a couple of seconds.");
		}

		log("Not booting; going to return actual result...");

		return renderPage("Exchange App Dummy");
	}

	/**
	 * Puts the message into a heading and paragraph inside the shared page frame.
	 */
	public String getErrorSite(String message) {
		return renderPage(String.format(//
		        "<h3>Ooops</h3>\n" + //
		                "<p>Error occurred while processing the request: %s.</p>\n", //
		        message));
	}

	protected String renderPage(String content) {
		StringBuilder result = new StringBuilder();
		result.append("<html>\n");
		result.append(" <head>\n");
		result.append("  <title> SCP Exchange </title>\n");
		result.append(" </head>\n");
		result.append(" <body>\n");
		result.append("  <h1>ASCENS Science Cloud</h1>\n");
		result.append("  <h2>Echange application demo</h2>\n");

		result.append("<a href=\"/\" title=\"Back to SCP control page\"> Home </a>\n\n");

		result.append(content);

		result.append("\n");
		result.append("</body>\n");
		result.append("</html>\n");
		result.append("\n");

		return result.toString();
	}

	/**
	 * The format is joined into the printf pattern, so any % it holds is read as a conversion.
	 */
	public static void log(String format, Object... args) {
		System.out.printf("INFO: EXCHANGE - " + format + "\n", args);
	}
}
