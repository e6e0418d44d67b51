package org.talsalix.first3d.utils.web;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Opens web pages in the user's browser: the desktop's default browser, else xdg-open.
 * The system property first3d.browser names another command to run with the address.
 */
public class NavigatorBridge {

	/**
	 * @param url an absolute address
	 * @throws IOException when the address is not valid or no browser could be started
	 */
	public static void displayURL(String url) throws IOException {
		URI uri;
		try {
			// A string without a scheme makes new URL throw MalformedURLException, which is itself
			// an IOException.
			uri = new URL(url).toURI();
		} catch (URISyntaxException e) {
			throw new IOException(e);
		}
		String browser = System.getProperty("first3d.browser");
		if (browser == null && Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
			try {
				Desktop.getDesktop().browse(uri);
			} catch (RuntimeException e) {
				throw new IOException(e);
			}
		} else {
			// start throws an IOException when the command cannot be run.
			new ProcessBuilder(browser == null ? "xdg-open" : browser, uri.toString()).start();
		}
	}
}
