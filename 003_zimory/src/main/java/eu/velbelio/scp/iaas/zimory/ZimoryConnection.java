/*
 * Holds the endpoint, client key, appliance id and network id for one Zimory Cloud API, and is the
 * public entry point to it. Each public method checks the initialized flag, creates a new
 * ZimoryAPICaller on this connection and returns its result, or wraps a returned element in a
 * ZimoryDeployment. Creating a deployment takes two requests: a POST with a name built from the
 * current time, then a listing searched for that name. Package-private getters give the caller and
 * ZimoryDeployment the values they need.
 */
package eu.velbelio.scp.iaas.zimory;

import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ZimoryConnection {
	
	/**
	 * Set last in the constructor; every public method throws ZimoryException while it is false.
	 */
	private boolean initialized = false;
	
	private InetAddress host;
	private String apiPath;
	private URL keyFileURL;
	private String keyPassword;
	private int applianceId;
	private int networkId;
	
	/**
	 * Resolves the host name once, here, so an unknown host makes construction fail with
	 * UnknownHostException. A path without a leading slash gets one: "api/" becomes "/api/", and
	 * an empty path becomes "/".
	 */
	public ZimoryConnection(String host, String apiPath, URL keyFileURL, String keyPassword, int applianceId, int networkId) throws UnknownHostException {
		this.host = InetAddress.getByName(host);
		if(apiPath.length()>0 && apiPath.substring(0,1).equals("/")) {
			this.apiPath = apiPath;
		} else {
			this.apiPath = "/"+apiPath;
		}
		this.applianceId = applianceId;
		this.networkId = networkId;
		this.keyFileURL = keyFileURL;
		this.keyPassword = keyPassword;
		this.initialized = true;
	}
	
	String getApiString() {
		return "https://"+this.host.getHostAddress()+this.apiPath;
	}
	
	URL getKeyFileURL() {
		return this.keyFileURL;
	}
	
	String getKeyPassword() {
		return this.keyPassword;
	}
	
	int getApplianceId() {
		return this.applianceId;
	}
	
	int getNetworkId() {
		return this.networkId;
	}
	
	public String getVersion() throws ZimoryException {
		if(this.initialized) {
			return new ZimoryAPICaller(this).getVersion();
		} else {
			throw new ZimoryException("Connection not initialized");
		}
	}
	
	public boolean canConnect() throws ZimoryException {
		if(this.initialized) {
			return new ZimoryAPICaller(this).canConnect();
		} else {
			throw new ZimoryException("Connection not initialized");
		}
	}
	
	/**
	 * The name is "SCP " plus the time to the second, so two creations within the same second
	 * share a name, and the lookup returns the first listed match. Returns null when the POST gets
	 * no 200, when no listed deployment has the name, or when the lookup throws ZimoryException.
	 */
	public ZimoryDeployment createDeployment(int cpuCount, int memoryMb) throws ZimoryException {
		if(this.initialized) {
			SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String name = "SCP " + dateformat.format(new Date());
			
			boolean created = new ZimoryAPICaller(this).createDeployment(name, cpuCount, memoryMb);
			if(created) {
				try {
					return getDeploymentForName(name);
				} catch(ZimoryException e) {
					return null;
				}
			} else {
				return null;
			}
		} else {
			throw new ZimoryException("Connection not initialized");
		}
	}
	
	/**
	 * Null when the element request fails for any reason, including an unknown id.
	 */
	public ZimoryDeployment getDeployment(int id) throws ZimoryException {
		if(this.initialized) {
			Element deploymentElement = new ZimoryAPICaller(this).getDeploymentElement(id);
			if(deploymentElement != null) {
				return new ZimoryDeployment(this, deploymentElement);
			} else {
				return null;
			}
		} else {
			throw new ZimoryException("Connection not initialized");
		}
	}
	
	public boolean startDeployment(int id) throws ZimoryException {
		if(this.initialized) {
			return new ZimoryAPICaller(this).startDeployment(id);
		} else {
			throw new ZimoryException("Connection not initialized");
		}
	}
	
	public boolean stopDeployment(int id) throws ZimoryException {
		if(this.initialized) {
			return new ZimoryAPICaller(this).stopDeployment(id);
		} else {
			throw new ZimoryException("Connection not initialized");
		}
	}
	
	public boolean deleteDeployment(int id) throws ZimoryException {
		if(this.initialized) {
			return new ZimoryAPICaller(this).deleteDeployment(id);
		} else {
			throw new ZimoryException("Connection not initialized");
		}
	}
	
	public ZimoryDeploymentState getDeploymentState(int id) throws ZimoryException {
		if(this.initialized) {		
			// null, like getDeployment, when the API has no deployment with this id
			ZimoryDeployment deployment = getDeployment(id);
			return deployment != null ? deployment.getState() : null;
		} else {
			throw new ZimoryException("Connection not initialized");
		}
	}
	
	/**
	 * Walks the element children of the listing root, reads each one's "name" child and wraps the
	 * first deployment whose name text matches exactly; null when none matches.
	 */
	private ZimoryDeployment getDeploymentForName(String name) throws ZimoryException {
		NodeList deployments = new ZimoryAPICaller(this).getDeployments().getChildNodes();
		for(int i=0;i<deployments.getLength();i++) {
			Node deploymentNode = deployments.item(i);
			if(deploymentNode.getNodeType() == Node.ELEMENT_NODE) {
				NodeList children = deploymentNode.getChildNodes();
				for(int j=0;j<children.getLength();j++) {
					Node child = children.item(j);
					if(child.getNodeType() == Node.ELEMENT_NODE) {
						Element elem = (Element)child;
						if(elem.getNodeName().equals("name")) {
							String deploymentName = elem.getTextContent();
							if(deploymentName.equals(name)) {
								return new ZimoryDeployment(this,(Element) deploymentNode);
							}
						}
						
					}
				}
			}
		}
		return null;
	}
	
}
