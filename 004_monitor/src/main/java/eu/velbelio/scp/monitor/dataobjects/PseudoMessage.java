/*
 * Holds the sender and receiver ids, which can be changed after construction, plus a type and a
 * time that keep their constructor values.
 */
package eu.velbelio.scp.monitor.dataobjects;

/**
 * A message between two nodes as the monitor shows it.
 */
public class PseudoMessage {

	private String from;
	private String to;
	private String type;
	private long currentTime;

	public PseudoMessage(String from, String to, String type, long currentTime) {
		this.from = from;
		this.to = to;
		this.type = type;
		this.currentTime = currentTime;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getType() {
		return type;
	}

	public long getCurrentTime() {
		return currentTime;
	}
}
