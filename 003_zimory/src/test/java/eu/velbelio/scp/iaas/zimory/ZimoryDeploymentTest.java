/*
 * Builds ZimoryDeployment straight from XML elements, with a connection that has a null key store,
 * to pin down parsing: defaults for missing children, which state wins, and how the VNC port and
 * internal IP are picked.
 */
package eu.velbelio.scp.iaas.zimory;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;

public class ZimoryDeploymentTest {

	private static ZimoryDeployment parse(String xml) throws Exception {
		Element element = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
		// The connection's second number, 2, is the networkId whose NICs the IP test below draws
		// on.
		return new ZimoryDeployment(new ZimoryConnection("localhost", "/api/", null, "", 1, 2), element);
	}

	@Test
	public void absentChildrenKeepDefaults() throws Exception {
		// Only the id attribute is present, so every other field keeps its default: empty strings,
		// 0 and PENDING.
		ZimoryDeployment deployment = parse("<deployment id=\"7\"/>");
		assertEquals(Integer.valueOf(7), deployment.getId());
		assertEquals("", deployment.getName());
		assertEquals(Integer.valueOf(0), deployment.getMemory());
		assertEquals(Integer.valueOf(0), deployment.getVncPort());
		assertEquals(ZimoryDeploymentState.PENDING, deployment.getState());
		assertEquals("", deployment.getInternalIP());
	}

	@Test
	public void unknownStateKeepsTheEarlierOne() throws Exception {
		// The states are read in order; the unknown MIGRATING is skipped, so the earlier STOPPING
		// remains.
		assertEquals(ZimoryDeploymentState.STOPPING,
				parse("<deployment id=\"1\"><state>STOPPING</state><state>MIGRATING</state></deployment>").getState());
	}

	@Test
	public void vncPortAndInternalIpOfTheConnectionsNetwork() throws Exception {
		// The port comes from the vncport query parameter, here 5907; of the NICs only networkId 2
		// counts, and the later one, c, wins over b.
		ZimoryDeployment deployment = parse("<deployment id=\"1\"><vncUri>vnc?host=h&amp;vncport=5907&amp;x=y</vncUri>"
				+ "<NICs><NIC><networkId>1</networkId><internalIpV4>a</internalIpV4></NIC>"
				+ "<NIC><networkId>2</networkId><internalIpV4>b</internalIpV4></NIC>"
				+ "<NIC><networkId>2</networkId><internalIpV4>c</internalIpV4></NIC>"
				+ "<NIC><networkId>3</networkId><internalIpV4>d</internalIpV4></NIC></NICs></deployment>");
		assertEquals(Integer.valueOf(5907), deployment.getVncPort());
		assertEquals("c", deployment.getInternalIP());
	}
}
