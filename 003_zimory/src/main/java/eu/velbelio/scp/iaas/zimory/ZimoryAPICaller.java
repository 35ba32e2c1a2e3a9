/*
 * Sends HTTPS requests to the Zimory Cloud REST API for one ZimoryConnection, whose getApiString
 * gives the base URL and whose key file and password give the client certificate. Each request
 * method builds its URL from that base and opens it through getConnection, which sets a fresh SSL
 * socket factory, then through getGetConnection, getPostConnection or a DELETE method. Results
 * come back as a parsed root element, a boolean or null rather than an exception. Create and
 * modify build a DOM document with ZimoryMPOConstructor, flatten it with transformDocumentToString
 * and post it as a UTF-8 body. Failures are logged and swallowed.
 */
package eu.velbelio.scp.iaas.zimory;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Holds no state but the connection; ZimoryConnection and ZimoryDeployment create a new instance
 * for each request.
 */
public class ZimoryAPICaller {
	
	private static Logger log = Logger.getLogger("Configuration");
	
	private ZimoryConnection connection;
	
	public ZimoryAPICaller(ZimoryConnection connection) {
		this.connection = connection;
	}
	
	/**
	 * Reads the base URL and returns its body with line breaks dropped, because readLine strips
	 * them and lines are appended directly. Any failure gives null and a warning, including an
	 * HTTP error status, which makes getInputStream throw.
	 */
	public String getVersion() {
		try{
			String httpsURL = this.connection.getApiString();
			HttpsURLConnection con = getGetConnection(new URL(httpsURL));
			con.setDoInput(true);
			BufferedReader input = new BufferedReader(new InputStreamReader(con.getInputStream()));
			StringBuffer body = new StringBuffer();
			String line;
			try {
				while ((line = input.readLine()) != null) {
					body.append(line);
				}
			} finally {
				// Closed even when reading fails; the exception still reaches the outer catch.
				input.close();
			}
			return body.toString();
		} catch(Exception e) {
			log.log(Level.WARNING,"Could not get version string.",e);
			return null;
		}
	}
	
	/**
	 * Sends the same request as getVersion, but reads the body only so that the whole response
	 * must arrive. True means the full read finished; any exception gives false, with an INFO log
	 * that leaves the exception out.
	 */
	public boolean canConnect() {
		try{
			String httpsURL = this.connection.getApiString();
			HttpsURLConnection con = getGetConnection(new URL(httpsURL));
			con.setDoInput(true);
			BufferedReader input = new BufferedReader(new InputStreamReader(con.getInputStream()));
			StringBuffer body = new StringBuffer();
			String line;
			try {
				while ((line = input.readLine()) != null) {
					body.append(line);
				}
			} finally {
				input.close();
			}
			return true;
		} catch(Exception e) {
			log.log(Level.INFO,"Could not connect to Zimory Cloud.");
			return false;
		}
	}
	
	/**
	 * Lists deployments from the base URL plus "deployments", appended with no separator, so the
	 * connection's API path must end in "/" to reach .../deployments. Only status 200 is parsed;
	 * any other status or a parse failure gives null. ZimoryConnection.getDeploymentForName treats
	 * the element children of the returned root as deployments.
	 */
	protected Element getDeployments() {
		try {
			String httpsURL = this.connection.getApiString()+"deployments";
			HttpsURLConnection con = getGetConnection(new URL(httpsURL));
			con.setDoInput(true);
			// getResponseCode sends the request; the parser then reads the body from the same
			// connection.
			if(con.getResponseCode() == 200) {
				DocumentBuilderFactory dbf
					= DocumentBuilderFactory.newInstance();
				dbf.setValidating(false);
		        dbf.setIgnoringComments(false);
		        // With validation off, whitespace between elements is kept unless a DTD declares
		        // element content, so callers still skip nodes that are not elements.
		        dbf.setIgnoringElementContentWhitespace(true);
		        dbf.setNamespaceAware(true);
		        DocumentBuilder db = dbf.newDocumentBuilder();
		        db.setEntityResolver(new NullResolver());
		        Document doc = db.parse(con.getInputStream());
		        return doc.getDocumentElement();
			} else {
				log.log(Level.WARNING,"Could not get deployments. Response code "+con.getResponseCode());
				return null;
			}
		}  catch(Exception e) {
			log.log(Level.WARNING,"Could not get deployments.",e);
			return null;
		} 
	}
	
	/**
	 * Sends the same request and does the same parsing as getDeployments for the single deployment
	 * at deployments/<id>; for id 42 the URL ends in deployments/42. Callers pass the root to
	 * updateFromDeploymentElement, which rejects null.
	 */
	protected Element getDeploymentElement(int deploymentId) {
		try {
			String httpsURL = this.connection.getApiString()+"deployments/"+deploymentId;
			HttpsURLConnection con = getGetConnection(new URL(httpsURL));
			con.setDoInput(true);
			if(con.getResponseCode() == 200) {
				DocumentBuilderFactory dbf
					= DocumentBuilderFactory.newInstance();
				dbf.setValidating(false);
		        dbf.setIgnoringComments(false);
		        dbf.setIgnoringElementContentWhitespace(true);
		        dbf.setNamespaceAware(true);
		        DocumentBuilder db = dbf.newDocumentBuilder();
		        db.setEntityResolver(new NullResolver());
		        Document doc = db.parse(con.getInputStream());
		        return doc.getDocumentElement();
			} else {
				log.log(Level.WARNING,"Could not get deployment element for id "+deploymentId+". Response code "+con.getResponseCode());
				return null;
			}
		}  catch(Exception e) {
			log.log(Level.WARNING,"Could not get deployment element for id "+deploymentId+".",e);
			return null;
		}
	}
	
	/**
	 * Posts a creation document for the connection's appliance and network and returns true only
	 * for status 200, so other success codes such as 201 count as failure. The response body is
	 * not read, and ZimoryConnection finds the new deployment afterwards by its name.
	 */
	protected boolean createDeployment(String name, int cpuCount, int memoryMb) {
		try {
			String httpsURL = this.connection.getApiString()+"deployments";
			
			Document doc = createDocument();
			ZimoryMPOConstructor mpoConstructor = new ZimoryMPOConstructor(doc);
			// The arguments go in the order name, appliance, network, 1, memory, CPU count, so
			// memory and CPU count swap places compared with this method's parameters.
			doc.appendChild(mpoConstructor.getDeploymentCreationMpo(name, this.connection.getApplianceId(), this.connection.getNetworkId(), 1, memoryMb, cpuCount));
			
			String output = transformDocumentToString(doc);
			
			HttpsURLConnection con = getPostConnection(new URL(httpsURL));
			// Content-length comes from the UTF-8 byte count, not the string length; the two
			// differ once the XML holds non-ASCII characters.
			byte[] body = output.getBytes("UTF-8");
			con.setRequestProperty("Content-length", String.valueOf(body.length));
			con.setRequestProperty("Content-Type", "application/xml");
			con.setDoOutput(true);
			// The body must be fully written and closed before getResponseCode, which sends the
			// request and waits for the reply.
			DataOutputStream out = new DataOutputStream(con.getOutputStream());
			out.write(body);
			out.close();
			if(con.getResponseCode() == 200) {
				return true;
			} else {
				return false;
			}
		}  catch(Exception e) {
			log.log(Level.WARNING,"Could not create deployment.",e);
			return false;
		} 
	}
    
	/**
	 * Posts to deployments/<id>/modify a document with a new name, "API Deployment " plus the
	 * current time to the second, along with the connection's network and the new memory and CPU
	 * count. As in createDeployment, only status 200 returns true.
	 */
	protected boolean modifyDeployment(int deploymentId, int cpuCount, int memoryMb) {
		try {
			String httpsURL = this.connection.getApiString()+"deployments/"+deploymentId + "/modify";
			
			Document doc = createDocument();
			ZimoryMPOConstructor mpoConstructor = new ZimoryMPOConstructor(doc);
			
			SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String name = "API Deployment " + dateformat.format(new Date());
			
			// The arguments go in the order name, network, 1, memory, CPU count; memory comes before
			// CPU here, unlike in this method's parameters.
			doc.appendChild(mpoConstructor.getDeploymentModificationMpo(name, this.connection.getNetworkId(), 1, memoryMb, cpuCount));
			
			String output = transformDocumentToString(doc);
			
			HttpsURLConnection con = getPostConnection(new URL(httpsURL));
			byte[] body = output.getBytes("UTF-8");
			con.setRequestProperty("Content-length", String.valueOf(body.length));
			con.setRequestProperty("Content-Type", "application/xml");
			con.setDoOutput(true);
			DataOutputStream out = new DataOutputStream(con.getOutputStream());
			out.write(body);
			out.close();
			if(con.getResponseCode() == 200) {
				return true;
			} else {
				return false;
			}
		}  catch(Exception e) {
			log.log(Level.WARNING,"Could not modify deployment.",e);
			return false;
		} 
	}
	
	/**
	 * POSTs with no body to deployments/<id>/start. getResponseCode alone sends the request, and
	 * only status 200 returns true.
	 */
	protected boolean startDeployment(int deploymentId) {
		try {
			String httpsURL = this.connection.getApiString()+"deployments/"+deploymentId+"/start";
			HttpsURLConnection con = getPostConnection(new URL(httpsURL));
			if(con.getResponseCode() == 200) {
				return true;
			} else {
				return false;
			}
		}  catch(Exception e) {
			log.log(Level.WARNING,"Could not start deployment.",e);
			return false;
		} 
	}
	
	/**
	 * Same as startDeployment, but for the stop URL.
	 */
	protected boolean stopDeployment(int deploymentId) {
		try {
			String httpsURL = this.connection.getApiString()+"deployments/"+deploymentId+"/stop";
			HttpsURLConnection con = getPostConnection(new URL(httpsURL));
			if(con.getResponseCode() == 200) {
				return true;
			} else {
				return false;
			}
		}  catch(Exception e) {
			log.log(Level.WARNING,"Could not stop deployment.",e);
			return false;
		} 
	}
	
	/**
	 * Sets DELETE on the deployment's own URL, the same URL getDeploymentElement reads with GET.
	 */
	protected boolean deleteDeployment(int deploymentId) {
		try {
			String httpsURL = this.connection.getApiString()+"deployments/"+deploymentId;
			HttpsURLConnection con = getConnection(new URL(httpsURL));
			con.setRequestMethod("DELETE");
			if(con.getResponseCode() == 200) {
				return true;
			} else {
				return false;
			}
		}  catch(Exception e) {
			log.log(Level.WARNING,"Could not delete deployment.",e);
			return false;
		} 
	}
	
	/**
	 * Empty document with default factory settings; it owns the request XML built by
	 * ZimoryMPOConstructor.
	 */
	private static Document createDocument() throws ParserConfigurationException {
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
	    DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
	    return docBuilder.newDocument();
	}
	
	/**
	 * Serializes without an XML declaration, so the posted body starts with the root element.
	 * Removing line breaks also removes any that sit inside text values.
	 */
	private static String transformDocumentToString(Document doc) throws TransformerException {
		TransformerFactory tf = TransformerFactory.newInstance();
	   	Transformer transformer = tf.newTransformer();
	   	transformer.setOutputProperty("omit-xml-declaration","yes");
	   	StringWriter writer = new StringWriter();
	   	transformer.transform(new DOMSource(doc), new StreamResult(writer));
	   	// single-line XML body without line breaks
	   	return writer.getBuffer().toString().replaceAll("\n|\r", "");
	}
	
	/**
	 * Loads the PKCS12 key store from the URL and uses the same password both to open the file and
	 * to unlock its keys for the SunX509 key manager. The stream is closed even when loading
	 * fails. The factory is built anew for each connection, so a changed key file takes effect on
	 * the next request.
	 */
	private static SSLSocketFactory getSocketFactory(URL keyFileUrl, String pKeyPassword) throws IOException, GeneralSecurityException {
		KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance ("SunX509");
		KeyStore keyStore = KeyStore.getInstance ("PKCS12");
	
		if (keyFileUrl != null) {
			InputStream input = keyFileUrl.openStream ();
			try {
		    	keyStore.load (input, pKeyPassword.toCharArray ());
			}
			finally {
		   	 	input.close ();
			}
		}
		keyManagerFactory.init (keyStore, pKeyPassword.toCharArray ());
		
		// server certificates are checked by the platform's default trust managers; the client authenticates with the key store
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagerFactory.getKeyManagers(), null, new SecureRandom());
		return context.getSocketFactory();  
	}
	
	private static HostnameVerifier getHostVerifier() {
		// the platform's default host name verification
		return HttpsURLConnection.getDefaultHostnameVerifier();
	}
	
	
	private HttpsURLConnection getGetConnection(URL url) throws IOException, GeneralSecurityException {
		HttpsURLConnection con = getConnection(url);
		con.setRequestMethod("GET");
	    return con;
	}
	
	/**
	 * Every request passes through here, so each one gets its own socket factory and host
	 * verifier. The caller sets the request method afterwards, before the connection is used.
	 */
	private HttpsURLConnection getConnection(URL url) throws IOException, GeneralSecurityException {
		HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
		con.setSSLSocketFactory(getSocketFactory(connection.getKeyFileURL(),connection.getKeyPassword()));
		con.setHostnameVerifier(getHostVerifier());
		return con;
	}
	
	private HttpsURLConnection getPostConnection(URL url) throws IOException, GeneralSecurityException {
		HttpsURLConnection con = getConnection(url);
	    con.setRequestMethod("POST");
	    return con;
	}
}
