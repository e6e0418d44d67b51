/*
 * Drives one running game end to end against a local score site and a second player joined over
 * the relay. The setup starts the site on a free port and points the game at it through a system
 * property. It then joins the other player and opens the game window, and the ordered tests all
 * reuse that one window. The shared static state is set once and closed after the last test. Later
 * tests depend on earlier ones: the race must end before the end window exists, and the saved
 * score must exist before the scores page is checked. The helpers poll Swing windows and
 * components, click buttons on the event thread and fetch pages from the site.
 */
package org.talsalix.first3d;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.vecmath.Vector3d;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.condition.EnabledIfEnvironmentVariable;
import org.junit.jupiter.api.io.TempDir;
import org.talsalix.first3d.server.PlayerPositionMessage;
import org.talsalix.first3d.server.RelayClient;
import org.talsalix.first3d.utils.local.LocalMessageRetreiver;

import com.sun.net.httpserver.HttpServer;

import scoresite.ScoreSite;

/**
 * A game started beside the relay server and the stand-in score site (needs an X display).
 * The tests run in order on one game: other player, race end and save, see scores, play again.
 */
@EnabledIfEnvironmentVariable(named = "DISPLAY", matches = ".+")
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@Timeout(120)
class NetworkGameTest {
	/**
	 * ID of the relay client acting as the second player; remotePlayer matches on it and every
	 * position message sent for that player carries it.
	 */
	static final long OTHER_PLAYER = 4242;
	static HttpServer site;
	static String siteURL;
	static RelayClient otherPlayer;
	static Launcher launcher;

	@BeforeAll
	static void startGameBesideServers() throws Exception {
		// Port 0 lets the server choose a free port, which is then read back to build the URL.
		site = ScoreSite.start(0);
		siteURL = "http://localhost:" + site.getAddress().getPort();
		// The game takes the score site's address from this property; the race-end test swaps it
		// for a closed port to provoke a connection failure.
		System.setProperty("first3d.website", siteURL);
		otherPlayer = new RelayClient();
		otherPlayer.send(RelayClient.newPlayer(OTHER_PLAYER));
		// Reading back its own announcement means the relay has registered the other player before
		// the game joins.
		otherPlayer.readUntil(RelayClient.isNewPlayer(OTHER_PLAYER));
		// Windows already open are recorded so that an older Launcher that is still showing is not
		// taken for the new game.
		List<Window> before = Arrays.asList(Window.getWindows());
		new Options().actionPerformed(null);
		launcher = waitFor(() -> {
			Window game = window(Launcher.class);
			return before.contains(game) ? null : (Launcher) game;
		});
	}

	@AfterAll
	static void stop() throws Exception {
		System.clearProperty("first3d.website");
		System.clearProperty("first3d.browser");
		otherPlayer.socket.close();
		site.stop(0);
	}

	@Test
	@Order(1)
	void otherPlayerIsShownAndMovesWithItsPositions() throws Exception {
		// shown: its branch goes live in the scene just after it joins the players
		Player other = waitFor(() -> {
			// remotePlayer stays null until the new-player message has reached the game, so the
			// live check runs only on a joined player.
			Player joined = remotePlayer();
			return joined != null && joined.getPlayerBranch().isLive() ? joined : null;
		});
		// Two successive x values show that the game keeps following updates, not just the first
		// one.
		for (double x : new double[] { -36, -33 }) {
			PlayerPositionMessage position = new PlayerPositionMessage();
			position.playerID = OTHER_PLAYER;
			position.setPosition(new Vector3d(x, 10, -24), new Vector3d(), 0.3, null);
			otherPlayer.send(position);
			// The check uses exact ==, so the game must apply the sent values unchanged; each
			// position must show before the next is sent.
			waitFor(() -> other.getPositionVector().x == x && other.getPositionVector().z == -24 && other.getyRotation() == 0.3 ? other : null);
		}
		// and the game sends its own player's positions to the others
		otherPlayer.readUntil(RelayClient.isPosition(launcher.getPlayer().getPlayerID()));
	}

	@Test
	@Order(2)
	void endOfRaceSavesScoreOnSiteOrSaysConnectionFailed() throws Exception {
		String go = LocalMessageRetreiver.getMessage("CASSOS_MSG_KEY");
		// Waits until the first label of the judge's title panel shows the message stored under
		// that key, so gates are passed only once the race is running.
		waitFor(() -> go.equals(((JLabel) launcher.getJudgePepe().getTitlePanel().getComponent(0)).getText()) ? go : null);
		JudgePepe judge = launcher.getJudgePepe();
		// the other player crossing gate 1 doesn't count for this game's race
		int gates = judge.currentCheckPointIndex;
		PlayerPositionMessage atGate = new PlayerPositionMessage();
		atGate.playerID = OTHER_PLAYER;
		atGate.setPosition(new Vector3d(0, 0, -40), new Vector3d(), 0, null);
		otherPlayer.send(atGate);
		waitFor(() -> remotePlayer().getPositionVector().z == -40 ? atGate : null);
		// A position update alone can't prove the judge did nothing afterwards, so a fixed pause
		// gives any reaction to the gate time to happen before the index is compared.
		Thread.sleep(300);
		assertEquals(gates, judge.currentCheckPointIndex);
		// Three laps of gates 1, 3 and 2, followed by a last pass of gate 1, end the race and open
		// the end window.
		for (int lap = 0; lap < 3; lap++) {
			judge.passCheckPoint(JudgePepe.checkPoint1Name);
			judge.passCheckPoint(JudgePepe.checkPoint3Name);
			judge.passCheckPoint(JudgePepe.checkPoint2Name);
		}
		judge.passCheckPoint(JudgePepe.checkPoint1Name);
		FenetreFin end = waitFor(() -> (FenetreFin) window(FenetreFin.class));

		// send: the site records login and times and its reply is shown
		Identifiant login = openLogin(end, "Zoé & co", "s3cr&t é");
		assertEquals("Score recorded for Zoé & co: " + judge.getTotalRaceTime() + " s", sendAndReadReply(login));
		String page = fetch(siteURL + "/scores.php");
		// Row columns are login, the three lap times, then the total.
		assertTrue(page.contains("<td>Zoé &amp; co</td><td>" + judge.getFirstLapTime() + "</td><td>" + judge.getSecondLapTime() + "</td><td>"
				+ judge.getThirdLapTime() + "</td><td>" + judge.getTotalRaceTime() + "</td>"), page);

		// site down: the connection failed message is shown
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("first3d.website", "http://localhost:" + closed.getLocalPort());
		}
		try {
			login = openLogin(end, "bob", "x");
			assertEquals(LocalMessageRetreiver.getMessage("CONNECTION_FAILED_MSG_KEY"), sendAndReadReply(login));
		} finally {
			// Restored in finally so the later tests reach the site even if the assertion fails.
			System.setProperty("first3d.website", siteURL);
		}

		// cancel closes the login window and sends nothing
		login = openLogin(end, "carol", "x");
		click(login, "Le nabot a appuyé sur annuler");
		Identifiant cancelled = login;
		// Waits for the login window to be disposed, which shows that cancel closed it.
		waitFor(() -> cancelled.isDisplayable() ? null : cancelled);
		assertTrue(!fetch(siteURL + "/scores.php").contains("carol"));
	}

	@Test
	@Order(3)
	void seeScoresAsksBrowserForScoresPage(@TempDir Path dir) throws Exception {
		Path asked = dir.resolve("asked");
		Path browser = dir.resolve("browser.sh");
		// The script writes its first argument to a temporary file and then renames it, so the
		// wait below never reads a half-written file.
		Files.writeString(browser, "#!/bin/sh\nprintf '%s' \"$1\" > " + asked + ".tmp && mv " + asked + ".tmp " + asked + "\n");
		browser.toFile().setExecutable(true);
		// The game runs this script as the browser and passes the URL as its first argument.
		System.setProperty("first3d.browser", browser.toString());
		// The end window is still open from the race-end test.
		click(waitFor(() -> (FenetreFin) window(FenetreFin.class)), "Le nabot a appuyé sur voir les scores");
		waitFor(() -> Files.exists(asked) ? asked : null);
		String url = Files.readString(asked);
		assertEquals(siteURL + "/scores.php", url);
		assertTrue(fetch(url).contains("<td>Zoé &amp; co</td>"));
	}

	@Test
	@Order(4)
	void eachRaceStartNotifiesSite() throws Exception {
		// The race already played was counted, so the count is at least 1 before play again is
		// clicked.
		int started = gamesStarted();
		assertTrue(started >= 1);
		click(waitFor(() -> (FenetreFin) window(FenetreFin.class)), "Le nabot a appuyé sur rejouer");
		// Play again must add exactly one start; for example, 1 before the click must become 2.
		waitFor(() -> gamesStarted() == started + 1 ? started : null);
	}

	private static Player remotePlayer() {
		for (Object player : launcher.getPlayers()) {
			if (((Player) player).getPlayerID() == OTHER_PLAYER) {
				return (Player) player;
			}
		}
		return null;
	}

	private static int gamesStarted() throws Exception {
		// Fails at once if the page has no count line, rather than polling a missing value.
		Matcher m = Pattern.compile("Games started: (\\d+)").matcher(fetch(siteURL + "/scores.php"));
		assertTrue(m.find());
		return Integer.parseInt(m.group(1));
	}

	private static Identifiant openLogin(FenetreFin end, String login, String password) throws Exception {
		click(end, "Le nabot a appuyé sur enregistrer");
		Identifiant window = waitFor(() -> (Identifiant) window(Identifiant.class));
		// invokeAndWait sets both fields on the event thread and returns only after they are set,
		// so the caller's next click sees them.
		SwingUtilities.invokeAndWait(() -> {
			window.Login.setText(login);
			window.Password.setText(password);
		});
		return window;
	}

	/** Clicks send, returns the text of the dialog shown, closes it and checks the login window closes. */
	private static String sendAndReadReply(Identifiant login) throws Exception {
		click(login, "Le nabot a appuyé sur envoyer");
		// The reply is shown as a JDialog that holds a JOptionPane, whose message is read as a
		// String.
		JDialog dialog = waitFor(() -> (JDialog) window(JDialog.class));
		JOptionPane pane = (JOptionPane) find(dialog, JOptionPane.class, null);
		String reply = (String) pane.getMessage();
		SwingUtilities.invokeAndWait(dialog::dispose);
		waitFor(() -> login.isDisplayable() ? null : login);
		return reply;
	}

	private static void click(Container window, String actionCommand) throws Exception {
		AbstractButton button = (AbstractButton) find(window, AbstractButton.class, actionCommand);
		// invokeLater lets the test thread go on without waiting for the button's handlers, which
		// may open a dialog that only the test closes later.
		SwingUtilities.invokeLater(button::doClick);
	}

	/**
	 * Depth-first search through nested containers; when an action command is given, the matching
	 * child is cast to AbstractButton, so callers must then ask for a button type.
	 */
	private static Component find(Container parent, Class<?> type, String actionCommand) {
		for (Component child : parent.getComponents()) {
			if (type.isInstance(child)
					&& (actionCommand == null || actionCommand.equals(((AbstractButton) child).getActionCommand()))) {
				return child;
			}
			if (child instanceof Container) {
				Component found = find((Container) child, type, actionCommand);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The newest showing window of that type. */
	private static Window window(Class<?> type) {
		Window found = null;
		for (Window window : Window.getWindows()) {
			// Each later match overwrites the earlier one, so the last showing window of that type
			// in the array wins.
			if (type.isInstance(window) && window.isShowing()) {
				found = window;
			}
		}
		return found;
	}

	private static String fetch(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			// Pages are read whole and decoded as UTF-8 so that accented names compare correctly.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Polls up to 300 times, 100 ms apart, about 30 seconds, and returns the first non-null value;
	 * null means "not yet", so a condition can't report a real null result.
	 */
	private static <T> T waitFor(Callable<T> condition) throws Exception {
		for (int i = 0; i < 300; i++) {
			T value = condition.call();
			if (value != null) {
				return value;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("timed out");
	}
}
