package org.talsalix.first3d.server;

import java.io.Serializable;

/**
 * This message is sent when a player has left the game, i.e. the player's
 * connection failed.
 */
public class PlayerRemovedMessage implements Serializable {
	/**
	 * Stays zero unless assigned, since long fields default to zero.
	 */
	public long id;
}
