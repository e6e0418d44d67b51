package org.talsalix.first3d.utils.php;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.talsalix.first3d.utils.local.LocalMessageRetreiver;

/**
 * Client of the game's PHP web site: tells it that a game started and registers the scores.
 * The site base address is the WEBSITE_URL_MSG_KEY message, unless the system property
 * first3d.website gives another one.
 */
public class Bridge {

	/**
	 * One shared instance, created when the class loads.
	 */
	private static Bridge instance = new Bridge();

	public static Bridge getInstance() {
		return instance;
	}

	/**
	 * Tells the site that a game started, on its own thread so the caller never waits; a failure
	 * is only printed.
	 */
	public void notifyNewGame() {
		Thread notifier = new Thread() {
			public void run() {
				try {
					fetch("/newgame.php");
				} catch (Exception e) {
					System.out.println("Web site not available: " + e);
				}
			}
		};
		// Daemon so a pending request never keeps the JVM from exiting.
		notifier.setDaemon(true);
		notifier.start();
	}

	/**
	 * Sends the login, password and times (in seconds) to the site.
	 * @return the site's reply, or the connection failed message when the site can't be reached.
	 */
	public String registerScore(String login, String password, double lap1, double lap2, double lap3, double total) {
		try {
			// Login and password are URL encoded. The times go in as Java's double text, e.g.
			// 61.5, or 1.0E7 for large values.
			return fetch("/register.php?login=" + URLEncoder.encode(login, "UTF-8")
					+ "&password=" + URLEncoder.encode(password, "UTF-8")
					+ "&lap1=" + lap1 + "&lap2=" + lap2 + "&lap3=" + lap3 + "&total=" + total);
		} catch (Exception e) {
			System.out.println("Web site not available: " + e);
			return LocalMessageRetreiver.getMessage("CONNECTION_FAILED_MSG_KEY");
		}
	}

	private String fetch(String page) throws Exception {
		// The system property, when set, takes precedence over the message.
		URL url = new URL(System.getProperty("first3d.website", LocalMessageRetreiver.getMessage("WEBSITE_URL_MSG_KEY")) + page);
		URLConnection cnx = url.openConnection();
		// Without timeouts an unreachable site could block the caller indefinitely. With them, the
		// failure surfaces within 5 seconds.
		cnx.setConnectTimeout(5000);
		cnx.setReadTimeout(5000);
		InputStream is = cnx.getInputStream();

		ByteArrayOutputStream byteOS = new ByteArrayOutputStream();
		int numberOfBytesRead = 0;
		byte[] buffer = new byte[100];

		while ((numberOfBytesRead = is.read(buffer)) != -1) {
			byteOS.write(buffer, 0, numberOfBytesRead);
		}
		is.close();

		// The reply is always decoded as UTF-8, whatever charset the site declares.
		return new String(byteOS.toByteArray(), "UTF-8");
	}
}
