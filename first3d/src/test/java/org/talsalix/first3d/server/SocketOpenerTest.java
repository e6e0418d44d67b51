/*
 * Checks the relay with several clients on one server. A joining client first gets the players
 * already known, then its own announcement. Positions reach the other clients with every field
 * intact. A closed connection is announced to the rest as a removed player. A client that sends an
 * object that is no game message is dropped, and that object is not passed on. readUntil returns
 * everything read up to the matching message, so earlier messages can be inspected.
 */
package org.talsalix.first3d.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.talsalix.first3d.server.RelayClient.isNewPlayer;
import static org.talsalix.first3d.server.RelayClient.isPosition;
import static org.talsalix.first3d.server.RelayClient.newPlayer;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.vecmath.Vector3d;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(60)
class SocketOpenerTest {

	@Test
	void relaysPlayersAndPositionsAndAnnouncesDroppedPlayers() throws Exception {
		// Distinct IDs let each announcement, position and removal be matched to its client.
		long a = 5001, b = 5002, c = 5003, d = 5004;
		RelayClient clientA = new RelayClient();
		clientA.send(newPlayer(a));
		clientA.readUntil(isNewPlayer(a));

		// B first receives the players already known, then its own announcement; A hears of B.
		RelayClient clientB = new RelayClient();
		clientB.send(newPlayer(b));
		assertTrue(newPlayerIds(clientB.readUntil(isNewPlayer(b))).contains(a));
		clientA.readUntil(isNewPlayer(b));

		PlayerPositionMessage position = new PlayerPositionMessage();
		position.playerID = a;
		// Every field gets a non-default value, so a field lost on the way to B would fail one of
		// the checks below.
		position.setPosition(new Vector3d(1, 2, 3), new Vector3d(0.5, 0, 0), 0.7, "run");
		clientA.send(position);
		List<Object> atB = clientB.readUntil(isPosition(a));
		// The matching position is the last element of what readUntil returned.
		PlayerPositionMessage received = (PlayerPositionMessage) atB.get(atB.size() - 1);
		assertEquals(new Vector3d(1, 2, 3), received.getPositionVector());
		assertEquals(new Vector3d(0.5, 0, 0), received.getSpeedVector());
		assertEquals(0.7, received.getyRotation());
		assertEquals("run", received.getAnimationPlaying());

		// The same message object is reused under B's ID to check relaying in the other direction.
		position.playerID = b;
		clientB.send(position);
		clientA.readUntil(isPosition(b));

		// B drops: A is told, and a later client no longer receives B among the known players.
		clientB.socket.close();
		clientA.readUntil(m -> m instanceof PlayerRemovedMessage && ((PlayerRemovedMessage) m).id == b);
		RelayClient clientC = new RelayClient();
		clientC.send(newPlayer(c));
		List<Long> known = newPlayerIds(clientC.readUntil(isNewPlayer(c)));
		assertTrue(known.contains(a));
		assertFalse(known.contains(b));

		// An object that is no game message is not relayed, and its sender is dropped.
		RelayClient clientD = new RelayClient();
		clientD.send(newPlayer(d));
		clientA.readUntil(isNewPlayer(d));
		clientD.send(new Date());
		List<Object> atA = clientA.readUntil(m -> m instanceof PlayerRemovedMessage && ((PlayerRemovedMessage) m).id == d);
		// Every message A read up to D's removal is checked, so the Date must appear in none of
		// them.
		assertFalse(atA.stream().anyMatch(m -> m instanceof Date));
		clientD.socket.close();
		clientA.socket.close();
		clientC.socket.close();
	}

	/**
	 * Collects the IDs of the new-player messages among those read, which lists the players a
	 * client was told about.
	 */
	private static List<Long> newPlayerIds(List<Object> messages) {
		return messages.stream().filter(m -> m instanceof NewPlayerMessage).map(m -> ((NewPlayerMessage) m).id)
				.collect(Collectors.toList());
	}
}
