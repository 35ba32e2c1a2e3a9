/*
 * Value object for one node report: CPU, load, memory and disk figures, location, deployment
 * flags, an extra value and per-app role maps, plus the time the node was last heard from. Only
 * fullId, address, port and lastKnownTime have getters. Ordering compares the fullId strings
 * alone, so two reports with the same fullId compare as 0 whatever their other fields, and a null
 * fullId makes compareTo throw NullPointerException.
 */
package eu.velbelio.scp.monitor.dataobjects;

import java.util.Map;

/**
 * A node as it last reported to the monitor. The fields are named like the keys of the node's
 * report, since they are written out as JSON again. Ordered by fullId.
 */
public class PseudoNode implements Comparable<PseudoNode> {

	private long lastKnownTime;
	private String address;
	private int port;
	private int cpuCores;
	private int cpuSpeed;
	private String cpuModel;
	private double cpuLoad;
	private int memTotal;
	private int memUsed;
	private int memFree;
	private long diskTotal;
	private long diskFree;
	private String location;
	private boolean virtualized;
	private int deploymentId;
	private boolean singleNode;
	private Object extra;
	/**
	 * Maps each app to its roles and their states, as in a report of chat with role server in
	 * state RUNNING.
	 */
	private Map<String, Map<String, String>> appRoles;
	private String fullId;

	public PseudoNode(long lastKnownTime, String address, int port, int cpuCores, int cpuSpeed,
			String cpuModel, double cpuLoad, int memTotal, int memUsed, int memFree, long diskTotal,
			long diskFree, String location, boolean virtualized, int deploymentId, boolean singleNode,
			Object extra, Map<String, Map<String, String>> appRoles, String fullId) {
		this.lastKnownTime = lastKnownTime;
		this.address = address;
		this.port = port;
		this.cpuCores = cpuCores;
		this.cpuSpeed = cpuSpeed;
		this.cpuModel = cpuModel;
		this.cpuLoad = cpuLoad;
		this.memTotal = memTotal;
		this.memUsed = memUsed;
		this.memFree = memFree;
		this.diskTotal = diskTotal;
		this.diskFree = diskFree;
		this.location = location;
		this.virtualized = virtualized;
		this.deploymentId = deploymentId;
		this.singleNode = singleNode;
		this.extra = extra;
		this.appRoles = appRoles;
		this.fullId = fullId;
	}

	public String getFullId() {
		return fullId;
	}

	public String getAddress() {
		return address;
	}

	public int getPort() {
		return port;
	}

	public long getLastKnownTime() {
		return lastKnownTime;
	}

	/**
	 * Plain string order, so n10 sorts before n2.
	 */
	public int compareTo(PseudoNode other) {
		return fullId.compareTo(other.fullId);
	}
}
