/*
 * Checks how Configuration reads key: value text by capturing its log4j output in a StringWriter.
 * Comments after #, blank lines and a line without a colon are tolerated; a bad value or unknown
 * key is logged as an error and left out, and the certificate password is stored but must not
 * reach the log.
 */
package eu.velbelio.scp.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

public class ConfigurationTest {

	@Test
	public void badValuesAndUnknownKeysAreLoggedAndLeftOutAndThePasswordIsNot() {
		StringWriter log = new StringWriter();
		Logger.getLogger("Configuration").addAppender(new WriterAppender(new SimpleLayout(), log));
		Configuration.readConfigurationString("# monitor\n\nMonitorPort: 0\nZimoryAppliance: four\n"
				+ "ZimoryNetwork: 7 # the lab network\nColour: blue\nZimoryAPIPath /api/\nZimoryCertPass: s3cret\n");
		// Port 0 fails the greater-than-1 check, so the test expects 8181 to remain in place.
		assertEquals(8181, Configuration.MONITOR_PORT);
		assertEquals(0, Configuration.ZIMORY_APPLIANCE_ID);
		assertEquals(7, Configuration.ZIMORY_NETWORK_ID);
		// ZimoryAPIPath lacks its colon, so its value is not taken and the field stays empty.
		assertEquals("", Configuration.ZIMORY_BASE_API_STRING);
		assertEquals("s3cret", Configuration.ZIMORY_CERT_PASS);
		assertFalse(log.toString(), log.toString().contains("s3cret"));
		assertTrue(log.toString(), log.toString().contains("ERROR - Value 0 for key \"MonitorPort\" must be greater than 1"));
		assertTrue(log.toString(), log.toString().contains("ERROR - Value four for key \"ZimoryAppliance\" is no valid integer"));
		assertTrue(log.toString(), log.toString().contains("ERROR - Key \"Colour\" is no valid key"));
	}
}
