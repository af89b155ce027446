package com.dalrevel.proxy;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;

/**
 * Client Class for integrating with the PINsafe server.
 * 
 * <P>
 * This class gives developers a simple interface to integrate with the PINsafe
 * XML handling mechanism.
 */
public class PINsafeClient {
	// parameter name constants
	public static final String USERNAME = "username";
	public static final String SESSIONID = "sessionid";
	public static final String PASSWORD = "password";
	public static final String PADNO = "padno";
	// servlet constants
	public static final String SCSERVLET = "SCImage";
	public static final String SCTEXTSERVLET = "SCText";
	public static final String DCSERVLET = "DCMessage";
	public static final String DCTEXTSERVLET = "DCIndex";
	public static final String DCINDEXIMAGE = "DCIndexImage";
	public static final String DCPMSERVLET = "DCPMessage";
	public static final String PINPADSERVLET = "SCPinPad";
	public static final String TOKENINDEXSERVLET = "TokenIndex";
	public static final String TOKENINDEXIMAGESERVLET = "TokenIndexImage";

	// use https instead of http
	private boolean _ssl = false;
	// eg. server.com or 10.1.0.200
	private String _server = "localhost";
	// eg. 8080
	private String _port = "8080";
	// eg. /pinsafe
	private String _context = "/pinsafe";
	// eg ABCDEFGHIJKLMNOPQRSTUVWXYZ
	private String _secret = "";
	private String _error = "";
	private ArrayList<String> _warning = null;
	private String elementName;
	private int index = 0;
	private String _request;
	private String _response;
	private String _method = "POST";
	// Set to true to allow self-signed certificates
	private boolean _selfSigned = false;

	/**
	 * The codepage used for encoding URLs (such as ISO-8859-1). If empty or
	 * null, the default platform encoding will be used.
	 */
	private String _codepage = "";

	/**
	 * If true, then proxy all pinpad interactions via the PINsafe server
	 */
	private boolean _proxyPinpad = false;

	/**
	 *  Create client initialised with server and port
	 */
	public PINsafeClient() {
		super();
	}

	public PINsafeClient(Properties props) {
		super();
		_ssl = Boolean.valueOf(props.getProperty("ssl", String.valueOf(_ssl)));
		_server = props.getProperty("server", _server);
		_port = props.getProperty("port", _port);
		_context = props.getProperty("context", _context);
		_secret = props.getProperty("secret", _secret);
		_method = "POST";
		_selfSigned = Boolean.valueOf(props.getProperty("self-signed",
				String.valueOf(_selfSigned)));
		_codepage = props.getProperty("codepage", "");
		_proxyPinpad = Boolean.valueOf(props.getProperty("proxypinpad",
				String.valueOf(_proxyPinpad)));
	}

	/**
	 * Create client from XML file
	 * 
	 * @param fileName
	 *            XML file containing client parameters
	 */
	public PINsafeClient(String fileName) {
		super();
		Properties props = new Properties();
		try {
			FileInputStream is = new FileInputStream(fileName);
			try {
				props.loadFromXML(is);
			} finally {
				is.close();
			}
			_ssl = Boolean
					.valueOf(props.getProperty("ssl", String.valueOf(_ssl)));
			_server = props.getProperty("server", _server);
			_port = props.getProperty("port", _port);
			_context = props.getProperty("context", _context);
			_secret = props.getProperty("secret", _secret);
			_selfSigned = Boolean.valueOf(props.getProperty("selfsigned",
					String.valueOf(_selfSigned)));
			_codepage = props.getProperty("codepage", "");
			_method = "POST";
			_proxyPinpad = Boolean.valueOf(props.getProperty("proxypinpad",
					String.valueOf(_proxyPinpad)));
		} catch (Exception ex) {
			_error = ex.getLocalizedMessage();
		}

	}

	/**
	 * Escapes the XML special characters of a value placed in a request.
	 */
	private static String escapeXml(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '&':
				sb.append("&amp;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&apos;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Change the PIN of a user.
	 * 
	 * @param username
	 *            the username we want to change.
	 * @param password
	 *            is the old password of the user.
	 * @param newPassword
	 *            new password
	 * @param OTC
	 *            is the old One Time Code of the user
	 * @param newOTC
	 *            is the new One Time Code for the user.
	 * @return true if the server reported success, false otherwise. If false
	 *         call getError() to determine what went wrong.
	 */
	public boolean changePIN(String username, String password,
			String newPassword, String OTC, String newOTC) {
		if (password == null) {
			password = "";
		}
		if (newPassword == null) {
			newPassword = "";
		}
		StringBuffer tmp = new StringBuffer();
		tmp.append("<?xml version=\"1.0\" ?>");
		tmp.append("<SASRequest>");
		tmp.append("<Version>3.1</Version>");
		tmp.append("<Action>changepin</Action>");
		tmp.append("<Secret>");
		tmp.append(_secret);
		tmp.append("</Secret>");
		tmp.append("<Username>");
		tmp.append(escapeXml(username));
		tmp.append("</Username>");
		tmp.append("<Password>");
		tmp.append(escapeXml(password));
		tmp.append("</Password>");
		tmp.append("<NewPassword>");
		tmp.append(escapeXml(newPassword));
		tmp.append("</NewPassword>");
		tmp.append("<OTC>");
		tmp.append(escapeXml(OTC));
		tmp.append("</OTC>");
		tmp.append("<NewOTC>");
		tmp.append(escapeXml(newOTC));
		tmp.append("</NewOTC>");
		tmp.append("</SASRequest>");
		_request = tmp.toString();
		if (!sendRequest())
			return false;
		if (extractElement("Result").equalsIgnoreCase("PASS")) {
			return true;
		} else {
			_error = extractElement("Error");
			return false;
		}
	}

	public InputStream dualChannelIndexByName(String username) {
		LinkedHashMap<String, String> param = new LinkedHashMap<String, String>();
		param.put(USERNAME, username);
		return sendRequest(DCTEXTSERVLET, param);
	}

	public InputStream dualChannelIndexImageByName(String username) {
		LinkedHashMap<String, String> param = new LinkedHashMap<String, String>();
		param.put(USERNAME, username);
		return sendRequest(DCINDEXIMAGE, param);
	}

	public boolean dualChannelMessage(String sessionID) {
		LinkedHashMap<String, String> param = new LinkedHashMap<String, String>();
		param.put(SESSIONID, sessionID);
		InputStream is = sendRequest(DCSERVLET, param);
		return (is != null);
	}

	public InputStream dualChannelMessageByName(String name) {
		LinkedHashMap<String, String> param = new LinkedHashMap<String, String>();
		param.put(USERNAME, name);
		return sendRequest(DCSERVLET, param);
	}

	public InputStream dualChannelMessagebySession(String SessionID) {
		LinkedHashMap<String, String> param = new LinkedHashMap<String, String>();
		param.put(SESSIONID, SessionID);
		return sendRequest(DCSERVLET, param);
	}

	public InputStream dualChannelPasswordMessageByName(String name,
			String password) {
		LinkedHashMap<String, String> param = new LinkedHashMap<String, String>();
		param.put(USERNAME, name);
		param.put(PASSWORD, password);
		return sendRequest(DCPMSERVLET, param);
	}

	public InputStream dualChannelPasswordMessagebySession(String SessionID,
			String password) {
		LinkedHashMap<String, String> param = new LinkedHashMap<String, String>();
		param.put(SESSIONID, SessionID);
		param.put(PASSWORD, password);
		return sendRequest(DCPMSERVLET, param);
	}

	/**
	 * Helper method to extract an XML tag element with a string.
	 * 
	 * @param element
	 *            the element we want to extract.
	 * @return the string contents of the element. If the element doesn't exist
	 *         then an empty string is returned.
	 */
	private String extractElement(String element) {
		try {
			if (!element.equals(elementName)) {
				elementName = element;
				index = 0;
			}
			String startElement = "<" + element + ">";
			String endElement = "</" + element + ">";
			int start = _response.indexOf(startElement, index);
			int end = _response.indexOf(endElement, start);
			if (start == -1 || end == -1)
				return "";
			start = start + startElement.length();
			index = end;
			return _response.substring(start, end);
		} catch (Exception ex) {
			_error = ex.getLocalizedMessage();
			return "";
		}
	}

	private ArrayList<String> extractWarnings() {
		ArrayList<String> tempwarning = new ArrayList<String>();
		String warning = extractElement("Warning");
		while (warning != "") {
			tempwarning.add(warning);
			warning = extractElement("Warning");
		}
		return tempwarning;
	}

	/**
	 * Get the context attribute
	 * 
	 * @return The context attribute
	 */
	public String getContext() {
		return _context;
	}

	/**
	 * Get the last error from a client operation.
	 * 
	 * @return the error from the client
	 */
	public String getError() {
		return _error;
	}

	public int getPort() {
		return Integer.valueOf(_port);
	}

	public String getRequest() {
		if (_request == null) {
			return "";
		}
		return _request;
	}

	/**
	 * Get the last response from a client operation, likely to be an xml
	 * response.
	 * 
	 * @return the response from the client
	 */
	public String getResponse() {
		if (_response == null) {
			return "";
		}
		return _response;
	}

	/**
	 * Get the secret attribute of the Client
	 * 
	 * @return secret
	 */
	public String getSecret() {
		return _secret;
	}

	/**
	 * Get the server attribute
	 * 
	 * @return The server host name or IP address
	 */
	public String getServer() {
		return _server;
	}

	public boolean getSLL() {
		return _ssl;
	}

	public ArrayList<String> getWarnings() {
		return _warning;
	}

	public boolean isProxyPinpad() {
		return _proxyPinpad;
	}

	/**
	 * Initiate a user login to the token gateway, using a password and OTC.
	 * 
	 * @param username
	 *            the username of the person you wish to login as
	 * @param password
	 *            the password of the person you wish to login as (can be blank)
	 * @param OTC
	 *            the OTC of the person trying to login
	 * @return true if the login was successful, false otherwise. If false call
	 *         getError() to determine what went wrong.
	 */
	public boolean login(String username, String password, String OTC) {
		if (password == null) {
			password = "";
		}
		StringBuffer tmp = new StringBuffer();
		tmp.append("<?xml version=\"1.0\" ?>");
		tmp.append("<SASRequest>");
		tmp.append("<Version>3.1</Version>");
		tmp.append("<Action>login</Action>");
		tmp.append("<Secret>");
		tmp.append(_secret);
		tmp.append("</Secret>");
		tmp.append("<Username>");
		tmp.append(escapeXml(username));
		tmp.append("</Username>");
		tmp.append("<Password>");
		tmp.append(escapeXml(password));
		tmp.append("</Password>");
		tmp.append("<OTC>");
		tmp.append(escapeXml(OTC));
		tmp.append("</OTC>");
		tmp.append("</SASRequest>");
		_request = tmp.toString();
		if (!sendRequest())
			return false;
		if (extractElement("Result").equalsIgnoreCase("PASS")) {
			_warning = extractWarnings();
			return true;
		} else {
			_error = extractElement("Error");
			return false;
		}
	}

	public InputStream pinpadDigit(String sessionID, String padno) {
		Map<String, String> param = new LinkedHashMap<String, String>();
		param.put(SESSIONID, sessionID);
		param.put(PADNO, padno);
		return sendRequest(PINPADSERVLET, param);
	}

	public InputStream pinpadDigitByName(String username, String padno) {
		Map<String, String> param = new LinkedHashMap<String, String>();
		param.put(USERNAME, username);
		param.put(PADNO, padno);
		return sendRequest(PINPADSERVLET, param);
	}

	public InputStream pinpadImage(String sessionID) {
		Map<String, String> param = new LinkedHashMap<String, String>();
		param.put(SESSIONID, sessionID);
		return sendRequest(PINPADSERVLET, param);
	}

	public InputStream pinpadImageByName(String username) {
		Map<String, String> param = new LinkedHashMap<String, String>();
		param.put(USERNAME, username);
		return sendRequest(PINPADSERVLET, param);
	}

	/**
	 * Used to reset users tokens.
	 * 
	 * @param username
	 *            the username of the person want to reset.
	 * @param resetCode
	 *            the reset code generated for the user
	 * @return true if the server reported success, false otherwise
	 */
	public boolean reset(String username, String resetCode) {
		StringBuffer tmp = new StringBuffer();
		tmp.append("<?xml version=\"1.0\" ?>");
		tmp.append("<SASRequest>");
		tmp.append("<Version>3.1</Version>");
		tmp.append("<Action>reset</Action>");
		tmp.append("<Secret>");
		tmp.append(_secret);
		tmp.append("</Secret>");
		tmp.append("<Username>");
		tmp.append(escapeXml(username));
		tmp.append("</Username>");
		tmp.append("<ResetCode>");
		tmp.append(escapeXml(resetCode));
		tmp.append("</ResetCode>");
		tmp.append("</SASRequest>");
		_request = tmp.toString();
		if (!sendRequest())
			return false;
		if (extractElement("Result").equalsIgnoreCase("PASS")) {
			return true;
		} else {
			_error = extractElement("Error");
			return false;
		}
	}

	/**
	 * Reset the user's OTC with a code they can use to change their tokens
	 * later.
	 * 
	 * @param username
	 *            the username/ token id of the user
	 * @return true if the server reported success, false otherwise
	 */
	public boolean resetCode(String username) {
		StringBuffer tmp = new StringBuffer();
		tmp.append("<?xml version=\"1.0\" ?>");
		tmp.append("<SASRequest>");
		tmp.append("<Version>3.1</Version>");
		tmp.append("<Action>resetcode</Action>");
		tmp.append("<Secret>");
		tmp.append(_secret);
		tmp.append("</Secret>");
		tmp.append("<Username>");
		tmp.append(escapeXml(username));
		tmp.append("</Username>");
		tmp.append("</SASRequest>");
		_request = tmp.toString();
		if (!sendRequest()) {
			return false;
		}
		if (extractElement("Result").equalsIgnoreCase("PASS")) {
			return true;
		} else {
			_error = extractElement("Error");
			return false;
		}
	}

	/**
	 * Helper method to send current request buffer to PINsafe gateway. Request
	 * buffer will be Sent onto servlet and response buffered from return.
	 * 
	 * @return true if any return result is received
	 */
	private boolean sendRequest() {
		return sendRequest(_request);
	}

	public boolean sendRequest(String req) {
		_request = req;
		try {
			InputStream is = sendXML(req);
			if (is == null) {
				return false;
			}
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			StringBuffer tmp = new StringBuffer();
			String oneline;
			// read till next line exists
			while ((oneline = br.readLine()) != null) {
				tmp.append(oneline);
			}
			br.close();
			_response = tmp.toString();
			index = 0;
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private InputStream sendRequest(String servlet,
			Map<String, String> parameters) {
		try {
			boolean useCodepage = (_codepage != null) && !"".equals(_codepage);

			StringBuffer address = new StringBuffer();
			if (_ssl)
				address.append("https://");
			else
				address.append("http://");

			address.append(_server + ":" + _port + "/" + _context + "/"
					+ servlet);

			if (_method.equalsIgnoreCase("GET")) {
				boolean first = true;
				for (String key : parameters.keySet()) {
					address.append(first ? "?" : "&");
					first = false;

					String value = parameters.get(key);
					value = URLEncoder.encode(value, useCodepage ? _codepage
							: Charset.defaultCharset().name());

					address.append(key + "=" + value);
				}
			}

			URL url = new URL(address.toString());
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();

			if (_ssl && _selfSigned) {
				// In the event that a self-signed SSL certificate is being used
				// this should be set to true.
				HttpsURLConnection secureConn = (HttpsURLConnection) conn;
				secureConn.setSSLSocketFactory(new DummySSLSocketFactory());
				secureConn.setHostnameVerifier(new DummyHostnameVerifier());
			}

			conn.setDoInput(true);
			conn.setDoOutput(_method.equalsIgnoreCase("POST"));
			conn.setUseCaches(false);
			conn.setRequestMethod(_method);

			if (useCodepage)
				conn.setRequestProperty("Content-Encoding", _codepage);

			if (_method.equalsIgnoreCase("POST")) {
				// write the parameters to output
				StringBuffer body = new StringBuffer();
				boolean first = true;
				for (String key : parameters.keySet()) {
					if (first)
						first = false;
					else
						body.append("&");

					String value = parameters.get(key);
					value = URLEncoder.encode(value, useCodepage ? _codepage
							: Charset.defaultCharset().name());

					body.append(key + "=" + value);
				}

				byte[] output = useCodepage ? body.toString().getBytes(
						_codepage) : body.toString().getBytes();

				conn.setRequestProperty("Content-Length",
						String.valueOf(output.length));

				conn.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");

				OutputStream os = conn.getOutputStream();
				os.write(output);
				os.flush();
				os.close();
			}

			int responseCode = conn.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				return conn.getInputStream();
			} else {
				_error = responseCode + ": " + conn.getResponseMessage();
				return null;
			}

		} catch (Exception e) {
			_error = e.getLocalizedMessage();
			return null;
		}
	}

	protected InputStream sendXML(String xml) {
		// create the URL first.
		HttpURLConnection conn = null;
		try {
			StringBuffer address = new StringBuffer();
			if (_ssl)
				address.append("https://");
			else
				address.append("http://");
			address.append(_server + ":" + _port + "/" + _context
					+ "/AgentXML");
			URL url = new URL(address.toString());
			conn = (HttpURLConnection) url.openConnection();

			if (_ssl && _selfSigned) {
				// In the event that a self-signed SSL certificate is being used
				// this should be set to true.
				HttpsURLConnection secureConn = (HttpsURLConnection) conn;
				secureConn.setSSLSocketFactory(new DummySSLSocketFactory());
				secureConn.setHostnameVerifier(new DummyHostnameVerifier());
			}

			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod(_method);
			conn.setRequestProperty("Content-Type", "text/xml");

			boolean useCodepage = (_codepage != null) && !"".equals(_codepage);
			if (useCodepage)
				conn.setRequestProperty("Content-Encoding", _codepage);

			byte[] output = useCodepage ? xml.getBytes(_codepage) : xml
					.getBytes();
			OutputStream out = conn.getOutputStream();
			out.write(output);
			out.flush();
			out.close();

			int responseCode = conn.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK)
				return conn.getInputStream();
			else {
				_error = responseCode + ": " + conn.getResponseMessage();
				return null;
			}

		} catch (Exception ex) {
			_error = ex.getLocalizedMessage();
		}
		return null;
	}

	private void appendPostParametersIfNeeded(HttpURLConnection conn,
			Map<String, String[]> parameters) throws IOException {
		boolean useCodepage = (_codepage != null) && !"".equals(_codepage);

		if (_method.equalsIgnoreCase("POST")) {
			// write the parameters to output
			StringBuffer body = new StringBuffer();
			boolean first = true;
			for (String key : parameters.keySet()) {
				if (first)
					first = false;
				else
					body.append("&");

				String value = parameters.get(key)[0];
				value = URLEncoder.encode(value, useCodepage ? _codepage
						: Charset.defaultCharset().name());

				body.append(key + "=" + value);
			}

			byte[] output = useCodepage ? body.toString().getBytes(_codepage)
					: body.toString().getBytes();
			conn.setRequestProperty("Content-Length",
					String.valueOf(output.length));
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			OutputStream os = conn.getOutputStream();
			os.write(output);
			os.flush();
			os.close();
		}
	}

	private StringBuffer returnAddress(String servletContext) {
		StringBuffer address = new StringBuffer();

		if (_ssl) {
			address.append("https://");
		} else {
			address.append("http://");
		}

		address.append(_server + ":" + _port + "/" + _context + servletContext);

		return address;
	}

	/**
	 * Sends a request to the server and returns the response headers and body.
	 * 
	 * @param servletContext
	 *            The context of the servlet such as /authenticate
	 * @param queryString
	 *            the query string to add to the servlet call
	 * @param parameters
	 *            parameter list for POST requests
	 * @return Returns an array of objects. Index 0 is the response headers.
	 *         Index 1 is the response body
	 */
	protected Object[] sendRequestAndGetHeadersAndInputStream(
			String servletContext, String queryString,
			Map<String, String[]> parameters) {
		Object[] headersAndInputStream = new Object[2];
		StringBuffer address = returnAddress(servletContext);
		// add the query string if present
		if (queryString != null && !queryString.isEmpty()) {
			address.append("?" + queryString);
		}
		try {
			URL url = new URL(address.toString());
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();

			if (_ssl && _selfSigned) {
				// In the event that a self-signed SSL certificate is being used
				// this should be set to true.
				HttpsURLConnection secureConn = (HttpsURLConnection) conn;
				secureConn.setSSLSocketFactory(new DummySSLSocketFactory());
				secureConn.setHostnameVerifier(new DummyHostnameVerifier());
			}

			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod(_method);

			if (parameters != null)
				appendPostParametersIfNeeded(conn, parameters);

			int responseCode = conn.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				headersAndInputStream[0] = conn.getHeaderFields();
				headersAndInputStream[1] = conn.getInputStream();
				return headersAndInputStream;
			} else {
				_error = responseCode + ": " + conn.getResponseMessage();
				return null;
			}

		} catch (MalformedURLException mfe) {
			mfe.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
			_error = ex.getLocalizedMessage();
		}
		return null;
	}

	/**
	 * Set the context of the SAS web application i.e. /pinsafe
	 * 
	 * @param value
	 */
	public void setContext(String value) {
		_context = value;
	}

	/**
	 * Set the HTTP(S) method (GET or POST) used to connect to the PINsafe
	 * server. By default POST is used.
	 * 
	 * @param value
	 *            the new HTTP(S) method
	 */
	public void setMethod(String value) {
		if ("POST".equalsIgnoreCase(value)) {
			_method = "POST";
		} else if ("GET".equals(value)) {
			_method = "GET";
		}
	}

	/**
	 * Set the port number for the PINsafe Gateway
	 * 
	 * @param value
	 *            The port number
	 */
	public void setPort(int value) {
		_port = String.valueOf(value);
	}

	/**
	 * Set the shared secret between the client application and the PINsafe
	 * server as defined in agent configuration
	 * 
	 * @param value
	 *            The new shared secret password
	 */
	public void setSecret(String value) {
		_secret = value;
	}

	/**
	 * Set the name or IP address of the PINsafe Gateway
	 * 
	 * @param value
	 *            The host name or IP address
	 */
	public void setServer(String value) {
		_server = value;
	}

	public void setSSL(boolean value) {
		_ssl = value;
	}

	public InputStream singleChannelImage(String sessionID) {
		LinkedHashMap<String, String> param = new LinkedHashMap<String, String>();
		param.put(SESSIONID, sessionID);
		return sendRequest(SCSERVLET, param);

	}

	public InputStream singleChannelImageByName(String username) {
		LinkedHashMap<String, String> param = new LinkedHashMap<String, String>();
		param.put(USERNAME, username);
		return sendRequest(SCSERVLET, param);
	}

	public InputStream singleChannelText(String sessionID) {
		LinkedHashMap<String, String> param = new LinkedHashMap<String, String>();
		param.put(SESSIONID, sessionID);
		return sendRequest(SCTEXTSERVLET, param);
	}

	public InputStream singleChannelTextByName(String name) {
		LinkedHashMap<String, String> param = new LinkedHashMap<String, String>();
		param.put(USERNAME, name);
		return sendRequest(SCTEXTSERVLET, param);
	}

	public InputStream tokenIndexImage(String username) {
		LinkedHashMap<String, String> param = new LinkedHashMap<String, String>();
		param.put(USERNAME, username);
		return sendRequest(TOKENINDEXIMAGESERVLET, param);
	}

	public InputStream tokenIndex(String name) {
		LinkedHashMap<String, String> param = new LinkedHashMap<String, String>();
		param.put(USERNAME, name);
		return sendRequest(TOKENINDEXSERVLET, param);
	}

	/**
	 * Ask PINsafe to start a new session (with no session context).
	 *
	 * To validate a PINsafe data , use the login method.
	 *
	 * @param name          username for the User
	 * @return 			Session ID of the started session, or an empty string on failure
	 */
	public String startSession(String name) {
		return startSession(name, "");
	}

	/**
	 * Ask PINsafe to start a new session with the associated session context.
	 *
	 * To validate a PINsafe data , use the login method.
	 *
	 * @param username       username for the User
	 * @param sessionContext Context to which session should start.
	 * @return               Session ID of the started session, or an empty string on failure
	 */
	public String startSession(String username, String sessionContext) {
		StringBuffer tmp = new StringBuffer();
		tmp.append("<?xml version=\"1.0\" ?>");
		tmp.append("<SASRequest>");
		tmp.append("<Version>3.1</Version>");
		tmp.append("<Action>sessionstart</Action>");
		tmp.append("<Username>");
		tmp.append(escapeXml(username));
		tmp.append("</Username>");
		if (sessionContext.length() > 0) {
		tmp.append("<sessionContext>");
		tmp.append(escapeXml(sessionContext));
		tmp.append("</sessionContext>");
		}
		tmp.append("<Secret>");
		tmp.append(_secret);
		tmp.append("</Secret>");
		tmp.append("</SASRequest>");
		_request = tmp.toString();

		if (!sendRequest())
			return "";
		if (extractElement("Result").equalsIgnoreCase("PASS"))
			return extractElement("SessionID");
		_error = extractElement("Error");
		return "";
	}
}
