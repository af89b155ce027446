/*
 * Stand-in for the authentication server: not the real server. It lets the
 * client's code run on this machine, for the tests and the example, answering
 * AgentXML requests and the client's servlets from the users named at start.
 *
 * java stubs/standin/AuthServer.java [--https] PORT SECRET USER:PASSWORD:OTC...
 */
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for the authentication server, serving under /pinsafe on
 * 127.0.0.1.
 */
public class AuthServer implements HttpHandler {
	private static final List<String> IMAGES = Arrays.asList("SCImage",
			"DCIndexImage", "TokenIndexImage", "SCPinPad");
	private static final List<String> TEXTS = Arrays.asList("SCText",
			"DCMessage", "DCIndex", "TokenIndex", "DCPMessage");

	private String _secret;
	// user name to { password, OTC }
	private Map<String, String[]> _users = new HashMap<String, String[]>();
	private Map<String, String> _resetCodes = new HashMap<String, String>();
	// users whose next login is warned to change their PIN
	private Set<String> _mustChange = new HashSet<String>();
	// session id to { user name, session context }
	private Map<String, String[]> _sessions = new HashMap<String, String[]>();
	private SecureRandom _random = new SecureRandom();
	private HttpServer _server;

	/**
	 * Start the stand-in from the command line and print its port.
	 */
	public static void main(String[] args) throws Exception {
		boolean https = args[0].equals("--https");
		int i = https ? 1 : 0;
		AuthServer server = start(https, Integer.parseInt(args[i]),
				args[i + 1], Arrays.copyOfRange(args, i + 2, args.length));
		System.out.println("authentication server stand-in on port "
				+ server.getPort());
	}

	/**
	 * Start a stand-in on 127.0.0.1.
	 * 
	 * @param https
	 *            serve HTTPS with a self-signed certificate made now
	 * @param port
	 *            the port, or 0 for a free one
	 * @param secret
	 *            the secret that requests must carry
	 * @param users
	 *            the users, each as USER:PASSWORD:OTC
	 * @return the running stand-in
	 */
	public static AuthServer start(boolean https, int port, String secret,
			String... users) throws Exception {
		AuthServer auth = new AuthServer();
		auth._secret = secret;
		for (String user : users) {
			String[] parts = user.split(":", 3);
			auth._users.put(parts[0], new String[] { parts[1], parts[2] });
		}
		InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
		if (https) {
			HttpsServer server = HttpsServer.create(address, 0);
			server.setHttpsConfigurator(new HttpsConfigurator(
					selfSignedContext()));
			auth._server = server;
		} else {
			auth._server = HttpServer.create(address, 0);
		}
		auth._server.createContext("/", auth);
		auth._server.start();
		return auth;
	}

	/**
	 * @return the port listened on
	 */
	public int getPort() {
		return _server.getAddress().getPort();
	}

	/**
	 * @return the reset code outstanding for a user, or null
	 */
	public synchronized String getResetCode(String user) {
		return _resetCodes.get(user);
	}

	/**
	 * Stop listening.
	 */
	public void stop() {
		_server.stop(0);
	}

	private static SSLContext selfSignedContext() throws Exception {
		File store = File.createTempFile("standin", ".p12");
		store.delete();
		store.deleteOnExit();
		Process keytool = new ProcessBuilder(System.getProperty("java.home")
				+ "/bin/keytool", "-genkeypair", "-alias", "standin",
				"-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "1",
				"-storetype", "PKCS12", "-keystore", store.getPath(),
				"-storepass", "standin", "-keypass", "standin").inheritIO()
				.start();
		if (keytool.waitFor() != 0) {
			throw new IOException("keytool failed");
		}
		char[] password = "standin".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		FileInputStream in = new FileInputStream(store);
		keys.load(in, password);
		in.close();
		KeyManagerFactory kmf = KeyManagerFactory
				.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	/**
	 * Answer one request: AgentXML, a servlet, or 404.
	 */
	public synchronized void handle(HttpExchange ex) throws IOException {
		String charset = ex.getRequestHeaders().getFirst("Content-Encoding");
		if (charset == null) {
			charset = "UTF-8";
		}
		String body = new String(readAll(ex.getRequestBody()), charset);
		// the client asks for //pinsafe/...: collapse repeated slashes
		String path = ex.getRequestURI().toString().replaceAll("\\?.*", "")
				.replaceAll("/+", "/");
		String servlet = path.startsWith("/pinsafe/") ? path.substring(9) : "";
		if (servlet.equals("AgentXML")) {
			reply(ex, HttpURLConnection.HTTP_OK, "text/xml; charset=UTF-8",
					agent(body).getBytes("UTF-8"));
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		parse(ex.getRequestURI().getRawQuery(), charset, params);
		parse(body, charset, params);
		String[] session = params.containsKey("sessionid") ? _sessions
				.get(params.get("sessionid")) : new String[] {
				params.get("username"), "" };
		String[] account = session == null ? null : _users.get(session[0]);
		if (account == null
				|| !(IMAGES.contains(servlet) || TEXTS.contains(servlet))) {
			reply(ex, HttpURLConnection.HTTP_NOT_FOUND, null, null);
		} else if (servlet.equals("DCPMessage")
				&& !account[0].equals(params.get("password"))) {
			reply(ex, HttpURLConnection.HTTP_FORBIDDEN, null, null);
		} else if (IMAGES.contains(servlet)) {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB),
					"png", png);
			reply(ex, HttpURLConnection.HTTP_OK, "image/png", png.toByteArray());
		} else {
			String text = (servlet + " " + session[0] + " " + session[1])
					.trim();
			reply(ex, HttpURLConnection.HTTP_OK, "text/plain; charset=UTF-8",
					text.getBytes("UTF-8"));
		}
	}

	private String agent(String xml) {
		Document doc;
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			return fail("Malformed request");
		}
		String action = text(doc, "Action");
		String user = text(doc, "Username");
		String[] account = _users.get(user);
		if (!_secret.equals(text(doc, "Secret"))) {
			return fail("Invalid secret");
		} else if (account == null) {
			return fail("Unknown user");
		} else if (action.equals("login") || action.equals("changepin")) {
			if (!account[0].equals(text(doc, "Password"))
					|| !account[1].equals(text(doc, "OTC"))) {
				return fail("Authentication failed");
			}
			if (action.equals("login")) {
				return pass(_mustChange.contains(user) ? "<Warning>PIN change required</Warning>"
						: "");
			}
			_users.put(user, new String[] { text(doc, "NewPassword"),
					text(doc, "NewOTC") });
			_mustChange.remove(user);
			return pass("");
		} else if (action.equals("resetcode")) {
			String code = String.valueOf(10000000 + _random.nextInt(90000000));
			_resetCodes.put(user, code);
			System.out.println("reset code for " + user + ": " + code);
			return pass("");
		} else if (action.equals("reset")) {
			if (!text(doc, "ResetCode").equals(_resetCodes.get(user))) {
				return fail("Invalid reset code");
			}
			_resetCodes.remove(user);
			_mustChange.add(user);
			return pass("");
		} else if (action.equals("sessionstart")) {
			String id = new BigInteger(64, _random).toString(16);
			_sessions.put(id, new String[] { user,
					text(doc, "sessionContext") });
			return pass("<SessionID>" + id + "</SessionID>");
		}
		return fail("Unknown action");
	}

	private static String text(Document doc, String name) {
		NodeList nodes = doc.getElementsByTagName(name);
		return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent();
	}

	private static String pass(String rest) {
		return "<?xml version=\"1.0\" ?><SASResponse><Result>PASS</Result>"
				+ rest + "</SASResponse>";
	}

	private static String fail(String error) {
		return "<?xml version=\"1.0\" ?><SASResponse><Result>FAIL</Result><Error>"
				+ error + "</Error></SASResponse>";
	}

	private static void parse(String form, String charset,
			Map<String, String> params) throws IOException {
		if (form == null) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), charset),
						URLDecoder.decode(pair.substring(eq + 1), charset));
			}
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void reply(HttpExchange ex, int code, String type,
			byte[] body) throws IOException {
		if (type != null) {
			ex.getResponseHeaders().set("Content-Type", type);
		}
		ex.sendResponseHeaders(code, body == null ? -1 : body.length);
		if (body != null) {
			ex.getResponseBody().write(body);
		}
		ex.close();
	}
}
