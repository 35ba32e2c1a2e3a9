/*
 * Implements a small chat web page on an SCP node, holding messages in memory and storing them in
 * the node under the key "Chatapp_data". start launches a background thread that tries to load an
 * earlier message list from the node, then saves the current list back and ends the boot phase.
 * Until then, handleUI returns only an error page. Afterwards each call may append a posted
 * message, save the whole list again, and render a form plus the escaped message log. stop sets a
 * flag that the boot thread checks.
 */
package eu.velbelio.scp.chatapp;

import chatapp.ChatappService;

import eu.velbelio.scp.node.core.ISCPNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ChatServiceImpl implements ChatappService {

	/**
	 * Each entry is "from;to;text", and the whole list is saved on every post. The boot thread
	 * replaces this list with a loaded one.
	 */
	List<String> messages = new ArrayList<>();
	/**
	 * Volatile so that request threads see the boot thread clear this flag in its finally block.
	 */
	private volatile boolean bootphaseRunning = true;
	private volatile boolean stopRequested = false;
	
	public String handleUI(ISCPNode node, String target, Map<String, String[]> properties) {
		log("Chat Service handling UI...");
		if (bootphaseRunning) {
			log("Returning since still booting.");
			return getErrorSite("ChatApp Service is still booting. Please wait a couple of seconds.");
		}
		log("Not booting; going to return actual result...");
		node.getId();
		
		// A message is stored only when a "text" parameter is posted; a plain GET only renders the
		// page.
		if (properties.containsKey("text")) {
        	String from = properties.get("from")[0];
        	String to = properties.get("to")[0];
        	String text = properties.get("text")[0];        	
        	
        	messages.add(from + ";" + to + ";" + text);
        	node.saveContent("Chatapp_data", messages);
        }
		
		StringBuilder sendMessageForm = new StringBuilder();
		sendMessageForm.append("<form id=\"message\" action=\"/Chatapp/\" method=\"POST\">\n");
		sendMessageForm.append("<dl>\n");		
		sendMessageForm.append(renderTextInputField("From:", "from", "msg_"));
		sendMessageForm.append(renderTextInputField("To:", "to", "msg_"));
		sendMessageForm.append(renderTextInputField("Text:", "text", "msg_"));
		sendMessageForm.append("<dt><input type=\"submit\" value=\"Send\" /></dt>\n");
		sendMessageForm.append("</dl>\n");
		sendMessageForm.append("</form>\n");
		
		StringBuilder messageLog = new StringBuilder();
		messageLog.append("<h3> Sent messages </h3>\n");
		for (String msg : messages) {
			// A limit of 3 keeps later semicolons inside the text, so "a;b;hi;there" splits into
			// "a", "b", "hi;there".
			String[] parts = msg.split(";", 3);
			messageLog.append(String.format("<p>%s to %s: %s</p>\n", escapeHtml(parts[0]), escapeHtml(parts[1]), escapeHtml(parts[2])));
		}
		return renderPage(sendMessageForm.toString() + messageLog.toString());
	}
	
	// user-supplied text is escaped before being embedded in the page
	private static String escapeHtml(String s) {
		// The ampersand is replaced first; otherwise the "&" in the entities added next would be
		// escaped a second time.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}
	
	public String getErrorSite(String message) {
		return renderPage(String.format("<h3>Ooops</h3>\n<p>Error occurred while processing the request: %s.</p>\n", message));
	}
	
	protected String renderPage(String content) {
		StringBuilder result = new StringBuilder();
		result.append("<html><head>\n");
		result.append("<title> SCP Simple Chat </title>\n");
		result.append("</head>\n<body>\n");
		result.append("<h1>ASCENS Science Cloud</h1>\n");
		result.append("<h2>Chat application demo</h2>\n");
		result.append("<a href=\"/\" title=\"Back to SCP control page\"> Home </a>\n\n");
		result.append(content);
		result.append("\n</body>\n</html>\n\n");
		return result.toString();
	}
	
	private String renderTextInputField(String title, String name, String idPrefix){
		StringBuilder result = new StringBuilder();
		
		// The label's for attribute matches the input's id, so "msg_" plus "from" gives "msg_from"
		// for both.
		result.append(String.format("<dt><label for=\"%s%s\">%s</label></dt>\n", idPrefix, name, title));
		result.append(String.format("<dd><input type=\"text\" name=\"%s\" id=\"%s%s\" /></dd>\n", name, idPrefix, name));
		return result.toString();
	}

	public void start(ISCPNode node) {
		Runnable r = new Runnable() {
			
			public void run() {
				try {
					log("Booting Chat App Service. Trying to get existing data out of the network");
					
					bootphaseRunning = true;
					List<String> foundExistingMessages = null;
					int waitingTimeSoFar = 0;
					int maxWaitingTime = 60000;
					
					
					// try to load existing data
					while (waitingTimeSoFar < maxWaitingTime) {
						// A stop request or a dead node ends the boot early, and the finally block
						// still clears bootphaseRunning.
						if (stopRequested || !node.isAlive()) {
							return;
						}
						
						int retrievalWaitingPeriod = 5000;
						Object o = node.getContent("Chatapp_data", retrievalWaitingPeriod);
						// Each attempt counts a full 5000 ms against the 60000 ms limit, so at
						// most 12 attempts are made.
						waitingTimeSoFar += retrievalWaitingPeriod;
						
						if (o instanceof List) {
							foundExistingMessages = (List<String>) o;
							// we have a result, break the retry loop
							break;
						} else {							
							if (stopRequested || !node.isAlive()) {
								return;
							} else {
								log("No result yet, trying again (waiting time so far: %d)", waitingTimeSoFar);
							}
						}
					}
					if (foundExistingMessages != null) {
						log("Done booting, messages were found.");
						messages = foundExistingMessages;
					} else {
						log("Done booting, no messages found.");
					}
					// Saves the list again after booting, whether or not earlier messages were
					// loaded.
					node.saveContent("Chatapp_data", messages);
				} finally {
					bootphaseRunning = false;
				}
				
			}
		};
		new Thread(r).start();
	}
	
	public static void log(String format, Object... args) {
		// The caller's text becomes part of the format string, so any "%" in it is read as a
		// format specifier.
		System.out.printf("INFO: CHATAPP - " + format + "\n", args);
	}

	public void stop() {
		// The boot thread sees this only between getContent calls, because the flag does not
		// interrupt a wait already under way.
		this.stopRequested = true;
	}
}
