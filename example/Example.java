import java.io.InputStream;
import java.util.Scanner;

import com.dalrevel.proxy.PINsafeClient;

/**
 * Example: start a session, fetch its single-channel text and log in.
 * 
 * java -cp target/classes example/Example.java example/client.xml USER PASSWORD OTC
 */
public class Example {

	/**
	 * @param args
	 *            settings file, user name, password and OTC
	 */
	public static void main(String[] args) {
		PINsafeClient client = new PINsafeClient(args[0]);
		String session = client.startSession(args[1]);
		System.out.println("session: " + session);
		InputStream text = client.singleChannelText(session);
		System.out.println("text: "
				+ (text == null ? client.getError() : new Scanner(text, "UTF-8")
						.useDelimiter("\\A").next()));
		if (client.login(args[1], args[2], args[3])) {
			System.out.println("PASS " + client.getWarnings());
		} else {
			System.out.println("FAIL " + client.getError());
		}
	}
}
