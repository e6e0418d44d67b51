package org.talsalix.first3d.server;

import java.io.Serializable;

/**
 * This is the initialization message sent out when a player enters the
 * game.
 */
public class NewPlayerMessage implements Serializable {
	public String name;
	/**
	 * Unless assigned, name stays null and id stays zero.
	 */
	public long id;
}
