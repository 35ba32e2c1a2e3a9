/*
 * Keeps an in-memory picture of a node network, built from what the nodes POST, and serves that
 * picture back over Jetty. Each request first purges nodes not heard from for 10 s and messages
 * older than 2 s, then dispatches it. A POST to the root records a node status report or an
 * observed message, and a GET to the root returns the nodes, the messages and the IaaS flag as
 * JSON. Any other path is proxied to the node named by its first segment. Nodes are keyed by
 * fullId in a concurrent map and messages sit in a copy-on-write list; request threads share both.
 */
package eu.velbelio.scp.monitor;

import com.google.gson.Gson;

import eu.velbelio.scp.monitor.dataobjects.PseudoMessage;
import eu.velbelio.scp.monitor.dataobjects.PseudoNode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.json.JSONException;
import org.json.JSONObject;

public class NodeInfoHandler extends AbstractHandler {

	private static final Logger log = Logger.getLogger("NodeInfoHandler");

	private final Gson gson = new Gson();

	/**
	 * No code in this class changes this flag, so GossipInfo and R2RAnswerMessage messages are
	 * always dropped.
	 */
	private boolean filterUnimportantHelenaMessages = true;

	private Map<String, PseudoNode> nodes = new ConcurrentHashMap<String, PseudoNode>();
	private List<PseudoMessage> messages = new CopyOnWriteArrayList<PseudoMessage>();

	private final int nodeExpirationMillis = 10000;
	private final int messageExpirationMillis = 2000;

	/**
	 * Returns the live map itself, so callers see the registry as it changes and can alter it.
	 */
	public Map<String, PseudoNode> getNodes() {
		return nodes;
	}

	@Override
	public void handle(String target, Request baseRequest,
			HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		log.debug("Request: method: " + request.getMethod() + " target: "
				+ target);

		removeExpired();

		// A target of "/" leaves an empty string and is served here. Any longer path is treated as
		// a node id followed by a path on that node. A root request whose method is neither GET
		// nor POST writes nothing.
		if (!target.substring(1).equals("")) {
			// forward request:
			forwardRequest(target, request, response);
		} else {
			// no specific request, return data or handle node update:
			if (baseRequest.getMethod().equals("GET")) {
				returnData(response);
			} else if (baseRequest.getMethod().equals("POST")) {
				handleClientInfo(request, response);
			}
		}

		// Marking the request handled ends Jetty's search for another handler, even when nothing
		// was written.
		baseRequest.setHandled(true);
	}

	private void forwardRequest(String target, HttpServletRequest request,
			HttpServletResponse response) throws IOException {

		// remove leading slash from 'target'
		target = target.substring(1);

		PseudoNode requestedNode = null;

		// Only the first path segment is compared with the node ids.
		for (String nodeId : nodes.keySet()) {
			if (nodeId.equals(target.split("/")[0])) {
				requestedNode = nodes.get(nodeId);
			}
		}
		if (requestedNode != null) {
			// Example: "/n1/node/res/cpu" becomes "node/res/cpu" once the id is cut, then
			// "res/cpu". That path is fetched from the node's address on its reported port plus
			// 1000.
			target = target.replaceAll(requestedNode.getFullId() + "/", "");
			target = target.replaceAll("node/res", "res");
			target = target.replaceAll("app/res", "res");
			target = target.replaceAll("app/info/res", "res");

			URL requestURL = new URL("HTTP", requestedNode.getAddress(),
					requestedNode.getPort() + 1000, "/" + target);
			HttpURLConnection con = (HttpURLConnection) requestURL
					.openConnection();
			con.setRequestMethod(request.getMethod());
			con.setRequestProperty("Content-Type", request.getContentType());
			con.setDoInput(true);
			if ("POST".equals(request.getMethod())) {
				con.setDoOutput(true);
				con.setRequestProperty("Content-Length",
						"" + request.getContentLength());
				IOUtils.copy(request.getInputStream(), con.getOutputStream());
			}
			// Only the node's response body is copied back; its status code and headers are not.
			try (InputStream input = con.getInputStream()) {
				IOUtils.copy(input, response.getOutputStream());
			}

		} else {
			response.getWriter().write("Requested node was not found.");
		}
	}

	private void returnData(HttpServletResponse response) throws IOException {
		List<PseudoNode> nodeList = new ArrayList<PseudoNode>(nodes.values());
		Collections.sort(nodeList);

		response.getWriter().write("{\"nodes\":" + gson.toJson(nodeList));
		response.getWriter().write(",\"messages\":");
		response.getWriter().write(gson.toJson(messages));
		response.getWriter().write(",\"config\":{");
		response.getWriter().write(
				"\"IaaS\":" + Configuration.validIaasConnection());
		response.getWriter().write("}");
		response.getWriter().write("}");
	}

	private void handleClientInfo(HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		String receivedData = getData(request);
		log.debug(receivedData);
		try {
			// getData returns just the first line of the body, so a report must fit on one line.
			if (receivedData.equals("ping")) {
				response.getWriter().write("pong");
				return;
			}
			JSONObject obj = new JSONObject(receivedData);
			long currentTime = new Date().getTime();
			// A body with both fullId and port is a node report. Anything else is a message, and a
			// message without msgType is ignored.
			if (!(obj.has("fullId") && obj.has("port"))) {
				if (!obj.has("msgType"))
					return;
				String msgType = obj.getString("msgType");
				if (filterUnimportantHelenaMessages) {
					if (msgType.startsWith("GossipInfo")
							|| msgType.startsWith("R2RAnswerMessage")) {
						return;
					}
				}

				PseudoMessage pmsg = new PseudoMessage(obj.getString("fullStringIdFrom"),
						obj.getString("fullStringIdTo"), obj.getString("msgType"), currentTime);

				// For a broadcast only the sender is mapped to a known node, because "Broadcast"
				// names no node.
				if (!obj.getString("fullStringIdTo").equals("Broadcast")){
					pmsg.setFrom(getClosestNeighbourId(pmsg.getFrom()));
					pmsg.setTo(getClosestNeighbourId(pmsg.getTo()));
				}else{
					pmsg.setFrom(getClosestNeighbourId(pmsg.getFrom()));
				}
				if(checkMessage(pmsg))
					messages.add(pmsg);
				return;
			}
			String fullNodeId = obj.getString("fullId");

			Map<String, Map<String, String>> apps = new HashMap<String, Map<String, String>>();

			if (obj.has("appRoles")) {
				JSONObject object = obj.getJSONObject("appRoles");
				Iterator<?> keys = object.keys();

				while (keys.hasNext()) {
					Object thisKey = keys.next();
					if (thisKey instanceof String) {
						String appName = (String) thisKey;

						Map<String, String> appMap = new HashMap<String, String>();
						apps.put(appName, appMap);

						JSONObject roleMap = object.getJSONObject(appName);
						Iterator<?> iterator = roleMap.keys();

						while (iterator.hasNext()) {
							String roleName = (String) iterator.next();
							String roleStatus = roleMap.getString(roleName);

							appMap.put(roleName, roleStatus);
						}

					}
				}
			}

			// requests are forwarded to this address, so it is the reporting node's own
			PseudoNode pseudoNode = new PseudoNode(currentTime,
					request.getRemoteAddr(), obj.getInt("port"),
					obj.getInt("cpuCores"), obj.getInt("cpuSpeed"),
					obj.getString("cpuModel"), obj.getDouble("cpuLoad"),
					obj.getInt("memTotal"), obj.getInt("memUsed"),
					obj.getInt("memFree"), obj.getLong("diskTotal"),
					obj.getLong("diskFree"), obj.getString("location"),
					obj.getBoolean("virtualized"), obj.getInt("deploymentId"),
					obj.getBoolean("singleNode"), null, apps, fullNodeId);

			// A new report replaces the earlier entry for that id and renews its timestamp, which
			// is what keeps a node from expiring.
			nodes.put(pseudoNode.getFullId(), pseudoNode);

		} catch (JSONException e) {
			log.warn("JSON Exception: Received String is invalid: "
					+ e.getMessage());
		}
	}


	/**
	 * removeExpired drops messages after 2 s, so once the earlier one has aged out, the same
	 * sender, receiver and type can be recorded again.
	 */
	private boolean checkMessage(PseudoMessage pmsg) {
		// Rejects a message if one with the same sender, receiver and type is already recorded.
		for(PseudoMessage m : messages){
			if(m.getTo().equals(pmsg.getTo()) && m.getFrom().equals(pmsg.getFrom()) && m.getType().equals(pmsg.getType()))
				return false;
		}
		return true;
	}

	private void removeExpired() {
		long currentTime = new Date().getTime();

		for (PseudoMessage message : messages) {
			// Example: a message stamped at 1000 is removed at 3500, since 1000 - 3500 = -2500 is
			// below -2000. Removing inside these loops works because the copy-on-write list
			// iterates over a snapshot and the concurrent map's view allows removal.
			if ((message.getCurrentTime() - currentTime) < -messageExpirationMillis) {
				messages.remove(message);
			}
		}

		for (PseudoNode node : nodes.values()) {
			if ((node.getLastKnownTime() - currentTime) < -nodeExpirationMillis) {
				nodes.remove(node.getFullId());
			}
		}
	}

	/**
	 * Reads until readLine returns null, appending that null as well, then keeps only the first
	 * line. An empty body therefore yields the text "null", and a read error is swallowed.
	 */
	private String getData(HttpServletRequest req) {

		StringBuilder sb = new StringBuilder();
		try {

			BufferedReader reader = req.getReader();
			String line;
			do {
				line = reader.readLine();
				sb.append(line).append("\n");
			} while (line != null);
			reader.close();

		} catch (IOException ex) {
		}
		String[] lines = sb.toString().split("\\n");

		return lines[0];
	}

	/**
	 * An id already in the map comes back unchanged. Otherwise the sorted nodes are scanned in
	 * adjacent pairs, and the first node of the first pair whose ids lie on either side of id is
	 * returned; for nodes "a" and "c" and id "b", the result is "a". At the last node, get(j+1)
	 * throws and the first node is returned. So the id itself comes back only when no nodes are
	 * known.
	 */
	public String getClosestNeighbourId(String id){
		
		boolean isIn = false;
		for(PseudoNode n : nodes.values())
		{
			if(n.getFullId().equals(id))
			{
				isIn = true;
				break;
			}
		}
		
		if(isIn){
			return id;
		}
		else{
			List<PseudoNode> nodeList = new ArrayList<PseudoNode>(nodes.values());
			Collections.sort(nodeList);
			for(int j = 0; j < nodeList.size(); j++){
				try{
					if((nodeList.get(j).getFullId().compareTo(id) > 0 && nodeList.get(j+1).getFullId().compareTo(id) < 0 )
					|| (nodeList.get(j).getFullId().compareTo(id) < 0 && nodeList.get(j+1).getFullId().compareTo(id) > 0 ))
					{
						return nodeList.get(j).getFullId();
					}
				}
				catch(Exception e){
					return nodeList.get(0).getFullId();
				}
				
				
			}
			return id;
		}
		
		
	}
}
