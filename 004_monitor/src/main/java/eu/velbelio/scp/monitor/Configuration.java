/*
 * Parses a text configuration of "key: value" lines into public static fields holding the monitor
 * port and the settings for a Zimory IaaS connection. readConfigurationString routes each known
 * key to a validator or a straight assignment, and logs bad keys and values. When a key is absent
 * or rejected, its field keeps the default set here. After parsing it calls validIaasConnection,
 * which builds a ZimoryConnection from these fields, tests it once and caches the outcome in two
 * private flags for all later callers.
 */
package eu.velbelio.scp.monitor;

import eu.velbelio.scp.iaas.zimory.ZimoryConnection;
import eu.velbelio.scp.iaas.zimory.ZimoryException;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class Configuration {

	private static Logger log = Logger.getLogger("Configuration");

	public static int MONITOR_PORT = 8181;

	public static String ZIMORY_API_IP = "";
	public static String ZIMORY_BASE_API_STRING = "";
	public static URL ZIMORY_CERT_PATH = null;
	public static String ZIMORY_CERT_PASS = "";
	public static int ZIMORY_APPLIANCE_ID = 0;
	public static int ZIMORY_NETWORK_ID = 0;

	/**
	 * These two flags cache the result of validIaasConnection. Nothing in this class resets
	 * zimoryValidityChecked, so later changes to the fields are never re-tested.
	 */
	private static boolean validZimoryHost = false;
	private static boolean zimoryValidityChecked = false;

	public static void readConfigurationString(String config) {
		String[] configPairs = config.split("\n");
		for (String configPair : configPairs) {
			if (configPair.trim().equals("") || configPair == null)
				continue;// blank line

			// cut out comments (everything after "#"):
			configPair = StringUtils.substringBefore(configPair, "#");

			// Example: "MonitorPort: 8181 # web port" loses its comment and splits into key
			// "MonitorPort" and value "8181". A line that held only a comment is now empty and is
			// dropped by the length check.
			String[] pair = configPair.split(":", 2); // split on the first ":"
			if (pair.length != 2)
				continue; // no key or no value. both are necessary, here we have
							// no ":"
			String key = pair[0].trim();
			String value = pair[1].trim();

			log.info("Value " + (key.equals("ZimoryCertPass") ? "(hidden)" : value) + " for key \"" + key + "\"");

			if (key.equals("MonitorPort")) {
				Integer port = validateInteger(key, value);
				if (port != null) {
					MONITOR_PORT = port;
				}
			} else if (key.equals("ZimoryServer")) {
				InetAddress address = validateInetAddress(key, value);
				if (address != null) {
					// The host name of the resolved address is stored rather than the raw text;
					// for an IP literal this can cause a reverse lookup.
					ZIMORY_API_IP = address.getHostName();
				}
			} else if (key.equals("ZimoryAPIPath")) {
				ZIMORY_BASE_API_STRING = value;
			} else if (key.equals("ZimoryCertPath")) {
				// The value is tried first as a file system path and then as a class path
				// resource. If turning the file into a URL fails, it takes the same class path
				// fallback.
				try {
					File certFile = new File(value);
					if (certFile.exists()) {
						ZIMORY_CERT_PATH = certFile.toURI().toURL();
					} else {
						ClassLoader loader = Thread.currentThread()
								.getContextClassLoader();
						URL url = loader.getResource(value);
						if (url != null) {
							ZIMORY_CERT_PATH = url;
						} else {
							log.error("Certification file could not be read");
						}
					}
				} catch (IOException e) {
					ClassLoader loader = Thread.currentThread()
							.getContextClassLoader();
					URL url = loader.getResource(value);
					if (url != null) {
						ZIMORY_CERT_PATH = url;
					} else {
						log.error("Certification file could not be read");
					}
				}

			} else if (key.equals("ZimoryCertPass")) {
				ZIMORY_CERT_PASS = value;
			} else if (key.equals("ZimoryAppliance")) {
				Integer id = validateInteger(key, value);
				if (id != null) {
					ZIMORY_APPLIANCE_ID = id;
				}
			} else if (key.equals("ZimoryNetwork")) {
				Integer id = validateInteger(key, value);
				if (id != null) {
					ZIMORY_NETWORK_ID = id;
				}
			} else {
				log.error("Key \"" + key + "\" is no valid key");
			}
		}
		// This first call fixes the cached connection result, so the result reflects the fields as
		// parsed here.
		if (Configuration.validIaasConnection()) {
			log.info("Configuration has valid connection credentials for zimory software.");
		}
	}

	private static void logValueError(String key, String value, String error) {
		log.error("Value " + value + " for key \"" + key + "\" " + error);
	}

	private static InetAddress validateInetAddress(String key, String value) {
		InetAddress address = null;
		try {
			address = InetAddress.getByName(value);
		} catch (UnknownHostException e) {
			logValueError(key, value, "is no valid IP-Address/Hostname");
		}
		return address;
	}

	private static Integer validateInteger(String key, String value) {
		return validateInteger(key, value, 1);
	}

	/**
	 * Returns the number only if it is at least minValue; otherwise it logs why and returns null,
	 * so the caller keeps its default. With minValue 1, both "0" and "abc" give null.
	 */
	private static Integer validateInteger(String key, String value, int minValue) {
		try {
			int number = Integer.parseInt(value);

			if (number >= minValue) {
				return number;
			}
			logValueError(key, value, "must be greater than " + minValue);
		} catch (NumberFormatException e) {
			logValueError(key, value, "is no valid integer");
		}

		return null;
	}

	/**
	 * Only the first call builds a connection and asks canConnect; an UnknownHostException or a
	 * ZimoryException counts as unreachable. Later calls return the cached flag without contacting
	 * the server.
	 */
	public static boolean validIaasConnection() {
		if (!Configuration.zimoryValidityChecked) {
			try {
				ZimoryConnection conn = new ZimoryConnection(Configuration.ZIMORY_API_IP,
						Configuration.ZIMORY_BASE_API_STRING, Configuration.ZIMORY_CERT_PATH,
						Configuration.ZIMORY_CERT_PASS, Configuration.ZIMORY_APPLIANCE_ID,
						Configuration.ZIMORY_NETWORK_ID);
				Configuration.validZimoryHost = conn.canConnect();
			} catch (UnknownHostException | ZimoryException e) {
				Configuration.validZimoryHost = false;
			}
			Configuration.zimoryValidityChecked = true;
		}

		return Configuration.validZimoryHost;
	}
}
