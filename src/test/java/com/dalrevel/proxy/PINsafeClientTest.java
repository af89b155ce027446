/*
 * Drives PINsafeClient against an AuthServer started on a free local port before each test and
 * stopped after it, so every test begins with the original users, passwords and no sessions. The
 * settings name only the port and secret, leaving the server and context to the client's defaults.
 * Each test calls client operations and checks the return value together with getError,
 * getWarnings or the text and image streams sent back. AgentXML failures arrive as the server's
 * Error text, while servlet failures show as status and reason, such as 404: Not Found.
 */
package com.dalrevel.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.AuthServer;

/**
 * Each operation of the client against the stand-in server.
 */
public class PINsafeClientTest {
	@Rule
	public TemporaryFolder _folder = new TemporaryFolder();
	private AuthServer _server;

	@Before
	public void start() throws Exception {
		// Port 0 lets the system choose, read back through getPort. Each user is
		// USER:PASSWORD:OTC; the second has a non-ASCII name for the codepage test, and the third
		// has &, + and = in name and password so that form encoding is exercised.
		_server = AuthServer.start(false, 0, "secret", "alice:pw:1234",
				"j\u00f6rg:pw:5678", "a&b:p+w=1:1111");
	}

	@After
	public void stop() {
		_server.stop();
	}

	private Properties settings() {
		Properties props = new Properties();
		// The secret must match the one given to AuthServer.start, or every AgentXML action fails
		// with Invalid secret.
		props.setProperty("port", String.valueOf(_server.getPort()));
		props.setProperty("secret", "secret");
		return props;
	}

	private PINsafeClient client() {
		return new PINsafeClient(settings());
	}

	private static String text(InputStream is) {
		// The \A delimiter matches only at the start of input, so next() returns the whole stream
		// as one token; an empty stream has no token, hence the empty-string branch.
		Scanner s = new Scanner(is, "UTF-8").useDelimiter("\\A");
		return s.hasNext() ? s.next() : "";
	}

	private static boolean png(InputStream is) throws Exception {
		// ImageIO.read returns null when no registered reader recognises the bytes, so true means
		// any decodable image.
		return ImageIO.read(is) != null;
	}

	@Test
	public void configures() throws Exception {
		Properties props = settings();
		// These values are only read back through getters, so host.example is never contacted.
		props.setProperty("server", "host.example");
		props.setProperty("context", "/auth");
		props.setProperty("ssl", "true");
		props.setProperty("proxypinpad", "true");
		PINsafeClient fromProps = new PINsafeClient(props);
		assertEquals("host.example", fromProps.getServer());
		assertEquals("/auth", fromProps.getContext());
		assertEquals("secret", fromProps.getSecret());
		assertEquals(_server.getPort(), fromProps.getPort());
		assertTrue(fromProps.getSLL());
		assertTrue(fromProps.isProxyPinpad());

		File file = _folder.newFile("client.xml");
		FileOutputStream out = new FileOutputStream(file);
		// Round-tripping the same properties through storeToXML checks that the path constructor
		// reads the XML properties format.
		props.storeToXML(out, null);
		out.close();
		PINsafeClient fromFile = new PINsafeClient(file.getPath());
		assertEquals("host.example", fromFile.getServer());
		assertEquals("/auth", fromFile.getContext());
		assertTrue(fromFile.isProxyPinpad());

		PINsafeClient set = new PINsafeClient();
		assertEquals("localhost", set.getServer());
		set.setServer("127.0.0.1");
		set.setPort(_server.getPort());
		set.setContext("/pinsafe");
		set.setSecret("secret");
		set.setSSL(false);
		// This login is the only check that the setters reach the request, so the setter client
		// must be able to talk to the local server.
		set.setMethod("GET");
		assertTrue(set.login("alice", "pw", "1234"));
	}

	@Test
	public void logsIn() {
		PINsafeClient client = client();
		assertTrue(client.login("alice", "pw", "1234"));
		assertEquals(Collections.emptyList(), client.getWarnings());
		assertFalse(client.login("alice", "pw", "0000"));
		assertEquals("Authentication failed", client.getError());
		assertFalse(client.login("bob", "pw", "1234"));
		assertEquals("Unknown user", client.getError());
		// Changed last because the server checks the secret before the user and the password, so a
		// wrong secret would hide every other error above.
		client.setSecret("wrong");
		assertFalse(client.login("alice", "pw", "1234"));
		assertEquals("Invalid secret", client.getError());
	}

	@Test
	public void changesPIN() {
		PINsafeClient client = client();
		// A failed change leaves the account as it was, so the next call still authenticates with
		// pw and 1234; each success replaces password and OTC together.
		assertFalse(client.changePIN("alice", "pw", "new", "0000", "4321"));
		assertEquals("Authentication failed", client.getError());
		assertTrue(client.changePIN("alice", "pw", "new", "1234", "4321"));
		assertTrue(client.changePIN("alice", "new", "pw2", "4321", "9999"));
		assertTrue(client.login("alice", "pw2", "9999"));
		assertFalse(client.login("alice", "pw", "1234"));
	}

	@Test
	public void resetsWithCode() {
		PINsafeClient client = client();
		assertTrue(client.resetCode("alice"));
		// A second request is allowed; the server keeps only the latest code, which getResetCode
		// reads straight from it.
		assertTrue(client.resetCode("alice"));
		assertFalse(client.resetCode("bob"));
		assertFalse(client.reset("alice", "wrong"));
		assertEquals("Invalid reset code", client.getError());
		assertTrue(client.reset("alice", _server.getResetCode("alice")));
		assertTrue(client.login("alice", "pw", "1234"));
		// After a reset, logins pass but carry this warning until a changePIN succeeds, even one
		// that keeps the same password and OTC.
		List<String> warnings = client.getWarnings();
		assertEquals(Collections.singletonList("PIN change required"),
				warnings);
		assertTrue(client.changePIN("alice", "pw", "pw", "1234", "1234"));
		assertTrue(client.login("alice", "pw", "1234"));
		assertEquals(Collections.emptyList(), client.getWarnings());
	}

	@Test
	public void startsSessions() {
		PINsafeClient client = client();
		String plain = client.startSession("alice");
		String withContext = client.startSession("alice", "shop");
		assertFalse(plain.isEmpty());
		// Session ids are random, and the server answers with servlet name, user and session
		// context, so only the second text ends in shop.
		assertFalse(plain.equals(withContext));
		assertEquals("SCText alice", text(client.singleChannelText(plain)));
		assertEquals("SCText alice shop",
				text(client.singleChannelText(withContext)));
		// On failure startSession gives an empty string, not null, with the reason in getError.
		assertEquals("", client.startSession("bob"));
		assertEquals("Unknown user", client.getError());
	}

	@Test
	public void sendsHandWrittenRequest() {
		PINsafeClient client = client();
		String xml = "<SASRequest><Action>sessionstart</Action><Secret>secret</Secret>"
				+ "<Username>alice</Username></SASRequest>";
		assertTrue(client.sendRequest(xml));
		assertEquals(xml, client.getRequest());
		assertTrue(client.getResponse().contains("<Result>PASS</Result>"));
		// A true result here means only that an answer came back: a malformed body still returns
		// true, and the failure is seen only inside the response text.
		assertTrue(client.sendRequest("<SASRequest>"));
		assertTrue(client.getResponse().contains("Malformed request"));
	}

	@Test
	public void singleChannel() throws Exception {
		PINsafeClient client = client();
		String session = client.startSession("alice");
		assertTrue(png(client.singleChannelImage(session)));
		assertTrue(png(client.singleChannelImageByName("alice")));
		assertEquals("SCText alice", text(client.singleChannelTextByName("alice")));
		// An unknown session id makes the server send 404 with no body, which shows as null plus
		// status and reason.
		assertNull(client.singleChannelText("nosuchsession"));
		assertEquals("404: Not Found", client.getError());
	}

	@Test
	public void dualChannel() throws Exception {
		PINsafeClient client = client();
		String session = client.startSession("alice");
		assertTrue(client.dualChannelMessage(session));
		assertFalse(client.dualChannelMessage("nosuchsession"));
		assertEquals("DCMessage alice", text(client.dualChannelMessageByName("alice")));
		assertEquals("DCMessage alice", text(client.dualChannelMessagebySession(session)));
		assertEquals("DCIndex alice", text(client.dualChannelIndexByName("alice")));
		assertTrue(png(client.dualChannelIndexImageByName("alice")));
		assertEquals("DCPMessage alice",
				text(client.dualChannelPasswordMessageByName("alice", "pw")));
		assertEquals("DCPMessage alice",
				text(client.dualChannelPasswordMessagebySession(session, "pw")));
		// Unencoded, the & would split the parameters and the + would decode to a space on the
		// server, so this passes only if both are form-encoded.
		assertEquals("DCPMessage a&b",
				text(client.dualChannelPasswordMessageByName("a&b", "p+w=1")));
		// The password is checked only for DCPMessage, and a mismatch gives 403.
		assertNull(client.dualChannelPasswordMessageByName("alice", "wrong"));
		assertEquals("403: Forbidden", client.getError());
	}

	@Test
	public void pinpad() throws Exception {
		PINsafeClient client = client();
		String session = client.startSession("alice");
		assertTrue(png(client.pinpadImage(session)));
		assertTrue(png(client.pinpadImageByName("alice")));
		assertTrue(png(client.pinpadDigit(session, "3")));
		assertTrue(png(client.pinpadDigitByName("alice", "3")));
		assertNull(client.pinpadImageByName("bob"));
	}

	@Test
	public void tokenIndex() throws Exception {
		PINsafeClient client = client();
		assertEquals("TokenIndex alice", text(client.tokenIndex("alice")));
		assertTrue(png(client.tokenIndexImage("alice")));
	}

	@Test
	public void getsInCodepage() {
		Properties props = settings();
		// The server decodes query and body with the charset in the Content-Encoding header, else
		// UTF-8, so the name only matches when the client's encoding and that header agree.
		props.setProperty("codepage", "ISO-8859-1");
		PINsafeClient client = new PINsafeClient(props);
		client.setMethod("GET");
		assertEquals("SCText j\u00f6rg", text(client.singleChannelTextByName("j\u00f6rg")));
		assertTrue(client.login("j\u00f6rg", "pw", "5678"));
	}

	@Test
	public void httpsWithSelfSignedCertificate() throws Exception {
		AuthServer https = AuthServer.start(true, 0, "secret", "alice:pw:1234");
		try {
			Properties props = settings();
			props.setProperty("port", String.valueOf(https.getPort()));
			props.setProperty("ssl", "true");
			// With ssl alone the freshly generated certificate is not trusted and the login fails;
			// adding self-signed lets the same login pass.
			assertFalse(new PINsafeClient(props).login("alice", "pw", "1234"));
			props.setProperty("self-signed", "true");
			PINsafeClient client = new PINsafeClient(props);
			assertTrue(client.login("alice", "pw", "1234"));
			assertEquals("TokenIndex alice", text(client.tokenIndex("alice")));
		} finally {
			https.stop();
		}
	}

	@Test
	public void subclassGetsHeadersAndBody() {
		PINsafeClient client = client();
		// Parameters go in as name to value arrays; the a&b call below checks that their values
		// are form-encoded too.
		Map<String, String[]> params = Collections.singletonMap("username",
				new String[] { "alice" });
		Object[] answer = client.sendRequestAndGetHeadersAndInputStream(
				"/SCText", null, params);
		@SuppressWarnings("unchecked")
		Map<String, List<String>> headers = (Map<String, List<String>>) answer[0];
		// The JDK HTTP server capitalises only the first letter of header names, hence
		// Content-type as the key.
		assertEquals("text/plain; charset=UTF-8", headers.get("Content-type").get(0));
		assertEquals("SCText alice", text((InputStream) answer[1]));
		answer = client.sendRequestAndGetHeadersAndInputStream("/SCText", null,
				Collections.singletonMap("username", new String[] { "a&b" }));
		assertEquals("SCText a&b", text((InputStream) answer[1]));
		client.setMethod("GET");
		// With GET, a ready-encoded query string goes in the second argument and the map is left
		// null.
		answer = client.sendRequestAndGetHeadersAndInputStream("/TokenIndex",
				"username=alice", null);
		assertEquals("TokenIndex alice", text((InputStream) answer[1]));
		assertNull(client.sendRequestAndGetHeadersAndInputStream("/Nothing",
				null, null));
		assertEquals("404: Not Found", client.getError());
	}

	@Test
	public void reportsFailures() {
		PINsafeClient client = client();
		// Under /other no path starts with /pinsafe/, so the server answers 404 even for AgentXML,
		// and each operation shows its own failure value: false, an empty string or null.
		client.setContext("/other");
		assertFalse(client.login("alice", "pw", "1234"));
		assertEquals("404: Not Found", client.getError());
		assertEquals("", client.startSession("alice"));
		assertNull(client.tokenIndex("alice"));
	}
}
