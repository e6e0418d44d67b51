/*
 * Background thread that every 100 ms sends the launcher's player position, speed, y rotation,
 * last animation and ID to launcher.sendEvent as a PlayerPositionMessage.
 */
package org.talsalix.first3d.utils;

import org.talsalix.first3d.Launcher;
import org.talsalix.first3d.server.PlayerPositionMessage;

/**
 * This class allows to send player position to server every 100ms.
 *
 */
public class PositionNotifier extends Thread {

	private Launcher launcher;

	public PositionNotifier(Launcher launcher) {
		this.launcher = launcher;
	}

	public void run() {
		try {
			while (true) {

				Thread.sleep(100);
				
				PlayerPositionMessage message = new PlayerPositionMessage();
				message.setPosition(launcher.getPlayer().getPositionVector(), launcher.getPlayer().getSpeedVector(),launcher.getPlayer().getyRotation(),launcher.getPlayer().getLastPlayerAnimationPlayed());
				message.playerID = launcher.getPlayer().getPlayerID();
				launcher.sendEvent(message);
			}

		} catch (Exception e) {
			// Any exception, including an interrupt during sleep, ends the endless loop, so the
			// thread stops sending positions after printing the trace.
			e.printStackTrace();
		}

	}

}
