/*
 * Drives the real game through its windows and public hooks, with each test starting from the
 * state the one before left, so the @Order values matter. The static game field carries the
 * all-options race from the second test through the fifth. Keys go straight to the launcher's
 * listener methods rather than through the event queue. Helpers poll with a 30 s deadline wherever
 * the game reacts on its own clock, and read private fields by reflection to check state the game
 * does not expose.
 */
package org.talsalix.first3d;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.BooleanSupplier;

import javax.media.j3d.BackgroundSound;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.vecmath.Vector3d;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.condition.EnabledIfEnvironmentVariable;

import org.talsalix.first3d.utils.local.LocalMessageRetreiver;
import org.talsalix.first3d.utils.sound.SoundBox;

/**
 * The game's jobs under an X display (xvfb-run): options window, race window, laps, play again
 * and the dragon. The race window built with every option on is shared by the later tests.
 */
@EnabledIfEnvironmentVariable(named = "DISPLAY", matches = ".+")
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@Timeout(120)
class RaceGameTest {
	/**
	 * Set by the second test and used by the later ones; it stays null if that test has not run.
	 */
	private static Launcher game;

	@Test
	@Order(1)
	void optionsWindowOpensInFrenchAndInEnglish() throws Exception {
		for (String language : new String[] {"fr", "en"}) {
			// Each pass opens the options window in one language, and its first six visible texts
			// must be these six messages in this order.
			Launcher.main(new String[] {language});
			Options options = (Options) waitForWindow(Options.class, null);
			ResourceBundle texts = ResourceBundle.getBundle("messages-" + language);
			List<String> expected = new ArrayList<>();
			for (String key : new String[] {"SELECT_OPTIONS", "MOUSTIK_DRAGON", "TREES", "BORDER", "MUSIC", "PEUH"}) {
				expected.add(texts.getString(key + "_MSG_KEY"));
			}
			// Only the first six texts are compared, so components after them do not matter.
			assertEquals(expected, texts(options.getContentPane()).subList(0, 6));
			options.dispose();
		}
		// Later tests look texts up through LocalMessageRetreiver, so its locale is put back to
		// French after the English pass.
		LocalMessageRetreiver.setLocale("fr");
	}

	@Test
	@Order(2)
	void raceWindowIsBuiltWithOptionsOffAndOnAndTheArrowsDriveThePlayer() throws Exception {
		Launcher plain = startGame(false);
		// With every check box off, no dragon is created.
		assertNull(field(plain, "dragon"));
		waitForRace(plain);
		Player player = plain.getPlayer();
		Vector3d start = player.getPositionVector();
		// Up and left are held together for 700 ms.
		key(plain, KeyEvent.VK_UP, true);
		key(plain, KeyEvent.VK_LEFT, true);
		Thread.sleep(700);
		key(plain, KeyEvent.VK_UP, false);
		key(plain, KeyEvent.VK_LEFT, false);
		Vector3d moved = player.getPositionVector();
		moved.sub(start);
		// The player must move more than one unit and end with a y rotation above -0.7 + 0.5 =
		// -0.2, still on the ground.
		assertTrue(moved.length() > 1, "moved " + moved);
		assertTrue(player.getyRotation() > -0.7 + 0.5, "turned left " + player.getyRotation());
		assertEquals(0, player.getPositionVector().y, 0.01);
		plain.dispose();

		// The all-options game is kept for the remaining tests.
		game = startGame(true);
		assertNotNull(field(game, "dragon"));
		waitForRace(game);
	}

	@Test
	@Order(3)
	void threeLapsThroughTheGatesInOrderEndTheRace() throws Exception {
		Player player = game.getPlayer();
		JudgePepe judge = game.getJudgePepe();
		// Off the playable ring the player is held at its edge.
		player.setyRotation(Math.PI / 2);
		player.setPositionVector(new Vector3d(-58, 0, 0));
		key(game, KeyEvent.VK_UP, true);
		Thread.sleep(1000);
		key(game, KeyEvent.VK_UP, false);
		double x = player.getPositionVector().x;
		// Facing PI/2, one second of the up arrow from x = -58 must leave the player held between
		// -60 and -59.
		assertTrue(x >= -60 && x < -59, "stopped at the edge, x = " + x);
		// Standing at the edge, the player does not run into it again and again.
		Object hit = field(SoundBox.getInstance(), "lastChocTime");
		Thread.sleep(800);
		// 800 ms is longer than SoundBox's 500 ms bump throttle, so any new bump would have
		// changed lastChocTime.
		assertEquals(hit, field(SoundBox.getInstance(), "lastChocTime"));

		// Gates are passed in the order (0,0,-40), (40,0,0), (0,0,40).
		Vector3d gate1 = new Vector3d(0, 0, -40), gate3 = new Vector3d(40, 0, 0), gate2 = new Vector3d(0, 0, 40);
		// A gate out of order does not count.
		pass(player, gate2);
		Thread.sleep(200);
		// -1 means no gate has counted yet.
		assertEquals(-1, judge.currentCheckPointIndex);
		// Three laps of three gates: passes takes 0, 3, 6, and the index must climb to done, done
		// + 1 and done + 2 in turn, so it runs from 0 to 8.
		for (int passes = 0; passes < 9; passes += 3) {
			// Copied into a variable the lambdas can capture, since they need one that is
			// effectively final.
			int done = passes;
			pass(player, gate1);
			waitFor(() -> judge.currentCheckPointIndex == done, "gate 1");
			pass(player, gate3);
			waitFor(() -> judge.currentCheckPointIndex == done + 1, "gate 3");
			pass(player, gate2);
			waitFor(() -> judge.currentCheckPointIndex == done + 2, "gate 2");
		}
		// Passing the first gate again closes the third lap and must bring up the end window.
		pass(player, gate1);
		FenetreFin end = (FenetreFin) waitForWindow(FenetreFin.class, null);
		assertTrue(judge.getFirstLapTime() > 0 && judge.getSecondLapTime() > 0 && judge.getThirdLapTime() > 0);
		// The total must equal the sum of the lap times to within 0.05 s.
		assertEquals(judge.getTotalRaceTime(), judge.getFirstLapTime() + judge.getSecondLapTime() + judge.getThirdLapTime(), 0.05);
		List<String> scores = texts(judge.getScorePanel());
		assertTrue(scores.contains(judge.getTotalRaceTime() + "s") && scores.contains(judge.getThirdLapTime() + "s"), scores.toString());
		assertTrue(end.isVisible());
	}

	@Test
	@Order(4)
	void playAgainResetsTheRaceAndCountsDownAgain() throws Exception {
		FenetreFin end = (FenetreFin) waitForWindow(FenetreFin.class, null);
		JButton playAgain = (JButton) find(end.getContentPane(), LocalMessageRetreiver.getMessage("PLAY_AGAIN_MSG_KEY"));
		// invokeAndWait runs the click on the Swing thread and returns only when it is done, so
		// the assertions below see the reset.
		SwingUtilities.invokeAndWait(playAgain::doClick);
		JudgePepe judge = game.getJudgePepe();
		assertFalse(end.isVisible());
		assertEquals(-1, judge.currentCheckPointIndex);
		assertEquals(0, judge.getTotalRaceTime());
		Vector3d position = game.getPlayer().getPositionVector();
		// The player must be back at the start, x = -39 and z = -25.
		assertEquals(-39, position.x, 0.01);
		assertEquals(-25, position.z, 0.01);
		String onYourMarks = LocalMessageRetreiver.getMessage("ON_YOUR_MARKS_MSG_KEY");
		waitFor(() -> onYourMarks.equals(texts(judge.getTitlePanel()).get(0)), "new countdown");
		waitForRace(game);
		key(game, KeyEvent.VK_UP, true);
		Thread.sleep(1000);
		key(game, KeyEvent.VK_UP, false);
		// Driving again must take x more than 0.5 past its starting -39.
		assertTrue(game.getPlayer().getPositionVector().x > -39 + 0.5, "drives again");
	}

	@Test
	@Order(5)
	void theDragonFliesToThePlayerAndStingsWhenClose() throws Exception {
		waitForRace(game);
		Dragon dragon = (Dragon) field(game, "dragon");
		Vector3d player = game.getPlayer().getPositionVector();
		// The dragon is put 40 units from the player on x and 10 up; after 500 ms it must have
		// covered more than 3 units without passing the player, and must have climbed.
		dragon.setPositionVector(new Vector3d(player.x - 40, 10, player.z));
		Thread.sleep(500);
		Vector3d flown = dragon.getPositionVector();
		assertTrue(flown.x > player.x - 40 + 3 && flown.x < player.x, "flies towards the player " + flown);
		assertTrue(flown.y > player.y + 10, "up in the air " + flown);

		BackgroundSound sting = (BackgroundSound) field(SoundBox.getInstance(), "piqure");
		// Cleared so that only a new sting can turn the flag back on.
		sting.setEnable(false);
		// 4 chances in 10 of a sting on each approach.
		for (int i = 0; i < 40 && !sting.getEnable(); i++) {
			player = game.getPlayer().getPositionVector();
			dragon.setPositionVector(new Vector3d(player.x + 1, 0, player.z));
			Thread.sleep(60);
			// Moving the dragon 20 units away between tries makes each one a fresh approach.
			dragon.setPositionVector(new Vector3d(player.x + 20, 0, player.z));
			Thread.sleep(60);
		}
		assertTrue(sting.getEnable(), "stung");
	}

	// ------------------------------------------------------------------ helpers

	private static Launcher startGame(boolean allOptions) throws Exception {
		Options options = new Options();
		for (Component c : options.getContentPane().getComponents()) {
			if (c instanceof JCheckBox) {
				((JCheckBox) c).setSelected(allOptions);
			}
		}
		options.setVisible(true);
		// An already open Launcher is remembered so that waitForWindow returns the new one.
		Window before = find(Launcher.class, null);
		SwingUtilities.invokeAndWait(((JButton) find(options.getContentPane(), LocalMessageRetreiver.getMessage("PEUH_MSG_KEY")))::doClick);
		Launcher launcher = (Launcher) waitForWindow(Launcher.class, before);
		waitFor(() -> !options.isVisible(), "options window hidden");
		return launcher;
	}

	/** Waits for the countdown to end (the title shows its last word) and the player to land. */
	private static void waitForRace(Launcher launcher) throws Exception {
		// The countdown ends on this message.
		String go = LocalMessageRetreiver.getMessage("CASSOS_MSG_KEY");
		waitFor(() -> go.equals(texts(launcher.getJudgePepe().getTitlePanel()).get(0)), "countdown");
		waitFor(() -> launcher.getPlayer().getPositionVector().y < 0.01, "landing");
	}

	private static void pass(Player player, Vector3d gate) throws InterruptedException {
		player.setPositionVector(gate);
		// The 50 ms pause gives the game clock time to see the player at the gate.
		Thread.sleep(50);
	}

	private static void key(Launcher launcher, int code, boolean pressed) {
		KeyEvent e = new KeyEvent(launcher, pressed ? KeyEvent.KEY_PRESSED : KeyEvent.KEY_RELEASED, 0, 0, code, KeyEvent.CHAR_UNDEFINED);
		if (pressed) {
			launcher.keyPressed(e);
		} else {
			launcher.keyReleased(e);
		}
	}

	private static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			// Fails the test once 30 s have passed, after polling every 20 ms.
			assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	private static Window find(Class<?> type, Window other) {
		for (Window w : Window.getWindows()) {
			// Only visible windows count, and other is skipped.
			if (type.isInstance(w) && w.isVisible() && w != other) {
				return w;
			}
		}
		return null;
	}

	private static Window waitForWindow(Class<?> type, Window other) throws InterruptedException {
		waitFor(() -> find(type, other) != null, type.getSimpleName());
		return find(type, other);
	}

	private static List<String> texts(Container container) {
		List<String> texts = new ArrayList<>();
		for (Component c : container.getComponents()) {
			// Empty labels are skipped so they do not shift the positions callers compare; buttons
			// are always kept.
			if (c instanceof JLabel && !((JLabel) c).getText().isEmpty()) {
				texts.add(((JLabel) c).getText());
			} else if (c instanceof AbstractButton) {
				texts.add(((AbstractButton) c).getText());
			}
		}
		return texts;
	}

	private static Component find(Container container, String text) {
		for (Component c : container.getComponents()) {
			if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) {
				return c;
			}
		}
		// A missing button fails the test here rather than returning null.
		throw new AssertionError("no button " + text);
	}

	private static Object field(Object owner, String name) throws Exception {
		// getDeclaredField finds only fields declared by the object's own class, not inherited
		// ones.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}
}
