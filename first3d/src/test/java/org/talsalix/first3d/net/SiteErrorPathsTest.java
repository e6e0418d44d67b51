/*
 * Checks that the web site and browser helpers give up within bounded time and report failure in
 * the way callers expect when nothing answers or nothing can be started.
 */
package org.talsalix.first3d.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.talsalix.first3d.utils.local.LocalMessageRetreiver;
import org.talsalix.first3d.utils.php.Bridge;
import org.talsalix.first3d.utils.web.NavigatorBridge;

@Timeout(30)
class SiteErrorPathsTest {

	@AfterEach
	void clear() {
		// System properties are shared across the whole JVM, so both are cleared after each test.
		System.clearProperty("first3d.website");
		System.clearProperty("first3d.browser");
	}

	@Test
	void siteThatNeverAnswersNeitherBlocksRaceStartNorHangsScoreSaving() throws Exception {
		// Port 0 picks a free port, and the socket never accepts, so nothing ever replies and
		// Bridge's timeouts have to end each request.
		try (ServerSocket silent = new ServerSocket(0)) {
			System.setProperty("first3d.website", "http://localhost:" + silent.getLocalPort());
			long start = System.currentTimeMillis();
			Bridge.getInstance().notifyNewGame();
			assertTrue(System.currentTimeMillis() - start < 1000);
			assertEquals(LocalMessageRetreiver.getMessage("CONNECTION_FAILED_MSG_KEY"),
					Bridge.getInstance().registerScore("alice", "x", 1, 2, 3, 6));
		}
	}

	@Test
	void badAddressOrMissingBrowserIsAnIOException() {
		// An address without a scheme makes new URL throw, and that is an IOException.
		assertThrows(IOException.class, () -> NavigatorBridge.displayURL("MissingMsg/scores.php"));
		System.setProperty("first3d.browser", "/nonexistent/browser");
		// A browser command that does not exist makes starting the process fail with an
		// IOException.
		assertThrows(IOException.class, () -> NavigatorBridge.displayURL("http://localhost:8080/scores.php"));
	}
}
