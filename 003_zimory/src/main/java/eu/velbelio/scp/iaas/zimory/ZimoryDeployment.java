/*
 * Local snapshot of one deployment: its id, name, memory, CPU count, VNC port and password, state
 * and internal IPv4 address. The values come either from the field constructor or from parsing a
 * deployment XML element in updateFromDeploymentElement. update fetches that element again by id
 * through ZimoryAPICaller. start and stop only send requests, and the snapshot stays as it was
 * until the next update.
 */
package eu.velbelio.scp.iaas.zimory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ZimoryDeployment {
	
	/**
	 * Supplies the network id that selects which NIC address is kept, and the endpoint for update,
	 * start and stop.
	 */
	private ZimoryConnection connection;
	private Integer id;
	private String name;
	private Integer memory;
	private Integer cpuCount;
	
	private Integer vncPort;
	private String vncPassword;
	
	private ZimoryDeploymentState state;
	
	private String internalIP;
	
	/**
	 * Throws ZimoryException if the element is null or not a deployment, so no half-built object
	 * is returned.
	 */
	public ZimoryDeployment(ZimoryConnection connection, Element deploymentElement) throws ZimoryException {
		this.connection = connection;
		updateFromDeploymentElement(deploymentElement);
	}
	
	public ZimoryDeployment(ZimoryConnection connection, Integer id, String name, Integer memory, Integer cpuCount, Integer vncPort, String vncPassword, ZimoryDeploymentState state, String internalIP) {
		this.connection = connection;
		this.id = id;
		this.name = name;
		this.memory = memory;
		this.cpuCount = cpuCount;
		this.vncPort = vncPort;
		this.vncPassword = vncPassword;
		this.state = state;
		this.internalIP = internalIP;
	}

	public Integer getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Integer getMemory() {
		return memory;
	}

	public Integer getCpuCount() {
		return cpuCount;
	}

	public Integer getVncPort() {
		return vncPort;
	}

	public String getVncPassword() {
		return vncPassword;
	}

	public ZimoryDeploymentState getState() {
		return state;
	}
	
	public String getInternalIP() {
		return internalIP;
	}
	
	public void updateFromDeploymentElement(Element deploymentElement) throws ZimoryException {
		// Only a "deployment" element is accepted; anything else, or none, throws ZimoryException.
		// Its "id" attribute must be present and hold an integer.
		if(deploymentElement != null && deploymentElement.getNodeName().equals("deployment")) {
			Integer id = Integer.parseInt(deploymentElement.getAttributes().getNamedItem("id").getNodeValue()); 
			// Defaults for any child element that is missing: empty strings, zero numbers and
			// PENDING.
			String name = "";
			String vncPassword = "";
			Integer memory = 0;
			Integer cpuCount = 0;
			Integer vncPort = 0;
			ZimoryDeploymentState state = ZimoryDeploymentState.PENDING;
			String internalIP = "";
			// Only direct children are read here; a child whose name matches none of the cases
			// below is ignored.
			NodeList innerNodes = deploymentElement.getChildNodes();
			for(int j=0;j<innerNodes.getLength();j++) {
				Node innerNode = innerNodes.item(j);
				if(innerNode.getNodeType() == Node.ELEMENT_NODE) {
					Element elem = (Element)innerNode;
					if(elem.getNodeName().equals("name")) {
						name = elem.getTextContent();
					} else if(elem.getNodeName().equals("memSize")) {
						memory = Integer.parseInt(elem.getTextContent());
					} else if(elem.getNodeName().equals("cpuNumber")) {
						cpuCount = Integer.parseInt(elem.getTextContent());
					} else if(elem.getNodeName().equals("vncPassword")) {
						vncPassword = elem.getTextContent();
					} else if(elem.getNodeName().equals("vncUri")) {
						// the port is the "vncport" query parameter of the URI
						String uri = elem.getTextContent();
						// For example, "x?host=h&vncport=5901" splits into "x", "host=h" and
						// "vncport=5901", which gives port 5901.
						String[] exploded = uri.split("[?&]");
						for(int k=0;k<exploded.length;k++){
							String[] innerExploded = exploded[k].split("=");
							if(innerExploded[0].equals("vncport")) {
								vncPort = Integer.parseInt(innerExploded[1]);
							}
						}
					} else if(elem.getNodeName().equals("state")) {
						// State text outside these five names leaves the state as it was: PENDING,
						// unless an earlier state element set it.
						if(elem.getTextContent().equals("PENDING")) {
							state = ZimoryDeploymentState.PENDING;
						} else if(elem.getTextContent().equals("RUNNING")) {
							state = ZimoryDeploymentState.RUNNING;
						} else if(elem.getTextContent().equals("STOPPED")) {
							state = ZimoryDeploymentState.STOPPED;
						} else if(elem.getTextContent().equals("STOPPING")) {
							state = ZimoryDeploymentState.STOPPING;
						} else if(elem.getTextContent().equals("PROVISIONING")) {
							state = ZimoryDeploymentState.PROVISIONING;
						}
					}
				}
			}
			// getElementsByTagName searches all descendants, so NIC elements count at any depth.
			// When several match the connection's network id, the last one in document order wins.
			NodeList nics = deploymentElement.getElementsByTagName("NIC");
			for(int l=0;l<nics.getLength();l++) {
				Node nic = nics.item(l);
				if(nic.getNodeType() == Node.ELEMENT_NODE && ((Element)nic).getElementsByTagName("networkId").getLength() > 0) {
					Node netId = ((Element)nic).getElementsByTagName("networkId").item(0);
					if(netId.getTextContent().equals(String.valueOf(connection.getNetworkId())) && ((Element)nic).getElementsByTagName("internalIpV4").getLength() > 0) {
						internalIP = ((Element)nic).getElementsByTagName("internalIpV4").item(0).getTextContent();
					}
				}
			}
			// Fields are assigned only after every value has parsed, so a NumberFormatException
			// above leaves the object unchanged.
			this.id = id;
			this.name = name;
			this.memory = memory;
			this.cpuCount = cpuCount;
			this.vncPort = vncPort;
			this.vncPassword = vncPassword;
			this.state = state;
			this.internalIP = internalIP;
		} else {
			throw new ZimoryException("Element was not a deployment Element");
		}
	}
	
	/**
	 * Throws ZimoryException when the fetch fails, because getDeploymentElement then returns null,
	 * which updateFromDeploymentElement rejects.
	 */
	public void update() throws ZimoryException {
		updateFromDeploymentElement(new ZimoryAPICaller(this.connection).getDeploymentElement(this.id));
	}
	
	/**
	 * Returns whether the stop request got status 200; state keeps its old value until update is
	 * called.
	 */
	public boolean stop() {
		return new ZimoryAPICaller(this.connection).stopDeployment(this.id);
	}
	
	public boolean start() {
		return new ZimoryAPICaller(this.connection).startDeployment(this.id);
	}
	
	@Override
	public String toString() {
		return this.name;
	}
}
